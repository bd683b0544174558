/*
 * Shows the user's datasets from the local metadata database in a pull-to-refresh swipe list, and
 * opens a dataset's workbook editor, record list or map samples. GetDataTask reads the database in
 * the background and refills mDatasetBeans on the UI thread. doUpdateListView then points
 * currDatasetBeans, which the adapter always reads, either at that top-level list or at the
 * sub-datasets of the entry keyed by currDatasetBean_Key. SyncUserDatasetsTask posts the stored
 * credentials to the server, rewrites the database from the reply while keeping local record
 * counts and favorites, and then schedules a reload. Each task field is non-null only while its
 * task runs, which keeps a second load or sync from starting.
 */
package cn.brarilin.bio_widget.mains;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.IFragment;
import cn.brarilin.bio_widget.datasets.SelectDatasetsActivity;
import cn.brarilin.bio_widget.editors.BioWorkbookEditorActivity;
import cn.brarilin.bio_widget.samples.MapSamplesActivity;
import cn.brarilin.bio_widget.workbooks.BioWorkbooksActivity;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.beans.WorkbookFactory;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.components.utils.HttpUtils;
import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.database.dao.DatasetBean;
import cn.brarilin.database.dao.DatasetBeans;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.assist.Base64;
import cn.brarilin.field_lib.common.utils.BitmapUtil;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.field_lib.widget.swipelayout.adapters.BaseSwipeAdapter;
import cn.brarilin.fielddata.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.<br/>
 * Use the {@link BioTaskFragment#newInstance(int)} factory method to
 * create an instance of this fragment.
 */
public class BioTaskFragment extends Fragment implements IFragment {
    // the fragment initialization parameters
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Menu item ids are offsets from this base, so the two entries below get 102 and 103.
	 */
	private static final int MENU_BTN_BASE = 100;
	private static final int MENU_BTN_SYNC_DATASETS = MENU_BTN_BASE + 2;
	private static final int MENU_BTN_SELECT_DATASETS = MENU_BTN_BASE + 3;
	
	private BaseActivity activity;
	private PullToRefreshListView mPullRefreshListView;
	private ListAdapter mSimpleAdapter;
	private View emptyView;
	
	/**
	 * The single top-level list, cleared and refilled in place and never replaced, so comparing
	 * its identity with currDatasetBeans tells whether a sub-list is showing.
	 */
	private DatasetBeans mDatasetBeans = new DatasetBeans();
	/**
	 * The list the adapter reads: either mDatasetBeans itself or the subDatasets of one of its
	 * entries.
	 */
	private List<DatasetBean> currDatasetBeans = mDatasetBeans;
	/**
	 * Key of the parent entry whose sub-datasets are shown, or null at top level; doUpdateListView
	 * uses it to find the same parent again after a reload.
	 */
	private String currDatasetBean_Key = null;
	
	/**
	 * Set when a load starts and cleared in onPostExecute; refresh() starts no new load while it
	 * is non-null.
	 */
	private GetDataTask mLoadTask;
	/**
	 * Same guard for syncing, checked by doSyncDatasets and cleared after the response is handled.
	 */
	private SyncUserDatasetsTask mSyncTask;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 * @param sectionNumber item number.
	 * @return A new instance of fragment BioTaskFragment.
	 */
    public static BioTaskFragment newInstance(final int sectionNumber) {
    	// Stores the section number in the arguments bundle; onCreateView calls getArguments but
    	// reads no value from it.
    	final BioTaskFragment fragment = new BioTaskFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 1007 is the one used to open the workbook editor, so the list reloads after
		// it closes whatever the result, and record counts pick up any edits.
		if (requestCode == StaticConst.RequestCodeWorkbookEditor){
			refresh_manual();
		}else if (requestCode == StaticConst.RequestCodeSyncDatasets){
			// Code 1002 comes from dataset selection; a sync only runs when that screen returns
			// RESULT_OK.
			if (resultCode == Activity.RESULT_OK){
				doSyncDatasets();
			}
		}else{
			// Other codes, such as 1003 and 1008 used for the records list and map, go to the
			// default handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
    
    // delay loading
    private void refresh_delay(){
    	// A Handler built without a Looper binds to the current thread, so the load starts after
    	// the current message finishes, for example after onCreateView has returned the inflated
    	// view.
    	new Handler().post(new Runnable(){
			@Override
			public void run() {
				refresh_manual();
			}});
    }
    
    /**
     * Starts one GetDataTask unless a load is already running.
     */
    private void refresh(){
		if (mLoadTask != null){
			Log.v(this.getClass().getSimpleName(), "Loading, skip it!");
			return;
		}
		mLoadTask = new GetDataTask();
		mLoadTask.execute();
    }
    
    /**
     * Ends in refresh(), which applies the same running-load check.
     */
    private void refresh_manual(){
		if (mLoadTask != null){
			Log.v(this.getClass().getSimpleName(), "Loading, skip it!");
			return;
		}
		refresh();
    }
    
    protected void showEmptyView(boolean show) {
    	emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Returns the first entry whose key matches, ignoring case, or null if none does; key must be
     * non-null because it is the receiver of equalsIgnoreCase.
     */
    private DatasetBean getDatasetBeanByKey(DatasetBeans datasetBeans, String key){
    	for(DatasetBean datasetBean : datasetBeans){
    		if (key.equalsIgnoreCase(datasetBean.key)){
    			return datasetBean;
    		}
    	}
    	return null;
    }
    
    /**
     * Returns null after a toast when the response is empty or its code is -1, -2 or -3; a missing
     * code defaults to -1 and is reported as a missing user, and any other code returns the parsed
     * object. Malformed JSON throws JSONException to the caller.
     */
    private JSONObject parseHttpResponse(final String result)throws JSONException{
    	if (TextUtils.isEmpty(result)){
    		Toast.makeText(activity, R.string.error_network_failed, Toast.LENGTH_SHORT).show();
    		return null;
    	}
    	Log.v(this.getClass().getSimpleName(), "Post Data length:",
				String.valueOf(result.length()));
		final JSONObject json = new JSONObject(result);
		final int code = JsonFactory.getJson(json, "code", Integer.valueOf(-1));
		if (code == -1){
			Toast.makeText(activity, R.string.error_user_notexist, Toast.LENGTH_SHORT).show();
			return null;
		}else if (code == -2){
			Toast.makeText(activity, R.string.error_error_password, Toast.LENGTH_SHORT).show();
			// Only the wrong-password case also signs the user out.
			UserStoreUtil.sign_out(activity);
			return null;
		}else if (code == -3){
			Toast.makeText(activity, R.string.error_user_notactivated, Toast.LENGTH_SHORT).show();
			return null;
		}
		return json;
    }

    @Override
    public void onStart() {
    	super.onStart();
    	// The fragment is registered under its tag with the host only between onStart and onStop.
    	activity.registerFragment(getTag(), this);
    }
    
    @Override
    public void onStop(){
    	activity.unregisterFragment(getTag());
    	super.onStop();
    }
    
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Running tasks are cancelled so their results do not reach a destroyed fragment; a
		// cancelled AsyncTask skips onPostExecute.
		if (mLoadTask != null && !mLoadTask.isCancelled()){
			mLoadTask.cancel(true);
		}
		if (mSyncTask != null && !mSyncTask.isCancelled()){
			mSyncTask.cancel(true);
		}
		super.onDestroy();
	}
    
    /*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called.
		setHasOptionsMenu(true);
		Log.v(this.getClass().getSimpleName(), "onCreate", getTag());
		// Cached for the tasks and adapter; the host must be a BaseActivity or this cast throws
		// ClassCastException.
		activity = (BaseActivity)getActivity();
	}
	
    @Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater); 
	    // The order values 1 and 2 put sync before select in the menu.
	    menu.add(Menu.NONE, MENU_BTN_SYNC_DATASETS, 1, R.string.btn_sync_tasks);
		menu.add(Menu.NONE, MENU_BTN_SELECT_DATASETS, 2, R.string.btn_select_tasks);
	}
    
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case MENU_BTN_SYNC_DATASETS:{
				doSyncDatasets();
			}break;
			case MENU_BTN_SELECT_DATASETS:{
				SelectDatasetsActivity.startActivityForResult(this, StaticConst.RequestCodeSyncDatasets);
			}break;
		}
		return super.onOptionsItemSelected(item);
	}
    
    private void doSyncDatasets(){
    	if (mSyncTask != null){
			Log.v(this.getClass().getSimpleName(), "Syncing, skip it!");
			return;
		}
    	// Credentials come from the host's settings and default to empty strings, which are sent
    	// unchanged.
    	final String userid = activity.getSetting("userid", "");
    	final String password_e = activity.getSetting("password_e", "");
    	mSyncTask = new SyncUserDatasetsTask(userid, password_e);
    	mSyncTask.execute();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	Log.v(this.getClass().getSimpleName(), "onCreateView", getTag());
        getArguments();
        final View view = inflater.inflate(R.layout.fragment_bio_task, container, false);
        emptyView = view.findViewById(R.id.emptyView);
        
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        // Only pulling down from the top reloads; the pull-up callback below does nothing.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}
		});
        mSimpleAdapter = new ListAdapter();
        mPullRefreshListView.setAdapter(mSimpleAdapter);
        // The adapter checks for a null listener on each tap, so setting it after setAdapter is
        // fine.
        mSimpleAdapter.setOnItemEventsListener(onItemEventsListener);
        // The first load is deferred until the view has been returned.
        refresh_delay();
        return view;
    }
    
	@Override
	public void onActivated() {
		Log.v(this.getClass().getSimpleName(), "onActivated", getTag());
		final Handler handler = activity.getHandler();
		if (handler != null){
			// Tells the host through message 2 whether a sub-list is showing: arg1 is 1 for a
			// sub-list and 0 for the top level.
			handler.sendMessage(handler.obtainMessage(StaticConst.MSG_UPDATE_HOMEUP,
					currDatasetBeans != mDatasetBeans ? 1 : 0, 0));
		}
	}

	@Override
	public boolean onBackPressed() {
		// When a sub-list is showing, Back returns to the top-level list and consumes the event;
		// returning false lets the host handle Back.
		if (currDatasetBeans != mDatasetBeans){
			currDatasetBean_Key = null;
			currDatasetBeans = mDatasetBeans;
			mSimpleAdapter.notifyDataSetChanged();
			final Handler handler = activity.getHandler();
			if (handler != null){
				handler.sendMessage(handler.obtainMessage(StaticConst.MSG_UPDATE_HOMEUP, 0, 0));
			}
			return true;
		}
		return false;
	}

	@Override
	public CharSequence getTitle() {
		return getString(R.string.title_fragment_task);
	}

	@Override
	public CharSequence getSubTitle() {
		// No subtitle is shown for this fragment.
		return null;
	}

	/**
	 * Represents an asynchronous task used to load datasetBeans from the database.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, DatasetBeans> {

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected DatasetBeans doInBackground(final Integer... params) {
			Log.d(this.getClass().getSimpleName(), "Loading datasetBeans");
			// Starts as an empty list so the size() call below works even if the database read
			// throws.
			DatasetBeans result = new DatasetBeans();
			try {
				// Any exception is only printed, leaving the empty result, which then clears the
				// list shown.
				result = DatabaseFactory.getMetadata(activity).getDatasets();
			} catch (final Exception e) {
				e.printStackTrace();
			}
			Log.d(this.getClass().getSimpleName(),
					String.format(Locale.getDefault(), "%d datasetBeans loaded", result.size()));
			return result;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(final DatasetBeans result) {
			// Cleared and refilled rather than replaced, so references to mDatasetBeans stay
			// valid.
			mDatasetBeans.clear();
			if (result != null){
				mDatasetBeans.addAll(result);
				// The guid is copied along with the entries.
				mDatasetBeans.guid = result.guid;
			}
			final String label = DateUtils.formatDateTime(activity,
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					getString(R.string.msg_last_update0, label));
			// Chooses the list to show before mLoadTask is cleared.
			doUpdateListView();
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			// Clearing the field lets the next refresh start a new load.
			mLoadTask = null;
			activity.stopProgressDialog();
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// The progress dialog shown here is closed in onPostExecute.
			activity.startProgressDialog();
		}
	}
	
	/**
	 * Represents an asynchronous task used to reload datasetBeans from server.
	 */
	private class SyncUserDatasetsTask extends AsyncTask<Integer, Void, String> {
		
		String userid;
		String password_e;
		
		/**
		 * Credentials are captured when the task is built, so later changes to the settings do not
		 * affect a running sync.
		 */
		SyncUserDatasetsTask(String userid, String password_e){
			this.userid = userid;
			this.password_e = password_e;
		}

		/**
		 * Stores the datasets from the server response into the local database.
		 * @param data the server response
		 * @throws UserException
		 * @throws IOException
		 */
		private void parseSyncData(final String data) throws UserException, IOException{
			// Runs on the UI thread, called from onPostExecute, because it shows toasts; the
			// database work therefore also runs on that thread.
			final MetaDatabase metadata = DatabaseFactory.getMetadata(activity);
			try {
				final JSONObject json = parseHttpResponse(data);
				if (json == null){
					return;
				}
				// The current entries are read before the reset so record counts and favorites can
				// be carried over to the new rows.
				final DatasetBeans datasetBeans = metadata.getDatasets(true);
				metadata.resetDatasets();
				// If the "data" array is missing, the database stays reset with no entries and the
				// success toast still shows.
				final JSONArray nodes = JsonFactory.getJson(json, "data", (JSONArray)null);
				if (nodes != null){
					for(int i=0 ;i<nodes.length(); i++){
						final JSONObject node = nodes.getJSONObject(i);
						final String key = JsonFactory.getJson(node, "key", "");
						final JSONObject uiconfig = JsonFactory.getJson(node, "uiconfig", (JSONObject)null);
						final String title = JsonFactory.getJson(node, "title", "");
						
						// Entries without a key, a title or a uiconfig object are skipped and not
						// saved.
						if (TextUtils.isEmpty(key) ||
								TextUtils.isEmpty(title) ||
								uiconfig == null){
							continue;
						}
						
						// The server's "hash" value is stored in the bean's hash field.
						final String hash = JsonFactory.getJson(node, "hash", "");
						final String pkey = JsonFactory.getJson(node, "pkey", "");
						final DatasetBean datasetBean = new DatasetBean();
						datasetBean.key = key;
						datasetBean.pkey = pkey;
						datasetBean.hash = hash;
						datasetBean.uiconfig = uiconfig.toString();
						datasetBean.title = title;
						datasetBean.remarks = JsonFactory.getJson(node, "remarks", "");
						datasetBean.ctype = JsonFactory.getJson(node, "ctype", Integer.valueOf(0));
						// Records and favorite default to 0 and are replaced below when a local
						// entry has the same key.
						datasetBean.records = 0;
						datasetBean.favorite = 0;
						final String icondata = JsonFactory.getJson(node, "icondata", "");
						// The icon arrives as Base64 text and is stored as raw bytes; fillValues
						// only draws it when the array is not empty.
						datasetBean.icon = Base64.decode(icondata, Base64.DEFAULT);
						
						// Matching ignores case, so a server key "A1" keeps the counts of a local
						// "a1".
						final DatasetBean datasetBean_from_db = getDatasetBeanByKey(datasetBeans, key);
						if (datasetBean_from_db != null){
							datasetBean.records = datasetBean_from_db.records;
							datasetBean.favorite = datasetBean_from_db.favorite;
						}
						
						metadata.saveDataset(datasetBean, false);
					}
				}
				Toast.makeText(activity, R.string.msg_sync_info4, Toast.LENGTH_SHORT).show();
				// Clears the cached datasets so their next use reads the rewritten database.
				DataCaches.removeDatasets();
				// The reload is posted to run after this callback returns.
				refresh_delay();
			} catch (final Exception e) {
				e.printStackTrace();
				Toast.makeText(activity, R.string.error_parse_failed, Toast.LENGTH_SHORT).show();
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(final Integer... params) {
			try {
				// The same credentials go both in the form data and as separate arguments to the
				// post call.
				final Map<String, String> params_data = new HashMap<String, String>();
				params_data.put("userid", this.userid);
	        	params_data.put("password_e", this.password_e);
				return HttpUtils.post(this.userid, this.password_e, GlobalConf
						.getSyncUserDatasetsJsonUrl(), params_data);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(final String result) {
			try{
				// Catches the UserException or IOException that parseSyncData can throw when
				// getting the metadata database.
				parseSyncData(result);
			}catch (final Exception e){
				e.printStackTrace();
			}
			// Clearing the guard allows the next sync, and it happens even when parsing fails.
			mSyncTask = null;
			activity.stopProgressDialog();
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			activity.startProgressDialog(R.string.msg_syncuping);
		}
	}
	
	private void doUpdateListView(){
		// Rebuilds the choice from scratch: if currDatasetBean_Key is "k1" and entry k1 still
		// exists after the reload, its subDatasets stay shown; if it is gone or has no sub-list
		// object, the view falls back to the top level and the key is cleared.
		currDatasetBeans = null;
		if (currDatasetBean_Key != null){
			final DatasetBean datasetBean = getDatasetBeanByKey(mDatasetBeans, currDatasetBean_Key);
			if (datasetBean != null){
				currDatasetBeans = datasetBean.subDatasets;
			}
		}
		if (currDatasetBeans == null){
			currDatasetBeans = mDatasetBeans;
			currDatasetBean_Key = null;
		}
		// The empty view shows only when the chosen list has no entries.
		showEmptyView(currDatasetBeans.isEmpty());
		mSimpleAdapter.notifyDataSetChanged();
		// Ends the pull-to-refresh animation that a pull-down started.
		mPullRefreshListView.onRefreshComplete();
		final Handler handler = activity.getHandler();
		if (handler != null){
			// Same sub-list flag message as onActivated, sent after every reload.
			handler.sendMessage(handler.obtainMessage(StaticConst.MSG_UPDATE_HOMEUP,
					currDatasetBeans != mDatasetBeans ? 1 : 0, 0));
		}
	}

	/**
	 * Reads currDatasetBeans on every call, so reassigning that field and calling
	 * notifyDataSetChanged switches the list that is shown.
	 */
	public class ListAdapter extends BaseSwipeAdapter {
		private OnItemEventsListener mOnItemEventsListener;

		ListAdapter() {}

		@Override
		public int getCount() {
			return currDatasetBeans.size();
		}

		@Override
		public DatasetBean getItem(final int position) {
			// Positions past the end return null, which callers check; negative positions are not
			// checked.
			if (position >= currDatasetBeans.size()){
				return null;
			}
			return currDatasetBeans.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View generateView(final int position, final ViewGroup parent) {
			// Each row view is inflated from the dataset item layout without attaching it to a
			// parent.
			return LayoutInflater.from(activity).inflate(R.layout.swipe_listitem_datasets, null);
		}
		
		@Override
		public int getSwipeLayoutResourceId(final int position) {   
			// Id of the swipe layout inside each row, which the base adapter uses to open and
			// close the row.
			return R.id.ds_swipelayout;   
		}
		
		@Override
		public void fillValues(final int position, final View convertView) {
			final DatasetBean datasetBean = getItem(position);
			if (datasetBean == null){
				return;
			}
			// The row carries its bean as the view tag.
			convertView.setTag(datasetBean);

			final TextView ds_edit = (TextView) convertView.findViewById(R.id.ds_edit_item);
			final TextView ds_list = (TextView) convertView.findViewById(R.id.ds_list_item);
			final TextView ds_maps = (TextView) convertView.findViewById(R.id.ds_maps_item);
			// Click listeners are set again on every fill, so they always carry the position
			// currently bound to this row.
			ds_edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemEventsListener != null){
						mOnItemEventsListener.onEditClick(v, position);
					}
				}
			});
			ds_list.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemEventsListener != null){
						mOnItemEventsListener.onListClick(v, position);
					}
				}
			});
			ds_maps.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemEventsListener != null){
						mOnItemEventsListener.onMapsClick(v, position);
					}
				}
			});
			final LinearLayout ds_container = (LinearLayout) convertView.findViewById(R.id.ds_container);
			// Tapping the row body acts like edit and passes the whole row view.
			ds_container.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (mOnItemEventsListener != null){
						mOnItemEventsListener.onEditClick(convertView, position);
					}
				}
			});
			
			final TextView ds_txt_title = (TextView) convertView.findViewById(R.id.ds_txt_title);
			final TextView ds_txt_ctime = (TextView) convertView.findViewById(R.id.ds_txt_ctime);
			final TextView ds_txt_nums = (TextView) convertView.findViewById(R.id.ds_txt_nums);
			final TextView ds_txt_remarks = (TextView) convertView.findViewById(R.id.ds_txt_remarks);
			final ImageView ds_img_icon = (ImageView) convertView.findViewById(R.id.ds_img_icon);
			
			ds_txt_title.setText(datasetBean.title);
			final String ctime = DateUtils.formatDateTime(activity, datasetBean.ctime,
					DateUtils.FORMAT_SHOW_TIME  | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			ds_txt_ctime.setText(activity.getString(R.string.msg_modify_time, ctime));
			ds_txt_remarks.setText(datasetBean.remarks);
			// The icon is decoded and scaled to 64 by 64 pixels only when bytes exist, and decode
			// or scale errors are ignored, leaving the default image.
			ds_img_icon.setImageResource(android.R.drawable.ic_menu_agenda);
			if (datasetBean.icon.length > 0){
				try{
					Bitmap resizedBitmap = BitmapFactory.decodeByteArray(datasetBean.icon,
							0, datasetBean.icon.length);
					resizedBitmap = BitmapUtil.scaleImageTo(resizedBitmap, 64, 64);
					ds_img_icon.setImageBitmap(resizedBitmap);
				} catch (final Exception e){}
			}
			
			// The edit button is always hidden, so editing is reached by tapping the row body.
			ds_edit.setVisibility(View.GONE);
			// Parent entries show how many sub-datasets they have and hide list and map; leaf
			// entries show their record count with both actions.
			if (datasetBean.subDatasets.size() > 0){
				ds_list.setVisibility(View.GONE);
				ds_txt_nums.setText(activity.getString(R.string.msg_task_numbers,
						String.valueOf(datasetBean.subDatasets.size())));
				ds_maps.setVisibility(View.GONE);
			} else {
				ds_list.setVisibility(View.VISIBLE);
				ds_txt_nums.setText(activity.getString(R.string.msg_record_numbers,
						String.valueOf(datasetBean.records)));
				ds_maps.setVisibility(View.VISIBLE);
			}
		}

		public void setOnItemEventsListener(OnItemEventsListener l) {
			mOnItemEventsListener = l;
		}
	}
	
	/**
	 * Handles row actions; every callback looks up the bean by position and closes swiped rows
	 * first.
	 */
	private OnItemEventsListener onItemEventsListener = new OnItemEventsListener() {
		@Override
		public void onEditClick(View v, int position) {
			final DatasetBean datasetBean = mSimpleAdapter.getItem(position);
			if (datasetBean == null){
				return;
			}
			mSimpleAdapter.closeAllItems();
			// for the sub task
			if (datasetBean.subDatasets.size() > 0){
				// Tapping a parent drills into its sub-list: the host is told a sub-list is
				// showing, and the key is kept so a reload can show the same sub-list again.
				final Handler handler = activity.getHandler();
				if (handler != null){
					handler.sendMessage(handler.obtainMessage(StaticConst.MSG_UPDATE_HOMEUP, 1, 0));
				}
				currDatasetBean_Key = datasetBean.key;
				currDatasetBeans = datasetBean.subDatasets;
				mSimpleAdapter.notifyDataSetChanged();
				return;
			}
			// Leaf entries open only when their uiconfig parses into a Workbook; otherwise the tap
			// does nothing.
			final Workbook workbook = WorkbookFactory.fromJson(activity, datasetBean.uiconfig);
			if (workbook == null){
				return;
			}
			final String datasetKey = datasetBean.key;
			final String activityId = activity.getActivityId();
			// Code 1007 makes onActivityResult reload the list when the editor closes.
			BioWorkbookEditorActivity.startActivityForResult(BioTaskFragment.this,
					StaticConst.RequestCodeWorkbookEditor,
					activityId, datasetKey, workbook, null);
		}

		@Override
		public void onListClick(View v, int position) {
			final DatasetBean datasetBean = mSimpleAdapter.getItem(position);
			if (datasetBean == null){
				return;
			}
			mSimpleAdapter.closeAllItems();
			final Workbook workbook = WorkbookFactory.fromJson(activity, datasetBean.uiconfig);
			if (workbook == null){
				return;
			}
			final String datasetKey = datasetBean.key;
			final String activityId = activity.getActivityId();
			// Opens the workbook records list under request code 1003, which onActivityResult
			// passes to the default handling.
			BioWorkbooksActivity.startActivityForResult(BioTaskFragment.this,
					StaticConst.RequestCodeWorkbooks,
					activityId, datasetKey, workbook);
		}

		@Override
		public void onMapsClick(View v, int position) {
			final DatasetBean datasetBean = mSimpleAdapter.getItem(position);
			if (datasetBean == null){
				return;
			}
			mSimpleAdapter.closeAllItems();
			final String datasetKey = datasetBean.key;
			// The map screen needs only the dataset key and uses request code 1008.
			MapSamplesActivity.startActivityForResult(BioTaskFragment.this,
					StaticConst.RequestCodeMapSamples, datasetKey, false);
		}
	};
	
	/**
	 * Callbacks from the adapter's row controls, each given the tapped view and the adapter
	 * position of its row.
	 */
	public interface OnItemEventsListener {

		void onEditClick(View v, int position);

		void onListClick(View v, int position);

		void onMapsClick(View v, int position);
	}
}
