/*
 * On/off row backed by a Switch and saved as a boolean under "value". serialize and getValue write
 * the same object, so this row never fails validation or returns null. Defaults come only from the
 * row's configured value, never from a stored last value. format prints the value as "yes" or
 * "no".
 */
package cn.brarilin.components.rows;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.utils.DataFormatter;
import cn.brarilin.fielddata.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 开关控件
 * 
 */
public class RowSwitchPanel extends BaseControl {

	public static List<RowControlManager.FieldDefn> getFieldsDefn(Context context, Row row) {
		List<RowControlManager.FieldDefn> fields = new ArrayList<RowControlManager.FieldDefn>();
		fields.add(new RowControlManager.FieldDefn("value", row.getTitle(), Boolean.class));
		return fields;
	}

	private Switch row_switch;

	@Override
	public JSONObject serialize() {
		JSONObject json = new JSONObject();
		try {
			json.put("value", row_switch.isChecked());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public JSONObject getValue(IActivatePager pager) {
		JSONObject json = new JSONObject();
		try {
			json.put("value", row_switch.isChecked());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public void render(LayoutInflater inflater, LinearLayout parent) {
		super.render(inflater, parent);
		this.row_switch = (Switch) rootView.findViewById(R.id.row_switch);
		String strTitle = this.row.getTitle();
		// The label is the title followed by the separator resource text.
		row_switch.setText(String.format("%s%s", strTitle, activity.getString(R.string.msg_sep0)));
	}

	protected void setDefaultValue() {
		String defaultValue = row.getValue();
		// Only "1" exactly, or "on", "yes" or "true" in any letter case, turn the switch on; null,
		// empty or any other text leaves it off.
		if ("1".equals(defaultValue) || "on".equalsIgnoreCase(defaultValue) || "yes".equalsIgnoreCase(defaultValue) || "true".equalsIgnoreCase(defaultValue)) {
			row_switch.setChecked(true);
		} else {
			row_switch.setChecked(false);
		}
	}

	@Override
	public void setValue(JSONObject jsonValue) {
		if (jsonValue == null) {
			setDefaultValue();
			return;
		}
		// Falls back to false, so an object without "value" shows the switch off.
		boolean value = JsonFactory.getJson(jsonValue, "value", false);
		row_switch.setChecked(value);
	}

	@Override
	public String format(Context context, Row row, String format, JSONObject json) {
		// Unlike the select rows there is no no-data text; a missing value prints "no".
		String sep = context.getString(R.string.msg_sep0);
		String title = row.getTitle();
		boolean value = JsonFactory.getJson(json, "value", false);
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

		// Written as the fixed words "yes" and "no" rather than resource strings, so they stay the
		// same in every language.
		map.put("value", value ? "yes" : "no");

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
		return R.layout.row_switchpanel;
	}
}
