/*
 * Asks whether to download missing providers; Cancel only dismisses, and Download makes the host
 * activity reload its users.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.core.PatientListingActivity;

public class CanLoadPhysiciansFromServerDialogFragment extends DialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Missing Providers");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {
				;
			}
		});
		builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {
				doneWithRefresh();
			}
		});		
		return builder.create();
		
	}
	
	/**
	 * Casts the host to PatientListingActivity, so this dialog must be shown from that activity,
	 * and it calls loadUsers(false).
	 */
	public void doneWithRefresh() {
		((PatientListingActivity)getActivity()).loadUsers(false);			
	}
}
