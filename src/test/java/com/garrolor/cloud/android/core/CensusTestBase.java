/*
 * Shared setup for the census and sync tests. It builds records in the JSON shape the app uploads,
 * registers and approves a second group member, and has that member sync up through sync.ashx on
 * the test server. It also runs the SyncService start the app queued, waits for a sync to end, and
 * drives PatientListingActivity's menu, its long-press action mode and the latest dialog.
 * oneSyncedPatient runs these in the order they depend on and keeps the created guids in
 * patientGuid and hospitalizationGuid for later changes.
 */
package com.garrolor.cloud.android.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.AppTestBase;
import com.garrolor.cloud.android.business.backgroundservices.SyncService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;
import java.util.function.Predicate;

/**
 * Helpers for the main screen and sync tests: a second member of the group syncing records up
 * the way the app does, the sync service the app starts, and the screen's menu and dialogs.
 */
public abstract class CensusTestBase extends AppTestBase {


    /** Runs the sync service the application asked for at its start. */
    protected static void runSyncService() {
        // Drains the recorded service starts up to the first one for SyncService, and every start
        // taken along the way is discarded, so a second call needs a second start.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                // Robolectric only records the start, so the service is built and given one start
                // command here.
                Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError("the app did not start its sync service");
    }

    /** A verified account that joined the owner's group and was approved. */
    protected void member(String email, String ownerEmail) throws Exception {
        // The member's password is the one syncUp logs in with.
        JSONObject user = new JSONObject().put("firstName", "Bob").put("lastName", "Member")
                .put("username", email).put("password", "secret2");
        // Register, verify, ask to join the owner's group by its id, then approve, which leaves
        // the member with an approved membership.
        post("register.ashx", new JSONObject().put("action", "register").put("userInfo", user));
        server.verifyAccount(email);
        post("register.ashx", new JSONObject().put("action", "joinGroup").put("userInfo", user)
                .put("groupData", new JSONObject().put("groupId", server.groupGuid(ownerEmail))));
        server.approveMembership(email);
    }

    /** The member's device syncing records up, in the names the app uploads. */
    protected JSONObject syncUp(String email, JSONObject... records) throws Exception {
        JSONObject user = new JSONObject().put("username", email).put("password", "secret2");
        // Every call logs in as a fresh install and sends the records in a single login request,
        // the way a new device syncs up.
        return post("sync.ashx", new JSONObject().put("action", "login").put("userInfo", user)
                .put("freshInstall", true).put("data", new JSONArray(records)));
    }

    protected static JSONObject patient(String guid, String first, String last) throws Exception {
        // deleted false marks the record as live.
        return new JSONObject().put("type", "patient").put("clientGuid", guid).put("firstName", first)
                .put("lastName", last).put("dateOfBirth", 0).put("deleted", false);
    }

    /** Admitted two days ago, at the hospital (null: none). */
    protected static JSONObject hospitalization(String guid, String patientGuid, String room, String hospitalGuid) throws Exception {
        // Timestamps are seconds as a double; 2 * 86400 s is two days, so a clock at 1,000,000 s
        // gives 827,200. org.json's put drops the key for a null value, so a stay with no hospital
        // has no hospitalGuid field at all.
        return new JSONObject().put("type", "hospitalization").put("clientGuid", guid).put("patientClientGuid", patientGuid)
                .put("roomNumber", room).put("hospitalizationDate", System.currentTimeMillis() / 1000.0 - 2 * 86400)
                .put("status", 0).put("isClosed", false).put("deleted", false).put("hospitalGuid", hospitalGuid);
    }

    /** A hospital of the group's own, as the app uploads one. */
    protected static JSONObject hospital(String guid, String name) throws Exception {
        // isCustom true makes it one of the group's own hospitals instead of a reference-data
        // hospital.
        return new JSONObject().put("type", "hospital").put("clientGuid", guid).put("name", name)
                .put("city", "Springfield").put("state", "IL").put("isCustom", true).put("deleted", false);
    }

    /** Ann (paid) on the main screen, with one patient Bob of her group synced up and down. */
    protected PatientListingActivity oneSyncedPatient() throws Exception {
        PatientListingActivity screen = paidSignedIn("ann@example.com");
        member("bob@example.com", "ann@example.com");
        // Kept in fields so that a test can send a later change to the same patient and stay.
        patientGuid = guid();
        hospitalizationGuid = guid();
        syncUp("bob@example.com", patient(patientGuid, "Carl", "Doe"), hospitalization(hospitalizationGuid, patientGuid, "12", null));
        runSyncService();
        syncNow(screen);
        return screen;
    }

    protected String patientGuid;
    protected String hospitalizationGuid;

    protected static String guid() {
        return UUID.randomUUID().toString();
    }

    protected static void menu(PatientListingActivity screen, int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        // Idling runs the work the menu item posted to the main looper before the caller checks
        // the screen.
        idle();
    }

    /** Sync Now from the menu, waiting until the sync has finished and the list reloaded. */
    protected static void syncNow(PatientListingActivity screen) {
        menu(screen, R.id.drc_menu_listing_sync_now);
        waitForSync();
    }

    protected static void waitForSync() {
        // Polls the running service's flag; the idle after it lets the list reload that the sync
        // posts to the main thread.
        waitFor("sync", () -> !SyncService.getService().isCallInProgress());
        idle();
    }

    protected static ListView list(PatientListingActivity screen) {
        return screen.findViewById(R.id.drc_activity_hospitalizations);
    }

    /** Names shown on the list's rows (hospital headers and patients). */
    protected static String rows(PatientListingActivity screen) {
        ListView list = list(screen);
        StringBuilder out = new StringBuilder();
        // A hidden list or one without an adapter counts as empty, so an empty census reads as "".
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
            return "";
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through the adapter rather than read from visible children,
            // so rows off screen count too.
            View row = list.getAdapter().getView(i, null, list);
            View name = row.findViewById(R.id.drc_hospitalization_card_patient_name);
            // Only rows that contain the patient-name view are counted; any other row adds
            // nothing.
            if (name != null) {
                out.append(((android.widget.TextView) name).getText()).append(';');
            }
        }
        return out.toString();
    }

    /** Long-presses the list's row and picks the item of the action mode it starts. */
    protected static void action(PatientListingActivity screen, int row, int itemId) {
        ListView list = list(screen);
        // The long-press listener is called directly with a null view and id 0, so row is the
        // adapter position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        idle();
        // The action-mode buttons are found in the window's views by their menu item id, since the
        // action mode's menu is not reachable from the activity.
        View item = find(screen.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView
                && ((ActionMenuItemView) v).getItemData().getItemId() == itemId);
        item.performClick();
        idle();
    }

    protected static View find(View root, Predicate<View> which) {
        // Depth-first search in pre-order: the root comes before its children, and the first match
        // wins. The result is null when nothing matches.
        if (which.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static AlertDialog dialog() {
        // Idling first lets a dialog that was posted but not yet shown become the latest one.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    protected static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one is not an AlertDialog.
        return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : null;
    }

    /** Picks the item of the latest list dialog and presses its positive button. */
    protected static void choose(int item) {
        AlertDialog dialog = dialog();
        // Selecting the item alone leaves the choice unconfirmed; the positive button applies it.
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
