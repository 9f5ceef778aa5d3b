/*
 * Confirms marking the current encounter as seen. Only the "Mark as Seen" button acts, calling
 * finishMarkAsSeen on the host when it is a HospitalizationInformationActivity.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

public class ConfirmMarkAsSeenDialogFragment extends DialogFragment {

	protected void doOk() {
		
		// With any other host, or none, confirming does nothing beyond closing the dialog.
		if (getActivity() instanceof HospitalizationInformationActivity) {
			((HospitalizationInformationActivity)getActivity()).finishMarkAsSeen();
		}
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage("By pressing Seen, you are confirming that this encounter for this patient has been fulfilled and you are submitting charges. Edits cannot be made once marked Seen. Actual posting of the entire claim will not occur until 'Post to Biller' or 'Closeout Hospitalization' is tapped.").setTitle("Mark as Seen");
	    builder.setPositiveButton("Mark as Seen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doOk();
			}
		});
	    
	    // A null listener makes Cancel dismiss the dialog and do nothing else.
	    builder.setNegativeButton("Cancel", null);
	    
	    return builder.create();
	}
	
}
