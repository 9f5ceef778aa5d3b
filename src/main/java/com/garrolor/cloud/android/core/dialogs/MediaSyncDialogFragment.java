/*
 * Lets the user choose media sync over WiFi only or over any network. It starts from the value in
 * DRBO_Settings or from the choice kept across recreation, and writes the choice back on OK.
 * Unlike the filter dialogs, it sends no refresh callback to its host.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.dto.MediaDataSyncTypeEnum;

public class MediaSyncDialogFragment extends DialogFragment 
{
	/**
	 * -1 when the stored type matches neither option; then no row is checked and OK changes
	 * nothing.
	 */
	private int selectedIndex = -1;
	private static final String SELECTED_INDEX = "SELECTED_INDEX";
	
	@Override 
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(SELECTED_INDEX, this.selectedIndex);
	}	
	
	private void setSetting()
	{
		// Position 0 maps to MediaSyncTypeWiFi and 1 to MediaSyncTypeAll, matching the order of
		// items.
		if(this.selectedIndex==0)
			DRBO_Settings.setMediaDataSyncType(MediaDataSyncTypeEnum.MediaSyncTypeWiFi);
		
		if(this.selectedIndex==1)
			DRBO_Settings.setMediaDataSyncType(MediaDataSyncTypeEnum.MediaSyncTypeAll);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{		
		final CharSequence[] items = {"Sync over WiFi Only", "Sync over WiFi/3G/4G/LTE"};				
		
		//
		// set selection
		//
		if (savedInstanceState != null)
		{
			// A restored index takes precedence over the stored setting, keeping a choice that was
			// not yet confirmed.
			this.selectedIndex = savedInstanceState.getInt(SELECTED_INDEX);
		}
		else if(DRBO_Settings.getMediaDataSyncType() == MediaDataSyncTypeEnum.MediaSyncTypeWiFi)
			this.selectedIndex = 0;
		else if(DRBO_Settings.getMediaDataSyncType() == MediaDataSyncTypeEnum.MediaSyncTypeAll)
			this.selectedIndex = 1;
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());		
		builder.setTitle("Media Sync Settings");		
		builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() 
		{			
			@Override
			public void onClick(DialogInterface dialog, int item) 
			{
				MediaSyncDialogFragment.this.selectedIndex = item;				
			}
		});		
		builder.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Closing the dialog any other way, such as back press, leaves the setting as it
				// was.
				MediaSyncDialogFragment.this.setSetting();
			}
		});
		
		return builder.create();
	}		
}
