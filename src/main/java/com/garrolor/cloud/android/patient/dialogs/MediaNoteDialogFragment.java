/*
 * Asks for an optional note on the host activity's most recently captured media item. Save stores
 * the typed text as that item's title through DRBO_Media, keyed by getLastMediaGuid(), and None
 * skips the save. Both buttons then refresh the media and run checkWiFiAlert on the host.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.bo.DRBO_Media;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

public class MediaNoteDialogFragment extends DialogFragment {

	private static final int DIALOG_TEXT_ID = 2109465;
	
	/**
	 * Guarded by instanceof, so with any other host the refresh is skipped.
	 */
	protected void doRefresh() {
		
		if (getActivity() instanceof HospitalizationInformationActivity) {
			((HospitalizationInformationActivity)getActivity()).refreshMedia();
		}
		
	}

	protected void doCancel() {
		
		if (getActivity() instanceof HospitalizationInformationActivity) {
			((HospitalizationInformationActivity)getActivity()).cancelCurrentEncounter();
		}
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    builder.setTitle("No Procedures").setMessage("You do not have any procedures recorded for this encounter. Do you wish to record this encounter and mark it as seen anyway or cancel it?");
	    final EditText input = new EditText(getActivity());
	    // The id lets Android save and restore the typed text with the dialog's view state,
	    // because a view without an id has no saved state.
	    input.setId(DIALOG_TEXT_ID);
	    input.setHint("Media Note...");	    
	    
	    return new AlertDialog.Builder(getActivity())
	    	.setView(input)
	        .setTitle("Add Note")
	        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			// The title is saved before doRefresh, so the refresh the activity performs
	    			// already sees the new note.
	    			DRBO_Media.setMediaTitle(input.getText().toString(), 
	    					((HospitalizationInformationActivity)getActivity()).getLastMediaGuid());
	    			doRefresh();
	    			if (getActivity() instanceof HospitalizationInformationActivity) {
	    				((HospitalizationInformationActivity)getActivity()).checkWiFiAlert();
	    			}
	    		}

	        })
	        .setNegativeButton("None", new DialogInterface.OnClickListener() {
	    		// None leaves the title unchanged but still gives the same refresh and Wi-Fi check
	    		// as Save.
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			doRefresh();
	    			if (getActivity() instanceof HospitalizationInformationActivity) {
	    				((HospitalizationInformationActivity)getActivity()).checkWiFiAlert();
	    			}
	    		}

	        })
	        .create();
	}
	
}
