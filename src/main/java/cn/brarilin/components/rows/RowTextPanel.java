/*
 * A text-entry row that enforces a minimum length on validation and a maximum length and line
 * count on its edit box. It can also fill its value from "{auto|...}" default strings. In render,
 * an "{auto|qrcode...}" value shows a button that launches a QR reader; failing that, a
 * species-query extra shows a search button. Other "{auto|...}" defaults go through
 * setDefaultValue to doAutoValue, which restores the last saved value, the user name, a formatted
 * current date, or a 10 km grid id looked up on a background thread from GPS fixes. Results from
 * launched activities are stored by onActivityResult and applied later by onResumed.
 */
package cn.brarilin.components.rows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.brarilin.bio_widget.species.ColChinaSpeciesActivity;
import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.rows.RowText;
import cn.brarilin.components.maploc.GpsLocationService;
import cn.brarilin.components.maploc.Grid10Km;
import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.GridDatabase;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.fielddata.QrcodeReaderActivity;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RowTextPanel extends BaseTextControl {
	public static final int RequestQrCodeReader = 1;
	public static final int RequestSearchReader = 2;

	// auto set control value by last value.
	private boolean save_last_value = false;

	/**
	 * Regex and group index that parseQrcode uses to pull a value out of scanned text. Only
	 * doQrcodeFunc sets them, and only when the definition ends in ":<digit>".
	 */
	private String qrcode_regex = "";
	private int    qrcode_regex_group = 0;

	/**
	 * Exposes a single string field named "value", titled with the row title.
	 */
	public static List<RowControlManager.FieldDefn> getFieldsDefn(
			Context context, final Row row) {
		List<RowControlManager.FieldDefn> flds = new ArrayList<RowControlManager.FieldDefn>();
		flds.add(new RowControlManager.FieldDefn("value", row.getTitle(),
				String.class));
		return flds;
	}
	

	private RowText getRowText() {
		return (RowText) row;
	}
	
	/**
	 * Validate input.
	 */
	@Override
	protected boolean validate( String strValue )
	{
		RowText rowText = (RowText) row;

		// check for min_length
		Integer min_length = rowText.getMinLength();
		// A null or non-positive minimum means no limit; for example, with a minimum of 3, "ab"
		// shows a toast and is rejected.
		if ( min_length != null && min_length > 0 ) {
			if (strValue.length() < min_length) {
				Toast.makeText(activity,
						activity.getString(R.string.wbe_error_length_field, String.valueOf(min_length)),
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}
	
	// Auto Value || Qrcode Function
	
	class UserNameUpdater {
		/**
		 * Leaves the current text untouched when no user name is stored.
		 */
		void update() {
			String user_name = UserStoreUtil.get_username_field(activity);
			if ( ! TextUtils.isEmpty(user_name)) {
				setText(user_name);
			}
		}
	}
	
	/**
	 * Handles only what == 1 messages whose bundle holds a non-empty "value". Because it is built
	 * with the no-argument constructor, setText runs on the thread that created the updater, not
	 * on the worker thread.
	 */
	private class SetValueHandler extends Handler {
		@Override  
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String value = msg.getData().getString("value");
				if (!TextUtils.isEmpty(value)) {
					setText(value);
				}
			}
		}
	}
	
	private class Grid10KmUpdater {
		private final Handler mHandler = new SetValueHandler();
		/**
		 * 9999.0 marks "no previous fix"; no real coordinate has that value, so the first fix is
		 * never treated as nearby.
		 */
		double old_long_value = 9999.0;
		double old_lat_value  = 9999.0;
		Thread thread = null;
		
		/**
		 * Returns true when both coordinates are within 0.0001 degrees of the last recorded point;
		 * otherwise it records the new point. For example, an old longitude of 116.30000 and a new
		 * one of 116.30005 differ by 0.00005, so the fix is skipped. Slow drift is measured
		 * against the last accepted point, not the previous fix.
		 */
		private boolean is_nearby( final double long_value, final double lat_value ) {
			if ((old_long_value != 9999.0) && 
				(Math.abs(long_value - old_long_value) < 0.0001) &&
				(Math.abs(lat_value - old_lat_value)   < 0.0001)) {
				return true;				
			} else {
				old_long_value = long_value;
				old_lat_value = lat_value;
				return false;
			}				
		}
		
		void update() {
			final GpsLocationService.ILocationListener locationListener = new GpsLocationService.ILocationListener() {
				@Override
				public void onLocationChanged(Location location, List<GpsSatellite> satellites) {
	                // Display GPS Accuracy
	                row_remarks.setVisibility( View.VISIBLE );
	                if (location != null) {
						// Accuracy remarks are built only while the row has no remarks of its own.
						if (TextUtils.isEmpty(row.getRemarks())) {
							String msg_sep1 = activity.getString(R.string.msg_sep1);
							int sats = satellites.size();
							int accuracy = (int) location.getAccuracy();
							String remarks_string = activity.getString(R.string.gps_sats_fmt, sats);
							if (location.hasAccuracy()) {
								remarks_string = String.format("%s%s%s", 
										remarks_string, msg_sep1,
										activity.getString(R.string.gps_accur_fmt, accuracy));
							}
						
							// Fewer than 4 satellites appends a low-accuracy note, for example
							// "sats, accuracy, low accuracy" joined by msg_sep1.
							if (sats < 4) {
								remarks_string = String.format("%s%s%s", 
									remarks_string, msg_sep1,
									activity.getString(R.string.gps_low_accuracy));
							}
							String old_remarks = row.getRemarks();
							if ( ! TextUtils.isEmpty(old_remarks)) {
								remarks_string = String
										.format("%s\n%s", old_remarks, remarks_string);
							}
							row_remarks.setText(remarks_string);
						}
						
						// 将经纬度转换成为10公里格网
						final double long_value = location.getLongitude();
						final double lat_value = location.getLatitude();

						if (is_nearby(long_value, lat_value)) {
							return;
						}
						
						// Only one grid lookup runs at a time. A fix arriving during a lookup is
						// dropped, but is_nearby has already recorded its point, so later fixes
						// close to it are skipped too.
						if (thread != null) {
							return;
						}
						
						// Opens the grid database, finds the grid containing the point and sends
						// its gid to mHandler. The thread field is cleared at the end even when
						// the database fails to open or no grid matches, which allows the next
						// lookup.
						thread = new Thread( new Runnable() { 
							@Override 
							public void run() {
								GridDatabase griddata = null;
								try {
									griddata = DatabaseFactory.getGriddata(activity);
								} catch (IOException e) {
									e.printStackTrace();
								} 
								if (griddata != null) {
									Grid10Km grid = griddata.findGridByPoint(long_value, lat_value);
									if (grid != null) {
										Message msg = mHandler.obtainMessage(1);
										Bundle b = new Bundle();
										b.putString("value", grid.gid);
										msg.setData(b);
										mHandler.sendMessage(msg);
									}
								}
								thread = null;
							} 
						}); 
						thread.start();
			        } else {
	                	row_remarks.setText(R.string.gps_not_known);
	                }
				}// [END] onLocationChanged

			};
				
			// Removing the key listener stops keyboard entry, so the value comes only from the GPS
			// lookup.
			row_valueEditText.setKeyListener(null);
			
			// Registering the listener and opening the location manager are posted to mHandler, so
			// they run on its thread after update returns.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					GpsLocationService.getInstance().addListener(locationListener);
					GpsLocationService.getInstance()
							.openLocationManager(activity);
				}
			});
		}
	}
	
	private class AutoDateUpdater {		
		void update(String dtype) {
			if ( ! TextUtils.isEmpty(dtype)) {
				try {
					// Locale.US fixes digits and month names regardless of device locale. An
					// invalid pattern throws inside the try and leaves the text unchanged.
					SimpleDateFormat sdf = new SimpleDateFormat(dtype, Locale.US);
					String value = sdf.format(new Date());
					if ( ! TextUtils.isEmpty(value)) {
						setText(value);
						row_valueEditText.setKeyListener(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void doAutoValue(String defaultValue) {
		// Strips the braces and splits on "|". For example, "{auto|date|yyyyMMdd}" becomes
		// ["auto", "date", "yyyyMMdd"]. Part 1 picks the mode; only exactly three parts supply a
		// date pattern. Unknown modes do nothing, and "qrcode" is handled in render instead.
		String defn = defaultValue.substring(1, defaultValue.length() - 1);
		List<String> parts = Utils.split(defn, "|");
		if (parts.size() == 1) {
			return;
		}
		
		String partype = parts.get(1).trim();
		if ("lastValue".equalsIgnoreCase(partype)) {
			// Turns on saving in getValue, so the next form reuses what is entered now.
			save_last_value = true;
			setText(getLastValue());
		} else if ("userName".equalsIgnoreCase(partype)) {
			new UserNameUpdater().update();
		} else if ("date".equalsIgnoreCase(partype)) {
			String stype = "yyyy-MM-dd HH:mm:ss";
			if (parts.size() == 3) {
				stype = parts.get(2);
			}
			new AutoDateUpdater().update(stype);
		} else if ("grid10km".equalsIgnoreCase(partype) && GlobalConf.isBiod()) {
			// grid10km applies only when GlobalConf.isBiod() is true; otherwise the row stays
			// empty.
			new Grid10KmUpdater().update();
		}
	}
	
	@Override
	protected void setDefaultValue(String value) {
		if ( TextUtils.isEmpty(value) ) {
			super.setDefaultValue(value);
			return;
		}
		String defaultValue = value;
		// Only values that both start with "{auto|" and end with "}" count as auto definitions;
		// anything else goes to the base default handling.
		if ( defaultValue.startsWith("{auto|") && defaultValue.endsWith("}") ) {
			doAutoValue(defaultValue);
		} else {
			super.setDefaultValue(defaultValue);
		}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result, or one carrying another control's control_id, returns false so that
		// another control can claim it. A matched result is only stored here. An OK result with an
		// unknown request code still returns true without storing anything.
		if (resultCode != Activity.RESULT_OK) {
			return false;
		}
		switch (requestCode) {
		case RequestQrCodeReader:
			String control_id = data.getStringExtra("control_id");
			if (!controlId.equals(control_id)) {
				return false;
			}
			String qrcode_data = data.getStringExtra("qrcode_data");
			mExtraValues = new ExtraValues();
			mExtraValues.requestCode = requestCode;
			mExtraValues.value0 = qrcode_data;
			break;
		case RequestSearchReader:
			control_id = data.getStringExtra("control_id");
			if (!controlId.equals(control_id)) {
				return false;
			}
			mExtraValues = new ExtraValues();
			mExtraValues.requestCode = requestCode;
			mExtraValues.extra = data.getStringExtra("extra");
			mExtraValues.value0 = data.getStringExtra("species_c");
			mExtraValues.value1 = data.getStringExtra("species_e");
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * value0 holds the QR text or the "species_c" extra, and value1 holds "species_e". extra is
	 * the query mode passed back by the search screen.
	 */
	class ExtraValues {
		int requestCode;
		String extra;
		String value0;
		String value1;
	}

	private ExtraValues mExtraValues = null;

	@Override
	public void onResumed() {
		// Each branch posts its work and clears mExtraValues after applying it, so a stored result
		// is used once. Unknown codes are discarded at once.
		if (mExtraValues == null) {
			return;
		}
		if (mExtraValues.requestCode == RequestQrCodeReader) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					parseQrcode(mExtraValues.value0);
					mExtraValues = null;
				}
			});
		} else if (mExtraValues.requestCode == RequestSearchReader) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					parseSearch(mExtraValues.extra, mExtraValues.value0,
							mExtraValues.value1);
					mExtraValues = null;
				}
			});
		} else {
			mExtraValues = null;
		}
	}

	private void parseSearch(String extra, String value0, String value1) {
		Log.v(getClass().getSimpleName(),extra+", "+value0+", "+value1);
		// The extra decides where each value goes. With "q_species_c", value0 fills this row and
		// value1 fills a linked RowTextPanel; with "q_species_e", the two are swapped. Any other
		// extra changes nothing.
		if ("q_species_c".equalsIgnoreCase(extra)) {
			setText(value0);
			if (mLinkedControl != null
					&& mLinkedControl instanceof RowTextPanel) {
				((RowTextPanel) mLinkedControl).setText(value1);
			}
		} else if ("q_species_e".equalsIgnoreCase(extra)) {
			setText(value1);
			if (mLinkedControl != null
					&& mLinkedControl instanceof RowTextPanel) {
				((RowTextPanel) mLinkedControl).setText(value0);
			}
		}
	}

	private void parseQrcode(String value) {
		// With no regex, the raw text is used. Otherwise the first match is used, with the group
		// clamped to the range 0..groupCount. For example, "id=(\d+)" with group 1 on "x?id=42"
		// yields "42", and group 5 would clamp to 1. No match or a bad regex falls back to the raw
		// text.
		if ( TextUtils.isEmpty(qrcode_regex) ) {
			setText(value);
			return;
		}
		try {
			Pattern p = Pattern.compile(qrcode_regex);
			Matcher m = p.matcher(value);
			if (m.find()) {
				int count = m.groupCount();
				int group = qrcode_regex_group < count ? qrcode_regex_group : count;
				if (group < 0) group = 0;
				String qrcode_value = m.group(group);
				setText(qrcode_value);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setText(value);
	}

	private void doQrcodeFunc(String defn) {
		// "auto|qrcode|" is 12 characters, so substring(12) is the remainder. For example,
		// "auto|qrcode|ID(\d+):1" gives group 1 and regex "ID(\d+)". Only a single-digit group
		// after ":" is recognised; without that suffix no regex is stored.
		if (defn.length() > 11) {
			String tmp_str = defn.substring(12);
			char defc = tmp_str.length() > 1 ? tmp_str.charAt(tmp_str.length() - 2) : ' ';
			// 使用 ：选择regex的group 
			if (':' == defc) {
				String group = tmp_str.substring(tmp_str.length()-1, tmp_str.length());
				try {
					qrcode_regex_group = Integer.parseInt(group);
				}catch(Exception e) {
					e.printStackTrace();
				}
				qrcode_regex = tmp_str.substring(0, tmp_str.length()-2);
			}
		}
		row_button.setVisibility( View.VISIBLE );
		row_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QrcodeReaderActivity.startActivityForResult(
						getFragment(), RequestQrCodeReader, getControlId());
			}
		});
	}
	
	/**
	 * The search button sends the current text as the query, along with this control's id and
	 * extra, so onActivityResult can match the reply.
	 */
	private void doQuerySpecies(final String extra) {
		row_button.setImageResource(android.R.drawable.ic_menu_search);
		row_button.setVisibility( View.VISIBLE );
		row_button.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				String value = row_valueEditText.getText().toString();
				ColChinaSpeciesActivity.startActivityForResult(
						getFragment(), RequestSearchReader, getControlId(), extra, value);
			}
		});
	}
	
	private ImageView row_button;

	@Override
	public void render(final LayoutInflater inflater, LinearLayout parent) {
		super.render(inflater, parent);
		
		final RowText rowText = (RowText) row;
		
		// The button stays hidden unless a QR definition or a species-query extra shows it; a QR
		// definition takes precedence.
		row_button = (ImageView) rootView.findViewById(R.id.row_button);
		row_button.setVisibility( View.GONE );
		boolean done_special = false;

		// check auto data
		String defaultValue = Utils.trim_empty(row.getValue());
		if (defaultValue.startsWith("{auto|") && defaultValue.endsWith("}")) {
			String defn = defaultValue.substring(1, defaultValue.length() - 1);
			List<String> parts = Utils.split(defn, "|");
			
			// 扫码二维码取值
			if (parts.size() > 1
					&& "qrcode".equalsIgnoreCase(parts.get(1).trim())) {
				doQrcodeFunc(defn);
				done_special = true;
			}
		}

		if ( ! done_special ) {
			String extra = getExtra();
			if ("q_species_c".equalsIgnoreCase(extra) || "q_species_e".equalsIgnoreCase(extra)) {
				doQuerySpecies(extra);
			}
		}
		
		int lines = rowText.getLines();
		// More than one line switches to multi-line text input.
		if ( lines > 1 ) {
			row_valueEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
					InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE );
			row_valueEditText.setLines(lines);
		} else {
			row_valueEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		// setup max string length
		Integer max_length = rowText.getMaxLength();
		if ( max_length != null && max_length > 0 ) {
			// This replaces any filters already on the edit box.
			row_valueEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max_length)});
		}
	}

	@Override
	public JSONObject getValue(
			IActivatePager activatingPager ) {	
		// Saves the trimmed text before delegating, so the stored last value matches what is
		// submitted.
		if ( save_last_value ) {
			setLastValue(Utils.trim_empty(row_valueEditText.getText().toString()));
		}
		return super.getValue(activatingPager);
	}
	
	/**
	 * Get resource id of this control.
	 * @return Resource id.
	 */
	@Override
	protected int getResid() {
		return R.layout.row_textpanel;
	}
}
