/*
 * Shows the prior hospitalizations of one patient as a list of cards. On first creation the
 * patient comes from the hosting activity's intent, and afterwards from the fragment's own saved
 * state; getPatient hands that same object back to the activity. loadViewData wraps the patient's
 * hospitalization collection in PatientPriorHospitalizationAdapter. Its getView builds each card
 * from one hospitalization plus the shared patient name, and it picks a title color and whether to
 * grey the card from the hospitalization's seen and new flags.
 */
package com.garrolor.cloud.android.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.SqlController;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.HospitalizationAdmissionTypeEnum;
import com.garrolor.cloud.android.business.dto.HospitalizationInsuranceTypeEnum;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.common.BaseFragment;

import java.util.ArrayList;

public class CloudPatientSearchResultsFragment extends BaseFragment
{
	/**
	 * Set in onCreateView before the list is built, and read by the adapter for every row's name
	 * and seen-round check, so it must be non-null before rows are drawn.
	 */
	private DRDTO_Patient patient = null;
	private PatientPriorHospitalizationAdapter adapter = null;

	public CloudPatientSearchResultsFragment()
	{
		// Empty constructor required for fragment subclasses
	}

	public DRDTO_Patient getPatient()
	{
		return this.patient;
	}

	public class PatientPriorHospitalizationAdapter extends BaseAdapter
	{
		/**
		 * Holds the list passed to the constructor by reference; setItems clears and refills that
		 * same list instead of creating a new one.
		 */
		private ArrayList<DRDTO_Hospitalization> items = null;

		public PatientPriorHospitalizationAdapter(
				final ArrayList<DRDTO_Hospitalization> items)
		{
			this.items = items;

		}

		public void setItems(final ArrayList<DRDTO_Hospitalization> items)
		{
			this.items.clear();
			this.items.addAll(items);
		}

		public void removeItem(final DRDTO_RefData item)
		{
			this.items.remove(item);
		}

		@Override
		public int getCount()
		{
			return this.items.size();
		}

		@Override
		public Object getItem(final int position)
		{
			return this.items.get(position);
		}

		@Override
		public long getItemId(final int position)
		{
			// Row ids are taken from each hospitalization's patient id.
			return this.items.get(position).getPatientId();
		}

