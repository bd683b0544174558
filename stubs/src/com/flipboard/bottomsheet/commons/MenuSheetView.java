/*
 * Stand-in for com.flipboard.bottomsheet.commons.MenuSheetView of the Flipboard bottom sheet
 * library (bottomsheet-commons), written from the app's callers: a sheet listing the items of a
 * Menu (a sub-menu as a heading followed by its items, with icons and checked marks) that reports
 * the tapped item.
 */
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MenuSheetView extends LinearLayout {

    /** How the items are laid out; only a list here. */
    public enum MenuType {
        LIST
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final Menu menu;
    /** The rows shown: items, and sub-menu items as headings before their own items. */
    private final List<MenuItem> rows = new ArrayList<>();
    private final RowsAdapter adapter = new RowsAdapter();

    /**
     * @param title not shown (every caller passes null)
     */
    public MenuSheetView(Context context, MenuType menuType, CharSequence title,
                         final OnMenuItemClickListener listener) {
        super(context);
        setOrientation(VERTICAL);
        // The platform's own Menu, with sub-menus, icons and checked states.
        menu = new PopupMenu(context, this).getMenu();
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onMenuItemClick(rows.get(position));
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Menu getMenu() {
        return menu;
    }

    /** Lists the menu's items again after they were added or changed. */
    public void updateMenu() {
        rows.clear();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            rows.add(item);
            if (item.hasSubMenu()) {
                Menu subMenu = item.getSubMenu();
                for (int j = 0; j < subMenu.size(); j++) {
                    rows.add(subMenu.getItem(j));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private TextView newRow(Context context) {
        TextView row = new TextView(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(dp(48));
        row.setPadding(dp(16), dp(8), dp(16), dp(8));
        row.setCompoundDrawablePadding(dp(16));
        row.setTextColor(0xDE000000);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return row;
    }

    private class RowsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return rows.get(position).getItemId();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).hasSubMenu() ? 1 : 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /** Headings take no taps. */
        @Override
        public boolean isEnabled(int position) {
            return !rows.get(position).hasSubMenu();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem item = rows.get(position);
            TextView row = convertView != null ? (TextView) convertView : newRow(getContext());
            row.setText(item.getTitle());
            if (item.hasSubMenu()) {
                row.setTypeface(Typeface.DEFAULT_BOLD);
                row.setTextColor(0x8A000000);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                return row;
            }
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon.setBounds(0, 0, dp(32), dp(32));
            }
            Drawable check = null;
            if (item.isChecked()) {
                check = ContextCompat.getDrawable(getContext(), android.R.drawable.checkbox_on_background);
                check.setBounds(0, 0, dp(32), dp(32));
            }
            row.setCompoundDrawables(icon, null, check, null);
            return row;
        }
    }
}
