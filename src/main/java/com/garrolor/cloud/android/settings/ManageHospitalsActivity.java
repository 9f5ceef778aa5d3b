/*
 * Presents three action-bar tabs for favorite, group and nearby hospitals. Each tab has a
 * DRCTabListener that gets this activity, a tag and the fragment class to show. The selected tab
 * index is saved in onSaveInstanceState and selected again in onCreate once the tabs exist. The
 * activity implements the listener's tab-changed interface with an empty callback.
 */
package com.garrolor.cloud.android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;
import com.garrolor.cloud.android.common.DRCTabListener;

public class ManageHospitalsActivity extends BaseFragmentCloudActivity implements DRCTabListener.DRCTabListenerTabChanged
{
	/**
	 * Only the favorites listener is kept in a field; the other two are created inline.
	 */
	private DRCTabListener<SelectedHospitalsFragment> favoritesTabListener = null;
	
	public static Intent getIntentToStartActivity(Context context)
	{
		Intent i = new Intent(context, ManageHospitalsActivity.class);
		
		i.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.VIEW");
		
		return i;
	}
	
	/**
	 * Returns an intent for PreferedHospitalsActivity, not for this activity.
	 */
	public static Intent getIntentToViewActivity(Context context)
	{
		return new Intent(context, PreferedHospitalsActivity.class);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    
	    this.setTitle("Manage Hospitals");

	    favoritesTabListener  = new DRCTabListener<SelectedHospitalsFragment>(this, "tab1", SelectedHospitalsFragment.class);
	    
	    final ActionBar ab = this.getSupportActionBar();
	    
	    // we want to add some tabs
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The order of the addTab calls sets the tab indexes 0, 1 and 2 that are saved and
		// restored below.
		ab.addTab(ab.newTab().setText("Favs").setTabListener(favoritesTabListener));
		ab.addTab(ab.newTab().setText("Group's").setTabListener(new DRCTabListener<GroupHospitalsFragment>(this, "tab2", GroupHospitalsFragment.class)));
		ab.addTab(ab.newTab().setText("Nearby").setTabListener(new DRCTabListener<SearchHospitalsFragment>(this, "tab3", SearchHospitalsFragment.class)));
	
		// Runs after all three tabs are added, so the saved index refers to an existing tab.
		if (savedInstanceState != null)
			this.getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(ACTIVE_TAB));
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Saves the selected tab index that onCreate selects again.
		savedInstanceState.putInt(ACTIVE_TAB, this.getSupportActionBar().getSelectedNavigationIndex());		
	}	

	/**
	 * Required by DRCTabListenerTabChanged; a tab change does nothing here.
	 */
	@Override
	public void toggledTabBarItem()
	{
	}
}
