/*
 * Walks the media root folder on a background task, collects every non-hidden .jpg or .jpeg file,
 * and shows their thumbnails newest-first in a pull-to-refresh grid. Tapping a cell opens a bottom
 * sheet that can enlarge the photo with a zoom animation, delete it after confirmation, or open
 * the workbook editor for the dataset named by the photo's folder. Thumbnail helpers are cached
 * per folder and shared between the loader thread, which builds PhotoData objects, and the UI
 * thread, which deletes photos, so access to them goes through the activity's lock. A non-null
 * mLoadTask marks a load in progress, and onPostExecute clears it.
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import cn.brarilin.bio_widget.editors.BioSubWorkbookEditorActivity;
import cn.brarilin.bio_widget.editors.BioWorkbookEditorActivity;
import cn.brarilin.components.beans.SubWorkbook;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.beans.WorkbookFactory;
import cn.brarilin.components.utils.ThumbnailUtil;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.IOManager;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.database.dao.DatasetBean;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.io.FileUtils;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshGridView;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.LRUHashMap;

import com.bm.library.Info;
import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class UserAllPhotosActivity extends BaseActivity
{

    // Thumbnail helpers cached per photo folder; evicted helpers are closed
    LRUHashMap<String, ThumbnailUtil> mPhotoUtils = new LRUHashMap<String, ThumbnailUtil>(4, new LRUHashMap.OnMapEvent<String, ThumbnailUtil>()
    {
        @Override
        public void onErase(ThumbnailUtil photoUtil)
        {
            photoUtil.close();
        }

        // The map's own creation hook produces nothing; getPhotoUtils handles a missing entry by
        // building the helper and putting it in the map itself.
        @Override
        public ThumbnailUtil onCreate(String photoToken)
        {
            return null;
        }
    });


    /**
     * Keys helpers by the parent directory path, so every photo in one folder shares one helper.
     * It is synchronized on the activity because the PhotoData constructor calls it from the
     * loader thread while deletion calls it on the UI thread.
     */
    private synchronized ThumbnailUtil getPhotoUtils(File photoFile)
    {
        String photoToken = photoFile.getParentFile().toString();
        ThumbnailUtil photoUtil = mPhotoUtils.get(photoToken);
        if (photoUtil != null)
            return photoUtil;
        photoUtil = new ThumbnailUtil(this, photoFile);
        mPhotoUtils.put(photoToken, photoUtil);
        return photoUtil;
    }

    /**
     * Launches the screen from an activity; the overload below does the same from a fragment,
     * using the fragment's host activity as the intent context.
     */
    public static void startActivity(Activity activity)
    {
        final Intent intent = new Intent(activity, UserAllPhotosActivity.class);
        activity.startActivity(intent);
    }

    public static void startActivity(Fragment fragment)
    {
        final Intent intent = new Intent(fragment.getActivity(), UserAllPhotosActivity.class);
        fragment.startActivity(intent);
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_userall_photos;
    }

    @Override
    protected void onDestroy()
    {
        // Setting the stop flag lets IterFolder leave the folder walk at its next check, which
        // cancel(true) alone would not do, because the walk never looks at isCancelled.
        if (mLoadTask != null && !mLoadTask.isCancelled()) {
            mLoadTask.Stop();
            mLoadTask.cancel(true);
        }
        // Clearing the map is expected to close every cached helper through onErase; it holds
        // the lock of getPhotoUtils, which the loader may still be in.
        synchronized (this) {
            mPhotoUtils.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button first tries to close the enlarged photo and finishes only if nothing was
        // open. Every item is reported as handled, so no menu item reaches the default handling.
        final int menuId = item.getItemId();
        switch (menuId) {
            case android.R.id.home:
                if (doMyBackPressed() == false) {
                    finish();
                    return true;
                }
                return true;
            default:
                return true;
        }
    }

    private void refresh_delay()
    {
        // The Handler is created on the calling thread, which here is the UI thread, so the load
        // starts after the current callback returns, for example after onCreate or after the
        // delete dialog's click handler.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                refresh_manual();
            }
        });
    }

    private void refresh()
    {
        // mLoadTask doubles as the busy flag: a pull-to-refresh during a running load is logged
        // and ignored.
        if (mLoadTask != null) {
            Log.v(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }
        mLoadTask = new GetDataTask();
        mLoadTask.execute();
    }

    private void refresh_manual()
    {
        // Repeats the busy check that refresh also makes before starting a task.
        if (mLoadTask != null) {
            Log.v(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }
        refresh();
    }

    /**
     * Fade used for the dark background behind the enlarged photo; both durations are set to 300
     * ms in onCreate.
     */
    private AlphaAnimation alphaAnimationIn = new AlphaAnimation(0f, 1f);
    private AlphaAnimation alphaAnimationOut = new AlphaAnimation(1f, 0f);
    private BottomSheetLayout bottomsheet;
    private FrameLayout wp_parent;
    private ImageView wp_background;
    TextView emptyView;
    private PhotoView mPhotoView;

    private PullToRefreshGridView mPullToRefreshGridView;

    protected void showEmptyView(boolean show)
    {
        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        bottomsheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomsheet.setPeekOnDismiss(true);

        // If the media root can't be resolved, mCurrentDir stays null, doInBackground returns an
        // empty list, and the grid shows the empty view.
        try {
            mCurrentDir = IOManager.getMediaRoot(this);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UserException e) {
            e.printStackTrace();
        }

        emptyView = (TextView) findViewById(R.id.emptyView);

        mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.wp_gridview);

        // Only a pull from the top reloads; the pull-up callback is left empty.
        mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView)
            {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView)
            {
            }
        });

        // The adapter keeps a reference to mWorkbookPhotos itself, so onPostExecute refills that
        // same list and then notifies the adapter.
        mSimpleAdapter = new ListAdapter(this, mWorkbookPhotos);
        mSimpleAdapter.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view, final PhotoView photoview, int position)
            {
                // getView stores the row's PhotoData as the cell view's tag.
                PhotoData photoData = (PhotoData) view.getTag();
                doShowMenuSheet(photoData, photoview);
            }
        });

        mPullToRefreshGridView.setAdapter(mSimpleAdapter);

        alphaAnimationIn.setDuration(300);
        alphaAnimationOut.setDuration(300);
        alphaAnimationOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // An alpha animation does not change visibility, so the background would reappear
                // once the fade ended without this line.
                wp_background.setVisibility(View.INVISIBLE);
            }
        });

        wp_parent = (FrameLayout) findViewById(R.id.wp_parent);

        wp_background = (ImageView) findViewById(R.id.wp_background);
        mPhotoView = (PhotoView) findViewById(R.id.wp_imageview);
        mPhotoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mPhotoView.enable();
        mPhotoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mLastInfo holds the grid cell's geometry. Without it there is no target to
                // shrink back to, so the tap is ignored.
                if (mLastInfo == null)
                    return;
                wp_background.startAnimation(alphaAnimationOut);
                mPhotoView.animaTo(mLastInfo, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        wp_parent.setVisibility(View.GONE);
                    }
                });
            }
        });

        // Posting the first load lets onCreate finish before the task and its progress dialog
        // start.
        refresh_delay();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        // Editor results are only passed to the superclass and do not trigger a reload of the
        // grid.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Position and size of the grid cell's photo, taken when a photo is enlarged. It is reused to
     * animate the enlarged view back; it is null until the first enlargement.
     */
    Info mLastInfo;

    /**
     * Treats the folder name as a dataset name. If the metadata knows a dataset with that name,
     * this writes the helper's current photo count and cover thumbnail into its workbook record.
     * Unknown names write nothing, and any exception is printed and swallowed.
     */
    private void doUpdatePhotoes(File photoFile)
    {
        final File folder = photoFile.getParentFile();
        if (folder == null)
            return;

        ThumbnailUtil mPhotoUtil = getPhotoUtils(photoFile);
        Bitmap mPhotoThumb = mPhotoUtil.getThumbnail();
        int nPhotos = mPhotoUtil.getThumbnails();

        final String dsName = folder.getName();

        try {
            MetaDatabase metadata = DatabaseFactory.getMetadata(this);
            String dsId = metadata.getDatasetId(dsName);
            if (dsId != null) {
                metadata.updateWorkbookPhotos(dsId, dsName, nPhotos, mPhotoThumb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before deleting. Success is judged by whether the file still exists
     * afterwards, not by forceDelete's exception, which is swallowed. A file already gone at
     * confirm time just closes the dialog.
     */
    private void doDeletePhoto(final PhotoData ph)
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.btn_confirm)
                .setMessage(R.string.wb_msg_delete_photo)
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (ph.file.exists()) {
                            try {
                                FileUtils.forceDelete(ph.file);
                            } catch (Exception e) {
                            }
                            if (ph.file.exists())
                                Toast.makeText(UserAllPhotosActivity.this, R.string.wb_err_photo_deleted, Toast.LENGTH_SHORT).show();
                            else {
                                // The thumbnail is removed from the folder's helper before
                                // doUpdatePhotoes reads the count and cover, so the metadata
                                // reflects the deletion. The grid is then reloaded.
                                ThumbnailUtil photoUtil = getPhotoUtils(ph.file);
                                photoUtil.removeThumbnail(ph.file);
                                doUpdatePhotoes(ph.file);
                                refresh_delay();
                                Toast.makeText(UserAllPhotosActivity.this, R.string.wb_msg_photo_deleted, Toast.LENGTH_SHORT).show();
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void doShowMenuSheet(final PhotoData ph, final PhotoView photoview)
    {
        // Cells flagged as actions, drawn as the camera placeholder, get no menu sheet.
        if (ph != null && ph.action == true)
            return;
        MenuSheetView menuSheetView =
                new MenuSheetView(UserAllPhotosActivity.this, MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        switch (item.getItemId()) {
                            // Ids are MENU_BTN_BASE plus 1, 2 and 3, that is 101, 102 and 103.
                            case MENU_BTN_LARGE:
                                doShowBigImage(photoview, ph.file);
                                break;
                            case MENU_BTN_DELETE:
                                doDeletePhoto(ph);
                                break;
                            case MENU_BTN_DATAREF:
                                final File photoFile = ph.file;
                                // Posted so that the sheet dismissal below runs before the editor
                                // activity is started.
                                new Handler().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        doShowDataRef(photoFile);
                                    }
                                });

                            default:
                                break;
                        }
                        if (bottomsheet.isSheetShowing()) {
                            bottomsheet.dismissSheet();
                        }
                        return true;
                    }
                });
        Menu menu = menuSheetView.getMenu();
        // The order arguments 0, 1 and 2 list the data reference entry first, then view, then
        // delete.
        menu.add(0, MENU_BTN_DATAREF, 0, R.string.wp_view_dataref).setIcon(android.R.drawable.ic_menu_rotate);
        menu.add(0, MENU_BTN_LARGE, 1, R.string.wp_view_image).setIcon(android.R.drawable.ic_menu_gallery);
        menu.add(0, MENU_BTN_DELETE, 2, R.string.wp_delete_image).setIcon(android.R.drawable.ic_menu_delete);
        menuSheetView.updateMenu();
        bottomsheet.showWithSheetView(menuSheetView);
    }

    /**
     * Resolves the photo's folder name to a dataset id, then loads the workbook record and the
     * dataset. Any missing piece returns quietly, and exceptions are printed and swallowed.
     */
    private void doShowDataRef(File photoFile)
    {
        final File folder = photoFile.getParentFile();
        final String dsName = folder.getName();

        try {
            MetaDatabase metadata = DatabaseFactory.getMetadata(this);
            String dsId = metadata.getDatasetId(dsName);
            if (dsId == null)
                return;
            final WorkbookBeans.WorkbookBean workbook = metadata.getWorkbook(dsId, dsName);
            if (workbook == null)
                return;
            DatasetBean dataset = metadata.getDataset(dsId);
            if (dataset == null)
                return;

            final String activityId = getActivityId();

            // The dataset's uiconfig JSON is parsed into the workbook definition handed to the
            // editor.
            final Workbook editwb = WorkbookFactory.fromJson(this, dataset.uiconfig);
            // Level 0 opens the top-level editor. Otherwise the sub-workbook whose name equals
            // workbook.wid is looked up, and if none matches, no editor opens.
            if (workbook.level == 0) {
                BioWorkbookEditorActivity.startActivityForResult(this, StaticConst.RequestCodeWorkbookEditor, activityId, dsId, editwb, workbook);
            } else {
                SubWorkbook subEditWb = null;
                for (SubWorkbook subwb : editwb.getSubworkbooks()) {
                    if (workbook.wid != null && workbook.wid.equals(subwb.getName())) {
                        subEditWb = subwb;
                        break;
                    }
                }
                if (subEditWb != null)
                    BioSubWorkbookEditorActivity.startActivityForResult(this, StaticConst.RequestCodeWorkbookEditor, activityId, dsId, subEditWb, workbook.pid, workbook);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records where the tapped cell sits, loads the full-size file into the overlay with Glide,
     * fades the background in, and zooms the overlay out from the cell's geometry.
     */
    private void doShowBigImage(PhotoView iv, File file)
    {
        mLastInfo = iv.getInfo();
        Glide.with(this).load(file)
                .fitCenter()
                .crossFade()
                .into(mPhotoView);
        wp_background.startAnimation(alphaAnimationIn);
        wp_background.setVisibility(View.VISIBLE);
        wp_parent.setVisibility(View.VISIBLE);
        mPhotoView.animaFrom(mLastInfo);
    }

    /**
     * Returns true when the back action was used to shrink the enlarged photo back into its cell.
     * The overlay is hidden once that animation completes.
     */
    private boolean doMyBackPressed()
    {
        if (mLastInfo != null && wp_parent.getVisibility() == View.VISIBLE) {
            wp_background.startAnimation(alphaAnimationOut);
            mPhotoView.animaTo(mLastInfo, new Runnable()
            {
                @Override
                public void run()
                {
                    wp_parent.setVisibility(View.GONE);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        if (doMyBackPressed())
            return;
        super.onBackPressed();
    }

    private ListAdapter mSimpleAdapter;
    private File mCurrentDir;

    private ArrayList<PhotoData> mWorkbookPhotos = new ArrayList<>();

    private static final int MENU_BTN_BASE = 100;
    private static final int MENU_BTN_LARGE = MENU_BTN_BASE + 1;
    private static final int MENU_BTN_DELETE = MENU_BTN_BASE + 2;
    private static final int MENU_BTN_DATAREF = MENU_BTN_BASE + 3;


    /**
     * Gives the click handler the cell view, whose tag holds the PhotoData, and the cell's
     * PhotoView, whose geometry is the start point of the zoom animation.
     */
    public interface OnClickListener
    {
        void onClick(View view, PhotoView photoview, int position);
    }

    /**
     * Grid adapter over a list shared with the activity. Row ids are simply the positions.
     */
    public class ListAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<PhotoData> mPhotoDatas;
        private OnClickListener mOnClickListener;

        public ListAdapter(Context context, ArrayList<PhotoData> photoDatas)
        {
            this.context = context;
            this.mPhotoDatas = photoDatas;
        }

        public void setOnClickListener(OnClickListener onClickListener)
        {
            mOnClickListener = onClickListener;
        }

        @Override
        public int getCount()
        {
            return mPhotoDatas.size();
        }

        @Override
        public PhotoData getItem(int position)
        {
            return mPhotoDatas.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Recycled views are fully rebound on each call, including the tag, every visibility and
         * the click listener, so no state from a previous row survives.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.griditem_photos, null);
            }

            final PhotoData photoData = getItem(position);
            view.setTag(photoData);

            final ImageView wpc_camera_icon = (ImageView) view.findViewById(R.id.wpc_camera_icon);
            final TextView wpc_camera_txt = (TextView) view.findViewById(R.id.wpc_camera_txt);
            final PhotoView wpc_photoView = (PhotoView) view.findViewById(R.id.wpc_photoview);
            final TextView wpc_photoView_txt = (TextView) view.findViewById(R.id.wpc_photoview_txt);

            // The cell's PhotoView is kept non-zoomable; zooming happens only in the overlay view.
            wpc_photoView.disenable();

            // Action rows show the camera icon and label instead of a photo and file name.
            if (photoData.action) {
                wpc_camera_icon.setVisibility(View.VISIBLE);
                wpc_camera_txt.setVisibility(View.VISIBLE);
                wpc_photoView.setVisibility(View.GONE);
                wpc_photoView_txt.setVisibility(View.GONE);
            } else {
                wpc_camera_icon.setVisibility(View.GONE);
                wpc_camera_txt.setVisibility(View.GONE);
                // A null thumbnail clears whatever bitmap a recycled view last showed.
                if (photoData.thumbnail != null) {
                    wpc_photoView.setImageBitmap(photoData.thumbnail);
                } else {
                    wpc_photoView.setImageDrawable(null);
                }
                wpc_photoView.setVisibility(View.VISIBLE);
                wpc_photoView_txt.setText(photoData.file.getName());
                wpc_photoView_txt.setVisibility(View.VISIBLE);
            }


            final View finalView = view;
            // The container id comes from another module's R class, so the grid item layout must
            // contain a view with that id.
            final RelativeLayout container = (RelativeLayout) view.findViewById(cn.brarilin.qrscaner.R.id.container);
            container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(finalView, wpc_photoView, position);
                    }
                }
            });
            return view;
        }
    }

    /**
     * Built on the loader thread. The constructor reads the modification time and asks the
     * folder's helper for the file's thumbnail, which may be null.
     */
    public class PhotoData
    {
        public File file;
        public long lastModified;
        public boolean action;
        public Bitmap thumbnail;

        public PhotoData(File file)
        {
            this.file = file;
            this.lastModified = this.file.lastModified();
            this.action = false;
            this.thumbnail = getPhotoUtils(file).getThumbnail(file);
        }
    }

    private interface OnGetFile
    {
        void call(File file);
    }

    private GetDataTask mLoadTask;

    /**
     * Loads the photo list off the UI thread. Its own stop flag, guarded by mLock, is what the
     * folder walk polls, separately from AsyncTask cancellation.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, ArrayList<PhotoData>>
    {
        private final Object mLock = new Object();
        boolean bStopped = false;

        public void Stop()
        {
            synchronized (mLock) {
                bStopped = true;
            }
        }

        private boolean Stopped()
        {
            synchronized (mLock) {
                return bStopped;
            }
        }

        /**
         * Returns 1 after a full walk, 0 for a non-directory, and -1 when stopped, given a null
         * argument, or unable to list a folder. A -1 from any subfolder aborts the whole walk. For
         * example, if a root holds a.jpg and an unreadable subfolder, a.jpg is reported only if
         * listed before that subfolder. The walk then returns -1.
         */
        int IterFolder(File folder, OnGetFile onGetFile)
        {
            if (Stopped())
                return -1;

            if (folder == null || onGetFile == null)
                return -1;
            if (!folder.isDirectory())
                return 0;
            File[] files = folder.listFiles();
            if (files == null)
                return -1;
            for (File f : files) {
                if (Stopped())
                    return -1;
                if (f.isFile())
                    onGetFile.call(f);
                else if (IterFolder(f, onGetFile) < 0)
                    return -1;
            }

            return 1;
        }

        @Override
        protected void onPreExecute()
        {
            // Paired with stopProgressDialog in onPostExecute. A cancelled task does not get
            // onPostExecute under AsyncTask's rules.
            startProgressDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoData> result)
        {
            // The label shows how many photos were found and the current time, abbreviated, for
            // example "12" with a short date and time.
            CharSequence label = DateUtils.formatDateTime(UserAllPhotosActivity.this,
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            mPullToRefreshGridView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.msg_last_update, result.size(), label));

            mWorkbookPhotos.clear();
            mWorkbookPhotos.addAll(result);
            showEmptyView(mWorkbookPhotos.size() == 0);
            mSimpleAdapter.notifyDataSetChanged();
            mPullToRefreshGridView.onRefreshComplete();
            // Clearing the task releases the busy flag, so the next refresh or pull can start a
            // new load.
            mLoadTask = null;
            stopProgressDialog();
        }

        @Override
        protected ArrayList<PhotoData> doInBackground(Integer... params)
        {
            ArrayList<PhotoData> photoFiles = new ArrayList<PhotoData>();

            // A missing or non-directory root yields an empty result rather than an error.
            if (mCurrentDir == null || !mCurrentDir.exists() || !mCurrentDir.isDirectory()) {
                return photoFiles;
            }

            Log.v(getClass().getSimpleName(), String.format(Locale.getDefault(), "Loading image files: %s", mCurrentDir.toString()));

            final String[] PHOTO_SUFFIX = {".jpeg", ".jpg"};
            // The walk's return value is ignored, so a walk stopped or failed part-way still
            // returns the photos found so far, sorted.
            IterFolder(mCurrentDir, new OnGetFile()
            {
                @Override
                public void call(File file)
                {
                    // Matching ignores case: "IMG_1.JPG" is kept, ".hidden.jpg" is skipped by the
                    // dot rule, and "x.png" matches no suffix.
                    if (file.getName().startsWith("."))
                        return;
                    if (!file.isFile())
                        return;
                    String fileName = file.getName();
                    for (String s : PHOTO_SUFFIX) {
                        if (fileName.toLowerCase().endsWith(s.toLowerCase())) {
                            photoFiles.add(new PhotoData(file));
                            return;
                        }
                    }
                }
            });

            // Newest first
            Collections.sort(photoFiles, new Comparator<PhotoData>()
            {
                @Override
                public int compare(PhotoData lhs, PhotoData rhs)
                {
                    // Comparing rhs to lhs reverses the order: files modified at 2000 and 1000
                    // come out as 2000, then 1000.
                    return Long.compare(rhs.lastModified, lhs.lastModified);
                }
            });

            Log.v(GetDataTask.class.getSimpleName(), String.format(Locale.getDefault(), "%d files loaded", photoFiles.size()));
            return photoFiles;
        }
    }

}
