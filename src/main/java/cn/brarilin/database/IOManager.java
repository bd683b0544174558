/*
 * Works out where the app's databases, media and export files live on external storage, and moves
 * older files into that layout. Every path starts from getRoot. It reads the SD card path and uses
 * a "fielddata/v1" or "fielddata/v2" folder chosen by GlobalConf. If storage is missing or that
 * folder cannot be made, it shows a toast and throws IOException. Shared databases go under
 * root/extra, and per-user files go under a folder named by the stored "uid". getRoot also stores
 * the SD card path that RmDirEmpty uses as its stop point, so a path call should run before any
 * pruning.
 */
package cn.brarilin.database;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.common.io.FileUtils;
import cn.brarilin.field_lib.common.utils.SdCardUtil;
import cn.brarilin.fielddata.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class IOManager {
    /**
     * Set by each getRoot call to the current SD card path. RmDirEmpty stops climbing at a
     * directory equal to it, and until getRoot runs it is "/".
     */
    private static String SDCardPath = "/";


    /**
     * Does nothing if the target already exists. Otherwise it looks for a file with the same name
     * directly in the app root and renames it to the target. For example, root/.china.db moves to
     * root/extra/.china.db. The target File is returned whether or not a source was found.
     */
    private static File migrate(Context context, File file) throws IOException {
        if (file.exists()) {
            return file;
        }

        File rootFile = getRoot(context);
        File srcFile = new File(rootFile, file.getName());
        if (srcFile.exists()) {
            srcFile.renameTo(file);
        }

        return file;
    }

    /**
     * Moves each shared database and its .txt, -wal, -shm and -journal companions from the app
     * root into root/extra. getExtraFile creates extra first, and each file that is missing from
     * the root is simply skipped.
     */
    public static void MakeExtraMigrates(Context context) throws IOException, UserException {
        migrate(context, IOManager.getExtraFile(context, ".colchina.db.txt"));
        migrate(context, IOManager.getExtraFile(context, ".colchina.db-wal"));
        migrate(context, IOManager.getExtraFile(context, ".colchina.db-shm"));
        migrate(context, IOManager.getExtraFile(context, ".colchina.db-journal"));
        migrate(context, IOManager.getExtraFile(context, ".colchina.db"));

        migrate(context, IOManager.getExtraFile(context, ".grid10km.db.txt"));
        migrate(context, IOManager.getExtraFile(context, ".grid10km.db-wal"));
        migrate(context, IOManager.getExtraFile(context, ".grid10km.db-shm"));
        migrate(context, IOManager.getExtraFile(context, ".grid10km.db-journal"));
        migrate(context, IOManager.getExtraFile(context, ".grid10km.db"));

        migrate(context, IOManager.getExtraFile(context, ".china.db.txt"));
        migrate(context, IOManager.getExtraFile(context, ".china.db-wal"));
        migrate(context, IOManager.getExtraFile(context, ".china.db-shm"));
        migrate(context, IOManager.getExtraFile(context, ".china.db-journal"));
        migrate(context, IOManager.getExtraFile(context, ".china.db"));
    }

    /**
     * Moves the trace database and its companions from the app root into the user's uid folder. It
     * throws UserException before any move when no uid is stored.
     */
    public static void MakeUserMigrates(Context context) throws IOException, UserException {
        migrate(context, IOManager.getUserFile(context, ".trace.db-wal"));
        migrate(context, IOManager.getUserFile(context, ".trace.db-shm"));
        migrate(context, IOManager.getUserFile(context, ".trace.db-journal"));
        migrate(context, IOManager.getUserFile(context, ".trace.db"));
    }

    public static File getSpeciesPath(Context context) throws IOException {
        return getExtraFile(context, ".colchina.db");
    }

    public static File getGrid10KmPath(Context context) throws IOException {
        return getExtraFile(context, ".grid10km.db");
    }

    public static File getChinaPath(Context context) throws IOException {
        return getExtraFile(context, ".china.db");
    }

    public static File getTracePath(Context context) throws IOException, UserException {
        return getUserFile(context, ".trace.db");
    }

    public static File getMetaPath(Context context) throws IOException, UserException {
        return getUserFile(context, "meta.db");
    }

    /**
     * Resolves a name inside the user's folder without creating that folder or the file.
     */
    private static File getUserFile(Context context, String file) throws IOException, UserException {
        File root = getPersonalRoot(context);
        return new File(root, file);
    }

    /**
     * Creates root/extra on demand, then returns the named file inside it without creating the
     * file.
     */
    public static File getExtraFile(Context context, String file) throws IOException {
        File root = getRoot(context);
        File extra = new File(root, "extra");
        if (!extra.exists()) extra.mkdirs();

        return new File(extra, file);
    }

    /**
     * Both failure paths show a toast before throwing, so callers get a message shown to the user
     * as well as the exception.
     */
    private static File getRoot(Context context) throws IOException {
        SDCardPath = SdCardUtil.getNormalSDCardPath();
        if (TextUtils.isEmpty(SDCardPath)) {
            Toast toast = Toast.makeText(context, R.string.error_null_sdcard, Toast.LENGTH_SHORT);
            toast.show();
            throw new IOException();
        }
        // "v2" is used when GlobalConf.isIozs() is true and "v1" otherwise, so the two modes keep
        // separate file trees.
        String method = GlobalConf.isIozs() ? "v2" : "v1";
        File appRoot = new File(SDCardPath, "fielddata/" + method);
        if (!appRoot.exists()) appRoot.mkdirs();

        // mkdirs reports failure only through its return value, so existence is checked again and
        // a failure becomes an IOException.
        if (!appRoot.exists()) {
            Toast toast = Toast.makeText(context, R.string.error_write_file, Toast.LENGTH_SHORT);
            toast.show();
            throw new IOException();
        }

        return appRoot;
    }

    /**
     * Reads the stored uid. An empty or missing uid throws UserException, and the uid folder
     * itself is not created here.
     */
    private static File getPersonalRoot(Context context) throws UserException, IOException {
        File root = getRoot(context);

        String uid = UserStoreUtil.readSetting(context, "uid", "");
        if(TextUtils.isEmpty(uid)) {
            throw new UserException();
        }
        root = new File(root, uid);

        return root;
    }

    /**
     * Spreads media over two levels keyed by the first and second characters of the name. For
     * example, "ab12" maps to uid/data/a/b/ab12. A name shorter than two characters makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public static File getMediaPath(Context context, String name) throws IOException, UserException {
        File personal = getPersonalRoot(context);
        File mediaPath = new File(personal, "data/" + name.substring(0, 1) + "/" + name.substring(1, 2) + "/"  + name);

        return mediaPath;
    }

    public synchronized static void WriteLog(Context context, String content) {}

    public static File getMediaRoot(Context context) throws IOException, UserException {
        File personal = getPersonalRoot(context);
        File mediaRoot = new File(personal, "data");
        if (!mediaRoot.exists()) mediaRoot.mkdirs();

        return mediaRoot;
    }

    /**
     * Returns null when the media folder is absent. Otherwise it lists the entries whose names do
     * not start with a dot, so hidden files are left out.
     */
    public static File[] getMediaFiles(Context context, String name) throws IOException, UserException {
        File path = getMediaPath(context, name);
        if (!path.exists()) return null;

        return path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.getName().startsWith(".");
            }
        });
    }

    /**
     * Creates uid/export on demand. Like getRoot, it re-checks existence because mkdirs can fail
     * without throwing.
     */
    public static File getExportPath(Context context) throws IOException, UserException {
        File personal = getPersonalRoot(context);
        File exportRoot = new File(personal, "export");
        if (!exportRoot.exists()) exportRoot.mkdirs();

        if (!exportRoot.exists()) {
            Toast toast = Toast.makeText(context, R.string.error_write_file, Toast.LENGTH_SHORT);
            toast.show();
            throw new IOException();
        }

        return exportRoot;
    }

    /**
     * Starting at the parent of p, deletes each empty directory and moves up. It stops at the
     * first non-empty directory, at a path equal to SDCardPath ignoring case, at a missing
     * directory or at the top of the tree. A null listing counts as empty.
     */
    private static void RmDirEmpty(File p) throws IOException {
        // empty / skipped
		if (p == null) return;

        // find parent directory
        p = p.getParentFile();

        // reach mount root
        while (p != null && !SDCardPath.equalsIgnoreCase(p.toString()) && p.exists()) {
            // remove empty
            String[] list = p.list();
            if (list == null || list.length == 0) {
                FileUtils.forceDelete(p);
            } else break;

            // back to parent
            p = p.getParentFile();
        }
    }

    /**
     * Deletes the media folder for guid, then prunes empty parents such as data/a/b. An
     * IOException from those two steps shows a toast instead of propagating, but failures from
     * getMediaPath still reach the caller.
     */
    public static void RemoveWorkbookFiles(Context context, String guid) throws IOException, UserException {
        File path = getMediaPath(context, guid);

        try {
            FileUtils.forceDelete(path);
            RmDirEmpty(path);
        } catch (IOException e) {
            Toast.makeText(context, R.string.error_remove_files, Toast.LENGTH_SHORT).show();
        }
    }
}
