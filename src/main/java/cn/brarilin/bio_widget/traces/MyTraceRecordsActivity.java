/*
 * Shows the saved trace path records from the trace database in a pull-to-refresh list whose rows
 * swipe open to reveal a delete action. Records load a page at a time through GetDataTask, which
 * merges each page into the shared mPathRecords that the adapter reads. Only one load runs at a
 * time, because mLoadTask also serves as the busy flag. Tapping a row either returns the record
 * key to the caller or opens it in MyTraceStartActivity, depending on how the screen was launched.
 * A menu item exports traces to KML and, when the export is done, offers to share the file.
 */
package cn.brarilin.bio_widget.traces;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.TraceDatabase;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.field_lib.widget.swipelayout.adapters.BaseSwipeAdapter;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.util.Locale;

public class MyTraceRecordsActivity extends BaseActivity {
    private static final int MENU_BTN_BASE = 100;
    /**
     * Menu item id 101, the only item added to the options menu.
     */
    private static final int MENU_BTN_EXPORT_KML = MENU_BTN_BASE + 1;
    private ListAdapter mSimpleAdapter;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Shared by the background load, the merge in onPostExecute and the adapter, whose count and
     * items come straight from it.
     */
    TraceDatabase.PathRecords mPathRecords = new TraceDatabase.PathRecords();
    /**
     * Set while a load is running. refresh uses it as a lock and onPostExecute clears it.
     */
    private GetDataTask mLoadTask;
    private View emptyView;
    private TraceDatabase mTraceDatabase;
    /**
     * True only when the screen is opened through startActivity, which sets "new_wind". The
     * result-based starters leave it false, so a tapped row is returned as a result.
     */
    private boolean mNewWindow = false;
    private ExportKMLUtils mExportKMLUtils;

