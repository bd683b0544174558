/*
 * Lists the child records of one sub-workbook within a dataset, loading them page by page from the
 * metadata database into a pull-to-refresh list. The caller stores the SubWorkbook in DataCaches
 * under a session id and puts that id, the dataset id and optionally a parent record id into the
 * intent; onCreate reads them back, builds the list and queues the first load. At most one
 * GetDataTask runs at a time. It either replaces the rows in the shared workbookBeans or adds the
 * next page, then updates the empty view, pull mode and last-updated label. Row actions edit,
 * delete or open a record's photos, videos or audio, and a RESULT_OK return from any of those
 * screens reloads from the start.
 */
package cn.brarilin.bio_widget.workbooks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.bio_widget.editors.BioSubWorkbookEditorActivity;
import cn.brarilin.bio_widget.medias.WorkbookAudioActivity;
import cn.brarilin.bio_widget.medias.WorkbookPhotosActivity;
import cn.brarilin.bio_widget.medias.WorkbookVideoActivity;
import cn.brarilin.components.beans.SubWorkbook;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.exceptions.MetaException;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.io.IOException;
import java.util.Locale;

public class BioSubWorkbooksActivity extends BaseActivity {
    /**
     * Toolbar item ids. The media ids below belong to the bottom sheet's own menu and listener, so
     * equal values such as 101 for New and for photos are matched in separate places.
     */
    private static final int MENU_BASE = 100;
    private static final int MENU_BTN_NEW = MENU_BASE + 1;
    private static final int MENU_BTN_SEARCH = MENU_BASE + 5;

    private static final int MENU_BTN_PHOTOS = MENU_BASE + 1;
    private static final int MENU_BTN_MOVIES = MENU_BASE + 2;
    private static final int MENU_BTN_VOICES = MENU_BASE + 3;

    private static final int MENU_SHEET_BASE = 100;

    private BottomSheetLayout bottomSheetLayout;

    private PullToRefreshListView mPullRefreshListView;
    private SwipeListAdapter mSimpleAdapter;
    /**
     * Rows shared with the adapter; GetDataTask reads its total and item count to work out the
     * next page and merges each result into it on the UI thread.
     */
    private WorkbookBeans workbookBeans = new WorkbookBeans();

    /**
     * Non-null while a load runs: refresh drops requests while it is set, and onPostExecute clears
     * it.
     */
    private GetDataTask mLoadTask;

    private String datasetId;
    /**
     * Parent record id from the intent. It is passed to the query and the editor, and when it is
     * empty the New button is not shown.
     */
    String workbookBeanPid;
    private SubWorkbook workbook;
    private View emptyView;

    @Override
    protected int getContentView() {
        return R.layout.activity_subworkbooks;
    }

    /**
     * The SubWorkbook travels through DataCaches under GUID rather than in the intent, and
     * onCreate fetches it back with the sessionId extra, so both sides use the same key. This
     * overload passes no workbookBeanPid, so the opened screen shows no New button.
     */
    public static void startActivityForResult(Activity parent, int requestCode,
                                              String GUID,
                                              String datasetId,
                                              SubWorkbook workbook) {
        Intent intent = new Intent(parent, BioSubWorkbooksActivity.class);
        intent.putExtra("sessionId", GUID);
        intent.putExtra("datasetId", datasetId);
        DataCaches.setSubWorkbook(GUID, workbook);
        parent.startActivityForResult(intent, requestCode);
    }


