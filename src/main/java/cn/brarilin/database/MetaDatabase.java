/*
 * Stores datasets in db_datasets, links each workbook row id to its dataset in db_workbooks, and
 * keeps the workbook rows of each dataset in a table db_<did> that is created on the first
 * saveWorkbook for that dataset. The read methods check DataCaches before querying and store what
 * they find. The write methods drop the cached entries they affect. Most workbook methods first
 * call checkWorkbookTable, which counts sqlite_master rows through getCount and remembers positive
 * answers. Workbook deletion is soft (deleted = 1, uploaded = 0), and setWorkbookUploaded later
 * removes such rows for real. Triggers created with each workbook table recompute
 * db_datasets.records. Most failures are caught and printed, and callers then see null, 0, -1 or
 * an empty result.
 */
package cn.brarilin.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.database.dao.DatasetBean;
import cn.brarilin.database.dao.DatasetBeans;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.utils.BitmapUtil;
import cn.brarilin.field_lib.common.utils.HexUtil;
import cn.brarilin.field_lib.common.utils.SHA1Util;
import cn.brarilin.survey.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * SQLiteOpenHelper opens the file lazily at database_version. onCreate builds only the shared
 * tables, and createWorkbookTable adds the per-dataset tables later.
 */
@SuppressWarnings({"WeakerAccess", "unchecked"})
public class MetaDatabase extends SQLiteOpenHelper {

    // Stored by the constructor and protected, so subclasses can reach it.
    protected Context context;

    // For example, did "a1" gives "db_a1". Callers splice this name straight into SQL text, so did
    // must form a valid table identifier.
    public static String getWorkbookTableName(String did){
        return "db_" + did;
    }

    // Raising this number makes SQLiteOpenHelper call onUpgrade on existing files. The migration
    // step there runs only when the target is exactly 16.
    public static final int database_version = 16;