    /**
     * Result mode: the extra is not set, so picking a row finishes the screen with "path_key" in
     * the result intent.
     */
    public static void startActivityForResult(Fragment parent, int requestCode) {
        Intent intent = new Intent(parent.getContext(), MyTraceRecordsActivity.class);
        parent.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(Activity parent, int requestCode) {
        Intent intent = new Intent(parent, MyTraceRecordsActivity.class);
        parent.startActivityForResult(intent, requestCode);
    }

    /**
     * Standalone mode: "new_wind" makes a tapped row open MyTraceStartActivity instead of
     * returning a result.
     */
    public static void startActivity(Fragment parent) {
        Intent intent = new Intent(parent.getContext(), MyTraceRecordsActivity.class);
        intent.putExtra("new_wind", true);
        parent.startActivity(intent);
    }

    public static void startActivity(Activity parent) {
        Intent intent = new Intent(parent, MyTraceRecordsActivity.class);
        intent.putExtra("new_wind", true);
        parent.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask does not run onPostExecute, so a pending load never updates the
        // list after the screen is torn down.
        if (null != mLoadTask && !mLoadTask.isCancelled()) {
            mLoadTask.cancel(true);
        }
        if (null != mTraceDatabase) {
            mTraceDatabase.close();
        }

        // mExportKMLUtils is created in onCreate before anything else can use it, so it is
        // expected to be non-null here.
        mExportKMLUtils.stop();

        super.onDestroy();
    }

    private void doRemovePathRecord(TraceDatabase.PathRecord pr) {
        // The database is null if opening it failed in onCreate. In that case no delete dialog is
        // shown.
        if (null == mTraceDatabase) return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.btn_confirm)
                .setMessage(R.string.msg_delete_confirm)
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The list is reloaded from the start only when the removal reports
                        // success. If another load is already running, refresh_manual skips the
                        // reload.
                        if (mTraceDatabase.removeTraceRecord(pr)) {
                            refresh_manual();
                        }
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(this.getClass().getSimpleName(), "onCreate", getActivityId());

        // Only the startActivity helpers set this extra, so any other launch defaults to result
        // mode.
        mNewWindow = getIntent().getBooleanExtra("new_wind", false);

        try {
            // On failure mTraceDatabase stays null. Loads then return an empty PathRecords and
            // deletion is skipped.
            mTraceDatabase = DatabaseFactory.getTraceData(this);
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_database_failed, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        emptyView = findViewById(R.id.emptyView);

        // The listener runs when an export finishes and offers to share the written file through
        // mExportKMLUtils.
        mExportKMLUtils = new ExportKMLUtils(this, new ExportKMLUtils.OnExportEventListener() {
            @Override
            public void onFinished(final String filename) {
                new AlertDialog.Builder(MyTraceRecordsActivity.this)
                        .setTitle(R.string.msg_shareto)
                        .setMessage(getString(R.string.wb_success_export_kml, filename))
                        .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mExportKMLUtils.shareFileTo(MyTraceRecordsActivity.this, filename);
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
            }
        });

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        // The list starts with pull-down only. onPostExecute switches it to BOTH while more pages
        // remain, so a pull-up fetches the next page.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh(false);
            }
        });

        mSimpleAdapter = new ListAdapter();
        mPullRefreshListView.setAdapter(mSimpleAdapter);

        // 查看航迹
        // 删除
        mSimpleAdapter.setOnItemEventsListener(new OnItemEventsListener() {
            @Override
            public void onEditClick(View v, int position) {
            }

            @Override
            public void onImagesClick(View v, int position) {
                // 查看航迹
                TraceDatabase.PathRecord item = mSimpleAdapter.getItem(position);
                if (null == item) return;
                mSimpleAdapter.closeAllItems();
                // In result mode the key goes back to the launching screen and this one closes. In
                // standalone mode the record opens on top and this list stays open.
                if (!mNewWindow) {
                    Intent intent = new Intent();
                    intent.putExtra("path_key", item.key);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    MyTraceStartActivity.startActivity(MyTraceRecordsActivity.this, item.key);
                }
            }

            @Override
            public void onDeleteClick(View v, int position) {
                // 删除
                TraceDatabase.PathRecord item = mSimpleAdapter.getItem(position);
                if (null == item) return;
                mSimpleAdapter.closeAllItems();
                doRemovePathRecord(item);
            }
        });

        // Deferred, so the first load starts after onCreate returns rather than inside it.
        refresh_delay();
    }

    /**
     * Only one load runs at a time: a second call while mLoadTask is set is dropped, not queued.
     * reset is true to reload from the start, false to fetch the next page.
     */
    private void refresh(boolean reset) {
        if (mLoadTask != null) {
            Log.e(this.getClass().getSimpleName(), "Loading, skip it!");
            return;
        }

        mLoadTask = new GetDataTask(reset);
        mLoadTask.execute();
    }

    private void refresh_manual() {

        if (mLoadTask != null) {
            Log.e(this.getClass().getSimpleName(), "Loading, skip it!");
            return;
        }

        refresh(true);
    }

    private void refresh_delay() {
        // The Handler binds to the calling thread's looper, here the main thread, so the runnable
        // runs on a later pass of the UI message queue.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refresh_manual();
            }
        });
    }

    /**
     * Loads one page of records off the UI thread. The result is merged into mPathRecords only
     * back on the UI thread, in onPostExecute.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, TraceDatabase.PathRecords> {
        private boolean mReset;

        public GetDataTask(boolean reset) {
            mReset = reset;
        }

        @Override
        protected void onPostExecute(TraceDatabase.PathRecords result) {
            // A reset clears the old list before the fresh first page is merged. Otherwise the
            // page is added to what is already shown.
            if (mReset) mPathRecords.reset();
            mPathRecords.assign(result);

            String label = DateUtils.formatDateTime(MyTraceRecordsActivity.this, System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            // A negative total is shown as 0 in the last-updated label.
            int total = mPathRecords.total < 0 ? 0 : mPathRecords.total;
            mPullRefreshListView.getLoadingLayoutProxy()
                    .setLastUpdatedLabel(getString(R.string.msg_last_update, total, label));

            showEmptyView(mPathRecords.is_empty());
            mSimpleAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();
            // has_more decides whether pull-up is enabled. With no further pages, only the
            // pull-down reload remains.
            if (mPathRecords.has_more()) {
                mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            } else {
                mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            // Cleared only after the list and the pull mode are updated, so a new refresh cannot
            // start while this result is still being applied.
            mLoadTask = null;
            stopProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            startProgressDialog();
        }

        @Override
        protected TraceDatabase.PathRecords doInBackground(Integer... params) {
            // The offset is the number of items already held. For example, with 20 of 45 loaded, a
            // next-page load calls getTraceRecords(45, 20), while a reset calls it with (-1, 0) to
            // start over.
            int total = mPathRecords.total;
            int count = mPathRecords.items.size();
            if (mReset) {
                total = -1;
                count = 0;

            }
            Log.d(this.getClass().getSimpleName(),
                    String.format(Locale.getDefault(),
                            "Loading paths, total: %d, offset: %d", total, count));

            // Stays empty when the database failed to open, so the empty view is shown.
            TraceDatabase.PathRecords records = new TraceDatabase.PathRecords();
            if (null != mTraceDatabase) {
                records = mTraceDatabase.getTraceRecords(total, count);
            }

            Log.d(this.getClass().getSimpleName(),
                    String.format(Locale.getDefault(), "%d paths loaded", records.items.size()));
            return records;
        }
    }


    @Override
    protected int getContentView() {
        return R.layout.activity_my_trace_records;
    }

    /**
     * Swipe-list adapter that reads its rows straight from mPathRecords. Each row's swipe layout
     * is tr_swipelayout and carries the delete and open actions.
     */
    public class ListAdapter extends BaseSwipeAdapter {

        private OnItemEventsListener mOnItemEventsListener;

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.tr_swipelayout;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            View view = LayoutInflater.from(MyTraceRecordsActivity.this)
                    .inflate(R.layout.swipe_listitem_traces, null);

            return view;
        }

        @Override
        public void fillValues(int position, View convertView) {
            // Positions past the loaded count have no record, and their row is left unfilled.
            TraceDatabase.PathRecord item = getItem(position);
            if (null == item) return;

            // The record is kept on the row view as its tag.
            convertView.setTag(item);

            TextView tv_num = (TextView) convertView.findViewById(R.id.lt_txt_num);
            TextView tv_len = (TextView) convertView.findViewById(R.id.lt_txt_length);
            TextView tv_ctime = (TextView) convertView.findViewById(R.id.lt_txt_ctime);
            TextView tv_etime = (TextView) convertView.findViewById(R.id.lt_txt_etime);

            tv_num.setText(String.valueOf(item.points));
            tv_len.setText(Utils.toFixed(item.distance, 2));
            tv_ctime.setText(DateUtils.formatDateTime(MyTraceRecordsActivity.this, item.ctime,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            tv_etime.setText(DateUtils.formatDateTime(MyTraceRecordsActivity.this, item.etime,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

            // Listeners are rebound on every fill with the current position, so a reused row view
            // reports the record it now shows.
            final int position_ = position;
            // 删除
            TextView tv = (TextView) convertView.findViewById(R.id.lt_delete_item);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != mOnItemEventsListener) {
                        mOnItemEventsListener.onDeleteClick(view, position_);
                    }
                }
            });

            // 查看航迹
            LinearLayout container = (LinearLayout) convertView.findViewById(R.id.lt_container);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != mOnItemEventsListener) {
                        // The whole row view is passed to the listener, not the tapped container.
                        mOnItemEventsListener.onImagesClick(convertView, position_);
                    }
                }
            });
        }

        public void setOnItemEventsListener(OnItemEventsListener listener) {
            mOnItemEventsListener = listener;
        }

        @Override
        public int getCount() {
            return mPathRecords.items.size();
        }

        @Override
        public TraceDatabase.PathRecord getItem(int position) {
            // Positions at or past the loaded count return null. The click handlers and fillValues
            // check for null before using the item.
            if (position >= mPathRecords.items.size()) return null;
            return mPathRecords.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when a record is removed and the list
            // reloads.
            return position;
        }
    }

    /**
     * Row callbacks for ListAdapter. The adapter fires onDeleteClick from the delete label and
     * onImagesClick from the row container.
     */
    public interface OnItemEventsListener {
        void onEditClick(View v, int position);

        void onImagesClick(View v, int position);

        void onDeleteClick(View v, int position);
    }

    protected void showEmptyView(boolean show_empty) {
        // GONE rather than INVISIBLE, so the empty view takes no space while records are listed.
        emptyView.setVisibility(show_empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_BTN_EXPORT_KML, 0, R.string.btn_export_kml);
        return true;
    }

    /**
     * Asks for confirmation before starting the export. Any exception from start is printed, and
     * the dialog still closes.
     */
    private void doExportKML() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.btn_confirm)
                .setMessage(R.string.msg_export_kml_confirm)
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            mExportKMLUtils.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case MENU_BTN_EXPORT_KML:
                doExportKML();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, whether or not it was handled.
        return true;
    }
}
