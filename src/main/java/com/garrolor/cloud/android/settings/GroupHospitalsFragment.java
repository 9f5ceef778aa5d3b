/*
 * Lists the group's favorite hospitals from DRBO_RefData. Each time loadViewData runs, on view
 * creation or through refresh, it builds a new HospitalListingAdapter from freshly fetched data.
 */
package com.garrolor.cloud.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospital;
import com.garrolor.cloud.android.common.BaseFragment;

import java.util.ArrayList;

public class GroupHospitalsFragment extends BaseFragment
{
	private static final String CURRENT_ORDER_ID = "CURRENT_ORDER_ID";

	private HospitalListingAdapter adapter = null;

	/**
	 * Rebuilds the list from current data; call it only while the fragment has a view, since
	 * getView returns null otherwise.
	 */
	public void refresh()
	{
		this.loadViewData(getView());
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.drc_fragment_hospital_listing, container, false);

		loadViewData(view);

		return view;
	}

	private void loadViewData(View view)
	{
		ListView list = view.findViewById(R.id.drc_list_view);
		ArrayList<DRDTO_Hospital> items = DRBO_RefData.getGroupFavoriteHospitals();

		adapter = new HospitalListingAdapter(getActivity(), items);
		// With grey styling off, every row uses the normal title and black colors whatever
		// isFavorite returns.
		adapter.setChangeColorsOnSelected(false);
		list.setAdapter(adapter);
	}
}
