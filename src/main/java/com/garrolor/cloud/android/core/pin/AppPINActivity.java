package com.garrolor.cloud.android.core.pin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.backgroundservices.CoreServices;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.otto.PINValidatedMessage;
import com.garrolor.cloud.android.core.BaseNonPINActivity;
import com.garrolor.cloud.android.core.PatientListingActivity;
import com.garrolor.cloud.android.core.dialogs.LogoffDialogFragment;
import com.squareup.otto.Subscribe;

/**
 * Lets the user authenticate or change PINs
 */
public class AppPINActivity extends BaseNonPINActivity {
    public static final String EXTRA_START_MAIN = "EXTRA_START_MAIN"; // If this is false we don't start the main activity
    private boolean shouldStartMainActivity = false;

    /**
     * The result code set by pinValidated before finishing.
     */
    public static final int PIN_REQUEST = 36882;
    public static final int PIN_VALIDATED = 36898;

    /**
     * True only when opened to change the PIN. That allows the back button and skips locking the
     * app.
     */
    private boolean isChangePIN = false;
    private static final String IS_CHANGE_PIN = "IS_CHANGE_PIN";

    @Override
    public boolean disableBackButton() {
        return !isChangePIN; // If we're changing PIN, allow the button. Otherwise, don't
    }

    @Override
    public boolean goToHomeScreenOnBack() {
        return !isChangePIN; // don't go home when changing PIN
    }

    public boolean isChangePIN() {
        return isChangePIN;
    }

    /**
     * Lets us know if we are in the PIN protection screen
     */
    private static boolean _isPINProtected;

    /**
     * Static, so it is one flag shared by the whole process rather than per activity.
     */
    public static boolean isPINProtected() {
        return _isPINProtected;
    }

    public static void setPINProtected(boolean p) {
        _isPINProtected = p;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Marks the launch as a PIN change, so back works and the app is not locked.
     */
    public static Intent getIntentToChangePin(Context context) {
        Intent intent = new Intent(context, AppPINActivity.class);
        intent.putExtra(IS_CHANGE_PIN, true);
        return intent;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(IS_CHANGE_PIN, isChangePIN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting the patient listing is the default. Callers must pass false to suppress it.
        shouldStartMainActivity = getIntent().getBooleanExtra(EXTRA_START_MAIN, true); // Default, we start the main

        // Restored state wins over the launch extra, so the mode survives recreation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(IS_CHANGE_PIN))
                isChangePIN = savedInstanceState.getBoolean(IS_CHANGE_PIN);
        } else {
            isChangePIN = getIntent().getBooleanExtra(IS_CHANGE_PIN, false);
        }

        // A PIN change finishes without pinValidated, so only the lock and unlock screen counts
        // as the visible PIN screen.
        if (!isChangePIN)
            PinManager.setPINVisible(true);

        // Locks only when a PIN exists. A first-time setup or a PIN change leaves the app
        // unlocked.
        if ((DRBO_Settings.hasPINBeenSet(this) && !isChangePIN))
            PinManager.appLocked();

        // On recreation the FragmentManager restores the fragment itself. Adding it again would
        // stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_frame, new AppPINFragment()).commit();
    }

    /**
     * Otto delivers PINValidatedMessage here only while this activity is registered on the bus.
     */
    @Subscribe
    public void pinActionValidated(PINValidatedMessage message) {
        pinValidated();
    }

    // When the PIN gets entered
    private void pinValidated() {
        // Unlocks before the services restart and before relaunching, so they see the app as
        // unlocked.
        PinManager.setPINVisible(false);
        PinManager.appLocked(false);
        PinManager.pinScreenReset(this);
        CoreServices.stopServices(this); // Restart the background services
        CoreServices.startServices(this);

        // Relaunch the patient listing unless told not to
        if (shouldStartMainActivity)
            PatientListingActivity.relaunch(this);

        // Set before finish so the caller receives PIN_VALIDATED.
        setResult(PIN_VALIDATED); // Indicate the action that occurred
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.drc_menu_logoff, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.drc_menu_logoff) {
            logoff();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Logging off is confirmed through LogoffDialogFragment, shown under the tag
     * "fragment_logoff".
     */
    private void logoff() {
        FragmentManager fm = getSupportFragmentManager();
        LogoffDialogFragment dialogFragment = new LogoffDialogFragment();
        dialogFragment.show(fm, "fragment_logoff");
    }
}
