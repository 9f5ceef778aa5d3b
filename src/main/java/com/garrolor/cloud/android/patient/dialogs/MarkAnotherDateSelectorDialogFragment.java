/*
 * Lets the user pick a date from a spinner-style DatePicker that starts on today's date. On OK it
 * hands the year, month and day to the host's updateDate, while Cancel only dismisses.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

import org.joda.time.DateTime;

public class MarkAnotherDateSelectorDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		DateTime now = new DateTime();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		final View view = getActivity().getLayoutInflater().inflate(R.layout.date_picker_example, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.app_date_picker);
		datePicker.setCalendarViewShown(false);
		datePicker.setSpinnersShown(true);
		// Joda-Time months run 1 to 12 and DatePicker months run 0 to 11, hence the minus one; in
		// March getMonthOfYear() is 3 and the picker receives 2.
		datePicker.updateDate(now.getYear(),now.getMonthOfYear() - 1,now.getDayOfMonth());
		
		builder.setView(view);
		
		builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				// This looks the picker up again from the captured view, which gives the same
				// widget as datePicker above.
				DatePicker picker = (DatePicker) view.findViewById(R.id.app_date_picker);
				final int year = picker.getYear();
				// getMonth() is zero-based, so updateDate receives 0 for January, not 1.
				final int month = picker.getMonth();
				final int day = picker.getDayOfMonth();
				
				if (getActivity() instanceof HospitalizationInformationActivity) {
					((HospitalizationInformationActivity)getActivity()).updateDate(year, month, day);
				}
				
			}
		});
		
		Dialog ret = builder.create();
		
		return ret;
	}
	
}
