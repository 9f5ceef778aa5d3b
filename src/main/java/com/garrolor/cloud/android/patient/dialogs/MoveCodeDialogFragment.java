/*
 * Lets the user pick a new 1-based position for one coded reference item among totalItems and
 * reports it to the host. The item, count and position come from the arguments on first creation
 * and from saved state after recreation. A list click updates selectedIndex, and OK writes it into
 * the item's order id and calls reorderCode on a host implementing
 * EncounterInformationFragment.HospitalizationInformationFragmentHandler.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.patient.EncounterInformationFragment;

import java.util.ArrayList;

public class MoveCodeDialogFragment extends DialogFragment {

	public final static String TOTAL_ITEMS = "TOTAL_ITEMS";
	public final static String SELECTED_INDEX = "SELECTED_INDEX";

	public final static String REF_ITEM = "REF_ITEM";
	
	private int selectedIndex = -1;
	private int totalItems = -1;
	private DRDTO_RefData item = null;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(TOTAL_ITEMS, totalItems);
		outState.putInt(SELECTED_INDEX, selectedIndex);
		outState.putParcelable(REF_ITEM, item);
	}
	
	/**
	 * selectedIndex is the zero-based row, so choosing "Move to 3" stores order id 2.
	 */
	public void setOrder() {
		item.setOrderId(selectedIndex);
		((EncounterInformationFragment.HospitalizationInformationFragmentHandler)getActivity()).reorderCode(item);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    final String[] mStrings = { "Sync Automatically", "Sync On App Open", "Sync Manually" };

	    if (savedInstanceState != null) {
	    	totalItems = savedInstanceState.getInt(TOTAL_ITEMS);
	    	selectedIndex = savedInstanceState.getInt(SELECTED_INDEX);
	    	item = savedInstanceState.getParcelable(REF_ITEM);
	    } else {
	    	totalItems = getArguments().getInt(TOTAL_ITEMS);
	    	item = getArguments().getParcelable(REF_ITEM);
	    	// The item's current order id preselects its row and so is read as a zero-based index;
	    	// order id 0 checks "Move to 1".
	    	selectedIndex = item.getOrderId();
	    }
	    
	    ArrayList<String> indexes = new ArrayList<String>();
	    // i counts rows from zero and z is the number shown; with totalItems 3 the rows read "Move
	    // to 1", "Move to 2" and "Move to 3", and a count of zero or less gives an empty list.
	    for (int i = 0, z = 1; i < totalItems; i++, z++) {
	    	indexes.add(String.format("Move to %d", z));
	    }
		
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setTitle("Set Position");
		builder.setSingleChoiceItems(indexes.toArray(new String[indexes.size()]), selectedIndex, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which; 
			}
		});
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				setOrder();
			}
		});
		
		return builder.create();
	}

}
