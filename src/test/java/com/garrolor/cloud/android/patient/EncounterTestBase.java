/*
 * Base for encounter-screen tests that builds data and drives the UI as a user would. It stores a
 * patient with one hospitalization through DRBO_Patients and opens
 * HospitalizationInformationActivity on it. It reads lists by walking each row's visible TextViews
 * into one " | "-joined string, and finds rows by that text before tapping, long-pressing or using
 * action-mode items. Dialog helpers look up a DialogFragment by tag before clicking its
 * AlertDialog buttons or list rows. The code-selector helpers must run in order: openCodes, then
 * searchAndPick, then closeCodes, which hands the selector's result back to the screen. syncNow
 * starts SyncService once per test instance and counts finished syncs through a bus subscriber.
 */
package com.garrolor.cloud.android.patient;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.AppTestBase;
import com.garrolor.cloud.android.business.backgroundservices.SyncService;
import com.garrolor.cloud.android.business.bo.DRBO_Patients;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_CPTModifier;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.otto.PerformSyncMessage;
import com.garrolor.cloud.android.business.otto.SyncFinishedMessage;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.patient.coding.CodeSelectorActivity;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the encounter screens: a signed-in account with one hospitalization added as the
 * add-patient screen stores it offline, the sync service running as on a device, and taps on
 * lists, dialogs and action modes.
 */
public abstract class EncounterTestBase extends AppTestBase {

    /**
     * Set on the first syncNow, so the service is built and the watcher registered only once per
     * test instance.
     */
    private boolean syncServiceStarted = false;
    /**
     * Shared by syncNow and syncsFinished; its count only grows, so callers compare it against a
     * value taken before a sync.
     */
    private final SyncWatcher syncs = new SyncWatcher();

    /** Counts the syncs that finish (the bus sees only a class's own subscriber methods). */
    public static class SyncWatcher {
        /**
         * Never reset, so it counts every sync finished since registration, including syncs the
         * screen starts by itself.
         */
        int finished = 0;

        @Subscribe
        public void onSyncFinished(SyncFinishedMessage message) {
            finished++;
        }
    }

    /** Signs in and stores a new patient with one hospitalization, as the add form does offline. */
    protected int newHospitalization(String email) throws Exception {
        signedIn(email);
        return addHospitalization("Doe");
    }

    /**
     * As newHospitalization, for an account paid before it logs in: the app keeps a sync's data
     * only when the subscription it held before that sync was valid.
     */
    protected int newPaidHospitalization(String email) throws Exception {
        paidSignedIn(email);
        return addHospitalization("Doe");
    }

    /**
     * Builds the DTO marked new and needing sync, with the hospitalization flagged mine and new,
     * and with both dates at TimeController.now(), then commits it.
     */
    protected static int addHospitalization(String lastName) {
        DRDTO_Patient patient = new DRDTO_Patient();
        patient.setFirstName("Jane");
        patient.setLastName(lastName);
        patient.setBirthDate(TimeController.now());
        DRDTO_Hospitalization hospitalization = new DRDTO_Hospitalization();
        hospitalization.setHospitalizationDate(TimeController.now());
        hospitalization.setMine(true);
        hospitalization.setFlaggedNew(true);
        patient.setHospitalization(hospitalization);
        patient.setNew(true);
        patient.setNeedsSync(true);
        DRBO_Patients.commitPatient(patient);
        // The id is read only after commitPatient, since nothing above sets it.
        return hospitalization.getHospitalizationId();
    }

    /** Another verified account, an approved member of the owner's group. */
    protected void memberOf(String ownerEmail, String email) throws Exception {
        // Registers a second physician account, verifies it on the test server, asks to join the
        // owner's group by that group's guid and approves the request; the owner's account must
        // exist on the server first.
        JSONObject user = new JSONObject().put("firstName", "Bob").put("lastName", "Signer")
                .put("username", email).put("password", "secret1").put("isPhysician", true);
        post("register.ashx", new JSONObject().put("action", "register").put("userInfo", user));
        server.verifyAccount(email);
        post("register.ashx", new JSONObject().put("action", "joinGroup").put("userInfo", user)
                .put("groupData", new JSONObject().put("groupId", server.groupGuid(ownerEmail))));
        server.approveMembership(email);
    }

    /**
     * Uses the screen's own view intent for the id and returns the created activity instance.
     */
    protected HospitalizationInformationActivity open(int hospitalizationId) {
        return launch(HospitalizationInformationActivity.class, HospitalizationInformationActivity
                .getIntentToViewActivity(RuntimeEnvironment.getApplication(), hospitalizationId)).get();
    }

