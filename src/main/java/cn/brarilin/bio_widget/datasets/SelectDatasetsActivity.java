/*
 * Shows the server's dataset list in a pull-to-refresh list with a checkbox per row, and sends the
 * checked dataset ids back to the server. SyncDownSysDatasetsTask loads the list with the stored
 * credentials and rebuilds mDatasetBeans from it. It marks the ids that the reply lists under
 * filter as already chosen. ListAdapter renders mDatasetBeans and writes each checkbox change into
 * the bean's ctype, where 1 means selected. The confirm item calls doSaveUserDatasets, which posts
 * the ids of beans with ctype 1 and, on an accepted reply, returns RESULT_OK and finishes.
 * mSyncDownSysDatasetsTask is non-null only while a load runs, which keeps loads from overlapping.
 */
package cn.brarilin.bio_widget.datasets;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.utils.HttpUtils;
import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.database.dao.DatasetBean;
import cn.brarilin.database.dao.DatasetBeans;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.assist.Base64;
import cn.brarilin.field_lib.common.utils.BitmapUtil;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class SelectDatasetsActivity extends BaseActivity {
	private static final int MENU_BTN_BASE = 100;
	private static final int MENU_BTN_CONFIRM = MENU_BTN_BASE + 2;
	// Credentials are read in onCreate and passed with every request.
	private String userid;
	private String password_e;
	private PullToRefreshListView mPullRefreshListView;
	private ListAdapter mSimpleAdapter;
	private View emptyView;
	// Backing list shared by the adapter, the load task and the save thread; ctype on each bean
	// carries that row's checked state.
	private DatasetBeans mDatasetBeans = new DatasetBeans();

	public static void startActivityForResult(Fragment act, int requestCode) {
		Intent it = new Intent(act.getContext(), SelectDatasetsActivity.class);

		act.startActivityForResult(it, requestCode);
	}

	public static void startActivityForResult(Activity act, int requestCode) {
		Intent it = new Intent(act, SelectDatasetsActivity.class);

		act.startActivityForResult(it, requestCode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single confirm item with id 102 (100 + 2), always in the action bar.
		MenuItem item = menu.add(Menu.NONE, MENU_BTN_CONFIRM, Menu.FIRST,
				R.string.btn_confirm);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	// Returns the parsed reply unless its code is one of the three error codes, in which case it
	// shows a toast and returns null. Because -1 is the default, a reply without code is treated
	// as user-not-exist. Text that is not JSON throws JSONException to the caller. It shows
	// toasts, so callers run it on the main thread.
	private JSONObject parseHttpResponse(String data) throws JSONException {
		if (TextUtils.isEmpty(data)) {
			Toast.makeText(this, R.string.error_network_failed,
					Toast.LENGTH_SHORT).show();
			return null;
		}

		Log.v(this.getClass().getSimpleName(),
				"Post Data length:", String.valueOf(data.length()));

		JSONObject _dataobj = new JSONObject(data);
		int _code = JsonFactory.getJson(_dataobj, "code", -1);
		switch (_code) {
		case -1:
			Toast.makeText(this, R.string.error_user_notexist,
					Toast.LENGTH_SHORT).show();
			return null;
		case -2:
			// 密码错误，清除密码用户名，强制用户重新输入！
			Toast.makeText(this, R.string.error_error_password,
					Toast.LENGTH_SHORT).show();
			// Code -2 also signs the user out, so stored credentials must be entered again.
			UserStoreUtil.sign_out(this);
			return null;
		case -3:
			Toast.makeText(this, R.string.error_user_notactivated,
					Toast.LENGTH_SHORT).show();
			return null;
		default:
			return _dataobj;
		}
	}

	// The POST runs on a plain thread; the response is read on the main thread, where its toasts
	// can show.
	protected void doSaveUserDatasets() {
		new Thread() {
			@Override
			public void run() {
				// Selected ids are joined with commas, e.g. checked beans 3, 7 and 12 give
				// "3,7,12"; with none checked the string is empty.
				String selIds = TextUtils.join(",",
						mSimpleAdapter.getSelectedItems());
				try {
					Map<String, String> mParams = new HashMap<String, String>();
					mParams.put("ids", selIds);

					final String data = HttpUtils.post(userid, password_e,
							GlobalConf.getSyncUserDatasetsAddUrl(), mParams);

					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// On a rejected or empty reply the activity stays open and keeps
								// the user's checks; the toast already gives the reason.
								if (parseHttpResponse(data) == null) return;

								Intent it = new Intent();
								setResult(RESULT_OK, it);
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					// A failed POST is only logged; no toast is shown and the screen stays as it
					// is.
					e.printStackTrace();
				}
			}

		}.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_BTN_CONFIRM:
			doSaveUserDatasets();
			break;
		case android.R.id.home:
			finish();
			break;
		}

		return true;
	}

	private void refresh() {
		// mSyncDownSysDatasetsTask is cleared only in onPostExecute. A pull during a load is
		// therefore ignored, and the running load ends the refresh animation.
		if (mSyncDownSysDatasetsTask != null) {
			Log.v(this.getClass().getSimpleName(), "Loading, skip it!");
			return;
		}

		mSyncDownSysDatasetsTask = new SyncDownSysDatasetsTask();
		mSyncDownSysDatasetsTask.execute();
	}

	private void refresh_delay() {
		// Posting to this thread's looper runs the first load after onCreate returns rather than
		// inside it.
		new Handler().post(new Runnable() {
			public void run() {
				refresh_manual();
			}
		});
	}

	private void refresh_manual() {
		if (mSyncDownSysDatasetsTask != null) {
			Log.v(this.getClass().getSimpleName(), "Loading, skip it!");
			return;
		}
		refresh();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Empty strings are the fallback when no credentials are stored.
		userid = getSetting("userid", "");
		password_e = getSetting("password_e", "");
		
		emptyView = findViewById(R.id.emptyView);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);

		PullToRefreshListView listView = mPullRefreshListView;
		// Only pulling from the top is enabled, and it calls refresh directly.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refresh();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
		});

		mSimpleAdapter = new ListAdapter();
		listView.setAdapter(mSimpleAdapter);

		// The list starts empty and fills when the first load completes.
		refresh_delay();
	}

	protected void showEmptyView(boolean empty) {
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	private SyncDownSysDatasetsTask mSyncDownSysDatasetsTask;

	@Override
	public void onDestroy() {
		// Cancelling keeps onPostExecute from touching the views of a destroyed activity.
		if (mSyncDownSysDatasetsTask != null
				&& !mSyncDownSysDatasetsTask.isCancelled()) {
			mSyncDownSysDatasetsTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_select_datasets;
	}

	// Loads the dataset list with a GET. doInBackground returns null on any exception, which
	// parseHttpResponse reports as a network failure.
	private class SyncDownSysDatasetsTask extends
			AsyncTask<Integer, Void, String> {
		@Override
		protected void onPostExecute(String data) {
			parseSyncData(data);

			// The label shows the current list size and the local time of this attempt, even when
			// the reply was rejected and the old list was kept.
			String _last = DateUtils.formatDateTime(SelectDatasetsActivity.this,
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			Resources res = getResources();
			String label = res.getString(R.string.msg_last_update,
					mDatasetBeans.size(), _last);
			mPullRefreshListView.getLoadingLayoutProxy()
					.setLastUpdatedLabel(label);

			// The empty view, the adapter refresh and the end of the pull animation run on every
			// completion, success or not.
			showEmptyView(mDatasetBeans.size() == 0);
			mSimpleAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();

			mSyncDownSysDatasetsTask = null;
			stopProgressDialog();
		}

		/**
		 * mDatasetBeans is cleared only after parseHttpResponse accepts the reply, so a rejected
		 * or empty reply keeps the previous list. An exception during the loop leaves the items
		 * added so far.
		 */
		private void parseSyncData(String data) {
			try {
				// 解析获得用户数据集合
				JSONObject _dataobj = parseHttpResponse(data);
				if (_dataobj == null) return;

				mDatasetBeans.clear();

				JSONArray _arrs = JsonFactory.getJson(_dataobj, "data",
						(JSONArray) null);
				JSONArray _filters = JsonFactory.getJson(_dataobj, "filter",
						(JSONArray) null);

				Utils.Arrays arrays = new Utils.Arrays();
				List<Integer> mySelIds = new ArrayList<Integer>();
				// filter holds the ids already chosen; e.g. filter [2, 5] makes the item with id 5
				// start checked.
				if (_filters != null) {
					for (int i = 0; i < _filters.length(); ++i) {
						mySelIds.add(_filters.getInt(i));
					}
				}
				if (_arrs != null) {
					for (int i = 0; i < _arrs.length(); ++i) {
						JSONObject _data = _arrs.getJSONObject(i);
						// Items without an id get 0, and missing strings become empty.
						Integer id = JsonFactory.getJson(_data, "id", 0);
						String key = JsonFactory.getJson(_data, "key", "");
						String title = JsonFactory.getJson(_data, "title", "");
						String pkey = JsonFactory.getJson(_data, "pkey", "");

						DatasetBean obj = new DatasetBean();
						obj.id = id;
						obj.key = key;
						obj.pkey = pkey;
						obj.title = title;
						obj.remarks = JsonFactory.getJson(_data, "remarks", "");
						// records and ctype are reset for each item, so only filter decides which
						// rows start checked.
						obj.records = 0;
						obj.ctype = 0;

						if (arrays.inArray(mySelIds, id))
							obj.ctype = 1;

						String icondata = JsonFactory.getJson(_data,
								"icondata", "");
						// The icon arrives as Base64 text in icondata and is kept as raw bytes for
						// the row to decode.
						obj.icon = Base64.decode(icondata, Base64.DEFAULT);

						mDatasetBeans.add(obj);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(SelectDatasetsActivity.this,
						R.string.error_parse_failed, Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				// Credentials go with the request; a null return reaches onPostExecute as an empty
				// reply.
				return HttpUtils.get(userid, password_e,
						GlobalConf.getSyncSysDatasetsJsonUrl());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			startProgressDialog(R.string.msg_syncuping);
		}
	}

	// Rows map one-to-one onto mDatasetBeans by position.
	public class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mDatasetBeans.size();
		}

		@Override
		public DatasetBean getItem(int position) {
			// A position past the end returns null, which fillValues treats as nothing to draw.
			if (position >= mDatasetBeans.size())
				return null;

			return mDatasetBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			// A recycled row is reused as is and fully rebound by fillValues.
			if (convertView == null) {
				convertView = generateView(position, parent);
			}

			fillValues(position, convertView);
			return convertView;
		}

		public View generateView(int position, ViewGroup parent) {
			return LayoutInflater.from(SelectDatasetsActivity.this).inflate(
					R.layout.swipe_listitem_datasets_sys, null);
		}

		public List<String> getSelectedItems() {
			// Collects the ids of beans with ctype 1 as strings, in list order; doSaveUserDatasets
			// joins them with commas.
			List<String> selIds = new ArrayList<String>();

			for (DatasetBean a : mDatasetBeans) {
				if (a.ctype == 1) {
					selIds.add(String.valueOf(a.id));
				}
			}
			return selIds;
		}

		public void fillValues(int position, final View convertView) {
			final DatasetBean data = getItem(position);
			if (data == null) return;

			convertView.setTag(data);
			TextView txtTitle = (TextView) convertView.findViewById(R.id.ds_txt_title);
			TextView txtCTime = (TextView) convertView.findViewById(R.id.ds_txt_ctime);
			TextView txtRemarks = (TextView) convertView.findViewById(R.id.ds_txt_remarks);

			ImageView img = (ImageView) convertView.findViewById(R.id.ds_img_icon);
			CheckBox chk = (CheckBox) convertView.findViewById(R.id.ds_txt_checked);

			// The listener is replaced before setChecked. On a recycled row, the checkbox then
			// updates the bean now shown, not the one the row held before.
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					data.ctype = isChecked ? 1 : 0;
				}
			});
			chk.setChecked(data.ctype == 1);

			txtTitle.setText(data.title);
			// Formatted with the same date, time and abbreviation flags as the last-update label.
			String _ctime = DateUtils.formatDateTime(SelectDatasetsActivity.this,
					data.ctime, DateUtils.FORMAT_SHOW_TIME 
					| DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL);
			txtCTime.setText(getString(R.string.msg_modify_time, _ctime));
			txtRemarks.setText(data.remarks);
			// The default image is set first so that a recycled row without an icon does not keep
			// the previous row's picture; a decoded icon is scaled to 64 by 64.
			img.setImageResource(android.R.drawable.ic_menu_agenda);
			if (data.icon.length > 0) {
				// A corrupt icon is ignored and the row keeps the default image.
				try {
					img.setImageBitmap(BitmapUtil.scaleImageTo(
							BitmapFactory.decodeByteArray(data.icon, 0, data.icon.length), 
							64, 64));
				} catch (Exception e) {
				}
			}
		}
	}
}
