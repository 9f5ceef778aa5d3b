/*
 * Drives PatientListingActivity on a tablet-sized screen: startup routing, location updates after
 * a sync, the sort, hospital and status filters, the view toggle, the list's long-press actions,
 * the options menus and feedback. Most tests have a second group member sync records up to the
 * test server, run the sync service the app started, then press Sync Now so the screen reloads
 * what came down. rows() then reads the patient names in list order. Dialog picks go by list
 * index, so reordering a menu's entries changes which option a test selects.
 */
package com.garrolor.cloud.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.LocationManager;
import android.widget.EditText;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.GarroLorApplication;
import com.garrolor.cloud.android.business.bo.DRBO_Credentials;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DRBO_Sync;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** The main screen's jobs: the census and its views, the list's actions, options and feedback. */
@Config(qualifiers = "w1024dp-h768dp")
public class CensusListTest extends CensusTestBase {

    @Test
    public void startupOpensTheMainScreenWhileUnlocked() throws Exception {
        signedIn("ann@example.com");
        AppStartupActivity start = launch(AppStartupActivity.class, null).get();
        // Signed in and unlocked, startup goes straight to the census rather than to the PIN or
        // login screens.
        nextOf(start, PatientListingActivity.class);
    }

    @Test
    public void locationUpdatesStartAfterASync() throws Exception {
        // The permission is granted before the sync, so the app is allowed to request location
        // updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        oneSyncedPatient();
        LocationManager manager = GarroLorApplication.getLocationManager();
        // After a sync the app's own listener is among the manager's registered listeners.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(GarroLorApplication.getLocationListener()));
    }

    @Test
    public void censusWithSortHospitalFilterFilterAndViews() throws Exception {
        PatientListingActivity screen = paidSignedIn("ann@example.com");
        member("bob@example.com", "ann@example.com");
        // Fresh guids on every run keep these records apart from any other records on the test
        // server.
        String north = guid(), carl = guid(), zed = guid();
        // One stay is at the group's custom hospital in room 12 and the other has no hospital at
        // all.
        syncUp("bob@example.com", hospital(north, "North General"),
                patient(carl, "Carl", "Doe"), hospitalization(guid(), carl, "12", north),
                patient(zed, "Zed", "Ames"), hospitalization(guid(), zed, "3", null));
        // runSyncService runs the sync the app queued at startup; Sync Now then brings the
        // member's records down and reloads the list.
        runSyncService();
        syncNow(screen);
        assertEquals("Current Patients (2)", screen.getTitle().toString());

        menu(screen, R.id.drc_menu_listing_sort);
        // Sort option 1 orders by last name, which puts Ames before Doe.
        choose(1);
        assertEquals("Ames, Zed;Doe, Carl;", rows(screen));
        menu(screen, R.id.drc_menu_listing_sort);
        // Sort option 2 gives the opposite order for these two stays.
        choose(2);
        assertEquals("Doe, Carl;Ames, Zed;", rows(screen));

        menu(screen, R.id.drc_menu_listing_hospital_filter);
        // The hospital filter offers the group's custom hospital first; picking it leaves only the
        // stay at that hospital.
        assertEquals("North General", dialog().getListView().getAdapter().getItem(0).toString());
        choose(0);
        assertEquals("Doe, Carl;", rows(screen));
        // The filtered hospital deleted on the server: its id matches no hospital any more.
        syncUp("bob@example.com", hospital(north, "North General").put("deleted", true));
        syncNow(screen);
        // The list falls back to every stay instead of an empty list that matches nothing.
        assertEquals("Doe, Carl;Ames, Zed;", rows(screen));

        menu(screen, R.id.drc_menu_listing_filter);
        // Entry 3 of the filter menu is the snoozed view; its title carries the count, which is 0
        // here.
        choose(3);
        assertEquals("Snoozed (0)", screen.getTitle().toString());
        assertEquals("", rows(screen));

        // The toggle switches to pending sign-offs, and toggling again restores the title of the
        // filter chosen before.
        menu(screen, R.id.drc_menu_listing_view_toggle);
        assertEquals("Pending Sign-offs", screen.getTitle().toString());
        menu(screen, R.id.drc_menu_listing_view_toggle);
        assertEquals("Snoozed (0)", screen.getTitle().toString());
    }

