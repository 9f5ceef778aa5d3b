/*
 * Asks the user to confirm closing out a patient's hospitalization. The patient comes from the
 * arguments on a first show and from the saved bundle after recreation. Cancel only dismisses.
 * Confirm closes the hospitalization and posts a sync check.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.bo.DRBO_Hospitalizations;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.otto.NeedsToCheckSyncMessage;
import com.garrolor.cloud.android.business.util.Util;

public class ConfirmCloseoutPatientDialogFragment extends DialogFragment {
	
	public static final String PATIENT = "PATIENT";
		
	private DRDTO_Patient patient = null;
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putParcelable(ConfirmCloseoutPatientDialogFragment.PATIENT, this.patient);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
		// Falls back to the arguments, so callers must supply the patient under PATIENT when first
		// showing the dialog.
		if(savedInstanceState!=null) {
			this.patient = savedInstanceState.getParcelable(PATIENT);
		} else {
			this.patient = getArguments().getParcelable(PATIENT);
		}		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Closeout Hospitalization?");
		builder.setMessage("Do you want to closeout this Hospitalization?");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {
			}
		});
		builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {
				doneWithRefresh();
			}
		});		
		return builder.create();
		
	}
	
	/**
	 * Closes the hospitalization first and then posts NeedsToCheckSyncMessage, so the sync check
	 * sees the closed record.
	 */
	public void doneWithRefresh() {
		DRBO_Hospitalizations.closeHospitalization(this.patient.getHospitalization());
		Util.post(new NeedsToCheckSyncMessage());
	}
}
