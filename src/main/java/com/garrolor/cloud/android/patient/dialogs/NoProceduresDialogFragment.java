/*
 * Shown when an encounter has no recorded procedures. The user can go on marking it as seen or
 * cancel the encounter, and each choice calls the matching method on the hosting
 * HospitalizationInformationActivity.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

public class NoProceduresDialogFragment extends DialogFragment {

	/**
	 * The instanceof checks in doOk and doCancel mean both buttons only close the dialog when
	 * another activity hosts it.
	 */
	protected void doOk() {
		
		if (getActivity() instanceof HospitalizationInformationActivity) {
			((HospitalizationInformationActivity)getActivity()).continueMarkingCurrentEncounterSeen();
		}
		
	}

	protected void doCancel() {
		
		if (getActivity() instanceof HospitalizationInformationActivity) {
			((HospitalizationInformationActivity)getActivity()).cancelCurrentEncounter();
		}
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle("No Procedures").setMessage("You do not have any procedures recorded for this encounter. Do you wish to record this encounter and mark it as seen anyway or cancel it?");
	    builder.setPositiveButton("Mark as Seen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doOk();
			}
		});
	    // Here the negative button is not a plain dismissal, because it cancels the encounter
	    // through the activity.
	    builder.setNegativeButton("Cancel Encounter", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doCancel();
			}
		});
	    
	    return builder.create();
	}
	
}
