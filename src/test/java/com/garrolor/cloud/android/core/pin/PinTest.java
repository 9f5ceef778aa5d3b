/*
 * Tests the PIN through the app's real screens. The PIN set at sign-in keys the local database,
 * and the lock screen opens the databases only with the right PIN. The main screen locks after a
 * delay in the background, the PIN can be changed on three different screens, and log off wipes
 * the account. lockedStart closes the databases and relaunches the startup screen, so the next
 * screen is the PIN screen. enterPin and changePin type into the fields and wait until the screen
 * finishes or a dialog appears.
 */
package com.garrolor.cloud.android.core.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.AppTestBase;
import com.garrolor.cloud.android.business.backgroundservices.SyncService;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.util.Config;
import com.garrolor.cloud.android.core.AppStartupActivity;
import com.garrolor.cloud.android.core.PatientListingActivity;
import com.garrolor.cloud.android.registration.LoginOrCreateAccountActivity;
import com.garrolor.cloud.android.settings.PINSettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Date;

/** The PIN: set, unlock, automatic lock, change, and log off, through the app's screens. */
public class PinTest extends AppTestBase {

    @Test
    public void setPinThenUnlockAtNextStartRefusingAWrongPin() throws Exception {
        signedIn("pat@example.com");
        assertTrue(DRBO_Settings.hasPINBeenSet());
        // The database is keyed with the PIN's hash, so the default key no longer opens it.
        assertTrue(DatabaseUtil.isKey(DRBO_Settings.hashPIN("1234")));
        assertFalse(DatabaseUtil.isKey(DatabaseUtil.DEFAULT_KEY));

        AppPINActivity pin = lockedStart();
        // A wrong PIN shows the error dialog and leaves the databases closed.
        assertFalse(enterPin(pin, "9999"));
        assertEquals("PIN not valid", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(DatabaseUtil.isDatabaseOpen());
        assertTrue(enterPin(pin, "1234"));
        nextOf(pin, PatientListingActivity.class);
    }

    @Test
    public void locksAfterTheDelayInTheBackground() throws Exception {
        signedIn("pat@example.com");
        ActivityController<PatientListingActivity> main = launch(PatientListingActivity.class, null);

        // A short pause and resume keeps the databases open and starts no activity.
        main.pause();
        main.resume();
        idle();
        assertTrue(DatabaseUtil.isDatabaseOpen());
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        main.pause();
        // Backdates the moment the app went to the background by one second more than the lock
        // delay; with a 300 s delay it is set 301 s in the past.
        PinManager.lastBackground = new Date(System.currentTimeMillis() - (Config.secondDelayToLock() + 1) * 1000L);
        main.resume();
        idle();
        assertFalse(DatabaseUtil.isDatabaseOpen());
        // Resuming past the delay closes the databases and starts the PIN screen, and the old PIN
        // still unlocks.
        assertTrue(enterPin(nextOf(main.get(), AppPINActivity.class), "1234"));
    }

    @Test
    public void changePinOnTheChangeScreensThenUnlockWithTheNewOne() throws Exception {
        Activity main = signedIn("pat@example.com");
        // The item is found in a freshly built options menu by its title and handed to the
        // activity as if tapped.
        main.onOptionsItemSelected(menuItem(main, "Change PIN"));
        // The new PIN is typed with spaces around it; the next change passes "5678" as the
        // existing PIN, so it must have been stored trimmed.
        changePin(nextOf(main, ChangePINActivity.class), "1234", " 5678 ");
        // The same change through AppPINActivity's change mode.
        changePin(launch(AppPINActivity.class, AppPINActivity.getIntentToChangePin(RuntimeEnvironment.getApplication())).get(), "5678", "2468");
        // After a change, the PIN fields are no longer shown in clear text.
        assertFalse(PinManager.isPINVisible());

        AppPINActivity pin = lockedStart();
        assertFalse(enterPin(pin, "5678"));
        assertTrue(enterPin(pin, "2468"));
    }

    @Test
    public void changePinOnThePinSettingsScreenThenUnlockWithTheNewOne() throws Exception {
        signedIn("pat@example.com");
        PINSettingsActivity settings = launch(PINSettingsActivity.class, PINSettingsActivity.getIntentToStartActivity(RuntimeEnvironment.getApplication())).get();
        // The settings screen takes the current PIN and then the new PIN twice, each entry
        // confirmed with its single menu item.
        for (String entry : new String[] {"1234", "4321", "4321"}) {
            type(settings, R.id.drc_app_pin_text, entry);
            shadowOf(settings).clickMenuItem(R.id.drc_menu_single_item_menu);
        }
        assertTrue(settings.isFinishing());
        assertEquals("4321", DRBO_Settings.getAppPIN());

        AppPINActivity pin = lockedStart();
        assertFalse(enterPin(pin, "1234"));
        assertTrue(enterPin(pin, "4321"));
    }

    @Test
    public void logOffWipesTheAccountAndRestartsAtLoginOrCreate() throws Exception {
        signedIn("pat@example.com");
        AppPINActivity pin = lockedStart();
        // Log off asks for confirmation in a dialog fragment, which is looked up by its tag.
        shadowOf(pin).clickMenuItem(R.id.drc_menu_logoff);
        idle();
        DialogFragment confirm = (DialogFragment) pin.getSupportFragmentManager().findFragmentByTag("fragment_logoff");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Log off clears the login, the PIN and the unpacked database, stops the sync service, and
        // routes startup to the login-or-create screen.
        assertFalse(DRBO_Settings.hasLoggedInAccount(pin));
        assertFalse(DRBO_Settings.hasPINBeenSet());
        assertFalse(DatabaseUtil.isLocalDatabaseUnpacked());
        assertEquals(SyncService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        nextOf(nextOf(pin, AppStartupActivity.class), LoginOrCreateAccountActivity.class);
    }

    // ------------------------------------------------------------------ screen helpers

    /** The next start of the app, with the databases closed: the PIN screen. */
    private static AppPINActivity lockedStart() {
        DatabaseUtil.closeDatabases();
        return nextOf(launch(AppStartupActivity.class, null).get(), AppPINActivity.class);
    }

    /** Enters the PIN on the lock screen; true once it opened the databases, false once refused. */
    private static boolean enterPin(AppPINActivity pin, String text) {
        // Clears earlier dialogs so that one left from a previous attempt cannot end the wait
        // below.
        ShadowAlertDialog.reset();
        type(pin, R.id.mhcore_app_pin_entry_text, text);
        click(pin, R.id.mhcore_app_pin_check_pin_button);
        waitFor("PIN checked", () -> pin.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        // A refused PIN leaves the activity running with an error dialog, and only an accepted PIN
        // both finishes it and opens the databases.
        return pin.isFinishing() && DatabaseUtil.isDatabaseOpen();
    }

    private static void changePin(Activity screen, String existing, String newPin) {
        type(screen, R.id.mhcore_app_existing_pin_entry_text, existing);
        type(screen, R.id.mhcore_app_pin_entry_text, newPin);
        type(screen, R.id.mhcore_app_pin_entry_confirm_text, newPin);
        click(screen, R.id.mhcore_app_pin_check_pin_button);
        // Runs delayed work the change screen posts before the wait for it to finish begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor("PIN changed", screen::isFinishing);
    }

    private static MenuItem menuItem(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the String with the CharSequence title by its characters.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
