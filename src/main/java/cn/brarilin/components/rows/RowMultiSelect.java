/*
 * Multiple-choice row: one checkbox line per option from the RowSelect, with a text box under any
 * option whose title ends in "[?]" for a typed "other" answer. selectValues is the shared model.
 * setValue or setDefaultValue builds it, and it is handed by reference to ListAdapter, whose click
 * and text listeners write checks and typed text straight into it. serialize and getValue then
 * read it back as parallel "index" and "value" arrays. render must run before either setter, since
 * both call measureHeight and notify the adapter that render creates.
 */
package cn.brarilin.components.rows;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.rows.RowSelect;
import cn.brarilin.components.utils.DataFormatter;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多选题控件
 * 
 */
public class RowMultiSelect extends BaseControl {

	/**
	 * Declares the two keys getValue writes: "value", the checked texts, and "index", their option
	 * positions, labelled with the row title and the title plus " No.".
	 */
	public static List<RowControlManager.FieldDefn> getFieldsDefn(Context context, Row row) {
		List<RowControlManager.FieldDefn> fields = new ArrayList<RowControlManager.FieldDefn>();
		fields.add(new RowControlManager.FieldDefn("value", row.getTitle(), String.class));
		fields.add(new RowControlManager.FieldDefn("index", row.getTitle() + " No.", String.class));
		return fields;
	}

	private RowSelect getRowSelect() {
		return (RowSelect) this.row;
	}

	protected ListAdapter mSimpleAdapter;
	protected ListView row_listView;
	/**
	 * Model of the options in display order; its positions are the indexes saved and restored. The
	 * adapter holds this same list, so it is cleared and refilled in place and never replaced.
	 */
	protected List<SelectValue> selectValues = new ArrayList<SelectValue>();
	/**
	 * Marks an option title as an "other" choice with a text box; the suffix stays part of the
	 * title, and of the saved value unless the user edits the box.
	 */
	private static String other_value_tag = "[?]";

