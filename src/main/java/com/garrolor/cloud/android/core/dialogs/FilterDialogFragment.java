/*
 * Shows a single-choice list of six patient views, preselects the view stored in DRBO_Settings (or
 * the choice kept across recreation), and on OK writes the picked view back to DRBO_Settings and
 * then asks the host activity to refresh. selectedIndex is shared by the list listener, the OK
 * handler and state saving. The pairing of list position to enum is written out by hand twice, in
 * onCreateDialog and in setSetting, so the two must be changed together.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.dto.PatientsDataViewTypeEnum;

public class FilterDialogFragment extends DialogFragment 
{
	/**
	 * Position in items of the chosen view; -1 means the stored view matched no option, so no row
	 * is checked.
	 */
	private int selectedIndex = -1;
	private static final String SELECTED_INDEX = "SELECTED_INDEX";
	
	@Override 
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the pending choice, not yet applied, so a rotation keeps what the user tapped
		// before pressing OK.
		outState.putInt(SELECTED_INDEX, this.selectedIndex);
	}	
	
	private void setSetting()
	{
		// Mirrors the selection chain in onCreateDialog; e.g. position 5 ("Current Patients")
		// stores PatientsDataViewAll, while -1 or any other value leaves the setting unchanged.
		if(this.selectedIndex==5)
			DRBO_Settings.setPatientViewDataType(PatientsDataViewTypeEnum.PatientsDataViewAll);
		if(this.selectedIndex==0)
			DRBO_Settings.setPatientViewDataType(PatientsDataViewTypeEnum.PatientsDataViewMine);
		if(this.selectedIndex==2)
			DRBO_Settings.setPatientViewDataType(PatientsDataViewTypeEnum.PatientsDataViewUnseen);
		if(this.selectedIndex==1)
			DRBO_Settings.setPatientViewDataType(PatientsDataViewTypeEnum.PatientsDataViewAssignedToMe);
		if(this.selectedIndex==3)
			DRBO_Settings.setPatientViewDataType(PatientsDataViewTypeEnum.PatientsDataViewSnoozed);
		if(this.selectedIndex==4)
			DRBO_Settings.setPatientViewDataType(PatientsDataViewTypeEnum.PatientsDataViewHidden);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{		
		// This order fixes the positions both mappings use: 0 Seen by Me, 1 Assigned to Me, 2 New,
		// 3 Snoozed, 4 Hidden, 5 Current Patients.
		final CharSequence[] items = {"Seen by Me", "Assigned to Me", "New", "Snoozed", "Hidden", "Current Patients"};				
		
		//
		// set selection
		//
		if (savedInstanceState != null)
		{
			// A restored index takes precedence over the stored setting, so an unconfirmed choice
			// survives recreation.
			this.selectedIndex = savedInstanceState.getInt(SELECTED_INDEX);
		}
		else if(DRBO_Settings.getPatientViewDataType() == PatientsDataViewTypeEnum.PatientsDataViewAll)
			this.selectedIndex = 5;
		else if(DRBO_Settings.getPatientViewDataType() == PatientsDataViewTypeEnum.PatientsDataViewMine)
			this.selectedIndex = 0;
		else if(DRBO_Settings.getPatientViewDataType() == PatientsDataViewTypeEnum.PatientsDataViewUnseen)
			this.selectedIndex = 2;
		else if(DRBO_Settings.getPatientViewDataType() == PatientsDataViewTypeEnum.PatientsDataViewAssignedToMe)
			this.selectedIndex = 1;
		else if(DRBO_Settings.getPatientViewDataType() == PatientsDataViewTypeEnum.PatientsDataViewSnoozed)
			this.selectedIndex = 3;
		else if(DRBO_Settings.getPatientViewDataType() == PatientsDataViewTypeEnum.PatientsDataViewHidden)
			this.selectedIndex = 4;
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());		
		builder.setTitle("Filter");		
		builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() 
		{			
			@Override
			public void onClick(DialogInterface dialog, int item) 
			{
				// A tap only records the position; nothing is stored until OK.
				FilterDialogFragment.this.selectedIndex = item;				
			}
		});		
		builder.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// The setting is written before the refresh, so the activity reads the new view
				// when it refreshes.
				FilterDialogFragment.this.setSetting();
				FilterDialogFragment.this.doneWithRefresh();
			}
		});
		
		return builder.create();
	}	
	
	public void doneWithRefresh()
	{
		// Hosts that don't implement the interface get no callback, but the setting has still been
		// changed.
		if(this.getActivity() instanceof IDialogFragmentRefresh)
		{
			IDialogFragmentRefresh act = (IDialogFragmentRefresh)this.getActivity();
			act.dialogFinishedRefresh();
		}
	}
}
