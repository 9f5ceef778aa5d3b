/*
 * Extends AppTestBase with helpers that play the platform's part and the user's. It starts any
 * services the application asked for before each test, advances the main looper's clock, builds
 * the options menu as the framework would and picks items from it, finds dialog fragments, taps
 * list rows and waits for the first sync. newHospitalization commits a new patient with a
 * hospitalization marked for sync and opens it.
 */
package com.garrolor.cloud.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garrolor.cloud.android.business.backgroundservices.SyncService;
import com.garrolor.cloud.android.business.bo.DRBO_Patients;
import com.garrolor.cloud.android.business.bo.DRBO_Sync;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Helpers for the media, search, settings and push tests: the platform's part (starting the
 * services the app asked for, letting delayed work run, menus and dialogs as a user taps them),
 * paid sign-in and a hospitalization added as the app adds one offline.
 */
public abstract class CloudFeaturesTestBase extends AppTestBase {

    /**
     * One day in milliseconds, 86,400,000; the L keeps arithmetic in long when tests multiply it.
     */
    protected static final long DAY = 24L * 3600 * 1000;

    /** Starts the background services the application asked for at its start, as the system does. */
    @Before
    public void startRequestedServices() {
        Intent intent;
        // Drains every started-service intent, so each requested service is created once per test.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // startCommand(0, 1) delivers the intent with no flags and start id 1, as for a
                // service's first start.
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper's delayed work of the next ms run. */
    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The visible options-menu item whose title starts with that one, or null. */
    protected static MenuItem menuItem(Activity activity, String title) {
        // A fresh menu is built on each call and filled and prepared by the activity's own
        // callbacks, so items hidden in onPrepareOptionsMenu are skipped below.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A prefix match: 'Sync' finds an item titled 'Sync Now' when it is the first visible
            // item that starts with it.
            if (item.isVisible() && item.getTitle().toString().startsWith(title)) {
                return item;
            }
        }
        return null;
    }

    /** Picks the options-menu item with that title; screens started before it are not followed. */
    protected static void choose(Activity activity, String title) {
        // The empty loop consumes every intent queued so far, so a later nextOf on this activity
        // sees only what the chosen item starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the screens (and permission requests) the activity started earlier
        }
        MenuItem item = menuItem(activity, title);
        assertNotNull("no menu item " + title, item);
        // Called directly, as the framework would call it on a tap; its return value is ignored.
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** The alert of the dialog fragment shown under that tag. */
    protected static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Idles first because fragment transactions are committed asynchronously on the main
        // looper, so a dialog shown just before might not be findable yet.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /** A patient and hospitalization committed as the app commits a new one offline, opened. */
    protected static HospitalizationInformationActivity newHospitalization(String lastName) {
        DRDTO_Patient p = new DRDTO_Patient();
        p.setFirstName("Pat");
        p.setLastName(lastName);
        p.setBirthDate(TimeController.getMidnightDate());
        p.setNew(true);
        p.setNeedsSync(true);
        p.setHospitalization(new DRDTO_Hospitalization());
        p.getHospitalization().setHospitalizationDate(TimeController.getMidnightDate());
        p.getHospitalization().setMine(true);
        p.getHospitalization().setNew(true);
        p.getHospitalization().setNeedsSync(true);
        // The hospitalization id passed to the screen is read after this commit.
        DRBO_Patients.commitPatient(p);
        return launch(HospitalizationInformationActivity.class, HospitalizationInformationActivity.getIntentToViewActivity(
                RuntimeEnvironment.getApplication(), p.getHospitalization().getHospitalizationId(), true)).get();
    }

    /** Taps a row of a list, as a user does. */
    protected static void tap(ListView list, int position) {
        // getView with a null convertView builds a fresh row, which performItemClick passes to the
        // list's listener together with the adapter's id for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The main screen's first sync, started on opening it, has finished and been reported. */
    protected static void firstSyncDone() {
        // Both conditions are needed: the last sync date can already be set while the sync call is
        // still running.
        waitFor("first sync", () -> DRBO_Sync.getLastSyncDate() != null && !SyncService.getService().isCallInProgress());
        idle();
    }
}
