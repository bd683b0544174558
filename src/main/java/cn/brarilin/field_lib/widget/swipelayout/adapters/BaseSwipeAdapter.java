package cn.brarilin.field_lib.widget.swipelayout.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import cn.brarilin.field_lib.widget.swipelayout.SwipeLayout;

/**
 * An adapter of swipe rows: a row is made once by generateView and bound by fillValues each time.
 * The SwipeLayout with id getSwipeLayoutResourceId in the row keeps the open state of its position
 * when the row is reused.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

    private final Map<SwipeLayout, Integer> mPositions = new WeakHashMap<>();
    private final Set<Integer> mOpenPositions = new HashSet<>();

    private final SwipeLayout.SwipeListener mSwipeListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onOpenChanged(SwipeLayout layout, boolean open) {
            Integer position = mPositions.get(layout);
            if (position == null) {
                return;
            }
            if (open) {
                mOpenPositions.add(position);
            } else {
                mOpenPositions.remove(position);
            }
        }
    };

    /** Id of the SwipeLayout in the row of this position. */
    public abstract int getSwipeLayoutResourceId(int position);

    /** Makes a new row view. */
    public abstract View generateView(int position, ViewGroup parent);

    /** Binds the row view to this position. */
    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
        }
        View swipe = view.findViewById(getSwipeLayoutResourceId(position));
        if (swipe instanceof SwipeLayout) {
            SwipeLayout layout = (SwipeLayout) swipe;
            // Unregistered first, so restoring this position's state changes no other position.
            mPositions.remove(layout);
            layout.setSwipeListener(mSwipeListener);
            if (mOpenPositions.contains(position)) {
                layout.open();
            } else {
                layout.close();
            }
            mPositions.put(layout, position);
        }
        fillValues(position, view);
        return view;
    }

    /** Closes every open row. */
    public void closeAllItems() {
        mOpenPositions.clear();
        for (SwipeLayout layout : new ArrayList<>(mPositions.keySet())) {
            layout.close();
        }
    }
}
