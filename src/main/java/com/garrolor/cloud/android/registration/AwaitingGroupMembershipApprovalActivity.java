/*
 * Shows the wait-for-approval screen and lets the user check their group membership status again
 * through the shared registration loader. doRefresh switches the loader to its
 * check-authentication mode and signals a content change. onLoadFinished hides the loading view,
 * restarts the loader, and passes the JSON and status code to requestFinished. requestFinished
 * stores the returned group and approval flags, then either relaunches startup or shows an alert.
 * The loader must exist from onCreate before doRefresh runs, because doRefresh fetches it by id
 * and casts it. The loading view state is carried across recreation in the saved bundle.
 */
package com.garrolor.cloud.android.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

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

public class AwaitingGroupMembershipApprovalActivity extends BaseNonPINActivity implements LoaderManager.LoaderCallbacks<AppLoginResult> {
	private static final int TAG_REFRESHING = 1;
	private static final int TAG_RESENDING = 2;
	/**
	 * Loader id used by onCreate, doRefresh, onCreateLoader and onLoadFinished; they must agree
	 * for getLoader to return the AppRegistrationLoader built in onCreateLoader.
	 */
	private static final int CREATE_ACCOUNT_LOADER = 1;
	
	@Override
	protected void onResume() {
		super.onResume();
		DatabaseUtil.checkForPrePINSetDatabases();
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Records whether the loading view is showing so onCreate can restore it after recreation.
		UIUtil.saveIsViewLoading(this, outState);
	}
	
	@Override
	public boolean goToHomeScreenOnBack() {
		return true;
	}

	public static Intent getIntentToStartActivity(Context c) {
		return new Intent(c, AwaitingGroupMembershipApprovalActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.drc_activity_awaiting_group_approval);
		
		DatabaseUtil.checkForPrePINSetDatabases();

		((Button)findViewById(R.id.drc_awaiting_confirmation_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRefresh();
			}
		});
		
		// The same call serves a first launch, when savedInstanceState is null, and a recreation,
		// when it restores the saved loading text and flag.
		UIUtil.checkLoadingViewVisibility(this, UIUtil.getLoadingText(savedInstanceState), UIUtil.getIsViewLoading(savedInstanceState));
		// initLoader reuses the loader with this id if one survives recreation, otherwise it calls
		// onCreateLoader; doRefresh depends on it existing.
		getSupportLoaderManager().initLoader(CREATE_ACCOUNT_LOADER, null, this);
	}
	
	/**
	 * For verifying a user
	 * @param result
	 * @param statusCode
	 * @throws JSONException
	 */
	protected void requestFinished(JSONObject result, int statusCode) throws JSONException{
		// Only HTTP 200 reads the body; any other status goes to the generic access error.
		if(statusCode == 200){
			// A missing or JSON-null "code" becomes null, so the "S".equals check fails without
			// throwing and falls to "Unknown Error".
			String code = result.isNull("code") ? null : result.getString("code");
			if("S".equals(code)) {	
				DRDTO_Credentials credentialData = DRP_Credentials.parseCredential(result);
				// Stored settings change only for an approved account; an unapproved one leaves
				// them untouched and shows the verification alert.
				if(credentialData.isApproved()){
					DRBO_Settings.setGroupGuid(credentialData.getGroupGuid());
					DRBO_Settings.setGroupApproved(credentialData.isGroupMembershipApproved());
					DRBO_Settings.setIsAccountApproved(credentialData.isApproved());
					DRBO_Subscription.setSubscriptionJSONData(result);
					// In a group and approved relaunches startup; in a group but pending stays
					// here with an alert; not in any group also relaunches.
					if(DRBO_Settings.isInGroup() && 
							DRBO_Settings.isGroupApproved()) {
						AppStartupActivity.relaunch(this); 
					} else if(DRBO_Settings.isInGroup()) {
						UIUtil.alertViewWithTitle("Awaiting Approval", "Your group membership is still pending approval.", this);
					} else {
						AppStartupActivity.relaunch(this);
					}	
				} else {
					UIUtil.alertViewWithTitle("Account not Verified", "Your account has not been verified yet, please check your email again or resend the email verification.", this);
				}
			} else { 
				UIUtil.alertViewWithTitle("Unknown Error", "Unknown Error", this);									
			}
		} else {
			UIUtil.genericAccessError(this, statusCode);
		}
	}
	
	/**
	 * Refresh and see if user has been verified
	 */
	public void doRefresh(){
			// With no network the helper shows its alert and no request starts, so the loading
			// view never appears.
			if (!GeneralUtilities.canAccessNetworkWithAlertIfNot(this)) return;
			
			UIUtil.checkLoadingViewVisibility(AwaitingGroupMembershipApprovalActivity.this, "Checking Status...", true);
			((AppRegistrationLoader)getSupportLoaderManager().<AppLoginResult>getLoader(CREATE_ACCOUNT_LOADER)).setCheckAuthentication();
			// The mode must be set before onContentChanged so the reload runs the
			// check-authentication request.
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
		try {
			JSONObject json = result.getData();
			UIUtil.checkLoadingViewVisibility(this, "", false);
			
			// restartLoader discards this loader and builds a fresh one through onCreateLoader;
			// the json taken above is still used below.
			getSupportLoaderManager().restartLoader(CREATE_ACCOUNT_LOADER, null, this);
			
			requestFinished(json, result.getStatusCode());
			
		} catch (JSONException e) {
			// A JSONException is only printed; the login message below is still posted.
			e.printStackTrace();
		}
		
		// Posted after every finished load, whatever the status or code.
		Util.bus().post(new LoginMessage());
		
	}

	@Override
	public void onLoaderReset(Loader<AppLoginResult> loader) {
		DRLog.i("Dr. Rounds", "AppLoginActivity onLoaderReset");
	}

}
