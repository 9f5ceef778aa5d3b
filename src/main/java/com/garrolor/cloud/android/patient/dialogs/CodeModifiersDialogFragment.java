/*
 * Lets the user choose CPT modifier codes for one reference-data item from a sectioned list of
 * favorite modifier groups, then writes the choice back to the item as a JSON array. The chosen
 * codes live in selectedCodes, which the row click listener, each row's checkbox listener and the
 * adapter's getView all share. isManuallySettingCheckbox mutes the checkbox listener while code
 * sets a checked state, so a redraw cannot toggle a code. On OK, updateModifiers serializes the
 * list and hands the item to the host, which must implement
 * EncounterInformationFragment.HospitalizationInformationFragmentHandler. The item and its
 * selection are saved across recreation.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_CPTModifier;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.core.SeparatedListAdapter;
import com.garrolor.cloud.android.patient.EncounterInformationFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

public class CodeModifiersDialogFragment extends DialogFragment {

	public final static String REF_ITEM = "REF_ITEM";
	private final static String SELECTED_CODES = "SELECTED_CODES";
	
	private SeparatedListAdapter adapter = null;
	private DRDTO_RefData item = null;
	/**
	 * Holds modifier code strings in the order they were chosen; toggleItem adds a code only when
	 * it is absent and removes the first match when it is present.
	 */
	private ArrayList<String> selectedCodes = null;
	
	// Keeps the checkbox listener from toggling while the state is set in code
	private boolean isManuallySettingCheckbox = false;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(REF_ITEM, item);
		// Bundle stores string arrays, so the list is copied in order; a selection of ["A","B"] is
		// saved as {"A","B"} and rebuilt into a list on restore.
		String[] selected = new String[selectedCodes.size()];
		int ix = 0;
		for (String string : selectedCodes) {
			selected[ix] = string;
			ix++;
		}
		outState.putStringArray(SELECTED_CODES, selected);
	}
	
	/**
	 * Builds a JSON string such as ["A","B"] from the selected codes in list order and stores it
	 * on the item before handing the item over. The cast throws ClassCastException if the host
	 * does not implement the handler interface.
	 */
	protected void updateModifiers() {
		JSONArray array = new JSONArray();
		for (String string : selectedCodes) {
			array.put(string);
		}
		item.setModifierJSON(array.toString());
		((EncounterInformationFragment.HospitalizationInformationFragmentHandler)getActivity()).updateModifiers(item);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Saved state is preferred over the arguments, so choices made before recreation survive
		// instead of being reloaded from the item's stored modifiers; a first creation needs
		// REF_ITEM in the arguments.
		if (savedInstanceState != null) {
			item = savedInstanceState.getParcelable(REF_ITEM);
			selectedCodes = new ArrayList<String>();
			selectedCodes.addAll(Arrays.asList(savedInstanceState.getStringArray(SELECTED_CODES)));
		} else {
			item = getArguments().getParcelable(REF_ITEM);
			selectedCodes = item.getModifiersAsList();
		}
		
		// Each favorite entry adds one section, titled by its group name, that lists every
		// modifier of that group; sections follow the order of the favorites list.
		ArrayList<DRDTO_CPTModifier> favorites = DRBO_RefData.getCPTModifiersGroupFavorites();
		
		adapter = new SeparatedListAdapter(getActivity());

		for (final DRDTO_CPTModifier groupedFavorite : favorites) {
			ArrayList<DRDTO_CPTModifier> groupItems = DRBO_RefData.getCPTModifiersForGroup(groupedFavorite.getGroupId());
			adapter.addSection(groupedFavorite.getGroupName(), new CodeModifierAAdapter(groupItems));
		}

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setAdapter(adapter, null);
		builder.setTitle("Code Modifiers");
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				updateModifiers();
			}
		});
		
		AlertDialog ret = builder.create();
		// Setting the list view's item listener after create() routes row taps to
		// SelectFavoriteListener, which toggles codes in place rather than going through the
		// builder's item click handling.
		ret.getListView().setOnItemClickListener(new SelectFavoriteListener());
		return ret;
	}

	private class SelectFavoriteListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Only rows tagged with a modifier by getView are handled; any untagged row is
			// ignored.
			if (view.getTag() == null) {
				return;
			}
			
			final DRDTO_CPTModifier modifier = (DRDTO_CPTModifier) view.getTag();
			
			toggleItem(modifier);

			CheckBox selected = (CheckBox) view.findViewById(R.id.drc_modifier_selected);
			// The flag stops the checkbox listener from toggling the code a second time, which
			// would undo the toggle just made.
			isManuallySettingCheckbox = true;
			selected.setChecked(isCodeSelected(modifier));
			isManuallySettingCheckbox = false;
		}
		
	}
	
	public boolean isCodeSelected(DRDTO_CPTModifier modifier) {
		return selectedCodes.contains(modifier.getCode());
	}
	
	/**
	 * Flips one code's membership; with ["A"], toggling A gives [] and toggling B gives ["A","B"].
	 */
	public void toggleItem(DRDTO_CPTModifier modifier) {
		
		if (isCodeSelected(modifier)) {
			selectedCodes.remove(modifier.getCode());
		} else {
			selectedCodes.add(modifier.getCode());
		}

	}
	
	/**
	 * Adapter for one section: each row shows a modifier's combined text and a checkbox that
	 * mirrors whether its code is in selectedCodes.
	 */
	public class CodeModifierAAdapter extends BaseAdapter {

		private ArrayList<DRDTO_CPTModifier> names = new ArrayList<DRDTO_CPTModifier>();

		public CodeModifierAAdapter(ArrayList<DRDTO_CPTModifier> codeModifiers) {
			this.names = codeModifiers;
		}
		
		public int getCount() {
			return names.size();
		}

		public Object getItem(int position) {
			return names.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = convertView;

			// A recycled view is reused as is, and its tag, text, listener and checked state are
			// all reset below for the new position.
			if (convertView == null) {
				view = inflater.inflate(R.layout.list_item_v2, null);
			}

			DRDTO_CPTModifier modifier = names.get(position);
			view.setTag(modifier);
			
			TextView title = (TextView)view.findViewById(R.id.list_item_title);
			title.setText(modifier.getCombinedModifier());

			CheckBox selected = (CheckBox) view.findViewById(R.id.drc_modifier_selected);
			selected.setTag(modifier);
			
			// A new listener replaces any left from the view's earlier use, and it reads the
			// modifier from the checkbox tag, so a reused checkbox toggles the row it now shows.
			selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isManuallySettingCheckbox == true) {
						return;
					}
					DRDTO_CPTModifier modifier = (DRDTO_CPTModifier) buttonView.getTag();
					toggleItem(modifier);
				}
			});
			// A non-focusable checkbox lets taps on the rest of the row reach the list view's item
			// click listener.
			selected.setFocusable(false);
			selected.setFocusableInTouchMode(false);
			// setChecked fires onCheckedChanged when the state changes, so the flag keeps this
			// refresh from toggling the code.
			isManuallySettingCheckbox = true;
			selected.setChecked(isCodeSelected(modifier));
			isManuallySettingCheckbox = false;
			
			return view;
		}

	}

}
