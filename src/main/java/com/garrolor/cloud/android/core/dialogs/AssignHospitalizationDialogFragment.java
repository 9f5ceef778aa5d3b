/*
 * Lets the user pick which physicians are assigned to a patient's hospitalization. Each dialog row
 * i is tied to credentials[i] and values[i], where credentials comes from
 * DRBO_Credentials.getAllPhysicians. Save turns the checked rows into server GUIDs, stores them on
 * the hospitalization, persists the change and posts a sync check. Both buttons then tell a
 * refresh-capable host that the dialog is done.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.bo.DRBO_Credentials;
import com.garrolor.cloud.android.business.bo.DRBO_Hospitalizations;
import com.garrolor.cloud.android.business.dto.DRDTO_Credentials;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.otto.NeedsToCheckSyncMessage;
import com.garrolor.cloud.android.business.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AssignHospitalizationDialogFragment extends DialogFragment {
	
	private static final String SELECTED_INDICIES = "SELECTED_INDICIES";
	public static final String PATIENT = "PATIENT";
		
	private DRDTO_Patient patient = null;
	private boolean[] values = new boolean[0];
	private List<DRDTO_Credentials> credentials = null;
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBooleanArray(AssignHospitalizationDialogFragment.SELECTED_INDICIES, this.values);
		bundle.putParcelable(AssignHospitalizationDialogFragment.PATIENT, this.patient);
	}
	
	private void setPhysicians() {
		try {
			ArrayList<String> list = new ArrayList<String>();
			JSONArray physicianArray = new JSONArray();
			// Keeps the checked GUIDs in credentials order, both as a list and as a JSON array.
			// For example, with physicians A, B, C and values {true, false, true}, this gives [gA,
			// gC] and the JSON text ["gA","gC"].
			for(int i=0;i < this.credentials.size();i++) {
				if(this.values[i]) {
					list.add(this.credentials.get(i).getServerGuid());
					physicianArray.put(this.credentials.get(i).getServerGuid());
				}
			}
			this.patient.getHospitalization().setAssignedPhysicians(list);
			this.patient.getHospitalization().setAssignedPhysiciansJSON(physicianArray.toString());
			// The assignment is persisted before the sync message, so a sync sees the updated
			// record.
			DRBO_Hospitalizations.updateHospitalizationAssigned(this.patient.getHospitalization());
			Util.post(new NeedsToCheckSyncMessage());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
		if(savedInstanceState!=null) {
			this.patient = savedInstanceState.getParcelable(PATIENT);
		} else {
			this.patient = getArguments().getParcelable(PATIENT);
		}
		// The physician list is fetched again on each creation; restored values line up with it
		// only if it comes back in the same order and size.
		this.credentials = DRBO_Credentials.getAllPhysicians();
		String[] multi = new String[credentials.size()];
		
		// On restore the saved checkbox states are kept, and only the labels are rebuilt.
		if(savedInstanceState!=null) {
			this.values = savedInstanceState.getBooleanArray(SELECTED_INDICIES);
			for(int i=0;i<multi.length;i++) {
				multi[i] = this.credentials.get(i).getFullName();
			}			
		} else {
			List<String> serverIDs =  this.patient.getHospitalization().getAssignedPhysicians();
			this.values = new boolean[this.credentials.size()];			
			for(int i=0;i<multi.length;i++) {
				multi[i] = this.credentials.get(i).getFullName();
				// On a first show a row is checked when its server GUID is already in the
				// hospitalization's assigned list.
				this.values[i] = serverIDs.contains(this.credentials.get(i).getServerGuid());				
			}
		}		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Assign Providers");
		// The dialog updates values in place on each toggle, which setPhysicians later reads.
		builder.setMultiChoiceItems(multi, this.values, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {
				doneWithRefresh();
			}
		});
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {
				setPhysicians();
				doneWithRefresh();
			}
		});		
		return builder.create();
		
	}
	
	/**
	 * Notifies the host only when the activity implements IDialogFragmentRefresh; otherwise it
	 * does nothing.
	 */
	public void doneWithRefresh() {
		if(getActivity() instanceof IDialogFragmentRefresh) {
			IDialogFragmentRefresh host = (IDialogFragmentRefresh)getActivity();
			host.dialogFinishedRefresh();
		}			
	}
		
	private void viewAll() {
	}
}
