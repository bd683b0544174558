/*
 * Decides, for any AbsListView, when a pull may begin. The start is ready when the list is empty
 * or its first item sits at or below the top padding. The end is ready when the list is empty or
 * the last item's bottom is within the bottom padding. setAdapter passes the adapter straight to
 * the wrapped view.
 */
package cn.brarilin.field_lib.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * Pull-to-refresh around a list or grid: ready to pull at the first item's top and at the last
 * item's bottom.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    @Override
    protected boolean isReadyForPullStart() {
        T view = getRefreshableView();
        if (view.getCount() == 0) {
            return true;
        }
        if (view.getFirstVisiblePosition() > 0) {
            return false;
        }
        // Children are indexed from the first visible position, which is 0 here, so child 0 is
        // item 0.
        View first = view.getChildAt(0);
        return first == null || first.getTop() >= view.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        T view = getRefreshableView();
        int count = view.getCount();
        if (count == 0) {
            return true;
        }
        int lastVisible = view.getLastVisiblePosition();
        if (lastVisible < count - 1) {
            return false;
        }
        // Showing items 8 to 12 of 13 gives child index 12 - 8 = 4; a child not yet laid out
        // counts as ready.
        View last = view.getChildAt(lastVisible - view.getFirstVisiblePosition());
        return last == null || last.getBottom() <= view.getHeight() - view.getPaddingBottom();
    }
}
