/*
 * Shows one sheet of a sub-workbook as a vertical list of row controls and keeps the values typed
 * into them. onCreate reads the session, dataset and page number from the arguments, fetches the
 * sub-workbook and record bean from DataCaches by session id, and parses any stored record JSON
 * into saved_data, which also turns on edit mode. onCreateView builds one control per sheet row
 * and links the controls tagged "1" and "2" to each other. Values then cycle through saved_data:
 * onResume gives each control its entry by name, onPause collects them back with doSerialize, and
 * onSaveInstanceState stores them as a string that onCreateView parses when the fragment is
 * rebuilt.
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
import cn.brarilin.components.beans.SubWorkbook;
import cn.brarilin.components.rows.BaseControl;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.fielddata.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 录入主界面填写界面 ，单个表格的ui
 */
public class BioEditorSubWorkbookSheetFragment extends Fragment {
    /**
     * Bundle key for the page index, which onCreate reads back as pageNumber and uses to pick the
     * sheet.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Bundle key under which onSaveInstanceState stores saved_data as JSON text for onCreateView
     * to parse.
     */
    private static final String SAVED_VALUE = "saved_value";
    /**
     * 第几张表格
     */
    private int pageNumber;
    /**
     * 基础组件数据
     */
    private List<BaseControl> controls = new ArrayList<BaseControl>();
    /**
     * 录入主界面 传递过来
     */
    private SubWorkbook subWorkbook;
    /**
     * 录入主界面 传递过来
     */
    private WorkbookBeans.WorkbookBean workbookBean;
    /**
     * Root of the inflated sheet layout, replaced on each onCreateView.
     */
    private View rootView;
    /**
     * 填写内容
     */
    private JSONObject saved_data;

    /**
     * Host activity, cast to BaseActivity in onCreate and handed to every control; a host of
     * another type makes that cast throw.
     */
    private BaseActivity activity;
    /**
     * sheet 表格数据
     */
    private Sheet sheet;

    /**
     * 采集数据ID
     */
    private String datasetId;
    /**
     * 录入主界面 传递过来
     */
    private String sessionId;

    /**
     * Android rebuilds fragments through this public no-argument constructor, so all inputs come
     * through the arguments set in newInstance rather than constructor parameters.
     */
    public BioEditorSubWorkbookSheetFragment() {
        Log.d(getClass().getSimpleName(), "BioEditorSubWorkbookSheetFragment()");
    }

