/*
 * Holds the patient search form. It restores or creates a patient, inflates the form, fills the
 * form from that patient and switches between the form and a loading panel. The host must be a
 * CloudSearchActivity: tapping the birth-date field calls its showDateDialog and the search button
 * calls its doSearch. Callers read the edited patient through getPatient, and the text fields
 * reach that patient only after flush. checkViewVisibility with a flag records the loading state,
 * so onSaveInstanceState saves it and a recreated view shows the same panel.
 */
package com.garrolor.cloud.android.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Subscription;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.common.BaseFragment;
import com.garrolor.cloud.android.core.LoadingView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CloudSearchFragment extends BaseFragment
{
	/**
	 * Whether the loading panel is shown instead of the form; it is saved and restored with the
	 * patient so a recreated view shows the same panel.
	 */
	private boolean isLoading = false;
	/**
	 * The patient being edited; it stays null until onCreateView assigns it, so getPatient,
	 * loadData and flush depend on the view having been created.
	 */
	private DRDTO_Patient patient = null;

	public DRDTO_Patient getPatient()
	{
		return this.patient;
	}
	
	private static final String IS_LOADING = "IS_LOADING";

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", this.patient);
		bundle.putBoolean(IS_LOADING, this.isLoading);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// on rotation maintain the same view
		 setRetainInstance(true);

		// A saved bundle restores both values written by onSaveInstanceState; without one, an
		// empty patient and the form panel are used.
		if (savedInstanceState != null)
		{
			this.patient = savedInstanceState.getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
			isLoading = savedInstanceState.getBoolean(IS_LOADING);
		}
		else
		{
			isLoading = false;
			this.patient = new DRDTO_Patient();
		}
		
		View view = inflater.inflate(R.layout.drc4_fragment_search_details, container, false);

		// Both calls need the patient and loading flag set just above, and checkViewVisibility
		// also needs an attached activity to reach the action bar.
		checkViewVisibility(view);
		loadData(view);

		((EditText) view.findViewById(R.id.drc_patient_birth_date)).setFocusable(false);
		((EditText) view.findViewById(R.id.drc_patient_birth_date)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((CloudSearchActivity)getActivity()).showDateDialog();
			}
		});
		
		((Button) view.findViewById(R.id.drc_search_patient_button)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((CloudSearchActivity)getActivity()).doSearch();
			}
		});
		
		// Without auto-sync the search button is removed, so doSearch cannot be reached from this
		// form.
		if (!DRBO_Subscription.canAutoSync())
			view.findViewById(R.id.drc_search_patient_button).setVisibility(View.GONE);

		return view;
	}

	public void loadData(View view)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		Date birthDate = this.patient.getBirthDate();
		
		((EditText) view.findViewById(R.id.drc_patient_first_name)).setText(this.patient.getFirstName());
		((EditText) view.findViewById(R.id.drc_patient_last_name)).setText(this.patient.getLastName());
		((EditText) view.findViewById(R.id.drc_patient_ssn)).setText(this.patient.getLastFourOfSSN());
		((EditText) view.findViewById(R.id.drc_patient_mrn)).setText(this.patient.getMrn());
		// A null birth date clears the field, so calling loadData again on an existing view does
		// not keep an earlier date.
		if(birthDate != null)
			((EditText) view.findViewById(R.id.drc_patient_birth_date)).setText(TimeController.formatDateInGMT(birthDate));
		else
			((EditText) view.findViewById(R.id.drc_patient_birth_date)).setText("");
	}
	
	/**
	 * Copies the four editable text fields into the patient; the birth date is not read back here.
	 * It needs a live view, because getView returns null before onCreateView and after the view is
	 * destroyed.
	 */
	public void flush()
	{
		this.patient.setFirstName(((EditText) this.getView().findViewById(R.id.drc_patient_first_name)).getText().toString());
		this.patient.setLastName(((EditText) this.getView().findViewById(R.id.drc_patient_last_name)).getText().toString());
		this.patient.setLastFourOfSSN(((EditText) this.getView().findViewById(R.id.drc_patient_ssn)).getText().toString());
		this.patient.setMrn(((EditText) this.getView().findViewById(R.id.drc_patient_mrn)).getText().toString());
	}
	
	/**
	 * Records the new loading state before redrawing, so it is also the value onSaveInstanceState
	 * will persist.
	 */
	public void checkViewVisibility(View view, boolean isLoading)
	{
		this.isLoading = isLoading;
		
		this.checkViewVisibility(view);
	}
	
	public void checkViewVisibility(View view)
	{
		if (this.isLoading)
		{
			((LoadingView) view.findViewById(R.id.drc_loading_view)).setText("Searching...");
				
			view.findViewById(R.id.drc_main_container).setVisibility(View.GONE);
			view.findViewById(R.id.drc_loading_view).setVisibility(View.VISIBLE);
			
			// The action bar is hidden during loading only if it is showing, and the other branch
			// shows it again, so clearing the flag restores it.
			if (getActivity().getActionBar() != null && getActivity().getActionBar().isShowing())
				getActivity().getActionBar().hide();
		}
		else
		{
			view.findViewById(R.id.drc_main_container).setVisibility(View.VISIBLE);
			view.findViewById(R.id.drc_loading_view).setVisibility(View.GONE);
			
			if (getActivity().getActionBar() != null)
				getActivity().getActionBar().show();
		}
	}	
}
