package cn.brarilin.field_lib.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap conversions for icons and thumbnails. A null bitmap in gives null out.
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * PNG bytes of the bitmap.
     */
    public static byte[] bitmapToByte(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Null for null or empty bytes, or bytes that do not decode.
     */
    public static Bitmap byteToBitmap(byte[] data) {
        if (data == null || data.length == 0)
            return null;
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap scaleImage(Bitmap bitmap, float scaleWidth, float scaleHeight) {
        if (bitmap == null)
            return null;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scaleImageTo(Bitmap bitmap, int width, int height) {
        if (bitmap == null)
            return null;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The centred square of the bitmap, always as a new bitmap: callers recycle the input.
     */
    public static Bitmap cropImageBox(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int size = Math.min(w, h);
        Bitmap ret = Bitmap.createBitmap(bitmap, (w - size) / 2, (h - size) / 2, size, size);
        // createBitmap hands back the input itself for a full-size crop of an immutable bitmap.
        if (ret == bitmap) {
            Bitmap.Config config = bitmap.getConfig();
            ret = bitmap.copy(config != null ? config : Bitmap.Config.ARGB_8888, false);
        }
        return ret;
    }

    /**
     * The bitmap scaled to width x height; the input is recycled when needRecycle is set.
     */
    public static Bitmap createBitmapThumbnail(Bitmap bitmap, boolean needRecycle, int width, int height) {
        if (bitmap == null)
            return null;
        Bitmap ret = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (needRecycle && ret != bitmap)
            bitmap.recycle();
        return ret;
    }
}
