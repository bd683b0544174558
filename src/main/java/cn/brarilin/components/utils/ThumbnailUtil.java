/*
 * Supplies 256-pixel thumbnails for the photos and videos of one directory. It looks first in the
 * shared DataCaches.cached_thumbnails map, then in a ThumbnailDatabase file named .thumb.db inside
 * that directory, and finally builds one from the file itself. Built thumbnails are stored in both
 * places, keyed by full path in the memory cache and by file name in the database. The database is
 * opened on first use and is released by close; a later call opens it again.
 */
package cn.brarilin.components.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import cn.brarilin.database.ThumbnailDatabase;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.io.IOUtils;
import cn.brarilin.field_lib.common.utils.BitmapUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;

public class ThumbnailUtil {
    private File mCurrentDir;
    private Context context;

    /**
     * Given a file, the thumbnails belong to its parent directory. A null dir leaves the directory
     * and context unset, and the count and both getThumbnail methods then return 0 or null.
     */
    public ThumbnailUtil(Context context, File dir) {
        if (dir == null)
            return;
        if (dir.isFile()) {
            mCurrentDir = dir.getParentFile();
        } else {
            mCurrentDir = dir;
        }
        this.context = context;
    }

    private ThumbnailDatabase mThumbnailDatabase;

    private synchronized ThumbnailDatabase getThumbnailDatabase() {
        if (mThumbnailDatabase != null)
            return mThumbnailDatabase;
        mThumbnailDatabase = new ThumbnailDatabase(context,
                new File(mCurrentDir, ".thumb.db").toString());
        return mThumbnailDatabase;
    }

    public void close() {
        if (mThumbnailDatabase != null)
            mThumbnailDatabase.close();
        mThumbnailDatabase = null;
    }

    /**
     * Only the lookup for a single file passes create as true, so only that lookup may create the
     * directory before the database file is opened in it.
     */
    private boolean checkDatabase(boolean create) {
        if (mCurrentDir == null)
            return false;
        if (create && !mCurrentDir.exists()) mCurrentDir.mkdirs();
        return mCurrentDir.exists();
    }

    /**
     * Takes ownership of orgBitmap and recycles it, so the caller must not use it afterwards. A
     * 1024 by 768 image is first scaled by 256 / 1024 = 0.25 to 256 by 192, then cropped and made
     * into the thumbnail. Any exception returns null.
     */
    private Bitmap buildThumbnail(Bitmap orgBitmap, String name, String key) {
        ThumbnailDatabase tdb = getThumbnailDatabase();
        try {
            Bitmap bp1;
            int maxLen = orgBitmap.getWidth();
            int tmpLen = orgBitmap.getHeight();
            if (maxLen < tmpLen)
                maxLen = tmpLen;
            if (maxLen > 256) {
                float scale = 256.0f / maxLen;
                bp1 = BitmapUtil.scaleImage(orgBitmap, scale, scale);
                orgBitmap.recycle();
                orgBitmap = bp1;
            }
            bp1 = BitmapUtil.cropImageBox(orgBitmap);
            orgBitmap.recycle();
            Bitmap ret = BitmapUtil.createBitmapThumbnail(bp1,
                    false, 256, 256);
            byte[] data = BitmapUtil.bitmapToByte(ret);
            tdb.saveThumbnail(name, data);
            DataCaches.cached_thumbnails.put(key, ret);
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts the photos (non-hidden .jpg and .jpeg files) in the directory: the database also
     * holds the thumbnails of the directory's videos.
     */
    public int getThumbnails() {
        if (!checkDatabase(false))
            return 0;
        File[] photos = mCurrentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName().toLowerCase();
                return file.isFile() && !name.startsWith(".")
                        && (name.endsWith(".jpg") || name.endsWith(".jpeg"));
            }
        });
        return photos == null ? 0 : photos.length;
    }

    public Bitmap getThumbnail() {
        if (!checkDatabase(false))
            return null;
        // Reads the database entry stored for the directory itself rather than for a file name;
        // data that fails to decode gives null.
        byte[] data = getThumbnailDatabase().getThumbnail(mCurrentDir);
        if (data != null) {
            try {
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public void removeThumbnail(File item) {
        ThumbnailDatabase tdb = getThumbnailDatabase();
        String name = item.getName();
        tdb.removeThumbnail(name);
    }

    /**
     * Read thumbnail image
     */
    public Bitmap getThumbnail(File img) {
        if (!checkDatabase(true))
            return null;
        if (img == null || !img.exists())
            return null;
        String akey = img.toString();
        // The memory cache is keyed by the full path, so equal file names in different directories
        // do not collide there.
        if (DataCaches.cached_thumbnails.containsKey(akey)) {
            Log.v(getClass().getSimpleName(), "load thumbnails from cache", akey);
            return DataCaches.cached_thumbnails.get(akey);
        }
        ThumbnailDatabase tdb = getThumbnailDatabase();
        String name = img.getName();
        Bitmap bitmap = null;
        byte[] data = tdb.getThumbnail(mCurrentDir, name);
        if (data != null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                DataCaches.cached_thumbnails.put(akey, bitmap);
                return bitmap;
            } catch (Exception e) {
                // An entry that fails to decode is deleted, so the thumbnail is rebuilt from the
                // file below.
                removeThumbnail(img);
            }
        }
        // These suffix tests are case-sensitive, so a name ending in .JPG is not built here, and
        // files with any other suffix give null.
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            Log.v(getClass().getSimpleName(), "Make thumbnail", name);
            try {
                FileInputStream fs = new FileInputStream(img);
                data = IOUtils.toByteArray(fs);
                IOUtils.closeQuietly(fs);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (name.endsWith(".mp4")) {
            Log.v(getClass().getSimpleName(), "Make thumbnail", name);
            bitmap = ThumbnailUtils.createVideoThumbnail(img.getAbsolutePath(), 2);
        }
        if (bitmap == null)
            return null;
        return buildThumbnail(bitmap, name, akey);
    }

}
