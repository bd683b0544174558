/*
 * Shows the sub-workbooks of one cached workbook in a pull-to-refresh list, with each row showing
 * how many records the metadata database holds for it. Tapping a row opens a bottom-sheet menu
 * that either starts the sub-workbook editor or lists that sub-workbook's records. Both actions
 * need the parent workbook to exist in the metadata database; if it doesn't, a dialog asks to
 * save, a save message goes to the host activity's handler, and the check runs again after a short
 * delay. Loading runs in a GetDataTask, and mLoadTask keeps a second load from starting while one
 * is running. An editor result of RESULT_OK triggers a reload.
 */
package cn.brarilin.bio_widget.editors;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.brarilin.BaseActivity;
import cn.brarilin.bio_widget.workbooks.BioSubWorkbooksActivity;
import cn.brarilin.components.beans.SubWorkbook;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.io.IOException;
import java.util.ArrayList;

public class BioListSubWorkbooksFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the section number.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private BaseActivity activity;
    /**
     * The three ids below are copied out of the arguments bundle in onCreate.
     */
    private String workbookBeanId;
    private String sessionId;
    private String datasetId;
    /**
     * Looked up in the host activity's layout, not in this fragment's view.
     */
    private BottomSheetLayout bottomsheet;
    private PullToRefreshListView mPullRefreshListView;
    protected ListAdapter mSimpleAdapter;
    /**
     * Non-null only while a load is running; onPostExecute sets it back to null.
     */
    private GetDataTask mLoadTask;

    /**
     * Menu item ids for the bottom sheet: MENU_BTN_NEW is 101 and MENU_BTN_LIST is 102.
     */
    private static final int MENU_BTN_BASE = 100;
    private static final int MENU_BTN_NEW = MENU_BTN_BASE + 0x01;
    private static final int MENU_BTN_LIST = MENU_BTN_BASE + 0x02;

    /**
     * The same list instance is handed to ListAdapter, so onPostExecute changes its contents in
     * place instead of replacing it.
     */
    ArrayList<SubWorkbookData> subWorkbookDatas = new ArrayList<SubWorkbookData>();
    Workbook workbook;

    public BioListSubWorkbooksFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static BioListSubWorkbooksFragment newInstance(int sectionNumber, String sessionId, String datasetId, String tableId) {
        BioListSubWorkbooksFragment fragment = new BioListSubWorkbooksFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        // The tableId parameter is stored under the "workbookBeanId" key.
        args.putString("datasetId", datasetId);
        args.putString("workbookBeanId", tableId);
        args.putString("sessionId", sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an editor result with RESULT_OK reloads the list; every other request code,
        // including the records-list one, and every non-OK result go to super.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case StaticConst.RequestCodeWorkbookEditor:
                    refresh_manual();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void doSaveData(){
        // If the activity returns no handler, no save is requested, and the delayed recheck then
        // finds no workbook and opens nothing.
        Handler h = activity.getHandler();
        if(h != null){
            h.sendEmptyMessage(StaticConst.MSG_SAVE_EDITOR_DATA);
        }
    }
    private void startSubWorkbookEditor(final SubWorkbook wbook) throws IOException, UserException{
        final MetaDatabase mdb = DatabaseFactory.getMetadata(activity);
        // The workbook is already in the metadata database, so the editor opens at once and the
        // dialog is skipped.
        if(mdb.getWorkbook(datasetId, workbookBeanId) != null){
            BioSubWorkbookEditorActivity.startActivityForResult(this, StaticConst.RequestCodeWorkbookEditor, activity.getActivityId(), datasetId, wbook, workbookBeanId, null);
            return;
        }

        DialogInterface.OnClickListener mConfirmClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doSaveData();
                // The recheck runs 10 ms later so the save message sent just before can be handled
                // first; if the workbook still isn't found then, nothing opens and the user has to
                // choose the menu item again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mdb.getWorkbook(datasetId, workbookBeanId) != null) {
                            String aid = activity.getActivityId();
                            BioSubWorkbookEditorActivity.startActivityForResult(BioListSubWorkbooksFragment.this, StaticConst.RequestCodeWorkbookEditor, aid, datasetId, wbook, workbookBeanId, null);
                        }
                    }
                }, 10);
                dialog.dismiss();
            }
        };

        // The dialog has only a positive button; closing it any other way leaves the workbook
        // unsaved and opens nothing.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.btn_confirm)
                .setMessage(R.string.wbe_error_notsaved)
                .setPositiveButton(R.string.btn_confirm, mConfirmClick)
                .show();

    }
    /**
     * Same save-then-retry pattern as startSubWorkbookEditor, but it opens the records list with
     * RequestCodeWorkbooks, a code that onActivityResult doesn't reload on.
     */
    private void listSubWorkbooks(final SubWorkbook wbook) throws IOException, UserException {
        final MetaDatabase mdb = DatabaseFactory.getMetadata(activity);
        if (mdb.getWorkbook(datasetId, workbookBeanId) != null) {
            BioSubWorkbooksActivity.startActivityForResult(this, StaticConst.RequestCodeWorkbooks, activity.getActivityId(), datasetId, wbook, workbookBeanId);
            return;
        }

        DialogInterface.OnClickListener mConfirmClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doSaveData();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mdb.getWorkbook(datasetId, workbookBeanId) != null) {
                            String aid = activity.getActivityId();
                            BioSubWorkbooksActivity.startActivityForResult(BioListSubWorkbooksFragment.this, StaticConst.RequestCodeWorkbooks, aid, datasetId, wbook, workbookBeanId);
                        }
                    }
                }, 10);
                dialog.dismiss();
            }
        };

        new AlertDialog.Builder(activity)
                .setTitle(R.string.btn_confirm)
                .setMessage(R.string.wbe_error_notsaved)
                .setPositiveButton(R.string.btn_confirm, mConfirmClick)
                .show();
    }
    private void refresh_delay(){
        // Posting to a Handler on the current thread makes the load start after the running
        // callback returns, for example after onCreateView has returned its view.
        new Handler().post(new Runnable(){
            public void run() {
                refresh_manual();
            }
        });
    }
    /**
     * Starts a background load only when none is running; a call made during a load is logged and
     * dropped, not queued.
     */
    private void refresh(){
        if(mLoadTask != null){
            Log.v(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }

        mLoadTask = new GetDataTask();
        mLoadTask.execute();
    }
    /**
     * Applies the same in-progress check and then hands off to refresh.
     */
    private void refresh_manual(){
        if(mLoadTask != null){
            Log.v(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }
        refresh();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The host activity must be a BaseActivity, since its handler, activity id and progress
        // dialog are used throughout.
        activity = (cn.brarilin.BaseActivity) getActivity();

        workbookBeanId = args.getString("workbookBeanId");
        sessionId = args.getString("sessionId");
        datasetId = args.getString("datasetId");

        // The workbook whose sub-workbooks are listed is taken from the cache by session id, not
        // by workbookBeanId.
        workbook = DataCaches.getWorkbook(sessionId);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_editor_subworkbook_lists, container, false);

        bottomsheet = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
        mPullRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.wbef_listview);

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh_delay();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });

        // The adapter reads subWorkbookDatas directly, so it shows whatever the last load put
        // there.
        mSimpleAdapter = new ListAdapter(getContext(), subWorkbookDatas);
        mPullRefreshListView.setAdapter(mSimpleAdapter);

        OnItemEventsListener listener = new OnItemEventsListener(){
            public void onItemClick(View v, int pos){
                // fillValues stores each row's SubWorkbookData as the tag of the row view, which
                // is how the click is mapped back to a sub-workbook.
                SubWorkbookData d = (SubWorkbookData) v.getTag();
                if (d == null) {
                    return;
                }

                showMenuSheet(d.subworkbook);
            }
        };

        mSimpleAdapter.setOnItemEventsListener(listener);
        // Loads the list for the first time once the view exists.
        refresh_delay();

        return rootView;
    }

    private void showMenuSheet(final SubWorkbook subworkbook){
        // Either action's exceptions are only printed, and the sheet is closed after any item is
        // tapped, so a failed action shows nothing to the user.
        MenuSheetView menuSheetView =new MenuSheetView(activity, MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case MENU_BTN_NEW:
                        try{
                            startSubWorkbookEditor(subworkbook);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case MENU_BTN_LIST:
                        try {
                            listSubWorkbooks(subworkbook);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                if (bottomsheet.isSheetShowing()) {
                    bottomsheet.dismissSheet();
                }
                return true;
            }
        });

        Menu m = menuSheetView.getMenu();
        // Order values 0 and 1 put "new item" above "view items".
        m.add(Menu.NONE, MENU_BTN_NEW, 0, R.string.wbe_new_subworkbook_item).setIcon(android.R.drawable.ic_menu_add);
        m.add(Menu.NONE, MENU_BTN_LIST, 1, R.string.wbe_view_subworkbook_items).setIcon(android.R.drawable.ic_menu_agenda);
        menuSheetView.updateMenu();

        bottomsheet.showWithSheetView(menuSheetView);
    }
    public interface OnItemEventsListener{
        void onItemClick(View v, int pos);
    }

    /**
     * Pairs one sub-workbook with its record count from the metadata database.
     */
    private class SubWorkbookData{
        public int count;
        public SubWorkbook subworkbook;
    }

    /**
     * doInBackground builds a fresh list away from the main thread; onPostExecute copies it into
     * the shared list on the main thread, so the adapter's data is never changed mid-load.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, ArrayList<SubWorkbookData>> {
        @Override
        protected ArrayList<SubWorkbookData> doInBackground(Integer... params) {
            ArrayList<SubWorkbookData> arr = new ArrayList<SubWorkbookData>();
            MetaDatabase mdb;

            try{
                mdb = DatabaseFactory.getMetadata(activity);
            }catch(Exception e){
                e.printStackTrace();
                return arr;
            }

            // Adds one entry per sub-workbook, in the workbook's order, each counted by dataset
            // id, workbook id and sub-workbook name.
            for (SubWorkbook sw : workbook.getSubworkbooks()) {
                SubWorkbookData data = new SubWorkbookData();
                data.subworkbook = sw;
                data.count = mdb.getSubworkbookRecords(datasetId, workbookBeanId, sw.getName());
                arr.add(data);
            }

            return arr;
        }

        @Override
        protected void onPostExecute(ArrayList<SubWorkbookData> arr) {
            // Clearing and refilling the same list keeps the adapter's reference valid before
            // notifyDataSetChanged.
            subWorkbookDatas.clear();
            subWorkbookDatas.addAll(arr);

            // Current time with abbreviated date and time, shown as the pull header's last-updated
            // text.
            String drawingStartTime = DateUtils.formatDateTime(activity,
                    System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            Resources mResources = activity.getResources();
            // 更新PullRefreshListView上面的提示文本和更新时间
            mPullRefreshListView
                    .getLoadingLayoutProxy()
                    .setLastUpdatedLabel(
                            mResources.getString(R.string.msg_last_update,
                                    arr.size(),
                                    drawingStartTime));
            mSimpleAdapter.notifyDataSetChanged();
            // Call onRefreshComplete when the list has been refreshed.
            mPullRefreshListView.onRefreshComplete();
            // Reset last, so a new refresh is only accepted once this one has finished updating
            // the view.
            mLoadTask = null;
            activity.stopProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            // Shown before the background work starts; onPostExecute stops it, including when the
            // load returns an empty list.
            activity.startProgressDialog();
        }
    }

    /**
     * Binds SubWorkbookData rows to the listitem_subworkbook layout and reports container clicks
     * to the listener set by the fragment.
     */
    class ListAdapter extends BaseAdapter{
        private ArrayList<SubWorkbookData> subWorkbookDatas;
        private Context context;
        private OnItemEventsListener mOnItemEventsListener;

        public ListAdapter(Context context, ArrayList<SubWorkbookData> subWorkbookDatas) {
            this.context = context;
            this.subWorkbookDatas = subWorkbookDatas;
        }

        public void setOnItemEventsListener(OnItemEventsListener listener){
            mOnItemEventsListener = listener;
        }

        public int getCount() {
            return subWorkbookDatas.size();
        }

        @Override
        public SubWorkbookData getItem(int position) {
            return subWorkbookDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so ids change when the list is reloaded in a
            // different order.
            return position;
        }

        public void fillValues(final int position, final View convertView) {
            SubWorkbookData d = getItem(position);
            if (d == null) {
                return;
            }
            convertView.setTag(d);

            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.swb_container);
            // A new listener is set on every bind so a recycled row reports its current position
            // and view, not those it was first created for.
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnItemEventsListener != null){
                        mOnItemEventsListener.onItemClick(convertView, position);
                    }
                }
            });

            TextView tvTitle = (TextView) convertView.findViewById(R.id.swb_title);
            TextView tvDescp = (TextView) convertView.findViewById(R.id.swb_detail);
            tvTitle.setText(d.subworkbook.getTitle());
            String descp = d.subworkbook.getRemarks();
            // Empty or null remarks hide the detail line with GONE, so the row collapses instead
            // of leaving a blank gap.
            if(!TextUtils.isEmpty(descp)){
                tvDescp.setText(descp);
                tvDescp.setVisibility(View.VISIBLE);
            }else{
                tvDescp.setVisibility(View.GONE);
            }

            // tvDescp is reused here for the record-count view, which is filled on every row
            // whatever the remarks are.
            tvDescp = (TextView) convertView.findViewById(R.id.swb_txt_nums);
            tvDescp.setText(context.getResources().getString(R.string.msg_record_numbers, d.count));
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            View rel = null;
            // Reuses a recycled row when the ListView offers one; either way fillValues rebinds
            // all its fields.
            if (convertView == null) {
                rel = generateView(position, parent);
            } else {
                rel = convertView;
            }
            fillValues(position, rel);

            return rel;
        }
        public View generateView(int position, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, so layout attributes on the item's root element aren't
            // applied.
            return inflater.inflate(R.layout.listitem_subworkbook, null);
        }
    }
}
