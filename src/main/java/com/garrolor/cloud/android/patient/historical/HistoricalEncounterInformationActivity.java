/*
 * Shows one earlier encounter (a round) read-only, in a single action-bar tab holding
 * EncounterInformationFragment. Callers build the launch intent with getIntentToViewActivity,
 * which carries the round id and its hospitalization id. onCreate loads the hospitalization and
 * the round, expands the round from its rollup, and attaches it to the hospitalization before
 * adding the tab. That order matters because the tab's fragment reaches the data through
 * getHospitalization, which stays null until onCreate has filled it.
 */
package com.garrolor.cloud.android.patient.historical;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.garrolor.cloud.android.business.bo.DRBO_Hospitalizations;
import com.garrolor.cloud.android.business.bo.DRBO_Rounds;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_Round;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;
import com.garrolor.cloud.android.common.DRCTabListener;
import com.garrolor.cloud.android.patient.EncounterInformationFragment;

public class HistoricalEncounterInformationActivity extends BaseFragmentCloudActivity {
	
	private static final String HOSPITALIZATION_ID = "HOSPITALIZATION_ID";
	
	private DRDTO_Hospitalization hospitalization = null;
	
	
	public static Intent getIntentToViewActivity(Context parentContext, int roundIdToView, int hospitalizationIdOfRound) {
		Intent intent = new Intent(parentContext, HistoricalEncounterInformationActivity.class);
		intent.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.VIEW");
		intent.putExtra("Constants.UIDataConstants.ITEM_ID", roundIdToView);
		// Read back in onCreate through getRequestedIntentInteger with the same constant, so both
		// sides must use HOSPITALIZATION_ID.
		intent.putExtra(HistoricalEncounterInformationActivity.HOSPITALIZATION_ID, hospitalizationIdOfRound);
		return intent;
	}
	
	
	public HistoricalEncounterInformationActivity() {
	}

	/**
	 * Null until onCreate has run; fragments in the tab read the hospitalization and its attached
	 * round from here.
	 */
	public DRDTO_Hospitalization getHospitalization() {
		return hospitalization;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int roundIdToShowInspector = GeneralUtilities.getRequestedId(this);
		int hospitalizationIdToShow = GeneralUtilities.getRequestedIntentInteger(this, HOSPITALIZATION_ID);
		
		
		DRCTabListener<EncounterInformationFragment> tab1Listener = new DRCTabListener<EncounterInformationFragment>(this, 
				 "tab1", EncounterInformationFragment.class);

		// Attach the requested round to its hospitalization
		this.hospitalization = DRBO_Hospitalizations.getHospitalization(hospitalizationIdToShow, true);
		DRDTO_Round coreRound = DRBO_Rounds.getRound(roundIdToShowInspector, true);
		// A round kept only as a rollup gets its codes from it, as the list shows them.
		coreRound.expandFromRollup();
		// The hospitalization carries only this one round, the one the tab displays.
		this.hospitalization.setRound(coreRound);
		
		ActionBar actionBar = this.getSupportActionBar();
		// Tab navigation mode, with a single tab.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tab = null;
		
		tab = actionBar.newTab().setText("Previous Encounter").setTabListener(tab1Listener);
		actionBar.addTab(tab);
		
	}

}
