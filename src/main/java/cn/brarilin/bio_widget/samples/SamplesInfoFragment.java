/*
 * Shows, in a bottom sheet, the stored records for a given list of workbook ids and lets the user
 * open one in the editor. onCreate reads the ids, dataset id and session id from the arguments and
 * looks the workbook up by session id through DataCaches. onCreateView builds the list and posts
 * the first load. Each load runs on an AsyncTask that queries the metadata database; onPostExecute
 * copies the result into the one WorkbookBeans instance the adapter reads from. When the editor
 * returns RESULT_OK, the list is loaded again.
 */
package cn.brarilin.bio_widget.samples;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.brarilin.BaseActivity;
import cn.brarilin.bio_widget.editors.BioWorkbookEditorActivity;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import com.flipboard.bottomsheet.commons.BottomSheetFragment;

import java.util.ArrayList;
import java.util.Locale;

public class SamplesInfoFragment extends BottomSheetFragment {

    private static final int MENU_BTN_BASE = 100;

    private static final int MENU_BTN_PHOTOS = MENU_BTN_BASE + 1;
    private static final int MENU_BTN_MOVIES = MENU_BTN_BASE + 2;
    private static final int MENU_BTN_VOICES = MENU_BTN_BASE + 3;

    private static final int MENU_SHEET_BASE = 100;

    private View rootView;

    private BaseActivity activity;

    private ArrayList<String> workbookBeanIds;
    private ListView listView;
    private SimpleListAdapter mSimpleAdapter;
    /**
     * The same instance is handed to the adapter and later refilled in place by reset and assign,
     * so the adapter never needs a new list; assigning a new object to this field would leave the
     * adapter showing the old one.
     */
    private WorkbookBeans workbookBeans = new WorkbookBeans();
    private String sessionId;
    private String datasetId;
    private Workbook workbook;
    /**
     * Non-null only while a load is running. refresh checks it so loads never overlap, and
     * onPostExecute clears it.
     */
    private GetDataTaskImpl mLoadTask;

    public SamplesInfoFragment() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments bundle so the framework can recreate the fragment through
     * the empty constructor; onCreate reads them back under the same keys.
     */
    public static SamplesInfoFragment newInstance(ArrayList<String> workbookIds, String datasetId, String sessionId) {
        SamplesInfoFragment frag = new SamplesInfoFragment();
        Bundle args = new Bundle();

        args.putStringArrayList("workbookIds", workbookIds);
        args.putString("sessionId", sessionId);
        args.putString("datasetId", datasetId);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_samples_info, container, false);

        listView = rootView.findViewById(R.id.listView);

        // activity and workbook are already set here, because onCreate runs before onCreateView.
        mSimpleAdapter = new SimpleListAdapter(activity, workbookBeans);
        mSimpleAdapter.setWorkbook(workbook);
        mSimpleAdapter.setOnItemEventsListener(new SimpleListAdapter.OnItemEventsListener() {
            @Override
            public void onEditClick(View convertView, int position) {
                // getItem gives null for a position past the end of the list, for example when a
                // reload shrank the list after the row was drawn.
                WorkbookBeans.WorkbookBean workbookBean = mSimpleAdapter.getItem(position);
                if (workbookBean == null) {
                    return;
                }

                String activityId = activity.getActivityId();

                // RequestCodeWorkbookEditor is what onActivityResult matches to see the editor's reply.
                BioWorkbookEditorActivity.startActivityForResult(
                        SamplesInfoFragment.this,
                        StaticConst.RequestCodeWorkbookEditor,
                        activityId, datasetId, workbook, workbookBean);
            }
        });

        listView.setAdapter(mSimpleAdapter);

        refresh_delay();
        return rootView;
    }

    /**
     * Starts a load unless one is already running; a call made while loading is logged and
     * dropped, not queued.
     */
    private void refresh() {
        if (mLoadTask != null) {
            Log.e(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }

        mLoadTask = new GetDataTaskImpl();
        mLoadTask.execute();
    }

    /**
     * Entry point for both the posted first load and the editor result; it makes the same busy
     * check before calling refresh.
     */
    private void refresh_manual() {
        if (mLoadTask != null) {
            Log.e(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }

        refresh();
    }

    private void refresh_delay() {
        // The Handler uses the calling thread's looper, the main thread for onCreateView, so the
        // load starts only after onCreateView has returned the view.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresh_manual();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A record saved in the editor is read again, so the list shows the edit.
        if (requestCode == StaticConst.RequestCodeWorkbookEditor && resultCode == Activity.RESULT_OK)
            refresh_manual();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must be a BaseActivity, otherwise this cast throws ClassCastException.
        activity = (BaseActivity) getActivity();

        // Expects the arguments set by newInstance; without them args is null and the next line
        // throws.
        Bundle args = getArguments();
        workbookBeanIds = args.getStringArrayList("workbookIds");
        sessionId = args.getString("sessionId");
        datasetId = args.getString("datasetId");

        workbook = DataCaches.getWorkbook(sessionId);
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground queries the database
     * off it, and onPostExecute updates the list and hides the dialog back on the UI thread.
     */
    public class GetDataTaskImpl extends AsyncTask<Integer, Void, WorkbookBeans> {

        @Override
        protected void onPostExecute(WorkbookBeans workbookBeans) {
            // The old rows are cleared before the new ones are assigned, so none remain beside the
            // fresh results.
            SamplesInfoFragment.this.workbookBeans.reset();
            SamplesInfoFragment.this.workbookBeans.assign(workbookBeans);
            mSimpleAdapter.notifyDataSetChanged();
            // Cleared before the dialog closes, so the next refresh is free to start.
            mLoadTask = null;
            activity.stopProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            activity.startProgressDialog();
        }

        @Override
        protected WorkbookBeans doInBackground(Integer... integers) {
            Log.d(getClass().getSimpleName(),
                    String.format(Locale.getDefault(),"Loading workbooks, %s", Utils.join(workbookBeanIds, ", ")));
            // load workbooks from Database
            WorkbookBeans workbookBeans = new WorkbookBeans();
            // Any failure in the query, including a null workbook, is printed and the empty
            // WorkbookBeans created above is returned, so the list empties instead of crashing.
            try {
                workbookBeans = DatabaseFactory.getMetadata(activity).getWorkbooks(
                        datasetId, workbook.getName(), workbookBeanIds);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(getClass().getSimpleName(),
                    String.format(Locale.getDefault(),"%d workbooks loaded", workbookBeans.items.size()));
            return workbookBeans;
        }
    }
}
