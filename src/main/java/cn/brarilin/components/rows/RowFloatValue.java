/*
 * A single text field whose entry must parse as a float. getValue refuses the entry if the row is
 * required and it is empty, if it does not parse, or if it falls outside the row's optional min
 * and max. Each refusal switches the pager to this row's page, shows a message and returns null. A
 * valid entry is returned as {"value": v}.
 */
package cn.brarilin.components.rows;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.rows.RowFloat;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Float Panel
 */
public class RowFloatValue extends BaseTextControl {

    /**
     * Exports one Float field keyed "value" and titled with the row title.
     */
    public static List<RowControlManager.FieldDefn> getFieldsDefn(Context context, Row row) {
        List<RowControlManager.FieldDefn> fields = new ArrayList<>();
        fields.add(new RowControlManager.FieldDefn("value", row.getTitle(), Float.class));
        return fields;
    }

    private RowFloat getRowFloat() {
        return (RowFloat) row;
    }

    @Override
    public JSONObject getValue(IActivatePager pager) {
        String value = Utils.trim_empty(row_valueEditText.getText().toString());
        RowFloat rowFloat = getRowFloat();
        // Parsed before the required check; text that does not parse is refused after it.
        Float v = Utils.toFloat(value, null);
        // Check required
        if (row.isRequired()) {
            if (!checkRequired(activity, value, row_valueEditText)) {
                pager.activatePage(position);
                return null;
            }
        }

        // For example, "abc" is refused here. An empty, non-required field passes with a null
        // value.
        if (v == null && !TextUtils.isEmpty(value)) {
            pager.activatePage(position);
            Toast.makeText(activity,
                    activity.getString(R.string.wb_format_error, row.getTitle()),
                    Toast.LENGTH_LONG).show();
            row_valueEditText.requestFocus();
            return null;
        }

        // The bounds are inclusive, and a null bound is not checked. With min 0 and max 10, 10 is
        // accepted and 10.5 is refused.
        if (v != null) {
            Float min = rowFloat.getMinValue();
            if ((min != null) && (v < min)) {
                pager.activatePage(position);
                Toast.makeText(activity,
                        activity.getString(R.string.wbe_error_minvalue_field, String.valueOf(min)),
                        Toast.LENGTH_LONG).show();
                row_valueEditText.requestFocus();
                return null;
            }
            Float max = rowFloat.getMaxValue();
            if ((max != null) && (v > max)) {
                pager.activatePage(position);
                Toast.makeText(activity,
                        activity.getString(R.string.wbe_error_maxvalue_field, String.valueOf(max)),
                        Toast.LENGTH_LONG).show();
                row_valueEditText.requestFocus();
                return null;
            }
        }

        JSONObject json = new JSONObject();
        try {
            // An empty field gives a null v, stored as a JSON null.
            json.put("value", v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected int getResid() {
        return R.layout.row_floatvalue;
    }
}
