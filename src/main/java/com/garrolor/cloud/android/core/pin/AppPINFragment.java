/*
 * Drives the app's PIN screen: one layout whose visible fields depend on the mode, and a single
 * button whose click branches to changing, verifying or first-time setting of the PIN. Setting and
 * changing hash the entered PIN, rekey the database with that hash and store the PIN through
 * DRBO_Settings. Verifying hashes the input, asks DatabaseUtil whether it is the key, and opens
 * the databases when it is. Database work for verify and change runs on a one-shot background
 * executor, and results are posted back to the main looper before views or the activity are
 * touched.
 */
package com.garrolor.cloud.android.core.pin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.otto.PINValidatedMessage;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.common.BaseFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Single PIN screen with three modes. It changes the PIN when hosted by ChangePINActivity (or by
 * AppPINActivity in change mode), runs first-time setup when no PIN has been stored, and unlocks
 * otherwise. The layout in onCreateView
 * and the click handler test these modes in the same order.
 */
public class AppPINFragment extends BaseFragment {

    /**
     * True while no PIN has been stored, meaning setup mode; callers negate it to mean unlock
     * mode. The flag is read from DRBO_Settings on every call, so it turns false as soon as
     * setAppPIN records a PIN.
     */
    private boolean isSetPIN() {
        return !DRBO_Settings.hasPINBeenSet(getActivity());
    }

    /**
     * Re-evaluated on each call against the current host, so it only gives a meaningful answer
     * while the fragment is attached; a detached fragment has a null activity, and both instanceof
     * tests then yield false.
     */
    private boolean isChangePIN()
    {
        // ChangePINActivity always changes the PIN; AppPINActivity does when started with
        // getIntentToChangePin.
        return getActivity() instanceof ChangePINActivity
                || (getActivity() instanceof AppPINActivity && ((AppPINActivity) getActivity()).isChangePIN());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment framework adds the returned view
        // to the container itself.
        View result = inflater.inflate(R.layout.mhcore_app_pin_fragment, container, false);

        // In change mode the existing-PIN field is revealed and the main field becomes the new
        // PIN. In the other two branches the existing-PIN field keeps whatever visibility the
        // layout gives it.
        if(isChangePIN())
        {
            result.findViewById(R.id.mhcore_app_existing_pin_entry_text).setVisibility(View.VISIBLE);
            result.findViewById(R.id.mhcore_app_pin_entry_confirm_text).setVisibility(View.VISIBLE);

            ((EditText)result.findViewById(R.id.mhcore_app_pin_entry_text)).setHint("New PIN");
            ((EditText)result.findViewById(R.id.mhcore_app_pin_entry_confirm_text)).setHint("Confirm New PIN");
            ((Button)result.findViewById(R.id.mhcore_app_pin_check_pin_button)).setText("Change PIN");
        }
        else if(!isSetPIN())
        {
            // hide confirm pin field if we are checking pin and not setting it
            result.findViewById(R.id.mhcore_app_pin_entry_confirm_text).setVisibility(View.GONE);
        }
        else
        {
            // otherwise, we're doing the initial setup of the pin, so show the confirmation bar
            result.findViewById(R.id.mhcore_app_pin_entry_confirm_text).setVisibility(View.VISIBLE);
        }

        // Listeners are wired on the freshly inflated view, because getView() stays null until
        // onCreateView has returned.
        attachListeners(result);
        return result;

    }

    /**
     * These readers go through getView(), so they only work after onCreateView. Trimming makes
     * surrounding spaces irrelevant: " 1234 " is read as "1234", which has 4 characters.
     */
    private String getExistingPinText() {
        return ((EditText)getView().findViewById(R.id.mhcore_app_existing_pin_entry_text)).getText().toString().trim();
    }

    private String getMainPinText() {
        return ((EditText)getView().findViewById(R.id.mhcore_app_pin_entry_text)).getText().toString().trim();
    }

    private String getConfirmPinText() {
        return ((EditText)getView().findViewById(R.id.mhcore_app_pin_entry_confirm_text)).getText().toString().trim();
    }

    /**
     * Runs on the main thread, unlike the change flow. The database is rekeyed with the hash
     * before the PIN and the has-been-set flag are stored, so those settings are written only
     * after rekey returns. Setting the flag makes isSetPIN false, so later clicks verify instead
     * of setting up again.
     */
    private void setAppPIN() {
        DRBO_Settings.setShouldFixPIN(true);
        String pin = getMainPinText();
        String pinHash = DRBO_Settings.hashPIN(pin);
        DatabaseUtil.rekey(pinHash);
        DRBO_Settings.setAppPIN(pin);
        DRBO_Settings.setHasPINBeenSet(getActivity(), true);
        Util.post(new PINValidatedMessage());
    }

