/*
 * Shows a DatePickerDialog that starts at the date already in the target TextView, or at today.
 * When the user confirms, it writes the chosen date back into that view and then calls the Execute
 * callback. The target and callback exist only in fields set by the constructors. A fragment built
 * with the no-argument constructor therefore shows the dialog but writes nothing.
 */
package com.pridatra.ibus.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import com.pridatra.ibus.interfaces.Execute;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期选择：选中的日期以 yyyy-MM-dd 写入目标TextView，然后回调（传入的View就是该TextView）
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private TextView target;
	private Execute callback;

	public DatePickerFragment() {
	}

	public DatePickerFragment(TextView target) {
		this.target = target;
	}

	public DatePickerFragment(TextView target, Execute callback) {
		this.target = target;
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		if (target != null) {
			try {
				// Only text that parses as yyyy-MM-dd moves the starting day; any other text keeps
				// today from Calendar.getInstance().
				c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(target.getText().toString()));
			} catch (ParseException e) {
				// not a date yet (e.g. a label): start from today
			}
		}
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// After the framework recreates the fragment it has no target, and the date goes nowhere.
		if (target == null)
			return;
		// monthOfYear counts from 0, hence the +1. Both parts are zero-padded, so month 0 and day
		// 5 give -01-05 after the year, which keeps the text readable by onCreateDialog next time.
		String date = year + "-" + ((monthOfYear + 1) < 10 ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1))
				+ "-" + (dayOfMonth < 10 ? ("0" + dayOfMonth) : dayOfMonth);
		target.setText(date);
		if (callback != null)
			callback.callBack(target);
	}
}