    /**
     * Same hand-over as the Activity overload, plus the parent record id that enables the New
     * button and scopes the query.
     */
    public static void startActivityForResult(Fragment parent, int requestCode,
                                              String GUID,
                                              String datasetId,
                                              SubWorkbook workbook,
                                              String workbookBeanId) {
        Intent intent = new Intent(parent.getContext(), BioSubWorkbooksActivity.class);
        intent.putExtra("sessionId", GUID);
        intent.putExtra("datasetId", datasetId);
        DataCaches.setSubWorkbook(GUID, workbook);
        intent.putExtra("workbookBeanPid", workbookBeanId);
        parent.startActivityForResult(intent, requestCode);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the editor with a null record, meaning a new one, using this activity's id as
            // its session key; a RESULT_OK return under RequestCodeWorkbookEditor reloads the
            // list.
            case MENU_BTN_NEW:
                BioSubWorkbookEditorActivity.startActivityForResult(BioSubWorkbooksActivity.this,
                        StaticConst.RequestCodeWorkbookEditor,
                        getActivityId(),
                        datasetId,
                        workbook,
                        workbookBeanPid,
                        null);
                break;

            case MENU_BTN_SEARCH:
                Toast.makeText(this, "TODO", Toast.LENGTH_SHORT).show();
                break;

            case android.R.id.home:
                // Up closes the screen directly.
                finish();
                break;
        }

