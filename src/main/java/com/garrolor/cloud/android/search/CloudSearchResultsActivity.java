/*
 * Hosts a single CloudSearchResultsFragment in a blank frame and is launched with a list of
 * patients. getIntentToStartActivity stores that list under the key the fragment reads from the
 * intent extras. The fragment reference is saved into the instance state and looked up again on
 * recreation, so an existing fragment is reused instead of being replaced.
 */
package com.garrolor.cloud.android.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;

import java.util.ArrayList;

public class CloudSearchResultsActivity extends BaseFragmentCloudActivity
{
	private static final String tag = "CloudSearchResultsFragment";

	private CloudSearchResultsFragment frag = null;
	
	/**
	 * The patients go in as a parcelable list extra, which the fragment reads back with
	 * getParcelableArrayList when it has no saved state.
	 */
	public static Intent getIntentToStartActivity(Context context, ArrayList<DRDTO_Patient> patients)
	{
		Intent i = new Intent(context, CloudSearchResultsActivity.class);

		i.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.VIEW");
		i.putParcelableArrayListExtra("Constants.UIDataConstants.PARCABLE_DATA", patients);
		
		return i;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		FragmentManager fm = this.getSupportFragmentManager();
		// Records a reference to frag under tag so onCreate can find it again; frag is assigned in
		// both branches of onCreate.
		fm.putFragment(outState, tag, frag);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mhcore_app_blank_activity);

		// On recreation the fragment manager has already restored the fragment, so only its
		// reference is fetched; the else branch runs on first launch or when no reference was
		// saved.
		if (savedInstanceState != null && this.getSupportFragmentManager().getFragment(savedInstanceState, tag) != null)
		{
			this.frag = (CloudSearchResultsFragment)this.getSupportFragmentManager().getFragment(savedInstanceState, tag);
		}
		else
		{
			FragmentManager fm = this.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			this.frag = new CloudSearchResultsFragment();
			ft.replace(R.id.blank_frame, this.frag);
			ft.commit();
		}
	}
}
