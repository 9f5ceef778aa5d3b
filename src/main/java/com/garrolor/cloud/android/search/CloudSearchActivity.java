/*
 * Collects patient search fields in a CloudSearchFragment and sends the search to the cloud
 * through a CloudSearchLoader. doSearch requires a last name of at least 3 characters or an MRN of
 * at least 2. Given network access and an active subscription, it hands the patient to the loader
 * and starts a load with onContentChanged. onLoadFinished clears the busy state, restarts the
 * loader and passes the JSON reply to requestFinished, which opens CloudSearchResultsActivity when
 * the reply has code "S" and a non-empty patient list. A date picker writes the birth date into
 * the fragment's patient and reloads the form.
 */
package com.garrolor.cloud.android.search;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Subscription;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.loaders.CloudSearchLoader;
import com.garrolor.cloud.android.business.loaders.PatientDataResult;
import com.garrolor.cloud.android.business.otto.LoginMessage;
import com.garrolor.cloud.android.business.parsers.DRP_Patients;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.business.util.UIUtil;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;
import com.garrolor.cloud.android.patient.dialogs.PatientInfromationDateSelectorDialogFragment;

import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSearchActivity extends BaseFragmentCloudActivity
		implements LoaderManager.LoaderCallbacks<PatientDataResult>
{
	/**
	 * Loader id, used to register the loader in onCreate and to fetch or restart it in doSearch
	 * and onLoadFinished.
	 */
	private static final int CLOUD_LOADER = 17;
	private static final String tag = "CloudSearchActivity.Frag";
	private CloudSearchFragment frag = null;
	/**
	 * Dialog id for the birth-date picker, also passed to the date selector fragment as its view
	 * type.
	 */
	public static final int BIRTH_DATE = 1;

	/**
	 * view Intent
	 * 
	 * @param activity
	 *            Context
	 * @return Intent
	 */
	public static Intent getIntentToStartActivity(final Context activity)
	{
		final Intent i = new Intent(activity, CloudSearchActivity.class);
		i.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.VIEW");
		return i;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, tag, this.frag);

	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mhcore_app_blank_activity);

		if (savedInstanceState != null
				&& getSupportFragmentManager().getFragment(savedInstanceState,
						tag) != null)
		{
			this.frag = (CloudSearchFragment) getSupportFragmentManager()
					.getFragment(savedInstanceState, tag);
		}
		else
		{
			// Create the list frag for our activity.
			final FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			this.frag = new CloudSearchFragment();

			ft.replace(R.id.blank_frame, this.frag);
			ft.commit();
		}
		// initLoader runs on every creation so that getLoader(CLOUD_LOADER) in doSearch finds a
		// loader; onCreateLoader builds it the first time.
		getSupportLoaderManager().initLoader(CLOUD_LOADER, null, this);

		if (!DRBO_Subscription.canAutoSync())
		{
			Toast.makeText(this, "Sub Expired", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Without an auto-sync subscription no menu is inflated, so the Search action is never
		// offered.
		if (!DRBO_Subscription.canAutoSync())
		{
			return true;
		}
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.drc_menu_single_item, menu);
		final MenuItem item = menu.findItem(R.id.drc_menu_single_item_menu);
		item.setTitle("Search");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Handle item selection
		if (item.getItemId() == R.id.drc_menu_single_item_menu)
		{
			doSearch();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * initiate search
	 */
	public void doSearch()
	{
		// The fragment is flushed before its patient is read, and the keyboard is hidden before
		// any alert appears.
		this.frag.flush();

		final DRDTO_Patient patient = this.frag.getPatient();

		hideCurrentEditText(this);

		// Only one of the two fields needs to be long enough. Example: last name "Li" with MRN "7"
		// is rejected, since 2 < 3 and 1 < 2, while "Li" with MRN "72" passes.
		if ((patient.getLastName() == null || patient.getLastName()
				.length() < 3)
				&& (patient.getMrn() == null || patient
						.getMrn().length() < 2))
		{
			UIUtil.alertViewWithTitle("Missing Fields",
					"Please provide a last name of at least 3 characters or MRN.",
					this);
			return;
		}

		if (GeneralUtilities.canAccessNetwork()
				&& DRBO_Subscription.canAutoSync())
		{
			// The fragment's busy state is shown here and cleared again in onLoadFinished.
			this.frag.checkViewVisibility(this.frag.getView(), true);
			final CloudSearchLoader psl = (CloudSearchLoader) getSupportLoaderManager()
					.<PatientDataResult>getLoader(CLOUD_LOADER);
			psl.setPatient(patient);
			// The registered loader is reused rather than created again: the patient is set on it,
			// and onContentChanged starts a new load.
			getSupportLoaderManager().getLoader(CLOUD_LOADER).onContentChanged();
		}
		else if (GeneralUtilities.canAccessNetwork() == false)
		{
			// This branch runs only when the network check fails, and it shows its own alert.
			// Reaching the else branch means the subscription check failed.
			GeneralUtilities.canAccessNetworkWithAlertIfNot(this);
		}
		else
		{
			UIUtil.alertViewWithTitle("Subscription Expired",
					"Your subscription is expired you cannot search the Cloud.",
					this);
			return;
		}
	}

	/**
	 * set date for item tapped
	 * 
	 * @param date
	 *            Date
	 */
	public void setDateForItemTapped(final Date date)
	{
		// setDateForItemTapped, dobDateListener and the dialog's Clear button all follow the same
		// sequence: write the birth date, flush, then reload the form.
		this.frag.getPatient().setBirthDate(date);
		this.frag.flush();
		this.frag.loadData(this.frag.getView());
	}

	/**
	 * show date dialog
	 */
	public void showDateDialog()
	{
		Date date = null;

		date = this.frag.getPatient().getBirthDate();
		if (date == null)
		{
			// A patient with no birth date opens the picker at the current date.
			date = TimeController.getNow();
		}

		final DateTime dt = new DateTime(date);
		final PatientInfromationDateSelectorDialogFragment dialog = new PatientInfromationDateSelectorDialogFragment();
		dialog.setTypeOfView(BIRTH_DATE);
		dialog.setCurrentDate(dt);
		dialog.show(getSupportFragmentManager(), "select-dob");

	}

	private DatePickerDialog.OnDateSetListener dobDateListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(final DatePicker view, final int year,
				final int monthOfYear, final int dayOfMonth)
		{
			// when dialog box is closed, below method
			// will be called.
			final DateTime d = new DateTime(year, monthOfYear + 1, dayOfMonth,
					0, 0);
			CloudSearchActivity.this.frag.getPatient().setBirthDate(d.toDate());
			CloudSearchActivity.this.frag.flush();
			CloudSearchActivity.this.frag.loadData(CloudSearchActivity.this.frag
					.getView());
		}
	};

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Date date = null;
		DateTime d = null;
		DatePickerDialog pd = null;

		switch (id)
		{
			case BIRTH_DATE:
				date = this.frag.getPatient().getBirthDate();
				if (date == null)
				{
					date = TimeController.getNow();
				}

				d = new DateTime(date);
				pd = new DatePickerDialog(this, this.dobDateListener,
						d.getYear(), d.getMonthOfYear() - 1,
						d.getDayOfMonth());
				pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Clear",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog,
									final int which)
							{
								// removeDialog drops the cached dialog, so the next one is built
								// again from the current birth date.
								removeDialog(BIRTH_DATE);
								CloudSearchActivity.this.frag.getPatient()
										.setBirthDate(null);
								CloudSearchActivity.this.frag.flush();
								CloudSearchActivity.this.frag.loadData(
										CloudSearchActivity.this.frag.getView());
							}
						});
				pd.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(final DialogInterface dialog)
					{
						removeDialog(BIRTH_DATE);
					}
				});

				return pd;
		}
		// Any id other than BIRTH_DATE gives no dialog.
		return null;
	}

	@Override
	public Loader<PatientDataResult> onCreateLoader(final int id,
			final Bundle args)
	{
		if (id == CLOUD_LOADER)
		{
			DRLog.i("Dr. Rounds", "Create Users Loader...");
			return new CloudSearchLoader(this);
		}

		return null;
	}

	@Override
	public void onLoadFinished(final Loader<PatientDataResult> loader,
			final PatientDataResult data)
	{
		JSONObject jsonResponse = null;

		try
		{
			jsonResponse = data.getData();
			this.frag.checkViewVisibility(this.frag.getView(), false);
			// restartLoader builds a new loader through onCreateLoader for the next doSearch; the
			// reply handled below was already read from data.
			getSupportLoaderManager().restartLoader(CLOUD_LOADER, null, this);
			requestFinished(jsonResponse, data.getStatusCode());
		}
		catch (final JSONException e)
		{

			// If reading the JSON throws, the busy state is not cleared and requestFinished is
			// skipped.
			e.printStackTrace();

		}
		// A LoginMessage is posted on the bus after every load, whether or not reading the reply
		// succeeded.
		Util.bus().post(new LoginMessage());
		return;
	}

	@Override
	public void onLoaderReset(final Loader<PatientDataResult> loader)
	{
		DRLog.i("Dr. Rounds", "CloudSearchActivity onLoaderReset");
	}

	/**
	 * check response from cloud search
	 * 
	 * @param json
	 *            JSONObject
	 * @param status
	 *            int
	 * @throws JSONException
	 *             JSONException
	 */
	protected void requestFinished(final JSONObject json, final int status)
			throws JSONException
	{
		// A non-200 status, a missing or non-"S" code, or a missing or empty foundPatients array
		// all end without opening a new screen.
		if (status == 200)
		{
			String retCode = null;

			if (json.isNull("code") == false)
			{
				retCode = json.getString("code");
			}

			if ("S".equals(retCode))
			{
				JSONArray foundPatients = null;

				if (json.isNull("foundPatients") == false)
				{
					foundPatients = json
							.getJSONArray("foundPatients");
				}

				if ((foundPatients != null) && (foundPatients.length() != 0))
				{
					startActivity(
							CloudSearchResultsActivity.getIntentToStartActivity(
									this, DRP_Patients.parsePatientsFromArray(
											foundPatients)));
				}
			}
		}
	}
}
