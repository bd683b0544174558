/*
 * Shows the workbooks (records) of one dataset as a paged pull-to-refresh list that is filled from
 * the metadata database by a background task. The static launch helpers put the dataset id and a
 * session id in the intent and park the Workbook definition in DataCaches under that session id,
 * and onCreate reads it back. Pulling down reloads from the first row and pulling up appends the
 * next page, and mLoadTask keeps at most one load in flight. Row actions edit, delete after
 * confirmation, or open media screens, while the floating button opens sub-workbooks. OK results
 * from the editor and media screens trigger a full reload.
 */
package cn.brarilin.bio_widget.workbooks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import cn.brarilin.BaseActivity;
import cn.brarilin.bio_widget.editors.BioWorkbookEditorActivity;
import cn.brarilin.bio_widget.medias.WorkbookAudioActivity;
import cn.brarilin.bio_widget.medias.WorkbookPhotosActivity;
import cn.brarilin.bio_widget.medias.WorkbookVideoActivity;
import cn.brarilin.bio_widget.samples.MapSamplesActivity;
import cn.brarilin.bio_widget.workbooks.ExportExcelUtils.OnExportEventListener;
import cn.brarilin.bio_widget.workbooks.SwipeListAdapter.OnItemEventsListener;
import cn.brarilin.components.beans.SubWorkbook;
import cn.brarilin.components.beans.SubWorkbooks;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.database.dao.WorkbookBeans.WorkbookBean;
import cn.brarilin.exceptions.MetaException;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase.Mode;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.flipboard.bottomsheet.commons.MenuSheetView.MenuType;
import com.flipboard.bottomsheet.commons.MenuSheetView.OnMenuItemClickListener;

import java.io.IOException;
import java.util.Locale;

public class BioWorkbooksActivity extends BaseActivity {
	