	/**
	 * Sets the list height to the sum of every item's measured height plus the dividers between
	 * them, building each item view afresh. With three 48 px items and a 1 px divider that is 144
	 * + 2 = 146. Any change to item heights, such as an "other" box turning visible, needs another
	 * call.
	 */
	private void measureHeight() {
		int totalHeight = 0;
		for (int i = 0; i < mSimpleAdapter.getCount(); i++) {
			View view = mSimpleAdapter.getView(i, null, row_listView);
			view.measure(0, 0);
			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = row_listView.getLayoutParams();
		params.height = totalHeight + (row_listView.getDividerHeight() * (row_listView.getCount() - 1));
		row_listView.setLayoutParams(params);
	}

	@Override
	public void render(LayoutInflater inflater, LinearLayout parent) {
		super.render(inflater, parent);
		RowSelect rowSelect = getRowSelect();
		row_listView = (ListView) rootView.findViewById(R.id.row_listView);
		mSimpleAdapter = new ListAdapter(activity, selectValues);
		// Only a click on an "other" option re-measures, since only those items change height when
		// their box shows or hides.
		mSimpleAdapter.setOnItemClickListener(new ListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, boolean extra) {
				if (extra) {
					measureHeight();
				}
			}
		});
		row_listView.setAdapter(mSimpleAdapter);
		// Measured now while selectValues may still be empty; the setters measure again once they
		// fill it.
		measureHeight();
		mSimpleAdapter.notifyDataSetChanged();
	}

	/**
	 * Takes the row's configured value, else the value getValue last stored, else nothing checked.
	 * Each piece from Utils.split is read in the "index;text" form getValue stores, and only its
	 * index part is kept.
	 */
	protected void setDefaultValue() {
		String strDefaultValue = row.getValue();
		if (TextUtils.isEmpty(strDefaultValue)) {
			strDefaultValue = getLastValue();
		}
		if (TextUtils.isEmpty(strDefaultValue)) {
			strDefaultValue = "";
		}
		List<String> arrDefaultValue = Utils.split(strDefaultValue, "\n\t");
		List<String> arrDefaultItems = new ArrayList<String>();

		// For a piece "2;Blue", "2" is kept, which checks the option at position 2; the text is
		// dropped, so an "other" box restarts from its title.
		for (String item : arrDefaultValue) {
			String[] parts = item.split(";");
			if (parts.length > 0) {
				arrDefaultItems.add(parts[0]);
			}
		}

		selectValues.clear();

		RowSelect rowSelect = getRowSelect();
		List<String> list = rowSelect.getValues();
		Utils.Arrays<String> utils = new Utils.Arrays<String>();
		for (int i = 0, t = list.size(); i < t; i++) {
			String key = list.get(i);
			// Matching compares the index as text, so a piece that is not a plain position number
			// checks nothing.
			boolean checked = utils.inArray(arrDefaultItems, String.valueOf(i));
			SelectValue value = new SelectValue(key, checked);
			selectValues.add(value);
		}

		measureHeight();
		mSimpleAdapter.notifyDataSetChanged();
	}

	@Override
	public void setValue(JSONObject jsonValue) {
		if (jsonValue == null) {
			setDefaultValue();
			return;
		}
		List<String> arrDefaultItems = new ArrayList<String>();

		// The "index" array restores checks; of the saved "value" texts, only a checked "other"
		// option's typed text is read back.
		JSONArray defaultIndexes = JsonFactory.getJson(jsonValue, "index", (JSONArray) null);
		JSONArray defaultValues = JsonFactory.getJson(jsonValue, "value", (JSONArray) null);
		// Without an "index" array no option is checked, even when "value" is present.
		if (defaultIndexes != null) {
			arrDefaultItems.clear();
			try {
				// If getInt fails partway, the indexes read before the failure are kept.
				for (int i = 0, t = defaultIndexes.length(); i < t; i++) {
					int id = defaultIndexes.getInt(i);
					arrDefaultItems.add(String.valueOf(id));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		selectValues.clear();

		RowSelect rowSelect = getRowSelect();
		List<String> list = rowSelect.getValues();
		Utils.Arrays<String> utils = new Utils.Arrays<String>();
		for (int i = 0, t = list.size(); i < t; i++) {
			String key = list.get(i);
			boolean checked = utils.inArray(arrDefaultItems, String.valueOf(i));
			SelectValue value = new SelectValue(key, checked);
			// The texts are saved in the order of the indexes.
			int at = arrDefaultItems.indexOf(String.valueOf(i));
			// Example: index [1, 3] and value ["B", "typed"], with option 3 an "other" entry, give
			// at = 1, so its box gets "typed". When value is too short, optString falls back to
			// the title.
			if (value.isExtra() && at >= 0 && defaultValues != null) {
				value.setValue(defaultValues.optString(at, key));
			}
			selectValues.add(value);
		}

		measureHeight();
		mSimpleAdapter.notifyDataSetChanged();
	}

	/**
	 * Writes the checked options in list order with no required check, so a partial answer can be
	 * kept. indexOf finds each item by identity, as SelectValue keeps Object's equals, which gives
	 * its position.
	 */
	@Override
	public JSONObject serialize() {
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray();
		JSONArray values = new JSONArray();
		try {
			for (SelectValue value : selectValues) {
				if (value.isChecked()) {
					arr.put(selectValues.indexOf(value));
					values.put(value.getValue());
				}
			}
			json.put("index", arr);
			json.put("value", values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Builds the same arrays as serialize but validates first. A required row with nothing
	 * checked, or with a checked "other" option whose text is empty, shows its page and returns
	 * null before the last value is stored.
	 */
	@Override
	public JSONObject getValue(IActivatePager pager) {
		JSONArray arr = new JSONArray();
		JSONArray values = new JSONArray();
		boolean missing = false;
		List<String> arr_last = new ArrayList<String>();
		JSONObject json = new JSONObject();
		try {
			for (SelectValue value : selectValues) {
				if (value.isChecked()) {
					int index = selectValues.indexOf(value);
					arr.put(index);
					String strvalue = value.getValue();
					// An untouched "other" option still holds its title as value, so it counts as
					// filled; only a box the user empties is missing.
					if (value.isExtra() && TextUtils.isEmpty(strvalue)) {
						missing = true;
					}
					values.put(strvalue);
					arr_last.add(String.valueOf(index) + ";" + strvalue);
				}
			}
			if (row.isRequired() && (arr.length() == 0 || missing)) {
				pager.activatePage(position);
				showRequiredMessage();
				row_listView.requestFocus();
				return null;
			}
			// Stored as lines of "index;text", such as "0;Red" and "3;my answer", which is the
			// form setDefaultValue parses.
			setLastValue(Utils.join(arr_last, "\n"));

			json.put("value", values);
			json.put("index", arr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Joins the saved texts with commas in place of {value}, or uses the no-data text when the
	 * array is missing or empty. The template is the argument, else the row's format, else
	 * "{title}{sep}{value}". A formatting failure shows a toast and returns an empty string.
	 */
	@Override
	public String format(Context context, Row row, String format, JSONObject json) {
		String sep = context.getString(R.string.msg_sep0);
		String nodata = context.getString(R.string.msg_nodata);
		String title = row.getTitle();
		JSONArray arrJsonValue = JsonFactory.getJson(json, "value", (JSONArray) null);
		String value = "";
		if (arrJsonValue != null) {
			try {
				ArrayList<String> v = new ArrayList<>();
				int length = arrJsonValue.length();
				for (int i = 0; i < length; i++) {
					v.add(arrJsonValue.getString(i));
				}
				value = Utils.join(v, ",");
			} catch (Exception ex) {
				Log.e(getClass().getSimpleName(), ex.getLocalizedMessage());
			}
		}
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

	/**
	 * One option: title is what is shown and value is what is saved. Value starts as the title and
	 * is replaced by typed text for an "other" option.
	 */
	public static class SelectValue {
		String title;
		boolean checked;
		boolean extra;
		String value;

		public SelectValue(String title, boolean checked) {
			this.title = title;
			this.checked = checked;
			this.extra = false;
			this.value = title;
			if (!TextUtils.isEmpty(title)) {
				// Only a title ending in "[?]" gets a text box; an empty or null title never does.
				this.extra = title.endsWith(other_value_tag);
			}
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public boolean isExtra() {
			return extra;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}

	/**
	 * Binds the shared selectValues list; item ids are positions, which match the saved indexes.
	 */
	public static class ListAdapter extends BaseAdapter {
		private List<SelectValue> selectValues;
		private Context context;
		private OnItemClickListener mOnItemClickListener;

		public ListAdapter(Context context, List<SelectValue> selectValues) {
			this.context = context;
			this.selectValues = selectValues;
		}

		@Override
		public int getCount() {
			return selectValues.size();
		}

		@Override
		public SelectValue getItem(int position) {
			return selectValues.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public OnItemClickListener getOnItemClickListener() {
			return mOnItemClickListener;
		}

		public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
			this.mOnItemClickListener = onItemClickListener;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// A watcher is added once per new view, not on every bind, so a reused view never
			// stacks them. It writes to whichever option the view's tag names at that moment.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.row_multiselect_item, null);
				final View itemView = view;
				// The typed "other" text is kept as the value of the option this view shows (its tag).
				((EditText) view.findViewById(R.id.row_item_value)).addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						((SelectValue) itemView.getTag()).setValue(s.toString());
					}
				});
			}
			TextView row_item_title = (TextView) view.findViewById(R.id.row_item_title);
			final CheckBox row_item_checkbox = (CheckBox) view.findViewById(R.id.row_item_checkbox);
			final EditText row_item_value = (EditText) view.findViewById(R.id.row_item_value);
			final SelectValue selectValue = getItem(position);
			// The tag must be set before setText below, because setText fires the watcher and
			// would otherwise copy this text into the option the view showed before.
			view.setTag(selectValue);
			// Hidden on each bind because views are reused; only a checked "other" option shows
			// it.
			row_item_value.setVisibility(View.GONE);
			if (selectValue.isExtra()) {
				if (selectValue.isChecked()) {
					row_item_value.setVisibility(View.VISIBLE);
				}
				row_item_value.setText(selectValue.getValue());
			}
			// Replaced on every bind so a click acts on this position's option and views. It
			// toggles the checkbox first and then copies that state into the model, which keeps
			// the two in step.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					row_item_checkbox.toggle();
					selectValue.setChecked(row_item_checkbox.isChecked());
					if (selectValue.isExtra()) {
						if (selectValue.isChecked()) {
							row_item_value.setVisibility(View.VISIBLE);
						} else {
							row_item_value.setVisibility(View.GONE);
						}
					}
					// Passes whether the item is an "other" option, which the control uses to
					// decide whether to re-measure the list height.
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(view, selectValue.isExtra());
					}
				}
			});
			row_item_title.setText(selectValue.getTitle());
			row_item_checkbox.setChecked(selectValue.isChecked());
			return view;
		}

		public interface OnItemClickListener {
			public void onItemClick(View view, boolean extra);
		}
	}

	@Override
	protected int getResid() {
		return R.layout.row_multiselect;
	}
}
