/*
 * A form row for choosing a province, city and county from linked spinners run by
 * ChinaDistrictUtils, with free-text town and village fields after them. The row's level is
 * clamped to 1–5, and it sets how many of the five parts are shown, validated and exported. render
 * looks up only the widgets for that level and sets up the spinners with no preset indices.
 * setValue then restores the choice from saved JSON indices, or, when given null, from the row's
 * default or last value held as separated text. getValue and serialize turn the current choice
 * into JSON; getValue also records the indices and texts as the last value, in the layout
 * setDefaultValue parses.
 */
package cn.brarilin.components.rows;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.rows.RowDistrict;
import cn.brarilin.components.utils.ChinaDistrictUtils;
import cn.brarilin.components.utils.DataFormatter;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Panel for province, city and county selection with optional town and village fields
 */
public class RowDistrictPanel extends BaseControl {
    /**
     * Created in render, so every method that reads the selection needs render to have run first,
     * or it throws a NullPointerException.
     */
    private ChinaDistrictUtils chinaDistrictUtils;
    /**
     * row_city and row_cout stay null below levels 2 and 3, and they are passed as null to
     * ChinaDistrictUtils.init.
     */
    private Spinner row_prov;
    private Spinner row_city;
    private Spinner row_cout;

    /**
     * These stay null below levels 4 and 5, so the null checks elsewhere double as the test for
     * whether the level shows the field.
     */
    private EditText row_town;
    private EditText row_vill;

    /**
     * Each spinner level is stored under three keys: display title, code and list index. setValue
     * restores from the index keys only.
     */
    private static final String PROV = "prov";
    private static final String PROV_CODE = "prov_code";
    private static final String PROV_IDX = "prov_idx";

    private static final String CITY = "city";
    private static final String CITY_CODE = "city_code";
    private static final String CITY_IDX = "city_idx";

    private static final String COUT = "cout";
    private static final String COUT_CODE = "cout_code";
    private static final String COUT_IDX = "cout_idx";

    private static final String TOWN = "town";
    private static final String VILL = "vill";

    /**
     * Builds one exported field per shown level, in the order prov, city, cout, town, vill. For
     * example, level 3 gives prov, city and cout. Level 0 is clamped to 1 and gives prov only.
     * Codes and indices are never exported as fields.
     */
    public static List<RowControlManager.FieldDefn> getFieldsDefn(Context context, Row row) {
        int level = ((RowDistrict) row).getLevel();
        if (level < 1) level = 1;
        if (level > 5) level = 5;
        List<RowControlManager.FieldDefn> fields = new ArrayList<>();
        fields.add(new RowControlManager.FieldDefn(PROV, context.getString(R.string.msg_prov0), String.class));
        if (level > 1) {
            fields.add(new RowControlManager.FieldDefn(CITY, context.getString(R.string.msg_city0), String.class));
        }
        if (level > 2) {
            fields.add(new RowControlManager.FieldDefn(COUT, context.getString(R.string.msg_cout0), String.class));
        }
        if (level > 3) {
            fields.add(new RowControlManager.FieldDefn(TOWN, context.getString(R.string.msg_town0), String.class));
        }
        if (level > 4) {
            fields.add(new RowControlManager.FieldDefn(VILL, context.getString(R.string.msg_vill0), String.class));
        }
        return fields;
    }

    private RowDistrict getRowDistrict() {
        return (RowDistrict) row;
    }

