/*
 * Shows the JPEG photos stored in one workbook's media folder as a grid, and lets the user add
 * photos with the camera or the gallery, enlarge a photo, or delete one. A GetDataTask scans the
 * folder off the main thread and sorts the photos newest first. Its result replaces the shared
 * workbookPhotos list behind ListAdapter, where the first cell is always a camera placeholder.
 * Each add or delete updates the thumbnails held by mThumbnailUtil, writes the thumbnail count and
 * a thumbnail to the metadata database through doUpdatePhotoes, and then schedules a reload. The
 * data_saved flag lets the Up button report RESULT_OK to the caller.
 */
package cn.brarilin.bio_widget.medias;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import cn.brarilin.field_lib.common.io.IOUtils;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshGridView;
import cn.brarilin.fielddata.R;

import com.bm.library.Info;
import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class WorkbookPhotosActivity extends BaseActivity {
    /**
     * Item ids are offset from MENU_BTN_BASE. MENU_BTN_CHOICE goes in the action bar, and the
     * other two appear in the bottom sheet shown for a tapped photo.
     */
    private static final int MENU_BTN_BASE = 100;
    private static final int MENU_BTN_LARGE = MENU_BTN_BASE + 1;
    private static final int MENU_BTN_DELETE = MENU_BTN_BASE + 2;
    private static final int MENU_BTN_CHOICE = MENU_BTN_BASE + 3;

    private BottomSheetLayout bottomsheet;
    /**
     * Both ids come from the launching intent and are passed to the metadata update.
     * workbookBeanId also chooses the media folder.
     */
    private String datasetId, workbookBeanId;

    private PullToRefreshGridView mPullToRefreshGridView;
    private ListAdapter mSimpleAdapter;
    /**
     * Non-null while a load runs, so refresh can skip overlapping loads. onPostExecute sets it
     * back to null.
     */
    private GetDataTask mLoadTask;
    /**
     * The file the current camera capture or gallery import writes to. onActivityResult makes its
     * thumbnail on success, and deletes it when the capture is cancelled or the import throws.
     */
    private File lastPhotoFile;
    ThumbnailUtil mThumbnailUtil;
    /**
     * Set only after a camera capture or gallery import succeeds; deleting a photo does not set
     * it. When true, the Up button returns RESULT_OK.
     */
    boolean data_saved = false;

    /**
     * Read by the tap handler of the enlarged image and by doMyBackPressed to animate back to the
     * grid cell. While it is null, both close paths do nothing.
     */
    Info lastInfo;// 最后一次显示大图时候的Info
    /**
     * Overlay that shows one photo enlarged above the grid. It is GONE except while a photo is
     * enlarged.
     */
    private FrameLayout wp_parent;
    private ImageView wp_background;
    private PhotoView wp_imageview;

    /**
     * Fade the overlay background in and out. Their durations and the end listener are set in
     * onCreate.
     */
    private AlphaAnimation alphaAnimationIn = new AlphaAnimation(0f, 1f);
    private AlphaAnimation alphaAnimationOut = new AlphaAnimation(1f, 0f);

    /**
     * Backing list shared with mSimpleAdapter. onPostExecute clears and refills this same list, so
     * the adapter shows the change after notifyDataSetChanged. Index 0 holds the camera
     * placeholder.
     */
    private ArrayList<PhotoData> workbookPhotos = new ArrayList<>();
    /**
     * Stays null if IOManager.getMediaPath throws. A load then returns no photos, and getPhotoFile
     * returns null.
     */
    private File currentDir = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_workbook_photos;
    }


    /**
     * Does nothing when workbookId is null or empty, so the caller gets no result for that request
     * code. The extra keys must match the ones read in onCreate.
     */
    public static void startActivityForResult(Activity activity, int requestCode, String datasetId, String workbookId) {
        if (TextUtils.isEmpty(workbookId)) return;
        Intent intent = new Intent(activity, WorkbookPhotosActivity.class);
        intent.putExtra("workbookBeanId", workbookId);
        intent.putExtra("datasetId", datasetId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the Activity overload, but the result goes to the fragment's onActivityResult.
     */
    public static void startActivityForResult(Fragment fragment, int requestCode, String datasetId, String workbookId) {
        if (TextUtils.isEmpty(workbookId)) return;
        Intent intent = new Intent(fragment.getActivity(), WorkbookPhotosActivity.class);
        intent.putExtra("workbookBeanId", workbookId);
        intent.putExtra("datasetId", datasetId);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * A task cancelled here does not reach onPostExecute, so it never touches the adapter or views
     * after destruction. The thumbnail util is closed afterwards.
     */
    @Override
    protected void onDestroy() {
        if (this.mLoadTask != null && !this.mLoadTask.isCancelled())
            this.mLoadTask.cancel(true);
        this.mThumbnailUtil.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_BTN_CHOICE, 0, R.string.btn_gallery)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_BTN_CHOICE:
                doChoosePhoto();
                break;
            case android.R.id.home:
                if (doMyBackPressed()) return true;
                if (data_saved) setResult(RESULT_OK, new Intent());
                finish();
                break;
        }
        return true;
    }

    /**
     * Posts the reload to the main thread's queue instead of running it inline, so it starts after
     * the current callback (onCreate, onActivityResult or a dialog click) has returned.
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
     * Skips while a load is running. A pull-down refresh that is skipped keeps its spinner until
     * the running task's onPostExecute calls onRefreshComplete.
     */
    private void refresh() {
        if (this.mLoadTask != null) {
            Log.v(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }
        this.mLoadTask = new GetDataTask();
        this.mLoadTask.execute();
    }

    private void refresh_manual() {
        if (this.mLoadTask != null) {
            Log.v(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }
        this.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();


        bottomsheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomsheet.setPeekOnDismiss(true);

        // initialize data values
        workbookBeanId = intent.getStringExtra("workbookBeanId");
        // If the media path cannot be resolved, the exception is only printed. currentDir stays
        // null, and ThumbnailUtil is still built with it.
        try {
            this.currentDir = IOManager.getMediaPath(this, workbookBeanId);
        } catch (IOException | UserException e) {
            e.printStackTrace();
        }
        this.mThumbnailUtil = new ThumbnailUtil(this, currentDir);

        this.datasetId = intent.getStringExtra("datasetId");
        // bind view event
        this.mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.wp_gridview);

        // Only pull-down is enabled, which is why onPullUpToRefresh is left empty.
        this.mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        this.mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
            }
        });

        // mListAdapter
        this.mSimpleAdapter = new ListAdapter(this, this.workbookPhotos);
        // The cell view passed as parent carries its PhotoData as a tag, set in getView. The
        // placeholder opens the camera, and any real photo opens the action sheet.
        this.mSimpleAdapter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View parent, PhotoView photoView, int position) {
                PhotoData photoData = (PhotoData) parent.getTag();
                if (photoData.action) doStartPictureTakeIntent();
                else doShowMenuSheet(photoData, photoView);
            }
        });
        this.mPullToRefreshGridView.setAdapter(this.mSimpleAdapter);

        // 大图浏览部分
        alphaAnimationIn.setDuration(300);
        alphaAnimationOut.setDuration(300);
        // The background becomes INVISIBLE only after the fade-out ends, so the fade stays
        // visible. The frame itself is hidden by the animaTo callback.
        alphaAnimationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                wp_background.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        wp_parent = (FrameLayout) findViewById(R.id.wp_parent);
        wp_background = (ImageView) findViewById(R.id.wp_background);
        wp_imageview = (PhotoView) findViewById(R.id.wp_imageview);
        wp_imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Enables this full-size PhotoView, while grid cells call disenable on theirs.
        wp_imageview.enable();
        // Reverses doShowBigImage: the background fades out, the image animates back to lastInfo
        // (the bounds of the tapped cell), and the overlay goes GONE when that animation ends.
        wp_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastInfo == null) return;
                wp_background.startAnimation(alphaAnimationOut);
                wp_imageview.animaTo(lastInfo, new Runnable() {
                    @Override
                    public void run() {
                        wp_parent.setVisibility(FrameLayout.GONE);
                    }
                });
            }
        });

        // The first load is posted instead of run inline, so it starts after onCreate has
        // returned.
        refresh_delay();
    }

    /**
     * Shows a toast and returns null when no app handles ACTION_IMAGE_CAPTURE, so callers must
     * check for null.
     */
    private Intent doCreateCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(this.getPackageManager()) != null)
            return cameraIntent;
        Toast.makeText(this, R.string.wp_error_open_camera, Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Returns null when currentDir is null, or after a toast when the folder still does not exist
     * after mkdirs. Otherwise it returns a new empty file in that folder.
     */
    private File getPhotoFile() throws IOException {
        if (currentDir == null) return null;
        if (!currentDir.exists())//尝试创建目录
            //noinspection ResultOfMethodCallIgnored
            currentDir.mkdirs();
        if (!currentDir.exists()) {//创建失败
            Toast.makeText(this, R.string.error_create_folder, Toast.LENGTH_SHORT).show();
            return null;
        }

        // The name carries the time to the second in the default locale. FileUtils.touch creates
        // the empty file now, so it exists before its Uri is built or a stream is opened on it.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        File imageFile = new File(currentDir.getAbsolutePath(), imageFileName);
        FileUtils.touch(imageFile);
        return imageFile;
    }

    private void doChoosePhoto() {
        // Opens the image picker. onActivityResult handles the result under RequestCodeGallery
        // and copies the picked image into the media folder.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // request code for picking a photo from the gallery
        this.startActivityForResult(intent, StaticConst.RequestCodeGallery);
    }

    /**
     * Returns early when there is no camera app or no target file. lastPhotoFile is set before
     * launch so that onActivityResult knows which file to thumbnail or delete.
     */
    private void doStartPictureTakeIntent() {
        Intent intent = this.doCreateCameraIntent();
        if (intent == null) return;

        try {
            this.lastPhotoFile = getPhotoFile();
        } catch (IOException e) {
            this.lastPhotoFile = null;
            Toast.makeText(this, R.string.error_write_file, Toast.LENGTH_SHORT).show();
        }
        if (this.lastPhotoFile == null) return;

        //noinspection ConstantConditions
        Uri imageUri = getUriForFile(intent, lastPhotoFile);

        Log.v(getClass().getSimpleName(), imageUri.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // request code for taking a photo with the camera
        startActivityForResult(intent, StaticConst.RequestCodeImageTake);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The camera has already written the file. The thumbnail is requested before
            // doUpdatePhotoes reads the count and thumbnail from mThumbnailUtil, and the grid
            // reload comes last.
            if (requestCode == StaticConst.RequestCodeImageTake) {
                this.data_saved = true;
                if (this.lastPhotoFile != null)
                    this.mThumbnailUtil.getThumbnail(this.lastPhotoFile);
                this.doUpdatePhotoes();
                this.refresh_delay();
            } else if (requestCode == StaticConst.RequestCodeGallery) {
                // The catch deletes lastPhotoFile, so it must not still name an earlier photo.
                this.lastPhotoFile = null;
                Uri uri;
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    uri = data.getData();
                    if (uri == null) return;
                    inputStream = getContentResolver().openInputStream(uri);
                    if (inputStream == null) {
                        Log.e(getClass().getSimpleName(), "Open Photo error: ", uri.toString());
                        return;
                    }
                    this.lastPhotoFile = getPhotoFile();
                    fileOutputStream = new FileOutputStream(lastPhotoFile);
                    IOUtils.copy(inputStream, fileOutputStream);
                    Log.v(getClass().getSimpleName(), uri.toString());
                    if (this.lastPhotoFile != null)
                        this.mThumbnailUtil.getThumbnail(this.lastPhotoFile);
                    this.data_saved = true;
                    this.doUpdatePhotoes();
                    this.refresh_delay();
                } catch (Exception e) {
                    if (lastPhotoFile != null) {
                        try {
                            FileUtils.forceDelete(lastPhotoFile);
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                        lastPhotoFile = null;
                    }
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(inputStream);
                    IOUtils.closeQuietly(fileOutputStream);
                }
            }
        } else if (requestCode == StaticConst.RequestCodeImageTake && lastPhotoFile != null) {
            try {
                FileUtils.forceDelete(lastPhotoFile);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            lastPhotoFile = null;
        }
    }

    /**
     * Deletes only after confirmation. forceDelete exceptions are only printed, so a second exists
     * check decides between the error toast and the success path. If the file is already gone, the
     * dialog just closes with no message.
     */
    private void doDeletePhoto(final PhotoData photoData) {
        new AlertDialog.Builder(this).setTitle(R.string.btn_confirm)
                .setMessage(R.string.wb_msg_delete_photo).setPositiveButton(R.string.btn_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (photoData.file.exists()) {
                            try {
                                FileUtils.forceDelete(photoData.file);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (photoData.file.exists()) {
                                // delete failed.
                                Toast.makeText(WorkbookPhotosActivity.this,
                                        R.string.wb_err_photo_deleted, Toast.LENGTH_SHORT).show();
                            } else {
                                // The thumbnail is dropped before doUpdatePhotoes reads the count
                                // and thumbnail from mThumbnailUtil.
                                mThumbnailUtil.removeThumbnail(photoData.file);
                                doUpdatePhotoes();
                                refresh_delay();
                                Toast.makeText(WorkbookPhotosActivity.this,
                                        R.string.wb_msg_photo_deleted, Toast.LENGTH_SHORT).show();
                            }
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Writes the thumbnail count and one bitmap, as reported by mThumbnailUtil, to the metadata
     * record for this dataset and workbook. Failures are only printed, and the photo file change
     * stays in place.
     */
    private void doUpdatePhotoes() {
        Bitmap thumbnail = this.mThumbnailUtil.getThumbnail();
        int thumbnails = this.mThumbnailUtil.getThumbnails();

        try {
            DatabaseFactory.getMetadata(this).updateWorkbookPhotos(datasetId, workbookBeanId, thumbnails, thumbnail);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doShowMenuSheet(final PhotoData photoData, final PhotoView photoView) {
        // Placeholder cells never get a sheet. Any item click is handled first and then dismisses
        // the sheet if it is still showing.
        if (photoData != null && photoData.action) return;
        MenuSheetView sheetView = new MenuSheetView(this, MenuSheetView.MenuType.LIST,
                null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_BTN_LARGE:
                        doShowBigImage(photoView, photoData.file);
                        break;
                    case MENU_BTN_DELETE:
                        doDeletePhoto(photoData);
                        break;
                }
                if (bottomsheet.isSheetShowing()) bottomsheet.dismissSheet();
                return true;
            }
        });

        Menu menu = sheetView.getMenu();
        menu.add(0, MENU_BTN_LARGE, 0, R.string.wp_view_image)
                .setIcon(android.R.drawable.ic_menu_gallery);
        menu.add(0, MENU_BTN_DELETE, 1, R.string.wp_delete_image)
                .setIcon(android.R.drawable.ic_menu_delete);
        sheetView.updateMenu();
        bottomsheet.showWithSheetView(sheetView);
    }

    private void doShowBigImage(PhotoView photoView, File photoFile) {
        // Saves the tapped cell's on-screen Info before the overlay appears, so animaFrom grows
        // the image from the cell and a later animaTo shrinks it back there. Glide loads the full
        // file, not the thumbnail.
        lastInfo = photoView.getInfo();
        Glide.with(this).load(photoFile).fitCenter().crossFade().into(wp_imageview);
        // 执行动画
        wp_background.startAnimation(alphaAnimationIn);
        wp_background.setVisibility(FrameLayout.VISIBLE);
        wp_parent.setVisibility(FrameLayout.VISIBLE);
        wp_imageview.animaFrom(lastInfo);
    }

    /**
     * Returns true and starts the close animation only while an enlarged photo is showing. Callers
     * then skip their own back or Up handling.
     */
    private boolean doMyBackPressed() {
        if (lastInfo != null && wp_parent.getVisibility() == FrameLayout.VISIBLE) {
            wp_background.startAnimation(alphaAnimationOut);
            wp_imageview.animaTo(lastInfo, new Runnable() {
                @Override
                public void run() {
                    wp_parent.setVisibility(FrameLayout.GONE);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // An enlarged photo is closed first. Otherwise this is the normal back, which never calls
        // setResult, so data_saved has no effect on this path.
        if (doMyBackPressed()) return;
        super.onBackPressed();
    }

    private class GetDataTask extends AsyncTask<Integer, Void, ArrayList<PhotoData>> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the scan starts. onPostExecute hides the dialog
            // again.
            startProgressDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoData> result) {
            // Rebuilds the list as the placeholder followed by the sorted photos, so adapter
            // position n (n > 0) is result index n - 1. The label counts only real photos: with 5
            // photos it says 5 while the grid shows 6 cells. Clearing mLoadTask lets refresh start
            // loads again.
            String label = DateUtils.formatDateTime(WorkbookPhotosActivity.this,
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            mPullToRefreshGridView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.msg_last_update, result.size(), label));
            workbookPhotos.clear();
            workbookPhotos.add(new PhotoData());

            workbookPhotos.addAll(result);
            mSimpleAdapter.notifyDataSetChanged();
            mPullToRefreshGridView.onRefreshComplete();
            mLoadTask = null;
            stopProgressDialog();
        }

        @Override
        protected ArrayList<PhotoData> doInBackground(Integer... params) {
            // Returns an empty list, never null, when the folder is missing or cannot be listed.
            // onPostExecute then shows the placeholder alone.
            ArrayList<PhotoData> data = new ArrayList<>();
            if (currentDir == null || (!currentDir.exists())
                    || !currentDir.isDirectory()) return data;
            Log.v(getClass().getSimpleName(), String.format(Locale.getDefault(),
                    "Loading image files: %s", currentDir.toString()));

            File[] files = currentDir.listFiles();
            if (files == null) return data;
            String[] extensions = new String[]{".jpeg", ".jpg"};

            for (File file : files) {
                // Dot-files and non-files are skipped. The extension match ignores case, so
                // "A.JPG" and "b.jpeg" count but "c.png" does not. The break adds each file at
                // most once.
                if (file.getName().startsWith(".")) continue;
                if (!file.isFile()) continue;
                String name = file.getName();
                for (String ext : extensions)
                    if (name.toLowerCase().endsWith(ext.toLowerCase())) {
                        // The PhotoData(File) constructor asks mThumbnailUtil for the thumbnail,
                        // so thumbnail work happens here off the main thread.
                        data.add(new PhotoData(file));
                        break;
                    }
            }

            Collections.sort(data, new Comparator<PhotoData>() {
                @Override
                public int compare(PhotoData lhs, PhotoData rhs) {
                    // Newest first: for lhs = 100 and rhs = 200, Long.compare(200, 100) is
                    // positive, so lhs sorts after rhs and the file with time 200 comes first.
                    return Long.compare(rhs.lastModified, lhs.lastModified);
                }
            });
            Log.v(GetDataTask.class.getSimpleName(), String.format(Locale.getDefault(), "%d files loaded", data.size()));
            return data;
        }
    }

    /**
     * Reads straight from the shared list. Cells are reused through convertView, so each getView
     * resets the tag and the visibility of both layouts.
     */
    public class ListAdapter extends BaseAdapter {
        private ArrayList<PhotoData> mPhotoDatas;
        private Context context;
        private OnClickListener mOnClickListener;

        public ListAdapter(Context context, ArrayList<PhotoData> mPhotoDatas) {
            this.context = context;
            this.mPhotoDatas = mPhotoDatas;
        }

        public void setOnClickListener(OnClickListener onClickListener) {
            this.mOnClickListener = onClickListener;
        }

        @Override
        public int getCount() {
            return mPhotoDatas.size();
        }

        @Override
        public PhotoData getItem(int position) {
            return mPhotoDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.griditem_photos, null);

            PhotoData photoData = getItem(position);
            // The tag lets the click listener get the PhotoData back from the cell view instead of
            // looking it up by position.
            convertView.setTag(photoData);
            ImageView wpc_camera_icon = (ImageView) convertView.findViewById(R.id.wpc_camera_icon);
            TextView wpc_camera_txt = (TextView) convertView.findViewById(R.id.wpc_camera_txt);

            final PhotoView wpc_photoView = (PhotoView) convertView.findViewById(R.id.wpc_photoview);
            TextView wpc_photoView_txt = (TextView) convertView.findViewById(R.id.wpc_photoview_txt);
            // Grid cells are disabled, so they take no gestures; only the overlay's PhotoView is
            // enabled.
            wpc_photoView.disenable();
            final View finalConvertView = convertView;
            if (photoData.action) {
                wpc_camera_icon.setVisibility(View.VISIBLE);
                wpc_camera_txt.setVisibility(View.VISIBLE);

                wpc_photoView.setVisibility(View.GONE);
                wpc_photoView_txt.setVisibility(View.GONE);
            } else {
                wpc_camera_icon.setVisibility(View.GONE);
                wpc_camera_txt.setVisibility(View.GONE);

                // A null thumbnail clears the image a recycled cell last showed. The file name is
                // shown below it.
                if (photoData.thumbnail != null)
                    wpc_photoView.setImageBitmap(photoData.thumbnail);
                else
                    wpc_photoView.setImageDrawable(null);
                wpc_photoView.setVisibility(View.VISIBLE);

                wpc_photoView_txt.setText(photoData.file.getName());
                wpc_photoView_txt.setVisibility(View.VISIBLE);
            }
            RelativeLayout container = (RelativeLayout) convertView.findViewById(cn.brarilin.qrscaner.R.id.container);
            // A new listener is attached on each bind, so the captured position and PhotoView
            // match the item now in this cell.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null)
                        mOnClickListener.onClick(finalConvertView, wpc_photoView, position);
                }
            });

            return convertView;
        }
    }

    /**
     * Receives the cell view (its tag holds the PhotoData), the cell's PhotoView (its Info feeds
     * the enlarge animation) and the adapter position.
     */
    public interface OnClickListener {
        void onClick(View parent, PhotoView photoView, int position);
    }

    /**
     * One grid cell. action true marks the camera placeholder, which has no file. action false
     * marks a photo with its file, cached thumbnail and modification time, and that time drives
     * the sort.
     */
    public class PhotoData {
        public File file = null;
        public Bitmap thumbnail = null;
        public long lastModified;
        public boolean action = true;

        /**
         * Placeholder cell: file and thumbnail stay null, so code must check action before using
         * file.
         */
        public PhotoData() {
            this.action = true;
        }

        /**
         * An inner class constructor that uses mThumbnailUtil, so it needs onCreate to have
         * created mThumbnailUtil first, which happens before any load starts.
         */
        public PhotoData(File file) {
            this.file = file;
            this.lastModified = file.lastModified();
            this.action = false;
            this.thumbnail = mThumbnailUtil.getThumbnail(file);
        }

    }
}
