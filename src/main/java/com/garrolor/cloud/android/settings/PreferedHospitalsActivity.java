/*
 * Shows three action-bar tabs, each backed by a DRCTabListener for its fragment class: favourite
 * hospitals, the group's hospitals, and a search. The selected tab index is saved under ACTIVE_TAB
 * and selected again on recreation.
 */
package com.garrolor.cloud.android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;
import com.garrolor.cloud.android.common.DRCTabListener;

public class PreferedHospitalsActivity extends BaseFragmentCloudActivity implements
		DRCTabListener.DRCTabListenerTabChanged {
	/**
	 * Only the favourites listener is kept in a field; the other two are referenced only by their
	 * tabs.
	 */
	private DRCTabListener<SelectedHospitalsFragment> favoritesTabListener = null;

	public static Intent getIntentToViewActivity(Context context) {
		return new Intent(context, PreferedHospitalsActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		favoritesTabListener = new DRCTabListener<SelectedHospitalsFragment>(this, "tab1",
				SelectedHospitalsFragment.class);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab tab = actionBar.newTab().setText("Favs").setTabListener(favoritesTabListener);
		actionBar.addTab(tab);

		tab = actionBar.newTab().setText("Group's").setTabListener(
				new DRCTabListener<GroupHospitalsFragment>(this, "tab2",
						GroupHospitalsFragment.class));
		actionBar.addTab(tab);

		tab = actionBar.newTab().setText("Find").setTabListener(
				new DRCTabListener<SearchHospitalsFragment>(this, "tab3",
						SearchHospitalsFragment.class));
		actionBar.addTab(tab);

		// Selection is restored only after all three tabs are added, since the saved value is an
		// index into them; for example 2 brings back the "Find" tab.
		if (savedInstanceState != null) {
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(ACTIVE_TAB));
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ACTIVE_TAB, getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	public void toggledTabBarItem() {
	}
}