    /**
     * Empties all three fields, including ones hidden in the current mode, so no typed PIN
     * survives a failed attempt.
     */
    private void clearPINs() {
        // If something happen, reset PIN
        ((EditText)getView().findViewById(R.id.mhcore_app_existing_pin_entry_text)).setText("");
        ((EditText)getView().findViewById(R.id.mhcore_app_pin_entry_confirm_text)).setText("");
        ((EditText)getView().findViewById(R.id.mhcore_app_pin_entry_text)).setText("");
    }

    /**
     * Match is tested before length. For example, "1234" against "1235" reports a mismatch, while
     * "12" against "12" passes the match and fails the length check. It returns true only for
     * equal PINs of at least 4 characters, and the error path also clears the fields through
     * showErrorAlert.
     */
    private boolean isAppPINOk() {
        if(!getMainPinText().equals(getConfirmPinText())) {
            showErrorAlert("PIN and Confirm PIN do not match", "Set PIN Error");
        }
        else if(getMainPinText().length() < 4) {
            showErrorAlert("PIN must be at least 4 characters in length", "Set PIN Error");
        }
        else {
            return true;
        }
        return false;
    }

    private void checkSetAppPIN() {
        if(isAppPINOk()) {
            setAppPIN();
        }
    }

    /**
     * Clears the fields before showing the alert. Because the dialog is not cancelable, only the
     * OK button dismisses it. It needs an attached activity for the builder.
     */
    private void showErrorAlert(final String message, final String title)
    {
        clearPINs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message)
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog errorAlert = builder.create();
        errorAlert.show();
    }

    /**
     * Called from the executor thread, so the UI work is posted to the main looper, since views
     * may only be changed there. On failure it re-enables the entry field and button that
     * checkAppLogin disabled and restores the "Verify PIN" label.
     */
    private void checkAppLoginCallbackFinished(final boolean wasSuccess)
    {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                if (wasSuccess)
                {
                    clearPINs();
                    Util.post(new PINValidatedMessage());
                }
                else
                {
                    // show alert
                    if(isSetPIN())
                    {
                        showErrorAlert("PIN and Confirm PIN do not match", "PIN Invalid");
                    }
                    else {
                        showErrorAlert("PIN not valid", "PIN Invalid");
                    }

                    // re-enable the entry field and button
                    ((EditText)getView().findViewById(R.id.mhcore_app_pin_entry_text)).setEnabled(true);
                    ((Button)getView().findViewById(R.id.mhcore_app_pin_check_pin_button)).setText("Verify PIN");
                    ((Button)getView().findViewById(R.id.mhcore_app_pin_check_pin_button)).setEnabled(true);
                }
            }
        });
    }

    private void checkAppLoginCallback(final String pinText) {

        // Each check builds its own single-thread pool; hashing and key testing therefore run off
        // the main thread after a 1 ms delay.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                String hashedPin = DRBO_Settings.hashPIN(pinText);
                boolean isKey = DatabaseUtil.isKey(hashedPin);
                // if successful, set app pin and open databases
                if (isKey)
                {
                    // The databases are opened with the hash before the plain PIN is stored, and
                    // DatabaseUtil.clearPIN is called last, all before success is reported.
                    DatabaseUtil.openDatabases(hashedPin);
                    DRBO_Settings.setAppPIN(pinText);
                    DatabaseUtil.clearPIN();
                }
                // report the result on the main thread
                checkAppLoginCallbackFinished(isKey);
            }
        }, 1, TimeUnit.MILLISECONDS);
        // The scheduled check still runs; the pool's thread then ends.
        executor.shutdown();
    }

    /**
     * Finishing must happen on the main looper because the caller runs on the rekey executor
     * thread; finishing returns the user to whatever screen launched the change.
     */
    private void checkChangePinFinished()
    {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {

                // return to settings
                getActivity().finish();
            }
        });
    }

    /**
     * Validation runs 400 ms later on the main looper, after hideCurrentEditText; the fields are
     * read at that later time, not at click time.
     */
    private void checkChangePin()
    {
        hideCurrentEditText(getActivity());
        new Handler(Looper.getMainLooper())
        .postDelayed(new Runnable() {
            public void run() {
                checkChangePinCallback();
            }
        }, 400);
    }

    private void checkChangePinCallback()
    {
        // Trimmed as setting and unlocking trim, so the stored PIN and the key match what unlock reads.
        String existingPin = getExistingPinText();
        // Captured into a final local before the fields are cleared below, so the background rekey
        // still sees the new PIN.
        final String newPin = getMainPinText();

        // The trimmed input is compared as plain text with the stored PIN from
        // DRBO_Settings.getAppPIN, not through a hash.
        if (!existingPin.equals(DRBO_Settings.getAppPIN()))
        {
            showErrorAlert("Existing PIN does not match", "PIN Invalid");
            clearPINs();
            return;
        }

        // Validates the new PIN and its confirmation with the same rules as first-time setup.
        if (!isAppPINOk())
        {
            clearPINs();
            return;
        }

        ((EditText)getView().findViewById(R.id.mhcore_app_existing_pin_entry_text)).setEnabled(false);
        ((EditText)getView().findViewById(R.id.mhcore_app_pin_entry_confirm_text)).setEnabled(false);

        ((EditText)getView().findViewById(R.id.mhcore_app_pin_entry_text)).setText("");
        ((EditText)getView().findViewById(R.id.mhcore_app_pin_entry_confirm_text)).setText("");
        ((EditText)getView().findViewById(R.id.mhcore_app_existing_pin_entry_text)).setText("");
        ((EditText)getView().findViewById(R.id.mhcore_app_pin_entry_text)).setText("");
        ((EditText)getView().findViewById(R.id.mhcore_app_pin_entry_text)).setEnabled(false);
        ((Button)getView().findViewById(R.id.mhcore_app_pin_check_pin_button)).setText("Changing PIN...");
        ((Button)getView().findViewById(R.id.mhcore_app_pin_check_pin_button)).setEnabled(false);

        // The rekey runs off the main thread with the new PIN's hash, and the PIN is stored only
        // after rekey returns. No path re-enables the disabled fields here, because success ends
        // in finishing the activity.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        executor.schedule(new Runnable() {

            @Override
            public void run() {

                DRBO_Settings.setShouldFixPIN(true);
                String pinHash = DRBO_Settings.hashPIN(newPin);
                DatabaseUtil.rekey(pinHash);
                DRBO_Settings.setAppPIN(newPin);
                checkChangePinFinished();
            }
        }, 1, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    /**
     * The PIN is read before the field is cleared. Disabling the entry and the button blocks a
     * second check until checkAppLoginCallbackFinished re-enables them on failure.
     */
    private void checkAppLogin()
    {
        // check pin
        final String pinText = getMainPinText();

        // Reset the edit text
        ((EditText)getView().findViewById(R.id.mhcore_app_pin_entry_text)).setText("");
        ((EditText)getView().findViewById(R.id.mhcore_app_pin_entry_text)).setEnabled(false);
        ((Button)getView().findViewById(R.id.mhcore_app_pin_check_pin_button)).setText("Verifying PIN...");
        ((Button)getView().findViewById(R.id.mhcore_app_pin_check_pin_button)).setEnabled(false);

        checkAppLoginCallback(pinText);
    }

    /**
     * All three fields are masked with PasswordTransformationMethod and given Typeface.DEFAULT,
     * whether or not they are visible in the current mode.
     */
    private void attachListeners(final View result) {

        ((EditText)result.findViewById(R.id.mhcore_app_existing_pin_entry_text)).setTypeface(Typeface.DEFAULT);
        ((EditText)result.findViewById(R.id.mhcore_app_existing_pin_entry_text)).setTransformationMethod(new PasswordTransformationMethod());

        ((EditText)result.findViewById(R.id.mhcore_app_pin_entry_confirm_text)).setTypeface(Typeface.DEFAULT);
        ((EditText)result.findViewById(R.id.mhcore_app_pin_entry_confirm_text)).setTransformationMethod(new PasswordTransformationMethod());

        ((EditText)result.findViewById(R.id.mhcore_app_pin_entry_text)).setTypeface(Typeface.DEFAULT);
        ((EditText)result.findViewById(R.id.mhcore_app_pin_entry_text)).setTransformationMethod(new PasswordTransformationMethod());

        ((Button)result.findViewById(R.id.mhcore_app_pin_check_pin_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change mode takes precedence, so a change screen always runs the change flow
                // whether or not a PIN has been set.
                if(isChangePIN())
                {
                    checkChangePin();
                }
                else if (!isSetPIN()) {
                    checkAppLogin();
                }
                else {
                    // Setup only saves the PIN when isAppPINOk passes; otherwise the alert has
                    // already been shown and the fields cleared.
                    checkSetAppPIN();
                }
            }
        });
    }

}