    /**
     * 编辑或创建模式
     */
    private boolean editMode = false;


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static BioEditorSubWorkbookSheetFragment newInstance(int sectionNumber, String sessionId, String datasetId, String workbookBeanId) {
        BioEditorSubWorkbookSheetFragment fragment = new BioEditorSubWorkbookSheetFragment();
        // onCreate reads the section number, sessionId and datasetId back from these arguments;
        // sessionId is the key for its DataCaches lookups.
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
    public void onResume() {
        super.onResume();
        Log.d(getClass().getSimpleName(), "onResume", getTag());

        // Any exception ends the remaining setValue calls and skips every onResumed call, leaving
        // later controls without a value.
        try {
            // 填写值设置
            for (BaseControl c : controls) {
                // Stays null when nothing has been saved yet, so each control then receives null
                // from setValue.
                JSONObject d = null;
                if (saved_data != null) {
                    // 将现填写的每条数据提取出来
                    d = JsonFactory.getJson(saved_data, c.getName(), (JSONObject) null);
                    Log.v(getClass().getSimpleName(), "setValue", c.getName(), String.valueOf(d));
                }
                // 调用对应UI 设置值
                c.setValue(d);
            }
            // Runs only after every control has received its value, so the linked tag 1 and tag 2
            // controls both hold their values before either is resumed.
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
        // Replaces saved_data, including the record parsed in onCreate, with the controls' current
        // values so the next onResume and onSaveInstanceState use what was typed.
        saved_data = doSerialize();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list is not cleared here; onCreateView clears it before building new controls for
        // the next view.
        for (BaseControl c : controls) {
            c.onDestroy();
        }
    }

    /**
     * Returns the live list, so callers see the controls rebuilt by each onCreateView.
     */
    public List<BaseControl> getControls() {
        return controls;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e(getClass().getSimpleName(), "onSaveInstanceState", getTag());
        // If saved_data is null (nothing captured yet), nothing is written
        // and the next onCreateView falls back to the value from onCreate.
        if (saved_data != null) {
            outState.putString(SAVED_VALUE, saved_data.toString());
        }
    }


    /**
     * Builds one JSON object keyed by control name. Controls that return null are left out, and a
     * later control with the same name overwrites an earlier one. A control that throws is left
     * out, so the others keep their values.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first control that returns true handles the result and the method returns without
        // calling super; super runs only when no control claims the request.
        for (BaseControl c : controls) {
            if (c.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(getClass().getSimpleName(), "onCreateView", getTag());

        // onCreate has already filled saved_data from the stored record; a non-empty saved string
        // replaces it here, and on a parse error saved_data keeps the onCreate value.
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

        // 加载fragment_editor_workbook_sheets 的ui 布局
        rootView = inflater.inflate(R.layout.fragment_editor_workbook_sheets, container, false);
        // Container each control renders itself into, in row order.
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.wbef_linearLayout);
        TextView remarkView = (TextView) rootView.findViewById(R.id.wbef_remarks);
        // sheet is set in onCreate, which runs before this method.
        String remarks = sheet.getRemarks();
        if (TextUtils.isEmpty(remarks)) {
            remarkView.setVisibility(View.GONE);
        } else {
            remarkView.setVisibility(View.VISIBLE);
            remarkView.setText(remarks);
        }
        try {
            ArrayList<Row> rows = sheet.getRows();
            // Clears controls left from an earlier view of this same fragment instance so rows are
            // not added twice.
            controls.clear();

            String workbookId = subWorkbook.getName();
            // 引用相关链接联动
            BaseControl q_species_c = null;
            // Together with q_species_c, holds the latest control tagged "1" or "2"; tags are
            // compared as strings ignoring case.
            BaseControl q_species_e = null;
            BaseControl control;
            for (Row row : rows) {
                control = getControl(inflater, linearLayout, workbookId, row);
                if (control != null) {
                    //  标签==1
                    if ("1".equalsIgnoreCase(row.getTag())) {
                        control.setExtra("q_species_c");
                        q_species_c = control;
                    }
                    //  标签==2
                    if ("2".equalsIgnoreCase(row.getTag())) {
                        control.setExtra("q_species_e");
                        q_species_e = control;
                    }
                    //  标签==1 标签==2 相互引用，联动值
                    if ((q_species_c != null) && (q_species_e != null)) {
                        q_species_c.setLinkedControl(q_species_e);
                        q_species_e.setLinkedControl(q_species_c);
                    }
                    // Rendered and added in row order; rows whose control is null are dropped.
                    control.render(inflater, linearLayout);
                    controls.add(control);
                }
            }
        } catch (Exception e) {
            // A failure stops building at that row; controls already rendered stay on screen and
            // in the list.
            e.printStackTrace();
            Toast.makeText(activity, R.string.error_parse_failed, Toast.LENGTH_SHORT).show();
        }

        return rootView;
    }

    private BaseControl getControl(LayoutInflater inflater, LinearLayout linearLayout, String workbookId, Row row) {
        BaseControl control = null;
        // RowControlManager picks the control class for the row; a null class yields a null
        // control, which onCreateView skips.
        Class rowClass = RowControlManager.getRowClass(row);
        if (rowClass != null) {
            try {
                // Instantiated by reflection through the class's no-argument constructor; if this
                // or a setter throws, the error is printed, and a control created before the
                // failure is still returned with the remaining setters skipped.
                control = (BaseControl) rowClass.newInstance();
                control.setWorkbookId(workbookId);
                control.setActivity(activity);
                control.setEditMode(editMode);
                control.setFragment(this);
                control.setDatasetId(datasetId);
                control.setPosition(pageNumber);
                // setRow comes last, after the workbook id, activity, edit mode, fragment, dataset
                // id and page position are set.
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
        Log.e(getClass().getSimpleName(), "onCreate", getTag());

        // Requires the arguments from newInstance; without them args is null and the reads below
        // throw.
        Bundle args = getArguments();
        activity = (BaseActivity) getActivity();
        sessionId = args.getString("sessionId");
        datasetId = args.getString("datasetId");
        pageNumber = args.getInt(ARG_SECTION_NUMBER);
        // 录入主界面 传递过来
        subWorkbook = DataCaches.getSubWorkbook(sessionId);
        // 录入主界面 传递过来
        workbookBean = DataCaches.getWorkbookBean(sessionId);
        // 填写内容
        if (workbookBean != null && !TextUtils.isEmpty(workbookBean.value)) {
            try {
                // editMode turns true only when a stored record parses; a missing, empty or
                // malformed value keeps create mode, and that mode is passed to every control
                // built in onCreateView.
                saved_data = new JSONObject(workbookBean.value);
                editMode = true;
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.wbe_error_parse_data, e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
            }
        }
        // 数据记录表格
        sheet = subWorkbook.getSheet(pageNumber);
    }
}