    /** Starts the app's sync service (a device starts it at launch) and runs one full sync. */
    protected void syncNow() {
        // First call only: creates the service, sends it one start command and registers the
        // watcher, so later calls just post a sync request.
        if (!syncServiceStarted) {
            Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
            Util.bus().register(syncs);
            syncServiceStarted = true;
        }
        // Snapshot taken before posting, so the wait ends on this sync and not an earlier one;
        // with 2 finished, it ends when the count reaches 3.
        int before = syncs.finished;
        Util.post(new PerformSyncMessage(false));
        waitFor("sync", () -> syncs.finished > before);
    }

    protected int syncsFinished() {
        return syncs.finished;
    }

    protected static void menu(Activity activity, int id) {
        // Each UI helper ends with idle() before returning, so the next step of a test starts
        // after the action's work.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected static void tab(AppCompatActivity activity, int index) {
        // Tests use index 0 for the encounter list, 1 for all encounters and 3 for notes; in the
        // code selector, 1 is the Search tab.
        activity.getSupportActionBar().setSelectedNavigationItem(index);
        idle();
    }

    // ------------------------------------------------------------------ lists

    protected static ListView encounterList(Activity activity) {
        return (ListView) activity.findViewById(R.id.drc_hospitalization_listing_view);
    }

    /** The texts of the list's rows, each row's texts joined with " | ". */
    protected static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Each row is built afresh from the adapter with no convertView, so rows off screen are
        // read too, and nothing depends on the ListView's layout.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            texts(row, text);
            out.add(text.toString());
        }
        return out;
    }

    /**
     * Depth first; a view that isn't visible prunes its whole subtree, and empty TextViews add
     * nothing, so a header with "CPT Codes" and "Add" reads "CPT Codes | Add".
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // The separator goes only between texts, never before the first one.
            out.append(out.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The position of the first row whose text contains the text. */
    protected static int rowWith(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        // A miss fails the test and prints every row text.
        throw new AssertionError("no row with \"" + text + "\" in " + rows);
    }

    protected static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The click carries the adapter's id for the position, as a real tap on the list would.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Taps a button inside a row of the list. */
    protected static void clickIn(ListView list, String rowText, int id) {
        int position = rowWith(list, rowText);
        // The button is clicked on a freshly built row, so this only works when getView sets the
        // button's click handler.
        list.getAdapter().getView(position, null, list).findViewById(id).performClick();
        idle();
    }

    protected static void longPressRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Calls the list's long-click listener directly, not through a touch event.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Taps an item of the action mode that is showing. */
    protected static void actionModeItem(Activity activity, int id) {
        // Searches the whole window's decor view by id; a missing item fails with a message
        // instead of a NullPointerException.
        View item = activity.getWindow().getDecorView().findViewById(id);
        assertNotNull("no action mode item", item);
        item.performClick();
        idle();
    }

    // ------------------------------------------------------------------ dialogs

    protected static Dialog dialog(FragmentActivity activity, String tag) {
        // Idles first so that a dialog fragment shown by the preceding tap is attached before it
        // is looked up by tag.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return fragment.getDialog();
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the alert dialog shown with the tag. */
    protected static void button(FragmentActivity activity, String tag, int which) {
        ((AlertDialog) dialog(activity, tag)).getButton(which).performClick();
        idle();
    }

    /** Picks a row of the alert dialog's list shown with the tag. */
    protected static void pick(FragmentActivity activity, String tag, int position) {
        // Taps on the dialog's own list, so the AlertDialog's item listener handles the pick.
        ListView list = ((AlertDialog) dialog(activity, tag)).getListView();
        tapRow(list, position);
    }

    // ------------------------------------------------------------------ code selector

    /** Opens the code selector from the CPT or ICD header, as a tap on the header does. */
    protected CodeSelectorActivity openCodes(HospitalizationInformationActivity screen, boolean cpt) {
        ListView list = encounterList(screen);
        // The header tap starts the selector for a result; peeking leaves that start recorded, so
        // closeCodes can take it later.
        tapRow(list, rowWith(list, cpt ? "CPT Codes" : "ICD Codes"));
        Intent intent = shadowOf(screen).peekNextStartedActivityForResult().intent;
        // The intent goes through a Parcel first, so its extras reach the selector as they would
        // on a device.
        return launch(CodeSelectorActivity.class, parcelled(intent)).get();
    }

    /** Searches the code selector (Search tab) and taps the rows of the codes given. */
    protected static void searchAndPick(CodeSelectorActivity codes, String term, String... picks) {
        tab(codes, 1);
        EditText search = (EditText) codes.findViewById(R.id.drc_search_codes);
        search.setText(term);
        // Runs the search as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        ListView found = (ListView) codes.findViewById(R.id.drc_list_view);
        for (String pick : picks) {
            // The " - " suffix keeps a code that is a prefix of another, such as "E11.6" and
            // "E11.65", apart.
            tapRow(found, rowWith(found, pick + " - "));
        }
    }

    /** Adds codes to the encounter through the code selector. */
    protected void addCodes(HospitalizationInformationActivity screen, boolean cpt, String term, String... picks) {
        CodeSelectorActivity codes = openCodes(screen, cpt);
        searchAndPick(codes, term, picks);
        closeCodes(screen, codes);
    }

    /** The CPT (or ICD) rows of the encounter, each as its code and its modifiers ("99232 25, AI"). */
    protected static List<String> codeRows(Activity screen, boolean cpt) {
        List<String> rows = rows(encounterList(screen));
        int icdHeader = rowWith(encounterList(screen), "ICD Codes");
        // The CPT section runs from just after the "CPT Codes" header up to the "ICD Codes"
        // header; the ICD section runs from after its header to the end of the list.
        int start = (cpt ? rowWith(encounterList(screen), "CPT Codes") : icdHeader) + 1;
        int end = cpt ? icdHeader : rows.size();
        List<String> codes = new ArrayList<>();
        for (String row : rows.subList(start, end)) {
            if (!row.equals("Load Template")) {
                // Keeps the text before the first " - " plus the row's last " | " field, so "99232
                // - Visit | 25, AI" gives "99232 25, AI"; a row without " | " gives only the code.
                codes.add(row.substring(0, row.indexOf(" - "))
                        + (row.contains(" | ") ? " " + row.substring(row.lastIndexOf(" | ") + 3) : ""));
            }
        }
        return codes;
    }

    /** Long-presses the encounter's row for the code (the n-th such row) and taps an action. */
    protected static void codeAction(HospitalizationInformationActivity screen, String code, int nth, int action) {
        List<String> rows = rows(encounterList(screen));
        int position = -1;
        // seen counts the rows that match, and the loop stops once position is set, so nth = 1
        // selects the second matching row.
        for (int i = 0, seen = 0; i < rows.size() && position < 0; i++) {
            if (rows.get(i).startsWith(code + " - ") && seen++ == nth) {
                position = i;
            }
        }
        longPressRow(encounterList(screen), position);
        actionModeItem(screen, action);
    }

    /** Sets a CPT code's modifiers through the code modifiers dialog. */
    protected static void setModifiers(HospitalizationInformationActivity screen, String code, int nth, String... modifiers) {
        codeAction(screen, code, nth, R.id.drc_action_bar_modifiers);
        // The modifiers dialog uses the tag "fragment_edit_name", which is also used by the
        // reorder, close-out and post-to-biller dialogs.
        ListView list = ((AlertDialog) dialog(screen, "fragment_edit_name")).getListView();
        for (String modifier : modifiers) {
            tapRow(list, rowWith(list, modifier + " - "));
        }
        button(screen, "fragment_edit_name", DialogInterface.BUTTON_POSITIVE);
    }

    /** Moves a code to a position (0 first) through the reorder dialog. */
    protected static void moveCode(HospitalizationInformationActivity screen, String code, int to) {
        codeAction(screen, code, 0, R.id.drc_action_bar_reorder);
        // The list position in the reorder dialog is the target position, 0 first; OK then applies
        // the move.
        pick(screen, "fragment_edit_name", to);
        button(screen, "fragment_edit_name", DialogInterface.BUTTON_POSITIVE);
    }

    /** Makes every CPT modifier group a preferred one, as the preferred modifiers dialog does. */
    protected static void preferAllModifierGroups() {
        // Sets the favorite flag directly in reference data, without going through the dialog.
        for (DRDTO_CPTModifier group : DRBO_RefData.getCPTModifierGroups()) {
            DRBO_RefData.setCPTModifierGroupFavorite(group.getGroupGuid(), true);
        }
    }

    protected static void startEncounter(HospitalizationInformationActivity screen) {
        clickIn(encounterList(screen), "Start Encounter", R.id.drc_start_encounter);
    }

    /** Backs out of the code selector and hands its result to the hospitalization screen. */
    protected static void closeCodes(HospitalizationInformationActivity screen, CodeSelectorActivity codes) {
        // Back sets the selector's result. The screen's recorded start is then consumed, and the
        // result code and a parcelled copy of the result intent are delivered to the screen, as
        // happens on return.
        codes.onBackPressed();
        idle();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(codes).getResultCode(), parcelled(shadowOf(codes).getResultIntent()));
        idle();
    }

    /** The intent as another activity receives it on a device: written to a parcel and read back. */
    protected static Intent parcelled(Intent intent) {
        // Writes the intent, rewinds to position 0 before reading it back, and recycles the parcel
        // even if the read throws.
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
