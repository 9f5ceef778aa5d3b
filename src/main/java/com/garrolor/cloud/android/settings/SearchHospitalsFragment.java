/*
 * Lists are built with HospitalListingAdapter. loadViewData fills it from
 * DRBO_RefData.findNearByHospitals at the current position, and a search sent from the keyboard's
 * search action swaps DRBO_RefData.searchHospitals results into the same adapter. Taps flip a
 * hospital's favourite flag and save it at once. The last search text is kept in currentSearch and
 * saved across recreation.
 */
package com.garrolor.cloud.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospital;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.common.BaseFragment;
import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;

import java.util.ArrayList;

/**
 * Lists hospitals near the current position, or those found by a typed name. Tapping a row toggles
 * whether it is a favourite.
 */
public class SearchHospitalsFragment extends BaseFragment {
	private HospitalListingAdapter adapter = null;
	private static final String CURRENT_SEARCH_STRING = "CURRENT_SEARCH_STRING";
	/**
	 * Set only when a search runs; text that is merely typed is not stored here.
	 */
	private String currentSearch = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the text box is restored; loadViewData below still fills the list with nearby
		// hospitals, so saved results come back only when the search is sent again.
		if (savedInstanceState != null) {
			currentSearch = savedInstanceState.getString(CURRENT_SEARCH_STRING);
		}

		View v = inflater.inflate(R.layout.drc_fragment_hospital_search, container, false);

		((EditText) v.findViewById(R.id.drc_search_codes)).setText(currentSearch);
		
		((EditText) v.findViewById(R.id.drc_search_codes)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Other editor actions return false and are left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
					return true;
				}
				return false;
			}
		});

		loadViewData(v);

		return v;
	}

	private void loadViewData(View v) {
		ListView lv = v.findViewById(R.id.drc_list_view);
		// The list first shows the hospitals near the current position within this range; a search
		// replaces it.
		double range = 0.724146868055599;

		// Computed once per onCreateView; nothing in this class reloads the nearby list
		// afterwards.
		ArrayList<DRDTO_Hospital> items = DRBO_RefData.findNearByHospitals(GeneralUtilities.getCurrentPosition(), range);

		adapter = new HospitalListingAdapter(this.getActivity(), items);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new SelectFavoriteListener());
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString(CURRENT_SEARCH_STRING, currentSearch);
	}

	private class SelectFavoriteListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position < 0) return; // selected a decorator item

			DRDTO_Hospital item = (DRDTO_Hospital) parent.getAdapter().getItem(position);

			// The DTO is flipped first and its new value saved, so the row and the stored flag
			// agree; a non-favourite becomes true and true is saved.
			item.setFavorite(!item.isFavorite());
			DRBO_RefData.setHospitalFavorite(item.getClientGuid(), item.isFavorite(), true);
			adapter.notifyDataSetChanged();
		}
	}

	private void doSearch() {
		((BaseFragmentCloudActivity) this.getActivity())
				.hideCurrentEditText(getActivity());

		// The length is checked on the untrimmed text, so "ab" is rejected while "ab " passes.
		if (((EditText) this.getView().findViewById(R.id.drc_search_codes)).getText().toString()
				.length() < 3) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());

			// set the message to display
			alertbox.setMessage("Please provide at least three characters");
			alertbox.setTitle("Search to short");
			
			// add a button to the alert box and assign a click listener
			AlertDialog alert = alertbox.create();
			// The OK listener does nothing; the button still dismisses the dialog.
			alert.setButton("OK", new DialogInterface.OnClickListener() {

				// click listener on the alert box
				public void onClick(DialogInterface dialog, int which) {
					// the button was clicked
				}
			});

			// show it
			alert.show();

			// Stops here so no search runs with fewer than three characters.
			return;
		}

		doSearch(((EditText) this.getView().findViewById(R.id.drc_search_codes)).getText().toString());
	}

	private void doSearch(String searchText) {
		// Records the text so onSaveInstanceState can keep it, then replaces the adapter's
		// contents with the search results.
		currentSearch = searchText;
		adapter.setItems(DRBO_RefData.searchHospitals(searchText));
		adapter.notifyDataSetChanged();
	}

	private void toggleFavorite(DRDTO_RefData ref) {
	}

	public void useCode(DRDTO_RefData refData) {
	}
}
