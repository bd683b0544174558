/*
 * Builds the grid that PullToRefreshBase wraps, passing it this view's own XML attributes. The
 * list-or-grid pull checks come from PullToRefreshAdapterViewBase.
 */
package cn.brarilin.field_lib.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import cn.brarilin.field_lib.R;

/**
 * Pull-to-refresh GridView; the grid takes this view's XML attributes (numColumns, spacing...).
 */
public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gridView = new GridView(context, attrs);
        // The wrapped view needs an id of its own, so the grid gets a fixed id from the library's
        // resources.
        gridView.setId(R.id.fl_gridview);
        return gridView;
    }
}
