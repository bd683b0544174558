/*
 * Shows a read-only text row whose value is picked with the platform date dialog. The dialog opens
 * on focus or click and writes its result back as year-month-day text, and the row defaults to
 * today when there is no old value.
 */
package cn.brarilin.components.rows;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.Row;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RowDatePicker extends BaseTextControl {
	/**
	 * Set while a dialog is open, so the focus and click callbacks, which can both fire for one
	 * tap, open only one dialog.
	 */
	private boolean inDateEvent = false;

	/**
	 * Exposes a single String field named value, titled with the row title.
	 */
	public static List<RowControlManager.FieldDefn> getFieldsDefn(Context context, Row row) {
		List<RowControlManager.FieldDefn> fields = new ArrayList<RowControlManager.FieldDefn>();
		fields.add(new RowControlManager.FieldDefn("value", row.getTitle(), String.class));
		return fields;
	}

	protected void doDatePickerEvents(final EditText editText) {
		if (inDateEvent){
			return;
        }
		inDateEvent = true;
		String dateValue = editText.getText().toString();
		// Only text with exactly three dash-separated parts is parsed; anything else starts the
		// dialog at today's date. The text holds a 1-based month while Calendar and the dialog use
		// 0-based months, hence the +1 here and the -1 below.
		String[] dateParts = dateValue.split("-");
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		if (dateParts.length == 3) {
			year = Integer.parseInt(dateParts[0]);
			month = Integer.parseInt(dateParts[1]);
			day = Integer.parseInt(dateParts[2]);
		}
		DatePickerDialog datePicker = new DatePickerDialog(activity,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Written without zero padding, so single-digit months and days stay one
						// digit.
						String value = String.format(Locale.getDefault(),
								"%d-%d-%d", year, monthOfYear + 1,
                                dayOfMonth);
						editText.setText(value);
						inDateEvent = false;
					}
				}, year, month - 1, day);
		datePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissal clears the flag and the focus, so the next focus or click can open the
				// dialog again.
				inDateEvent = false;
				row_valueEditText.clearFocus();
			}
		});
		datePicker.show();
	}

	@Override
	protected void setDefaultValue(String old_val) {
		old_val = old_val==null?"":old_val;
		// An empty or null old value is replaced by the current date, formatted by
		// Utils.formatDate.
		String def_val = TextUtils.isEmpty(old_val)?Utils.formatDate(new Date()):old_val;
		super.setDefaultValue(def_val);
	}

	@Override
	public void render(LayoutInflater inflater, LinearLayout parentView) {
		super.render(inflater, parentView);
		// Removing the key listener blocks typing, so the text changes only through the dialog.
		row_valueEditText.setKeyListener(null);
		row_valueEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus){
							doDatePickerEvents(row_valueEditText);
						}
					}
				});
		row_valueEditText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDatePickerEvents(row_valueEditText);
			}
		});
	}

	@Override
	protected int getResid() {
		return R.layout.row_datepicker;
	}

}
