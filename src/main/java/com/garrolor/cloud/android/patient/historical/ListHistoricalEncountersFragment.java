/*
 * Lists every round of the hospitalization owned by the hosting
 * HospitalizationInformationActivity, one card per round showing seen time, status, codes and
 * physician. Rounds are loaded fresh each time the view is created and expanded read-only from
 * their rollups before the adapter shows them. Tapping a card opens
 * HistoricalEncounterInformationActivity for that round, passing its id and the hospitalization
 * id. The fragment works only inside HospitalizationInformationActivity, because onCreateView
 * casts its host to that type.
 */
package com.garrolor.cloud.android.patient.historical;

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
import com.garrolor.cloud.android.business.bo.DRBO_Rounds;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_Round;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.common.BaseFragment;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

import java.util.ArrayList;

public class ListHistoricalEncountersFragment extends BaseFragment {

	/**
	 * Set in onCreateView and reused by viewRound for the hospitalization id.
	 */
	private DRDTO_Hospitalization hospitalization = null;
	
	public ListHistoricalEncountersFragment() {

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View frag = inflater.inflate(R.layout.drc_fragment_prior_encounters, container, false);

		ListView lv = (ListView) frag.findViewById(R.id.drc_list_view);
		// Hook up hospitalization
		HospitalizationInformationActivity currentActivity = (HospitalizationInformationActivity) this.getActivity();
		this.hospitalization = currentActivity.getHospitalization();
		int hospitalizationId = this.hospitalization.getHospitalizationId();
		// Reloaded each time the view is created, so returning to the fragment shows current
		// rounds.
		ArrayList<DRDTO_Round> prev = DRBO_Rounds.getAllRoundsForHospitalization(hospitalizationId);
		// Make sure we have the rollup loaded, we are readonly so no problem.
		for (DRDTO_Round round : prev) {
			round.expandFromRollupReadonly();
		}
		
		
		PriorHospitalizationAdapter prevAdap = new PriorHospitalizationAdapter(prev);
		lv.setAdapter(prevAdap);
		AdapterView.OnItemClickListener pListener = new EncounterItemSelectedListener();
		lv.setOnItemClickListener(pListener);
		
		return frag;
	}
	
	
	/**
	 * Adapter for the prior rounds of the hospitalization.
	 * 
	 */
	public class PriorHospitalizationAdapter extends BaseAdapter {

		/**
		 * Holds the caller's list by reference, so it shows what onCreateView loaded.
		 */
		private ArrayList<DRDTO_Round> rounds = null;

		public PriorHospitalizationAdapter(ArrayList<DRDTO_Round> rounds) {
			this.rounds = rounds;
		}

		@Override
		public int getCount() {
			return this.rounds.size();
		}

		@Override
		public Object getItem(int position) {
			return this.rounds.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are round ids.
			return this.rounds.get(position).getRoundId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates a card only when there is none.
			View view = convertView;
			LayoutInflater adapterInflater = LayoutInflater.from(parent.getContext());
			if (convertView == null) {
				view = adapterInflater.inflate(R.layout.drc_card_prior_hospitalization, null);
			}
			DRDTO_Round round = (DRDTO_Round) this.getItem(position);
			// Seen /  pending / not seen
			// Hospitalization Round Time
			// Physician Name
			// CPTS
			String seenDateString = "";
			// With no seen time the scheduled round date is shown with its time in local zone; a
			// manually set seen time is shown as a date only in GMT, so a value stored as midnight
			// UTC keeps its calendar day; otherwise the seen time is shown as local date and time.
			if (round.getTimeSeen() == null) {
				seenDateString = TimeController.formatDateAndTimeInLocal(round.getRoundDate());
			}
			else {
				if (round.isWasManuallySet()) {
					seenDateString = TimeController.formatDateInGMT(round.getTimeSeen());
				} else {
					seenDateString = TimeController.formatDateAndTimeInLocal(round.getTimeSeen());
				}
			}
			String statusDisplay = null;
			// An unrecognised status leaves the text null, which TextView shows as empty.
			switch (round.getStatusId()) {
			case DRDTO_Round.ENCOUNTER_STATUS_UNSEEN:
				statusDisplay =  "Pending / Not Seen";
				break;
			case DRDTO_Round.ENCOUNTER_STATUS_SEEN:
				statusDisplay =  "Seen";
				break;
			case DRDTO_Round.ENCOUNTER_STATUS_CANCELED:
				statusDisplay =  "Canceled";
				break;
			default:
				statusDisplay =  null;
				break;
			}
			String cptString = round.getPxDxForHistory();
			// Set text... 
			((TextView) view.findViewById(R.id.drc_prior_hospitalization_time)).setText(seenDateString);
			((TextView) view.findViewById(R.id.drc_prior_hospitalization_status)).setText(statusDisplay);
			// Empty codes hide the row with GONE so it takes no space; recycled rows need both
			// branches to reset visibility.
			if (cptString.length() > 0) {
				((TextView) view.findViewById(R.id.drc_prior_hospitalization_cpts)).setText(cptString);
				((TextView) view.findViewById(R.id.drc_prior_hospitalization_cpts)).setVisibility(View.VISIBLE);
			}
			else {
				((TextView) view.findViewById(R.id.drc_prior_hospitalization_cpts)).setVisibility(View.GONE);
			}
			((TextView) view.findViewById(R.id.drc_prior_hospitalization_physician)).setText(round.getPhysicianName());

			return view;

		}
	}
	
	
	
	/**
	 * Listener for list view items when they are selected.
	 */
	private class EncounterItemSelectedListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions below zero are ignored.
			if (position < 0) {
				return;
			}
			// Fetched from the list's own adapter, so this is the same DRDTO_Round the card
			// displayed.
			DRDTO_Round selectedRound = (DRDTO_Round) parent.getAdapter().getItem(position);
			// Launch encounter information for that encounter....
			viewRound(selectedRound);
			
		}
	}
	
	
	/**
	 * Builds the launch intent from the tapped round's id and this fragment's hospitalization id,
	 * then starts the activity from the host.
	 */
	private void viewRound(DRDTO_Round selectedRound) {
		// Start activity to show the view information of the selected ROUND
		Intent intent = HistoricalEncounterInformationActivity.getIntentToViewActivity(this.getActivity(), selectedRound.getRoundId(), this.hospitalization.getHospitalizationId());
		this.getActivity().startActivity(intent);
		
	}

	
}
