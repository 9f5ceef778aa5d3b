/*
 * Shows one patient returned by a cloud search inside a CloudPatientSearchResultsFragment and
 * offers one menu action that saves that patient locally with a new hospitalization. The fragment
 * reads the patient from the intent built by getIntentToStartActivity. doAddHospitalization takes
 * that same patient back from the fragment, attaches a hospitalization dated today at midnight,
 * commits it through DRBO_Patients and opens HospitalizationInformationActivity on it. The
 * fragment is kept across recreation through the saved-state bundle under the tag key.
 */
package com.garrolor.cloud.android.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Patients;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

/**
 * class handles search data from cloud and allows viewing and adding of patient
 * 
 * 
 */
public class CloudPatientSearchResultActivity extends BaseFragmentCloudActivity
{
	/**
	 * Key under which the fragment is stored in, and restored from, the saved-state bundle.
	 */
	private static final String tag = "CloudPatientSearchResultsFragment";
	private CloudPatientSearchResultsFragment frag = null;

	/**
	 * get View Intent
	 * 
	 * @param activity
	 *            Context
	 * @param srcPatient
	 *            DRDTO_Patient
	 * @return View Intent
	 */
	public static Intent getIntentToStartActivity(final Context activity,
			final DRDTO_Patient srcPatient)
	{
		final Intent i = new Intent(activity,
				CloudPatientSearchResultActivity.class);
		i.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.VIEW");
		// The fragment reads the patient back under this same extra key in onCreateView, so the
		// two keys must stay equal.
		i.putExtra("Constants.UIDataConstants.PARCABLE_DATA", srcPatient);
		return i;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving the fragment reference lets onCreate reattach to the existing fragment instead of
		// stacking a second one into the frame.
		getSupportFragmentManager().putFragment(outState, tag, this.frag);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mhcore_app_blank_activity);

		// A new fragment replaces whatever is in the blank frame only on a fresh start, or when no
		// fragment was saved under the tag.
		if (savedInstanceState != null
				&& getSupportFragmentManager().getFragment(savedInstanceState,
						tag) != null)
		{
			this.frag = (CloudPatientSearchResultsFragment) getSupportFragmentManager()
					.getFragment(savedInstanceState, tag);
		}
		else
		{
			// Create the list frag for our activity.
			final FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			this.frag = new CloudPatientSearchResultsFragment();

			ft.replace(R.id.blank_frame, this.frag);
			ft.commit();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.drc_menu_single_item, menu);
		final MenuItem item = menu.findItem(R.id.drc_menu_single_item_menu);
		// The shared single-item menu is reused with only its title changed, so
		// onOptionsItemSelected matches on that one item id.
		item.setTitle("Add Hospitalization");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Handle item selection
		if (item.getItemId() == R.id.drc_menu_single_item_menu)
		{
			doAddHospitalization();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * insert patient and add a new hospitalization
	 */
	public void doAddHospitalization()
	{
		final DRDTO_Patient p = this.frag.getPatient();
		// Both the patient and the new hospitalization are flagged as new and needing sync before
		// the commit, and the hospitalization copies the patient's MRN.
		p.setNeedsSync(true);
		p.setNew(true);
		p.setHospitalization(new DRDTO_Hospitalization());
		p.getHospitalization().setHospitalizationDate(
				TimeController.getMidnightDate());
		p.getHospitalization().setNeedsSync(true);
		p.getHospitalization().setNew(true);
		p.getHospitalization().setMrn(p.getMrn());

		if (DRBO_Settings.isGroupUsesAutoPostToBiller())
		{
			p.getHospitalization()
					.setBillingStatus(10);
		}

		DRBO_Patients.commitPatient(p);
		// Opens the hospitalization that was just committed, with request code 2; its id is read
		// from the patient after commitPatient has run.
		startActivityForResult(
				HospitalizationInformationActivity
						.getIntentToViewActivity(this,
								p.getHospitalization().getHospitalizationId(),
								true), 2);
	}

}
