/*
 * Shows a spinner-only date picker seeded from a Joda DateTime read in UTC, and hands the hosting
 * activity either the chosen day as midnight UTC (OK) or null (Cancel). The caller must call
 * setCurrentDate, and usually setTypeOfView, before the dialog is first created, because
 * onCreateDialog and onSaveInstanceState both read currentDate. On recreation the view type and
 * the date's instant come back from the saved bundle. The result goes to
 * PatientInformationActivity together with the view type, or to CloudSearchActivity without it.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.patient.PatientInformationActivity;
import com.garrolor.cloud.android.search.CloudSearchActivity;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PatientInfromationDateSelectorDialogFragment extends DialogFragment {

	/**
	 * Bundle keys under which the view type and the date, as epoch milliseconds, survive
	 * recreation.
	 */
	private static final String PATIENT_INFORMATION_DATE_SEL_DIALOG_FRAGMENT_TYPE = "PatientInfromationDateSelectorDialogFragment.type";
	private static final String PATIENT_INFORMATION_DATE_SEL_DIALOG_FRAGMENT_TIME = "PatientInfromationDateSelectorDialogFragment.time";
	
	
	public PatientInfromationDateSelectorDialogFragment() {
	}
	
	private boolean wasOKButton = false;
	
	/**
	 * Echoed back only to PatientInformationActivity so it can tell which field the date belongs
	 * to; stays 0 if never set.
	 */
	private int typeOfView = 0;
	
	private DateTime currentDate = null;

	
	/**
	 * Must be non-null before the dialog is built; it supplies the day the picker starts on.
	 */
	public void setCurrentDate(DateTime currentDate) {
		this.currentDate = currentDate;
	}

	/**
	 * Set the type of view we are creating; it is handed back to the parent activity with the selected date.
	 * @param typeOfView
	 */
	public void setTypeOfView(int typeOfView) {
		this.typeOfView = typeOfView;
	}

	/**
	 * Hands the selected date back to the parent activity.
	 */
	private void buttonOptionTapped(Date selectedDate) {
		// The two checks are independent; if the host is neither activity, the selection is
		// dropped silently.
		if (getActivity() instanceof PatientInformationActivity) {
			((PatientInformationActivity) getActivity()).setDateForItemTapped(selectedDate, typeOfView);
		}
		
		if (getActivity() instanceof CloudSearchActivity) {
			((CloudSearchActivity) getActivity()).setDateForItemTapped(selectedDate);
		}
	}
	
	/**
	 * Cancel reports null, which the host receives as a cleared date rather than as "no change".
	 */
	private void buttonClearTapped() {
		if (getActivity() instanceof PatientInformationActivity) {
			((PatientInformationActivity) getActivity()).setDateForItemTapped(null, typeOfView);
		}
		
		if (getActivity() instanceof CloudSearchActivity) {
			((CloudSearchActivity) getActivity()).setDateForItemTapped(null);
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(PATIENT_INFORMATION_DATE_SEL_DIALOG_FRAGMENT_TYPE, typeOfView);
		// Saved as epoch milliseconds, so only the instant is kept, not the zone; currentDate must
		// be non-null here.
		savedInstanceState.putLong(PATIENT_INFORMATION_DATE_SEL_DIALOG_FRAGMENT_TIME, this.currentDate.toDate().getTime());
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DateTime dt = null;
		// A non-null bundle means recreation, and the restored values replace whatever the setters
		// gave; on first creation the bundle is null and the setter values are used.
		if (savedInstanceState != null) {
			typeOfView = savedInstanceState.getInt(PATIENT_INFORMATION_DATE_SEL_DIALOG_FRAGMENT_TYPE);
			long restoreTime = savedInstanceState.getLong(PATIENT_INFORMATION_DATE_SEL_DIALOG_FRAGMENT_TIME);
			
			// The restored instant is converted to UTC below, so losing the original zone does not
			// change the day shown.
			this.currentDate = new DateTime(new Date(restoreTime));
		}
		
		// The picker shows the UTC calendar day, so an instant late in the evening in a zone
		// behind UTC shows the following day.
		dt = this.currentDate.withZone(DateTimeZone.forID("Etc/UTC"));
		// BUILD FORM and show it....
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.date_picker_example, null);
		
		DatePicker p = (DatePicker) view.findViewById(R.id.app_date_picker);
		// Spinners only, no calendar grid.
		p.setCalendarViewShown(false);
		p.setSpinnersShown(true);
		// Update date...
		int year = dt.getYear();
		// Joda months run 1 to 12 but DatePicker months run 0 to 11, so March (3) becomes 2.
		int month = dt.getMonthOfYear();
		month--;
		int day = dt.getDayOfMonth();
		// have to set the date of the picker...
		p.updateDate(year, month, day);
		
		builder.setView(view);
		// The negative button clears the date on the host instead of leaving it as it was.
		builder.setNegativeButton(this.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				wasOKButton = false;
				buttonClearTapped();
			}
		});
		builder.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					DatePicker p = (DatePicker) view.findViewById(R.id.app_date_picker);
					int chosenYear = p.getYear();
					int chosenMonth = p.getMonth();
					// Back from the picker's 0 to 11 range to Joda's 1 to 12.
					chosenMonth++;
					int chosenDay = p.getDayOfMonth();
					// Midnight in UTC, the zone used to fill the picker and to show the date.
					DateTime newDate = new DateTime(chosenYear, chosenMonth, chosenDay, 0, 0, DateTimeZone.UTC);
					Date actualDate = newDate.toDate();
					buttonOptionTapped(actualDate);
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
		AlertDialog dlg = builder.create();
		return dlg;
	}
}
