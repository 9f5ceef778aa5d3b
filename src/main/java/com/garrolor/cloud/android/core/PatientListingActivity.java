package com.garrolor.cloud.android.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.GarroLorApplication;
import com.garrolor.cloud.android.IRefreshableActivity;
import com.garrolor.cloud.android.business.bo.DRBO_Credentials;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DRBO_Sync;
import com.garrolor.cloud.android.business.bo.DRSQL_RefDatabase;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.dto.PatientsDataViewTypeEnum;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the patient list (or the pending sign-offs), hosted in PatientListingFragment,
 * with an options menu that reaches the app's other screens and settings. Changes made on the list
 * are synced as the data sync setting allows.
 */
public class PatientListingActivity extends BaseSlidingCloudActivity implements IDialogFragmentRefresh, IRefreshableActivity,
		LoaderManager.LoaderCallbacks<JSONDataResult> {

	private static final String LISTING_FRAGMENT_TAG = "PatientListingFragment";
	private static final String PENDING_ASSIGN_PATIENT = "PENDING_ASSIGN_PATIENT";
	private static final String CENSUS_COUNT = "CENSUS_COUNT";
	private static final String LOADING_DIALOG_TAG = "fragment_loading_name";

	private static final int USERS_LOADER = 1;
	private static final int FEEDBACK_LOADER = 2;

	private static final int REQUEST_LOCATION_PERMISSIONS = 770;
	/**
	 * Location updates are asked for at most this often, in milliseconds, and for moves of at
	 * least this many meters; they only serve to find nearby hospitals.
	 */
	private static final long LOCATION_MIN_TIME = 5 * 60 * 1000;
	private static final float LOCATION_MIN_DISTANCE = 100;

	/**
	 * Number of list changes left unsynced by a temporary sync block before the user is reminded
	 * that sync is still off.
	 */
	private static final int TEMP_SYNC_WARNING_COUNT = 10;

	// Options menu item ids; the menu is built in code.
	private static final int MENU_ADD_PATIENT = Menu.FIRST;
	private static final int MENU_SYNC_NOW = Menu.FIRST + 1;
	private static final int MENU_CLOUD_SEARCH = Menu.FIRST + 2;
	private static final int MENU_VIEW_TOGGLE = Menu.FIRST + 3;
	private static final int MENU_FILTER = Menu.FIRST + 4;
	private static final int MENU_SORT = Menu.FIRST + 5;
	private static final int MENU_HOSPITAL_FILTER = Menu.FIRST + 6;
	private static final int MENU_APP_OPTIONS = Menu.FIRST + 7;
	private static final int MENU_DATA_SYNC = Menu.FIRST + 8;
	private static final int MENU_MEDIA_SYNC = Menu.FIRST + 9;
	private static final int MENU_TEMP_SYNC = Menu.FIRST + 10;
	private static final int MENU_PREFERED_MODIFIERS = Menu.FIRST + 11;
	private static final int MENU_ACCOUNT_SETTINGS = Menu.FIRST + 12;
	private static final int MENU_FAVORITE_HOSPITALS = Menu.FIRST + 13;
	private static final int MENU_PENDING_UPLOADS = Menu.FIRST + 14;
	private static final int MENU_CHANGE_PIN = Menu.FIRST + 15;
	private static final int MENU_PRIVACY_POLICY = Menu.FIRST + 16;
	private static final int MENU_UPDATE_REFERENCE_DATA = Menu.FIRST + 17;
	private static final int MENU_SEND_FEEDBACK = Menu.FIRST + 18;
	private static final int MENU_LOG_OFF = Menu.FIRST + 19;

	/**
	 * The location permission is asked for once per run of the app, not after every sync.
	 */
	private static boolean hasRequestedLocationPermissions = false;

	/**
	 * The patient waiting to be assigned while the providers are downloaded.
	 */
	private DRDTO_Patient pendingAssignPatient = null;
	/**
	 * Patients in the last loaded list, shown in the title; -1 until a list has been loaded.
	 */
	private int censusCount = -1;
	/**
	 * Whether the providers download in progress was started silently.
	 */
	private boolean loadUsersSilently = false;

	/**
	 * Clears the task, so the relaunched listing is the only screen in it.
	 */
	public static void relaunch(Context context) {
		Intent relaunch = new Intent(context, PatientListingActivity.class);
		relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(relaunch);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without open databases (the app was restarted by the system, for example) there is no
		// list to show: the startup screen asks for the PIN, which relaunches this screen.
		if (!DatabaseUtil.isDatabaseOpen()) {
			AppStartupActivity.relaunch(this);
			finish();
			return;
		}

		setContentView(R.layout.mhcore_app_blank_activity);
		// Everything is reached through the options menu, so the drawer stays shut.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		if (savedInstanceState != null) {
			pendingAssignPatient = savedInstanceState.getParcelable(PENDING_ASSIGN_PATIENT);
			censusCount = savedInstanceState.getInt(CENSUS_COUNT, -1);
		}

		// After recreation the fragment manager restores the fragment, so it is added only once.
		if (getSupportFragmentManager().findFragmentByTag(LISTING_FRAGMENT_TAG) == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.blank_frame, new PatientListingFragment(), LISTING_FRAGMENT_TAG)
					.commit();
		}

		getSupportLoaderManager().initLoader(USERS_LOADER, null, this);
		getSupportLoaderManager().initLoader(FEEDBACK_LOADER, null, this);

		setTitle();

		// Opening the list syncs when the data sync setting asks for it, on open or
		// automatically.
		if (savedInstanceState == null && (DRBO_Sync.syncOnOpen() || DRBO_Sync.syncAutomatically()) && canSyncAutomatically()) {
			sync(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered on the bus by now, so the census count posted by the reload reaches this
		// screen and the list shows what changed on the screens opened from it.
		refreshList();
		checkSyncStatus();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(PENDING_ASSIGN_PATIENT, pendingAssignPatient);
		outState.putInt(CENSUS_COUNT, censusCount);
	}

	private PatientListingFragment getListingFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(LISTING_FRAGMENT_TAG);
		return fragment instanceof PatientListingFragment ? (PatientListingFragment) fragment : null;
	}

	/**
	 * Reloads the list, once the fragment's view exists.
	 */
	private void refreshList() {
		PatientListingFragment fragment = getListingFragment();
		if (fragment != null && fragment.getView() != null) {
			fragment.refresh();
		}
	}

	/**
	 * Auto sync needs the automatic data sync setting, a subscription that allows it, and no
	 * temporary sync block.
	 */
	private boolean canSyncAutomatically() {
		return DRBO_Sync.isAllowedToConnectToServer() && !DRBO_Settings.isTempSyncBlockEnabled();
	}

	private void showDialogFragment(DialogFragment dialog, String tag) {
		FragmentManager fm = getSupportFragmentManager();
		dialog.show(fm, tag);
	}

	// ------------------------------------ Title ------------------------------------------------|

	/**
	 * The title names what the list shows: the patients filter, with the number of patients once
	 * a list has been loaded, or the pending sign-offs.
	 */
	public void setTitle() {
		if (!DRBO_Settings.isViewPatients()) {
			setTitle("Pending Sign-offs");
			return;
		}

		String title = getDataViewTitle(DRBO_Settings.getPatientViewDataType());
		if (censusCount >= 0) {
			title = String.format("%s (%d)", title, censusCount);
		}
		setTitle(title);
	}

	/**
	 * The names match the choices of FilterDialogFragment.
	 */
	private String getDataViewTitle(PatientsDataViewTypeEnum dataViewType) {
		switch (dataViewType) {
			case PatientsDataViewMine:
				return "Seen by Me";
			case PatientsDataViewAssignedToMe:
				return "Assigned to Me";
			case PatientsDataViewUnseen:
				return "New";
			case PatientsDataViewSnoozed:
				return "Snoozed";
			case PatientsDataViewHidden:
				return "Hidden";
			default:
				return "Current Patients";
		}
	}

	// ------------------------------------ Sync -------------------------------------------------|

	/**
	 * Brings the title and the menu up to date with the data, and reminds the user when changes
	 * have been left unsynced under a temporary sync block for a while.
	 */
	public void checkSyncStatus() {
		setTitle();
		supportInvalidateOptionsMenu();

		if (DRBO_Settings.isTempSyncBlockEnabled() && DRBO_Settings.getTempSyncBlockCount() >= TEMP_SYNC_WARNING_COUNT) {
			DRBO_Settings.setTempSyncBlockCount(0);
			showDialogFragment(new TempSyncWarningDialog(), "fragment_temp_sync_warning");
		}
	}

	/**
	 * Keeps the count of patients of the list just loaded, for the title.
	 */
	@Subscribe
	public void handleCensusLoaded(CensusLoadedMessage message) {
		censusCount = message.getCount();
		setTitle();
	}

	/**
	 * Something on the list changed (a patient assigned or closed out): the list is reloaded and
	 * the change is synced when auto sync is allowed. Under a temporary sync block the change is
	 * counted instead.
	 */
	@Subscribe
	public void handleNeedsToCheckSync(NeedsToCheckSyncMessage message) {
		refreshList();

		if (canSyncAutomatically()) {
			sync(false);
		} else if (DRBO_Settings.isTempSyncBlockEnabled()) {
			DRBO_Settings.setTempSyncBlockCount(DRBO_Settings.getTempSyncBlockCount() + 1);
		}

		checkSyncStatus();
	}

	/**
	 * A sync the user asked for. It runs even under a temporary sync block, which it resets the
	 * count of.
	 */
	private void syncNow() {
		if (!GeneralUtilities.canAccessNetworkWithAlertIfNot(this)) {
			return;
		}
		DRBO_Settings.setTempSyncBlockCount(0);
		// sync(true) posts a sync that is not automatic.
		sync(true);
	}

	/**
	 * A server request to refresh is answered with an automatic sync.
	 */
	@Override
	public void refreshFromServerRequest() {
		if (canSyncAutomatically()) {
			sync(false);
		}
	}

	/**
	 * Turns the temporary sync block on or off. Turning it on explains it the first time; turning
	 * it off syncs at once.
	 */
	private void toggleTempSyncBlock() {
		boolean enable = !DRBO_Settings.isTempSyncBlockEnabled();
		DRBO_Settings.setTempSyncBlockEnabled(enable);
		DRBO_Settings.setTempSyncBlockCount(0);

		if (enable) {
			if (!DRBO_Settings.hasSeenTempSyncSeenTooltip()) {
				DRBO_Settings.setHasSeenTempSyncSeenTooltip(true);
				showDialogFragment(new TempSyncDisableDialog(), "fragment_temp_sync");
			}
		} else if (canSyncAutomatically()) {
			sync(false);
		}

		supportInvalidateOptionsMenu();
	}

	// ------------------------------------ Reference data ---------------------------------------|

	/**
	 * A newer reference database forces its download, which also resyncs the favorites. Without
	 * one, favorites not yet synced this year force a favorites resync.
	 */
	public void checkUpdateReferenceDatabases() {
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

	// ------------------------------------ Location ---------------------------------------------|

	/**
	 * Starts the app-wide location updates used to find nearby hospitals. The permission is asked
	 * for once per run of the app; once updates are registered, nothing more is done.
	 */
	public void checkRequestLocationPermissions() {
		if (GarroLorApplication.getLocationManager() != null) {
			return;
		}

		if (hasLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
				hasLocationPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			registerLocationListener();
		} else if (!hasRequestedLocationPermissions) {
			hasRequestedLocationPermissions = true;
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
					REQUEST_LOCATION_PERMISSIONS);
		}
	}

	private boolean hasLocationPermission(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
			// A denial simply leaves location off.
			for (int result : grantResults) {
				if (result == PackageManager.PERMISSION_GRANTED) {
					registerLocationListener();
					return;
				}
			}
		}
	}

	/**
	 * Registers GarroLorApplication's listener with the network provider, and with GPS when the
	 * fine location is allowed, and stores the manager there. The last known position is taken at
	 * once, so it is there before the first update.
	 */
	private void registerLocationListener() {
		LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return;
		}

		boolean fine = hasLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		List<String> providers = manager.getAllProviders();
		try {
			String[] wanted = fine ?
					new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER } :
					new String[] { LocationManager.NETWORK_PROVIDER };
			for (String provider : wanted) {
				if (!providers.contains(provider)) {
					continue;
				}
				manager.requestLocationUpdates(provider, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE,
						GarroLorApplication.getLocationListener(), Looper.getMainLooper());

				Location last = manager.getLastKnownLocation(provider);
				if (last != null) {
					GeneralUtilities.setCurrentLocation(last.getLatitude(), last.getLongitude());
				}
			}
		} catch (SecurityException e) {
			// The permission was withdrawn meanwhile.
			e.printStackTrace();
			return;
		}

		GarroLorApplication.setLocationManager(manager);
	}

	// ------------------------------------ List actions -----------------------------------------|

	/**
	 * Shows the providers to assign the patient to. With no providers stored yet, the user is
	 * offered to download them first; the assignment follows the download.
	 */
	public void assignSelected(DRDTO_Patient patient) {
		if (DRBO_Credentials.getAllPhysicians().isEmpty()) {
			pendingAssignPatient = patient;
			showDialogFragment(new CanLoadPhysiciansFromServerDialogFragment(), "fragment_load_physicians");
			return;
		}

		showAssignDialog(patient);
	}

	private void showAssignDialog(DRDTO_Patient patient) {
		AssignHospitalizationDialogFragment dialog = new AssignHospitalizationDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(AssignHospitalizationDialogFragment.PATIENT, patient);
		dialog.setArguments(bundle);
		showDialogFragment(dialog, "fragment_assign_providers");
	}

	public void closeoutSelected(DRDTO_Patient patient) {
		ConfirmCloseoutPatientDialogFragment dialog = new ConfirmCloseoutPatientDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(ConfirmCloseoutPatientDialogFragment.PATIENT, patient);
		dialog.setArguments(bundle);
		showDialogFragment(dialog, "fragment_closeout_patient");
	}

	/**
	 * Called by the filter, sorting, hospital filter and assign dialogs once they are done.
	 */
	@Override
	public void dialogFinishedRefresh() {
		refreshList();
		setTitle();
		supportInvalidateOptionsMenu();
	}

	// ------------------------------------ Providers --------------------------------------------|

	/**
	 * Downloads the group's providers and stores them in place of the ones stored. Unless silent,
	 * a loading dialog shows meanwhile and failures are reported. A patient waiting to be
	 * assigned is offered the providers afterwards.
	 */
	public void loadUsers(boolean silently) {
		if (silently ? !GeneralUtilities.canAccessNetwork() : !GeneralUtilities.canAccessNetworkWithAlertIfNot(this)) {
			return;
		}

		loadUsersSilently = silently;
		if (!silently) {
			showLoadingDialog();
		}

		getSupportLoaderManager().<JSONDataResult>getLoader(USERS_LOADER).onContentChanged();
	}

	private void usersLoaded(JSONObject result, int statusCode) throws JSONException {
		String code = (result == null || result.isNull("code")) ? null : result.getString("code");

		if (statusCode == 200 && "S".equals(code)) {
			// The answer lists the providers as "account" entries under "data"; they replace the
			// stored ones.
			if (!result.isNull("data")) {
				DRBO_Sync.resetAccounts(result);
			}

			if (pendingAssignPatient != null) {
				showAssignDialog(pendingAssignPatient);
				pendingAssignPatient = null;
			}
		} else if (!loadUsersSilently) {
			if (statusCode == 200) {
				UIUtil.alertViewWithTitle("Unknown Error", "The providers could not be downloaded.", this);
			} else {
				UIUtil.genericAccessError(this, statusCode);
			}
		}
	}

	// ------------------------------------ Feedback ---------------------------------------------|

	/**
	 * Asks for the feedback text and sends it.
	 */
	private void promptFeedback() {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.setMinLines(3);
		input.setHint("Your feedback...");

		new AlertDialog.Builder(this)
				.setTitle("Send Feedback")
				.setView(input)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						submitFeedback(input.getText().toString().trim());
					}
				})
				.setNegativeButton(getString(android.R.string.cancel), null)
				.show();
	}

	private void submitFeedback(String feedback) {
		// Nothing is sent for empty text.
		if (feedback.length() == 0) {
			return;
		}
		if (!GeneralUtilities.canAccessNetworkWithAlertIfNot(this)) {
			return;
		}

		showLoadingDialog();
		((SubmitFeedbackLoader) getSupportLoaderManager().<JSONDataResult>getLoader(FEEDBACK_LOADER)).setFeedback(feedback);
		getSupportLoaderManager().getLoader(FEEDBACK_LOADER).onContentChanged();
	}

	private void feedbackSent(JSONObject result, int statusCode) throws JSONException {
		String code = (result == null || result.isNull("code")) ? null : result.getString("code");

		if (statusCode == 200 && "S".equals(code)) {
			UIUtil.alertViewWithTitle("Feedback Sent", "Thank you for your feedback.", this);
		} else if (statusCode == 200) {
			UIUtil.alertViewWithTitle("Unknown Error", "Your feedback could not be sent.", this);
		} else {
			UIUtil.genericAccessError(this, statusCode);
		}
	}

	// ------------------------------------ Loading dialog ---------------------------------------|

	private void showLoadingDialog() {
		LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
		// Only hideLoadingDialog closes it.
		loadingDialog.setCancelable(false);
		showDialogFragment(loadingDialog, LOADING_DIALOG_TAG);
	}

	private void hideLoadingDialog() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(LOADING_DIALOG_TAG);
		if (fragment instanceof LoadingDialogFragment) {
			((LoadingDialogFragment) fragment).dismissAllowingStateLoss();
		}
	}

	// ------------------------------------ Loaders ----------------------------------------------|

	@Override
	public Loader<JSONDataResult> onCreateLoader(int id, Bundle args) {
		if (id == USERS_LOADER) {
			DRLog.i("Dr. Rounds", "Create Users Loader...");
			return new UsersLoader(this);
		} else if (id == FEEDBACK_LOADER) {
			DRLog.i("Dr. Rounds", "Create Feedback Loader...");
			return new SubmitFeedbackLoader(this);
		}
		return null;
	}

	@Override
	public void onLoadFinished(final Loader<JSONDataResult> loader, final JSONDataResult result) {
		final int id = loader.getId();

		// The restart swaps in a fresh loader, so the next request configures a new instance and
		// this result is not delivered again.
		getSupportLoaderManager().restartLoader(id, null, this);

		// Dialogs may not be shown or dismissed while the loader reports, so the result is
		// handled just after.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				hideLoadingDialog();
				try {
					if (id == USERS_LOADER) {
						usersLoaded(result.getData(), result.getStatusCode());
					} else if (id == FEEDBACK_LOADER) {
						feedbackSent(result.getData(), result.getStatusCode());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<JSONDataResult> loader) {
		DRLog.i("Dr. Rounds", "PatientListingActivity onLoaderReset");
	}

	// ------------------------------------ Options menu -----------------------------------------|

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem add = menu.add(Menu.NONE, MENU_ADD_PATIENT, 0, "Add Patient");
		add.setIcon(android.R.drawable.ic_input_add);
		add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem syncNow = menu.add(Menu.NONE, MENU_SYNC_NOW, 1, "Sync Now");
		syncNow.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(Menu.NONE, MENU_CLOUD_SEARCH, 2, "Cloud Search");
		menu.add(Menu.NONE, MENU_VIEW_TOGGLE, 3, "View Pending Sign-offs");
		menu.add(Menu.NONE, MENU_FILTER, 4, "Filter");
		menu.add(Menu.NONE, MENU_SORT, 5, "Sort");
		menu.add(Menu.NONE, MENU_HOSPITAL_FILTER, 6, "Hospital Filter");
		menu.add(Menu.NONE, MENU_APP_OPTIONS, 7, "App Options");
		menu.add(Menu.NONE, MENU_DATA_SYNC, 8, "Data Sync Options");
		menu.add(Menu.NONE, MENU_MEDIA_SYNC, 9, "Media Sync Options");
		menu.add(Menu.NONE, MENU_TEMP_SYNC, 10, "Disable Sync Temporarily");
		menu.add(Menu.NONE, MENU_PREFERED_MODIFIERS, 11, "Preferred Modifiers");
		menu.add(Menu.NONE, MENU_ACCOUNT_SETTINGS, 12, "Account Settings");
		menu.add(Menu.NONE, MENU_FAVORITE_HOSPITALS, 13, "Favorite Hospitals");
		menu.add(Menu.NONE, MENU_PENDING_UPLOADS, 14, "Pending Uploads");
		menu.add(Menu.NONE, MENU_CHANGE_PIN, 15, "Change PIN");
		menu.add(Menu.NONE, MENU_PRIVACY_POLICY, 16, "Privacy Policy");
		menu.add(Menu.NONE, MENU_UPDATE_REFERENCE_DATA, 17, "Update Reference Data");
		menu.add(Menu.NONE, MENU_SEND_FEEDBACK, 18, "Send Feedback");
		menu.add(Menu.NONE, MENU_LOG_OFF, 19, "Log Off");

		return true;
	}

	/**
	 * Titles and visibility follow the current settings: the list filters only apply to the
	 * patients view, and the temporary sync block only shows where the group allows it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		boolean viewPatients = DRBO_Settings.isViewPatients();
		setMenuItem(menu, MENU_VIEW_TOGGLE, true, viewPatients ? "View Pending Sign-offs" : "View Patients");
		setMenuItem(menu, MENU_FILTER, viewPatients, null);
		setMenuItem(menu, MENU_SORT, viewPatients, null);
		setMenuItem(menu, MENU_HOSPITAL_FILTER, viewPatients, null);

		setMenuItem(menu, MENU_TEMP_SYNC, DRBO_Settings.isTempSyncDisableAllowed(),
				DRBO_Settings.isTempSyncBlockEnabled() ? "Re-enable Sync" : "Disable Sync Temporarily");

		// Pending changes are only looked up while the databases are open.
		boolean hasChanges = DatabaseUtil.isDatabaseOpen() && DRBO_Sync.needsSync();
		setMenuItem(menu, MENU_SYNC_NOW, true, hasChanges ? "Sync Now (Changes Pending)" : "Sync Now");

		return true;
	}

	private void setMenuItem(Menu menu, int id, boolean visible, String title) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			return;
		}
		item.setVisible(visible);
		if (title != null) {
			item.setTitle(title);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ADD_PATIENT:
				// Saving the new patient relaunches this screen.
				startActivity(PatientInformationActivity.getIntentToStartAddActivity(this));
				return true;

			case MENU_SYNC_NOW:
				syncNow();
				return true;

			case MENU_CLOUD_SEARCH:
				startActivity(CloudSearchActivity.getIntentToStartActivity(this));
				return true;

			case MENU_VIEW_TOGGLE:
				// Switches between the patients and the pending sign-offs.
				DRBO_Settings.setViewPendingSignoffs(DRBO_Settings.isViewPatients());
				dialogFinishedRefresh();
				return true;

			case MENU_FILTER:
				showDialogFragment(new FilterDialogFragment(), "fragment_filter");
				return true;

			case MENU_SORT:
				showDialogFragment(new SortingDialogFragment(), "fragment_sort");
				return true;

			case MENU_HOSPITAL_FILTER:
				showDialogFragment(new HospitalFilterDialogFragment(), "fragment_hospital_filter");
				return true;

			case MENU_APP_OPTIONS:
				showDialogFragment(new AppOptionsDialogFragment(), "fragment_app_options");
				return true;

			case MENU_DATA_SYNC:
				showDialogFragment(new DataSyncDialogFragment(), "fragment_data_sync");
				return true;

			case MENU_MEDIA_SYNC:
				showDialogFragment(new MediaSyncDialogFragment(), "fragment_media_sync");
				return true;

			case MENU_TEMP_SYNC:
				toggleTempSyncBlock();
				return true;

			case MENU_PREFERED_MODIFIERS:
				showDialogFragment(new PreferedModifiersDialogFragment(), "fragment_prefered_modifiers");
				return true;

			case MENU_ACCOUNT_SETTINGS:
				startActivity(AccountSettingsActivity.getIntentToStartActivity(this));
				return true;

			case MENU_FAVORITE_HOSPITALS:
				startActivity(PreferedHospitalsActivity.getIntentToViewActivity(this));
				return true;

			case MENU_PENDING_UPLOADS:
				startActivity(PendingUploadsActivity.getIntentToStartActivity(this));
				return true;

			case MENU_CHANGE_PIN:
				startActivity(ChangePINActivity.getIntentToChangePin(this));
				return true;

			case MENU_PRIVACY_POLICY:
				startActivity(PrivacyPolicyActivity.getIntentToStartActivity(this));
				return true;

			case MENU_UPDATE_REFERENCE_DATA:
				startActivity(new Intent(this, UpdateReferenceDatabaseActivity.class));
				return true;

			case MENU_SEND_FEEDBACK:
				promptFeedback();
				return true;

			case MENU_LOG_OFF:
				showDialogFragment(new LogoffDialogFragment(), "fragment_logoff");
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
