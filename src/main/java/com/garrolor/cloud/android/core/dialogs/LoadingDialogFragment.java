/*
 * Builds a titled AlertDialog with no message and no buttons, shown while something loads; it is
 * closed by back press or by whatever code showed it.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class LoadingDialogFragment extends DialogFragment 
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());		
		builder.setTitle("Loading...");		
		return builder.create();
	}		
}