	/**
	 * The workbook is not put in the intent but cached under activityId, which travels as the
	 * "sessionId" extra, so the cache must be set before the activity starts because onCreate
	 * reads it back by that key.
	 */
	public static void startActivityForResult(Fragment fragment, int requestCode, String activityId, String datasetId, Workbook workbook) {
		Intent intent = new Intent(fragment.getContext(), BioWorkbooksActivity.class);
		intent.putExtra("sessionId", activityId);
		intent.putExtra("datasetId", datasetId);
		DataCaches.setWorkbook(activityId, workbook);
		fragment.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Same as the Fragment variant, except the result is delivered to the given Activity.
	 */
	public static void startActivityForResult(Activity activity, int requestCode, String activityId, String datasetId, Workbook workbook) {
		Intent intent = new Intent(activity, BioWorkbooksActivity.class);
		intent.putExtra("sessionId", activityId);
		intent.putExtra("datasetId", datasetId);
		DataCaches.setWorkbook(activityId, workbook);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Ids for action bar items start above 100; the bottom-sheet ids below start above 200.
	 */
	private static final int MENU_BTN_BASE = 100;
	private static final int MENU_BTN_NEW = MENU_BTN_BASE + 1;
	private static final int MENU_BTN_SHOW_IN_MAPS = MENU_BTN_BASE + 2;
	private static final int MENU_BTN_EXPORT = MENU_BTN_BASE + 3;
	@SuppressWarnings("unused")
	private static final int MENU_BTN_SYNC_UP = MENU_BTN_BASE + 4;
	
	/**
	 * Each bottom sheet builds its own Menu with its own listener, so the sub-workbook sheet's ids
	 * 200, 201… can reuse these values without clashing.
	 */
	private static final int MENU_SHEET_BASE = 200;
	private static final int MENU_BTN_PHOTOS = MENU_SHEET_BASE + 1;
	private static final int MENU_BTN_MOVIES = MENU_SHEET_BASE + 2;
	private static final int MENU_BTN_VOICES = MENU_SHEET_BASE + 3;
	
	/**
	 * Non-null while a load is running and cleared at the end of onPostExecute; both refresh
	 * methods check it to drop overlapping requests.
	 */
	private GetDataTask mLoadTask;
    private View emptyView;
    private PullToRefreshListView mPullRefreshListView;
    private SwipeListAdapter mSimpleAdapter;
    /**
     * The same instance is handed to the adapter in onCreate and is changed in place by
     * reset/assign, so the list sees new rows after notifyDataSetChanged.
     */
    private WorkbookBeans workbookBeans = new WorkbookBeans();
    private ExportExcelUtils exportExcelUtils;

	private FloatingActionButton fab;

	private String datasetId;

	/**
	 * The definition read from DataCaches: its camera, movie and voice flags decide which media
	 * entries a row offers, and its sub-workbooks drive the floating button.
	 */
	private Workbook workbook;
	
	@Override
	protected int getContentView() {
		return R.layout.activity_workbooks;
	}

	private BottomSheetLayout bottomSheetLayout;
	
	/**
	 * Counts the enabled media kinds. With none it does nothing, with one it opens that screen
	 * directly, and with two or three it shows a sheet. Example: camera and voice enabled gives
	 * mediaCount 2, so the sheet lists "Photos [camCount]" and "Voices [voiCount]" from the tapped
	 * row's counts.
	 */
	private void doShowMenuSheetForMedia(final WorkbookBeans.WorkbookBean workbookBean) {		
		int mediaCount = workbook.getCamera() == 0 ? 0 : 1;
		mediaCount += workbook.getMovie() == 0 ? 0 : 1;
		mediaCount += workbook.getVoice() == 0 ? 0 : 1;
		
		if (mediaCount == 0) {
			return;
		}
		if (mediaCount == 1) {
			// Since mediaCount is 1, exactly one of these three flags is non-zero, so one branch
			// returns.
			if (workbook.getCamera() != 0) {
				WorkbookPhotosActivity.startActivityForResult(this, StaticConst.RequestCodePhotos, datasetId, workbookBean.id);
				return;
			}
			if (workbook.getMovie() != 0) {
				WorkbookVideoActivity.startActivityForResult(this, StaticConst.RequestCodeVideos, datasetId, workbookBean.id);
				return;
			}
			if (workbook.getVoice() != 0) {
				WorkbookAudioActivity.startActivityForResult(this, StaticConst.RequestCodeVoices, datasetId, workbookBean.id);
				return;
			}
		}
		
		OnMenuItemClickListener menuListener = new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case MENU_BTN_PHOTOS:
					WorkbookPhotosActivity.startActivityForResult(BioWorkbooksActivity.this, StaticConst.RequestCodePhotos, datasetId, workbookBean.id);
					break;
				case MENU_BTN_MOVIES:
					WorkbookVideoActivity.startActivityForResult(BioWorkbooksActivity.this, StaticConst.RequestCodeVideos, datasetId, workbookBean.id);
					break;
				case MENU_BTN_VOICES:
					WorkbookAudioActivity.startActivityForResult(BioWorkbooksActivity.this, StaticConst.RequestCodeVoices, datasetId, workbookBean.id);
					break;
				}
				// The sheet is closed after the screen is launched; returning true marks the click
				// as handled.
				if (bottomSheetLayout.isSheetShowing()) {
					bottomSheetLayout.dismissSheet();
				}
				return true;
			}
		};
		
		MenuSheetView view = new MenuSheetView(this, MenuType.LIST, null, menuListener);
		
		Menu menu = view.getMenu();

		if (workbook.getCamera() != 0) {
			menu.add(
					Menu.NONE,
					MENU_BTN_PHOTOS,
					Menu.NONE,
					String.format(Locale.getDefault(), "%s [%d]", 
							getResources().getString(R.string.wbe_view_images), 
							workbookBean.camCount)
					).setIcon(android.R.drawable.ic_menu_camera);
		}

		// Order values 1 and 2 keep movies and voices after photos, which use order 0.
		if (workbook.getMovie() != 0) {
			menu.add(
					Menu.NONE,
					MENU_BTN_MOVIES,
					1,
					String.format(Locale.getDefault(), "%s [%d]", 
							getResources().getString(R.string.wbe_view_movies), 
							workbookBean.movCount)
					).setIcon(android.R.drawable.ic_menu_slideshow);
		}

		if (workbook.getVoice() != 0) {
			menu.add(
					Menu.NONE,
					MENU_BTN_VOICES,
					2,
					String.format(Locale.getDefault(), "%s [%d]", 
							getResources().getString(R.string.wbe_view_voices), 
							workbookBean.voiCount)
					).setIcon(android.R.drawable.ic_btn_speak_now);
		}

		// Rebuilds the sheet's list from the items just added to its menu.
		view.updateMenu();
			
		// The button is hidden while the sheet covers the screen, and the dismiss listener shows
		// it again.
		fab.setVisibility(View.GONE);
		
