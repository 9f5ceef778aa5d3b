/*
 * Asks the user to confirm closing a hospitalization and passes the answer back to the hosting
 * activity. The "Yes" and "Yes & Followup" buttons both go through doOk and differ only in the
 * followup flag given to finishCloseoutHospitalization, while Cancel only dismisses.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

public class CloseoutEncounterDialogFragment extends DialogFragment {

	/**
	 * The instanceof check means nothing happens when another activity hosts the dialog, or when
	 * getActivity() returns null after detachment, since instanceof is false for null.
	 */
	protected void doOk(boolean followup) {
		if (getActivity() instanceof HospitalizationInformationActivity) {
			((HospitalizationInformationActivity)getActivity()).finishCloseoutHospitalization(followup);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage("Do you want to post the hospitalization to the biller? This action will remove the patient record from your active list.").setTitle("Close Hospitalization?");
	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doOk(false);
			}
		});
	    // The neutral button is the one path that passes true, which asks the activity for a
	    // followup.
	    builder.setNeutralButton("Yes & Followup", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doOk(true);
			}
		});
	    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
	    
	    return builder.create();
	}
	
}
