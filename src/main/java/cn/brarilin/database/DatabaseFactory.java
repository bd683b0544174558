/*
 * Lazily opens and caches one static helper for each of five database files, so every caller
 * shares the same instance. A getter returns the cached object if one exists and otherwise builds
 * it from the file path that IOManager supplies. The grid, district and species getters check that
 * the file exists, show a Toast and return null when it does not. The metadata and trace getters
 * open their path without checking. reset() closes every cached helper and clears it, so the next
 * getter call opens a fresh one.
 */
package cn.brarilin.database;

import android.content.Context;
import android.widget.Toast;

import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.exceptions.MetaException;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.fielddata.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DatabaseFactory {

    /**
     * Each field is set to null after close() so the matching getter builds a new instance instead
     * of returning a closed helper.
     */
    public static void reset() {
        if (metadata != null) {
            metadata.close();
            metadata = null;
        }
        if (griddata != null) {
            griddata.close();
            griddata = null;
        }
        if (distdata != null) {
            distdata.close();
            distdata = null;
        }
        if (speciesdata != null) {
            speciesdata.close();
            speciesdata = null;
        }
        if (tracedata != null) {
            tracedata.close();
            tracedata = null;
        }
    }

    /**
     * Metadata first removes the workbook records and returns the affected workbook names. Each
     * workbook's files are then deleted one by one, and a failure there is only logged so the
     * other workbooks are still handled. The result is true whenever the name list was non-null,
     * even if some file deletions failed.
     */
    public static boolean removeWorkbook(Context context, String entity, WorkbookBeans.WorkbookBean presetbean)
            throws UserException, IOException, MetaException {
        List<String> workbookNames = DatabaseFactory.getMetadata(context).removeWorkbook(entity, presetbean);
        if (workbookNames != null) {
            for (String name : workbookNames) {
                try {
                    IOManager.RemoveWorkbookFiles(context, name);
                } catch (IOException | UserException e) {
                    e.printStackTrace();
                }
            }
        }
        return (workbookNames != null);
    }

    private static MetaDatabase metadata;


    /**
     * 获取元数据数据库，不检查文件是否存在
     */
    public static MetaDatabase getMetadata(Context context) throws IOException, UserException {
        // Every call after the first returns the same instance, whatever Context is passed in.
        if (metadata != null) return metadata;
        File meta = IOManager.getMetaPath(context);
        metadata = new MetaDatabase(context, meta.toString());
        return metadata;
    }

    private static GridDatabase griddata;

    public static GridDatabase getGriddata(Context context) throws IOException {
        if (griddata != null) return griddata;
        File gridfile = IOManager.getGrid10KmPath(context);
        // A missing file is not cached as null, so a later call checks again and succeeds once the
        // file appears. The Toast needs a thread with a Looper.
        if (!gridfile.exists()) {
            Toast.makeText(context, R.string.error_miss_grid10km, Toast.LENGTH_SHORT).show();
            return null;
        }
        griddata = new GridDatabase(context, gridfile.toString());
        return griddata;
    }

    private static DistrictDatabase distdata;

    public static DistrictDatabase getDistdata(Context context) throws IOException {
        if (distdata != null) return distdata;
        File distfile = IOManager.getChinaPath(context);
        if (!distfile.exists()) {
            Toast.makeText(context, R.string.error_miss_china, Toast.LENGTH_SHORT).show();
            return null;
        }
        distdata = new DistrictDatabase(context, distfile.toString());
        return distdata;
    }

    private static SpeciesDatabase speciesdata;

    public static SpeciesDatabase getSpeciesData(Context context) throws IOException {
        if (speciesdata != null) return speciesdata;
        File speciesfile = IOManager.getSpeciesPath(context);
        // Same pattern as the grid and district getters, with the existence check written the
        // other way round.
        if (speciesfile.exists()) {
            speciesdata = new SpeciesDatabase(context, speciesfile.toString());
        } else {
            Toast.makeText(context, R.string.error_miss_colchina, Toast.LENGTH_SHORT).show();
            return null;
        }
        return speciesdata;
    }

    private static TraceDatabase tracedata;

    public static TraceDatabase getTraceData(Context context) throws IOException, UserException {
        if (tracedata != null) return tracedata;
        File tracefile = IOManager.getTracePath(context);
        // Like getMetadata, this does not check that the file exists before opening the helper.
        tracedata = new TraceDatabase(context, tracefile.toString());
        return tracedata;
    }
}
