/*
 * Shows a fixed explanation of the possible-matches list for a patient being added, with one OK
 * button that only dismisses. Nothing is stored, restored or reported to the host.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class StartEncounterQuickTipDialogFragment extends DialogFragment {
	
	public StartEncounterQuickTipDialogFragment() {
	}
	
	/**
	 * Nothing of its own to keep, so only the superclass state is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// BUILD FORM and show it....
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle("Possible Matches");
		builder.setMessage("These are possible matches for the patient you are attempting to add. If you find a match, tap it to use that patient. If this is a new patient - tap 'New Patient'");
		builder.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			// The button exists only to close the dialog; the host is not told.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// We do nothing.
			}
		});
		AlertDialog dlg = builder.create();
		return dlg;
	}
}
