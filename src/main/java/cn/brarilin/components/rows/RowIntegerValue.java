package cn.brarilin.components.rows;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.rows.RowInteger;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 整数控件
 * 
 */
public class RowIntegerValue extends BaseTextControl {

	/**
	 * Declares one stored field, "value", typed Integer and labelled with the row title.
	 */
	public static List<RowControlManager.FieldDefn> getFieldsDefn(Context context, Row row) {
		List<RowControlManager.FieldDefn> fields = new ArrayList<RowControlManager.FieldDefn>();
		fields.add(new RowControlManager.FieldDefn("value", row.getTitle(), Integer.class));
		return fields;
	}

	private RowInteger getRowInteger() {
		return (RowInteger) this.row;
	}

	@Override
	public JSONObject getValue(IActivatePager pager) {
		// Blank input gives a null vi, and the range checks are skipped.
		String value = Utils.trim_empty(row_valueEditText.getText().toString());
		RowInteger rowInt = getRowInteger();
		Integer vi = Utils.toInteger(value, null);

		// The required check runs on the text; a non-empty entry that does not parse (such as one
		// beyond the int range) is refused after it.
		if (row.isRequired() && !checkRequired(activity, value, row_valueEditText)) {
			pager.activatePage(position);
			return null;
		}
		if (vi == null && !TextUtils.isEmpty(value)) {
			pager.activatePage(position);
			Toast.makeText(activity, activity.getString(R.string.wb_format_error, row.getTitle()), Toast.LENGTH_LONG).show();
			row_valueEditText.requestFocus();
			return null;
		}
		// Bounds apply only when the text parsed; each limit is optional and inclusive, so with
		// minValue 5 an entry of 5 is accepted and 4 is rejected.
		if (vi != null) {
			Integer minValue = rowInt.getMinValue();
			if (minValue != null) {
				if (vi < minValue) {
					pager.activatePage(position);
					Toast.makeText(activity, activity.getString(R.string.wbe_error_minvalue_field, String.valueOf(minValue)), Toast.LENGTH_LONG).show();
					row_valueEditText.requestFocus();
					return null;
				}
			}
			Integer maxValue = rowInt.getMaxValue();
			if (maxValue != null) {
				if (vi > maxValue) {
					pager.activatePage(position);
					Toast.makeText(activity, activity.getString(R.string.wbe_error_maxvalue_field, String.valueOf(maxValue)), Toast.LENGTH_LONG).show();
					row_valueEditText.requestFocus();
					return null;
				}
			}
		}

		// A non-required empty field still yields a JSON object, with vi as null.
		JSONObject json = new JSONObject();
		try {
			json.put("value", vi);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	protected int getResid() {
		return R.layout.row_integervalue;
	}
}
