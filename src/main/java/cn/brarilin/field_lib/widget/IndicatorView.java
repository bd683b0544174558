package cn.brarilin.field_lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

/**
 * A row of tabs (icon above title) that adds itself to the given container. One tab is selected
 * at a time: it is drawn checked, selected and activated (so a selector icon may use any of those
 * states) and at full opacity; the others are dimmed.
 */
public class IndicatorView extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(View view, int position);
    }

    private final OnItemSelectedListener listener;

    public IndicatorView(Context context, LinearLayout container, OnItemSelectedListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(HORIZONTAL);
        container.addView(this, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds one tab per title; icons[i] is the tab's icon; ids is unused (null). Then
     * selects tab {@code selected}, which is reported to the listener like a tap.
     */
    public void init(int[] titles, int[] icons, int[] ids, int selected) {
        removeAllViews();
        final int iconSize = dp(24);
        for (int i = 0; i < titles.length; i++) {
            final CheckedTextView tab = new CheckedTextView(getContext());
            tab.setText(titles[i]);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            if (icons != null && i < icons.length) {
                Drawable icon = ContextCompat.getDrawable(getContext(), icons[i]);
                if (icon != null) {
                    icon.setBounds(0, 0, iconSize, iconSize);
                    tab.setCompoundDrawables(null, icon, null, null);
                }
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        select(selected);
    }

    private void select(int position) {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            CheckedTextView tab = (CheckedTextView) getChildAt(i);
            boolean on = i == position;
            tab.setChecked(on);
            tab.setSelected(on);
            tab.setActivated(on);
            tab.setAlpha(on ? 1f : 0.6f);
        }
        if (listener != null) {
            listener.onItemSelected(getChildAt(position), position);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
