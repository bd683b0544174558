/*
 * Reads an existing China administrative-area SQLite file: the center point of a county, and the
 * lists of provinces, of cities in a province and of counties in a city. onCreate and onUpgrade
 * are empty, so the helper never creates or changes the schema. The three list loaders share one
 * static cache keyed by "provinces" or by the parent code, so a repeated lookup skips the query.
 * Query errors are printed and produce null or an empty or partial list, and a failed query is not
 * cached.
 */
package cn.brarilin.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.survey.FixedLinkedHashMap;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;

public class DistrictDatabase extends SQLiteOpenHelper {

    public static final int database_version = 1;
    protected Context context;

    public DistrictDatabase(Context context, String dataFile) {
        // Passes the full file path as the database name with version 1, so the helper opens that
        // file instead of one in the app's default database folder.
        super(context, dataFile, null, database_version);
        this.context = context;
    }

    public void onCreate(SQLiteDatabase db) {

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int nowVersion) {

    }

    /**
     * Returns null when the county code has no row or the query throws; only the first matching
     * row is used.
     */
    public LatLng findCenterByCountyId(String countyId) {
        LatLng result = null;
        final String sql = "select center_lng, center_lat from shp_cn_counties where cocode=?";
        Log.v(getClass().getSimpleName(), sql, countyId);
        SQLiteDatabase dbRead = getReadableDatabase();
        try {
            Cursor cursor = dbRead.rawQuery(sql, new String[] { countyId });
            if (cursor.moveToFirst()) {
                double x = cursor.getDouble(cursor.getColumnIndex("center_lng"));
                double y = cursor.getDouble(cursor.getColumnIndex("center_lat"));
                // LatLng takes latitude first, so the stored center_lat (y) goes before center_lng
                // (x).
                result = new LatLng(y, x);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * One code/title pair in a list. The constructor never sets index, so it stays 0 unless a
     * caller assigns it.
     */
    public static class AliasData {

        public AliasData(String code, String title) {
            this.code = code;
            this.title = title;
        }

        public int index;
        public String code;
        public String title;
    }

    /**
     * Static, so it is shared by every DistrictDatabase instance and survives
     * DatabaseFactory.reset(). Keys are bare strings with no level prefix: a province code passed
     * to load_city and a city code passed to load_cout live in the same map.
     */
    private static FixedLinkedHashMap<String, ArrayList<AliasData>> cached_data =
            new FixedLinkedHashMap<>(128);

    public ArrayList<AliasData> load_prov() {
        // The cached list object itself is returned, so a caller that modifies it also changes
        // what later callers receive.
        if (cached_data.containsKey("provinces")) {
            return cached_data.get("provinces");
        }
        ArrayList<AliasData> result = new ArrayList<>();
        SQLiteDatabase dbRead = getReadableDatabase();
        try {
            Cursor cursor = dbRead.rawQuery("select prcode, prshname from shp_cn_province order by id asc", null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned and cached.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String code = cursor.getString(0);
                String title = cursor.getString(1);
                result.add(new AliasData(code, title));
                cursor.moveToNext();
            }
            cursor.close();
            // The put is reached only after the whole loop succeeds; if an exception occurs, the
            // partial list is returned but not cached.
            cached_data.put("provinces", result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Takes a province code and lists that province's cities ordered by id, caching the list under
     * the province code.
     */
    public ArrayList<AliasData> load_city(String code) {
        if (cached_data.containsKey(code)) {
            return cached_data.get(code);
        }
        ArrayList<AliasData> result = new ArrayList<>();
        SQLiteDatabase dbRead = getReadableDatabase();
        try {
            Cursor cursor = dbRead.rawQuery("select cicode, cishname from shp_cn_cities where prcode = ? order by id asc", new String[] { code });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String rcode = cursor.getString(0);
                String title = cursor.getString(1);
                result.add(new AliasData(rcode, title));
                cursor.moveToNext();
            }
            cursor.close();
            cached_data.put(code, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Takes a city code and lists that city's counties ordered by id, caching the list under the
     * city code.
     */
    public ArrayList<AliasData> load_cout(String code) {
        if (cached_data.containsKey(code)) {
            return cached_data.get(code);
        }
        ArrayList<AliasData> result = new ArrayList<>();
        SQLiteDatabase dbRead = getReadableDatabase();
        try {
            Cursor cursor = dbRead.rawQuery("select cocode, coshname from shp_cn_counties where cicode = ? order by id asc", new String[] { code });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String rcode = cursor.getString(0);
                String title = cursor.getString(1);
                result.add(new AliasData(rcode, title));
                cursor.moveToNext();
            }
            cursor.close();
            cached_data.put(code, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
