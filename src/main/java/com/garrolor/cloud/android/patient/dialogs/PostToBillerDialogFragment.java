/*
 * Confirmation dialog for posting the hospitalization to the biller. The positive button calls
 * doOk, which passes the confirmation to the host activity's finishPostToBiller; the negative
 * button only closes the dialog.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

/**
 * Asks the user to confirm posting the hospitalization to the biller. Cancel does nothing.
 */
public class PostToBillerDialogFragment extends DialogFragment {

	public PostToBillerDialogFragment() {
		super();
	}

	/**
	 * Does nothing unless the host is HospitalizationInformationActivity, so the dialog can be
	 * shown from other screens without a cast failure.
	 */
	protected void doOk() {
		if (getActivity() instanceof HospitalizationInformationActivity) {
			((HospitalizationInformationActivity)getActivity()).finishPostToBiller();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is built on the host activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Post to Biller?");
		builder.setMessage("Do you want to post this hospitalization to the biller?");
		builder.setPositiveButton("Post", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Runs when the user taps the button; the dialog dismisses itself afterwards.
				doOk();
			}
		});
		// Cancel only dismisses; nothing is posted.
		builder.setNegativeButton(getString(android.R.string.cancel), null);
		// Only the positive button leads to any action.
		return builder.create();
	}

}
