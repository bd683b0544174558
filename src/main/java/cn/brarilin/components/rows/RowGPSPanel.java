/*
 * A row holding longitude, latitude and an optional altitude, typed by hand or filled from
 * GpsLocationService fixes. The relocate button toggles listening. While listening,
 * onLocationChanged writes the coordinates through updateLocation, in decimal or degree-minute
 * form as the row chooses, and shows satellite count and accuracy in the remarks view. getValue
 * validates each field, accepts either form for longitude and latitude, and normalises them to
 * six-decimal degrees. It adds the satellite count and accuracy from this panel's latest fix.
 * setValue restores saved text through the same updateLocation path, and format renders saved JSON
 * with a DataFormatter template.
 */
package cn.brarilin.components.rows;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.rows.RowGps;
import cn.brarilin.components.maploc.GpsLocationService;
import cn.brarilin.components.utils.DataFormatter;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * GPS Panel
 */
public class RowGPSPanel extends BaseControl implements GpsLocationService.ILocationListener {
    /**
     * JSON keys shared by getValue, serialize, setValue and format.
     */
    public static final String LONG = "long";
    public static final String LAT = "lat";
    public static final String ALT = "alt";
    public static final String SATS = "sats";
    public static final String ACCURACY = "accuracy";

    /**
     * Altitude is always exported, even when the row hides it; satellites and accuracy are never
     * exported as fields.
     */
    public static List<RowControlManager.FieldDefn> getFieldsDefn(Context context, Row row) {
        List<RowControlManager.FieldDefn> fields = new ArrayList<>();
        fields.add(new RowControlManager.FieldDefn(LONG,
                row.getTitle() + "-" + context.getString(R.string.gps_longname), String.class));
        fields.add(new RowControlManager.FieldDefn(LAT,
                row.getTitle() + "-" + context.getString(R.string.gps_latname), String.class));
        fields.add(new RowControlManager.FieldDefn(ALT,
                row.getTitle() + "-" + context.getString(R.string.gps_altname), String.class));
        return fields;
    }

    private LinearLayout row_alt_container;
    private EditText row_long;
    private EditText row_lat;
    private EditText row_alt;
    private ImageView row_relocate;

    // Current satellite info.
    private int satellites = 0;
    // Current accuracy
    private int accuracy = 0;

    /**
     * Flipped on each tap of the relocate button, and it picks both the listening state and the
     * button icon.
     */
    private boolean is_relocating = false;

    private RowGps getRowGps() {
        return (RowGps) row;
    }

    /**
     * Left empty, so setValue(null) keeps the fields as render left them.
     */
    protected void setDefaultValue() {

    }

