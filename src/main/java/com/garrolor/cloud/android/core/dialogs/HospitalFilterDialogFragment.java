/*
 * Shows a multi-choice list of the hospitals from DRBO_Patients.getHospitalsForCurrent and turns
 * the checked ones into the hospital id filter in DRBO_Settings. values holds one check flag per
 * hospital, at the same index as in hospitals. The AlertDialog writes each tap into that array, so
 * setSetting reads the current checks without any listener code. "Update" saves the checked ids,
 * "View All" saves an empty list, and both then ask an IDialogFragmentRefresh host to refresh.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.bo.DRBO_Patients;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospital;

import java.util.ArrayList;
import java.util.List;

public class HospitalFilterDialogFragment extends DialogFragment 
{
	/**
	 * Parallel to hospitals: values[i] is the check state of hospitals.get(i).
	 */
	private boolean [] values = new boolean[0];
	private List<DRDTO_Hospital> hospitals = null;
	private static final String SELECTED_INDEX = "SELECTED_INDEX";
	
	@Override 
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the current checks, including taps not yet applied.
		outState.putBooleanArray(SELECTED_INDEX, this.values);
	}
	
	private void viewAll()
	{
		// Stores an empty id list; this is what the View All button writes.
		DRBO_Settings.setHospitalFilterIds(new ArrayList<String>());
	}
	
	private void setSetting()
	{
		List<String> hospitalIds = new ArrayList<String>();
		// Ids are stored as decimal strings; e.g. checks {true,false,true} over hospital ids 7, 9
		// and 12 store ["7","12"].
		for (int i=0; i<this.values.length; i++)
		{
			if (this.values[i])
				hospitalIds.add(Integer.toString(this.hospitals.get(i).getHospitalId()));
		}
		DRBO_Settings.setHospitalFilterIds(hospitalIds);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{		
		//
		// get hospitals
		//
		this.hospitals = DRBO_Patients.getHospitalsForCurrent();
		CharSequence[] items = new CharSequence[this.hospitals.size()];
		this.values = new boolean[this.hospitals.size()];
		if (savedInstanceState != null)
		{
			for (int i=0; i<this.hospitals.size(); i++)
			{
				items[i] = this.hospitals.get(i).getHospitalName();
			}
			// The restored flags replace the fresh array; they line up with items only while the
			// hospital list keeps the order it had when saved.
			this.values = savedInstanceState.getBooleanArray(SELECTED_INDEX);
		}
		else
		{
			List<String> hospitalIds = DRBO_Settings.getHospitalFilterIds();
			for (int i=0; i<this.hospitals.size(); i++)
			{
				items[i] = this.hospitals.get(i).getHospitalName();
				// A hospital starts checked when its id, as a string, is in the saved filter.
				this.values[i] = hospitalIds.contains(Integer.toString(this.hospitals.get(i).getHospitalId()));
			}
		}				
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());		
		builder.setTitle("Hospitals");		
		// The listener is empty because the builder writes each tap into values directly.
		builder.setMultiChoiceItems(items, values, new  DialogInterface.OnMultiChoiceClickListener() 
		{			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) 
			{
			}
		});		
		builder.setNegativeButton("View All", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				HospitalFilterDialogFragment.this.viewAll();
				HospitalFilterDialogFragment.this.doneWithRefresh();
			}
			
		});
		builder.setPositiveButton("Update", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				HospitalFilterDialogFragment.this.setSetting();
				HospitalFilterDialogFragment.this.doneWithRefresh();
			}
		});
		
		return builder.create();
	}	
	
	public void doneWithRefresh()
	{
		if(this.getActivity() instanceof IDialogFragmentRefresh)
		{
			IDialogFragmentRefresh act = (IDialogFragmentRefresh)this.getActivity();
			act.dialogFinishedRefresh();
		}
	}
}
