/*
 * Reads a SQLite file of 10 km grid cells, each stored as four corner points x0..x3 and y0..y3,
 * and returns them as Grid10Km objects. One query lists every grid linked to a county through the
 * counties_grids table. The other finds the single grid that contains a longitude/latitude point.
 * It does this in two stages: an SQL bounding-box filter first, then Grid10Km.contains on each
 * candidate. Errors are printed, and the caller gets an empty list or null instead of an
 * exception.
 */
package cn.brarilin.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brarilin.components.maploc.Grid10Km;
import cn.brarilin.field_lib.common.android.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GridDatabase extends SQLiteOpenHelper {
    public static final int database_version = 1;
    protected Context context;

    public GridDatabase(Context context, String gridFile) {
        // The full grid file path serves as the database name; onCreate and onUpgrade are empty,
        // so the file must already hold the grids and counties_grids tables.
        super(context, gridFile, null, database_version);
        this.context = context;
        Log.v(getClass().getSimpleName(), "gridfile", gridFile);
    }

    public void onCreate(SQLiteDatabase db) {

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int nowVersion) {

    }

    /**
     * Joins counties_grids to grids on gridid = code and builds one Grid10Km per matching row. The
     * list is empty when nothing matches or when the query fails.
     */
    public List<Grid10Km> findGridsByCountyId(String countyId) {
        List<Grid10Km> resultGrids = new ArrayList<>();
        final String sql = "select a.*, b.* from counties_grids as a inner join grids as b on a.gridid = b.code where a.countyid = ?";

        Log.v(getClass().getSimpleName(), sql, countyId);
        SQLiteDatabase dbRead = getReadableDatabase();
        try {
            Cursor cursor = dbRead.rawQuery(sql, new String[] { countyId });
            // On an empty cursor isAfterLast is already true after moveToFirst, so no rows are
            // read.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double x0 = cursor.getDouble(cursor.getColumnIndex("x0"));
                double x1 = cursor.getDouble(cursor.getColumnIndex("x1"));
                double x2 = cursor.getDouble(cursor.getColumnIndex("x2"));
                double x3 = cursor.getDouble(cursor.getColumnIndex("x3"));
                double y0 = cursor.getDouble(cursor.getColumnIndex("y0"));
                double y1 = cursor.getDouble(cursor.getColumnIndex("y1"));
                double y2 = cursor.getDouble(cursor.getColumnIndex("y2"));
                double y3 = cursor.getDouble(cursor.getColumnIndex("y3"));

                String code = cursor.getString(cursor.getColumnIndex("code"));
                Grid10Km grid = new Grid10Km(code, x0, y0, x1, y1, x2, y2, x3, y3);
                resultGrids.add(grid);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultGrids;
    }

    /**
     * 先按外接矩形筛选候选网格，再逐个判断点是否落在网格内
     */
    public Grid10Km findGridByPoint(double longitude, double latitude) {
        Grid10Km resultGrid = null;
        // SQLite's multi-argument min() and max() give each cell's bounding box. A cell is a
        // candidate when its box contains the point, borders included.
        final String sql = "select * from grids where (min(x0, x1, x2, x3) <= %s) and (max(x0, x1, x2, x3) >= %s) and (min(y0, y1, y2, y3) <= %s) and (max(y0, y1, y2, y3) >= %s)";

        // Make point compare into standard float
        String s_longitude = String.valueOf(longitude);
        String s_latitude = String.valueOf(latitude);
        // Both values are already strings from String.valueOf, so the default locale cannot change
        // the decimal separator. For example, longitude 116.4 and latitude 39.9 produce "min(x0,
        // x1, x2, x3) <= 116.4 and max(...) >= 116.4" and the same pair of tests for y with 39.9.
        String sql_new = String.format(Locale.getDefault(), sql, s_longitude, s_longitude, s_latitude, s_latitude);

        Log.v(getClass().getSimpleName(), sql_new);
        SQLiteDatabase dbRead = getReadableDatabase();
        try {
            Cursor cursor = dbRead.rawQuery(sql_new, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double x0 = cursor.getDouble(cursor.getColumnIndex("x0"));
                double x1 = cursor.getDouble(cursor.getColumnIndex("x1"));
                double x2 = cursor.getDouble(cursor.getColumnIndex("x2"));
                double x3 = cursor.getDouble(cursor.getColumnIndex("x3"));
                double y0 = cursor.getDouble(cursor.getColumnIndex("y0"));
                double y1 = cursor.getDouble(cursor.getColumnIndex("y1"));
                double y2 = cursor.getDouble(cursor.getColumnIndex("y2"));
                double y3 = cursor.getDouble(cursor.getColumnIndex("y3"));
                String code = cursor.getString(cursor.getColumnIndex("code"));
                Grid10Km grid = new Grid10Km(code, x0, y0, x1, y1, x2, y2, x3, y3);
                // A point can fall inside a cell's bounding box without lying inside the cell's
                // four-corner shape, so each candidate is tested exactly. The first cell that
                // passes is returned.
                if (grid.contains(longitude, latitude)) {
                    resultGrid = grid;
                    // Breaking out still reaches cursor.close() below; if no candidate passes, the
                    // method returns null.
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultGrid;
    }
}
