/*
 * Runs the main list screen. It hosts PatientListingFragment in R.id.blank_frame, keeps the title
 * in step with the view mode and census count, and decides when list changes trigger a sync. Two
 * loaders, one that downloads users and one that sends feedback, are created in onCreate and later
 * started through onContentChanged; onLoadFinished restarts the finished loader and routes its
 * result by id. Otto messages for a loaded census and for list changes arrive in the @Subscribe
 * handlers. The options menu shows or hides items by view mode and sync-block state, and opens the
 * matching dialogs and screens.
 */
package com.garrolor.cloud.android.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.GarroLorApplication;
import com.garrolor.cloud.android.IRefreshableActivity;
import com.garrolor.cloud.android.business.bo.DRBO_Credentials;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DRBO_Subscription;
import com.garrolor.cloud.android.business.bo.DRBO_Sync;
import com.garrolor.cloud.android.business.bo.DRSQL_RefDatabase;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.loaders.JSONDataResult;
import com.garrolor.cloud.android.business.loaders.SubmitFeedbackLoader;
import com.garrolor.cloud.android.business.loaders.UsersLoader;
import com.garrolor.cloud.android.business.otto.CensusLoadedMessage;
import com.garrolor.cloud.android.business.otto.NeedsToCheckSyncMessage;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.UIUtil;
import com.garrolor.cloud.android.common.BaseSlidingCloudActivity;
import com.garrolor.cloud.android.core.dialogs.AppOptionsDialogFragment;
import com.garrolor.cloud.android.core.dialogs.AssignHospitalizationDialogFragment;
import com.garrolor.cloud.android.core.dialogs.CanLoadPhysiciansFromServerDialogFragment;
import com.garrolor.cloud.android.core.dialogs.ConfirmCloseoutPatientDialogFragment;
import com.garrolor.cloud.android.core.dialogs.DataSyncDialogFragment;
import com.garrolor.cloud.android.core.dialogs.FilterDialogFragment;
import com.garrolor.cloud.android.core.dialogs.HospitalFilterDialogFragment;
import com.garrolor.cloud.android.core.dialogs.IDialogFragmentRefresh;
import com.garrolor.cloud.android.core.dialogs.LoadingDialogFragment;
import com.garrolor.cloud.android.core.dialogs.LogoffDialogFragment;
import com.garrolor.cloud.android.core.dialogs.MediaSyncDialogFragment;
import com.garrolor.cloud.android.core.dialogs.PreferedModifiersDialogFragment;
import com.garrolor.cloud.android.core.dialogs.SortingDialogFragment;
import com.garrolor.cloud.android.core.dialogs.TempSyncDisableDialog;
import com.garrolor.cloud.android.core.dialogs.TempSyncWarningDialog;
import com.garrolor.cloud.android.core.pin.ChangePINActivity;
import com.garrolor.cloud.android.patient.PatientInformationActivity;
import com.garrolor.cloud.android.search.CloudSearchActivity;
import com.garrolor.cloud.android.settings.AccountSettingsActivity;
import com.garrolor.cloud.android.settings.PendingUploadsActivity;
import com.garrolor.cloud.android.settings.PreferedHospitalsActivity;
import com.garrolor.cloud.android.settings.PrivacyPolicyActivity;
import com.garrolor.cloud.android.settings.UpdateReferenceDatabaseActivity;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: PatientListingFragment shows the census (or the pending sign-offs), and the
 * options menu reaches the other screens and settings.
 */
public class PatientListingActivity extends BaseSlidingCloudActivity implements IDialogFragmentRefresh, IRefreshableActivity, LoaderManager.LoaderCallbacks<JSONDataResult> {

	/**
	 * These loader ids also decide, in onLoadFinished, which handler gets a result: any id other
	 * than USERS_LOADER is treated as feedback.
	 */
	private static final int USERS_LOADER = 1;
	private static final int FEEDBACK_LOADER = 2;
	/**
	 * Request code checked in onRequestPermissionsResult. Sharing the value 1 with USERS_LOADER
	 * does not matter, because request codes and loader ids are never compared.
	 */
	private static final int REQUEST_LOCATION_PERMISSIONS = 1;

	/**
	 * List changes left unsynced under a temporary sync block before the user is reminded.
	 */
	private static final int TEMP_SYNC_WARNING_COUNT = 10;

	/**
	 * The location permission is asked for once per run of the app, not after every sync.
	 */
	private static boolean hasRequestedLocationPermissions = false;