    @Override
    public String format(Context context, Row row, String format, JSONObject values) {
        String sep = context.getString(R.string.msg_sep0);
        String nodata = context.getString(R.string.msg_nodata);
        // A missing key becomes an empty string, so absent parts drop out of the joined text
        // rather than leaving gaps.
        String prov = JsonFactory.getJson(values, PROV, "");
        String city = JsonFactory.getJson(values, CITY, "");
        String cout = JsonFactory.getJson(values, COUT, "");
        String town = JsonFactory.getJson(values, TOWN, "");
        String vill = JsonFactory.getJson(values, VILL, "");
        String default_format = row.getFormat();
        // The template comes from the argument first, then the row's own format, then the built-in
        // one.
        if (TextUtils.isEmpty(format)) format = default_format;
        if (TextUtils.isEmpty(format)) format = "{title}{sep}{prov}{city}{cout}{town}{vill}";
        DataFormatter formatter = new DataFormatter();
        formatter.setFormat(format);

        Map<String, Object> data = new HashMap<>();
        data.put("title", row.getTitle());
        data.put("sep", sep);
        data.put(PROV, prov);
        data.put(CITY, city);
        data.put(COUT, cout);
        data.put(TOWN, town);
        data.put(VILL, vill);
        // "value" joins the parts with no separator. For example, prov "A", city "B" and the rest
        // empty give "AB".
        data.put("value", String.format("%s%s%s%s%s", prov, city, cout, town, vill));
        try {
            // If the template fails, a toast names the row and an empty string is returned instead
            // of throwing.
            return formatter.format(data);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.wb_format_error, row.getTitle()), Toast.LENGTH_SHORT).show();
        }
        return "";
    }

    @Override
    public void render(LayoutInflater inflater, LinearLayout parent) {
        super.render(inflater, parent);
        // The level is clamped the same way as in getFieldsDefn, so the widgets shown match the
        // exported fields.
        int level = getRowDistrict().getLevel();
        if (level < 1) level = 1;
        if (level > 5) level = 5;

        row_prov = (Spinner) rootView.findViewById(R.id.row_prov);
        // Each section up to the level is made visible; sections above it keep whatever visibility
        // the layout gives them.
        rootView.findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);

        if (level > 1) {
            row_city = (Spinner) rootView.findViewById(R.id.row_city);
            rootView.findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);
        }

        if (level > 2) {
            row_cout = (Spinner) rootView.findViewById(R.id.row_cout);
            rootView.findViewById(R.id.linearLayout3).setVisibility(View.VISIBLE);
        }

        if (level > 3) {
            row_town = (EditText) rootView.findViewById(R.id.row_town);
            rootView.findViewById(R.id.linearLayout4).setVisibility(View.VISIBLE);
        }

        if (level > 4) {
            row_vill = (EditText) rootView.findViewById(R.id.row_vill);
            rootView.findViewById(R.id.linearLayout5).setVisibility(View.VISIBLE);
        }

        chinaDistrictUtils = new ChinaDistrictUtils(activity);
        // Spinners for levels that are not shown are passed as null, and every index is -1;
        // setValue or setDefaultValue later calls init again with real indices.
        chinaDistrictUtils.init(row_prov, row_city, row_cout, -1, -1, -1);
    }

    @Override
    public JSONObject getValue(IActivatePager pager) {
        // The level gates only the town and village parts here; the spinner parts depend only on
        // which selections are non-null.
        int level = getRowDistrict().getLevel();
        if (level < 1) level = 1;
        if (level > 5) level = 5;

        ChinaDistrictUtils.CountyData sel = chinaDistrictUtils.getSelection();
        // Only the text fields are checked as required. On an empty one, the page is activated,
        // the message shown and the field focused, and null tells the caller the value is invalid.
        if (row.isRequired()) {
            if ((row_town != null) && TextUtils.isEmpty(Utils.trim_empty(row_town.getText().toString()))) {
                pager.activatePage(position);
                showRequiredMessage();
                row_town.requestFocus();
                return null;
            }

            if ((row_vill != null) && TextUtils.isEmpty(Utils.trim_empty(row_vill.getText().toString()))) {
                pager.activatePage(position);
                showRequiredMessage();
                row_vill.requestFocus();
                return null;
            }
        }

        // datas holds the three spinner indices and then the town and village texts, in the order
        // setDefaultValue reads back. For example, indices 3, 1, 0 with town "X" and an empty
        // village join to "3\n1\n0\nX\n".
        List<String> datas = new ArrayList<>();
        JSONObject value = new JSONObject();
        try {
            if (sel.prov != null) {
                value.put(PROV, sel.prov.title);
                value.put(PROV_CODE, sel.prov.code);
                value.put(PROV_IDX, sel.prov.index);
                datas.add(String.valueOf(sel.prov.index));
            }
            if (sel.city != null) {
                value.put(CITY, sel.city.title);
                value.put(CITY_CODE, sel.city.code);
                value.put(CITY_IDX, sel.city.index);
                datas.add(String.valueOf(sel.city.index));
            }
            if (sel.cout != null) {
                value.put(COUT, sel.cout.title);
                value.put(COUT_CODE, sel.cout.code);
                value.put(COUT_IDX, sel.cout.index);
                datas.add(String.valueOf(sel.cout.index));
            }
            if ((level > 3) && (row_town != null)) {
                String town = Utils.trim_empty(row_town.getText().toString());
                value.put(TOWN, town);
                datas.add(town);
            }
            if ((level > 4) && (row_vill != null)) {
                String vill = Utils.trim_empty(row_vill.getText().toString());
                value.put(VILL, vill);
                datas.add(vill);
            }
        } catch (Exception e) {
            // A JSON error is only logged, so a partly filled object is still returned.
            e.printStackTrace();
        }
        setLastValue(TextUtils.join("\n", datas));
        return value;
    }

    @Override
    public JSONObject serialize() {
        JSONObject value = new JSONObject();
        ChinaDistrictUtils.CountyData sel = chinaDistrictUtils.getSelection();
        try {
            if (sel.prov != null) {
                value.put(PROV, sel.prov.title);
                value.put(PROV_CODE, sel.prov.code);
                value.put(PROV_IDX, sel.prov.index);
            }
            if (sel.city != null) {
                value.put(CITY, sel.city.title);
                value.put(CITY_CODE, sel.city.code);
                value.put(CITY_IDX, sel.city.index);
            }
            if (sel.cout != null) {
                value.put(COUT, sel.cout.title);
                value.put(COUT_CODE, sel.cout.code);
                value.put(COUT_IDX, sel.cout.index);
            }
            if (row_town != null) {
                value.put(TOWN, Utils.trim_empty(row_town.getText().toString()));
            }
            if (row_vill != null) {
                value.put(VILL, Utils.trim_empty(row_vill.getText().toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    protected void setDefaultValue() {
        // The row's configured value wins over the last entered one. If both are empty, nothing
        // changes and the spinners keep render's initial state.
        String v = row.getValue();
        if (TextUtils.isEmpty(v)) v = getLastValue();
        if (!TextUtils.isEmpty(v)) {
            // Empty parts are kept, so an empty town leaves the village in its own place.
            List<String> idxs = Arrays.asList(v.split("[\n\t;]"));
            int idxSel1 = 0, idxSel2 = 0, idxSel3 = 0;
            // A part is read only if its spinner exists and the list is long enough, and
            // Utils.toInteger is given 0 as its fallback. For example, "12;3;5;Town" gives indices
            // 12, 3, 5, town "Town", and an empty village because there is no fifth part.
            idxSel1 = (row_prov != null && idxs.size() > 0) ?
                    Utils.toInteger(idxs.get(0), 0) : 0;
            idxSel2 = (row_city != null && idxs.size() > 1) ?
                    Utils.toInteger(idxs.get(1), 0) : 0;
            idxSel3 = (row_cout != null && idxs.size() > 2) ?
                    Utils.toInteger(idxs.get(2), 0) : 0;

            // This second init replaces the selection set up in render.
            chinaDistrictUtils.init(row_prov, row_city, row_cout,
                    idxSel1, idxSel2, idxSel3
            );
            if (row_town != null) {
                String town = idxs.size() > 3 ? idxs.get(3) : "";
                row_town.setText(town);
            }
            if (row_vill != null) {
                String vill = idxs.size() > 4 ? idxs.get(4) : "";
                row_vill.setText(vill);
            }
        }
    }

    @Override
    public void setValue(JSONObject value) {
        // A missing index key reads as 0, and an absent spinner gets 0. Saved titles and codes are
        // ignored, so the choice is rebuilt from the indices alone.
        int idxSel1 = 0, idxSel2 = 0, idxSel3 = 0;
        if (value == null) {
            setDefaultValue();
            return;
        }
        idxSel1 = (row_prov != null) ? JsonFactory.getJson(value, PROV_IDX, 0) : 0;
        idxSel2 = (row_city != null) ? JsonFactory.getJson(value, CITY_IDX, 0) : 0;
        idxSel3 = (row_cout != null) ? JsonFactory.getJson(value, COUT_IDX, 0) : 0;

        chinaDistrictUtils.init(row_prov, row_city, row_cout, idxSel1, idxSel2, idxSel3);

        if (row_town != null) {
            // Missing town or village keys clear the field to empty text.
            String town = JsonFactory.getJson(value, TOWN, "");
            row_town.setText(town);
        }

        if (row_vill != null) {
            String vill = JsonFactory.getJson(value, VILL, "");
            row_vill.setText(vill);
        }
    }

    @Override
    protected int getResid() {
        return R.layout.row_district_panel;
    }
}
