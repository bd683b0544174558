/*
 * Base for controls whose value is a single text field. After the base render it binds the
 * row_value EditText, locks it for read-only rows, and moves its text to and from JSON under the
 * key value. getValue checks the required flag and then the validate hook before returning, and
 * format builds a preview line from a template.
 */
package cn.brarilin.components.rows;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.utils.DataFormatter;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseTextControl extends BaseControl {
    protected EditText row_valueEditText;

    public BaseTextControl() {
    }

    @Override
    public void render(LayoutInflater layoutInflater, LinearLayout container) {
        super.render(layoutInflater, container);
        row_valueEditText = (EditText) rootView.findViewById(R.id.row_value);
        // Read-only rows lose the key listener and focus, so the text cannot be typed over but can
        // still be set in code.
        if (row.isReadOnly()) {
            row_valueEditText.setKeyListener(null);
            row_valueEditText.setFocusable(false);
            row_valueEditText.setFocusableInTouchMode(false);
        }
    }

    @Override
    public JSONObject serialize() {
        // Unlike getValue, saves the raw text with no trimming or checks.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("value", row_valueEditText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public JSONObject getValue(IActivatePager pager) {
        String value = Utils.trim_empty(row_valueEditText.getText().toString());
        // When a check fails, the pager is asked to show this control's page, and null tells the
        // caller the value was refused.
        if (row.isRequired() && !checkRequired(activity, value, row_valueEditText)) {
            pager.activatePage(position);
            return null;
        }

        if (!validate(value)) {
            pager.activatePage(position);
            row_valueEditText.requestFocus();
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("value", value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Hook for subclasses; the default accepts every value.
     */
    protected boolean validate(String value) {
        return true;
    }

    protected void setDefaultValue(String value) {
        setText(value);
    }

    protected void setText(final String value) {
        // Posted, so the text changes later on the handler's thread; reading the field right after
        // setValue can still return the old text.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                row_valueEditText.setText(value);
            }
        });
    }

    @Override
    public void setValue(JSONObject jsonValue) {
        // With no JSON, the row's own default value is shown instead.
        if (jsonValue == null) {
            setDefaultValue(Utils.trim_empty(row.getValue()));
            return;
        }

        String value = JsonFactory.getJson(jsonValue, "value", "");
        if (value != null)
            setText(value);
    }

    @Override
    public String format(Context context, Row row, String format, JSONObject jsonValue) {
        String sep = context.getString(R.string.msg_sep0);
        String nonevalue = context.getString(R.string.msg_nodata);
        String svalue = JsonFactory.getJson(jsonValue, "value", "");

        String curformat = row.getFormat();
        // Template order: the format argument, then the row's format, then the default, whose
        // names title, sep and value match the keys put in below.
        if (!TextUtils.isEmpty(format))
            curformat = format;
        if (TextUtils.isEmpty(curformat))
            curformat = "{title}{sep}{value}";

        DataFormatter dataFormatter = new DataFormatter();
        dataFormatter.setFormat(curformat);

        Map<String, Object> values = new HashMap<String, Object>();
        values.put("title", row.getTitle());
        values.put("sep", sep);
        // An empty value is shown as the msg_nodata text.
        values.put("value", TextUtils.isEmpty(svalue) ? nonevalue : svalue);
        try {
            return dataFormatter.format(values);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.wb_format_error, row.getTitle()), Toast.LENGTH_SHORT).show();
        }

        // Reached only when formatting throws.
        return "";
    }
}
