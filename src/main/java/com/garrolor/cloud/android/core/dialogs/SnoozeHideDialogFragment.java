/*
 * Shows a one-button tip about snoozed or hidden hospitalizations, choosing the text from the
 * IS_SNOOZE flag. The flag comes from the fragment arguments on first creation and from saved
 * state after recreation. The caller must therefore set arguments containing IS_SNOOZE before
 * showing the fragment.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class SnoozeHideDialogFragment extends DialogFragment 
{
	private boolean isSnooze = false;
	/**
	 * Public so callers can use the same key when building the arguments bundle.
	 */
	public static final String IS_SNOOZE = "IS_SNOOZE";
	
	@Override 
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(IS_SNOOZE, this.isSnooze);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{		
		if (savedInstanceState != null)
		{			
			this.isSnooze = savedInstanceState.getBoolean(IS_SNOOZE);
		}
		else
			this.isSnooze = this.getArguments().getBoolean(IS_SNOOZE);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());		
		builder.setTitle("Quick Tip");
		if (this.isSnooze)
			builder.setMessage("Snoozed only applies to YOUR phone. Snoozed hospitalizations will return to your census at midnight. You can unsnooze them by changing the filter to 'Snoozed' and holding down the hospitalization to unsnooze.");
		else
			builder.setMessage("Hidden only applies to YOUR phone. Hidden hospitalizations will be hidden forever. You can unhide them by changing the filter to 'Hidden' and holding down the hospitalization to unhide.");
		
		builder.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() 
		{
			// Empty: the button only closes the dialog.
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				
			}
		});
		
		return builder.create();
	}		
}
