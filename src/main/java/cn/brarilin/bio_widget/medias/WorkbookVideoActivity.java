/*
 * Shows the MP4 videos stored in one workbook's media folder as a grid (the photos screen's
 * layouts), and lets the user record a video with the camera app, play one with a viewer app, or
 * delete one. A GetDataTask scans the folder off the main thread, newest first; the first cell is
 * always a record placeholder. After each record or delete the load writes the video count and a
 * folder thumbnail to the metadata database and sets RESULT_OK, so the caller reloads its list.
 */
package cn.brarilin.bio_widget.medias;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.components.utils.ThumbnailUtil;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.IOManager;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.io.FileUtils;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshGridView;
import cn.brarilin.fielddata.R;

import com.bm.library.PhotoView;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class WorkbookVideoActivity extends BaseActivity {
    /**
     * Items of the bottom sheet shown for a tapped video.
     */
    private static final int MENU_BTN_BASE = 100;
    private static final int MENU_BTN_PLAY = MENU_BTN_BASE + 1;
    private static final int MENU_BTN_DELETE = MENU_BTN_BASE + 2;

    private BottomSheetLayout bottomsheet;
    private String datasetId, workbookBeanId;

    private PullToRefreshGridView mPullToRefreshGridView;
    private ListAdapter mSimpleAdapter;
    /**
     * Non-null while a load runs; onPostExecute sets it back to null.
     */
    private GetDataTask mLoadTask;
    /**
     * The pre-created file the current capture writes to; deleted when the capture is cancelled
     * or leaves it empty.
     */
    private File lastVideoFile;
    ThumbnailUtil mThumbnailUtil;
    /**
     * Backing list shared with mSimpleAdapter. Index 0 holds the record placeholder.
     */
    private ArrayList<VideoData> workbookVideos = new ArrayList<>();
    /**
     * Stays null if IOManager.getMediaPath throws; a load then returns no videos.
     */
    private File currentDir = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_workbook_photos;
    }

    /**
     * Does nothing when workbookBeanId is null or empty.
     */
    public static void startActivityForResult(Activity activity, int requestCode, String datasetId, String workbookBeanId) {
        if (TextUtils.isEmpty(workbookBeanId)) return;
        Intent intent = new Intent(activity, WorkbookVideoActivity.class);
        intent.putExtra("workbookBeanId", workbookBeanId);
        intent.putExtra("datasetId", datasetId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the Activity overload, but the result goes to the fragment's onActivityResult.
     */
    public static void startActivityForResult(Fragment fragment, int requestCode, String datasetId, String workbookBeanId) {
        if (TextUtils.isEmpty(workbookBeanId)) return;
        Intent intent = new Intent(fragment.getActivity(), WorkbookVideoActivity.class);
        intent.putExtra("workbookBeanId", workbookBeanId);
        intent.putExtra("datasetId", datasetId);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        workbookBeanId = intent.getStringExtra("workbookBeanId");
        datasetId = intent.getStringExtra("datasetId");
        try {
            currentDir = IOManager.getMediaPath(this, workbookBeanId);
        } catch (IOException | UserException e) {
            e.printStackTrace();
        }
        mThumbnailUtil = new ThumbnailUtil(this, currentDir);

        bottomsheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomsheet.setPeekOnDismiss(true);

        mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.wp_gridview);
        mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                refresh(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
            }
        });
        mSimpleAdapter = new ListAdapter(this, workbookVideos);
        mPullToRefreshGridView.setAdapter(mSimpleAdapter);

        refresh_delay(false);
    }

    @Override
    protected void onDestroy() {
        if (mLoadTask != null && !mLoadTask.isCancelled())
            mLoadTask.cancel(true);
        mThumbnailUtil.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result, if any, was already set by the load after a change.
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }

    /**
     * Posts the reload so it starts after the current callback has returned. With updatedb the
     * load also writes the metadata and sets RESULT_OK.
     */
    private void refresh_delay(final boolean updatedb) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refresh(updatedb);
            }
        });
    }

    private void refresh(boolean updatedb) {
        if (mLoadTask != null) {
            Log.v(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }
        mLoadTask = new GetDataTask(updatedb);
        mLoadTask.execute();
    }

    /**
     * Returns null when there is no folder, after a toast when it cannot be created or the file
     * cannot be written. Otherwise a new empty VID_yyyyMMddHHmmss.mp4 in the folder.
     */
    private File getVideoFile() {
        if (currentDir == null) return null;
        if (!currentDir.exists())
            //noinspection ResultOfMethodCallIgnored
            currentDir.mkdirs();
        if (!currentDir.exists()) {
            Toast.makeText(this, R.string.error_create_folder, Toast.LENGTH_SHORT).show();
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        File videoFile = new File(currentDir.getAbsolutePath(), "VID_" + timeStamp + ".mp4");
        try {
            FileUtils.touch(videoFile);
        } catch (IOException e) {
            Toast.makeText(this, R.string.error_write_file, Toast.LENGTH_SHORT).show();
            return null;
        }
        return videoFile;
    }

    private void doStartVideoCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.wp_error_open_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        lastVideoFile = getVideoFile();
        if (lastVideoFile == null) return;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(intent, lastVideoFile));
        startActivityForResult(intent, StaticConst.RequestCodeVideoCapture);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != StaticConst.RequestCodeVideoCapture || lastVideoFile == null) return;
        // A camera app that saves elsewhere leaves the pre-created file empty: it is removed
        // like a cancelled capture.
        if (resultCode == RESULT_OK && lastVideoFile.length() > 0) {
            refresh_delay(true);
        } else {
            try {
                FileUtils.forceDelete(lastVideoFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        lastVideoFile = null;
    }

    private void doPlayVideo(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriForFile(intent, file), "video/mp4");
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.wv_error_no_player, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(intent);
    }

    /**
     * Deletes only after confirmation; a file still there afterwards gives the error toast.
     */
    private void doDeleteVideo(final VideoData videoData) {
        new AlertDialog.Builder(this).setTitle(R.string.btn_confirm)
                .setMessage(R.string.wv_msg_delete_video).setPositiveButton(R.string.btn_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            FileUtils.forceDelete(videoData.file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (videoData.file.exists()) {
                            Toast.makeText(WorkbookVideoActivity.this,
                                    R.string.wv_err_video_deleted, Toast.LENGTH_SHORT).show();
                        } else {
                            mThumbnailUtil.removeThumbnail(videoData.file);
                            refresh_delay(true);
                            Toast.makeText(WorkbookVideoActivity.this,
                                    R.string.wv_msg_video_deleted, Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    private void doShowMenuSheet(final VideoData videoData) {
        MenuSheetView sheetView = new MenuSheetView(this, MenuSheetView.MenuType.LIST,
                null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == MENU_BTN_PLAY) doPlayVideo(videoData.file);
                else if (item.getItemId() == MENU_BTN_DELETE) doDeleteVideo(videoData);
                if (bottomsheet.isSheetShowing()) bottomsheet.dismissSheet();
                return true;
            }
        });
        Menu menu = sheetView.getMenu();
        menu.add(0, MENU_BTN_PLAY, 0, R.string.wv_play_video)
                .setIcon(android.R.drawable.ic_media_play);
        menu.add(0, MENU_BTN_DELETE, 1, R.string.wv_delete_video)
                .setIcon(android.R.drawable.ic_menu_delete);
        sheetView.updateMenu();
        bottomsheet.showWithSheetView(sheetView);
    }

    private class GetDataTask extends AsyncTask<Integer, Void, ArrayList<VideoData>> {
        private boolean updatedb;

        GetDataTask(boolean updatedb) {
            this.updatedb = updatedb;
        }

        @Override
        protected void onPreExecute() {
            startProgressDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<VideoData> result) {
            String label = DateUtils.formatDateTime(WorkbookVideoActivity.this,
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            mPullToRefreshGridView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.msg_last_update, result.size(), label));
            workbookVideos.clear();
            workbookVideos.add(new VideoData(null));
            workbookVideos.addAll(result);

            if (updatedb) {
                // The count is of the .mp4 files; the icon is the folder's first thumbnail
                // (photo or video) whose file still exists, or null.
                try {
                    DatabaseFactory.getMetadata(WorkbookVideoActivity.this).updateWorkbookVideos(
                            datasetId, workbookBeanId, result.size(), mThumbnailUtil.getThumbnail());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setResult(RESULT_OK, new Intent());
            }

            mSimpleAdapter.notifyDataSetChanged();
            mPullToRefreshGridView.onRefreshComplete();
            mLoadTask = null;
            stopProgressDialog();
        }

        @Override
        protected ArrayList<VideoData> doInBackground(Integer... params) {
            ArrayList<VideoData> data = new ArrayList<>();
            if (currentDir == null || !currentDir.isDirectory()) return data;
            File[] files = currentDir.listFiles();
            if (files == null) return data;
            for (File file : files) {
                String name = file.getName();
                if (!name.startsWith(".") && file.isFile() && name.toLowerCase().endsWith(".mp4"))
                    data.add(new VideoData(file));
            }
            Collections.sort(data, new Comparator<VideoData>() {
                @Override
                public int compare(VideoData lhs, VideoData rhs) {
                    return Long.compare(rhs.lastModified, lhs.lastModified);
                }
            });
            Log.v(GetDataTask.class.getSimpleName(), String.format(Locale.getDefault(), "%d files loaded", data.size()));
            return data;
        }
    }

    /**
     * Grid cells in the griditem_photos layout: the placeholder starts a capture, a video opens
     * the bottom sheet.
     */
    public class ListAdapter extends BaseAdapter {
        private ArrayList<VideoData> mVideoDatas;
        private Context context;

        public ListAdapter(Context context, ArrayList<VideoData> mVideoDatas) {
            this.context = context;
            this.mVideoDatas = mVideoDatas;
        }

        @Override
        public int getCount() {
            return mVideoDatas.size();
        }

        @Override
        public VideoData getItem(int position) {
            return mVideoDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.griditem_photos, null);

            final VideoData videoData = getItem(position);
            View wpc_camera_icon = convertView.findViewById(R.id.wpc_camera_icon);
            TextView wpc_camera_txt = (TextView) convertView.findViewById(R.id.wpc_camera_txt);
            PhotoView wpc_photoView = (PhotoView) convertView.findViewById(R.id.wpc_photoview);
            TextView wpc_photoView_txt = (TextView) convertView.findViewById(R.id.wpc_photoview_txt);
            wpc_photoView.disenable();

            boolean action = videoData.file == null;
            wpc_camera_icon.setVisibility(action ? View.VISIBLE : View.GONE);
            wpc_camera_txt.setVisibility(action ? View.VISIBLE : View.GONE);
            wpc_photoView.setVisibility(action ? View.GONE : View.VISIBLE);
            wpc_photoView_txt.setVisibility(action ? View.GONE : View.VISIBLE);
            if (action) {
                wpc_camera_txt.setText(R.string.wv_record_video);
            } else {
                wpc_photoView.setImageBitmap(videoData.thumbnail);
                wpc_photoView_txt.setText(videoData.file.getName());
            }
            convertView.findViewById(cn.brarilin.qrscaner.R.id.container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (videoData.file == null) doStartVideoCaptureIntent();
                    else doShowMenuSheet(videoData);
                }
            });
            return convertView;
        }
    }

    /**
     * One grid cell: a null file marks the record placeholder. The thumbnail is made (or read from
     * the folder's cache) when built, off the main thread during a load.
     */
    public class VideoData {
        public File file;
        public Bitmap thumbnail;
        public long lastModified;

        public VideoData(File file) {
            this.file = file;
            if (file == null) return;
            this.lastModified = file.lastModified();
            this.thumbnail = mThumbnailUtil.getThumbnail(file);
        }
    }
}
