/*
 * Shows a full-window, non-cancelable custom dialog with two spinners (type and count) and a note
 * field, and hands the result to HospitalizationInformationActivity through followupOk or
 * followupCancel. The spinner positions are kept in typeSelection and countSelection across
 * recreation. They are read from the live dialog in onSaveInstanceState, written to the bundle,
 * and reapplied once the adapters are set in onCreateDialog. The host must be a
 * HospitalizationInformationActivity, and the fragment must be added under FRAGMENT_NAME, because
 * hide() and ok() look it up by that tag.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

public class FollowupDialogFragment extends DialogFragment
{
	/**
	 * Tag the fragment has to be added under; hide() and ok() find it by this value.
	 */
	public static final String FRAGMENT_NAME = "FollowupDialogFragment";
	/**
	 * Spinner positions to restore; 0 selects the first entry of each array resource.
	 */
	private int typeSelection = 0;	
	private int countSelection = 0;
	
	private static final String TYPE_INDEX = "TYPE_INDEX";
	private static final String COUNT_INDEX = "COUNT_INDEX";
	
	public static void hide(FragmentActivity activity)
	{
		// The lookup is by tag rather than by a held reference, so it finds the current instance
		// even after the fragment was recreated.
		FollowupDialogFragment followup = (FollowupDialogFragment)activity.getSupportFragmentManager().findFragmentByTag(FollowupDialogFragment.FRAGMENT_NAME);
		// commitAllowingStateLoss lets the removal run after the activity has saved its state, at
		// the cost that the removal can be lost if that state is restored.
		activity.getSupportFragmentManager().beginTransaction().remove(followup).commitAllowingStateLoss();		
	}
	
	@Override 
	public void onSaveInstanceState(Bundle outState)
	{
		// super keeps the dialog's own state, the note among it.
		super.onSaveInstanceState(outState);
		// Without a dialog (e.g. before onCreateDialog), the last known positions are saved
		// unchanged.
		if (this.getDialog() != null)
		{
			this.typeSelection = ((Spinner)this.getDialog().findViewById(R.id.type_spinner)).getSelectedItemPosition();
			this.countSelection = ((Spinner)this.getDialog().findViewById(R.id.value_spinner)).getSelectedItemPosition();
		}
		outState.putInt(FollowupDialogFragment.TYPE_INDEX, this.typeSelection);	
		outState.putInt(FollowupDialogFragment.COUNT_INDEX, this.countSelection);	
	}	
	
	/**
	 * Only informs the activity; nothing in this method dismisses the dialog.
	 */
	public void cancel()
	{
		((HospitalizationInformationActivity)this.getActivity()).followupCancel();
	}
	
	public void ok()
	{
		// Finds this fragment again by tag and reads the views from its dialog.
		FollowupDialogFragment followup = (FollowupDialogFragment)this.getActivity().getSupportFragmentManager().findFragmentByTag(FollowupDialogFragment.FRAGMENT_NAME);
		Spinner typeSpinner = followup.getDialog().findViewById(R.id.type_spinner);
		Spinner countSpinner = followup.getDialog().findViewById(R.id.value_spinner);
		EditText followupEditNote = followup.getDialog().findViewById(R.id.followup_note);
		// For an ArrayAdapter the item id equals the position, so these are positions in
		// followup_type_array and followup_count_array.
		int typeIndex = (int)typeSpinner.getSelectedItemId();
		int countIndex = (int)countSpinner.getSelectedItemId();
		((HospitalizationInformationActivity)this.getActivity()).followupOk(typeIndex, countIndex, followupEditNote.getText().toString());
	}
	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Restored positions replace the defaults of 0 before the spinners are filled below.
		if (savedInstanceState!=null)
		{
			this.typeSelection = savedInstanceState.getInt(FollowupDialogFragment.TYPE_INDEX);
			this.countSelection = savedInstanceState.getInt(FollowupDialogFragment.COUNT_INDEX);
		}
		
		Dialog dialog = new Dialog(this.getActivity());
		dialog.setContentView(R.layout.drc4_dialog_followup);
		
		ColorDrawable cd = new ColorDrawable(Color.LTGRAY);
		cd.setAlpha(50);
		// The fullscreen flag, a light gray background at alpha 50 of 255 and a MATCH_PARENT
		// layout together make the dialog cover the whole window.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(cd);
		dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Back press and outside taps don't close it, so the two buttons are the user's way out.
		dialog.setCancelable(false);
		Spinner typeSpinner = dialog.findViewById(R.id.type_spinner);
		
		Button okButton = dialog.findViewById(R.id.followup_ok);
		Button cancelButton = dialog.findViewById(R.id.followup_cancel);
		
		okButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				FollowupDialogFragment.this.ok();				
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				FollowupDialogFragment.this.cancel();
			}
		});
		
		ArrayAdapter<CharSequence> typeSpinnerAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.followup_type_array, android.R.layout.simple_spinner_item);
		typeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeSpinnerAdapter);
		// The selection is applied after setAdapter, so the spinner already has entries to select.
		typeSpinner.setSelection(this.typeSelection);
		
		Spinner countSpinner = dialog.findViewById(R.id.value_spinner);
		ArrayAdapter<CharSequence> countSpinnerAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.followup_count_array, android.R.layout.simple_spinner_item);
		countSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countSpinner.setAdapter(countSpinnerAdapter);
		countSpinner.setSelection(this.countSelection);
		
		return dialog;
		
	}	

}
