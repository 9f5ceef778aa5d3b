/*
 * Shows the email and password form and a loading state for login, and talks to AppLoginActivity
 * only through the event bus. loginUser copies the fields into credentialData via flush, checks
 * them, switches to the loading view and posts them on the bus. A LoginFailureMessage coming back
 * switches back to the form and shows the reason. credentialData, isLoading and any pending alert
 * are saved across recreation, so a rotation during a request keeps the loading view, and a
 * failure not yet shown appears after the view is rebuilt.
 */
package com.garrolor.cloud.android.registration;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.dto.DRDTO_Credentials;
import com.garrolor.cloud.android.business.otto.LoginFailureMessage;
import com.garrolor.cloud.android.business.otto.LoginMessage;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.UIUtil;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.common.BaseFragment;
import com.garrolor.cloud.android.core.LoadingView;
import com.squareup.otto.Subscribe;

/**
 * AppLoginFragment is the primary Fragment for app login. This Fragment is
 * attached to the AppLoginActivity through the Supported Fragment Manager.
 * 
 * @see {@link AppLoginActivity}
 * 
 */
public class AppLoginFragment extends BaseFragment {

        /* Instance State Constants **/
        private static final String ALERT_MESSAGE = "ALERT_MESSAGE";
        /**
         * Bundle keys for the loading flag and for a failure message not yet shown.
         */
        private static final String IS_LOADING = "IS_LOADING";

        /* Login Members **/
        private DRDTO_Credentials credentialData = null;
        /**
         * Holds a failure reason until showError displays it; null means nothing is pending.
         */
        private String alertMessage = null;
        /**
         * True from a valid login post until a failure arrives; checkViewVisibility reads it to
         * choose between the form and the loading view.
         */
        private boolean isLoading = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {

                View view = inflater.inflate(R.layout.mhcore_app_login_fragment, container,
                                false);

                // Use the default typeface for the password field
                EditText password = view.findViewById(R.id.drc_login_password);
                password.setTypeface(Typeface.DEFAULT);

                // Mask the password input
                password.setTransformationMethod(new PasswordTransformationMethod());

                // Attach onclick listeners to the buttons
                attachListeners(view);

                // A saved state restores the credentials, the loading flag and any pending alert;
                // a first creation starts with empty credentials and the form shown.
                if (savedInstanceState != null) {

                        // fill in member values
                        this.credentialData = savedInstanceState
                                        .getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
                        this.isLoading = savedInstanceState.getBoolean(IS_LOADING);

                        if (savedInstanceState.containsKey(ALERT_MESSAGE)) {
                                this.alertMessage = savedInstanceState.getString(ALERT_MESSAGE);
                        }

                } else {

                        // fill in default values
                        this.credentialData = new DRDTO_Credentials();
                        this.isLoading = false;
                }

                // always check to change visibility
                checkViewVisibility(view);

                EditText username = view
                                .findViewById(R.id.drc_login_username);
                EditText passwordField = view
                                .findViewById(R.id.drc_login_password);

                addOnTextChangedListener(username);
                addOnTextChangedListener(passwordField);

                // Fills the fields from credentialData, which flush updated at save time; on a
                // first creation these are the new object's values.
                username.setText(this.credentialData.getEmail());
                passwordField.setText(credentialData.getPassword());

                // The alert is posted 350 ms later rather than shown during view creation;
                // showError then clears alertMessage so it appears once.
                if (this.alertMessage != null) {
                        int delayMillis = 350;
                        new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        showError();
                                }
                        }, delayMillis);

                }

                return view;
        }

        /**
         * Clearing alertMessage after display keeps it out of the next saved state, so the same
         * reason is not shown again after a rotation.
         */
        private void showError() {
                UIUtil.checkLoginFailureReason(this.alertMessage, this.getActivity());
                this.alertMessage = null;

        }

        @Override
        public void onSaveInstanceState(Bundle outState) {

                // flush runs first so the saved credentials match what is typed now, not what was
                // last posted.
                this.flush();

                outState.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", this.credentialData);
                outState.putBoolean(IS_LOADING, isLoading);

                if (this.alertMessage != null) {
                        outState.putString(ALERT_MESSAGE, this.alertMessage);
                }

        }

        /**
         * Reads both fields from the fragment's view into credentialData with surrounding spaces
         * trimmed; getView must return the created view when this runs.
         */
        protected void flush() {

                EditText username = getView().findViewById(R.id.drc_login_username);
                EditText password = getView().findViewById(R.id.drc_login_password);

                this.credentialData.setEmail(
                                username.getText().toString().trim());
                this.credentialData.setPassword(
                                password.getText().toString().trim());

        }

        /**
         * Toggles between the form container and the loading view and hides or shows the action
         * bar to match. It takes the view as a parameter because onCreateView calls it before
         * getView can return the new view.
         */
        protected void checkViewVisibility(View view) {

                if (this.isLoading == true) {

                        LoadingView loadingView = view
                                        .findViewById(R.id.drc_loading_view);
                        loadingView.setText("Logging In...");

                        view.findViewById(R.id.drc_login_layout_container).setVisibility(
                                        View.GONE);

                        view.findViewById(R.id.drc_loading_view)
                                        .setVisibility(View.VISIBLE);

                        // The action bar is hidden only if it exists and is showing, and on the
                        // form side it is shown whenever it exists.
                        if (this.getActivity().getActionBar() != null
                                        && this.getActivity().getActionBar().isShowing()) {
                                this.getActivity().getActionBar().hide();
                        }

                } else {

                        view.findViewById(R.id.drc_login_layout_container).setVisibility(
                                        View.VISIBLE);

                        view.findViewById(R.id.drc_loading_view).setVisibility(
                                        View.GONE);

                        if (this.getActivity().getActionBar() != null) {
                                this.getActivity().getActionBar().show();
                        }

                }

        }

        private void loginUser() {

                flush();
                hideCurrentEditText();

                // Invalid credentials only raise an alert; isLoading stays false and nothing is
                // posted.
                if (this.credentialData.isValidForLogin() == false) {

                        UIUtil
                                        .alertViewWithTitle(
                                                        "Invalid Credentials",
                                                        "Please provide your email and password to login.",
                                                        this.getActivity());
                } else {

                        // The loading view goes up before the post, so it is already in place when
                        // the activity starts the request.
                        this.isLoading = true;
                        checkViewVisibility(getView());

                        // AppLoginActivity.onUserTryLogin subscribes to DRDTO_Credentials and
                        // starts the login loader with this object.
                        Util.bus().post(this.credentialData);

                }
        }

        /**
         * Handles a failure from requestFinished: it leaves the loading state, shows the reason at
         * once (an empty reason for non-200 statuses) and restores the form.
         */
        @Subscribe
        public void failed(LoginFailureMessage message) {
                this.isLoading = false;
                alertMessage = message.getMessage();
                showError();
                checkViewVisibility(getView());
        }

        /**
         * The activity posts LoginMessage after every loader result, failures included, so this
         * logs on each response and changes no state.
         */
        @Subscribe
        public void appLoginResult(LoginMessage message) {
                DRLog.i("ClinicApp", "Logged in");
        }

        /**
         * Only the login button is wired here; the reset action is the activity's menu item.
         */
        private void attachListeners(View view) {

                ((Button) view.findViewById(R.id.loginUserButton))
                                .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                loginUser();
                                        }
                                });

        }

}
