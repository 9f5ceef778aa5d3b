/*
 * Shows a fixed informational alert that explains the list of possible patient matches and how to
 * pick one or add a new patient. Its one OK button just closes the dialog.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class AddPatientResultsDialogFragment extends DialogFragment {

	public AddPatientResultsDialogFragment() {
		super();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Possible Matches");
		builder.setMessage("These are possible matches for the patient you are attempting to add. If you find a match, tap it to use that patient. If this is a new patient - tap 'New Patient'");
		// The listener body is empty, so tapping OK does nothing beyond the dismissal that
		// AlertDialog performs for its buttons.
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		return builder.create();
	}
	
}