    @Override
    public JSONObject serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(LONG, Utils.trim_empty(row_long.getText().toString()));
            json.put(LAT, Utils.trim_empty(row_lat.getText().toString()));
            json.put(ALT, Utils.trim_empty(row_alt.getText().toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null when the value is refused, otherwise an empty string or the value as
     * six-decimal degrees. Decimal parsing is tried first, then degree-minute parsing. The range
     * is inclusive: 180 is accepted and 180.5 is refused.
     */
    private String getLongValue(IActivatePager pager) {
        String value = Utils.trim_empty(row_long.getText().toString());
        if (row.isRequired() && !checkRequired(activity, value, row_long)) {
            pager.activatePage(position);
            return null;
        }
        if (!TextUtils.isEmpty(value)) {
            Double val = Utils.toDouble(value, null);
            if (val == null) val = Utils.DFMToDegree(value);
            if ((val == null) || (val < -180) || (val > 180)) {
                pager.activatePage(position);
                Toast.makeText(activity,
                        R.string.gps_invalid_long, Toast.LENGTH_LONG).show();
                row_long.requestFocus();
                return null;
            }
            value = Utils.toFixed(val, 6);
        }
        return value;
    }

    /**
     * Works the same way as getLongValue, but with an inclusive range of -90 to 90.
     */
    private String getLatValue(IActivatePager pager) {
        String value = Utils.trim_empty(row_lat.getText().toString());
        if (row.isRequired() && !checkRequired(activity, value, row_lat)) {
            pager.activatePage(position);
            return null;
        }
        if (!TextUtils.isEmpty(value)) {
            Double val = Utils.toDouble(value, null);
            if (val == null) val = Utils.DFMToDegree(value);
            if ((val == null) || (val < -90) || (val > 90)) {
                pager.activatePage(position);
                Toast.makeText(activity,
                        R.string.gps_invalid_lat, Toast.LENGTH_LONG).show();
                row_lat.requestFocus();
                return null;
            }
            value = Utils.toFixed(val, 6);
        }
        return value;
    }

    /**
     * Unlike longitude and latitude, only plain decimals are accepted here, within -500 to 8850
     * inclusive. The result is Double.toString of the parsed value, so "12" becomes "12.0".
     */
    private String getAltValue(IActivatePager pager) {
        String value = Utils.trim_empty(row_alt.getText().toString());
        if (row.isRequired() && !checkRequired(activity, value, row_alt)) {
            pager.activatePage(position);
            return null;
        }
        if (!TextUtils.isEmpty(value)) {
            Double val = Utils.toDouble(value, null);
            if ((val == null) || (val < -500) || (val > 8850)) {
                pager.activatePage(position);
                Toast.makeText(activity,
                        R.string.gps_invalid_alt, Toast.LENGTH_LONG).show();
                row_alt.requestFocus();
                return null;
            }
            value = val.toString();
        }
        return value;
    }

    @Override
    public JSONObject getValue(IActivatePager pager) {
        // The fields are checked in order and the first refusal stops the rest. A hidden altitude
        // is skipped and saved as an empty string.
        String longValue = getLongValue(pager);
        if (longValue == null) return null;

        String latValue = getLatValue(pager);
        if (latValue == null) return null;

        String altValue = "";
        if (row_alt_container.getVisibility() == View.VISIBLE) {
            altValue = getAltValue(pager);
            if (altValue == null) return null;
        }

        JSONObject json = new JSONObject();
        try {
            // These come from the most recent fix this panel received, or 0 if none came; they are
            // saved even when the coordinates were typed by hand.
            json.put(SATS, satellites);
            json.put(ACCURACY, accuracy);
            json.put(LONG, longValue);
            json.put(LAT, latValue);
            json.put(ALT, altValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void render(LayoutInflater inflater, LinearLayout parent) {
        super.render(inflater, parent);
        row_long = (EditText) rootView.findViewById(R.id.row_long);
        row_lat = (EditText) rootView.findViewById(R.id.row_lat);
        row_alt = (EditText) rootView.findViewById(R.id.row_alt);
        row_alt_container = (LinearLayout) rootView.findViewById(R.id.row_alt_container);
        RowGps row_gps = getRowGps();
        // The container's visibility is later used as the altitude switch by getValue, setValue
        // and onLocationChanged.
        if (row_gps.isGpsAlt()) row_alt_container.setVisibility(View.VISIBLE);
        else row_alt_container.setVisibility(View.GONE);

        row_relocate = (ImageView) rootView.findViewById(R.id.row_relocate);
        row_relocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_relocating = !is_relocating;
                toggleLocation(is_relocating);
                if (is_relocating) {
                    row_relocate.setImageResource(R.drawable.loc_stop);
                } else {
                    row_relocate.setImageResource(R.drawable.loc_start);
                }
            }
        });
        if (row_gps.isGpsOnly()) {
            // With key listeners removed, the user cannot type coordinates, but updateLocation can
            // still write them.
            row_long.setKeyListener(null);
            row_lat.setKeyListener(null);
        }
    }

    @Override
    public void setValue(JSONObject value) {
        if (value == null) {
            setDefaultValue();
            return;
        }
        String longValue = JsonFactory.getJson(value, LONG, "");
        String latValue = JsonFactory.getJson(value, LAT, "");
        String altValue = JsonFactory.getJson(value, ALT, "");

        // Saved text goes through updateLocation, so it is redisplayed in the row's current form
        // whichever form it was saved in.
        updateLocation(longValue, latValue);

        // A hidden altitude is not restored.
        if (row_alt_container.getVisibility() == View.VISIBLE) {
            row_alt.setText(altValue);
        }
    }

    private void toggleLocation(final boolean enabled) {
        // Runs on mHandler. Enabling registers this panel before opening the location manager.
        // Disabling removes the listener and restores the remarks view: it is hidden if the row
        // has no remarks, otherwise its fix status is replaced by the row's remarks.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    GpsLocationService.getInstance().addListener(RowGPSPanel.this);
                    GpsLocationService.getInstance().openLocationManager(activity);
                } else {
                    GpsLocationService.getInstance().removeListener(RowGPSPanel.this);
                    String remarks = row.getRemarks();
                    if (TextUtils.isEmpty(remarks)) {
                        row_remarks.setVisibility(View.GONE);
                    } else {
                        row_remarks.setText(remarks);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // A closed page's panel stops listening, so the service holds neither it nor its activity.
        GpsLocationService.getInstance().removeListener(this);
    }

    @Override
    public void onLocationChanged(Location location, List<GpsSatellite> satelliteList) {
        // A null location shows the unknown-position message and leaves the coordinate fields and
        // stored counts unchanged.
        row_remarks.setVisibility(View.VISIBLE);
        if (location == null) {
            row_remarks.setText(R.string.gps_not_known);
            return;
        }
        String separator = activity.getString(R.string.msg_sep1);

        satellites = satelliteList.size();
        // The accuracy is truncated to an int, so 7.8 becomes 7. It is stored even when the fix
        // reports no accuracy, but it is shown only when hasAccuracy is true.
        accuracy = (int) location.getAccuracy();

        String value = activity.getString(R.string.gps_sats_fmt, satellites);
        if (location.hasAccuracy()) {
            value = String.format("%s%s%s", value, separator, activity.getString(R.string.gps_accur_fmt, accuracy));
        }
        // Fewer than four satellites adds a low-accuracy warning; for example, three satellites
        // show the count plus the warning.
        if (satellites < 4) {
            value = String.format("%s%s%s", value, separator, activity.getString(R.string.gps_low_accuracy));
        }

        String remarks = row.getRemarks();
        // The row's own remarks stay on the first line, with the fix status below.
        if (!TextUtils.isEmpty(remarks))
            value = String.format("%s\n%s", remarks, value);

        row_remarks.setText(value);
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();

        // The doubles are turned into text and parsed again by updateLocation, which formats them
        // for display.
        updateLocation(String.valueOf(longitude), String.valueOf(latitude));
        if (location.hasAltitude() && (row_alt_container.getVisibility() == View.VISIBLE)) {
            // The altitude is shown with no decimals, and only when the fix has one and the field
            // is visible.
            row_alt.setText(Utils.toFixed(location.getAltitude(), 0));
        }
    }

    /**
     * Each input may be decimal or degree-minute text. It is written back in degree-minute form
     * when the row sets isGpsDfm, otherwise as six-decimal degrees. Text that fails both parses
     * clears the field.
     */
    private void updateLocation(String longValue, String latValue) {
        RowGps row_gps = getRowGps();
        Double v = Utils.toDouble(longValue, null);
        if (v == null) v = Utils.DFMToDegree(longValue);
        if (v != null) {
            if (row_gps.isGpsDfm()) {
                row_long.setText(Utils.DegreeToDFM(v.doubleValue()));
            } else {
                row_long.setText(Utils.toFixed(v.doubleValue(), 6));
            }
        } else row_long.setText("");
        v = Utils.toDouble(latValue, null);
        if (v == null) v = Utils.DFMToDegree(latValue);
        if (v != null) {
            if (row_gps.isGpsDfm()) {
                row_lat.setText(Utils.DegreeToDFM(v.doubleValue()));
            } else {
                row_lat.setText(Utils.toFixed(v.doubleValue(), 6));
            }
        } else row_lat.setText("");
    }

    @Override
    public String format(Context context, Row row, String format, JSONObject values) {
        String sep = context.getString(R.string.msg_sep0);
        String nodata = context.getString(R.string.msg_nodata);
        String longValue = JsonFactory.getJson(values, LONG, "");
        String latValue = JsonFactory.getJson(values, LAT, "");
        String altValue = JsonFactory.getJson(values, ALT, "");

        String default_format = row.getFormat();
        if (TextUtils.isEmpty(format)) format = default_format;
        // Altitude is added to the built-in template only when present. Explicit or row-level
        // templates are used as given.
        if (TextUtils.isEmpty(format)) {
            format = "{title}{sep}{long}, {lat}";
            if (!TextUtils.isEmpty(altValue)) format += ", {alt}";
        }
        DataFormatter formatter = new DataFormatter();
        formatter.setFormat(format);

        Map<String, Object> data = new HashMap<>();
        data.put("title", row.getTitle());
        data.put("sep", sep);
        // Empty named parts show the no-data text, while "value" joins the raw strings with ", ";
        // for example, long "1", lat "2" and empty alt give "1, 2, ".
        data.put(LONG, TextUtils.isEmpty(longValue) ? nodata : longValue);
        data.put(LAT, TextUtils.isEmpty(latValue) ? nodata : latValue);
        data.put(ALT, TextUtils.isEmpty(altValue) ? nodata : altValue);
        data.put("value", String.format("%s, %s, %s", longValue, latValue, altValue));
        try {
            return formatter.format(data);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.wb_format_error, row.getTitle()), Toast.LENGTH_SHORT).show();
        }
        return "";
    }

    @Override
    protected int getResid() {
        return R.layout.row_gpspanel;
    }
}
