/*
 * Lets the user browse a directory tree and pick either a file or a folder, then returns the
 * chosen path to the caller as the "file" result extra. Callers launch it through the static
 * startActivityForResult helpers, whose extras set the mode, extension filter, hidden-file display
 * and start root read in onCreate. Navigation goes through refresh_manual, which sets currentDir
 * and the path label, and then refresh, which starts one GetDataTask at a time. The task lists
 * currentDir in the background, and onPostExecute refills the mFileObjects list that the adapter
 * displays. While mLoadTask is non-null, further navigation and reloads are refused.
 */
package cn.brarilin.bio_widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.utils.SdCardUtil;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FilebrowserActivity extends BaseActivity {

	/**
	 * MODE_FILES lists folders and files and selects files; MODE_FOLDER lists only folders and
	 * selects folders.
	 */
	public static final int MODE_FILES = 0;
	public static final int MODE_FOLDER = 1;

	private static final int MENU_BTN_CONFIRM = 100;

	private PullToRefreshListView mPullRefreshListView;
	private ListAdapter mSimpleAdapter;

	private View emptyView;
	private TextView fb_current;

	private File currentDir = null;
	/**
	 * Stays in folder mode when the launching intent carries no "mode" extra; the static launchers
	 * always supply one.
	 */
	private int mode = MODE_FOLDER;
	/**
	 * Suffixes are compared case-insensitively against the end of each file name; null or empty
	 * shows every file.
	 */
	private String[] extension;
	private boolean hidden = false;
	/**
	 * The adapter reads this same list instance, so its contents are replaced in place and the
	 * field is never reassigned.
	 */
	private List<FileObject> mFileObjects = new ArrayList<FileObject>();
	/**
	 * Cleared on every reload, so a selection never survives navigation or pull-to-refresh.
	 */
	private FileObject mSelectedObject;

	/**
	 * Non-null while a listing runs; refresh and refresh_manual refuse to start another until
	 * onPostExecute resets it.
	 */
	private GetDataTask mLoadTask;
	/**
	 * Set only when an SD card path was found in onCreate; paths under it are shown and navigated
	 * relative to it.
	 */
	private String sdcard_root = null;

	public static interface OnItemClickListener {
		public void onItemClick(int position, View view);

		public void onMoreClick(int position, View view);
	}

	public static interface OnClickListener {
		public void onClick(FileObject file);
	}

	/**
	 * Snapshot of a file's metadata taken at construction; later changes on disk appear only after
	 * the next reload.
	 */
	public class FileObject {
		public File file;
		public boolean folder;
		public String filename;
		public long filesize;
		public Date modified;
		public String mtime;

		public FileObject(File file) {
			this.file = file;
			this.filename = file.getName();
			this.folder = file.isDirectory();
			this.filesize = file.length();
			this.modified = new Date(file.lastModified());
			this.mtime = Utils.formatDatetime(this.modified);
		}
	}

	/**
	 * Holds the activity's list by reference, so notifyDataSetChanged is enough after a reload;
	 * taps on a row or its icon go to the registered OnItemClickListener.
	 */
	public class ListAdapter extends BaseAdapter {
		OnItemClickListener onItemClickListener;
		private List<FileObject> data;
		private Context context;

		public ListAdapter(Context context, List<FileObject> data) {
			this.context = context;
			this.data = data;
		}

		public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
			this.onItemClickListener = onItemClickListener;
		}

		public int getCount() {
			return data.size();
		}

		public FileObject getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final View view;
			if (convertView == null) {
				view = LayoutInflater.from(context).inflate(R.layout.listitem_filebrowser, null);
			} else
				view = convertView;

			FileObject item = getItem(position);
			// The click handlers read the item back from this tag, so a recycled row always
			// reports the item it currently shows.
			view.setTag(item);

			ImageView icon = (ImageView) view.findViewById(R.id.fb_img_icon);
			ImageView imgMore = (ImageView) view.findViewById(R.id.fb_img_more);
			TextView tFileName = (TextView) view.findViewById(R.id.fb_filename);
			TextView tDetail = (TextView) view.findViewById(R.id.fb_detail);
			LinearLayout btnMain = (LinearLayout) view.findViewById(R.id.fb_container);

			icon.setImageResource(item.folder ? R.drawable.lv_folder : R.drawable.lv_file);
			// Files have the "more" icon hidden, so only folders can reach onMoreClick.
			imgMore.setVisibility(item.folder ? View.VISIBLE : View.GONE);
			imgMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (onItemClickListener != null)
						onItemClickListener.onMoreClick(position, view);
				}
			});

			btnMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (onItemClickListener != null)
						onItemClickListener.onItemClick(position, view);
				}
			});

			tFileName.setText(item.filename);
			// Folders show only the time; files add the size after a comma, as in "<time>,
			// <size>".
			if (item.folder)
				tDetail.setText(item.mtime);
			else
				tDetail.setText(String.format("%s, %s", item.mtime, Utils.formatBytes(item.filesize)));

			return view;
		}
	}

	/**
	 * Reads mode, extension and hidden as they are when it runs, and keeps a progress dialog up
	 * from start to finish.
	 */
	public class GetDataTask extends AsyncTask<Void, Void, List<FileObject>> {
		@Override
		protected void onPreExecute() {
			startProgressDialog();
		}

		@Override
		protected List<FileObject> doInBackground(Void... params) {
			final String Tag = GetDataTask.class.getSimpleName();
			Log.v(Tag, String.format(Locale.getDefault(), "Loading files: %s", currentDir.toString()));

			List<FileObject> result = new ArrayList<FileObject>();
			// A missing path or a plain file yields an empty list, which then shows the empty
			// view.
			if (currentDir.exists() && currentDir.isDirectory()) {
				List<FileObject> folders = new ArrayList<FileObject>();
				List<FileObject> files = new ArrayList<FileObject>();
				File[] all_files = currentDir.listFiles();
				// listFiles returns null when the directory cannot be read, which also ends in an
				// empty result.
				if (all_files != null)
					for (File file : all_files) {

						// Skip hidden files
						if (!hidden && file.getName().startsWith("."))
							continue;

						if (file.isDirectory()) {
							folders.add(new FileObject(file));
						} else if (file.isFile()) {
							if (extension == null || extension.length == 0) {
								files.add(new FileObject(file));
							} else {
								// Filter by extension
								String name = file.getName();
								// With extension {".csv"}, "Data.CSV" matches because both sides
								// are lowercased; the break stops a file from being added twice
								// when several suffixes match.
								for (String ext : extension) {
									if (name.toLowerCase().endsWith(ext.toLowerCase())) {
										files.add(new FileObject(file));
										break;
									}
								}
							}
						}
					}

				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
				Collections.sort(folders, new Comparator<FileObject>() {
					@Override
					public int compare(final FileObject object1, final FileObject object2) {
						return object1.filename.compareTo(object2.filename);
					}
				});

				// Folders come first and are listed in both modes; files are added only in
				// MODE_FILES.
				result.addAll(folders);

				if (mode == MODE_FILES) {
					Collections.sort(files, new Comparator<FileObject>() {
						@Override
						public int compare(final FileObject object1, final FileObject object2) {
							return object1.filename.compareTo(object2.filename);
						}
					});

					result.addAll(files);
				}
			}

			Log.v(Tag, String.format(Locale.getDefault(), "%d files loaded", result.size()));
			return result;
		}

		@Override
		protected void onPostExecute(List<FileObject> data) {
			mFileObjects.clear();
			mFileObjects.addAll(data);

			String pullLabel = DateUtils.formatDateTime(FilebrowserActivity.this, System.currentTimeMillis(),
					DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
			Resources res = getResources();

			// The pull header label shows the item count and the time of this load.
			mPullRefreshListView.getLoadingLayoutProxy()
					.setLastUpdatedLabel(res.getString(R.string.msg_last_update, data.size(), pullLabel));

			showEmptyView(mFileObjects.size() == 0);
			mSimpleAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();

			// Cleared before the dialog closes so the next navigation or pull can start; if
			// onDestroy cancelled the task, AsyncTask skips onPostExecute.
			mLoadTask = null;
			stopProgressDialog();
		}
	}

	/**
	 * Opens in MODE_FILES with no extension filter, hidden files off and the default root.
	 */
	public static void startActivityForResult(Activity parent, int requestCode) {
		startActivityForResult(parent, requestCode, MODE_FILES, null, false, null);
	}

	public static void startActivityForResult(Fragment parent, int requestCode) {
		startActivityForResult(parent, requestCode, MODE_FILES, null, false, null);
	}

	public static void startActivityForResult(Activity parent, int requestCode, int mode, String[] extension,
											  boolean hidden, String root) {
		Intent intent = new Intent(parent, FilebrowserActivity.class);
		// A null filter becomes an empty array, which the task treats as showing every file.
		String[] ext = extension == null ? new String[] {} : extension;
		// A null or empty root falls back to the SD card path or "/" in onCreate.
		intent.putExtra("root", root);
		intent.putExtra("mode", mode);
		intent.putExtra("extension", ext);
		intent.putExtra("hidden", hidden);
		parent.startActivityForResult(intent, requestCode);
	}

	public static void startActivityForResult(Fragment parent, int requestCode, int mode, String[] extension,
											  boolean hidden, String root) {
		Intent intent = new Intent(parent.getContext(), FilebrowserActivity.class);
		String[] ext = extension == null ? new String[] {} : extension;
		intent.putExtra("root", root);
		intent.putExtra("mode", mode);
		intent.putExtra("extension", ext);
		intent.putExtra("hidden", hidden);
		parent.startActivityForResult(intent, requestCode);
	}

	public void onBackPressed() {
		String path = currentDir.toString();
		boolean sd = false;
		// Paths under the SD card are handled relative to sdcard_root so that Back stops at the
		// card root instead of climbing into the system tree. The startsWith test matches whole
		// path parts, so a sibling folder such as "/storage/sd2" is not under "/storage/sd".
		if (sdcard_root != null && (path + "/").startsWith(sdcard_root + "/")) {
			path = path.substring(sdcard_root.length());
			sd = true;
		}

		if (!path.startsWith("/"))
			path = "/" + path;

		// With sdcard_root "/storage/sd" and currentDir "/storage/sd/a/b", path becomes "/a/b",
		// parts are {"", "a", "b"}, and the parent "/a" resolves to "/storage/sd/a". At the card
		// root, path is "/", whose split yields no parts, so Back cancels and closes.
		String[] parts = path.split("/");
		if (parts.length <= 1) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			String parent = TextUtils.join("/", Arrays.copyOf(parts, parts.length - 1));
			// refresh_manual sets currentDir, so Back while a load runs changes nothing.
			File parentDir;
			if (sd)
				parentDir = new File(sdcard_root, parent);
			else
				// A top-level folder's parent is the file system root
				parentDir = new File(parent.isEmpty() ? "/" : parent);
			refresh_manual(parentDir);
		}
	}

	private void refresh_delay() {
		// The Handler is made on the main thread, so the first load runs on a later loop pass,
		// after onCreate has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				refresh_manual(currentDir);
			}
		});
	}

	/**
	 * Returns false and does nothing while a load runs; otherwise it drops the selection and lists
	 * currentDir again.
	 */
	private boolean refresh() {
		if (mLoadTask != null) {
			Log.v(getClass().getSimpleName(), "Loading, skip it!");
			return false;
		}

		mSelectedObject = null;
		mLoadTask = new GetDataTask();
		mLoadTask.execute();
		return true;
	}

	private void refresh_manual(File file) {
		if (mLoadTask != null) {
			Log.v(getClass().getSimpleName(), "Loading, skip it!");
			return;
		}

		// currentDir changes only after the busy check, so the shown path and list stay in step
		// when a tap arrives during a load.
		currentDir = file;
		String path = currentDir.toString();
		// Same relative display as onBackPressed: "/storage/sd/a" shows as "/a", and the card root
		// itself shows as "/".
		if (sdcard_root != null && (path + "/").startsWith(sdcard_root + "/"))
			path = path.substring(sdcard_root.length());

		if (!path.startsWith("/"))
			path = "/" + path;
		fb_current.setText(path);
		refresh();
	}

	protected int getContentView() {
		return R.layout.activity_filebrowser;
	}

	protected void onDestroy() {
		// Interrupts the background listing when the activity goes away.
		if (mLoadTask != null && !mLoadTask.isCancelled())
			mLoadTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_BTN_CONFIRM, 0, R.string.btn_confirm).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_BTN_CONFIRM:
				doConfirm();
				break;
			// The action-bar home button climbs one folder like Back, rather than closing the
			// screen.
			case android.R.id.home:
				onBackPressed();
				break;
		}

		// Every item is reported as handled, including ids not matched above.
		return true;
	}

	protected void doConfirm() {
		// Every reload clears the selection, so confirming right after navigating shows the
		// mode-specific prompt.
		if (mSelectedObject == null) {
			Toast.makeText(this, mode == MODE_FILES ? R.string.fb_err_emptyfile : R.string.fb_err_emptyfolder,
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			// The caller receives the chosen File's path string, built from the root and the
			// folder names walked through.
			intent.putExtra("file", mSelectedObject.file.toString());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	protected void showEmptyView(boolean show) {
		emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent.hasExtra("mode"))
			mode = intent.getIntExtra("mode", MODE_FILES);

		if (intent.hasExtra("extension"))
			extension = intent.getStringArrayExtra("extension");

		if (intent.hasExtra("hidden"))
			hidden = intent.getBooleanExtra("hidden", false);

		// Root priority is "/" by default, then the SD card path when available, then a non-empty
		// "root" extra; sdcard_root keeps the card path even when the extra overrides root.
		String root = "/";
		String paramRoot = "root";
		// A failure in the SD card lookup is logged and leaves the root at "/".
		try {
			if (SdCardUtil.isSdCardAvailable()) {
				root = SdCardUtil.getNormalSDCardPath();
				sdcard_root = root;
			}
		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(), ex.getLocalizedMessage());
		}


		if (intent.hasExtra(paramRoot) && !TextUtils.isEmpty(intent.getStringExtra(paramRoot)))
			root = intent.getStringExtra(paramRoot);

		currentDir = new File(root);
		emptyView = findViewById(R.id.emptyView);

		fb_current = (TextView) findViewById(R.id.fb_current);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.fb_listview);
		// Only pull-down is enabled; the pull-up callback below is empty.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reloads currentDir; refresh ignores the pull when a load is already running.
				refresh();
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});

		mSimpleAdapter = new ListAdapter(this, mFileObjects);
		mPullRefreshListView.setAdapter(mSimpleAdapter);
		mSimpleAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onMoreClick(int position, View view) {
				// Taps are ignored while the pull indicator is active, so navigation cannot start
				// during a reload.
				if (mPullRefreshListView.isRefreshing())
					return;

				FileObject item = (FileObject) view.getTag();
				if (item == null)
					return;

				if (item.folder)
					refresh_manual(item.file);
			}

			@Override
			public void onItemClick(int position, View view) {
				if (mPullRefreshListView.isRefreshing())
					return;

				FileObject item = (FileObject) view.getTag();
				if (item == null)
					return;

				// In MODE_FILES, tapping a folder opens it and tapping a file selects it. In
				// folder mode, tapping selects the folder, and the "more" icon is the only way to
				// open it. Only the tapped row stays highlighted.
				ListView list = mPullRefreshListView.getRefreshableView();
				// Only the on-screen rows are child views here, so only their highlights are
				// cleared.
				for (int i = 0; i < list.getChildCount(); i++)
					list.getChildAt(i).setSelected(false);
				if (mode == MODE_FILES) {
					if (item.folder) {
						refresh_manual(item.file);
					} else {
						mSelectedObject = item;
						view.setSelected(true);
					}
				} else {
					mSelectedObject = item;
					view.setSelected(true);
				}
			}
		});

		refresh_delay();
	}
}
