/*
 * Shows a layout with three buttons (request signoff, no signoff and cancel) and reports the pick
 * as a number to a host that implements HospitalizationInformationFragmentHandler. Request maps to
 * 2, no signoff to 1 and cancel to 0. The content is built in onCreateView rather than in
 * onCreateDialog.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.patient.EncounterInformationFragment;

public class SignoffTypeSelectionDialogFragment extends DialogFragment
{		
	/**
	 * Finds the fragment by its literal class-name tag, so it must have been shown under that tag.
	 */
	public static void hide(FragmentActivity activity)
	{
		SignoffTypeSelectionDialogFragment dialog = (SignoffTypeSelectionDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("SignoffTypeSelectionDialogFragment");
		activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
	}
	
	/**
	 * Hosts that don't implement the handler get no callback, and nothing here dismisses the
	 * fragment.
	 */
	public void doneWithRefresh(int type)
	{
		if (getActivity() instanceof EncounterInformationFragment.HospitalizationInformationFragmentHandler)
		{
			((EncounterInformationFragment.HospitalizationInformationFragmentHandler)getActivity()).selectSignoffTypeSelected(type);		
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        // Inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.drc4_dialog_signoff_type, container, false);

        view.findViewById(R.id.dialogButtonRequestSignoffButton).setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				doneWithRefresh(2);
			}
		});
        
        view.findViewById(R.id.dialogButtonNoSignoffButton).setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				doneWithRefresh(1);				
			}
		});
        
        view.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				// Cancel also goes through the callback, as 0, so the host handles every outcome
				// in one place.
				doneWithRefresh(0);
			}
		});
        
        return view;
	}		
}
