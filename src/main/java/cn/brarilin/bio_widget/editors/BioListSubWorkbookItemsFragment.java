/*
 * Lists the item workbooks under the first sub-workbook of a cached parent workbook, and lets the
 * user add, edit, delete or view photos of each item. onCreate reads the ids from the arguments
 * and picks the sub-workbook. onCreateView wires a pull-to-refresh list to a SwipeListAdapter that
 * shares the workbookBeans collection, then queues the first load. Each load runs in GetDataTask,
 * which pages rows out of the metadata database into that shared collection. While mLoadTask is
 * non-null, no other load can start, and editor results come back through onActivityResult to
 * trigger a reload from the start.
 */
package cn.brarilin.bio_widget.editors;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.brarilin.BaseActivity;
import cn.brarilin.bio_widget.medias.WorkbookPhotosActivity;
import cn.brarilin.bio_widget.workbooks.SwipeListAdapter;
import cn.brarilin.components.beans.SubWorkbook;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.exceptions.MetaException;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;

import java.io.IOException;
import java.util.Locale;

public class BioListSubWorkbookItemsFragment extends Fragment {

	private static final String ARG_SECTION_NUMBER = "section_number";

	private PullToRefreshListView mPullRefreshListView;
	private View emptyView;
	protected SwipeListAdapter mSimpleAdapter;
	private GetDataTask mLoadTask;
	/**
	 * One collection is shared by the adapter and GetDataTask: the task reads its total and item
	 * count to find the next page, then refills it in onPostExecute.
	 */
	private WorkbookBeans workbookBeans = new WorkbookBeans();
	private String datasetId;
	private String workbookBeanId;
	private BaseActivity activity;
	Workbook workbook;
	/**
	 * Stays null when the cached workbook has no sub-workbooks.
	 */
	private SubWorkbook subWorkbook;
	private String sessionId;

	/**
	 * Packs the ids under the same keys that onCreate reads back.
	 */
	public static BioListSubWorkbookItemsFragment newInstance(
			int sectionNumber, String sessionId, String datasetId,
			String workbookBeanId) {
		BioListSubWorkbookItemsFragment fragment = new BioListSubWorkbookItemsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		args.putString("datasetId", datasetId);
		args.putString("workbookBeanId", workbookBeanId);
		args.putString("sessionId", sessionId);
		fragment.setArguments(args);
		return fragment;
	}

	public BioListSubWorkbookItemsFragment() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful editor result is consumed here, reloading from offset zero; every
		// other result goes on to the superclass.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case StaticConst.RequestCodeWorkbookEditor:
				refresh_manual();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With reset true, the list reloads from the first row; with false, the next page is appended.
	 * The call is dropped while an earlier task has not yet cleared mLoadTask.
	 */
	private void refresh(boolean reset) {
		if (mLoadTask != null) {
			Log.v(getClass().getSimpleName(), "Loading, skip it!");
			return;
		}

		mLoadTask = new GetDataTask(reset);
		mLoadTask.execute();
	}

	private void refresh_manual() {
		if (mLoadTask != null) {
			Log.v(getClass().getSimpleName(), "Loading, skip it!");
			return;
		}

		refresh(true);
	}

	/**
	 * Posting to the current thread's queue starts the first load only after onCreateView has
	 * returned its view tree.
	 */
	private void refresh_delay() {
		new android.os.Handler().post(new Runnable() {

			@Override
			public void run() {
				refresh_manual();
			}

		});
	}

	protected void showEmptyView(boolean show) {
		emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		activity = (BaseActivity) getActivity();
		workbookBeanId = args.getString("workbookBeanId");
		sessionId = args.getString("sessionId");
		datasetId = args.getString("datasetId");
		// Requires the parent workbook to be in the cache under this session id, since it is
		// dereferenced at once.
		workbook = DataCaches.getWorkbook(sessionId);
		if (workbook.getSubworkbooks().size() > 0)
			subWorkbook = workbook.getSubworkbooks().get(0);
	}

