/*
 * Lists the hospitals from DRBO_RefData.getMyFavoriteHospitals and offers a long-press menu whose
 * one item flips the hospital's favourite flag, saves it and removes the row. The pressed position
 * is tracked in selectedIndex and kept across recreation, and refresh reloads the list from the
 * database.
 */
package com.garrolor.cloud.android.settings;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospital;
import com.garrolor.cloud.android.common.BaseFragment;

import java.util.ArrayList;

public class SelectedHospitalsFragment extends BaseFragment {
	private HospitalListingAdapter adapter = null;

	private static final String CURRENT_ORDER_ID = "CURRENT_ORDER_ID";
	/**
	 * -1 until a context menu opens; after that, the adapter position of the pressed row.
	 */
	private int selectedIndex = -1;

	/**
	 * Needs the fragment's view to exist, since the reload works on getView().
	 */
	public void refresh() {
		loadViewData(this.getView());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENT_ORDER_ID, selectedIndex);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selectedIndex = info.position;

		menu.setHeaderTitle("Favorite Hospital...");

		// Item id 1 is the id onContextItemSelected matches.
		menu.add(0, 1, 2, "Remove Hospital Favorite");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case 1:
			// The position comes from this call's menu info, not from selectedIndex.
			DRDTO_Hospital hospital = ((DRDTO_Hospital) adapter.getItem(info.position));
			hospital.setFavorite(!hospital.isFavorite());
			DRBO_RefData.setHospitalFavorite(hospital.getClientGuid(), hospital.isFavorite(), true);
			// Drops the row right after saving, so the list stops showing the hospital without a
			// reload.
			adapter.deleteItemAtIndex(info.position);
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			selectedIndex = savedInstanceState.getInt(CURRENT_ORDER_ID);
		}

		View v = inflater.inflate(R.layout.drc_fragment_hospital_listing, container, false);

		loadViewData(v);

		return v;
	}

	private void loadViewData(View v) {
		ListView lv = v.findViewById(R.id.drc_list_view);
		// Called on each load, so the list is registered again whenever its data is reloaded.
		registerForContextMenu(lv);

		ArrayList<DRDTO_Hospital> items = DRBO_RefData.getMyFavoriteHospitals();

		adapter = new HospitalListingAdapter(this.getActivity(), items);
		lv.setAdapter(adapter);
	}

}
