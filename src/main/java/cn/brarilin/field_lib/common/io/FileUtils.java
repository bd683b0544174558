package cn.brarilin.field_lib.common.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File operations in the commons-io manner, except that forceDelete takes a missing path as
 * already deleted.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes a file, or a directory with everything in it. A path that does not exist is not an
     * error (IOManager.RemoveWorkbookFiles calls this on the media folder of records that never
     * had media); a path that cannot be deleted throws IOException.
     */
    public static void forceDelete(File file) throws IOException {
        if (!file.exists())
            return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null)
                throw new IOException("Unable to list directory " + file);
            for (File child : children) {
                forceDelete(child);
            }
        }
        if (!file.delete() && file.exists())
            throw new IOException("Unable to delete " + file);
    }

    /**
     * Creates an empty file when missing, else sets its modification time to now.
     */
    public static void touch(File file) throws IOException {
        if (!file.exists()) {
            new FileOutputStream(file).close();
        }
        if (!file.setLastModified(System.currentTimeMillis()))
            throw new IOException("Unable to set the last modification time of " + file);
    }
}
