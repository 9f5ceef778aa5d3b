/*
 * Shows the patients passed to CloudSearchResultsActivity as a list and starts
 * CloudPatientSearchResultActivity for the tapped patient. The list comes from saved state when
 * there is one, otherwise from the launch intent, and it is written back on each
 * onSaveInstanceState. The adapter holds the same list object, so the click listener's positions
 * index the elements the adapter displays. Each row shows the name, the birth date and the last
 * four SSN digits, with fallback text for missing values.
 */
package com.garrolor.cloud.android.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.SqlController;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.common.BaseFragment;

import java.util.ArrayList;

public class CloudSearchResultsFragment extends BaseFragment
{
	private ArrayList<DRDTO_Patient> patients = null;
	private PatientSearchResultsAdapter adapter = null;

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putParcelableArrayList("Constants.UIDataConstants.PARCABLE_DATA", patients);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// on rotation maintain the same view
		setRetainInstance(true);
		
		// Saved state takes priority; on first creation the list comes from the intent built by
		// CloudSearchResultsActivity.getIntentToStartActivity.
		if (savedInstanceState != null)
			patients = savedInstanceState.getParcelableArrayList("Constants.UIDataConstants.PARCABLE_DATA");
		else
			patients = getActivity().getIntent().getExtras().getParcelableArrayList("Constants.UIDataConstants.PARCABLE_DATA");

		View view = inflater.inflate(R.layout.drc4_fragment_search_results_list_layout, container, false);

		loadViewData(view);

		return view;
	}

	private void loadViewData(View view)
	{
		ListView list = view.findViewById(R.id.drc_activity_hospitalizations);

		// With the database closed, no adapter is created and the list stays empty.
		if (!SqlController.isDatabaseOpen())
			return;
		
		// The adapter is given the patients list itself, not a copy.
		adapter = new PatientSearchResultsAdapter(patients);

		if (list == null) return;
		
		list.setOnItemClickListener(new PatientItemSelectedListener());
			
		list.setAdapter(adapter);
	}
	
	public class PatientSearchResultsAdapter extends BaseAdapter 
	{
		private ArrayList<DRDTO_Patient> items = null;
		
		public PatientSearchResultsAdapter(ArrayList<DRDTO_Patient> patients)
		{
			this.items = patients;
		}

		public void setItems(ArrayList<DRDTO_Patient> items)
		{
			// Changes the shared list in place, so the fragment's patients and its saved state
			// change too; no notifyDataSetChanged is called here.
			this.items.clear();
			this.items.addAll(items);
		}

		public void removeItem(DRDTO_RefData item)
		{
			// Removes the first element equal to item and does not refresh the list; the caller
			// must trigger the redraw.
			this.items.remove(item);
		}

		@Override
		public int getCount()
		{
			return items.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are the patient ids.
			return items.get(position).getPatientId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			
			// A recycled row keeps its old texts, which is why every field below is set on each
			// call.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.drc4_view_search_result, null);

			DRDTO_Patient item = (DRDTO_Patient)getItem(position);
			TextView name = convertView.findViewById(R.id.drc_hospitalization_patient_info_name);
			TextView room = convertView.findViewById(R.id.drc_hospitalization_patient_info_room_hospital);
			TextView ssn = convertView.findViewById(R.id.drc_hospitalization_patient_info_ssn_mrn);				
			String lastFourOfSSN = item.getLastFourOfSSN();
			String bdate = item.getBirthDate() == null ? "no date of birth" : TimeController.formatDateInGMT(item.getBirthDate()); 

			// A null or empty first name shows the last name alone; otherwise last then first,
			// e.g. Smith and Ann give "Smith, Ann".
			name.setText(item.getFirstName() == null || item.getFirstName().length() == 0 ? item.getLastName() : String.format("%s, %s", item.getLastName(), item.getFirstName()));
			room.setText(bdate);

			// A null or empty value shows "not set"; "1234" shows "SSN: 1234".
			if (lastFourOfSSN == null || lastFourOfSSN.length() == 0)
				ssn.setText("not set");
			else
				ssn.setText("SSN: " + lastFourOfSSN);
			
			return convertView;
		}
	}

	public class PatientItemSelectedListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Indexes patients by the clicked position, which matches the adapter because both use
			// the same list.
			DRDTO_Patient patient = patients.get(position);
			Intent i = CloudPatientSearchResultActivity.getIntentToStartActivity(getActivity(), patient);
		
			getActivity().startActivity(i);
		}
		
	}
}
