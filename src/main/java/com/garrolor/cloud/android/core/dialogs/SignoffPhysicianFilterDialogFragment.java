/*
 * Shows the signoff physicians from DRBO_Credentials.getAllSignoffs as a single-choice list and
 * reports the pick to HospitalizationInformationActivity. The negative button, labeled "Use
 * Selected", passes the chosen physician's server guid. The positive button, labeled "Cancel",
 * reports no selection with a null guid. The tapped index is kept across recreation.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garrolor.cloud.android.business.bo.DRBO_Credentials;
import com.garrolor.cloud.android.business.dto.DRDTO_Credentials;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

import java.util.List;

public class SignoffPhysicianFilterDialogFragment extends DialogFragment 
{
	/**
	 * Stays -1 until a row is tapped, so no row starts checked.
	 */
	private int selectedIndex = -1;
	private static final String SELECTED_INDEX = "SELECTED_INDEX";
	private List<DRDTO_Credentials> credentials = null;
	
	public static void hide(FragmentActivity activity)
	{
		// Uses the literal class-name tag, so the fragment must have been shown under that same
		// tag.
		SignoffPhysicianFilterDialogFragment dialog = (SignoffPhysicianFilterDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("SignoffPhysicianFilterDialogFragment");
		activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
	}
	
	@Override 
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(SELECTED_INDEX, this.selectedIndex);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());		
		builder.setTitle("Signoff Physicians");
		
		String[] items = new String[(this.credentials = DRBO_Credentials.getAllSignoffs()).size()];
		
		// Both branches fill the same names; the restored branch also brings back the index picked
		// before recreation.
		if (savedInstanceState != null)
		{			
			for (int i=0; i<this.credentials.size(); i++)
			{
				items[i] = this.credentials.get(i).getFullName();
			}
			this.selectedIndex = savedInstanceState.getInt(SELECTED_INDEX);
		}
		else 
		{
			for (int i=0; i<this.credentials.size(); i++)
			{
				items[i] = this.credentials.get(i).getFullName();				
			}
		}				
		
		builder.setSingleChoiceItems(items, this.selectedIndex, new  DialogInterface.OnClickListener() 
		{					
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				SignoffPhysicianFilterDialogFragment.this.selectedIndex = which;
			}
		});
				
		builder.setNegativeButton("Use Selected", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				SignoffPhysicianFilterDialogFragment.this.doneWithRefresh(true);
			}
		});
		
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				SignoffPhysicianFilterDialogFragment.this.doneWithRefresh(false);
			}
		});
		
		return builder.create();
	}	
	
	public void doneWithRefresh(boolean select)
	{
		if (select)
		{
			// With nothing picked, "Use Selected" closes the dialog without any callback.
			if (this.selectedIndex < 0)
				return;
			// The index points into credentials, which holds the same order as the names in the
			// list.
			String signoffPhysicianGuid = this.credentials.get(this.selectedIndex).getServerGuid();
			((HospitalizationInformationActivity)this.getActivity()).signoffPhysicianSelected(true, signoffPhysicianGuid);		
		}
		else if (!select && this.getActivity() instanceof HospitalizationInformationActivity)
		{
			((HospitalizationInformationActivity)this.getActivity()).signoffPhysicianSelected(select, null);		
		}
	}
}