    // Called by saveWorkbook only after a new row is inserted, with that row's id as wid. The
    // unique (did, wid) index makes a repeated pair throw, and the empty catch absorbs this, so a
    // pair is stored at most once.
    private void saveWorkbookRel(String did, String wid) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            String sql = "insert into db_workbooks (did, wid) values ( ?, ?)";
            Log.v(getClass().getSimpleName(), sql, did, wid);
            db.execSQL(sql, new Object[]{did, wid});
        } catch (Exception ignored) {
        }
    }

    // Reverse lookup from a workbook row id, as stored by saveWorkbookRel, to its dataset id.
    // Returns the first match, or null when there is no row or the query throws.
    public String getDatasetId(String wid){
        SQLiteDatabase db = getReadableDatabase();
        String rid = null;
        try{
            String sql = "select did from db_workbooks where wid = ?";
            Log.v(getClass().getSimpleName(), sql, wid);
            Cursor c = db.rawQuery(sql, new String[]{wid});
            // On an empty result moveToFirst leaves the cursor after the last row, so the
            // isAfterLast test is what detects "not found".
            c.moveToFirst();
            if (!c.isAfterLast()){
                rid = c.getString(0);
            }
            c.close();
        }catch (Exception e){
            return null;
        }
        return rid;
    }

    // Every statement uses "if not exists", so onUpgrade can run this again on a file that already
    // has the tables. The statements run in order inside one try, so an exception skips all later
    // statements and is only printed.
    private void initTables(SQLiteDatabase db) {
        try {
            String sql;
            // wid holds workbook row ids: saveWorkbook passes the new row id, and update_to_V16
            // copies the id column.
            sql = "create table if not exists db_workbooks (did varchar(20) not null, wid varchar(20))";
            Log.v(getClass().getSimpleName(), sql);
            db.execSQL(sql);
            sql = "create index if not exists idx_db_workbooks_did on db_workbooks (did)";
            Log.v(getClass().getSimpleName(), sql);
            db.execSQL(sql);
            // This uniqueness rule is what makes a second insert of the same pair fail in
            // saveWorkbookRel.
            sql = "create unique index if not exists idx_db_workbooks_did_wid on db_workbooks( did, wid )";
            Log.v(getClass().getSimpleName(), sql);
            db.execSQL(sql);

            // value is declared with no type, so SQLite accepts a value of any storage class
            // there.
            sql = "create table if not exists db_metadata (key varchar(20) not null primary key, value)";
            Log.v(getClass().getSimpleName(), sql);
            db.execSQL(sql);

            // records is written by the triggers of each workbook table, and pkey holds a parent
            // dataset id that getDatasets uses to build the tree.
            sql = "create table if not exists db_datasets " +
                    " (id varchar(10) not null primary key, pkey varchar(10), title text, remarks text, uiconfig text, ctype int default 0, " +
                    "favorite int default 0, records int default 0, icon blob, hash varchar(10), ctime long, mtime long, atime long) ";
            Log.v(getClass().getSimpleName(), sql);
            db.execSQL(sql);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // filepath is passed to SQLiteOpenHelper as the database name. The file is opened on the first
    // getReadableDatabase call, not here.
    public MetaDatabase(Context context, String filepath) {
        super(context, filepath, null, database_version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the shared tables are created here. Workbook tables appear per dataset when
        // saveWorkbook calls createWorkbookTable.
        initTables(db);
    }

    // copies the dataset/workbook relations of existing workbook tables into db_workbooks
    private void update_to_V16(SQLiteDatabase db){
        // All dataset ids are read and the cursor is closed before any per-dataset query runs, so
        // no two cursors on this database stay open at once.
        Log.v(getClass().getSimpleName(), "update_to_V16");
        Log.v(getClass().getSimpleName(), "select id from db_datasets");
        try {
            Cursor cursor = db.rawQuery("select id from db_datasets", new String[]{});
            ArrayList<String> dids = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                dids.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();

            for(String did: dids){
                String tableName = getWorkbookTableName(did);
                // Datasets that never got a workbook table are skipped. Selecting from a table
                // that does not exist would throw and end the whole loop.
                String sql = "select count(0) from sqlite_master where type = ? and name = ?";
                cursor = db.rawQuery(sql, new String[] {"table", tableName});
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                cursor.close();
                if (count == 0) continue;
                sql = String.format("select id from %s", tableName);
                Log.v(getClass().getSimpleName(), sql);
                cursor = db.rawQuery(sql, new String[]{});
                ArrayList<String> wids = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()){
                    wids.add(cursor.getString(0));
                    cursor.moveToNext();
                }
                cursor.close();

                sql = "insert into db_workbooks ( did, wid ) values ( ?, ?)";
                Log.v(getClass().getSimpleName(), sql);
                // The statement is compiled once per dataset and reused for every row.
                // clearBindings empties both slots before each pair, for example ("a1", "r1"),
                // then ("a1", "r2").
                SQLiteStatement stmt = db.compileStatement(sql);
                for (String wid: wids){
                    stmt.clearBindings();
                    stmt.bindString(1, did);
                    stmt.bindString(2, wid);
                    stmt.executeInsert();
                }
                stmt.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade call with equal versions changes nothing.
        if (oldVersion == newVersion) return;
        // This runs before update_to_V16 so that db_workbooks exists before it is filled.
        initTables(db);
        // Only a target of exactly 16 copies the relations. Any other target version gets just the
        // idempotent initTables.
        if (newVersion == 16){
            update_to_V16(db);
            return;
        }

    }

    // Counts live rows of every level in the dataset's table. Returns 0 when the table is missing,
    // and getCount returns -1 if the query fails.
    public int getWorkbooksCount(String did){
        if (!checkWorkbookTable(did))return 0;
        String t = getWorkbookTableName(did);
        String where = "deleted = 0 ";
        String[] args = null;
        return getCount(t, where, args);
    }

    // Same live-row count, limited to one wid.
    public int getWorkbooksCount(String did, String wid){
        if (!checkWorkbookTable(did))return 0;
        String t = getWorkbookTableName(did);
        String where = "deleted = 0 and wid = ?";
        String[] args = new String[]{wid};
        return getCount(t, where, args);
    }

    // Empties db_datasets and drops the cached dataset entries. The workbook tables and
    // db_workbooks are not touched.
    public void resetDatasets() {
        String sql = String.format("delete from %s", DataCaches.db_datasets);
        Log.v(getClass().getSimpleName(), sql);
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.execSQL(sql, new Object[]{});
            // The cache is cleared only after the delete succeeds. If execSQL throws, the cached
            // lists stay as they were.
            DataCaches.removeDatasets();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Counts live rows with the given parent id and wid, using the pid and wid indexes of the
    // workbook table.
    public int getSubworkbookRecords(String did, String pid, String wid){
        if (!checkWorkbookTable(did))return 0;
        String t = getWorkbookTableName(did);
        String where = "deleted = 0 and pid = ? and wid = ?";
        String[] args = new String[]{pid, wid};
        return getCount(t, where, args);
    }

    // Sets the photo count and icon, and writes uploaded = 0 so the row is returned again by
    // getWorkbooksToUpload. Does nothing when the dataset has no table yet.
    public void updateWorkbookPhotos(String did, String id, int cam_count, Bitmap icon) {
        if (!checkWorkbookTable(did))return;
        String t = getWorkbookTableName(did);
        String sql = "";
        // A null icon is written as SQL null in the statement text rather than bound, because
        // bindBlob cannot bind null. That is why there are two statement texts with different
        // numbers of slots.
        if (icon != null) {
            sql = String.format("update %s set cam_count = ?, icon = ?, uploaded = 0, mtime = ? where id = ?", t);
        } else {
            sql = String.format("update %s set cam_count = ?, icon = null, uploaded = 0, mtime = ? where id = ?", t);
        }
        Log.v(getClass().getSimpleName(), sql, id, cam_count);
        SQLiteDatabase db = getReadableDatabase();
        try {
            SQLiteStatement stmt = db.compileStatement(sql);
            stmt.clearBindings();
            stmt.bindLong(1, cam_count);
            // the icon placeholder only exists when an icon is given
            int i = 2;
            if (icon != null) {
                stmt.bindBlob(i ++, BitmapUtil.bitmapToByte(icon));
            }
            // With an icon the slots are 1 cam_count, 2 icon, 3 mtime, 4 id. Without one they are
            // 1 cam_count, 2 mtime, 3 id, and the counter i follows whichever applies.
            stmt.bindLong(i ++, (new Date()).getTime());
            stmt.bindString(i, id);
            stmt.executeInsert();
            stmt.close();
            // Drops the cached beans of this table, so getWorkbook and getWorkbooks read the new
            // counts from disk.
            DataCaches.removeWorkbooks(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same pattern as updateWorkbookPhotos, but the icon column is left unchanged. The slots are
    // fixed: 1 voi_count, 2 mtime, 3 id.
    public void updateWorkbookAudios(String did, String id, int voi_count) {
        if (!checkWorkbookTable(did))return;
        String t = getWorkbookTableName(did);
        String sql = String.format("update %s set voi_count = ?, uploaded = 0, mtime = ? where id = ?", t);
        Log.v(getClass().getSimpleName(), sql, id, voi_count);
        SQLiteDatabase db = getReadableDatabase();
        try {
            SQLiteStatement stmt = db.compileStatement(sql);
            stmt.clearBindings();
            stmt.bindLong(1, voi_count);
            stmt.bindLong(2, (new Date()).getTime());
            stmt.bindString(3, id);
            stmt.executeInsert();
            stmt.close();
            DataCaches.removeWorkbooks(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same pattern as updateWorkbookPhotos with mov_count. Here the bitmap is converted before the
    // statement is compiled, so a conversion failure aborts before any binding.
    public void updateWorkbookVideos(String did, String id, int mov_count, Bitmap icon) {
        if (!checkWorkbookTable(did))return;
        String t = getWorkbookTableName(did);
        String sql = "";
        if (icon != null) {
            sql = String.format("update %s set mov_count = ?, icon = ?, uploaded = 0, mtime = ? where id = ?", t);
        } else  {
            sql = String.format("update %s set mov_count = ?, icon = null, uploaded = 0, mtime = ? where id = ?", t);
        }
        Log.v(getClass().getSimpleName(), sql, id, mov_count);
        SQLiteDatabase db = getReadableDatabase();
        try {
            byte[] data = null;
            if (icon != null) data = BitmapUtil.bitmapToByte(icon);
            SQLiteStatement stmt = db.compileStatement(sql);
            stmt.clearBindings();
            stmt.bindLong(1, mov_count);
            int i = 2;
            if (icon != null) {
                stmt.bindBlob(i ++, data);
            }
            stmt.bindLong(i ++, (new Date()).getTime());
            stmt.bindString(i ++, id);
            stmt.executeInsert();
            stmt.close();
            DataCaches.removeWorkbooks(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Checks the cache first, keyed by table name and id. A row is cached only when found, so a
    // miss is queried again on the next call. Soft-deleted rows are never returned from the query.
    public WorkbookBeans.WorkbookBean getWorkbook(String did, String id) {
        if (!checkWorkbookTable(did))return null;
        String t = getWorkbookTableName(did);
        WorkbookBeans.WorkbookBean b = DataCaches.getWorkbookBean(t, id);
        if (b != null) return b;
        String sql = "select * from " +  t + " where deleted = 0 and id = ? limit 1";
        Log.v(getClass().getSimpleName(), sql, id);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor c = db.rawQuery(sql, new String[]{id});
            c.moveToFirst();
            if (!c.isAfterLast()) {
                b = new WorkbookBeans.WorkbookBean();
                // The query is select *, so each column is looked up by name. The order of the
                // columns in the table does not matter here.
                b.ctime = c.getLong(c.getColumnIndex("ctime"));
                b.mtime = c.getLong(c.getColumnIndex("mtime"));
                b.atime = c.getLong(c.getColumnIndex("atime"));
                b.camCount = c.getInt(c.getColumnIndex("cam_count"));
                b.movCount = c.getInt(c.getColumnIndex("mov_count"));
                b.voiCount = c.getInt(c.getColumnIndex("voi_count"));
                b.level = c.getInt(c.getColumnIndex("level"));
                b.value=  c.getString(c.getColumnIndex("value"));
                b.uploaded = c.getInt(c.getColumnIndex("uploaded"));
                b.deleted = c.getInt(c.getColumnIndex("deleted"));
                b.icon = c.getBlob(c.getColumnIndex("icon"));
                b.id = c.getString(c.getColumnIndex("id"));
                b.pid = c.getString(c.getColumnIndex("pid"));
                b.did = c.getString(c.getColumnIndex("did"));
                b.wid = c.getString(c.getColumnIndex("wid"));
                c.close();
                DataCaches.setWorkbookBean(t, id, b);
                return b;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Soft-deletes the row and its direct children (rows whose pid is its id). It returns the ids
    // of every matched row, including rows already deleted. For example, A with children B and C,
    // where D has pid B, returns A, B, C, and D stays live.
    public List<String> removeWorkbook(String did, WorkbookBeans.WorkbookBean workbook) {
        if (!checkWorkbookTable(did)) return null;
        String t = getWorkbookTableName(did);
        List<String> subWorkbooks = new ArrayList<>();
        String sql = String.format("select id from %s where id = ? or pid = ?", t);
        Log.v(getClass().getSimpleName(), sql, workbook.id, workbook.id);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor c = db.rawQuery(sql, new String[]{workbook.id, workbook.id});
            c.moveToFirst();
            while (!c.isAfterLast()) {
                subWorkbooks.add(c.getString(c.getColumnIndex("id")));
                c.moveToNext();
            }
            // uploaded = 0 puts the deletions in the upload queue. The update fires the table's
            // update trigger, which recounts records for the dataset.
            sql = String.format("update %s set deleted = 1, uploaded = 0 where id = ? or pid = ? ", t);
            Log.v(getClass().getSimpleName(), sql, workbook.id, workbook.id);
            db.execSQL(sql, new Object[]{workbook.id, workbook.id});
            // The dataset cache is cleared because the trigger may have changed records.
            DataCaches.removeDatasets();
            DataCaches.removeWorkbooks(t);
            // The cursor is closed after the update. If the update throws, this close is skipped
            // and null is returned.
            c.close();
            return subWorkbooks;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Stores a JSON record as a workbook row: rowid becomes id, p_rowid becomes pid, and the whole
    // object becomes value. Returns the id, or null when rowid is missing or empty.
    public String saveWorkbook(String did, String wid, int level, JSONObject json) {
        if (!json.has("rowid")) return null;
        String id = JsonFactory.getJson(json, "rowid", "");
        String pid = JsonFactory.getJson(json, "p_rowid", "");
        String value = "{}";
        try {
            value = json.toString();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
        }
        // This check comes after the has() test because a present but empty rowid still yields "".
        if (TextUtils.isEmpty(id)) return null;
        // Creates the table outside the try below, so an SQL error while creating it propagates to
        // the caller.
        createWorkbookTable(did);
        String t = getWorkbookTableName(did);
        String sql;
        String where = " deleted = 0 and id = ?";
        String[] args = new String[]{
                id
        };
        // Only live rows count, so an id whose row is soft-deleted is inserted again, replacing
        // that row.
        int count = getCount(
                t,
                where,
                args
        );
        // One timestamp is used for all three times of a new row, so ctime, mtime and atime start
        // equal.
        long ts = System.currentTimeMillis();
        SQLiteDatabase db = getReadableDatabase();
        try {
            if (count == 0) {
                sql = "insert or replace into " + t + " (id, pid, did, wid, level, value, ctime, mtime, atime) values ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";
                Log.v(getClass().getSimpleName(), sql, id, pid, did, wid, value);
                db.execSQL(sql, new Object[]{
                        id,
                        pid,
                        did,
                        wid,
                        level,
                        value,
                        ts,
                        ts,
                        ts
                });
                // The relation is stored only on the insert path. An update leaves db_workbooks
                // alone.
                saveWorkbookRel(did, id);
                // The dataset cache is cleared because the insert trigger recounted records.
                DataCaches.removeDatasets();
            } else {
                // Only value and the times change on update. pid, did, wid, level and ctime keep
                // the values from the first insert.
                sql = "update " + t + " set value = ?, uploaded = 0, mtime = ?, atime = ? where id = ?";
                Log.v(getClass().getSimpleName(), sql, id, pid, did, wid, value);
                db.execSQL(sql, new Object[]{
                        value,
                        ts,
                        ts,
                        id
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the write threw. The id is still returned in that case.
        DataCaches.removeWorkbooks(t);
        return id;
    }

    // Fetches the listed ids among live rows, within wid, or among level-0 rows when wid is empty.
    // Rows come newest first by ctime. total is the number of rows read.
    public WorkbookBeans getWorkbooks(String did, String wid, List<String> ids) {
        WorkbookBeans workbooks = new WorkbookBeans();
        if (!checkWorkbookTable(did)) {
            workbooks.total = 0;
            return workbooks;
        }
        String t = getWorkbookTableName(did);
        // The id list is hashed into the cache key. For example, ids [a, b] hash the text "a, b",
        // so the same ids in another order use a different key.
        String idsHash = HexUtil.encodeHexStr(SHA1Util.sha1(Utils.join(ids, ", ")));
        String cache_key = String.format(Locale.getDefault(), "item_%s_%s", wid, idsHash);
        WorkbookBeans cached_workbookBeans = DataCaches.getWorkbookBeans(t, cache_key);
        if (cached_workbookBeans != null) return cached_workbookBeans;

        List<String> filter = new ArrayList<>();
        List<String> filter_args = new ArrayList<>();
        filter.add("deleted = 0");

        if (TextUtils.isEmpty(wid)) {
            filter.add("level = 0");
        } else {
            filter.add("wid = ?");
            filter_args.add(wid);
        }

        // One placeholder per id. The ids are added after the optional wid argument, which keeps
        // the arguments in the same order as the clauses.
        List<String> id_placeholders = new ArrayList<>();
        for (String id : ids) {
            id_placeholders.add("?");
            filter_args.add(id);
        }
        filter.add(String.format(Locale.getDefault(), "id in (%s)", Utils.join(id_placeholders, ", ")));

        String where = Utils.join(filter, " and ");
        String[] args = filter_args.toArray(new String[filter_args.size()]);
        workbooks.total = 0;
        String sql = String.format("select * from %s where %s %s", t, where, "order by ctime desc");
        if (TextUtils.isEmpty(wid)){
            sql = String.format("select * from %s where %s %s", t, where, "order by ctime desc");
        }

        Log.v(getClass().getSimpleName(), sql, wid, Utils.join(ids, ", "));
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor c = db.rawQuery(sql, args);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                WorkbookBeans.WorkbookBean b = new WorkbookBeans.WorkbookBean();
                b.ctime = c.getLong(c.getColumnIndex("ctime"));
                b.mtime = c.getLong(c.getColumnIndex("mtime"));
                b.atime = c.getLong(c.getColumnIndex("atime"));
                b.camCount = c.getInt(c.getColumnIndex("cam_count"));
                b.movCount = c.getInt(c.getColumnIndex("mov_count"));
                b.voiCount = c.getInt(c.getColumnIndex("voi_count"));
                b.level = c.getInt(c.getColumnIndex("level"));
                b.value = c.getString(c.getColumnIndex("value"));
                b.uploaded = c.getInt(c.getColumnIndex("uploaded"));
                b.icon = c.getBlob(c.getColumnIndex("icon"));
                b.id = c.getString(c.getColumnIndex("id"));
                b.pid = c.getString(c.getColumnIndex("pid"));
                b.did = c.getString(c.getColumnIndex("did"));
                b.wid = c.getString(c.getColumnIndex("wid"));
                workbooks.total ++;
                workbooks.add(b);
                c.moveToNext();
            }
            c.close();
            DataCaches.setWorkbookBeans(t, cache_key, workbooks);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return workbooks;
    }

    // Called after a row is synced. A soft-deleted row is removed for real, which fires the delete
    // trigger. Any other row gets uploaded = 1. Returns 1 on success, -1 when the SQL throws, and
    // 0 when the table is missing.
    public int setWorkbookUploaded(WorkbookBeans.WorkbookBean b, String did) {
        if (!checkWorkbookTable(did)) return 0;
        String t = getWorkbookTableName(did);
        SQLiteDatabase db = getReadableDatabase();
        try {
            String sql;
            if (b.deleted == 1) {
                sql = String.format("delete from %s where id = ?", t);
                Log.v(getClass().getSimpleName(), sql, b.id);
                db.execSQL(sql, new Object[]{b.id});
            } else {
                sql = String.format("update %s set uploaded = 1, mtime = ? where id = ?", t);
                Log.v(getClass().getSimpleName(), sql, b.id);
                db.execSQL(sql, new Object[]{(new Date()).getTime(), b.id});
            }
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // Returns at most 10 rows with uploaded = 0, newest first and always from offset 0. Deleted
    // rows are included, so deletions are sent too. Once setWorkbookUploaded marks or removes the
    // rows, the next call returns the next batch.
    public WorkbookBeans getWorkbooksToUpload(String did, int total) {
        WorkbookBeans workbooks = new WorkbookBeans();
        if (!checkWorkbookTable(did)) {
            workbooks.total = 0;
            return workbooks;
        }
        String t = getWorkbookTableName(did);
        List<String> filter = new ArrayList<>();
        List<String> filter_args = new ArrayList<>();
        filter.add("uploaded = 0");
        int offset = 0;
        int pageSize = 10;
        String where = Utils.join(filter, " and ");
        String[] args = filter_args.toArray(new String[filter_args.size()]);
        // Only a negative total asks for a real count. Otherwise workbooks.total is not set here.
        if (total < 0) {
            workbooks.total = getCount(t, where, args);
            if (workbooks.total < 0) {
                workbooks.total = 0;
                return workbooks;
            }
        }
        String sql = String.format("select * from %s where %s %s %s %s", t, where, "order by ctime desc", "limit " + pageSize, "offset " + offset);
        Log.v(getClass().getSimpleName(), sql);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor c = db.rawQuery(sql, args);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                WorkbookBeans.WorkbookBean b = new WorkbookBeans.WorkbookBean();
                b.ctime = c.getLong(c.getColumnIndex("ctime"));
                b.mtime = c.getLong(c.getColumnIndex("mtime"));
                b.atime = c.getLong(c.getColumnIndex("atime"));
                b.camCount = c.getInt(c.getColumnIndex("cam_count"));
                b.movCount = c.getInt(c.getColumnIndex("mov_count"));
                b.voiCount = c.getInt(c.getColumnIndex("voi_count"));
                b.level = c.getInt(c.getColumnIndex("level"));
                b.value = c.getString(c.getColumnIndex("value"));
                b.uploaded = c.getInt(c.getColumnIndex("uploaded"));
                b.deleted = c.getInt(c.getColumnIndex("deleted"));
                b.icon = c.getBlob(c.getColumnIndex("icon"));
                b.id = c.getString(c.getColumnIndex("id"));
                b.pid = c.getString(c.getColumnIndex("pid"));
                b.did = c.getString(c.getColumnIndex("did"));
                b.wid = c.getString(c.getColumnIndex("wid"));
                workbooks.add(b);
                c.moveToNext();
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return workbooks;
    }

    // An empty wid selects the level-0 rows.
    public WorkbookBeans getWorkbooks(String did, int total, int offset) {
        return getWorkbooks(did, "", total, offset);
    }

    // An empty pid adds no parent filter.
    public WorkbookBeans getWorkbooks(String did, String wid, int total, int offset) {
        return getWorkbooks(did, wid, "", total, offset);
    }

    // Returns one page of live rows, newest first. An empty wid selects level 0, and a non-empty
    // pid adds a parent filter. For example, wid "w1", pid "" and offset 20 give the cache key
    // "item_w1__20".
    public WorkbookBeans getWorkbooks(String did, String wid, String pid, int total, int offset) {
        WorkbookBeans workbooks = new WorkbookBeans();
        if (!checkWorkbookTable(did)) {
            workbooks.total = 0;
            return workbooks;
        }
        String t = getWorkbookTableName(did);
        String cache_key = String.format(Locale.getDefault(), "item_%s_%s_%d", wid, pid, offset);
        WorkbookBeans cached_workbookBeans = DataCaches.getWorkbookBeans(t, cache_key);
        if (cached_workbookBeans != null) return cached_workbookBeans;

        List<String> filter = new ArrayList<>();
        List<String> filter_args = new ArrayList<>();
        filter.add("deleted = 0");

        if (TextUtils.isEmpty(wid)) {
            filter.add("level = 0");
        } else {
            filter.add("wid = ?");
            filter_args.add(wid);
        }
        if (!TextUtils.isEmpty(pid)) {
            filter.add("pid = ?");
            filter_args.add(pid);
        }
        String where = Utils.join(filter, " and ");
        String[] args = filter_args.toArray(new String[filter_args.size()]);
        // A negative total means "count first". The offset is reset to 0 and the key is rebuilt,
        // so the first page is cached under offset 0 with the fresh total.
        if (total < 0) {
            total = getCount(t, where, args);
            // If the count fails, the empty beans are returned with total left unset.
            if (total < 0) return workbooks;
            offset = 0;
            cache_key = String.format(Locale.getDefault(), "item_%s_%s_%d", wid, pid, offset);
        }
        // A non-negative total from the caller is stored as given, without checking it against the
        // table.
        workbooks.total = total;
        // Locale.US keeps the digits ASCII in the SQL text. The page size comes from
        // WorkbookBeans.PageSize, not from the caller.
        String sql_limit = String.format(Locale.US, "limit %d", WorkbookBeans.PageSize);
        String sql_offset = String.format(Locale.US, "offset %d", offset);
        String sql = String.format("select * from %s where %s %s %s %s", t, where, "order by ctime desc", sql_limit, sql_offset);
        if (TextUtils.isEmpty(wid)){
            sql = String.format("select * from %s where %s %s %s %s", t, where, "order by ctime desc", sql_limit, sql_offset);
        }

        Log.v(getClass().getSimpleName(), sql, wid, offset);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor c = db.rawQuery(sql, args);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                WorkbookBeans.WorkbookBean b = new WorkbookBeans.WorkbookBean();
                b.ctime = c.getLong(c.getColumnIndex("ctime"));
                b.mtime = c.getLong(c.getColumnIndex("mtime"));
                b.atime = c.getLong(c.getColumnIndex("atime"));
                b.camCount = c.getInt(c.getColumnIndex("cam_count"));
                b.movCount = c.getInt(c.getColumnIndex("mov_count"));
                b.voiCount = c.getInt(c.getColumnIndex("voi_count"));
                b.level = c.getInt(c.getColumnIndex("level"));
                b.value = c.getString(c.getColumnIndex("value"));
                b.uploaded = c.getInt(c.getColumnIndex("uploaded"));
                b.deleted = c.getInt(c.getColumnIndex("deleted"));
                b.icon = c.getBlob(c.getColumnIndex("icon"));
                b.id = c.getString(c.getColumnIndex("id"));
                b.pid = c.getString(c.getColumnIndex("pid"));
                b.did = c.getString(c.getColumnIndex("did"));
                b.wid = c.getString(c.getColumnIndex("wid"));
                workbooks.add(b);
                c.moveToNext();
            }
            c.close();
            DataCaches.setWorkbookBeans(t, cache_key, workbooks);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return workbooks;
    }

    // Checks the cache first, then reads one row by id. Returns null for an empty did, a missing
    // row or a failed query. Only found beans are cached.
    public DatasetBean getDataset(String did) {
        if (TextUtils.isEmpty(did)) return null;
        DatasetBean dbean = DataCaches.getDatasetBean(did);
        if (dbean != null) return dbean;
        List<String> args = new ArrayList<>();
        String where = "1=1 and id = ?";
        args.add(did);
        String sql = String.format("select * from %s where %s limit 1", DataCaches.db_datasets, where);
        Log.v(getClass().getSimpleName(), sql, did);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
            if (c.moveToFirst()){
                dbean = new DatasetBean();
                dbean.ctime = c.getLong(c.getColumnIndex("ctime"));
                dbean.mtime = c.getLong(c.getColumnIndex("mtime"));
                dbean.atime = c.getLong(c.getColumnIndex("atime"));
                dbean.records = c.getInt(c.getColumnIndex("records"));
                dbean.favorite = c.getInt(c.getColumnIndex("favorite"));
                dbean.ctype = c.getInt(c.getColumnIndex("ctype"));
                dbean.icon = c.getBlob(c.getColumnIndex("icon"));
                dbean.uiconfig = c.getString(c.getColumnIndex("uiconfig"));
                dbean.remarks = c.getString(c.getColumnIndex("remarks"));
                dbean.title = c.getString(c.getColumnIndex("title"));
                dbean.key = c.getString(c.getColumnIndex("id"));
                dbean.pkey = c.getString(c.getColumnIndex("pkey"));
                dbean.hash = c.getString(c.getColumnIndex("hash"));
                c.close();
                DataCaches.setDatasetBean(did, dbean);
                return dbean;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public DatasetBeans getDatasets() {
        return getDatasets(false);
    }

    public DatasetBeans getDatasets(boolean flat) {
        // Flat and tree results are cached apart, as "item_0_0" and "item_0_1".
        String cache_key = "item_0_" + (flat? "0": "1");
        DatasetBeans cached_datasetBeans = DataCaches.getDatasetBeans(cache_key);
        if (cached_datasetBeans != null) return cached_datasetBeans;
        DatasetBeans dlist = new DatasetBeans();
        DatasetBeans datasetBeans = new DatasetBeans();
        Map<String, DatasetBean> dmap = new HashMap<>();
        List<String> args = new ArrayList<>();
        String where = " 1=1 ";
        String order = "order by ctime desc";
        String sql = String.format("select * from %s where %s %s", DataCaches.db_datasets, where, order);
        Log.v(getClass().getSimpleName(), sql);
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
            c.moveToFirst();
            while (!c.isAfterLast()) {
                DatasetBean dbean = new DatasetBean();
                dbean.ctime = c.getLong(c.getColumnIndex("ctime"));
                dbean.mtime = c.getLong(c.getColumnIndex("mtime"));
                dbean.atime = c.getLong(c.getColumnIndex("atime"));
                dbean.records = c.getInt(c.getColumnIndex("records"));
                dbean.favorite = c.getInt(c.getColumnIndex("favorite"));
                dbean.ctype = c.getInt(c.getColumnIndex("ctype"));
                dbean.icon = c.getBlob(c.getColumnIndex("icon"));
                dbean.uiconfig = c.getString(c.getColumnIndex("uiconfig"));
                dbean.remarks = c.getString(c.getColumnIndex("remarks"));
                dbean.title = c.getString(c.getColumnIndex("title"));
                dbean.key = c.getString(c.getColumnIndex("id"));
                dbean.pkey = c.getString(c.getColumnIndex("pkey"));
                // A stored text "null", in any case, is treated as empty, so that dataset counts
                // as top-level.
                if ("null".equalsIgnoreCase(dbean.pkey)) dbean.pkey = "";
                dbean.hash = c.getString(c.getColumnIndex("hash"));
                if ("null".equalsIgnoreCase(dbean.hash)) dbean.hash = "";
                dmap.put(dbean.key, dbean);
                dlist.add(dbean);
                c.moveToNext();
            }
            if (flat){
                datasetBeans = dlist;
            } else {
                // top-level datasets are listed, the others are attached to their parent
                for (DatasetBean dbean: dlist) {
                    if (TextUtils.isEmpty(dbean.pkey)) datasetBeans.add(dbean);
                }
                // Each dataset whose pkey names an existing row is appended to that parent's
                // subDatasets, so nesting can go any number of levels deep. A dataset whose parent
                // id is not found appears nowhere in the tree result.
                for (DatasetBean dbean: dlist) {
                    if (TextUtils.isEmpty(dbean.pkey)) continue;
                    if (!dmap.containsKey(dbean.pkey)) continue;
                    dmap.get(dbean.pkey).subDatasets.add(dbean);
                }
            }
            c.close();
            DataCaches.setDatasetBeans(cache_key, datasetBeans);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return datasetBeans;
    }

    // Returns the row count for an optional condition, or -1 when the database is not open or the
    // query throws. A null args array becomes an empty one.
    public int getCount(String t, String where, String[] args) {
        SQLiteDatabase db = getReadableDatabase();
        if (!db.isOpen()) {
            return -1;
        }
        if (!TextUtils.isEmpty(where)) where = " where " + where;
        int count = 0;
        if (args == null) args = new String[]{};
        // count(1) always yields a single row, so limit 1 does not change the result. An empty
        // where leaves the statement with no condition.
        String sql = String.format("select count(1) from %s %s limit 1", t, Utils.trim_empty(where));
        Log.v(getClass().getSimpleName(), sql, Utils.join(args, ", "));
        try {
            Cursor c = db.rawQuery(sql, args);
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return count;
    }

    // Only a positive answer is cached, so a missing table is checked again on each call and is
    // seen once createWorkbookTable has made it. A getCount failure (-1) reads as "missing".
    public boolean checkWorkbookTable(String did) {
        boolean exists = false;
        if (DataCaches.cached_workbook_exists.containsKey(did)) return true;
        int count = getCount("sqlite_master", "type = ? and name = ?", new String[]{"table", getWorkbookTableName(did)});
        if (count > 0) {
            exists = true;
            DataCaches.cached_workbook_exists.put(did, true);
        }
        return exists;
    }

    // Inserts when no row has this id, otherwise updates the row. A failed count (-1) also takes
    // the update path. The bean itself is changed: ctime is set on insert only, and mtime and
    // atime are set to now on both paths.
    public String saveDataset(DatasetBean dataset, boolean refresh_database) {
        int count = getCount(
                DataCaches.db_datasets,
                "id = ?",
                new String[]{
                        dataset.key
                }
        );
        SQLiteDatabase db = getReadableDatabase();
        String sql = "";
        try {
            if (count == 0) {
                sql = "insert into " + DataCaches.db_datasets + " (title, remarks, uiconfig, ctype, icon, records, favorite, ctime, mtime, atime, pkey, hash, id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                // On update, the bean's existing ctime is written back unchanged, so a bean with
                // no ctime set overwrites the stored creation time.
                dataset.ctime = (new Date()).getTime();
            } else {
                sql = "update " + DataCaches.db_datasets + " set title = ?, remarks = ?, uiconfig = ?, ctype = ?, icon = ?, records = ?, favorite = ?, ctime = ?, mtime = ?, atime = ?, pkey = ?, hash = ? where id = ?";
            }
            Log.v(getClass().getSimpleName(), sql, dataset.key, dataset.title);
            SQLiteStatement stmt = db.compileStatement(sql);
            stmt.clearBindings();
            // Android's bindString and bindBlob throw on null. Any null title, remarks, uiconfig,
            // icon, pkey, hash or key ends in the catch and a null return.
            stmt.bindString(1, dataset.title);
            stmt.bindString(2, dataset.remarks);
            stmt.bindString(3, dataset.uiconfig);
            stmt.bindLong(4, dataset.ctype);
            stmt.bindBlob(5, dataset.icon);
            stmt.bindLong(6, dataset.records);
            stmt.bindLong(7, dataset.favorite);
            dataset.mtime = (new Date()).getTime();
            dataset.atime = dataset.mtime;
            stmt.bindLong(8, dataset.ctime);
            stmt.bindLong(9, dataset.mtime);
            stmt.bindLong(10, dataset.atime);
            stmt.bindString(11, dataset.pkey);
            stmt.bindString(12, dataset.hash);
            stmt.bindString(13, dataset.key);
            stmt.executeInsert();
            stmt.close();
            // When refresh_database is false, the cached dataset lists are left as they are.
            if (refresh_database) DataCaches.removeDatasets();
            return dataset.key;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Does nothing when checkWorkbookTable already finds the table. SQL errors are not caught
    // here.
    private boolean createWorkbookTable(String did) {
        if (checkWorkbookTable(did)) return true;
        String t = getWorkbookTableName(did);
        SQLiteDatabase db = getReadableDatabase();
        String sql = "create table if not exists " + t + " (id varchar(10) not null primary key, " +
                "pid varchar(10), did varchar(10), wid varchar(10), value text, " +
                "cam_count integer default 0, mov_count integer default 0, voi_count integer default 0, " +
                "level integer default 0 , deleted integer default 0, uploaded integer default 0, icon blob, ctime long, mtime long, atime long) ";
        Log.v(getClass().getSimpleName(), sql);
        db.execSQL(sql);
        // The indexes cover the columns that the lookups and filters use: pid, did, wid, deleted,
        // level and uploaded.
        sql = "create index if not exists idx_" + t + "_pid on " + t + "(pid)";
        Log.v(getClass().getSimpleName(), sql);
        db.execSQL(sql);
        sql = "create index if not exists idx_" + t + "_did on  " + t + " (did)";
        Log.v(getClass().getSimpleName(), sql);
        db.execSQL(sql);
        sql = "create index if not exists idx_" + t + "_wid on  " + t + " (wid)";
        Log.v(getClass().getSimpleName(), sql);
        db.execSQL(sql);
        sql = "create index if not exists idx_" + t + "_deleted on  " + t + " (deleted)";
        Log.v(getClass().getSimpleName(), sql);
        db.execSQL(sql);
        sql = "create index if not exists idx_" + t + "_level on  " + t + " (level)";
        Log.v(getClass().getSimpleName(), sql);
        db.execSQL(sql);
        sql = "create index if not exists idx_" + t + "_uploaded on  " + t + " (uploaded)";
        Log.v(getClass().getSimpleName(), sql);
        db.execSQL(sql);
        // triggers keep db_datasets.records equal to the number of live top-level workbooks
        sql = "create trigger if not exists trigger_insert_" + t + " after insert on " + t + " begin \nupdate db_datasets set records = (select count(1) from " + t + " where deleted = 0 and level = 0 and did = NEW.did ) where id = NEW.did;\nend;";
        Log.v(getClass().getSimpleName(), sql);
        db.execSQL(sql);
        // After a hard delete, records is recomputed for the deleted row's dataset, taken from
        // OLD.did.
        sql = "create trigger if not exists trigger_delete_" + t + " after delete on  " + t + "  begin \nupdate db_datasets set records = (select count(1) from  " + t + "  where deleted = 0 and level = 0 and did = OLD.did ) where id = OLD.did;\nend;";
        Log.v(getClass().getSimpleName(), sql);
        db.execSQL(sql);
        // Soft deletes are updates, so this trigger is the one that lowers the count. For example,
        // 3 live level-0 rows with one marked deleted gives records = 2. It uses OLD.did, so only
        // the dataset the row came from is recounted.
        sql = "create trigger if not exists trigger_update_" + t + " after update on  " + t + "  begin \nupdate db_datasets set records = (select count(1) from  " + t + "  where deleted = 0 and level = 0 and did = OLD.did ) where id = OLD.did;\nend;";
        Log.v(getClass().getSimpleName(), sql);
        db.execSQL(sql);
        return true;
    }
}
