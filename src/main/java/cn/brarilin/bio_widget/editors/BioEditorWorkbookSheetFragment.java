/*
 * Shows one sheet of a workbook as a list of row controls, one per sheet row, and carries the
 * entered values across the fragment's lifecycle. onCreate resolves the workbook and stored record
 * from DataCaches by the session id in the arguments, selects the sheet by page number, and parses
 * a stored record into saved_data, which also sets edit mode. onCreateView creates each control
 * through RowControlManager and renders it into the layout, and onResume then gives every control
 * its saved entry by name. onPause gathers the values back through doSerialize, and
 * onSaveInstanceState writes them as JSON text that onCreateView restores when the fragment is
 * recreated.
 */
package cn.brarilin.bio_widget.editors;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.Sheet;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.rows.BaseControl;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.fielddata.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 录入主界面的数据记录表格
 */
public class BioEditorWorkbookSheetFragment extends Fragment {

    /**
     * Argument key for the page index that onCreate uses to choose the sheet and that every
     * control gets as its position.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Key for saved_data's JSON text in the saved-instance bundle.
     */
    private static final String SAVED_VALUE = "saved_value";

    /**
     * Index of this fragment's sheet within the workbook, read from the arguments in onCreate.
     */
    private int pageNumber;
    /**
     * 基础组件数据
     */
    private List<BaseControl> controls = new ArrayList<BaseControl>();
    /**
     * 录入主界面 传递过来
     */
    private Workbook workbook;
    /**
     * 录入主界面 传递过来
     */
    private WorkbookBeans.WorkbookBean workbookBean;
    /**
     * 采集数据id
     */
    private String datasetId;
    /**
     * 录入主界面 传递过来
     */
    private String sessionId;
    /**
     * 填写内容
     */
    private JSONObject saved_data;

    /**
     * Inflated sheet layout returned from onCreateView.
     */
    private View rootView;
    /**
     * Host activity, cast to BaseActivity in onCreate and passed to each control.
     */
    private BaseActivity activity;
    /**
     * sheet 表格数据
     */
    private Sheet sheet;

    /**
     * Needed for Android's fragment recreation; inputs travel in the arguments bundle built by
     * newInstance.
     */
    public BioEditorWorkbookSheetFragment() {
        Log.d(getClass().getSimpleName(), "BioEditorWorkbookSheetFragment()",getTag());
    }

    /**
     * 编辑或创建模式
     */
    private boolean editMode = false;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static BioEditorWorkbookSheetFragment newInstance(int sectionNumber, String sessionId, String datasetId, String workbookBeanId) {
        BioEditorWorkbookSheetFragment fragment = new BioEditorWorkbookSheetFragment();
        // Of these arguments, onCreate reads the section number, sessionId and datasetId.
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString("datasetId", datasetId);
        args.putString("workbookBeanId", workbookBeanId);
        args.putString("sessionId", sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getClass().getSimpleName(), "onDestroy", getTag());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each control is told its view is going away; the list itself survives until the next
        // onCreateView clears it.
        for (BaseControl c : controls) {
            c.onDestroy();
        }
        Log.d(getClass().getSimpleName(), "onDestroyView", getTag());
    }

