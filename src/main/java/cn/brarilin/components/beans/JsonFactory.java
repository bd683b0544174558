/*
 * Builds a Workbook bean tree from a JSON template string. fromJson passes the text's "workbook"
 * object to read_Workbook, which reads the shared fields and then each entry of
 * "subworkbooks"."workbook". Each sub-workbook turns "sheets"."sheet" into Sheet objects and
 * "views"."view" into ListViewItem objects, and each sheet's "rows" array becomes typed Row
 * objects. Every read goes through the lenient getJson overloads: a null container, a missing key,
 * a bad index or a wrong type yields the caller's default instead of an exception. The default's
 * static type picks the overload, which is why callers cast null, as in (Integer) null.
 */
package cn.brarilin.components.beans;

import cn.brarilin.components.beans.rows.RowBool;
import cn.brarilin.components.beans.rows.RowDate;
import cn.brarilin.components.beans.rows.RowDistrict;
import cn.brarilin.components.beans.rows.RowFloat;
import cn.brarilin.components.beans.rows.RowGps;
import cn.brarilin.components.beans.rows.RowInteger;
import cn.brarilin.components.beans.rows.RowQuery;
import cn.brarilin.components.beans.rows.RowSelect;
import cn.brarilin.components.beans.rows.RowText;
import cn.brarilin.components.beans.rows.RowTime;
import cn.brarilin.field_lib.common.android.log.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFactory {
	public final static String UTF_8 = "UTF-8";

	/**
	 * Callers can loop the same way whether the key holds an array or a lone object:
	 * {"sheet":{...}} comes back as a one-element array. Any other value type, such as a string,
	 * falls through to the default without an exception.
	 */
	public static JSONArray getJson(JSONObject json, String name, JSONArray default_json) {
		if (json == null)
			return default_json;
		if (json.has(name)) {
			try {
				Object json_value = json.get(name);
				if (json_value instanceof JSONArray)
					return (JSONArray) json_value;
				else if (json_value instanceof JSONObject) {
					JSONArray j = new JSONArray();
					j.put(json_value);
					return j;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return default_json;
	}

	/**
	 * getInt throws when the value can't be read as a number, so a maxLength of "abc" prints a
	 * trace and returns the null the caller passed.
	 */
	public static Integer getJson(JSONObject json, String name, Integer default_value) {
		if (json == null)
			return default_value;
		if (json.has(name)) {
			try {
				return json.getInt(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return default_value;
	}

	/**
	 * The value is read as a double and narrowed to float, so precision beyond float is lost.
	 */
	public static Float getJson(JSONObject json, String name, Float default_value) {
		if (json == null)
			return default_value;
		if (json.has(name)) {
			try {
				return (float) json.getDouble(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return default_value;
	}

	/**
	 * Values that getBoolean accepts are read directly. Any other string is true only when it is
	 * exactly "1", so "0" or "yes" give false, not the default. A number such as 1 is not a
	 * string, so it yields the default. The boxed type lets a caller pass null as the default.
	 */
	public static Boolean getJson(JSONObject json, String name, Boolean default_value) {
		if (json == null)
			return default_value;
		if (json.has(name)) {
			try {
				return json.getBoolean(name);
			} catch (JSONException e) {
				try {
					Object val = json.get(name);
					if (val instanceof String)
						return "1".equals(val.toString());
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			}
		}
		return default_value;
	}

	/**
	 * Same rules as the Boolean overload; this one is chosen when the default is a primitive, such
	 * as the literal false the read_ methods pass.
	 */
	public static boolean getJson(JSONObject json, String name, boolean default_value) {
		if (json == null)
			return default_value;
		if (json.has(name)) {
			try {
				return json.getBoolean(name);
			} catch (JSONException e) {
				try {
					Object val = json.get(name);
					if (val instanceof String)
						return "1".equals(val.toString());
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			}
		}
		return default_value;
	}

	/**
	 * The read_ methods pass "", so an absent text field becomes an empty string, never null.
	 */
	public static String getJson(JSONObject json, String name, String default_string) {
		if (json == null)
			return default_string;
		if (json.has(name)) {
			try {
				return json.getString(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return default_string;
	}

	/**
	 * An index outside 0..length()-1 returns the default without touching the array.
	 */
	public static String getJson(JSONArray json_array, int idx, String default_value) {
		if (json_array == null)
			return default_value;
		if (idx >= 0 && idx < json_array.length()) {
			try {
				return json_array.getString(idx);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return default_value;
	}

	/**
	 * Callers pass (JSONObject) null, so a missing or non-object section reads as null and can be
	 * skipped.
	 */
	public static JSONObject getJson(JSONObject json, String name, JSONObject default_json) {
		if (json == null)
			return default_json;
		if (json.has(name)) {
			try {
				return json.getJSONObject(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return default_json;
	}

	public static JSONObject getJson(JSONArray json_array, int idx, JSONObject default_value) {
		if (json_array == null)
			return default_value;
		if (idx >= 0 && idx < json_array.length()) {
			try {
				return json_array.getJSONObject(idx);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return default_value;
	}

	/**
	 * Missing keys leave the view with an empty format, an empty name and visible false.
	 */
	private static void read_View(ListViewItem view, JSONObject json) {
		view.setFormat(getJson(json, "format", ""));
		view.setName(getJson(json, "name", ""));
		view.setVisible(getJson(json, "visible", false));
	}

	/**
	 * The "analysis" key fills the row tag.
	 */
	private static void read_Row(Row row, JSONObject json) {
		// Every typed reader calls this first. Missing text keys become "" and the two flags
		// become false, so a row object of {} still yields a row.
		row.setTag(getJson(json, "analysis", ""));
		row.setName(getJson(json, "name", ""));
		row.setTitle(getJson(json, "title", ""));
		row.setValue(getJson(json, "value", ""));
		row.setRemarks(getJson(json, "remarks", ""));
		row.setFormat(getJson(json, "format", ""));
		row.setRequired(getJson(json, "required", false));
		row.setReadOnly(getJson(json, "readOnly", false));
	}

	private static void read_RowText(RowText row, JSONObject json) {
		read_Row(row, json);
		// lines defaults to 1, and an absent length limit reads as null rather than 0.
		row.setLines(getJson(json, "lines", 1));
		row.setMinLength(getJson(json, "minLength", (Integer) null));
		row.setMaxLength(getJson(json, "maxLength", (Integer) null));
	}

	private static void read_RowInteger(RowInteger row, JSONObject json) {
		read_Row(row, json);
		// An absent or non-numeric bound reads as null.
		row.setMinValue(getJson(json, "minValue", (Integer) null));
		row.setMaxValue(getJson(json, "maxValue", (Integer) null));
	}

	private static void read_RowFloat(RowFloat row, JSONObject json) {
		read_Row(row, json);
		row.setMinValue(getJson(json, "minValue", (Float) null));
		row.setMaxValue(getJson(json, "maxValue", (Float) null));
	}

	private static void read_RowDistrict(RowDistrict row, JSONObject json) {
		read_Row(row, json);
		row.setLevel(getJson(json, "level", 1));
	}

	private static void read_RowSelect(RowSelect row, JSONObject json) {
		read_Row(row, json);
		// "single": false makes the row multi-choice; a missing key keeps it single-choice.
		row.setMulti(!getJson(json, "single", true));

		// Options live under "values"."string". Without a "values" object, the options and the
		// cascade level are left untouched.
		JSONObject values = getJson(json, "values", (JSONObject) null);
		if (values != null) {
			ArrayList<String> levels = row.getValues();
			JSONArray str_values = getJson(values, "string", (JSONArray) null);
			if (str_values != null) {
				int length = str_values.length();
				for (int i = 0; i < length; ++i) {
					// Readable, non-empty strings are added in array order, so ["a","","b"] adds a
					// and b.
					String v = getJson(str_values, i, "");
					if (v.length() > 0)
						levels.add(v);
				}
			}
			// The builder parses the collected list even when "string" was absent, and its
			// cascade_level becomes the row's.
			CTreeBuider b = new CTreeBuider();
			b.parse(levels);
			row.setCascadeLevel(b.cascade_level);
		}
	}

	private static void read_RowQuery(RowQuery row, JSONObject json) {
		read_Row(row, json);
		row.setDict(getJson(json, "dict", ""));
		row.setMinLength(getJson(json, "minLength", (Integer) null));
		row.setMaxLength(getJson(json, "maxLength", (Integer) null));
	}

	private static void read_RowGps(RowGps row, JSONObject json) {
		read_Row(row, json);
		row.setUserInput(getJson(json, "userInput", false));
		row.setGpsOnly(getJson(json, "gpsOnly", false));
		row.setGpsDfm(getJson(json, "gpsDfm", false));
		row.setGpsAlt(getJson(json, "gpsAlt", false));
	}

	/**
	 * Each array element is an object whose keys name row types, so
	 * [{"rowint":{...}},{"rowtext":{...}}] yields a RowInteger and then a RowText. An element with
	 * several type keys yields one row per recognised key, in iterator order. Unknown keys,
	 * non-object elements and non-object values are skipped silently.
	 */
	private static void read_Rows(ArrayList<Row> rows, JSONArray json_array) {
		int length = json_array.length();
		for (int i = 0; i < length; ++i) {
			JSONObject row_json = getJson(json_array, i, (JSONObject) null);
			if (row_json == null)
				continue;
			Iterator<String> iterator = row_json.keys();
			while (iterator.hasNext()) {
				String row_type = iterator.next();
				JSONObject json = getJson(row_json, row_type, (JSONObject) null);
				if (json == null)
					continue;
				else if ("rowtext".equals(row_type)) {
					RowText row = new RowText();
					read_RowText(row, json);
					rows.add(row);
				} else if ("rowtime".equals(row_type)) {
					RowTime row = new RowTime();
					// Time, date and bool rows carry only the common fields.
					read_Row(row, json);
					rows.add(row);
				} else if ("rowdate".equals(row_type)) {
					RowDate row = new RowDate();
					read_Row(row, json);
					rows.add(row);
				} else if ("rowbool".equals(row_type)) {
					RowBool row = new RowBool();
					read_Row(row, json);
					rows.add(row);
				} else if ("rowint".equals(row_type)) {
					RowInteger row = new RowInteger();
					read_RowInteger(row, json);
					rows.add(row);
				} else if ("rowfloat".equals(row_type)) {
					RowFloat row = new RowFloat();
					read_RowFloat(row, json);
					rows.add(row);
				} else if ("rowdistrict".equals(row_type)) {
					RowDistrict row = new RowDistrict();
					read_RowDistrict(row, json);
					rows.add(row);
				} else if ("rowselect".equals(row_type)) {
					RowSelect row = new RowSelect();
					read_RowSelect(row, json);
					rows.add(row);
				} else if ("rowquery".equals(row_type)) {
					RowQuery row = new RowQuery();
					read_RowQuery(row, json);
					rows.add(row);
				} else if ("rowgps".equals(row_type)) {
					RowGps row = new RowGps();
					read_RowGps(row, json);
					rows.add(row);
				}
			}
		}
	}

	private static void read_Sheet(Sheet sheet, JSONObject json) {
		sheet.setCaption(getJson(json, "caption", ""));
		sheet.setRemarks(getJson(json, "remarks", ""));

		// Rows are appended to the list getRows returns. Without a "rows" array, the sheet keeps
		// only its caption and remarks.
		ArrayList<Row> rows = sheet.getRows();
		JSONArray json_array = getJson(json, "rows", (JSONArray) null);
		if (json_array == null)
			return;
		read_Rows(rows, json_array);

	}

	/**
	 * Workbook also passes through here. A missing "name" sets the name to "", replacing any value
	 * already held, and camera, movie and voice default to 0.
	 */
	private static void read_SubWorkbook(SubWorkbook workbook, JSONObject json) {
		workbook.setName(getJson(json, "name", ""));
		workbook.setTitle(getJson(json, "title", ""));
		workbook.setRemarks(getJson(json, "remarks", ""));
		workbook.setCamera(getJson(json, "camera", 0));
		workbook.setMovie(getJson(json, "movie", 0));
		workbook.setVoice(getJson(json, "voice", 0));

		JSONObject sheets = getJson(json, "sheets", (JSONObject) null);
		if (sheets != null) {
			Sheets mysheets = workbook.getSheets();
			JSONArray sheets_array = getJson(sheets, "sheet", (JSONArray) null);
			// A "sheets" object without a "sheet" array adds no sheet; "views" are still read.
			int length = sheets_array == null ? 0 : sheets_array.length();
			for (int i = 0; i < length; ++i) {
				JSONObject sheet = getJson(sheets_array, i, (JSONObject) null);
				if (sheet == null)
					continue;
				Sheet mysheet = new Sheet();
				read_Sheet(mysheet, sheet);
				mysheets.add(mysheet);
			}
		}

		JSONObject views = getJson(json, "views", (JSONObject) null);
		if (views != null) {
			ListViewItems myview_items = workbook.getViews();
			// If "views" is present but lacks "seq", seq becomes false. If "views" is absent, the
			// flag keeps its current value.
			myview_items.setSeq(getJson(views, "seq", false));
			JSONArray view_items = getJson(views, "view", (JSONArray) null);
			// This return leaves the whole method, so any step added after this block would be
			// skipped when "view" is missing.
			if (view_items == null)
				return;
			int length = view_items.length();
			for (int i = 0; i < length; ++i) {
				JSONObject view_item = getJson(view_items, i, (JSONObject) null);
				if (view_item == null)
					continue;
				ListViewItem myview = new ListViewItem();
				read_View(myview, view_item);
				myview_items.add(myview);
			}
		}
	}

	private static void read_Workbook(Workbook workbook, JSONObject json) {
		// The common fields are read first. If "subworkbooks" or its "workbook" array is missing,
		// the method returns with no sub-workbooks added.
		read_SubWorkbook(workbook, json);

		workbook.setAuthor(getJson(json, "author", ""));
		workbook.setCdate(getJson(json, "cdate", ""));
		workbook.setGps(getJson(json, "gps", ""));

		SubWorkbooks workbooks = workbook.getSubworkbooks();

		JSONObject subworkbooks = getJson(json, "subworkbooks", (JSONObject) null);
		if (subworkbooks == null)
			return;
		JSONArray subworkbook_array = getJson(subworkbooks, "workbook", (JSONArray) null);
		if (subworkbook_array == null)
			return;
		int length = subworkbook_array.length();
		for (int i = 0; i < length; ++i) {
			JSONObject subworkbook_json = getJson(subworkbook_array, i, (JSONObject) null);
			if (subworkbook_json == null)
				continue;
			SubWorkbook subworkbook = new SubWorkbook();
			read_SubWorkbook(subworkbook, subworkbook_json);
			workbooks.add(subworkbook);
		}
	}

	/**
	 * Malformed text makes the JSONObject constructor throw JSONException to the caller. Valid
	 * JSON without a "workbook" object returns an empty new Workbook. A minimal input is
	 * {"workbook":{"sheets":{"sheet":[{"rows":[{"rowtext":{"name":"a"}}]}]}}}.
	 */
	public static Workbook fromJson(String workbook_input) throws JSONException {
		Log.d(JsonFactory.class.getSimpleName(), workbook_input);
		Workbook workbook = new Workbook();
		JSONObject json = new JSONObject(workbook_input);
		json = getJson(json, "workbook", (JSONObject) null);
		if (json != null)
			read_Workbook(workbook, json);
		return workbook;
	}
}
