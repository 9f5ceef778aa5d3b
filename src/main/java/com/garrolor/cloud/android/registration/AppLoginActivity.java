/*
 * Hosts AppLoginFragment and runs the network side of login and password reset through two
 * loaders. The fragment posts the typed DRDTO_Credentials on the event bus, and onUserTryLogin
 * hands them to the login loader and reloads it, while the menu item feeds the typed email to the
 * reset loader. Both loaders report to onLoadFinished, which routes the response through
 * requestFinished. Failures go back to the fragment as LoginFailureMessage. A successful login
 * stores account settings, then either relaunches the app or opens the verification, group search
 * or group approval screen. isInRequestPasswordMode records which request the next response
 * answers.
 */
package com.garrolor.cloud.android.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DRBO_Subscription;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.bo.SqlController;
import com.garrolor.cloud.android.business.dto.DRDTO_Credentials;
import com.garrolor.cloud.android.business.loaders.AppLoginLoader;
import com.garrolor.cloud.android.business.loaders.AppLoginResult;
import com.garrolor.cloud.android.business.loaders.AppRegistrationLoader;
import com.garrolor.cloud.android.business.otto.LoginFailureMessage;
import com.garrolor.cloud.android.business.otto.LoginMessage;
import com.garrolor.cloud.android.business.parsers.DRP_Credentials;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.UIUtil;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.core.AppStartupActivity;
import com.garrolor.cloud.android.core.BaseNonPINActivity;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLoginActivity extends BaseNonPINActivity implements
		LoaderManager.LoaderCallbacks<AppLoginResult> {
	private static final String ACCOUNT_TO_LOGIN = "ACCOUNT_TO_LOGIN";
	private static final String IS_SYNCING_WITH_SERVER = "IS_SYNCING_WITH_SERVER";

	/**
	 * onCreateLoader maps 1 to AppLoginLoader and 2 to AppRegistrationLoader, and the casts in
	 * onUserTryLogin and onUserRequestPassword depend on that mapping.
	 */
	private static final int LOGIN_USER_LOADER = 1;
	private static final int PASSWORD_RESET_LOADER = 2;

	private DRDTO_Credentials accountToLogin = null;
	private boolean isSyncingWithServer = false;
	private boolean isInRequestPasswordMode = false;

	public static Intent getIntentToStartActivity(Context context) {
		return new Intent(context, AppLoginActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The SQL version is set before the saved-session check, so it is written even when this
		// activity finishes at once.
		DRBO_Settings.setSQLVersion("1");

		if (DRBO_Settings.hasLoggedInAccount(this)) {
			// a saved session exists so just relaunch the app and close this
			AppStartupActivity.relaunch(this);
			this.finish();
			return;
		}

		if (savedInstanceState != null) {
			this.accountToLogin = savedInstanceState.getParcelable(ACCOUNT_TO_LOGIN);
			this.isSyncingWithServer = savedInstanceState.getBoolean(IS_SYNCING_WITH_SERVER);
		}

		// Only on a first creation: after recreation the fragment manager restores the existing
		// fragment, which keeps its saved state.
		if (savedInstanceState == null) {
			FragmentManager fm = this.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.blank_frame, new AppLoginFragment());
			ft.commit();
		}

		// Registered here so that getLoader in the request methods finds them; after recreation
		// initLoader reconnects to the existing loaders instead of creating new ones.
		this.getSupportLoaderManager().initLoader(LOGIN_USER_LOADER, null, this);
		this.getSupportLoaderManager().initLoader(PASSWORD_RESET_LOADER, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.drc_menu_single_item, menu);
		// The shared single-item menu is relabelled as the password-reset request.
		menu.findItem(R.id.drc_menu_single_item_menu).setTitle("Reset Password");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.drc_menu_single_item_menu) {
			onUserRequestPassword();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the server to send a password reset to the email typed in the login form.
	 */
	private void onUserRequestPassword() {
		// Set before the request so that requestFinished treats the reply as a reset answer rather
		// than a login.
		this.isInRequestPasswordMode = true;
		String email = ((EditText) findViewById(R.id.drc_login_username)).getText().toString().trim();
		((AppRegistrationLoader) this.getSupportLoaderManager().<AppLoginResult>getLoader(PASSWORD_RESET_LOADER)).setPasswordReset(email);
		// onContentChanged makes the started loader load again with the email just set.
		this.getSupportLoaderManager().getLoader(PASSWORD_RESET_LOADER).onContentChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(ACCOUNT_TO_LOGIN, this.accountToLogin);
		outState.putBoolean(IS_SYNCING_WITH_SERVER, this.isSyncingWithServer);
	}

	/**
	 * Receives the credentials the fragment posts from loginUser. It clears reset mode, keeps the
	 * account for the saved state and reloads the login loader with it.
	 */
	@Subscribe
	public void onUserTryLogin(DRDTO_Credentials data) {
		this.isInRequestPasswordMode = false;
		this.accountToLogin = data;
		((AppLoginLoader) this.getSupportLoaderManager().<AppLoginResult>getLoader(LOGIN_USER_LOADER)).setAccount(this.accountToLogin);
		this.getSupportLoaderManager().getLoader(LOGIN_USER_LOADER).onContentChanged();
		DRLog.i("ClinicApp", data.getEmail());
	}

	/*
	 * ****************************************************
	 * *****************************
	 *
	 * Activity/Loader Lifecycle
	 *
	 ****************************************************
	 * ***************************
	 */

	@Override
	public Loader<AppLoginResult> onCreateLoader(int id, Bundle args) {
		if (id == LOGIN_USER_LOADER) {

			DRLog.i("ClinicApp", "Create Login Loader...");

			return (new AppLoginLoader(this));

		}

		if (id == PASSWORD_RESET_LOADER) {
			return (new AppRegistrationLoader(this));
		}

		return (null);
	}

	@Override
	public void onLoadFinished(Loader<AppLoginResult> loader, AppLoginResult data) {
		JSONObject returnData = data.getData();

		// A JSONException, such as from a missing field, is printed and swallowed, so the fragment
		// gets no LoginFailureMessage for it; the LoginMessage below is still posted.
		try {
			this.requestFinished(returnData, data.getStatusCode());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// always post the LoginMessage to the event bus
		Util.bus().post(new LoginMessage());
	}

	@Override
	public void onLoaderReset(Loader<AppLoginResult> loader) {
		DRLog.i("ClinicApp", "AppLoginActivity onLoaderReset");
	}

	/**
	 * Leaves login by relaunching the startup activity and closing this one, the same exit
	 * onCreate takes when a saved session exists.
	 */
	protected void completeLogin() {
		AppStartupActivity.relaunch(this);
		this.finish();
	}

	/**
	 * Only HTTP status 200 is inspected further; any other status reports an empty failure to the
	 * fragment and shows a generic access error. With 200, the response's "code" decides the
	 * outcome: "S" is success, and anything else, including a missing or null code, is failure.
	 */
	protected void requestFinished(JSONObject response, int statusCode) throws JSONException {
		String code = null;
		switch (statusCode) {
			case 200: {
				if (response.isNull("code") == false) {
					code = response.getString("code");
				}

				// A reset reply only raises an alert when the code is not "S"; a successful reset
				// shows nothing here.
				if (this.isInRequestPasswordMode) {
					if (!"S".equals(code)) {
						UIUtil.alertViewWithTitle(
								"Account not found",
								"Account not found Alert", this);
					}
				} else {
					if ("S".equals(code)) {

						// The local databases are opened with the default key only when not
						// already open, before the account data below is stored.
						if (!DatabaseUtil.isDatabaseOpen()) {
							SqlController
									.setEncryptionKey(DatabaseUtil.DEFAULT_KEY);
							DatabaseUtil
									.openDatabases(DatabaseUtil.DEFAULT_KEY);
						}

						DRDTO_Credentials account = DRP_Credentials.parseCredential(response);

						DRBO_Settings.setAccountGuid(response.getString("accountGuid"));

						DRBO_Subscription.setSubscriptionJSONData(response);
						DRBO_Settings.setGroupGuid(account.getGroupGuid());
						DRBO_Settings.setGroupApproved(account.isGroupMembershipApproved());
						DRBO_Settings.setIsAccountApproved(account.isApproved());

						DRBO_Settings.loginPhysician(account.getEmail(), account.getPassword());

						// we have been able to log in using v2 account so mark
						// as such
						DRBO_Settings.setUsesUsernamePasswordV2();

						// Full approval relaunches the app; otherwise the first unmet step wins,
						// checked in this order: account approval, then group membership, then
						// group approval. For example, an approved account in no group opens
						// FindGroupActivity.
						if (DRBO_Settings.isAccountApproved() && DRBO_Settings.isGroupApproved() && DRBO_Settings.isInGroup()) {
							completeLogin();
						} else if (!DRBO_Settings.isAccountApproved()) {
							Intent intent = VerifyAccountActivity.getIntentToStartActivity(AppLoginActivity.this);
							startActivityForResult(intent, SHOW);
						} else if (!DRBO_Settings.isInGroup()) {
							Intent intent = FindGroupActivity.getIntentToStartActivity(AppLoginActivity.this);
							startActivityForResult(intent, SHOW);
						} else if (!DRBO_Settings.isGroupApproved()) {
							Intent intent = AwaitingGroupMembershipApprovalActivity.getIntentToStartActivity(AppLoginActivity.this);
							startActivityForResult(intent, SHOW);
						} else {
							throw (new RuntimeException("Somehow got to the end of the else structure in LoginActivity"));
						}

					} // endif "s" == code
					else {
						// The server's loginFailureReason is passed to the fragment for display;
						// if that field is absent, getString throws and the exception ends in
						// onLoadFinished.
						Util.post(new LoginFailureMessage(response.getString("loginFailureReason")));
					}
				}
				break;
			}
			default: {
				Util.post(new LoginFailureMessage(""));
				UIUtil.genericAccessError(AppLoginActivity.this, statusCode);
				break;
			}
		}

	}

	@Override
	public boolean disableBackButton() {
		return false;
	}

}
