/*
 * Lists the CPT modifier groups from DRBO_RefData as checkboxes, each preset from its group's
 * favorite flag. Each tap is saved at once through setCPTModifierGroupFavorite, so the OK button
 * just closes the dialog. A change also stays when the dialog is dismissed another way.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_CPTModifier;

import java.util.ArrayList;

public class PreferedModifiersDialogFragment extends DialogFragment 
{
	/**
	 * Kept so the click listener can map a list position back to its group guid.
	 */
	private ArrayList<DRDTO_CPTModifier> groups = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());		
		builder.setTitle("Modifiers");
		
		String[] items = new String[(this.groups = DRBO_RefData.getCPTModifierGroups()).size()];
		boolean[] values = new boolean[this.groups.size()];
		for (int i=0; i<this.groups.size(); i++)
		{
			items[i] = this.groups.get(i).getGroupName();
			values[i] = this.groups.get(i).isFavorite();
		}		
		builder.setMultiChoiceItems(items, values, new  DialogInterface.OnMultiChoiceClickListener() 
		{					
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) 
			{
				// which is the tapped position, the same index into groups that was used to build
				// items.
				DRBO_RefData.setCPTModifierGroupFavorite(PreferedModifiersDialogFragment.this.groups.get(which).getGroupGuid(), isChecked);
			}
		});
				
		builder.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				
			}
		});
		
		return builder.create();
	}		
}
