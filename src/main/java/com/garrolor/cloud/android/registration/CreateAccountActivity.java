/*
 * Collects the details for a new account, validates them locally, and submits them through the
 * registration loader. It then routes the user according to the group and approval state the
 * server returns. The single options-menu item calls doCreateAccount, which copies the fields into
 * credentialData through flush, validates them, and calls onUserTryCreate. onUserTryCreate sets
 * the loader to create-account mode and starts a load. onLoadFinished passes the result to
 * requestFinished, which on success stores login, account, subscription and group settings and
 * then opens the next screen or relaunches startup. credentialData survives recreation through the
 * saved bundle. When a physician is already logged in without a group, onCreate skips the form and
 * goes straight to FindGroupActivity.
 */
package com.garrolor.cloud.android.registration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DRBO_Subscription;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.dto.DRDTO_Credentials;
import com.garrolor.cloud.android.business.loaders.AppLoginResult;
import com.garrolor.cloud.android.business.loaders.AppRegistrationLoader;
import com.garrolor.cloud.android.business.otto.LoginMessage;
import com.garrolor.cloud.android.business.parsers.DRP_Credentials;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.UIUtil;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.core.AppStartupActivity;
import com.garrolor.cloud.android.core.BaseNonPINActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends BaseNonPINActivity implements LoaderManager.LoaderCallbacks<AppLoginResult> {

	@Override
	protected void onResume() {
		super.onResume();
		DatabaseUtil.checkForPrePINSetDatabases();
	}
	
	@Override
	public boolean disableBackButton() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		// The shared single-item menu is reused; its one item is retitled so it acts as the create
		// button handled in onOptionsItemSelected.
		inflater.inflate(R.menu.drc_menu_single_item, menu);
	    MenuItem createMenuItem = menu.findItem(R.id.drc_menu_single_item_menu);
	    createMenuItem.setTitle("Create Account");

		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {             
		if (item.getItemId() == R.id.drc_menu_single_item_menu) {  	        
			doCreateAccount();
	        // Returning true consumes the event so the superclass does not also handle it.
	        return true;
		} else {
			return super.onOptionsItemSelected(item);    
		}
	}

	/**
	 * Loader id shared by onCreate, onUserTryCreate, onCreateLoader and onLoadFinished.
	 */
	private static final int CREATE_ACCOUNT_LOADER = 1;
	
	/**
	 * Holds the form values. It stays null when onCreate leaves early for FindGroupActivity, which
	 * is why onSaveInstanceState checks it before flushing.
	 */
	private DRDTO_Credentials credentialData = null;

	public static Intent getIntentToStartActivity(Context c) {
		return new Intent(c, CreateAccountActivity.class);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);	
		
		// Copies the typed fields into credentialData so the bundle holds the current text, which
		// onCreate writes back into the fields. A screen that skipped its form has neither.
		if(credentialData != null){
			flush();
		}
		
		// Stored under the same key string that onCreate reads back.
		savedInstanceState.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", credentialData);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored as AppLoginActivity does, so startup does not log the new account off.
		DRBO_Settings.setSQLVersion("1");

		DatabaseUtil.checkForPrePINSetDatabases();
		
		// A logged-in physician with no group never sees this form: FindGroupActivity starts and
		// onCreate returns before the layout and loader are set up.
		if(!DRBO_Settings.isInGroup() && DRBO_Settings.isPhysicianLoggedIn()){
			startActivityForResult(FindGroupActivity.getIntentToStartActivity(this), SHOW);
			return;
		}
		
		setContentView(R.layout.drc_activity_create_account);
		
		// Restores the parcel written by onSaveInstanceState; a fresh start begins with an empty
		// credentials object.
		if(savedInstanceState != null){
			credentialData = savedInstanceState.getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
		} else {
			credentialData = new DRDTO_Credentials();
		}

		((EditText)findViewById(R.id.drc_create_account_password)).setTypeface(Typeface.DEFAULT);
		((EditText)findViewById(R.id.drc_create_account_password)).setTransformationMethod(new PasswordTransformationMethod());
		
		((EditText)findViewById(R.id.drc_create_account_confirm_password)).setTypeface(Typeface.DEFAULT);
		((EditText)findViewById(R.id.drc_create_account_confirm_password)).setTransformationMethod(new PasswordTransformationMethod());

		((EditText)findViewById(R.id.drc_create_account_first_name)).setText(credentialData.getFirstName());
		((EditText)findViewById(R.id.drc_create_account_last_name)).setText(credentialData.getLastName());
		((EditText)findViewById(R.id.drc_create_account_password)).setText(credentialData.getPassword());
		((EditText)findViewById(R.id.drc_create_account_confirm_password)).setText(credentialData.getPasswordReentered());
		((EditText)findViewById(R.id.drc_create_account_email)).setText(credentialData.getEmail());
		((EditText)findViewById(R.id.drc_create_account_confirm_email)).setText(credentialData.getEmailReentered());
				
		// Creates or reuses the loader that onUserTryCreate later fetches by id and casts.
		getSupportLoaderManager().initLoader(CREATE_ACCOUNT_LOADER, null, this);
	}

	protected void flush() {
		// Reads all six fields into credentialData, so it may only run after onCreate has set both
		// the layout and credentialData.
		String firstName = ((EditText)findViewById(R.id.drc_create_account_first_name)).getText().toString();
		String lastName = ((EditText)findViewById(R.id.drc_create_account_last_name)).getText().toString();
		String password = ((EditText)findViewById(R.id.drc_create_account_password)).getText().toString();
		String passwordConfirmed = ((EditText)findViewById(R.id.drc_create_account_confirm_password)).getText().toString();
		String email = ((EditText)findViewById(R.id.drc_create_account_email)).getText().toString();
		String emailConfirmed= ((EditText)findViewById(R.id.drc_create_account_confirm_email)).getText().toString();
				
		credentialData.setEmail(email);
		credentialData.setEmailReentered(emailConfirmed);
		credentialData.setPassword(password);
		credentialData.setPasswordReentered(passwordConfirmed);
		credentialData.setFirstName(firstName);
		credentialData.setLastName(lastName);
	}

	private void doCreateAccount() {					
		// Flushes first so validation sees exactly what is on screen.
		flush();
				
		hideCurrentEditText(this);
		
		// When the combined check fails, the specific checks below run in order and only the first
		// failure is reported. For example, an empty field together with mismatched emails shows
		// only "Please fill out all fields." If none of the specific checks fails, no alert is
		// shown.
		if(credentialData.isValidForAccountCreation()){
			// The network check comes after validation, so invalid input never triggers the
			// network alert.
			if (!GeneralUtilities.canAccessNetworkWithAlertIfNot(this)) return;
			onUserTryCreate(credentialData);
		} else {
			if(!credentialData.areAllFieldsFilledOut()){
				UIUtil.alertViewWithTitle("Invalid Credentials", "Please fill out all fields.", this);
				return;
			}
			if(!credentialData.isPasswordValid()){
				UIUtil.alertViewWithTitle("Invalid Credentials", "Please provide a 6 character password.", this);
				return;
			}
			if(!credentialData.isEmailValid()){
				UIUtil.alertViewWithTitle("Invalid Credentials", "Please provide a valid email.", this);
				return;
			}
			if(!credentialData.getEmail().equals(credentialData.getEmailReentered())){
				UIUtil.alertViewWithTitle("Invalid Credentials", "Please provide matching emails.", this);
				return;
			}
			if(!credentialData.getPassword().equals(credentialData.getPasswordReentered())){
				UIUtil.alertViewWithTitle("Invalid Credentials", "Please provide matching passwords.", this);
				return;
			}
		}
	}
	
	protected boolean requestFinished(JSONObject result, int statusCode) throws JSONException {
		if(statusCode == 200){
			// A missing or JSON-null "code" becomes null and falls to the error branch below.
			String code = result.isNull("code") ? null : result.getString("code");
			if("S".equals(code)) {	
				DRDTO_Credentials creds = DRP_Credentials.parseCredential(result);
				// The login is stored from the email and password parsed from the response, not
				// from the form.
				DRBO_Settings.loginPhysician(creds.getEmail(), creds.getPassword());
				DRBO_Settings.setUsesUsernamePasswordV2();
				DRBO_Settings.setAccountGuid(creds.getClientGuid());
				DRBO_Subscription.setSubscriptionJSONData(result);
				DRBO_Settings.setGroupGuid(creds.getGroupGuid());
				DRBO_Settings.setGroupApproved(creds.isGroupMembershipApproved());
				DRBO_Settings.setIsAccountApproved(creds.isApproved());
				
				// Group membership is checked first, then account verification, then group
				// approval. For example, a user in a group whose account is approved but whose
				// membership is pending goes to AwaitingGroupMembershipApprovalActivity.
				if(!DRBO_Settings.isInGroup()) { //they may have not yet joined a group, so prompt to find a group
					startActivityForResult(FindGroupActivity.getIntentToStartActivity(this), 
							SHOW);
				} else if(!DRBO_Settings.isAccountApproved()) { //the user's account still needs to be verified
					startActivityForResult(VerifyAccountActivity.getIntentToStartActivity(this), 
							SHOW);
				} else if(!DRBO_Settings.isGroupApproved()) { //the user's group membership still needs to be approved
					startActivityForResult(AwaitingGroupMembershipApprovalActivity.getIntentToStartActivity(this), 
							SHOW);
				} else if(DRBO_Settings.isAccountApproved() && DRBO_Settings.isGroupApproved()) {
					AppStartupActivity.relaunch(this);
					// Finishing removes this form so back does not return to it after the
					// relaunch.
					finish();
				} else {
					throw new RuntimeException("Somehow got to the end of the else structure in CreateAccountActivity");
				}
				
				// false tells onLoadFinished not to post LoginMessage; only the error paths fall
				// through to true.
				return false;
				
			} else { 
				String title = "Unknown Error";
				String msg = "Unknown Error";
								
				// The server codes RDE and REI get specific messages; any other code keeps
				// "Unknown Error".
				if("RDE".equals(code)){
					title = "Account Already Exists";
					msg = "Account Already Exists with this email";
				} else if("REI".equals(code)){
					title = "Invalid Email Address";
					msg = "The email address you are using is invalid";
				}
				
				UIUtil.alertViewWithTitle(title, msg, this);
			}
		} else {
			UIUtil.genericAccessError(this, statusCode);
		}
		
		return true;
	}

	public void onUserTryCreate(DRDTO_Credentials creds) {
		((AppRegistrationLoader)getSupportLoaderManager().<AppLoginResult>getLoader(CREATE_ACCOUNT_LOADER)).setCreateAccount(creds);
		// The mode must be set before onContentChanged so the reload sends the create-account
		// request with these credentials.
		getSupportLoaderManager().getLoader(CREATE_ACCOUNT_LOADER).onContentChanged();
	}

	@Override
	public Loader<AppLoginResult> onCreateLoader(int id, Bundle args) {
		if(id == CREATE_ACCOUNT_LOADER){
			DRLog.i("Dr. Rounds", "Create Login Loader...");
			return new AppRegistrationLoader(this);
		} else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<AppLoginResult> loader, AppLoginResult result) {
		JSONObject json = result.getData();
		
		try {
			// LoginMessage is posted only when requestFinished returns true, which happens on the
			// error paths.
			if(requestFinished(json, result.getStatusCode())){
				Util.bus().post(new LoginMessage());
			}
			// This is inside the try, so a JSONException from requestFinished skips the restart as
			// well as the message.
			getSupportLoaderManager().restartLoader(CREATE_ACCOUNT_LOADER, null, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<AppLoginResult> loader) {
		DRLog.i("Dr. Rounds", "AppLoginActivity onLoaderReset");
	}

}
