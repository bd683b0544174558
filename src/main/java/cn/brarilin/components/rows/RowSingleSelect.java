/*
 * Single-choice row shown as a spinner whose first entry is a "no selection" placeholder. Spinner
 * position therefore equals option index plus one, and saved indexes are shifted back by one.
 * Options whose titles end in "[?]" have their spinner positions kept in editor_index; choosing
 * one shows a text box whose trimmed text replaces the option title as the saved value. render
 * must run before any setter, as the setters use the spinner and box it finds. Restores go through
 * setValue(Integer, String), which clamps the position and posts the selection.
 */
package cn.brarilin.components.rows;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.rows.RowSelect;
import cn.brarilin.components.utils.DataFormatter;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 单选题控件
 * 
 */
public class RowSingleSelect extends BaseControl {

	public static List<RowControlManager.FieldDefn> getFieldsDefn(Context context, Row row) {
		List<RowControlManager.FieldDefn> fields = new ArrayList<RowControlManager.FieldDefn>();
		fields.add(new RowControlManager.FieldDefn("value", row.getTitle(), String.class));
		fields.add(new RowControlManager.FieldDefn("index", row.getTitle() + " No.", Integer.class));
		return fields;
	}

	private RowSelect getRowSelect() {
		return (RowSelect) this.row;
	}

	private Spinner row_spinner;
	private EditText row_ex_value;
	/**
	 * Holds spinner positions, not option indexes: options ["A", "Other[?]"] give adapter entries
	 * placeholder, "A", "Other[?]" and editor_index [2].
	 */
	private ArrayList<Integer> editor_index = new ArrayList<Integer>();
	private static String other_value_tag = "[?]";
	/**
	 * Set only by a posted restore and cleared by the listener call that restore triggers, so a
	 * restored selection does not move focus to the text box.
	 */
	private boolean skipFocus = false;

