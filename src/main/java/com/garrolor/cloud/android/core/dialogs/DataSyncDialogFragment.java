/*
 * Lets the user choose one of three data sync modes and saves the choice to DRBO_Settings on OK.
 * Rows 0, 1 and 2 stand for automatic, on app open and manual. The chosen row is kept in
 * selectedIndex, which survives recreation through the saved state.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.dto.DataSyncTypeEnum;

public class DataSyncDialogFragment extends DialogFragment {

	/**
	 * -1 means no row is chosen; the dialog then shows nothing preselected and OK saves nothing.
	 */
	private int selectedIndex = -1;
	private static final String SELECTED_INDEX = "SELECTED_INDEX";
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putInt(SELECTED_INDEX, this.selectedIndex);		
	}
	
	/**
	 * Maps the row back to its enum; any other index, such as -1, leaves the stored sync type
	 * unchanged.
	 */
	private void setSetting() {
		if(this.selectedIndex == 0)
	        DRBO_Settings.setDataSyncType(DataSyncTypeEnum.SyncTypeAuto);
		if(this.selectedIndex == 1)
			 DRBO_Settings.setDataSyncType(DataSyncTypeEnum.SyncTypeOpen);
		if(this.selectedIndex == 2)
			 DRBO_Settings.setDataSyncType(DataSyncTypeEnum.SyncTypeManual);
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String[] settings = new String[3];
		settings[0] = "Sync Automatically";
		settings[1] = "Sync On App Open";
		settings[2] = "Sync Manually";
		 
		if(savedInstanceState!=null) {
			this.selectedIndex = savedInstanceState.getInt(SELECTED_INDEX);
		} else {				   
			// Preselects the row for the current setting; a sync type outside these three leaves
			// the index at -1.
			if(DRBO_Settings.getDataSyncType() == DataSyncTypeEnum.SyncTypeAuto)
				selectedIndex=0;
			else if(DRBO_Settings.getDataSyncType() == DataSyncTypeEnum.SyncTypeOpen)
				selectedIndex=1;
			else if(DRBO_Settings.getDataSyncType() == DataSyncTypeEnum.SyncTypeManual)
				selectedIndex=2;		
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Data Sync Settings");
		builder.setSingleChoiceItems(settings, this.selectedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {
				// Records each tap, so OK saves the last row chosen, and a rotation keeps it
				// through onSaveInstanceState.
				selectedIndex = clicked;
			}
	    });
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog,int which) {
				setSetting();				
			}
		});
		
		return builder.create();
		
	}		
	
}
