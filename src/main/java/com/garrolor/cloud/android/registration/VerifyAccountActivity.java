/*
 * Keeps an unverified account on a screen with a message and two buttons, and talks to the server
 * through one AppRegistrationLoader kept under a single id. Each button first checks the network,
 * shows the loading view, tells the loader which action to perform and then marks its content
 * changed so that it loads. onLoadFinished hides the loading view, notes which action the finished
 * loader ran, restarts the loader and hands the JSON to requestFinished or resendFinished. A
 * successful check stores the group and approval settings and relaunches the startup screen; every
 * other outcome shows an alert.
 */
package com.garrolor.cloud.android.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * Shown while the account's email address has not been verified. The user can check again whether
 * the account is verified now, or have the verification email sent again.
 */
public class VerifyAccountActivity extends BaseNonPINActivity implements LoaderManager.LoaderCallbacks<AppLoginResult> {
	/**
	 * The only loader id this screen uses: onCreateLoader builds a loader for it alone, and both
	 * buttons look the loader up by it.
	 */
	private static final int VERIFY_ACCOUNT_LOADER = 1;

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated on every resume, not only in onCreate, so it also runs whenever the user comes
		// back to this screen.
		DatabaseUtil.checkForPrePINSetDatabases();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the loading view after the activity is recreated.
		UIUtil.saveIsViewLoading(this, outState);
	}

	@Override
	public boolean goToHomeScreenOnBack() {
		return true;
	}

	public static Intent getIntentToStartActivity(Context c) {
		return new Intent(c, VerifyAccountActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DatabaseUtil.checkForPrePINSetDatabases();

		// The base class has already set the blank layout; the message and the two buttons are
		// built in code and placed in its frame.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		int padding = (int) (24 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		String email = DRBO_Settings.getEmail();
		TextView message = new TextView(this);
		// A null or empty stored email gives the sentence without an address; otherwise the stored
		// email takes the place of %s.
		message.setText(email == null || email.length() == 0 ?
				"Your account has not been verified yet. Open the verification email we sent you and follow its link, then tap 'Check Again'." :
				String.format("Your account has not been verified yet. Open the verification email we sent to %s and follow its link, then tap 'Check Again'.", email));
		message.setGravity(Gravity.CENTER);
		message.setPadding(0, 0, 0, padding);
		layout.addView(message, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button checkButton = new Button(this);
		checkButton.setText("Check Again");
		checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRefresh();
			}
		});
		layout.addView(checkButton, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button resendButton = new Button(this);
		resendButton.setText("Resend Verification Email");
		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doResend();
			}
		});
		layout.addView(resendButton, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		((ViewGroup) findViewById(R.id.blank_frame)).addView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Pairs with onSaveInstanceState, so a recreation during a request keeps the loading view
		// and its text showing.
		UIUtil.checkLoadingViewVisibility(this, UIUtil.getLoadingText(savedInstanceState), UIUtil.getIsViewLoading(savedInstanceState));
		// This must run before any tap, because doRefresh and doResend fetch the loader with
		// getLoader, which returns null when no loader exists under the id. initLoader reuses a
		// loader that already exists under the id, so a recreated activity keeps the same one.
		getSupportLoaderManager().initLoader(VERIFY_ACCOUNT_LOADER, null, this);
	}

	/**
	 * For verifying a user. Once the account is verified, the app is relaunched at its startup
	 * screen, which goes on to the group steps still missing (finding a group, awaiting the
	 * group's approval) or to the PIN.
	 * @param result
	 * @param statusCode
	 * @throws JSONException
	 */
	protected void requestFinished(JSONObject result, int statusCode) throws JSONException {
		// Any status other than 200 goes to the generic access error, whatever the body holds.
		if(statusCode == 200){
			// A missing or JSON-null code becomes null and falls through to the generic error.
			// Only "S" counts as success.
			String code = result.isNull("code") ? null : result.getString("code");
			if("S".equals(code)) {
				// A null result from parseCredential is treated like an unverified account by the
				// check below.
				DRDTO_Credentials credentialData = DRP_Credentials.parseCredential(result);
				// When the account is not verified yet, no settings are written.
				if(credentialData != null && credentialData.isApproved()){
					// All four settings are written before the relaunch, so they are in place when
					// the startup screen runs.
					DRBO_Settings.setGroupGuid(credentialData.getGroupGuid());
					DRBO_Settings.setGroupApproved(credentialData.isGroupMembershipApproved());
					// This always stores true, since the branch is reached only when isApproved()
					// held.
					DRBO_Settings.setIsAccountApproved(credentialData.isApproved());
					DRBO_Subscription.setSubscriptionJSONData(result);
					AppStartupActivity.relaunch(this);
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
	 * For resending the verification email.
	 */
	protected void resendFinished(JSONObject result, int statusCode) throws JSONException {
		// Uses the same status and code checks as requestFinished, but success only shows a
		// confirmation and changes no settings.
		if(statusCode == 200){
			String code = result.isNull("code") ? null : result.getString("code");
			if("S".equals(code)) {
				UIUtil.alertViewWithTitle("Email Sent", "The verification email has been sent again. Please check your email.", this);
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
		// When offline, this returns before the loading view is shown.
		if (!GeneralUtilities.canAccessNetworkWithAlertIfNot(this)) return;

		// Shown only after the network check passes, so the offline path leaves no loading view to
		// hide.
		UIUtil.checkLoadingViewVisibility(VerifyAccountActivity.this, "Checking Status...", true);
		((AppRegistrationLoader)getSupportLoaderManager().<AppLoginResult>getLoader(VERIFY_ACCOUNT_LOADER)).setCheckAuthentication();
		// onContentChanged makes the started loader load again. The action is set on the line
		// before, so this load performs the status check.
		getSupportLoaderManager().getLoader(VERIFY_ACCOUNT_LOADER).onContentChanged();
	}

	/**
	 * Ask the server to send the verification email again
	 */
	public void doResend(){
		if (!GeneralUtilities.canAccessNetworkWithAlertIfNot(this)) return;

		// Same sequence as doRefresh, with the resend action and its own loading text.
		UIUtil.checkLoadingViewVisibility(VerifyAccountActivity.this, "Sending Email...", true);
		((AppRegistrationLoader)getSupportLoaderManager().<AppLoginResult>getLoader(VERIFY_ACCOUNT_LOADER)).setResendVerification();
		getSupportLoaderManager().getLoader(VERIFY_ACCOUNT_LOADER).onContentChanged();
	}

	@Override
	public Loader<AppLoginResult> onCreateLoader(int id, Bundle args) {
		// Any other id gets null; this class only ever asks for VERIFY_ACCOUNT_LOADER.
		if(id == VERIFY_ACCOUNT_LOADER){
			DRLog.i("GarroLor", "Create Verify Account Loader...");
			return new AppRegistrationLoader(this);
		} else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<AppLoginResult> loader, AppLoginResult result) {
		try {
			JSONObject json = result.getData();
			// The loading view is hidden before the outcome is handled, so every alert below
			// appears without it.
			UIUtil.checkLoadingViewVisibility(this, "", false);

			// The action is read before restartLoader below, which replaces the loader. Reading it
			// afterwards would query a fresh instance.
			boolean wasResend = ((AppRegistrationLoader)loader).getAction() == AppRegistrationLoader.RegistrationAction.ResendVerifification;

			// The restart swaps in a fresh loader, so the next tap configures a new instance and
			// this result is not delivered again.
			getSupportLoaderManager().restartLoader(VERIFY_ACCOUNT_LOADER, null, this);

			// A null response (no connection, or a body that is not JSON) is reported through
			// the status code.
			if (json == null) {
				UIUtil.genericAccessError(this, result.getStatusCode());
			} else if (wasResend) {
				resendFinished(json, result.getStatusCode());
			} else {
				requestFinished(json, result.getStatusCode());
			}

		} catch (JSONException e) {
			// A JSONException from either handler is only printed. The user sees no alert,
			// although the loading view is already hidden and the loader already restarted.
			e.printStackTrace();
		}

		// Posted after every finished load, including one whose JSON failed to parse.
		Util.bus().post(new LoginMessage());

	}

	@Override
	public void onLoaderReset(Loader<AppLoginResult> loader) {
		// Only logs; this class keeps no reference to loader data that would need clearing.
		DRLog.i("GarroLor", "VerifyAccountActivity onLoaderReset");
	}

}