		@Override
		public View getView(final int position, final View inputview,
				final ViewGroup parentview)
		{
			View row = inputview;

			final Context context = parentview.getContext();
			final LayoutInflater li = LayoutInflater.from(context);

			// A recycled row is reused as it is. The steps below reset every text color and the
			// summary's visibility on each call, so nothing carries over from the row's previous
			// item.
			if (row == null)
			{
				row = li.inflate(R.layout.drc4_view_prior_hospitalization,
						null);
			}

			final DRDTO_Hospitalization h = (DRDTO_Hospitalization) getItem(position);

			String patientName = null;
			// Cards start greyed, and only the checks below make them active. An unseen encounter
			// always makes the card active. A new flag makes it active only when the patient has
			// no seen round. An unexpired seen flag leaves the card grey. An expired one makes it
			// active only when the patient has no seen round.
			boolean itemGreyedOut = true;

			// With a null or empty first name only the last name is shown; otherwise the title
			// reads "Last, First".
			if (CloudPatientSearchResultsFragment.this.patient.getFirstName() != null
					&& CloudPatientSearchResultsFragment.this.patient
							.getFirstName().length() != 0)
			{
				patientName = String.format("%s, %s",
						CloudPatientSearchResultsFragment.this.patient
								.getLastName(),
						CloudPatientSearchResultsFragment.this.patient
								.getFirstName());
			}
			else
			{
				patientName = CloudPatientSearchResultsFragment.this.patient
						.getLastName();
			}

			final TextView patientNameTextView = row
					.findViewById(R.id.drc_hospitalization_card_patient_name);
			patientNameTextView.setTextColor(parentview.getResources()
					.getColor(R.color.card_title_text_color));
			patientNameTextView.setTextColor(parentview.getResources()
					.getColor(R.color.card_title_text_color));

			if (h.isHasUnseenEncounter())
			{
				patientNameTextView.setTextColor(parentview.getResources()
						.getColor(R.color.card_color_open));
				itemGreyedOut = false;
			}
			else if (h.isFlaggedNew())
			{
				patientNameTextView.setTextColor(parentview.getResources()
						.getColor(R.color.card_color_new));
				if (!CloudPatientSearchResultsFragment.this.patient
						.isDoesRoundExistWhichHasBeenSeen())
				{
					itemGreyedOut = false;
				}
			}
			else if (!h.hasSeenFlagExpired())
			{
				patientNameTextView.setTextColor(parentview.getResources()
						.getColor(R.color.card_color_seen));
			}
			else if (!CloudPatientSearchResultsFragment.this.patient
					.isDoesRoundExistWhichHasBeenSeen())
			{
				itemGreyedOut = false;
			}

			// Grey overrides any title color chosen above, so the new or seen color survives only
			// on cards that were made active.
			if (itemGreyedOut)
			{
				patientNameTextView.setTextColor(parentview.getResources()
						.getColor(R.color.grey));

				((TextView) row
						.findViewById(R.id.drc_hospitalization_card_room_hospital))
								.setTextColor(
										parentview.getResources().getColor(
												R.color.grey));

				((TextView) row
						.findViewById(R.id.drc_hospitalization_card_last_seen_date_doc))
								.setTextColor(
										parentview.getResources().getColor(
												R.color.grey));

				((TextView) row
						.findViewById(R.id.drc_hospitalization_card_summary))
								.setTextColor(
										parentview.getResources().getColor(
												R.color.grey));
			}
			else
			{
				((TextView) row
						.findViewById(R.id.drc_hospitalization_card_room_hospital))
								.setTextColor(parentview.getResources()
										.getColor(R.color.black));

				((TextView) row
						.findViewById(R.id.drc_hospitalization_card_last_seen_date_doc))
								.setTextColor(parentview.getResources()
										.getColor(R.color.black));

				((TextView) row
						.findViewById(R.id.drc_hospitalization_card_summary))
								.setTextColor(parentview.getResources()
										.getColor(R.color.black));
			}

			String patientCode = "";

			// NOT_SET, MISSING and any type not listed below give no prefix.
			if ((h.getHospitalizationType() != HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_NOT_SET)
					&& (h.getHospitalizationType() != HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_MISSING))
			{
				if (h.getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_EMERGENCY_DEPARTMENT)
				{
					patientCode = "[ED] ";
				}
				else if (h.getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_OBSERVATION_STATUS)
				{
					patientCode = "[OBS] ";
				}
				else if (h.getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_IN_PATIENT)
				{
					patientCode = "[IP] ";
				}
				else if (h.getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_OUT_PATIENT)
				{
					patientCode = "[OP] ";
				}
			}

			// Example: an observation stay in room 4B with a blank hospital name and Medicare
			// insurance renders as "[OBS] 4B @ No Hospital [Medicare]". Insurance types not listed
			// add no suffix.
			String insuranceCode = "";
			if (h.getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.INSURED)
			{
				insuranceCode = " [Insured]";
			}
			else if (h.getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.NONE)
			{
				insuranceCode = " [Not Insured]";
			}
			else if (h.getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.MEDICARE)
			{
				insuranceCode = " [Medicare]";
			}
			else if (h.getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.MEDICADE)
			{
				insuranceCode = " [Medicaid]";
			}

			String hospital = h.getHospitalName();
			if (hospital == null || hospital.length() == 0)
			{
				hospital = "No Hospital";
			}

			String roomString = h.getRoomNumber();
			if (roomString == null || roomString.length() == 0)
			{
				roomString = "No Room";
			}

			// A blank physician name shows as "unseen" after the GMT-formatted hospitalization
			// date.
			String docString = h.getCurrentRoundPhysicianName();
			if (docString == null || docString.length() == 0)
			{
				docString = "unseen";
			}

			((TextView) row
					.findViewById(R.id.drc_hospitalization_card_patient_name))
							.setText(patientName);

			((TextView) row
					.findViewById(R.id.drc_hospitalization_card_room_hospital))
							.setText(patientCode + roomString + " @ "
									+ hospital + insuranceCode);

			((TextView) row
					.findViewById(R.id.drc_hospitalization_card_last_seen_date_doc))
							.setText(TimeController.formatDateInGMT(h
									.getHospitalizationDate())
									+ " - "
									+ docString);

			// The summary view is hidden entirely when there is no short note, rather than shown
			// with empty text.
			if (h.getShortNote() != null && h.getShortNote().length() > 0)
			{
				((TextView) row
						.findViewById(R.id.drc_hospitalization_card_summary))
								.setText(h.getShortNote());
				((TextView) row
						.findViewById(R.id.drc_hospitalization_card_summary))
								.setVisibility(View.VISIBLE);
			}
			else
			{
				((TextView) row
						.findViewById(R.id.drc_hospitalization_card_summary))
								.setVisibility(View.GONE);
			}
			return row;

		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Same key the activity uses for its intent extra, so onCreateView reads either source
		// with one key.
		outState.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", this.patient);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState)
	{
		// The fragment instance is retained across configuration changes, but the patient is still
		// reloaded from the bundle or the intent each time the view is created.
		setRetainInstance(true);

		if (savedInstanceState != null)
		{
			this.patient = savedInstanceState
					.getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
		}
		else
		{
			// On first creation the hosting activity's intent must carry the patient extra under
			// this key.
			this.patient = getActivity().getIntent().getExtras()
					.getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
		}

		final View v = inflater.inflate(R.layout.drc4_fragment_prior_hospitalizations, container,
				false);
		loadViewData(v);
		return v;
	}

	/**
	 * show hospitalization list
	 * 
	 * @param root
	 *            View
	 */
	private void loadViewData(final View root)
	{
		final ListView list = root.findViewById(R.id.drc_list_view);
		// If the database is closed or the list view is missing, the method returns before
		// building the adapter, leaving the adapter null and the list empty.
		if (!SqlController.isDatabaseOpen())
		{
			return;
		}

		// Has the main layout been created yet?
		if (list == null)
		{
			return;
		}

		// The adapter is built directly over the patient's hospitalization collection.
		this.adapter = new PatientPriorHospitalizationAdapter(
				this.patient.getHospitalizationCollection());
		list.setAdapter(this.adapter);
	}
}
