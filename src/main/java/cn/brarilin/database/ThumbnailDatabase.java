/*
 * Caches thumbnail bytes in an SQLite table keyed by filename. onCreate makes the table, the save
 * and remove methods insert or delete single rows, and the lookups read rows back. The dataRoot
 * lookup also deletes a row whose file no longer exists. Errors are logged and turned into false,
 * null or 0 instead of being thrown.
 */
package cn.brarilin.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import cn.brarilin.field_lib.common.android.log.Log;

import java.io.File;
import java.util.ArrayList;

public class ThumbnailDatabase extends SQLiteOpenHelper {
	public static final int database_version = 1;
	protected Context context;

	public ThumbnailDatabase(Context context, String database_name) {
		super(context, database_name, null, database_version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because filename is the primary key, saving the same filename twice fails and
		// saveThumbnail returns false. thumb_data has no declared type, so the bytes are stored as
		// given.
		String query = "create table if not exists db_thumbs (filename varchar(64) not null primary key, thumb_data)";
		Log.v(this.getClass().getSimpleName(), query);
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * getReadableDatabase normally returns a writable handle, which the insert needs. The
	 * statement is closed in finally on both the success and failure paths.
	 */
	public boolean saveThumbnail(String filename, byte[] thumbnail) {
		final SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement statement = null;
		try {
			String query = "insert into db_thumbs (filename, thumb_data) VALUES(?, ?)";
			Log.v(this.getClass().getSimpleName(), query, filename);
			statement = db.compileStatement(query);

			statement.clearBindings();
			statement.bindString(1, filename);
			statement.bindBlob(2, thumbnail);
			statement.executeInsert();
		} catch (Exception ex) {
			Log.e(this.getClass().getSimpleName(), ex.getMessage());

			return false;
		} finally {
			if (statement != null) statement.close();
		}

		return true;
	}

	public boolean removeThumbnail(String filename) {
		String query = "delete from db_thumbs where filename = ?";
		Log.v(this.getClass().getSimpleName(), query, filename);
		SQLiteDatabase db = this.getReadableDatabase();

		try {
			db.execSQL(query, new String[] { filename });
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage());

			return false;
		}

		return true;
	}

	/**
	 * Returns the stored bytes for an exact filename match. It returns null when there is no row
	 * or when the query fails.
	 */
	public byte[] getThumbnail(File dataRoot, String filename) {
		String query = "select * from db_thumbs where filename = ? limit 1";
		Log.v(this.getClass().getSimpleName(), query, filename);
		final SQLiteDatabase db = this.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, new String[] { filename });
			if (cursor.moveToFirst()) {
				byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex("thumb_data"));
				cursor.close();

				return thumbnail;
			}

			// close cursor
			cursor.close();
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
		}

		return null;
	}

	public byte[] getThumbnail(File dataRoot) {
		// With limit 1, the loop sees at most one row, so removeList holds at most one name.
		String query = "select * from db_thumbs limit 1";
		Log.v(this.getClass().getSimpleName(), query);
		final SQLiteDatabase db = this.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, new String[] { });
			ArrayList<String> removeList = new ArrayList<String>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String filename = cursor.getString(cursor.getColumnIndex("filename"));
				byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex("thumb_data"));
				File fp = new File(dataRoot, filename);
				// If the row's file exists under dataRoot, its bytes are returned. Otherwise the
				// row is deleted and null is returned. For example, a row for "x.jpg" with no file
				// under dataRoot is removed, so the next call sees the following row.
				if (fp.exists()) {
					Log.v(this.getClass().getSimpleName(), "Photo exists", fp.toString());

					// The cursor is closed before removeThumbnail runs its delete statements.
					cursor.close();

					for (String rm : removeList) {
						removeThumbnail(rm);
					}

					return thumbnail;
				} else {
					Log.v(this.getClass().getSimpleName(), "Photo not exists, remote later", fp.toString());

					removeList.add(filename);
				}

				cursor.moveToNext();
			}

			// close cursor
			cursor.close();

			for (String rm : removeList) {
				removeThumbnail(rm);
			}
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
		}

		return null;
	}

	public int getThumbnails() {
		// count(0) counts every row, and "limit 1" leaves the single aggregate row. A query error
		// leaves the result at 0.
		String query = "select count(0) as n_count from db_thumbs limit 1";
		Log.v(this.getClass().getSimpleName(), query);
		final SQLiteDatabase db = this.getReadableDatabase();
		int count = 0;
		try {
			Cursor cursor = db.rawQuery(query, new String[] { });
			if (cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex("n_count"));
			}

			// close cursor
			cursor.close();
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
		}

		return count;
	}

}