	/**
	 * Waits for the providers download, then gets the assign dialog.
	 */
	private DRDTO_Patient pendingAssignPatient = null;
	/**
	 * Set by loadUsers and read when the result arrives, so a silent download shows no error
	 * alert. A second loadUsers call made before the first result arrives overwrites it.
	 */
	private boolean loadUsersSilently = false;
	/**
	 * A value of -1 means no census count has arrived yet, and setTitle then shows the title
	 * without a count; handleCensusLoaded replaces it.
	 */
	private int censusCount = -1;

	/**
	 * Starts a fresh list screen from any context. NEW_TASK is required when the context is not an
	 * activity.
	 */
	public static void relaunch(Context context)
	{
		Intent relaunch = new Intent(context, PatientListingActivity.class);
		// CLEAR_TASK empties the task, so the relaunched list is the only activity in it.
		relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(relaunch);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mhcore_app_blank_activity);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.blank_frame, new PatientListingFragment()).commit();
		}

		// Both loaders are created here so that getLoader returns them later in loadUsers and
		// submitFeedback, which depend on this having run.
		getSupportLoaderManager().initLoader(USERS_LOADER, null, this);
		getSupportLoaderManager().initLoader(FEEDBACK_LOADER, null, this);

		// censusCount is still -1 at this point, so the first title has no count.
		setTitle();

		// Opening the list is what the "on open" data sync setting syncs on.
		if (savedInstanceState == null && (DRBO_Sync.syncOnOpen() || DRBO_Sync.syncAutomatically()) && canSyncAutomatically()) {
			// Only a fresh start syncs here, because a recreated activity (for example after
			// rotation) carries saved state.
			sync(false);
		}
	}

	/**
	 * No automatic sync while the subscription does not allow it or a temporary sync block is on.
	 */
	private boolean canSyncAutomatically() {
		// Both conditions must hold: a subscription that allows automatic sync is still blocked
		// while the temporary block is on.
		return DRBO_Subscription.canAutoSync() && !DRBO_Settings.isTempSyncBlockEnabled();
	}

	private PatientListingFragment getListingFragment() {
		// The fragment is found by its container id, so this also returns the fragment restored
		// after recreation. It is null until the transaction from onCreate has actually executed.
		return (PatientListingFragment) getSupportFragmentManager().findFragmentById(R.id.blank_frame);
	}

	/**
	 * Names what the list shows: the patients filter with its count once loaded, or the pending
	 * sign-offs.
	 */
	public void setTitle() {
		// In sign-off mode the title never carries a count.
		if (!DRBO_Settings.isViewPatients()) {
			setTitle("Pending Sign-offs");
			return;
		}

		String title;
		// Any view type not listed falls back to "Current Patients".
		switch (DRBO_Settings.getPatientViewDataType()) {
			case PatientsDataViewMine: title = "Seen by Me"; break;
			case PatientsDataViewAssignedToMe: title = "Assigned to Me"; break;
			case PatientsDataViewUnseen: title = "New"; break;
			case PatientsDataViewSnoozed: title = "Snoozed"; break;
			case PatientsDataViewHidden: title = "Hidden"; break;
			default: title = "Current Patients"; break;
		}
		// For example, a count of 12 in the unseen view gives "New (12)". A count of 0 still shows
		// "(0)"; only a negative count leaves the count off.
		setTitle(censusCount < 0 ? title : title + " (" + censusCount + ")");
	}

	@Subscribe
	public void handleCensusLoaded(CensusLoadedMessage message) {
		// setTitle reuses this stored count on every later call, including after a view switch,
		// until the next message replaces it.
		censusCount = message.getCount();
		setTitle();
	}

	/**
	 * A change made on the list (assigned, closed out) is synced at once where automatic sync is
	 * allowed; under a temporary sync block it is counted instead.
	 */
	@Subscribe
	public void handleNeedsToCheckSync(NeedsToCheckSyncMessage message) {
		// The list reloads first, whether or not a sync follows.
		getListingFragment().refresh();

		// When automatic sync is allowed, the change syncs right away. If automatic sync is off or
		// the subscription blocks it while no temporary block is on, the change is neither synced
		// nor counted.
		if (DRBO_Sync.syncAutomatically() && canSyncAutomatically()) {
			sync(false);
		} else if (DRBO_Settings.isTempSyncBlockEnabled()) {
			// Each blocked change adds one, so with TEMP_SYNC_WARNING_COUNT at 10 the tenth
			// blocked change brings the reminder in checkSyncStatus.
			DRBO_Settings.setTempSyncBlockCount(DRBO_Settings.getTempSyncBlockCount() + 1);
			checkSyncStatus();
		}
	}

	/**
	 * Reminds the user once enough changes wait behind a temporary sync block.
	 */
	public void checkSyncStatus() {
		if (DRBO_Settings.isTempSyncBlockEnabled() && DRBO_Settings.getTempSyncBlockCount() >= TEMP_SYNC_WARNING_COUNT) {
			// The counter is reset before the dialog shows, so the next reminder comes only after
			// another 10 blocked changes.
			DRBO_Settings.setTempSyncBlockCount(0);
			new TempSyncWarningDialog().show(getSupportFragmentManager(), "fragment_temp_sync_warning");
		}
	}

	@Override
	public void refreshFromServerRequest() {
		// Unlike handleNeedsToCheckSync, this neither reloads the list nor counts anything under a
		// temporary block.
		if (DRBO_Sync.syncAutomatically() && canSyncAutomatically()) {
			sync(false);
		}
	}

	@Override
	public void dialogFinishedRefresh() {
		// The reload posts the census count, which retitles the screen.
		getListingFragment().refresh();
	}

	/**
	 * A newer reference database forces its download; otherwise favorites not yet synced this
	 * year force a favorites resync.
	 */
	public void checkUpdateReferenceDatabases() {
		// The two checks exclude each other: a needed database update wins, and the favorites
		// check runs only when no update is needed.
		if (DRSQL_RefDatabase.doesNeedToUpdateDatabase()) {
			Intent intent = new Intent(this, UpdateReferenceDatabaseActivity.class);
			intent.putExtra("FORCE", true);
			startActivity(intent);
		} else if (!DRSQL_RefDatabase.doesHaveFavoritesForYear()) {
			Intent intent = new Intent(this, UpdateReferenceDatabaseActivity.class);
			intent.putExtra("FORCE-FAVORITES", true);
			startActivity(intent);
		}
	}

	/**
	 * Registers GarroLorApplication's location listener (nearby hospitals), asking for the
	 * permission first where needed.
	 */
	public void checkRequestLocationPermissions() {
		// A stored LocationManager means the listener is already registered, so the method returns
		// at once.
		if (GarroLorApplication.getLocationManager() != null) {
			return;
		}

		// Either permission is enough; with coarse alone, the listener still registers with the
		// providers that permission reaches.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			registerLocationListener();
		} else if (!hasRequestedLocationPermissions) {
			// The flag is set before the request and is static, so after a refusal the user is not
			// asked again until the process restarts.
			hasRequestedLocationPermissions = true;
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The loop runs only for this request code. One granted entry, fine or coarse, is enough,
		// and an empty result array from a cancelled request registers nothing.
		for (int i = 0; requestCode == REQUEST_LOCATION_PERMISSIONS && i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				registerLocationListener();
				return;
			}
		}
	}

	/**
	 * The providers listed are the ones the granted permission reaches.
	 */
	private void registerLocationListener() {
		LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only enabled providers, so a provider enabled later is not
		// added. Each provider is asked for updates at least 60000 ms and 100 m apart.
		for (String provider : manager.getProviders(true)) {
			manager.requestLocationUpdates(provider, 60000, 100, GarroLorApplication.getLocationListener());
		}
		// The manager is stored last, and checkRequestLocationPermissions treats a stored manager
		// as the sign that registration is done.
		GarroLorApplication.setLocationManager(manager);
	}

	/**
	 * With no providers stored yet, the user is offered to download them first.
	 */
	public void assignSelected(DRDTO_Patient patient) {
		// With no providers stored, the patient waits in pendingAssignPatient. usersLoaded calls
		// this method again with that patient after a successful download replaces the list.
		if (DRBO_Credentials.getAllPhysicians().isEmpty()) {
			pendingAssignPatient = patient;
			new CanLoadPhysiciansFromServerDialogFragment().show(getSupportFragmentManager(), "fragment_load_physicians");
			return;
		}

		AssignHospitalizationDialogFragment dialog = new AssignHospitalizationDialogFragment();
		Bundle bundle = new Bundle();
		// The patient travels as a Parcelable argument, so the dialog gets it back after
		// recreation.
		bundle.putParcelable(AssignHospitalizationDialogFragment.PATIENT, patient);
		dialog.setArguments(bundle);
		dialog.show(getSupportFragmentManager(), "fragment_assign_providers");
	}

	public void closeoutSelected(DRDTO_Patient patient) {
		ConfirmCloseoutPatientDialogFragment dialog = new ConfirmCloseoutPatientDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(ConfirmCloseoutPatientDialogFragment.PATIENT, patient);
		dialog.setArguments(bundle);
		dialog.show(getSupportFragmentManager(), "fragment_closeout_patient");
	}

	/**
	 * Downloads the group's providers in place of the stored ones; unless silent, with a loading
	 * dialog and error alerts.
	 */
	public void loadUsers(boolean silently) {
		// The network check and its alert apply only to a visible download. A silent download goes
		// ahead without network, and its failure is not alerted.
		if (!silently && !GeneralUtilities.canAccessNetworkWithAlertIfNot(this)) {
			return;
		}

		loadUsersSilently = silently;
		if (!silently) {
			showLoadingDialog();
		}
		// onContentChanged makes the loader created in onCreate load again, and its result comes
		// back in onLoadFinished.
		getSupportLoaderManager().getLoader(USERS_LOADER).onContentChanged();
	}

	private void usersLoaded(JSONObject result, int statusCode) throws JSONException {
		// A null result, or a missing or null "code", gives a null code, which counts as failure.
		String code = (result == null || result.isNull("code")) ? null : result.getString("code");

		// Success needs both HTTP 200 and code "S". A 200 with any other code shows the error
		// alert unless the download was silent.
		if (statusCode == 200 && "S".equals(code)) {
			DRBO_Sync.resetAccounts(result);

			if (pendingAssignPatient != null) {
				DRDTO_Patient patient = pendingAssignPatient;
				// The field is cleared before assignSelected runs, because that call may set it
				// again if the downloaded list is still empty.
				pendingAssignPatient = null;
				assignSelected(patient);
			}
		} else if (!loadUsersSilently) {
			UIUtil.genericAccessError(this, statusCode);
		}
	}

	private void promptFeedback() {
		final EditText input = new EditText(this);

		new AlertDialog.Builder(this)
				.setTitle("Send Feedback")
				.setView(input)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						submitFeedback(input.getText().toString());
					}
				})
				.setNegativeButton(getString(android.R.string.cancel), null)
				.show();
	}

	private void submitFeedback(String feedback) {
		if (!GeneralUtilities.canAccessNetworkWithAlertIfNot(this)) {
			return;
		}

		showLoadingDialog();
		((SubmitFeedbackLoader) getSupportLoaderManager().<JSONDataResult>getLoader(FEEDBACK_LOADER)).setFeedback(feedback);
		// The text is handed to the loader before onContentChanged starts the load, so the load
		// can send it.
		getSupportLoaderManager().getLoader(FEEDBACK_LOADER).onContentChanged();
	}

	private void feedbackSent(JSONObject result, int statusCode) throws JSONException {
		String code = (result == null || result.isNull("code")) ? null : result.getString("code");

		if (statusCode == 200 && "S".equals(code)) {
			UIUtil.alertViewWithTitle("Feedback Sent", "Thank you for your feedback.", this);
		} else {
			UIUtil.genericAccessError(this, statusCode);
		}
	}

	public void showLoadingDialog() {
		LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
		// Only hideLoadingDialog closes it.
		loadingDialog.setCancelable(false);
		// hideLoadingDialog finds the dialog by this tag.
		loadingDialog.show(getSupportFragmentManager(), "fragment_loading_name");
	}

	public void hideLoadingDialog() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment_loading_name");
		// A missing dialog is ignored, as after a silent users download, which shows none.
		// dismissAllowingStateLoss works even after the activity has saved its state.
		if (fragment != null) {
			((LoadingDialogFragment) fragment).dismissAllowingStateLoss();
		}
	}

	@Override
	public Loader<JSONDataResult> onCreateLoader(int id, Bundle args) {
		if (id == USERS_LOADER) {
			DRLog.i("GarroLor", "Create Users Loader...");
			return new UsersLoader(this);
		} else if (id == FEEDBACK_LOADER) {
			DRLog.i("GarroLor", "Create Feedback Loader...");
			return new SubmitFeedbackLoader(this);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<JSONDataResult> loader, JSONDataResult result) {
		int id = loader.getId();
		// A fresh loader for the next request, so this result is not delivered again.
		getSupportLoaderManager().restartLoader(id, null, this);

		// The dialog is hidden for every result, silent or not.
		hideLoadingDialog();
		try {
			if (id == USERS_LOADER) {
				usersLoaded(result.getData(), result.getStatusCode());
			} else {
				feedbackSent(result.getData(), result.getStatusCode());
			}
		} catch (JSONException e) {
			// A malformed response is only printed: no alert is shown, and the loading dialog is
			// already gone.
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<JSONDataResult> loader) {
		DRLog.i("GarroLor", "PatientListingActivity onLoaderReset");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.drc_menu_patient_listing, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean viewPatients = DRBO_Settings.isViewPatients();
		// In sign-off mode the filter, sort and hospital-filter items are hidden, and the toggle
		// offers the way back to patients.
		menu.findItem(R.id.drc_menu_listing_view_toggle).setTitle(viewPatients ? "View Pending Sign-offs" : "View Patients");
		menu.findItem(R.id.drc_menu_listing_filter).setVisible(viewPatients);
		menu.findItem(R.id.drc_menu_listing_sort).setVisible(viewPatients);
		menu.findItem(R.id.drc_menu_listing_hospital_filter).setVisible(viewPatients);

		MenuItem tempSync = menu.findItem(R.id.drc_menu_listing_temp_sync);
		// The temporary-sync item appears only when allowed, and its title shows which way tapping
		// it will switch.
		tempSync.setVisible(DRBO_Settings.isTempSyncDisableAllowed());
		tempSync.setTitle(DRBO_Settings.isTempSyncBlockEnabled() ? "Re-enable Sync" : "Disable Sync Temporarily");

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.drc_menu_listing_add_patient:
				startActivity(PatientInformationActivity.getIntentToStartAddActivity(this));
				return true;
			case R.id.drc_menu_listing_sync_now:
				// A sync asked for runs even under a temporary sync block.
				DRBO_Settings.setTempSyncBlockCount(0);
				sync(true);
				return true;
			case R.id.drc_menu_listing_cloud_search:
				startActivity(CloudSearchActivity.getIntentToStartActivity(this));
				return true;
			case R.id.drc_menu_listing_view_toggle:
				// Passing the current isViewPatients value flips the mode: while patients show,
				// pending sign-offs are switched on, and the other way round.
				DRBO_Settings.setViewPendingSignoffs(DRBO_Settings.isViewPatients());
				dialogFinishedRefresh();
				return true;
			case R.id.drc_menu_listing_filter:
				new FilterDialogFragment().show(getSupportFragmentManager(), "fragment_filter");
				return true;
			case R.id.drc_menu_listing_sort:
				new SortingDialogFragment().show(getSupportFragmentManager(), "fragment_sort");
				return true;
			case R.id.drc_menu_listing_hospital_filter:
				new HospitalFilterDialogFragment().show(getSupportFragmentManager(), "fragment_hospital_filter");
				return true;
			case R.id.drc_menu_listing_app_options:
				new AppOptionsDialogFragment().show(getSupportFragmentManager(), "fragment_app_options");
				return true;
			case R.id.drc_menu_listing_data_sync:
				new DataSyncDialogFragment().show(getSupportFragmentManager(), "fragment_data_sync");
				return true;
			case R.id.drc_menu_listing_media_sync:
				new MediaSyncDialogFragment().show(getSupportFragmentManager(), "fragment_media_sync");
				return true;
			case R.id.drc_menu_listing_temp_sync:
				// Switching the block either way clears the counter, and only switching it on
				// shows TempSyncDisableDialog.
				DRBO_Settings.setTempSyncBlockEnabled(!DRBO_Settings.isTempSyncBlockEnabled());
				DRBO_Settings.setTempSyncBlockCount(0);
				if (DRBO_Settings.isTempSyncBlockEnabled()) {
					new TempSyncDisableDialog().show(getSupportFragmentManager(), "fragment_temp_sync");
				}
				return true;
			case R.id.drc_menu_listing_prefered_modifiers:
				new PreferedModifiersDialogFragment().show(getSupportFragmentManager(), "fragment_prefered_modifiers");
				return true;
			case R.id.drc_menu_listing_account_settings:
				startActivity(AccountSettingsActivity.getIntentToStartActivity(this));
				return true;
			case R.id.drc_menu_listing_favorite_hospitals:
				startActivity(PreferedHospitalsActivity.getIntentToViewActivity(this));
				return true;
			case R.id.drc_menu_listing_pending_uploads:
				startActivity(PendingUploadsActivity.getIntentToStartActivity(this));
				return true;
			case R.id.drc_menu_listing_change_pin:
				startActivity(ChangePINActivity.getIntentToChangePin(this));
				return true;
			case R.id.drc_menu_listing_privacy_policy:
				startActivity(PrivacyPolicyActivity.getIntentToStartActivity(this));
				return true;
			case R.id.drc_menu_listing_update_reference_data:
				// Unlike the launches from checkUpdateReferenceDatabases, this one passes no FORCE
				// extras.
				startActivity(new Intent(this, UpdateReferenceDatabaseActivity.class));
				return true;
			case R.id.drc_menu_listing_send_feedback:
				promptFeedback();
				return true;
			case R.id.drc_menu_listing_log_off:
				new LogoffDialogFragment().show(getSupportFragmentManager(), "fragment_logoff");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
