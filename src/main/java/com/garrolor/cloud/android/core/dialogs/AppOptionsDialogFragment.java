/*
 * Shows two checkbox options for app settings and writes them to DRBO_Settings only when OK is
 * pressed. The checked states live in values, at index 0 for the mark-as-seen confirmation and
 * index 1 for future hospitalizations. values is kept across recreation through the saved state.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.otto.RefreshCensusMessage;
import com.garrolor.cloud.android.business.util.Util;

/**
 * Display dialog with app options
 * 
 */
public class AppOptionsDialogFragment extends DialogFragment {

	private static final String SELECTED_INDEX = "SELECTED_INDEX";
	
	private boolean[] values = new boolean[0];
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putBooleanArray(SELECTED_INDEX, this.values);
	}
	
	private void setSetting() {
		DRBO_Settings.setShowMarkSeenConfirmSeenAlert(this.values[0]);
		// The old value is read before writing so a census refresh is posted only on a real
		// change. For example, old true and the box unchecked gives false != true, so
		// RefreshCensusMessage is posted.
		boolean futureDateSetting = DRBO_Settings.showFutureDates();
		DRBO_Settings.setShowFutureDates(this.values[1]);
		if(DRBO_Settings.showFutureDates() != futureDateSetting)
			Util.post(new RefreshCensusMessage());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String[] multi = new String[2];
		multi[0] = "Confirm Encounter 'Mark as Seen'";
		multi[1] = "Show Future Hospitalizations";
		
		// On recreation the user's unsaved toggles come back from the bundle instead of being
		// reloaded from settings.
		if(savedInstanceState!=null) {
			this.values = savedInstanceState.getBooleanArray(SELECTED_INDEX);
		} else {	
			this.values = new boolean[2];			
			values[0] = DRBO_Settings.showMarkSeenConfirmSeenAlert();
			values[1] = DRBO_Settings.showFutureDates();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("App Options");
		// The dialog writes each toggle into the array it is given, so values follows the user's
		// choices and the listener can stay empty.
		builder.setMultiChoiceItems(multi, this.values, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			}
		});
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog,int which) 
			{
				setSetting();
			}
		});
		
		return builder.create();
		
		
	}		
}