		bottomSheetLayout.showWithSheetView(view);
		bottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
				@Override
				public void onDismissed(BottomSheetLayout bottomSheetLayout) {
					fab.setVisibility(View.VISIBLE);
				}
			});
		
	}

	/**
	 * Lists one entry per sub-workbook, and a tap opens BioSubWorkbooksActivity for that entry.
	 * The floating button only calls this with two or more, but an empty list is still guarded.
	 */
	private void doShowMenuSheetForWorkbook() {
    	final SubWorkbooks subWorkbooks = workbook.getSubworkbooks();
    	if (subWorkbooks.size() == 0) {
    		return;
    	}
		
		OnMenuItemClickListener menuListener = new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Item ids are MENU_SHEET_BASE plus the sub-workbook index
				int position = item.getItemId() - MENU_SHEET_BASE;
				// Ids outside the list are ignored but still reported as handled. Example: the
				// third entry has id 202, so position is 2.
				if (position >= subWorkbooks.size() || position < 0) {
					return true;
				}

				SubWorkbook subWorkbook = subWorkbooks.get(position);
				
				String activityId = getActivityId();
				
				BioSubWorkbooksActivity.startActivityForResult(BioWorkbooksActivity.this, StaticConst.RequestCodeSubWorkbooks, activityId, datasetId, subWorkbook);
				
				if (bottomSheetLayout.isSheetShowing()) {
					bottomSheetLayout.dismissSheet();
				}
				return true;
			}
		};
		
		MenuSheetView view = new MenuSheetView(this, MenuType.LIST, null, menuListener);
		
		Menu menu = view.getMenu();

		// i is both the id offset and the order, so entries appear in the same order as the
		// sub-workbook list.
		int i = 0;
		for (SubWorkbook subWorkbook : subWorkbooks) {
			menu.add(
					Menu.NONE,
					i + MENU_SHEET_BASE,
					i,
					subWorkbook.getTitle()
					).setIcon(android.R.drawable.ic_menu_share);	
			i++;
		}

		view.updateMenu();
			
		fab.setVisibility(View.GONE);
		
		bottomSheetLayout.showWithSheetView(view);
		bottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
				@Override
				public void onDismissed(BottomSheetLayout bottomSheetLayout) {
					fab.setVisibility(View.VISIBLE);
				}
			});
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// "New" is always shown in the action bar; the maps item may fall into the overflow.
		menu.add(Menu.NONE, MENU_BTN_NEW, 1, R.string.btn_new)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.add(Menu.NONE, MENU_BTN_SHOW_IN_MAPS, 2, R.string.btn_show_in_maps)
				.setIcon(android.R.drawable.ic_menu_mapmode);

        return true;
        
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_BTN_NEW:
			// Passes null in place of a row, unlike onEditClick, which passes the tapped bean.
			BioWorkbookEditorActivity.startActivityForResult(this, StaticConst.RequestCodeWorkbookEditor, getActivityId(), datasetId, workbook, null);
			break;		
		case MENU_BTN_SHOW_IN_MAPS:
			MapSamplesActivity.startActivityForResult(this, StaticConst.RequestCodeMapSamples, datasetId, false);
			break;
		case MENU_BTN_EXPORT:
			doExportAction();
			break;
		// The home button closes this screen.
		case android.R.id.home:
			finish();
			break;
		default:
		}
		// Every selection, known or not, is reported as handled.
		return true;
	}
	
	/**
	 * Asks for confirmation and then starts the export for this dataset and workbook. Start
	 * failures are only printed and the dialog is dismissed either way. Completion is reported
	 * through the listener set up in onCreate.
	 */
	protected void doExportAction() {
		final OnClickListener confirmListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					exportExcelUtils.start(datasetId, workbook);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		};
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.btn_confirm)
				.setMessage(R.string.msg_export_excel_confirm)
				.setPositiveButton(R.string.btn_confirm, confirmListener);
		
		builder.show();
	}
	
    protected void showEmptyView(boolean show) {
        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * reset true reloads from offset 0, false appends the next page; a request made while a task
     * runs is logged and dropped.
     */
    private void refresh(boolean reset) {
    	if (mLoadTask != null) {
    		Log.e(getClass().getSimpleName(), "Loading, skip it!");
    		return;
    	}
    	mLoadTask = new GetDataTask(reset);
    	mLoadTask.execute();
    }
    
    /**
     * Always a full reload, used after edits, deletions and media changes.
     */
    private void refresh_manual() {
    	if (mLoadTask != null) {
    		Log.e(getClass().getSimpleName(), "Loading, skip it!");
    		return;
    	}
    	refresh(true);
    }
    
    /**
     * Handler() binds to the calling thread's looper, here the main thread, so the first load
     * starts after onCreate has returned.
     */
    private void refresh_delay() {
    	(new Handler()).post(new Runnable() {
    		@Override
    		public void run() {
    			refresh_manual();
    		}
    	});
    }
    
    /**
     * Runs in three steps: onPreExecute shows progress, doInBackground queries one page, and
     * onPostExecute merges it into the shared list and updates the UI on the main thread.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, WorkbookBeans> {
    	
    	private boolean mReset;
    	
    	public GetDataTask(boolean reset) {
    		mReset = reset;
    	}
    	
        @Override
        protected void onPostExecute(WorkbookBeans result) {

        	// A reload clears the shared list first; otherwise assign is applied on top of the
        	// rows already loaded.
        	if (mReset) {
        		workbookBeans.reset();
        	}
    		
        	workbookBeans.assign(result);
        	
            final String updateTime = DateUtils.formatDateTime(BioWorkbooksActivity.this, System.currentTimeMillis(),
            			DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            
            // total may be negative (a reload starts from -1), so the label shows 0 in that case.
            final int total = workbookBeans.total < 0 ? 0 : workbookBeans.total;
            final String updateInfo = getString(R.string.msg_last_update, total, updateTime);
            mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(updateInfo);
            
    		showEmptyView(workbookBeans.is_empty());
    		
            mSimpleAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();

            // Pull-up is enabled only while more rows remain, so the end of the list cannot
            // trigger empty page loads.
            if (workbookBeans.has_more()) {
            	mPullRefreshListView.setMode(Mode.BOTH);
            } else {
            	mPullRefreshListView.setMode(Mode.PULL_FROM_START);
            }
            
            // Cleared only after the list has been updated, so any refresh requested before this
            // point is still dropped.
            mLoadTask = null;
            
            stopProgressDialog();
            
        }

        @Override
        protected void onPreExecute() {
        	startProgressDialog();
        }

    	@Override
		protected WorkbookBeans doInBackground(Integer... params) {

        	// The paging position comes from the shared state. Example: 20 rows loaded out of a
        	// total of 57 asks for getWorkbooks(datasetId, 57, 20), while a reset asks for (-1,
        	// 0).
        	int total = workbookBeans.total;
            int offset = workbookBeans.items.size();
            
            if (mReset) {
            	total = -1;
            	offset = 0;
            }
            
            Log.d(getClass().getSimpleName(), String.format(Locale.getDefault(), "Loading workbooks, total: %d, offset: %d", total, offset));
            
            WorkbookBeans result = new WorkbookBeans();
            // If the query throws, result stays an empty WorkbookBeans, so onPostExecute still
            // runs and clears the in-flight flag.
            try {
    			result = DatabaseFactory.getMetadata(BioWorkbooksActivity.this).getWorkbooks(datasetId, total, offset);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		Log.d(getClass().getSimpleName(), String.format(Locale.getDefault(), "%d workbooks loaded", result.items.size()));
            
			return result;
		}

    }
    
    @Override
    protected void onDestroy() {
        Log.v(getClass().getSimpleName(), "onDestroy", getActivityId());
        // Stops a running load and the exporter before the activity is torn down.
        if (mLoadTask != null && !mLoadTask.isCancelled()) {
            mLoadTask.cancel(true);
        }
        exportExcelUtils.stop();
        super.onDestroy();
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results never reload the list.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			// Results from the editor and the media screens trigger a reload. RequestCodeSubWorkbooks
			// and RequestCodeMapSamples do not.
			case StaticConst.RequestCodeWorkbookEditor:
			case StaticConst.RequestCodePhotos:
			case StaticConst.RequestCodeVideos:
			case StaticConst.RequestCodeVoices:
				refresh_manual();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	/**
	 * These lifecycle overrides only log, tagged with the activity id.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.v(getClass().getSimpleName(), "onResume", getActivityId());
	}
	@Override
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.v(getClass().getSimpleName(), "onRestoreInstanceState", getActivityId());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(getClass().getSimpleName(), "onCreate", getActivityId());
		
		Intent intent = getIntent();

	    // Looked up before any sheet can be shown; both sheet methods use it.
	    bottomSheetLayout = (BottomSheetLayout)findViewById(R.id.bottomsheet);

		// When an export finishes, offers to share the written file through a dialog.
		OnExportEventListener exportListener = new OnExportEventListener() {
			
			@Override
			public void onFinished(final String fileName) {
			    new AlertDialog.Builder(BioWorkbooksActivity.this)
					.setTitle(R.string.msg_shareto)
					.setMessage(getString(R.string.wb_success_export_excel, fileName))
					.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exportExcelUtils.shareFileTo(BioWorkbooksActivity.this, fileName);
							dialog.dismiss();
						}
					}).show();
			}
			
		};
		
		exportExcelUtils = new ExportExcelUtils(this, exportListener);
        
		datasetId = intent.getStringExtra("datasetId");
		String activityId = intent.getStringExtra("sessionId");
		// Set by the launch helpers under the "sessionId" key. Later code uses workbook without a
		// null check, so it must have been cached before launch.
		workbook = DataCaches.getWorkbook(activityId);

	    // If the lookup fails or the name is empty, the default title is kept.
	    try {
			String name = DatabaseFactory.getMetadata(this).getDataset(datasetId).title;
			
			if (!TextUtils.isEmpty(name)) {
				setTitle(name);
			}
		} catch (Exception e) {
            e.printStackTrace();
		}

        fab = (FloatingActionButton) findViewById(R.id.fab);
	    fab.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
				// One sub-workbook opens directly and several show the picker sheet; with none the
				// tap does nothing, and the button is hidden anyway.
				SubWorkbooks subworkbooks = workbook.getSubworkbooks();
				int size = subworkbooks.size();
				
				if (size == 1) {
	        		SubWorkbook subWorkbook = subworkbooks.get(0);
					String activityId = getActivityId();
					BioSubWorkbooksActivity.startActivityForResult(BioWorkbooksActivity.this, StaticConst.RequestCodeSubWorkbooks, activityId, datasetId, subWorkbook);
	        	} else if (size > 1) {
	        		doShowMenuSheetForWorkbook();
	        	}
	        }
	    });
	    
	    // The button is shown only when the workbook has sub-workbooks.
	    if (workbook.getSubworkbooks().size() > 0) {
	    	fab.setVisibility(View.VISIBLE);
	    } else {
	    	fab.setVisibility(View.GONE);
	    }
	    
		emptyView = findViewById(R.id.emptyView);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);

		// Only pull-down is allowed until a load reports more rows.
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh(false);
			}
		});

		// The adapter reads the shared workbookBeans and uses the workbook definition for its
		// rows.
		mSimpleAdapter = new SwipeListAdapter(this, workbookBeans);
		mSimpleAdapter.setWorkbook(workbook);
		
		mPullRefreshListView.setAdapter(mSimpleAdapter);

		mSimpleAdapter.setOnItemEventsListener(new OnItemEventsListener() {
			@Override
			public void onDeleteClick(View view, int position) {
				WorkbookBean bean = mSimpleAdapter.getItem(position);
				// getItem can return null for a position with no row; the tap is then ignored.
				if (bean == null) {
					return;
				}

				// Open swipe rows are closed before acting, so no row stays slid open behind the
				// dialog or new screen.
				mSimpleAdapter.closeAllItems();

				removeWorkbook(bean);
			}

			@Override
			public void onEditClick(View view, int position) {
				WorkbookBean bean = mSimpleAdapter.getItem(position);
				if (bean == null) {
					return;
				}

				mSimpleAdapter.closeAllItems();

				String activityId = getActivityId();
				BioWorkbookEditorActivity.startActivityForResult(BioWorkbooksActivity.this, StaticConst.RequestCodeWorkbookEditor, activityId, datasetId, workbook, bean);			
			}

			@Override
			public void onImagesClick(View view, int position) {
				WorkbookBean bean = mSimpleAdapter.getItem(position);
				if (bean == null) {
					return;
				}
				// Tapping a row's media button goes through the same one-kind-or-sheet choice as
				// above.
				doShowMenuSheetForMedia(bean);
			}
		});
		
		// Posted rather than run directly; see refresh_delay.
		refresh_delay();
		
	}
	
	/**
	 * Asks for confirmation and then removes the row from the database. The list reloads from
	 * scratch only when the removal returns true. The listed exceptions are printed, and the
	 * dialog is dismissed in every case.
	 */
	private void removeWorkbook(final WorkbookBeans.WorkbookBean workbookBean) {
		final OnClickListener deleteListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (DatabaseFactory.removeWorkbook(BioWorkbooksActivity.this, datasetId, workbookBean)) {
						refresh_manual();
					}
				} catch (UserException | IOException | MetaException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		};
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.btn_confirm)
				.setMessage(R.string.msg_delete_confirm)
				.setPositiveButton(R.string.btn_confirm, deleteListener);
		
		builder.show();
	}
	

}
