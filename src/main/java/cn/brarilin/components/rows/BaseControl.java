/*
 * Base for one form row control: it holds the row definition and the screen context it lives in,
 * inflates the layout a subclass names through getResid, and shows the row's title and remarks.
 * Subclasses supply value handling through serialize, getValue, setValue and format. setRow and
 * setActivity must come before render, showRequiredMessage or the stored-value methods, since each
 * of these reads row or activity. A last value per row is kept in user settings under a key built
 * from the dataset, workbook and row name.
 */
package cn.brarilin.components.rows;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.field_lib.common.utils.RandomUtil;
import cn.brarilin.fielddata.R;

import java.util.Locale;

import org.json.JSONObject;

public abstract class BaseControl {
    protected String datasetId;
    /**
     * Eight random letters and digits drawn once per instance.
     */
    protected String controlId = RandomUtil.getRandomNumbersAndLetters(8);

    protected View rootView;
    protected BaseActivity activity;
    protected Fragment fragment;
    protected int position;
    protected boolean editMode = false;
    protected String workbookId;
    protected Row row;
    protected String name;
    protected String mExtra;// Extra field
    protected BaseControl mLinkedControl = null;
    /**
     * The no-argument Handler binds to the creating thread's Looper, so controls must be built on
     * a thread that has one, and posted work runs there.
     */
    protected Handler mHandler = new Handler();
    protected TextView row_title;
    protected TextView row_remarks;

    public BaseControl() {
    }

    public String getExtra() {
        return mExtra;
    }

    public void setExtra(String extra) {
        mExtra = extra;
    }

    public void setLinkedControl(BaseControl control) {
        mLinkedControl = control;
    }

    public String getControlId() {
        return controlId;
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment parent) {
        this.fragment = parent;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public String getWorkbookId() {
        return workbookId;
    }

    public void setWorkbookId(String workbookId) {
        this.workbookId = workbookId;
    }

    public Row getRow() {
        return row;
    }

    /**
     * Also caches the row's name for getName and getKeyName.
     */
    public void setRow(Row row) {
        this.row = row;
        this.name = row.getName();
    }

    /**
     * Passes the row title as the message's format argument.
     */
    public void showRequiredMessage() {
        Toast.makeText(activity, activity.getString(R.string.wbe_error_empty_field1, row.getTitle()), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false for a null or empty value after showing the message and moving focus to
     * editText, otherwise true.
     */
    protected boolean checkRequired(Context context, String value, EditText editText) {
        if (TextUtils.isEmpty(value)) {
            showRequiredMessage();
            editText.requestFocus();
            return false;
        }

        return true;
    }

    public String getName() {
        return name;
    }

    //===============================================================================================
    //======================== The following methods are used for UI =================================
    //===============================================================================================

    public void render(LayoutInflater layoutInflater, LinearLayout container) {
        // Inflated with no parent and then added at full width and wrapped height, so the layout
        // root's own layout params are not used.
        rootView = layoutInflater.inflate(getResid(), null);
        container.addView(rootView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        row_title = (TextView) rootView.findViewById(R.id.row_title);
        row_remarks = (TextView) rootView.findViewById(R.id.row_remarks);
        if (row_title != null) {
            String title = row.getTitle();
            // Required rows get [*] between the title and the separator, so a title Age shows as
            // Age[*] followed by the msg_sep0 text.
            if (row.isRequired()) {
                row_title.setText(String.format("%s%s%s", title, "[*]", activity.getString(R.string.msg_sep0)));
            } else {
                row_title.setText(String.format("%s%s", title, activity.getString(R.string.msg_sep0)));
            }
        }
        String remarks = row.getRemarks();
        // The remarks view is hidden when remarks are null or empty, so it takes no space.
        if (!TextUtils.isEmpty(remarks)) {
            row_remarks.setVisibility(View.VISIBLE);
            row_remarks.setText(remarks);
        } else {
            row_remarks.setVisibility(View.GONE);
        }
    }

    /**
     * Setting Store Name
     */
    public String getKeyName() {
        // Example: dataset d1, workbook w2 and name age give row_d1_w2_age; a null part is written
        // as the text null.
        return String.format(Locale.getDefault(), "row_%s_%s_%s", getDatasetId(), getWorkbookId(), getName());
    }

    /**
     * Get stored values
     */
    public String getLastValue() {
        // Returns an empty string when nothing has been stored under the key.
        return UserStoreUtil.readSetting(activity, getKeyName(), "");
    }

    public void setLastValue(String value) {
        UserStoreUtil.writeSetting(activity, getKeyName(), value);
    }

    protected abstract int getResid();

    public abstract String format(Context context, Row row, String format, JSONObject record);// Format the preview data

    public abstract JSONObject serialize();

    public abstract JSONObject getValue(IActivatePager pager);

    public abstract void setValue(JSONObject jsonValue);

    public void onResumed() {
    }  // When resuming the activity

    public void onDestroy() {
    }  // Triggered when the control's page view is destroyed, as when the activity is exited

    /**
     * The default returns false; subclasses that handle a result override it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
