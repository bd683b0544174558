/*
 * Runs read-only queries against an existing species database through SQLiteOpenHelper. One query
 * lists kingdoms, and the other searches species with an optional kingdom filter and text pattern.
 * onCreate and onUpgrade do nothing, so the file given to the constructor must already hold the
 * colchina_species and colchina_families tables. Both queries return null on any exception and an
 * empty list when no rows match.
 */
package cn.brarilin.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.brarilin.field_lib.common.android.log.Log;

import java.util.ArrayList;
import java.util.List;

public class SpeciesDatabase extends SQLiteOpenHelper {

	public static final int database_version = 1;
	protected Context context;

	/**
	 * toString returns kingdom_c, so a list widget that shows a Kingdom object displays that
	 * column.
	 */
	public static class Kingdom {
		@Override
		public String toString() {
			return kingdom_c;
		}

		public String kingdom_e;
		public String kingdom_c;
	}

	public static class Species {
		/**
		 * Filled from the name_code column.
		 */
		public String guid;
		public String family_c;
		public String genus_c;
		public String species_c;
		/**
		 * Filled from the canonical_name column.
		 */
		public String species_e;
	}

	public SpeciesDatabase(Context context, String database_name) {
		super(context, database_name, null, database_version);
		this.context = context;
	}

	/**
	 * Creates no schema. If a database lacks the tables, the queries fail and return null.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<Kingdom> findKingdoms() {
			final List<Kingdom> list = new ArrayList<Kingdom>();
			final SQLiteDatabase db = this.getReadableDatabase();
			try {

				final StringBuilder builder = new StringBuilder();
				builder.append("select kingdom_e, kingdom_c from colchina_families ");
				// Grouping gives one row per distinct kingdom_e. Under SQLite rules, kingdom_c
				// comes from an arbitrary row of each group.
				builder.append("group by kingdom_e ");
				Log.v(this.getClass().getSimpleName(), builder.toString());
				final Cursor cursor = db.rawQuery(builder.toString(), new String[0]);
				// On an empty result, moveToFirst leaves the cursor after the last row, so the
				// loop adds nothing.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					final Kingdom bean = new Kingdom();
					bean.kingdom_e = cursor.getString(cursor.getColumnIndex("kingdom_e"));
					bean.kingdom_c = cursor.getString(cursor.getColumnIndex("kingdom_c"));
					list.add(bean);
					cursor.moveToNext();
				}

				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();

				return null;
			}

			return list;
		}

	/**
	 * Picks one of four query shapes, depending on whether kingdom_e and name are empty. Every
	 * shape orders by rowid and caps the result at 1000 rows.
	 */
	public List<Species> findByName(String kingdom_e, String name) {
		final List<Species> list = new ArrayList<Species>();
		final SQLiteDatabase db = this.getReadableDatabase();

		final StringBuilder builder = new StringBuilder();
		builder.append(" SELECT a.name_code, b.family_c, a.genus_c, a.species_c, a.canonical_name");
		// The left join gives species without a matching family row a null family_c. "WHERE 1 = 1"
		// lets every branch append its conditions starting with "and".
		builder.append(" FROM colchina_species as a left join colchina_families as b on a.family_id = b.record_id WHERE 1 = 1 ");

		Cursor cursor = null;
		String[] args;
		if (TextUtils.isEmpty(kingdom_e)) {
			if (TextUtils.isEmpty(name)) {
				builder.append(" ORDER BY a._rowid_ ASC LIMIT 0, 1000 ");
				Log.v(this.getClass().getSimpleName(), builder.toString(), name);

				args = new String[] {};
			} else {
				// Wraps name for a substring match. For example, "ab" becomes "%ab%", bound once
				// for each of the three LIKE placeholders.
				String pattern = "%"+ name +"%";
				builder.append(" and ( a.species_c LIKE ? OR a.canonical_name LIKE ? OR b.family_c LIKE ? )");
				builder.append(" ORDER BY a._rowid_ ASC LIMIT 0, 1000 ");
				Log.v(this.getClass().getSimpleName(), builder.toString(), name);

				args = new String[] { pattern, pattern, pattern };
			}
		} else {
			if (TextUtils.isEmpty(name)) {
				builder.append(" and b.kingdom_e = ?");
				builder.append(" ORDER BY a._rowid_ ASC LIMIT 0, 1000 ");
				Log.v(this.getClass().getSimpleName(), builder.toString(), name);

				args = new String[] { kingdom_e };
			} else {
				String pattern = "%"+ name +"%";
				builder.append(" and b.kingdom_e = ? and ( a.species_c LIKE ? OR a.canonical_name LIKE ? OR b.family_c LIKE ? )");
				builder.append(" ORDER BY a._rowid_ ASC LIMIT 0, 1000 ");
				Log.v(this.getClass().getSimpleName(), builder.toString(), name);

				// The argument order must follow the placeholders: the kingdom first, then the
				// pattern three times. A kingdom filter also drops rows whose family join found
				// nothing.
				args = new String[] { kingdom_e, pattern, pattern, pattern };
			}
		}

		try {
			cursor = db.rawQuery(builder.toString(), args);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final Species bean = new Species();
				bean.guid = cursor.getString(cursor.getColumnIndex("name_code"));
				bean.family_c = cursor.getString(cursor.getColumnIndex("family_c"));
				bean.genus_c = cursor.getString(cursor.getColumnIndex("genus_c"));
				bean.species_c = cursor.getString(cursor.getColumnIndex("species_c"));
				bean.species_e = cursor.getString(cursor.getColumnIndex("canonical_name"));
				list.add(bean);
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}

		return list;
	}
}
