package cn.brarilin.field_lib.common.utils;

import android.os.Environment;

/**
 * The external storage ("SD card") the app keeps its files on.
 */
public final class SdCardUtil {

    private SdCardUtil() {
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getNormalSDCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