	/**
	 * ArrayAdapter item ids are positions, so itemId - 1 is the option index. It is -1 when the
	 * placeholder is chosen, and the placeholder's own text is then saved as value.
	 */
	@Override
	public JSONObject serialize() {
		JSONObject json = new JSONObject();
		try {
			String selected_value = Utils.trim_empty(this.row_spinner.getSelectedItem().toString());
			long itemId = this.row_spinner.getSelectedItemId();
			// As in getValue, a visible "other" box gives the value, so setValue puts the typed
			// text back into it.
			if (editor_index.size() > 0 && row_ex_value.getVisibility() == View.VISIBLE) {
				selected_value = Utils.trim_empty(row_ex_value.getText().toString());
			}
			json.put("value", selected_value);
			json.put("index", itemId - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Unlike serialize, the spinner text is not trimmed here; only the typed text is.
	 */
	@Override
	public JSONObject getValue(IActivatePager pager) {
		List<String> arr = new ArrayList<>();
		JSONObject json = new JSONObject();

		try {
			String selected_value = this.row_spinner.getSelectedItem().toString();
			long itemId = this.row_spinner.getSelectedItemId();
			String extra_value = "";
			if (editor_index.size() > 0 && row_ex_value.getVisibility() == View.VISIBLE) {
				extra_value = Utils.trim_empty(row_ex_value.getText().toString());
				selected_value = extra_value;
			}
			// Fails when the placeholder is chosen (id 0) or when the visible "other" box is
			// empty; focus moves to the box only while it is visible.
			if (row.isRequired() && (TextUtils.isEmpty(selected_value) || itemId == 0)) {
				pager.activatePage(position);
				showRequiredMessage();
				if (editor_index.size() > 0 && row_ex_value.getVisibility() == View.VISIBLE) {
					row_ex_value.requestFocus();
				}
				return null;
			}

			itemId = itemId - 1;

			arr.add(String.valueOf(itemId));
			arr.add(selected_value);

			// Stored as "index;value", for example "1;typed text", which setDefaultValue splits on
			// ";".
			setLastValue(Utils.join(arr, ";"));

			json.put("index", itemId);
			json.put("value", selected_value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public void render(LayoutInflater inflater, LinearLayout parent) {
		super.render(inflater, parent);
		RowSelect rowSelect = getRowSelect();
		row_spinner = (Spinner) rootView.findViewById(R.id.row_spinner);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item);
		List<String> arr = rowSelect.getValues();

		adapter.add(activity.getString(R.string.msg_no_selection));
		for (int i = 0; i < arr.size(); i++) {
			String value = arr.get(i);
			// Stores i + 1 so the entry skips the placeholder added above.
			if (value.endsWith(other_value_tag)) {
				editor_index.add(i + 1);
			}
			adapter.add(value);
		}
		row_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				Utils.Arrays<Integer> utils = new Utils.Arrays<>();
				// A user choice moves focus to the box, but a restore does not; skipFocus is
				// cleared after every call.
				if (utils.inArray(editor_index, position)) {
					row_ex_value.setVisibility(View.VISIBLE);
					if (!skipFocus) {
						row_ex_value.requestFocus();
					}
				} else {
					row_ex_value.setVisibility(View.GONE);
				}
				skipFocus = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				row_ex_value.setVisibility(View.GONE);
			}
		});
		row_spinner.setAdapter(adapter);

		row_ex_value = (EditText) rootView.findViewById(R.id.row_ex_value);
		row_ex_value.setVisibility(View.GONE);

	}

	/**
	 * Uses the row's configured value, else the last stored one. For example "2;abc" selects
	 * spinner position 3 and puts "abc" in the box. A first part that is not an integer leaves the
	 * spinner unchanged.
	 */
	protected void setDefaultValue() {
		String defaultValue = row.getValue();
		if (TextUtils.isEmpty(defaultValue)) {
			defaultValue = this.getLastValue();
		}
		if (TextUtils.isEmpty(defaultValue)) {
			return;
		}
		List<String> arr = Utils.split(defaultValue, ";");
		if (arr.size() == 0)
			return;
		Integer index = Utils.toInteger(arr.get(0), null);
		String value = arr.size() > 1 ? arr.get(1) : null;
		setValue(index, value);
	}

	@Override
	public void setValue(JSONObject jsonValue) {
		if (jsonValue == null) {
			setDefaultValue();
			return;
		}
		String value = JsonFactory.getJson(jsonValue, "value", "");
		// Without an "index" nothing changes. A missing "value" clears the box text once an index
		// exists.
		Integer index = JsonFactory.getJson(jsonValue, "index", (Integer) null);
		setValue(index, value);
	}

	private void setValue(Integer index, String value) {
		if (index == null)
			return;
		int length = row_spinner.getCount();
		// Clamped into the adapter: index -1 selects the placeholder, and an index past the last
		// option selects the last one.
		int position = index + 1;
		if (position < 0)
			position = 0;
		if (position >= length)
			position = length - 1;

		// Set even for an ordinary choice; the text stays hidden unless the selected position
		// shows the box.
		row_ex_value.setText(value);
		final int pos = position;
		// Posted so the selection happens after the spinner is laid out; skipFocus is set inside
		// the runnable so it pairs with this selection, and only when the position changes, as
		// selecting the current one calls no listener to reset it.
		row_spinner.post(new Runnable() {
			@Override
			public void run() {
				skipFocus = pos != row_spinner.getSelectedItemPosition();
				row_spinner.setSelection(pos);
			}
		});
	}

	/**
	 * Uses the saved "value" text, or the no-data text when it is empty. The template falls back
	 * from the argument to the row's format to "{title}{sep}{value}", and a failure shows a toast
	 * and returns an empty string.
	 */
	@Override
	public String format(Context context, Row row, String format, JSONObject json) {
		String sep = context.getString(R.string.msg_sep0);
		String nodata = context.getString(R.string.msg_nodata);
		String title = row.getTitle();
		String value = JsonFactory.getJson(json, "value", "");
		String strFormat = row.getFormat();

		if (TextUtils.isEmpty(format)) {
			format = strFormat;
		}
		if (TextUtils.isEmpty(format)) {
			format = "{title}{sep}{value}";
		}
		DataFormatter formater = new DataFormatter();
		formater.setFormat(format);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("sep", sep);

		if (TextUtils.isEmpty(value)) {
			value = nodata;
		}
		map.put("value", value);

		try {
			return formater.format(map);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.wb_format_error, row.getTitle()), Toast.LENGTH_SHORT).show();
			return "";
		}
	}

	@Override
	protected int getResid() {
		return R.layout.row_singleselect;
	}
}
