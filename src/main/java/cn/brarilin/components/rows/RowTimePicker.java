/*
 * A time-entry row whose edit box cannot be typed into. Focusing or clicking it opens a 24-hour
 * TimePickerDialog, seeded from "H:M:S" text or from the current time. The chosen hour and minute
 * are written back through msg_time_fmt, with seconds always taken from the clock when the dialog
 * opened.
 */
package cn.brarilin.components.rows;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.Row;
import cn.brarilin.fielddata.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RowTimePicker extends BaseTextControl {
	/**
	 * Set while a picker is open, so that the focus and click events both firing opens only one
	 * dialog.
	 */
	boolean	inTimeEvent	= false;

	public static List<RowControlManager.FieldDefn> getFieldsDefn(
			Context context, final Row row) {
		List<RowControlManager.FieldDefn> flds = new ArrayList<RowControlManager.FieldDefn>();
		flds.add(new RowControlManager.FieldDefn("value", row.getTitle(),
				String.class));
		return flds;
	}

	protected void doTimePickerEvents(final EditText field) {
		if (inTimeEvent) {
			return;
		}
		inTimeEvent = true;
		
		String value = field.getText().toString();
		// Only exactly three ":"-separated parts override the clock. For example, "08:30:15" opens
		// at 8:30, and picking 9:05 when the clock seconds are 42 formats (9, 5, 42). A
		// non-numeric part throws.
		final String[] parts = value.split(":");
		Calendar c = Calendar.getInstance();

		int old_hour = c.get(Calendar.HOUR_OF_DAY);
		int old_min = c.get(Calendar.MINUTE);
		final int old_seconds = c.get(Calendar.SECOND);
		
		if( parts.length == 3 ){
			old_hour = Integer.parseInt(parts[0]);
			old_min	 = Integer.parseInt(parts[1]);
			Integer.parseInt(parts[2]);
		}

		TimePickerDialog d = new TimePickerDialog(activity,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						String str_value = activity.getString( R.string.msg_time_fmt, hourOfDay, minute, old_seconds);
						field.setText(str_value);
						inTimeEvent = false;
					}
				}, old_hour, old_min, true);

		// Dismissing resets the flag and clears focus, so the next focus or click can open the
		// picker again.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				inTimeEvent = false;
				row_valueEditText.clearFocus();
			}
		});

		d.show();
	}
	
	@Override
	public void render(final LayoutInflater inflater, LinearLayout parent) {
		super.render(inflater, parent);
		
		row_valueEditText.setKeyListener(null);
		row_valueEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					doTimePickerEvents(row_valueEditText);
				}
			}
		});
		
		row_valueEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doTimePickerEvents(row_valueEditText);
			}
		});
	}

	/**
	 * Get resource id of this control.
	 * @return Resource id.
	 */
	@Override
	protected int getResid() {
		return R.layout.row_timepicker;
	}
	
}
