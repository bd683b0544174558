/*
 * Builds the list that PullToRefreshBase wraps, passing it this view's XML attributes. The pull
 * checks come from PullToRefreshAdapterViewBase.
 */
package cn.brarilin.field_lib.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView; the list takes this view's XML attributes (divider, padding...).
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // The list gets the platform's standard list id as its own.
        listView.setId(android.R.id.list);
        return listView;
    }
}
