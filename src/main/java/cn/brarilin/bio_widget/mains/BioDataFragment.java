/*
 * Shows the workbook records of the selected dataset as a list that can be pulled to refresh and
 * is loaded in pages. Records can be edited, deleted or opened to their media, and bottom sheets
 * let the user switch dataset, pick a sub-workbook or choose a media type. onActivated reads the
 * dataset list from metadata and picks one through switchDataset. switchDataset parses that
 * dataset's workbook layout, rebinds the adapter and schedules a reload that starts from the first
 * record. GetDataTask fetches a page in the background and merges it into the shared workbookBeans
 * list on the main thread, and a non-null mLoadTask blocks any second load. The views created in
 * onCreateView must exist before switchDataset runs, because it uses the adapter, the list and the
 * FAB.
 */
package cn.brarilin.bio_widget.mains;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.IFragment;
import cn.brarilin.bio_widget.editors.BioWorkbookEditorActivity;
import cn.brarilin.bio_widget.medias.WorkbookAudioActivity;
import cn.brarilin.bio_widget.medias.WorkbookPhotosActivity;
import cn.brarilin.bio_widget.medias.WorkbookVideoActivity;
import cn.brarilin.bio_widget.samples.MapSamplesActivity;
import cn.brarilin.bio_widget.uploads.UploadWorkbooksActivity;
import cn.brarilin.bio_widget.workbooks.BioSubWorkbooksActivity;
import cn.brarilin.bio_widget.workbooks.ExportExcelUtils;
import cn.brarilin.bio_widget.workbooks.SwipeListAdapter;
import cn.brarilin.components.beans.SubWorkbook;
import cn.brarilin.components.beans.SubWorkbooks;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.beans.WorkbookFactory;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.dao.DatasetBean;
import cn.brarilin.database.dao.DatasetBeans;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.exceptions.MetaException;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.assist.Network;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BioDataFragment extends Fragment implements IFragment {
    /**
     * Key under which newInstance stores the section number in the argument bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Toolbar item ids are this base plus an offset, 101 to 106, which keeps them apart from the
     * bottom-sheet ids that start at 200.
     */
    private static final int MENU_BTN_BASE = 100;
    private static final int MENU_BTN_EXPORT = MENU_BTN_BASE + 1;
    private static final int MENU_BTN_SYNC_UP = MENU_BTN_BASE + 2;
    private static final int MENU_BTN_NEW = MENU_BTN_BASE + 3;
    private static final int MENU_BTN_TASKS = MENU_BTN_BASE + 5;
    private static final int MENU_BTN_SEARCH = MENU_BTN_BASE + 4;
    private static final int MENU_BTN_SHOW_MAPS = MENU_BTN_BASE + 6;

    /**
     * Sheet items for sub-workbooks and datasets get the id MENU_SHEET_BASE plus a position, so a
     * click listener gets the position back by subtraction; for example, id 203 gives index 3. The
     * media sheet uses the fixed ids 201 to 203, which do not clash because each sheet has its own
     * listener.
     */
    private static final int MENU_SHEET_BASE = 200;

    private static final int MENU_BTN_PHOTOS = MENU_SHEET_BASE + 1;
    private static final int MENU_BTN_MOVIES = MENU_SHEET_BASE + 2;
    private static final int MENU_BTN_VOICES = MENU_SHEET_BASE + 3;
    /**
     * Set once in onCreate; later code uses it for settings, the message handler, progress dialogs
     * and the activity id.
     */
    private BaseActivity activity;
    private ExportExcelUtils mExportExcelUtils;

    private GetDataTask mLoadTask;
    private PullToRefreshListView mPullRefreshListView;
    private SwipeListAdapter mSimpleAdapter;
    /**
     * Backing list for the adapter and shared with GetDataTask; pages pile up in it until a reset
     * load clears it.
     */
    private WorkbookBeans workbookBeans = new WorkbookBeans();
    /**
     * Maps a flattened menu position to its dataset; it is rebuilt each time the dataset sheet
     * opens.
     */
    private Map<Integer, DatasetBean> datasetBeanMap = new HashMap<>();
    /**
     * Dataset list last taken from metadata; onActivated compares its guid to decide whether
     * anything changed.
     */
    private DatasetBeans datasetBeens;
    private View emptyView;
    private FloatingActionButton fab;
    /**
     * The selected dataset; while it is null, most actions, the FAB and the background load return
     * early.
     */
    private DatasetBean lastDatasetBean;
    /**
     * Parsed from lastDatasetBean.uiconfig in switchDataset; it decides which sub-workbooks and
     * media types are offered.
     */
    protected Workbook workbook;
    /**
     * Copy of the selected dataset's key, passed to the photo, video and audio screens.
     */
    private String datasetId;
    private BottomSheetLayout bottomSheetLayout;

    /**
     * Builds the fragment with its section number stored in the argument bundle.
     */
    public static BioDataFragment newInstance(int sectionNumber) {
        BioDataFragment fragment = new BioDataFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fragment is registered under its tag while started, and onStop removes it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        activity.registerFragment(getTag(), this);
    }

    @Override
    public void onStop() {
        activity.unregisterFragment(getTag());
        super.onStop();
    }

    /**
     * Only a RESULT_OK from the voice, photo, editor or video screens reloads the list from the
     * start; results for other request codes, such as sub-workbooks or maps, leave the list as it
     * is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case StaticConst.RequestCodeVoices:
                case StaticConst.RequestCodePhotos:
                case StaticConst.RequestCodeWorkbookEditor:
                case StaticConst.RequestCodeVideos:
                    refresh_manual();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        Log.v(getClass().getSimpleName(), "onCreate", getTag());
        // Captured once here; every later lifecycle method and listener uses it without a null
        // check.
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The orders 2 to 5 fix the item sequence; only the tasks item is forced onto the action
        // bar.
        MenuItem miTasks = menu.add(0, MENU_BTN_TASKS, 2, R.string.btn_tasks);
        miTasks.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem miSyncUp = menu.add(0, MENU_BTN_SYNC_UP, 3, R.string.btn_sync_up);
        miSyncUp.setIcon(android.R.drawable.ic_menu_upload);
        menu.add(0, MENU_BTN_EXPORT, 4, R.string.wbe_view_exportdata);
        MenuItem miShowMaps = menu.add(0, MENU_BTN_SHOW_MAPS, 5, R.string.btn_show_in_maps);
        miShowMaps.setIcon(android.R.drawable.ic_menu_mapmode);
    }

    /**
     * Opened from the FAB when the workbook has more than one sub-workbook; it lists every
     * sub-workbook by title, and a pick opens that sub-workbook's screen for the selected dataset.
     */
    private void doShowMenuSheetForWorkbook() {
        if (lastDatasetBean == null)
            return;

        final Workbook workbook = this.workbook;
        if (workbook == null)
            return;

        final SubWorkbooks subWorkbooks = workbook.getSubworkbooks();
        if (subWorkbooks.size() == 0)
            return;

        MenuSheetView menuSheetView =
                new MenuSheetView(activity, MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Turns the item id back into a list position; ids outside 0 to size-1 are
                        // ignored but still reported as handled.
                        int index = item.getItemId() - MENU_SHEET_BASE;
                        if (index >= subWorkbooks.size() || index < 0)
                            return true;
                        SubWorkbook subWorkbook = subWorkbooks.get(index);
                        String activityId = activity.getActivityId();
                        BioSubWorkbooksActivity.startActivityForResult(BioDataFragment.this, StaticConst.RequestCodeSubWorkbooks, activityId, lastDatasetBean.key, subWorkbook, null);
                        if (bottomSheetLayout.isSheetShowing()) {
                            bottomSheetLayout.dismissSheet();
                        }
                        return true;
                    }
                });
        Menu menu = menuSheetView.getMenu();
        // Items get ids 200, 201 and so on in iteration order, which the listener above maps back
        // through subWorkbooks.get(index).
        int i = 0;
        for (SubWorkbook subWorkbook : subWorkbooks) {
            menu.add(0, i + MENU_SHEET_BASE, i, subWorkbook.getTitle());
            i++;
        }
        menuSheetView.updateMenu();
        bottomSheetLayout.showWithSheetView(menuSheetView);

    }

    /**
     * Counts the media kinds the workbook enables (camera, movie or voice flag not zero). With
     * none it does nothing, and with one it opens that screen straight away. With more it shows a
     * sheet; for example, camera and voice enabled gives numPickList 2 and a sheet with photo and
     * voice entries.
     */
    private void doShowMenuSheetForMedia(final WorkbookBeans.WorkbookBean workbookBean) {
        int numPickList = 0;
        final Workbook workbook = this.workbook;
        if (workbook.getCamera() != 0)
            numPickList++;
        if (workbook.getMovie() != 0)
            numPickList++;
        if (workbook.getVoice() != 0)
            numPickList++;

        if (numPickList == 0)
            return;
        if (numPickList == 1) {
            if (workbook.getCamera() != 0) {
                WorkbookPhotosActivity.startActivityForResult(this, StaticConst.RequestCodePhotos, datasetId, workbookBean.id);
                return;
            } else if (workbook.getMovie() != 0) {
                WorkbookVideoActivity.startActivityForResult(this, StaticConst.RequestCodeVideos, datasetId, workbookBean.id);
                return;
            } else if (workbook.getVoice() != 0) {
                WorkbookAudioActivity.startActivityForResult(this, StaticConst.RequestCodeVoices, datasetId, workbookBean.id);
                return;
            }
        }

        MenuSheetView menuSheetView =
                new MenuSheetView(activity, MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case MENU_BTN_PHOTOS:
                                WorkbookPhotosActivity.startActivityForResult(BioDataFragment.this, StaticConst.RequestCodePhotos, datasetId, workbookBean.id);
                                break;
                            case MENU_BTN_MOVIES:
                                WorkbookVideoActivity.startActivityForResult(BioDataFragment.this, StaticConst.RequestCodeVideos, datasetId, workbookBean.id);
                                break;
                            case MENU_BTN_VOICES:
                                WorkbookAudioActivity.startActivityForResult(BioDataFragment.this, StaticConst.RequestCodeVoices, datasetId, workbookBean.id);
                                break;
                        }
                        if (bottomSheetLayout.isSheetShowing()) {
                            bottomSheetLayout.dismissSheet();
                        }
                        return true;
                    }
                });
        Menu menu = menuSheetView.getMenu();
        if (workbook.getCamera() != 0) {
            // Each label is the localized name followed by the record's count in brackets; a
            // camCount of 3 gives a label that ends in "[3]".
            MenuItem miPhotos = menu.add(0, MENU_BTN_PHOTOS, 0, String.format(Locale.getDefault(), "%s [%d]", getResources().getString(R.string.wbe_view_images), workbookBean.camCount));
            miPhotos.setIcon(android.R.drawable.ic_menu_camera);
        }
        if (workbook.getMovie() != 0) {
            MenuItem miMovies = menu.add(0, MENU_BTN_MOVIES, 1, String.format(Locale.getDefault(), "%s [%d]", getResources().getString(R.string.wbe_view_movies), workbookBean.movCount));
            miMovies.setIcon(android.R.drawable.ic_menu_slideshow);
        }
        if (workbook.getVoice() != 0) {
            MenuItem miVoices = menu.add(0, MENU_BTN_VOICES, 2, String.format(Locale.getDefault(), "%s [%d]", getResources().getString(R.string.wbe_view_voices), workbookBean.voiCount));
            miVoices.setIcon(android.R.drawable.ic_btn_speak_now);
        }
        menuSheetView.updateMenu();
        // The FAB is hidden while the media sheet is open and shown again on dismiss. Each
        // opening adds a dismiss listener, which removes itself when it runs.
        fab.setVisibility(View.GONE);
        bottomSheetLayout.showWithSheetView(menuSheetView);
        bottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                bottomSheetLayout.removeOnSheetDismissedListener(this);
                fab.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Lists every dataset, flattening groups: a dataset with sub-datasets becomes a sub-menu
     * header and its subs become items, with positions numbered straight on. For datasets A with
     * subs a1 and a2, and B with none, the positions are A 0 (id 200), a1 1, a2 2 and B 3 (id
     * 203). A pick goes through switchDataset.
     */
    private void doShowMenuSheetForDataset() {
        if (datasetBeens == null || datasetBeens.isEmpty()) {
            Toast.makeText(activity, R.string.error_empty_datasets, Toast.LENGTH_SHORT).show();
            return;
        }
        MenuSheetView menuSheetView =
                new MenuSheetView(activity, MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int index = item.getItemId() - MENU_SHEET_BASE;
                        if (!datasetBeanMap.containsKey(index))
                            return true;
                        DatasetBean datasetBean = datasetBeanMap.get(index);

                        switchDataset(datasetBean);

                        if (bottomSheetLayout.isSheetShowing()) {
                            bottomSheetLayout.dismissSheet();
                        }
                        return true;
                    }
                });
        Menu menu = menuSheetView.getMenu();
        int i = 0;
        // Cleared first so that positions from an earlier opening cannot point at datasets that
        // are gone.
        datasetBeanMap.clear();
        MenuItem item;
        for (DatasetBean datasetBean : datasetBeens) {
            List<DatasetBean> subs = datasetBean.subDatasets;
            if (subs.size() > 0) {
                datasetBeanMap.put(i, datasetBean);
                ++i;
                // The header takes position i-1 because i was already incremented after it was put
                // into the map.
                SubMenu subMenu = menu.addSubMenu(0, i - 1 + MENU_SHEET_BASE, i - 1, datasetBean.title);
                for (DatasetBean subDataset : subs) {
                    datasetBeanMap.put(i, subDataset);
                    item = subMenu.add(0, i + MENU_SHEET_BASE, i, subDataset.title);
                    item.setIcon(android.R.drawable.ic_dialog_dialer);
                    // Marks the current selection by comparing keys, so the sheet shows which
                    // dataset is active.
                    item.setChecked(lastDatasetBean != null && lastDatasetBean.key.equals(subDataset.key));
                    ++i;
                }
            } else {
                datasetBeanMap.put(i, datasetBean);
                item = menu.add(0, i + MENU_SHEET_BASE, i, datasetBean.title);
                item.setIcon(android.R.drawable.ic_dialog_dialer);
                item.setChecked(lastDatasetBean != null && lastDatasetBean.key.equals(datasetBean.key));
                ++i;
            }
        }
        menuSheetView.updateMenu();
        bottomSheetLayout.showWithSheetView(menuSheetView);
    }

    /**
     * After the user confirms, starts an Excel export of the selected dataset using the current
     * workbook layout. Failures are only printed, and a finished export is reported through the
     * listener set up in onCreateView.
     */
    protected void doExportExcel() {
        if (lastDatasetBean == null)
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.btn_confirm)
                .setMessage(R.string.msg_export_excel_confirm)
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mExportExcelUtils.start(lastDatasetBean.key, workbook);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Needs a network connection; without one it shows a toast and stops.
     */
    protected void doUploadAction() {
        if (!Network.isConnected(activity)) {
            Toast.makeText(activity, R.string.msg_err_no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // On a non-Wi-Fi connection, the upload screen only starts after the user confirms; on
        // Wi-Fi it starts at once.
        if (!Network.isWifiConnected(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.btn_confirm)
                    .setMessage(R.string.msg_not_wifi_network)
                    .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UploadWorkbooksActivity.startActivityForResult(activity);
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }
        UploadWorkbooksActivity.startActivityForResult(activity);
    }

    /**
     * Uses lastDatasetBean without a check; its only caller, onOptionsItemSelected, has already
     * returned when it is null.
     */
    private void doShowOnMap() {
        MapSamplesActivity.startActivityForResult(this, StaticConst.RequestCodeMapSamples, lastDatasetBean.key, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no dataset selected, every toolbar action falls through to the default handling and
        // does nothing here.
        if (lastDatasetBean == null)
            return super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // Search has no action of its own.
            case MENU_BTN_SEARCH:
                break;
            case MENU_BTN_SYNC_UP:
                doUploadAction();
                break;
            case MENU_BTN_NEW:
                BioWorkbookEditorActivity.startActivityForResult(this, StaticConst.RequestCodeWorkbookEditor, activity.getActivityId(), lastDatasetBean.key, workbook, null);
                break;
            case MENU_BTN_EXPORT:
                doExportExcel();
                break;
            case MENU_BTN_TASKS:
                doShowMenuSheetForDataset();
                break;
            case MENU_BTN_SHOW_MAPS:
                doShowOnMap();
                break;
        }
        // The default result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    protected void showEmptyView(boolean show) {
        this.emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * mLoadTask works as an in-flight guard that onPostExecute clears; a call made while a load
     * runs is dropped, not queued. With reset true the load starts from offset 0, and with false
     * it fetches the next page after the items already held.
     */
    private void refresh(boolean reset) {
        if (mLoadTask != null) {
            Log.v(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }
        mLoadTask = new GetDataTask(reset);
        mLoadTask.execute();
    }

    /**
     * Always a full reload from the start.
     */
    private void refresh_manual() {
        if (mLoadTask != null) {
            Log.v(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }
        refresh(true);
    }

    /**
     * The Handler is bound to the calling thread's looper, so the reload runs after the current
     * callback returns; from onCreateView, for example, it runs after the view has been returned.
     */
    private void refresh_delay() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refresh_manual();
            }
        });
    }

    /**
     * cancel(true) stops onPostExecute from running, so the list is not touched after destruction;
     * the export helper from onCreateView is stopped as well.
     */
    @Override
    public void onDestroy() {
        Log.v(getClass().getSimpleName(), "onDestroy", activity);
        if (mLoadTask != null && !mLoadTask.isCancelled()) {
            mLoadTask.cancel(true);
        }
        mExportExcelUtils.stop();
        super.onDestroy();
    }

    /**
     * Asks for confirmation, then deletes the record from the selected dataset. The list is
     * reloaded only when the removal returns true, and the listed exceptions are only printed.
     */
    private void doRemoveWorkbook(final WorkbookBeans.WorkbookBean workbookBean) {
        if (lastDatasetBean == null)
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.btn_confirm)
                .setMessage(R.string.msg_delete_confirm)
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (DatabaseFactory.removeWorkbook(activity, lastDatasetBean.key, workbookBean)) {
                                refresh_manual();
                            }
                        } catch (UserException | IOException | MetaException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(getClass().getSimpleName(), "onResume", getTag());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(getClass().getSimpleName(), "onPause", getTag());
    }

    /**
     * Builds the export helper, the FAB, the list and its adapter, then schedules the first load.
     * workbook may still be null here; switchDataset gives the adapter a real layout later.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(getClass().getSimpleName(), "onCreateView", getTag());
        getArguments();
        // When an export finishes, a dialog names the file and offers to share it.
        mExportExcelUtils = new ExportExcelUtils(activity, new ExportExcelUtils.OnExportEventListener() {
            @Override
            public void onFinished(final String filename) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.msg_shareto)
                        .setMessage(activity.getString(R.string.wb_success_export_excel, filename))
                        .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mExportExcelUtils.shareFileTo(activity, filename);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        final View rootView = inflater.inflate(R.layout.fragment_bio_data, container, false);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // Exactly one sub-workbook opens its screen directly, and more than one opens the picker
        // sheet. With zero it does nothing, and switchDataset hides the FAB in that case anyway.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lastDatasetBean == null)
                    return;
                final Workbook workbook = BioDataFragment.this.workbook;
                if (workbook == null)
                    return;
                SubWorkbooks subWorkbooks = workbook.getSubworkbooks();
                int numWorkbooks = subWorkbooks.size();
                if (numWorkbooks == 1) {
                    SubWorkbook subWorkbook = workbook.getSubworkbooks().get(0);
                    String activityId = activity.getActivityId();
                    BioSubWorkbooksActivity.startActivityForResult(BioDataFragment.this, StaticConst.RequestCodeSubWorkbooks, activityId, lastDatasetBean.key, subWorkbook, null);
                } else if (numWorkbooks > 1) {
                    doShowMenuSheetForWorkbook();
                }
            }
        });

        // Looked up in the activity's layout, not in this fragment's view, so the host activity
        // must provide R.id.bottomsheet.
        bottomSheetLayout = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);

        emptyView = rootView.findViewById(R.id.emptyView);
        mPullRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        // Starts with pull-down only; onPostExecute turns on pull-up once the data says more pages
        // exist.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads from the start, and pull-up appends the next page.
                refresh(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh(false);
            }
        });

        mSimpleAdapter = new SwipeListAdapter(activity, workbookBeans);
        mSimpleAdapter.setOnItemEventsListener(new SwipeListAdapter.OnItemEventsListener() {
            @Override
            public void onDeleteClick(View v, int position) {
                WorkbookBeans.WorkbookBean workbookBean = mSimpleAdapter.getItem(position);
                if (workbookBean == null)
                    return;
                // Swiped-open rows are closed before the confirm dialog or editor appears.
                mSimpleAdapter.closeAllItems();
                doRemoveWorkbook(workbookBean);
            }

            @Override
            public void onEditClick(View v, int position) {
                if (lastDatasetBean == null)
                    return;
                WorkbookBeans.WorkbookBean workbookBean = mSimpleAdapter.getItem(position);
                if (workbookBean == null)
                    return;
                mSimpleAdapter.closeAllItems();
                String activityId = activity.getActivityId();
                BioWorkbookEditorActivity.startActivityForResult(BioDataFragment.this, StaticConst.RequestCodeWorkbookEditor, activityId, lastDatasetBean.key, workbook, workbookBean);
            }

            @Override
            public void onImagesClick(View view, int position) {
                if (lastDatasetBean == null)
                    return;
                final WorkbookBeans.WorkbookBean workbookBean = mSimpleAdapter.getItem(position);
                if (workbookBean == null) {
                    return;
                }
                doShowMenuSheetForMedia(workbookBean);
            }
        });
        // Rebinding sets the layout the adapter uses to render records for the current workbook,
        // which may be null on first creation.
        mSimpleAdapter.setWorkbook(workbook);
        mPullRefreshListView.setAdapter(mSimpleAdapter);

        // The load is posted, not run at once, so the view is in place before the task's callbacks
        // touch it.
        refresh_delay();
        return rootView;
    }

    @Override
    public CharSequence getSubTitle() {
        // The subtitle is empty when no dataset is selected, and the title then falls back to the
        // fragment's default name.
        return lastDatasetBean != null ? lastDatasetBean.title : null;
    }

    @Override
    public CharSequence getTitle() {
        return lastDatasetBean != null ? lastDatasetBean.title : getString(R.string.title_fragment_data);
    }

    /**
     * Asks the activity to update its home-up button, then reads the dataset list; a failed read
     * leaves an empty list. With no datasets the selection is cleared and a reload runs, which
     * gives an empty list because doInBackground returns at once. Otherwise it restores the saved
     * dataset or falls back to the first one.
     */
    @Override
    public void onActivated() {
        Log.v(getClass().getSimpleName(), "onActivated", getTag());
        Handler handler = activity.getHandler();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(StaticConst.MSG_UPDATE_HOMEUP, 0, 0));
        }

        DatasetBeans datasetBeens = new DatasetBeans();
        try {
            datasetBeens = DatabaseFactory.getMetadata(activity).getDatasets();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (datasetBeens == null || datasetBeens.isEmpty()) {
            lastDatasetBean = null;
            refresh_delay();
            return;
        }
        // The same guid means the list has not changed, so the current selection and records are
        // kept and no reload happens.
        if (this.datasetBeens != null && this.datasetBeens.guid.equals(datasetBeens.guid)) {
            Log.v(getClass().getSimpleName(), "Datasets not changed!");
            return;
        }
        this.datasetBeens = datasetBeens;

        // The key is saved by switchDataset. Only leaf datasets can match it: a dataset with
        // sub-datasets is searched through its subs and never matched itself.
        String datasetId = activity.getSetting("datasetId", "");
        if (!TextUtils.isEmpty(datasetId)) {
            for (DatasetBean datasetBean : this.datasetBeens) {
                if (datasetBean.subDatasets.size() == 0) {
                    if (datasetId.equals(datasetBean.key)) {
                        switchDataset(datasetBean);
                        return;
                    }
                } else {
                    for (DatasetBean subDataset : datasetBean.subDatasets) {
                        if (datasetId.equals(subDataset.key)) {
                            switchDataset(subDataset);
                            return;
                        }
                    }
                }
            }
        }

        // Nothing remembered (or not found): fall back to the first available dataset
        for (DatasetBean datasetBean : this.datasetBeens) {
            if (datasetBean.subDatasets.size() == 0) {
                switchDataset(datasetBean);
                return;
            }
            for (DatasetBean subDataset : datasetBean.subDatasets) {
                switchDataset(subDataset);
                return;
            }
        }
    }

    /**
     * Order matters. The selection and key are set first so that the title message and the saved
     * setting reflect the new dataset, then the workbook is parsed and rebound. The FAB is shown
     * only if the layout has sub-workbooks, and last a reset load is posted. If a load is still
     * running, the guard in refresh skips that reload.
     */
    private void switchDataset(DatasetBean datasetBean) {
        if (datasetBean == null)
            return;
        lastDatasetBean = datasetBean;
        datasetId = lastDatasetBean.key;
        Handler handler = activity.getHandler();
        if (handler != null) {
            handler.sendEmptyMessage(StaticConst.MSG_UPDATE_TITLE);
        }

        activity.setSetting("datasetId", datasetBean.key);
        workbook = WorkbookFactory.fromJson(activity, this.lastDatasetBean.uiconfig);
        mSimpleAdapter.setWorkbook(workbook);
        mPullRefreshListView.setAdapter(mSimpleAdapter);
        SubWorkbooks subWorkbooks = workbook.getSubworkbooks();
        if (subWorkbooks.size() > 0) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
        refresh_delay();
    }

    /**
     * Never consumes the back press.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * onPreExecute shows the progress dialog, doInBackground fetches one page from metadata, and
     * onPostExecute merges it on the main thread, then hides the dialog and clears the guard.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, WorkbookBeans> {
        private boolean mReset;

        public GetDataTask(boolean reset) {
            this.mReset = reset;
        }

        @Override
        protected void onPostExecute(WorkbookBeans result) {
            // A reset load empties the list first, so the fetched page replaces the old rows
            // instead of joining them.
            if (mReset)
                workbookBeans.reset();
            workbookBeans.assign(result);

            String cTimestamp = DateUtils.formatDateTime(activity, System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            // A negative total shows as 0; a reset that fails, for example, keeps total at -1 and
            // the label reads 0.
            int total = workbookBeans.total < 0 ? 0 : workbookBeans.total;
            mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.msg_last_update, total, cTimestamp));

            showEmptyView(workbookBeans.is_empty());
            mSimpleAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();
            // Pull-up stays on only while more records remain, so reaching the end turns paging
            // off.
            if (workbookBeans.has_more()) {
                mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            } else {
                mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            // Clearing the guard here lets the next refresh start; if the task were cancelled this
            // line would never run.
            mLoadTask = null;
            activity.stopProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            activity.startProgressDialog();
        }

        @Override
        protected WorkbookBeans doInBackground(Integer... params) {
            WorkbookBeans workbookBeens = new WorkbookBeans();
            if (lastDatasetBean == null) {
                return workbookBeens;
            }
            // The paging values come from the list already held. With 20 items loaded and a total
            // of 57, the next request asks for offset 20 with total 57, while a reset asks for
            // offset 0 with total -1.
            int total = BioDataFragment.this.workbookBeans.total;
            int offset = BioDataFragment.this.workbookBeans.items.size();
            if (mReset) {
                total = -1;
                offset = 0;
            }

            Log.d(getClass().getSimpleName(), String.format(Locale.getDefault(), "Loading workbooks, total: %d, offset: %d", total, offset));
            try {
                workbookBeens = DatabaseFactory.getMetadata(activity).getWorkbooks(lastDatasetBean.key, total, offset);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(getClass().getSimpleName(), String.format(Locale.getDefault(), "%d workbooks loaded", workbookBeens.items.size()));
            return workbookBeens;
        }
    }
}
