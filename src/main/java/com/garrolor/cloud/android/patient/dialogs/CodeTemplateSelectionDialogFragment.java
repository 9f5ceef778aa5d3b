/*
 * Offers a single-choice list of all stored code templates and, on "Use Template", passes the
 * chosen one to the hosting HospitalizationInformationActivity. The list click sets selectedIndex,
 * onSaveInstanceState stores it and setSetting reads it, with -1 meaning no row is chosen.
 * Templates are reloaded from DRBO_CodeTemplates each time the dialog is created.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.bo.DRBO_CodeTemplates;
import com.garrolor.cloud.android.business.dto.DRDTO_CodeTemplate;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

import java.util.List;

public class CodeTemplateSelectionDialogFragment extends DialogFragment {

	private final static String SELECTED_INDEX = "SELECTED_INDEX";

	private int selectedIndex = -1;

	List<DRDTO_CodeTemplate> templates = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_INDEX, selectedIndex);
	}

	private void setSetting() {
		
		// With index -1 the button just closes the dialog; any other index is a position in
		// templates as loaded in onCreateDialog.
		if (selectedIndex >= 0) {
			HospitalizationInformationActivity activity = (HospitalizationInformationActivity) getActivity();
			activity.useTemplate(templates.get(selectedIndex));
		}
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		templates = DRBO_CodeTemplates.getAll();
		String[] templateTitles = new String[templates.size()];
		
		// A fresh dialog opens with no row checked; after recreation the saved index becomes the
		// checked row.
		if (savedInstanceState != null) {
			selectedIndex = savedInstanceState.getInt(SELECTED_INDEX);
		} else {
			selectedIndex = -1;
		}
		
		for (int i = 0; i < templates.size(); i++) {
			templateTitles[i] = templates.get(i).getName();
		}
		
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setTitle("Code Templates");
		builder.setSingleChoiceItems(templateTitles, selectedIndex, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which; 
			}
		});
		builder.setPositiveButton("Use Template", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				setSetting();
			}
		});
		
		return builder.create();
	}

}