        return true;
    }


    /**
     * GONE also removes the placeholder from layout, so the list can use the space.
     */
    protected void showEmptyView(boolean show) {
        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    /**
     * One load of rows: reset true fetches from the start, false fetches the page after the rows
     * already held.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, WorkbookBeans> {
        private boolean mReset;

        public GetDataTask(boolean reset) {
            mReset = reset;
        }


        @Override
        protected WorkbookBeans doInBackground(Integer... params) {
            // Example: holding 20 rows of a total of 45, a paging load asks with total 45 and
            // offset 20, while a reset asks with total -1 and offset 0.
            int total = workbookBeans.total, offset = workbookBeans.items.size();
            if (mReset) {
                total = -1;
                offset = 0;
            }
            Log.d(getClass().getSimpleName(), String.format(Locale.getDefault(),
                    "Loading workbooks, total: %d, offset: %d",
                    total,
                    offset));
            // temp starts empty, so a failed query still returns an object; a failed reset then
            // ends with an empty list and the placeholder showing.
            WorkbookBeans temp = new WorkbookBeans();
            try {
                temp = DatabaseFactory.getMetadata(BioSubWorkbooksActivity.this).getWorkbooks(datasetId,
                        workbook.getName(),
                        workbookBeanPid,
                        total,
                        offset);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(getClass().getSimpleName(), String.format(Locale.getDefault(), "%d workbooks loaded", temp.items.size()));
            return temp;
        }


        @Override
        protected void onPreExecute() {
            startProgressDialog();
        }


        @Override
        protected void onPostExecute(WorkbookBeans temp) {
            // Held rows are cleared only here on the UI thread, so the old rows stay visible while
            // a reset query runs.
            if (mReset) {
                workbookBeans.reset();
            }
            workbookBeans.assign(temp);

            String label = DateUtils.formatDateTime(BioSubWorkbooksActivity.this,
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            // A negative total is shown as 0 in the last-updated label.
            int total = workbookBeans.total < 0 ? 0 : workbookBeans.total;
            mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
                    getString(R.string.msg_last_update, total, label));

            showEmptyView(workbookBeans.is_empty());
            mSimpleAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();
            // Pull-up paging stays available only while has_more reports more rows; otherwise only
            // pull-down refresh remains.
            if (workbookBeans.has_more()) {
                mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            } else {
                mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }

            // Cleared before the dialog closes so the next refresh request is accepted.
            mLoadTask = null;

            stopProgressDialog();
        }
    }


    /**
     * down true reloads from the start and false loads the next page. A call while a task is
     * running is logged and ignored rather than queued.
     */
    private void refresh(boolean down) {
        if (mLoadTask != null) {
            Log.e(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }
        mLoadTask = new GetDataTask(down);
        mLoadTask.execute();
    }

    /**
     * Reloads from the start unless a load is already running.
     */
    private void refresh_manual() {
        if (mLoadTask != null) {
            Log.e(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }
        refresh(true);

    }

    private void refresh_delay() {
        // The Handler is bound to the thread that creates it, here the main thread during
        // onCreate, so the first load starts after onCreate returns and the views are set up.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresh_manual();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling means onPostExecute is not run, so the finished task does not update views of
        // a destroyed screen; true also allows the worker thread to be interrupted.
        if (mLoadTask != null && !mLoadTask.isCancelled()) {
            mLoadTask.cancel(true);
        }
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();

        Log.v(getClass().getSimpleName(), "onResume", getActivityId());
    }


    public void onPause() {
        super.onPause();

        Log.v(getClass().getSimpleName(), "onPause", getActivityId());
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(getClass().getSimpleName(), "onSaveInstanceState", getActivityId());
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        Log.v(getClass().getSimpleName(), "onRestoreInstanceState", getActivityId());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful returns from the editor and media screens reload; cancelled ones keep
        // the list as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case StaticConst.RequestCodeVoices:
                case StaticConst.RequestCodePhotos:
                case StaticConst.RequestCodeWorkbookEditor:
                case StaticConst.RequestCodeVideos:
                    refresh_manual();
                    break;
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        bottomSheetLayout = (BottomSheetLayout) findViewById(R.id.bottomsheet);

        datasetId = intent.getStringExtra("datasetId");
        workbookBeanPid = intent.getStringExtra("workbookBeanPid");
        String GUID = intent.getStringExtra("sessionId");
        // The cached sub-workbook supplies the subtitle, the name used in the query and the
        // camera, movie and voice flags for the media sheet.
        workbook = DataCaches.getSubWorkbook(GUID);
        try {
            // If the dataset lookup fails it is only printed, and the default title stays.
            String title = DatabaseFactory.getMetadata(this).getDataset(datasetId).title;
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        toolbar.setSubtitle(getString(R.string.wbe_view_subworkbooks_prefix, workbook.getTitle()));

        emptyView = (View) findViewById(R.id.emptyView);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        // Starts with pull-down only; onPostExecute enables paging once it knows more rows exist.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh(true);
            }


            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh(false);
            }
        });

        mSimpleAdapter = new SwipeListAdapter(this, workbookBeans);
        mSimpleAdapter.setWorkbook(workbook);
        mPullRefreshListView.setAdapter(mSimpleAdapter);
        mSimpleAdapter.setOnItemEventsListener(new SwipeListAdapter.OnItemEventsListener() {
            @Override
            public void onDeleteClick(View v, int dataPosition) {
                // A null item for the position means nothing to act on, so the click is ignored.
                WorkbookBeans.WorkbookBean workbookBean = mSimpleAdapter.getItem(dataPosition);
                if (workbookBean == null) {
                    return;
                }

                // Open swipe rows are closed before acting so none stays revealed once the list
                // reloads.
                mSimpleAdapter.closeAllItems();
                doRemoveWorkbook(workbookBean);
            }

            @Override
            public void onEditClick(View v, int dataPosition) {
                WorkbookBeans.WorkbookBean workbookBean = mSimpleAdapter.getItem(dataPosition);
                if (workbookBean == null) {
                    return;
                }

                mSimpleAdapter.closeAllItems();
                // Unlike New, this passes the existing record to the editor.
                String guid = getActivityId();
                BioSubWorkbookEditorActivity.startActivityForResult(BioSubWorkbooksActivity.this,
                        StaticConst.RequestCodeWorkbookEditor,
                        guid,
                        datasetId,
                        workbook,
                        workbookBeanPid,
                        workbookBean);
            }

            @Override
            public void onImagesClick(View v, int dataPosition) {
                WorkbookBeans.WorkbookBean workbookBean = mSimpleAdapter.getItem(dataPosition);
                if (workbookBean == null) {
                    return;
                }

                doShowMenuSheetForMedia(workbookBean);
            }
        });

        refresh_delay();
    }

    private void doShowMenuSheetForMedia(final WorkbookBeans.WorkbookBean workbookBean) {
        // Counts the enabled media kinds, those with a non-zero flag. Example: camera only opens
        // the photos screen directly; camera and voice give a sheet with two entries; none does
        // nothing.
        int size = 0;
        if (workbook.getCamera() != 0) {
            size += 1;
        }
        if (workbook.getMovie() != 0) {
            size += 1;
        }
        if (workbook.getVoice() != 0) {
            size += 1;
        }

        if (size == 0) {
            return;
        } else if (size == 1) {
            if (workbook.getCamera() != 0) {
                WorkbookPhotosActivity.startActivityForResult(BioSubWorkbooksActivity.this,
                        StaticConst.RequestCodePhotos,
                        datasetId,
                        workbookBean.id);
                return;
            } else if (workbook.getMovie() != 0) {
                WorkbookVideoActivity.startActivityForResult(this,
                        StaticConst.RequestCodeVideos,
                        datasetId,
                        workbookBean.id);
                return;
            } else if (workbook.getVoice() != 0) {
                WorkbookAudioActivity.startActivityForResult(this,
                        StaticConst.RequestCodeVoices,
                        datasetId,
                        workbookBean.id);
                return;
            }
        }

        MenuSheetView.OnMenuItemClickListener listener = new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_BTN_PHOTOS:
                        WorkbookPhotosActivity.startActivityForResult(BioSubWorkbooksActivity.this,
                                StaticConst.RequestCodePhotos,
                                datasetId,
                                workbookBean.id);
                        break;
                    case MENU_BTN_MOVIES:
                        WorkbookVideoActivity.startActivityForResult(BioSubWorkbooksActivity.this,
                                StaticConst.RequestCodeVideos,
                                datasetId,
                                workbookBean.id);
                        break;
                    case MENU_BTN_VOICES:
                        WorkbookAudioActivity.startActivityForResult(BioSubWorkbooksActivity.this,
                                StaticConst.RequestCodeVoices,
                                datasetId,
                                workbookBean.id);
                        break;
                }

                // The sheet is closed after any choice.
                if (bottomSheetLayout.isSheetShowing()) {
                    bottomSheetLayout.dismissSheet();
                }
                return true;
            }
        };

        // Order values Menu.NONE (0), Menu.FIRST (1) and Menu.FIRST + 1 put entries in the order
        // photos, movies, voices; each label appends the record's count, such as "[3]".
        MenuSheetView menuSheetView = new MenuSheetView(this, MenuSheetView.MenuType.LIST, null, listener);
        Menu menu = menuSheetView.getMenu();
        if (workbook.getCamera() != 0) {
            menu.add(Menu.NONE, MENU_BTN_PHOTOS, Menu.NONE,
                    String.format(Locale.getDefault(), "%s [%d]",
                            getResources().getString(R.string.wbe_view_images),
                            workbookBean.camCount)).setIcon(android.R.drawable.ic_menu_camera);
        }

        if (workbook.getMovie() != 0) {
            menu.add(Menu.NONE, MENU_BTN_MOVIES, Menu.FIRST,
                    String.format(Locale.getDefault(), "%s [%d]",
                            getResources().getString(R.string.wbe_view_movies),
                            workbookBean.movCount)).setIcon(android.R.drawable.ic_menu_slideshow);
        }

        if (workbook.getVoice() != 0) {
            menu.add(Menu.NONE, MENU_BTN_VOICES, Menu.FIRST + 1,
                    String.format(Locale.getDefault(), "%s [%d]",
                            getResources().getString(R.string.wbe_view_voices),
                            workbookBean.voiCount)).setIcon(android.R.drawable.ic_btn_speak_now);
        }
        menuSheetView.updateMenu();
        bottomSheetLayout.showWithSheetView(menuSheetView);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!TextUtils.isEmpty(workbookBeanPid)) {
            // New appears only when a parent record id was passed in.
            menu.add(0, MENU_BTN_NEW, Menu.FIRST, R.string.btn_new)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }


        return true;
    }


    /**
     * Asks for confirmation first. Only the confirm button deletes, and it does so on the UI
     * thread. The list reloads only when removeWorkbook returns true; errors are printed and the
     * dialog is dismissed either way.
     */
    private void doRemoveWorkbook(final WorkbookBeans.WorkbookBean workbookBean) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (DatabaseFactory.removeWorkbook(BioSubWorkbooksActivity.this, datasetId, workbookBean)) {
                        refresh_manual();
                    }
                } catch (UserException | IOException | MetaException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        };

        AlertDialog.Builder msg = new AlertDialog.Builder(this)
                .setTitle(R.string.btn_confirm)
                .setMessage(R.string.msg_delete_confirm)
                .setPositiveButton(R.string.btn_confirm, listener);

        msg.show();
    }
}