	/**
	 * Asks for confirmation before deleting. The list reloads only when removal returns true, and
	 * failures are printed while the dialog is still dismissed.
	 */
	private void doRemoveWorkbook(final WorkbookBeans.WorkbookBean workbookBean) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.btn_confirm)
				.setMessage(R.string.msg_delete_confirm)
				.setPositiveButton(R.string.btn_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								try {
									if (DatabaseFactory.removeWorkbook(
											activity, datasetId, workbookBean)) {
										refresh_manual();
									}
								} catch (UserException | IOException
										| MetaException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_editor_subworkbook_items, container, false);

		emptyView = rootView.findViewById(R.id.emptyView);
		mPullRefreshListView = (PullToRefreshListView) rootView
				.findViewById(R.id.listView);
		// Starts with pull-down only; GetDataTask switches to BOTH once more pages remain.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refresh(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refresh(false);
					}

				});

		// Because the adapter wraps the same workbookBeans object, notifyDataSetChanged after a
		// load is enough to show the new rows.
		mSimpleAdapter = new SwipeListAdapter(activity, workbookBeans);
		mSimpleAdapter.setWorkbook(subWorkbook);
		mPullRefreshListView.setAdapter(mSimpleAdapter);
		mSimpleAdapter.setOnItemEventsListener(new SwipeListAdapter.OnItemEventsListener() {

			@Override
			public void onDeleteClick(View v, int pos) {
				WorkbookBeans.WorkbookBean workbookBean = mSimpleAdapter
						.getItem(pos);
				if (workbookBean == null)
					return;
				// Closes any swiped-open rows before the dialog or editor appears.
				mSimpleAdapter.closeAllItems();
				doRemoveWorkbook(workbookBean);
			}

			@Override
			public void onEditClick(View v, int pos) {
				WorkbookBeans.WorkbookBean workbookBean = mSimpleAdapter
						.getItem(pos);
				if (workbookBean == null)
					return;
				mSimpleAdapter.closeAllItems();
				// The editor gets the hosting activity's id, not the sessionId argument this
				// fragment was built with.
				String sessionId = activity.getActivityId();
				// Passing the selected bean opens it for editing; startSubWorkbookEditor passes
				// null to create a new item.
				BioSubWorkbookEditorActivity.startActivityForResult(
						BioListSubWorkbookItemsFragment.this,
						StaticConst.RequestCodeWorkbookEditor, sessionId,
						datasetId, subWorkbook, workbookBeanId, workbookBean);
			}

			@Override
			public void onImagesClick(View v, int pos) {
				WorkbookBeans.WorkbookBean workbookBean = mSimpleAdapter
						.getItem(pos);
				if (workbookBean == null)
					return;
				// Started from the activity, so the photos result reaches the activity rather than
				// this fragment's onActivityResult.
				WorkbookPhotosActivity.startActivityForResult(activity,
						StaticConst.RequestCodePhotos, datasetId,
						workbookBean.id);
			}

		});

		TextView newIBook = (TextView) rootView
				.findViewById(R.id.btn_new_subworkbook);
		newIBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startSubWorkbookEditor();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		refresh_delay();
		return rootView;
	}

	/**
	 * Saving is delegated to the hosting activity through its handler, and nothing happens when it
	 * has none.
	 */
	private void doSaveData() {
		Handler handler = activity.getHandler();
		if (handler != null)
			handler.sendEmptyMessage(StaticConst.MSG_SAVE_EDITOR_DATA);
	}

	/**
	 * Opens the editor for a new item only once the parent workbook exists in the metadata
	 * database. Otherwise it asks the user to save first and retries after the save message is
	 * sent.
	 */
	private void startSubWorkbookEditor() throws IOException, UserException {
		final MetaDatabase mdb = DatabaseFactory.getMetadata(activity);
		if (mdb.getWorkbook(datasetId, workbookBeanId) != null) {
			String sessionId = activity.getActivityId();
			BioSubWorkbookEditorActivity.startActivityForResult(BioListSubWorkbookItemsFragment.this,
					StaticConst.RequestCodeWorkbookEditor,
					sessionId,
					datasetId,
					subWorkbook,
					workbookBeanId,
					null);
			return;
		}

		// Parent workbook not saved yet: ask before continuing
		new AlertDialog.Builder(activity)
				.setTitle(R.string.btn_confirm)
				.setMessage(R.string.wbe_error_notsaved)
				.setPositiveButton(R.string.btn_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								// Save and continue
								doSaveData();
								// Re-get once the host has handled the save message
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										// If the parent is still not found 10 ms later, nothing
										// opens and the user has to tap again.
										if (mdb.getWorkbook(datasetId,
												workbookBeanId) != null) {
											String sessionId = activity.getActivityId();
											BioSubWorkbookEditorActivity.startActivityForResult(BioListSubWorkbookItemsFragment.this,
													StaticConst.RequestCodeWorkbookEditor,
													sessionId,
													datasetId,
													subWorkbook,
													workbookBeanId,
													null);
										}
									}
								}, 10);
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Loads one page of items off the main thread; onPreExecute and onPostExecute bracket it with
	 * the activity's progress dialog.
	 */
	private class GetDataTask extends
			AsyncTask<Integer, Void, WorkbookBeans> {

		private boolean mReset;

		public GetDataTask(boolean reset) {
			mReset = reset;
		}

		@Override
		protected void onPostExecute(WorkbookBeans workbooks) {
			// Emptying the collection first makes a full reload replace the old rows instead of
			// adding to them.
			if (mReset) {
				workbookBeans.reset();
			}
			workbookBeans.assign(workbooks);

			String label = DateUtils
					.formatDateTime(activity, System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
			// A negative total, such as the -1 sent on reset when the count is unknown, is shown
			// as 0.
			int total = workbookBeans.total < 0 ? 0 : workbookBeans.total;
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					activity.getString(R.string.msg_last_update, total, label));

			showEmptyView(workbookBeans.is_empty());
			mSimpleAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();

			// Set mode
			if (workbookBeans.has_more()) {
				mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			} else {
				mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}

			// Clearing this reopens refresh; it has to happen on every completion or later loads
			// would be skipped for good.
			mLoadTask = null;

			activity.stopProgressDialog();
		}

		@Override
		protected void onPreExecute() {
			activity.startProgressDialog();
		}

		@Override
		protected WorkbookBeans doInBackground(Integer... params) {
			// The paging position comes from what is already held. For example, with 20 rows
			// loaded out of 45, the next request asks for offset 20 with total 45; a reset sends
			// total -1 and offset 0.
			int current_total = workbookBeans.total;
			int current_offset = workbookBeans.items.size();
			if (mReset) {
				current_total = -1;
				current_offset = 0;
			}
			Log.d(getClass().getSimpleName(), String.format(Locale.getDefault(),
					"Loading workbooks, total: %d, offset: %d", current_total,
					current_offset));

			// Starts empty so that a failed query still returns a collection and onPostExecute can
			// finish and release mLoadTask.
			WorkbookBeans ret = new WorkbookBeans();
			try {
				MetaDatabase mdb = DatabaseFactory.getMetadata(activity);
				ret = mdb.getWorkbooks(datasetId, subWorkbook.getName(),
						workbookBeanId, current_total, current_offset);
			} catch (IOException | UserException e) {
				e.printStackTrace();
			}

			Log.d(getClass().getSimpleName(), String.format(Locale.getDefault(),
					"%d workbooks loaded", ret.items.size()));
			return ret;
		}

	}
}
