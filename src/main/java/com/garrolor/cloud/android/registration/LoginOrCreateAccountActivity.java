/*
 * Shows a centred column with a prompt and two full-width buttons, built in code inside the base
 * class's blank frame, and sends the user on to either the login screen or the account-creation
 * screen. Both buttons start their screen for a result with the same request code, and this
 * activity stays on the stack beneath it. Nothing here reads a result.
 */
package com.garrolor.cloud.android.registration;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.core.BaseNonPINActivity;

/**
 * First screen for a device with no account: it leads either to logging in to an existing account
 * or to creating a new one. The screens it starts finish the registration by relaunching the app
 * at its startup screen, so no result comes back here.
 */
public class LoginOrCreateAccountActivity extends BaseNonPINActivity {

	@Override
	public boolean goToHomeScreenOnBack() {
		// Returning true opts this screen into the base class's go-to-home-screen handling of the
		// back key.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base class has already set the blank layout; the two buttons are built in code and
		// placed in its frame.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// Converts 24 dp to whole pixels for the outer padding and the gap under the message. At
		// density 2.0 this is 48 px; at 1.33 the cast drops the fraction of 31.92 and gives 31 px.
		int padding = (int) (24 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		TextView message = new TextView(this);
		message.setText("Log in with your account, or create a new one.");
		message.setGravity(Gravity.CENTER);
		message.setPadding(0, 0, 0, padding);
		layout.addView(message, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button loginButton = new Button(this);
		loginButton.setText("Log In");
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		layout.addView(loginButton, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button createButton = new Button(this);
		createButton.setText("Create Account");
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCreateAccount();
			}
		});
		layout.addView(createButton, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		((ViewGroup) findViewById(R.id.blank_frame)).addView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Uses request code 1000 like the other registration screens; this screen stays below, so
	 * back from the login screen returns here.
	 */
	private void doLogin() {
		startActivityForResult(AppLoginActivity.getIntentToStartActivity(this), SHOW);
	}

	private void doCreateAccount() {
		// Shares doLogin's request code, so a result could not tell the two screens apart; this
		// class defines no onActivityResult to read one.
		startActivityForResult(CreateAccountActivity.getIntentToStartActivity(this), SHOW);
	}

}