    /**
     * Merges each control's JSON under its name, skipping nulls. Duplicate names overwrite earlier
     * ones. A control that throws is left out, so the others keep their values.
     */
    public JSONObject doSerialize() {
        JSONObject r = new JSONObject();
        for (BaseControl control : controls) {
            try {
                JSONObject d = control.serialize();
                if (d != null) {
                    r.put(control.getName(), d);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(getClass().getSimpleName(), "onResume", getTag());

        // An exception here ends value restore at that control and skips all onResumed calls.
        try {
            // 填写值设置
            for (BaseControl c : controls) {
                JSONObject d = null;
                if (saved_data != null) {
                    // 将现填写的每条数据提取出来
                    d = JsonFactory.getJson(saved_data, c.getName(), (JSONObject) null);
                    Log.v(getClass().getSimpleName(), "setValue", c.getName(), String.valueOf(d));
                }
                // 调用对应UI 设置值
                c.setValue(d);
            }
            // Controls are resumed only after every value is set.
            for (BaseControl c : controls) {
                c.onResumed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(getClass().getSimpleName(), "onPause", getTag());
        // Overwrites the record parsed in onCreate with the controls' current values; onResume and
        // onSaveInstanceState read from here.
        saved_data = doSerialize();
    }

    /**
     * Returns the live list that onCreateView fills.
     */
    public List<BaseControl> getControls() {
        return controls;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(getClass().getSimpleName(), "onSaveInstanceState", getTag());
        // With saved_data still null nothing is stored, and the rebuilt fragment uses the record
        // onCreate parses.
        if (saved_data != null) {
            outState.putString(SAVED_VALUE, saved_data.toString());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops at the first control that returns true, and super.onActivityResult runs in every
        // case, handled or not.
        for (BaseControl c : controls) {
            if (c.onActivityResult(requestCode, resultCode, data)) {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.v(getClass().getSimpleName(), "onCreateView", getTag());
        // A non-empty saved string overrides the record parsed in onCreate; if it fails to parse,
        // a toast shows and saved_data keeps the onCreate value.
        if (savedInstanceState != null) {
            String saved_value = savedInstanceState.getString(SAVED_VALUE, null);
            if (!TextUtils.isEmpty(saved_value)) {
                try {
                    saved_data = new JSONObject(saved_value);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.wbe_error_parse_data, e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
                }
            }
            Log.v(getClass().getSimpleName(), "onRestoreInstanceState", getTag());
        }

        rootView = inflater.inflate(R.layout.fragment_editor_workbook_sheets, container, false);
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.wbef_linearLayout);
        TextView remarkView = (TextView) rootView.findViewById(R.id.wbef_remarks);
        // sheet comes from onCreate, which runs before onCreateView.
        String remarks = sheet.getRemarks();
        if (TextUtils.isEmpty(remarks)) {
            remarkView.setVisibility(View.GONE);
        } else {
            remarkView.setVisibility(View.VISIBLE);
            remarkView.setText(remarks);
        }
        try {
            // 加载数据记录表每一行的数据
            ArrayList<Row> rows = sheet.getRows();
            // Drops controls from a previous view of this instance so rebuilt rows are not
            // doubled.
            controls.clear();
            String workbookId = workbook.getName();
            BaseControl control;
            for (Row row : rows) {
                control = getControl(inflater, linearLayout, workbookId, row);
                if (control != null) {
                    // A row with no matching control class is skipped; the others render into
                    // wbef_linearLayout in row order.
                    control.render(inflater, linearLayout);
                    controls.add(control);
                }
            }
        } catch (Exception e) {
            // A failure stops at the failing row; controls built before it stay rendered and
            // listed.
            e.printStackTrace();
            Toast.makeText(activity, R.string.error_parse_failed, Toast.LENGTH_SHORT).show();
        }

        return rootView;
    }

    private BaseControl getControl(LayoutInflater inflater, LinearLayout linearLayout, String workbookId, Row row) {
        BaseControl control = null;
        // Yields null when RowControlManager has no class for the row, and onCreateView then skips
        // it.
        Class rowClass = RowControlManager.getRowClass(row);
        if (rowClass != null) {
            try {
                // Created via the no-argument constructor; if creation throws, null is returned,
                // but if a later setter throws, the partly configured control is still returned.
                control = (BaseControl) rowClass.newInstance();
                control.setWorkbookId(workbookId);
                control.setActivity(activity);
                // editMode is fixed in onCreate, so every control of this view gets the same mode.
                control.setEditMode(editMode);
                control.setFragment(this);
                control.setDatasetId(datasetId);
                control.setPosition(pageNumber);
                control.setRow(row);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return control;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(getClass().getSimpleName(), "onCreate", getTag());

        // The arguments from newInstance must be present; without them args is null and the reads
        // below throw.
        Bundle args = getArguments();
        activity = (BaseActivity) getActivity();
        // sessionId keys both DataCaches lookups below, so the workbook and record must be cached
        // under it before this fragment is created.
        sessionId = args.getString("sessionId");
        datasetId = args.getString("datasetId");
        pageNumber = args.getInt(ARG_SECTION_NUMBER);
        // 录入主界面 传递过来
        workbook = DataCaches.getWorkbook(sessionId);
        // 录入主界面 传递过来
        workbookBean = DataCaches.getWorkbookBean(sessionId);
        // 填写内容
        if (workbookBean != null && !TextUtils.isEmpty(workbookBean.value)) {
            try {
                saved_data = new JSONObject(workbookBean.value);
                // Edit mode only follows a stored record that parses; a missing, empty or
                // malformed value keeps create mode.
                editMode = true;
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.wbe_error_parse_data, e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
            }
        }
        // 数据记录表格
        sheet = workbook.getSheet(pageNumber);
    }
}
