/*
 * Stores recorded tracks in SQLite and exports them as GeoJSON or KML. Tracks live in two tables
 * joined by a string key: one row per track in records, holding a running distance, a point count
 * and the first and last times, plus one row per fix in points. insertTracePoint is the write
 * path, and it keeps the summary row in step with the appended points. The read methods rebuild
 * PathRecord objects or AMapLocation lists from the tables, and PathRecords holds the paging state
 * that getTraceRecords(total, offset) fills one page at a time. Both exporters read each track's
 * points in id order, which is insertion order.
 */
package cn.brarilin.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.LocationManager;
import android.text.TextUtils;

import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.survey.Utils;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TraceDatabase extends SQLiteOpenHelper {
    /**
     * Called by ExportAsKML after each placemark is written, with a zero-based index that counts
     * placemarks; returning false stops the export, and the method then returns false.
     */
    public interface OnExportEvent { boolean call(int index); };
    /**
     * Accumulates pages of track rows; total is -1 while the overall row count is unknown, and
     * otherwise holds the count that getTraceRecords(total, offset) stored.
     */
    public static class PathRecords {
        /**
         * Static and mutable, so every PathRecords and every paged query shares this one page
         * size; it becomes the LIMIT of getTraceRecords(total, offset).
         */
        public static int PageSize = 15;
        public int total = -1;
        public ArrayList<PathRecord> items = new ArrayList<>();

        public PathRecords() {
        }

        public void add(PathRecord item) {
            items.add(item);
        }

        public void reset() {
            total = -1;
            items.clear();
        }

        public boolean is_empty() {
            // A total of -1 (unknown) also counts as empty here, even if items already holds rows.
            return total <= 0;
        }

        /**
         * Merges a freshly fetched page into this accumulator. The total is adopted only while
         * this one is still unknown, so later pages cannot overwrite it, and items are always
         * appended.
         */
        public void assign(PathRecords that) {
            if (total == -1) {
                total = that.total;
            }
            this.items.addAll(that.items);
        }

        /**
         * With total = 32 and PageSize = 15, the first two pages give 30 items, so this returns
         * true; after the third page there are 32 items and it returns false. An unknown total
         * (-1) always reports more, so the first page gets loaded.
         */
        public boolean has_more() {
            if (total == -1) {
                return true;
            }
            if (total == 0) {
                return false;
            }
            // Compares only sizes, so the total must come from the same count that the pages are
            // drawn from.
            return items.size() != total;
        }
    }
    /**
     * Plain row copy of the records table. distance is the running sum of straight-line legs from
     * insertTracePoint. ctime and etime are the times of the first and latest fix, and Date reads
     * them as milliseconds.
     */
    public static class PathRecord {
        public int id;
        public String title;
        public String key;
        public float distance;
        public long points;
        public long ctime;
        public long etime;
    }
    /**
     * Builds one GeoJSON Feature string for the track with this key, or returns null if the record
     * row is missing or its query throws. Properties carry the raw ctime and etime numbers, and
     * the geometry is a LineString of the track's points.
     */
    public String ExportAsFeature(String key) throws JSONException {
        PathRecord item = null;

        String sql = "select * from records where key = ? limit 1";
        Log.v(getClass().getSimpleName(), sql, key);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[] { key });
            if (cursor.moveToFirst()) {
                item = new PathRecord();
                item.id = cursor.getInt(cursor.getColumnIndex("id"));
                item.title = cursor.getString(cursor.getColumnIndex("title"));
                item.key = cursor.getString(cursor.getColumnIndex("key"));
                item.distance = cursor.getFloat(cursor.getColumnIndex("distance"));
                item.points = cursor.getLong(cursor.getColumnIndex("points"));
                item.ctime = cursor.getLong(cursor.getColumnIndex("ctime"));
                item.etime = cursor.getLong(cursor.getColumnIndex("etime"));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops before any JSON is built, so a missing track gives null rather than a Feature with
        // no coordinates.
        if (null == item) {
            return null;
        }

        JSONObject feature = new JSONObject();
        feature.put("type", "Feature");
        JSONObject props = new JSONObject();
        // An empty or null title is exported under the name "Empty", the same placeholder that
        // ExportAsKML uses.
        String name = TextUtils.isEmpty(item.title) ? "Empty" : item.title;
        props.put("id", item.id);
        props.put("Name", name);
        props.put("key", item.key);
        props.put("distance", item.distance);
        props.put("ctime", item.ctime);
        props.put("etime", item.etime);
        feature.put("properties", props);
        JSONObject points = new JSONObject();
        points.put("type", "LineString");
        JSONArray coordinates = new JSONArray();

        // Ascending id keeps the points in insertion order, so the LineString follows the path as
        // it was recorded.
        sql = "select * from points where key = ? order by id asc";
        Log.v(getClass().getSimpleName(), sql, key);
        try {
            Cursor cursor = db.rawQuery(sql, new String[] { key });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
                double lat = cursor.getDouble(cursor.getColumnIndex("lat"));

                JSONArray coord = new JSONArray();
                // GeoJSON orders positions longitude first and latitude second, which is the
                // reverse of the table's lat/lng naming.
                coord.put(lng); coord.put(lat);
                coordinates.put(coord);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            // A failure while reading points is only logged, so the Feature is still returned,
            // holding whatever coordinates were read before the failure.
            e.printStackTrace();
        }
        points.put("coordinates", coordinates);
        feature.put("geometry", points);
        return feature.toString();
    }
    /**
     * Writes a KML coordinates body for one track: "lng,lat" tuples separated by single spaces.
     * Every tuple is collected before anything is written, so a read error writes nothing and is
     * only logged.
     */
    private void ExportPoints(FileWriter writer, String key) {
        String sql = "select * from points where key = ? order by id asc";
        Log.v(getClass().getSimpleName(), sql, key);

        List<String> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[] { key });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
                double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                items.add(String.valueOf(lng) + "," + String.valueOf(lat));
                cursor.moveToNext();
            }
            cursor.close();
            writer.write(Utils.join(items, " "));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Streams every record as a KML Placemark, and each Placemark's ExtendedData follows the
     * Schema written first. Returns false if onEvent asked to stop or a read or write inside the
     * loop threw; the closing tags are written in either case. The caller owns the writer and must
     * close it.
     */
    public boolean ExportAsKML(FileWriter writer, OnExportEvent onEvent) throws IOException {
        writer.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        writer.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
        writer.write("  <Document id=\"root_doc\">\n");
        writer.write("  <Schema name=\"test\" id=\"test\">\n");
        writer.write("    <SimpleField name=\"id\" type=\"float\"></SimpleField>\n");
        writer.write("    <SimpleField name=\"key\" type=\"string\"></SimpleField>\n");
        writer.write("    <SimpleField name=\"distance\" type=\"float\"></SimpleField>\n");
        writer.write("    <SimpleField name=\"ctime\" type=\"string\"></SimpleField>\n");
        writer.write("    <SimpleField name=\"etime\" type=\"string\"></SimpleField>\n");
        writer.write("  </Schema>\n");
        writer.write("  <Folder>\n");
        writer.write("    <name>test</name>\n");

        boolean result = true;
        // No WHERE or ORDER BY clause is used, so records come out in the database's own order.
        String sql = String.format("select * from records");
        Log.v(getClass().getSimpleName(), sql);
        SQLiteDatabase db = getReadableDatabase();
        try {
            int index = 0;
            Cursor cursor = db.rawQuery(sql, new String[] { });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                writer.write("    <Placemark>\n");
                writer.write("      <Style><LineStyle><color>ff0000ff</color></LineStyle><PolyStyle><fill>0</fill></PolyStyle></Style>\n");
                writer.write("      <name>");
                String name = cursor.getString(cursor.getColumnIndex("title"));
                if (TextUtils.isEmpty(name)) {
                    name = "Empty";
                }
                // Titles are escaped for XML here; &amp; must be replaced first or the other
                // entities would be escaped twice.
                writer.write(name.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
                writer.write("</name>\n");
                writer.write("      <ExtendedData><SchemaData schemaUrl=\"#test\">\n");
                writer.write("        <SimpleData name=\"id\">");
                writer.write(String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))));
                writer.write("</SimpleData>\n");
                // The key is read once here and then reused, both as data and to look up this
                // track's points in ExportPoints.
                String key = cursor.getString(cursor.getColumnIndex("key"));
                writer.write("        <SimpleData name=\"key\">");
                writer.write(key);
                writer.write("</SimpleData>\n");
                writer.write("        <SimpleData name=\"distance\">");
                writer.write(String.valueOf(cursor.getFloat(cursor.getColumnIndex("distance"))));
                writer.write("</SimpleData>\n");
                long ctime = cursor.getLong(cursor.getColumnIndex("ctime"));
                writer.write("        <SimpleData name=\"ctime\">");
                // The KML output formats times with Utils.formatDatetime, while ExportAsFeature
                // writes the raw millisecond values.
                writer.write(Utils.formatDatetime(new Date(ctime)));
                writer.write("</SimpleData>\n");
                long etime = cursor.getLong(cursor.getColumnIndex("etime"));
                writer.write("        <SimpleData name=\"etime\">");
                writer.write(Utils.formatDatetime(new Date(etime)));
                writer.write("</SimpleData>\n");
                writer.write("      </SchemaData></ExtendedData>\n");
                writer.write("      <LineString><coordinates>");
                ExportPoints(writer, key);
                writer.write("</coordinates></LineString>\n");
                writer.write("    </Placemark>\n");
                if (onEvent != null) {
                    // The index only advances when a callback is set, and the callback runs after
                    // the whole placemark is written, so stopping never leaves a placemark
                    // half-written.
                    if (!onEvent.call(index++)) {
                        result = false;
                        break;
                    }
                }
                // A break from the callback skips this step, but it still reaches cursor.close()
                // after the loop.
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        writer.write("  </Folder>\n");
        writer.write("  </Document>\n");
        writer.write("</kml>\n");
        return result;
    }

    // 如果数据库不存在调用如下方法，创建相应的数据库表结构
    @Override
    public void onCreate(SQLiteDatabase db) {
        //记录
        db.execSQL("create table if not exists records( id integer primary key autoincrement, key varchar(16) not null, state integer default 0, title, distance, points, ctime, etime )");
        // 创建
        db.execSQL("create table if not exists points ( id integer primary key autoincrement, key varchar(16) not null, lng, lat, ctime )");
        //索引
        db.execSQL("create index if not exists records_idx on records ( key )");
        // Every lookup in this class filters records or points by key, and these two indexes serve
        // those queries.
        db.execSQL("create index if not exists points_idx on points ( key )");
    }

    /**
     * Every step below runs on each version change, whatever oldVersion is. Each step has its own
     * try/catch, so a step that fails because its column already exists (for example, on a
     * database that onCreate already built with title and state) is logged and the remaining steps
     * still run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == newVersion) return;
        // 如果数据库版本发生变化，会调用此方法
        String sql = "alter table records add column title";
        Log.v(getClass().getSimpleName(), sql);
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sql = "alter table records add column state integer default 0";
        Log.v(getClass().getSimpleName(), sql);
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike the two ALTER steps, this index is created with "if not exists", so repeated
        // upgrades do not fail here.
        sql = "create index if not exists idx_records_state on records ( state )";
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The version passed to the helper is database_version; when it is higher than the version
     * stored on disk, onUpgrade runs on the next open.
     */
    public TraceDatabase(Context context, String database_name) {
        super(context, database_name, null, database_version);
        this.context = context;
    }

    // 插入
    public void insertTracePoint(String key, AMapLocation location) {
        // The first fix for a key creates the summary row, and every later fix updates it. The
        // point row itself is inserted last in both cases.
        PathRecord item = getTraceRecord(key);
        String sql;
        SQLiteDatabase db = getReadableDatabase();
        try {
            SQLiteStatement stmt;
            if (item == null) {
                // The first fix starts the track with distance 0 and points 1, and uses its own
                // time as both the start time and the end time.
                sql = "insert into records ( key, state, distance, points, ctime, etime ) values (?, 0, 0, 1, ?, ? )";
                Log.v(getClass().getSimpleName(), sql, key);
                stmt = db.compileStatement(sql);
                stmt.clearBindings();
                stmt.bindString(1, key);
                stmt.bindLong(2, location.getTime());
                stmt.bindLong(3, location.getTime());
                stmt.executeInsert();
            } else {
                // Every new fix sets state back to 0, so a track that was marked otherwise counts
                // as pending upload again (see getTracesCountToUpload).
                sql = "update records set state = 0, distance = ?, points = points + 1, etime = ? where key = ?";
                Log.v(getClass().getSimpleName(), sql, key);
                stmt = db.compileStatement(sql);
                stmt.clearBindings();
                double distance = 0.0;
                // This must read the last point before the new point is inserted below; otherwise
                // it would return the new fix and add a zero-length leg. With a stored distance of
                // 120 and a last point 30 m away, the new distance is 150.
                AMapLocation lastPoint = getLastPoint(null, key);
                // If no earlier point is found, distance stays 0.0 and the stored distance is
                // overwritten with 0.
                if (lastPoint != null) {
                    LatLng p1 = new LatLng(location.getLatitude(), location.getLongitude());
                    LatLng p2 = new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude());
                    distance = item.distance + AMapUtils.calculateLineDistance(p1, p2);
                }
                stmt.bindDouble(1, distance);
                stmt.bindLong(2, location.getTime());
                stmt.bindString(3, key);
                stmt.executeInsert();
            }
            sql = "insert into points ( key, lng, lat, ctime ) values (?, ?, ?, ? )";
            Log.v(getClass().getSimpleName(), sql, key);
            stmt = db.compileStatement(sql);
            stmt.clearBindings();
            stmt.bindString(1, key);
            stmt.bindDouble(2, location.getLongitude());
            stmt.bindDouble(3, location.getLatitude());
            stmt.bindLong(4, location.getTime());
            stmt.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the state flag on a track's summary row. Code elsewhere in this class only tests for
     * state = 0, and insertTracePoint resets state to 0 on the track's next fix.
     */
    public void setTraceState(String key, int state) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            final String sql = "update records set state = ? where key = ?";
            Log.v(getClass().getSimpleName(), sql, key);
            SQLiteStatement stmt = db.compileStatement(sql);
            stmt.clearBindings();
            stmt.bindDouble(1, state);
            stmt.bindString(2, key);
            stmt.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 删除
    public boolean removeTraceRecord(PathRecord item) {
        SQLiteDatabase db = getReadableDatabase();
        final String sql1 = "delete from points where key = ?";
        Log.v(getClass().getSimpleName(), sql1, item.key);
        final String sql2 = "delete from records where key = ?";
        Log.v(getClass().getSimpleName(), sql2, item.key);
        try {
            db.execSQL(sql1, new Object[] { item.key });
            db.execSQL(sql2, new Object[] { item.key });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * where is raw SQL appended to the query, not a bound argument. The constant "1 = 1" lets an
     * optional condition be joined with " and ". Returns 0 when the query fails.
     */
    private int getTracesCount(String where) {
        int result = 0;
        String sql = "select count(0) from records where 1 = 1 ";
        if (!TextUtils.isEmpty(where)) {
            sql = sql + " and " + where;
        }
        Log.v(getClass().getSimpleName(), sql);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public int getTracesCount() { return getTracesCount(null); }
    /**
     * Counts the tracks with state 0, which are the rows that getTraceRecordsToUpload returns.
     */
    public int getTracesCountToUpload() { return getTracesCount("state = 0"); }

    public PathRecords getTraceRecords() { return getTraceRecords(null); }
    public PathRecords getTraceRecordsToUpload() { return getTraceRecords("state = 0"); }

    /**
     * Loads every matching record, newest start time first, with no paging. total is never set
     * here and stays -1, so has_more() on the result reports true.
     */
    private PathRecords getTraceRecords(String where) {
        PathRecords result = new PathRecords();

        String sql = "select * from records where 1 = 1 ";
        if (!TextUtils.isEmpty(where)) {
            sql = sql + " and " + where;
        }
        sql = sql + " order by ctime desc";
        Log.v(getClass().getSimpleName(), sql);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PathRecord item = new PathRecord();
                item.id = cursor.getInt(cursor.getColumnIndex("id"));
                item.title = cursor.getString(cursor.getColumnIndex("title"));
                item.key = cursor.getString(cursor.getColumnIndex("key"));
                item.distance = cursor.getFloat(cursor.getColumnIndex("distance"));
                item.points = cursor.getLong(cursor.getColumnIndex("points"));
                item.ctime = cursor.getLong(cursor.getColumnIndex("ctime"));
                item.etime = cursor.getLong(cursor.getColumnIndex("etime"));
                result.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A negative total means the first request: the count is fetched and offset is forced to 0.
     * Later calls pass back the stored total and the number of items already loaded. For example,
     * (-1, 0) counts 32 rows and returns rows 1 to 15, and (32, 15) returns rows 16 to 30.
     */
    public PathRecords getTraceRecords(int total, int offset) {
        PathRecords result = new PathRecords();
        if (total < 0) {
            total = getTracesCount();
            if (total < 0) return result;
            offset = 0;
        }
        result.total = total;
        // Locale.US keeps the LIMIT and OFFSET numbers in ASCII digits whatever the device's
        // default locale is.
        String sql = String.format("select * from records %s %s %s",
                "order by ctime desc",
                String.format(Locale.US, "limit %d", PathRecords.PageSize),
                String.format(Locale.US, "offset %d", offset)
        );
        Log.v(getClass().getSimpleName(), sql);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PathRecord item = new PathRecord();
                item.id = cursor.getInt(cursor.getColumnIndex("id"));
                item.title = cursor.getString(cursor.getColumnIndex("title"));
                item.key = cursor.getString(cursor.getColumnIndex("key"));
                item.distance = cursor.getFloat(cursor.getColumnIndex("distance"));
                item.points = cursor.getLong(cursor.getColumnIndex("points"));
                item.ctime = cursor.getLong(cursor.getColumnIndex("ctime"));
                item.etime = cursor.getLong(cursor.getColumnIndex("etime"));
                result.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Returns the summary row for one key, or null if there is none or the query throws.
     * insertTracePoint relies on this null to decide between insert and update.
     */
    public PathRecord getTraceRecord(String key) {
        String sql = "select * from records where key = ? limit 1";
        Log.v(getClass().getSimpleName(), sql, key);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[] { key });
            if (cursor.moveToFirst()) {
                PathRecord item = new PathRecord();
                item.id = cursor.getInt(cursor.getColumnIndex("id"));
                item.key = cursor.getString(cursor.getColumnIndex("key"));
                item.title = cursor.getString(cursor.getColumnIndex("title"));
                item.distance = cursor.getFloat(cursor.getColumnIndex("distance"));
                item.points = cursor.getLong(cursor.getColumnIndex("points"));
                item.ctime = cursor.getLong(cursor.getColumnIndex("ctime"));
                item.etime = cursor.getLong(cursor.getColumnIndex("etime"));
                cursor.close();
                return item;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the most recently inserted point of a track, rebuilt as an AMapLocation, or null if
     * the track has no points or the lookup fails.
     */
    public AMapLocation getLastPoint(AMapLocation point, String key) {
        String sql = "select * from points where key = ? order by id desc limit 1";
        Log.v(getClass().getSimpleName(), sql, key);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[] { key });
            if (cursor.moveToFirst()) {
                AMapLocation next = new AMapLocation(LocationManager.GPS_PROVIDER);
                // the track key is carried in the POI name
                next.setPoiName(cursor.getString(cursor.getColumnIndex("key")));
                next.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
                next.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                next.setTime(cursor.getLong(cursor.getColumnIndex("ctime")));
                // When a reference location is given and its AOI name equals this track's key,
                // null is returned, as if the track had no last point.
                if (point != null && point.getAoiName().equals(next.getPoiName())) {
                    cursor.close();
                    return null;
                }
                cursor.close();
                return next;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Rebuilds all of a track's fixes in insertion order. An unknown key gives an empty list,
     * while a query failure gives null, so callers must handle both.
     */
    public List<AMapLocation> getTracePoints(String key) {
        List<AMapLocation> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("select * from points where key = ? order by id asc", new String[] { key });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Rebuilt fixes carry only longitude, latitude and time, because those are all the
                // points table stores.
                AMapLocation item = new AMapLocation(LocationManager.GPS_PROVIDER);
                item.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
                item.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                item.setTime(cursor.getLong(cursor.getColumnIndex("ctime")));
                items.add(item);
                cursor.moveToNext();
            }
            cursor.close();
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Counts the point rows stored for a key, returning 0 both for an unknown key and on a query
     * failure.
     */
    public int getTracePointsCount(String key) {
        String sql = "select count(0) from points where key = ?";
        Log.v(getClass().getSimpleName(), sql, key);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[] { key });
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                cursor.close();
                return count;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private Context context;
    /**
     * Raising this number makes the helper call onUpgrade on any existing database file with a
     * lower version.
     */
    public static final int database_version = 4;
}