    @Test
    public void censusUnderADecimalCommaLocale() throws Exception {
        Locale before = Locale.getDefault();
        // Numbers and dates pass through formatting and parsing during the sync, so the whole
        // one-patient flow runs under a decimal-comma locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("Doe, Carl;", rows(oneSyncedPatient()));
        } finally {
            // Restored in finally so that later tests in the same JVM do not run under the German
            // locale.
            Locale.setDefault(before);
        }
    }

    @Test
    public void pendingSignoffsViewListsTheSignoffsTheServerSent() throws Exception {
        PatientListingActivity screen = paidSignedIn("ann@example.com");
        member("bob@example.com", "ann@example.com");
        String carl = guid(), stay = guid();
        // A round by the member that asks this account for a sign-off that is not done yet;
        // roundDate is in seconds, like the other uploaded timestamps.
        JSONObject round = new JSONObject().put("type", "round").put("clientGuid", guid())
                .put("physicianGuid", server.accountGuid("bob@example.com")).put("roundDate", System.currentTimeMillis() / 1000.0)
                .put("hospitalizationClientGuid", stay).put("status", 20).put("isActive", true)
                .put("signoffRequired", true).put("signoffPhysicianGuid", server.accountGuid("ann@example.com"))
                .put("signoffStatus", 0).put("signoffDone", false);
        syncUp("bob@example.com", patient(carl, "Carl", "Doe"), hospitalization(stay, carl, "12", null), round);
        runSyncService();
        syncNow(screen);

        menu(screen, R.id.drc_menu_listing_view_toggle);
        assertEquals("Pending Sign-offs", screen.getTitle().toString());
        // The stay is listed under Pending Sign-offs only because of that open round.
        assertEquals("Doe, Carl;", rows(screen));
    }

    @Test
    public void snoozeAndHideFromTheListsActionMode() throws Exception {
        PatientListingActivity screen = oneSyncedPatient();
        // Snoozing removes the stay from the default view at once.
        action(screen, 1, R.id.drc_action_bar_hospitalization_snooze);
        assertEquals("", rows(screen));

        // A snoozed hospitalization stays out of the default view when a change to it comes down.
        syncUp("bob@example.com", hospitalization(hospitalizationGuid, patientGuid, "14", null));
        syncNow(screen);
        assertEquals("", rows(screen));
        menu(screen, R.id.drc_menu_listing_filter);
        choose(3);
        assertEquals("Doe, Carl;", rows(screen));

        // The snooze action is applied again from the snoozed view, and entry 5 of the filter menu
        // is chosen before hiding. Entry 4 is the view that still lists the hidden stay.
        action(screen, 1, R.id.drc_action_bar_hospitalization_snooze);
        menu(screen, R.id.drc_menu_listing_filter);
        choose(5);
        action(screen, 1, R.id.drc_action_bar_hospitalization_hide);
        assertEquals("", rows(screen));
        menu(screen, R.id.drc_menu_listing_filter);
        choose(4);
        assertEquals("Doe, Carl;", rows(screen));
    }

    @Test
    public void assignProvidersLoadedFromTheServer() throws Exception {
        PatientListingActivity screen = oneSyncedPatient();
        // A device that has no providers stored yet offers to download them.
        DRBO_Credentials.wipeCredentials();
        action(screen, 1, R.id.drc_action_bar_hospitalization_assign);
        assertEquals("Missing Providers", dialogTitle());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("assign dialog", () -> "Assign Providers".equals(dialogTitle()));
        // The download brings in both group accounts as providers.
        assertEquals(2, DRBO_Credentials.getAllPhysicians().size());
        // A reset answer that carries only a code and no account data must leave the stored
        // providers alone.
        DRBO_Sync.resetAccounts(new JSONObject().put("code", "S"));
        assertEquals("an answer without data keeps the providers", 2, DRBO_Credentials.getAllPhysicians().size());

        // The order of the two providers in the dialog is not fixed, so the member's index is
        // found from the label.
        int bob = dialog().getListView().getAdapter().getItem(0).toString().startsWith("Bob") ? 0 : 1;
        choose(bob);
        waitForSync();
        // Once the sync has finished, the server's copy of the stay lists the member as its
        // assigned physician.
        assertTrue(!DRBO_Sync.needsSync());
        JSONObject stored = server.records(server.groupGuid("ann@example.com"), "hospitalization").get(0);
        assertEquals(server.accountGuid("bob@example.com"), stored.getJSONArray("assignedPhysicians").getString(0));
        // The stay was uploaded without a hospital, so hospitalGuid must be absent rather than
        // present with an empty value.
        assertTrue("a stay with no hospital keeps none", !stored.has("hospitalGuid"));
    }

    @Test
    public void closeOutFromTheList() throws Exception {
        PatientListingActivity screen = oneSyncedPatient();
        action(screen, 1, R.id.drc_action_bar_hospitalization_closeout);
        // Close-out asks for confirmation first; after that, the stay leaves the list at once.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", rows(screen));
        waitForSync();
        assertTrue(!DRBO_Sync.needsSync());
        // The closed flag reaches the server only through the sync that follows.
        assertTrue(server.records(server.groupGuid("ann@example.com"), "hospitalization").get(0).getBoolean("isClosed"));
    }

    @Test
    public void appOptionsAndPreferredModifiers() throws Exception {
        PatientListingActivity screen = (PatientListingActivity) signedIn("ann@example.com");
        menu(screen, R.id.drc_menu_listing_app_options);
        // Entry 1 of the app options turns on the setting that shows future dates.
        choose(1);
        assertTrue(DRBO_Settings.showFutureDates());

        menu(screen, R.id.drc_menu_listing_prefered_modifiers);
        // The label is read before the pick so the stored preferred group can be compared with
        // what the dialog offered.
        String group = dialog().getListView().getAdapter().getItem(0).toString();
        choose(0);
        assertEquals(group, DRBO_RefData.getCPTModifiersGroupFavorites().get(0).getGroupName());
    }

    @Test
    public void sendFeedback() throws Exception {
        PatientListingActivity screen = (PatientListingActivity) signedIn("ann@example.com");
        menu(screen, R.id.drc_menu_listing_send_feedback);
        AlertDialog prompt = dialog();
        ((EditText) find(prompt.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Please add dark mode");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("feedback sent", () -> "Feedback Sent".equals(dialogTitle()));
        // The test server keeps the feedback it received, and the first entry must be the typed
        // text.
        assertEquals("Please add dark mode", server.feedback().get(0));
    }
}
