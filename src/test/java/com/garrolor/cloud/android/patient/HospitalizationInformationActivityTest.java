/*
 * Robolectric tests of the hospitalization screen. Each test starts from a fresh account and
 * hospitalization made by EncounterTestBase, and drives the screen through list rows and tagged
 * dialogs. They cover starting an encounter, adding codes through the code selector, marking an
 * encounter seen (now, twice, on another date, or without procedures), signoff requests, posting
 * to the biller, closing out with a follow-up, and notes, including a hospitalization only partly
 * downloaded. Results on the server are checked by running syncNow and reading the test server's
 * records for the owner's group; local results are checked through the DRBO_ stores. Tests whose
 * data a sync must keep use the paid sign-in.
 */
package com.garrolor.cloud.android.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Base;
import com.garrolor.cloud.android.business.bo.DRBO_Followup;
import com.garrolor.cloud.android.business.bo.DRBO_HospitalizationNote;
import com.garrolor.cloud.android.business.bo.DRBO_Hospitalizations;
import com.garrolor.cloud.android.business.bo.DRBO_Rounds;
import com.garrolor.cloud.android.business.dto.DRDTO_HospitalizationNote;
import com.garrolor.cloud.android.business.dto.DRDTO_Round;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.patient.coding.CodeSelectorActivity;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class HospitalizationInformationActivityTest extends EncounterTestBase {

    @Test
    public void opensAHospitalizationAndStartsAnEncounter() throws Exception {
        HospitalizationInformationActivity screen = open(newHospitalization("ann@example.com"));
        // Four tabs show once the hospitalization's details are present; a partial download shows
        // one.
        assertEquals(4, screen.getSupportActionBar().getTabCount());
        startEncounter(screen);
        List<String> rows = rows(encounterList(screen));
        // After the start, row 1 holds "Mark as Seen", and the empty CPT section shows only its
        // header with Add.
        assertTrue(rows.toString(), rows.get(1).contains("Mark as Seen"));
        assertTrue(rows.toString(), rows.contains("CPT Codes | Add"));
        CodeSelectorActivity codes = openCodes(screen, true);
        // Finishing without setting a result; the result intent is passed on unparcelled, and the
        // code list must stay empty.
        codes.finish(); // ended without a result
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(codes).getResultCode(), shadowOf(codes).getResultIntent());
        assertTrue(codeRows(screen, true).isEmpty());
    }

    @Test
    public void aNewEncounterTakesTheEarlierDiagnosesWithFreshGuids() throws Exception {
        int id = newHospitalization("ann@example.com");
        HospitalizationInformationActivity screen = open(id);
        startEncounter(screen);
        addCodes(screen, true, "992", "99232");
        // Searching "e11" picks two diagnoses, whose order the next encounter must keep.
        addCodes(screen, false, "e11", "E11.9", "E11.65");
        clickIn(encounterList(screen), "Mark as Seen", R.id.drc_mark_as_seen_button);
        // Confirming mark-as-seen finishes the screen.
        button(screen, "mark-as-seen", DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        // A second encounter on the same hospitalization starts with the first encounter's
        // diagnoses but no procedures.
        screen = open(id);
        startEncounter(screen);
        assertEquals(Arrays.asList("E11.9", "E11.65"), codeRows(screen, false));
        assertTrue(codeRows(screen, true).isEmpty());
        List<DRDTO_Round> rounds = DRBO_Rounds.getAllRoundsForHospitalization(id);
        assertEquals(2, rounds.size());
        // The copied diagnosis must get a new client guid, so the first diagnosis differs between
        // the two rounds.
        assertNotEquals(rounds.get(0).getDiagnosis().get(0).getClientGuid(), rounds.get(1).getDiagnosis().get(0).getClientGuid());
    }

    @Test
    public void markingSeenTwiceKeepsTheOtherUnseenPositions() throws Exception {
        int id = newHospitalization("ann@example.com");
        int other = addHospitalization("Roe");
        // The second unseen hospitalization takes position 2, behind the first.
        assertEquals(2, DRBO_Hospitalizations.getHospitalization(other).getUnseenOrderId());
        for (int i = 0; i < 2; i++) {
            HospitalizationInformationActivity screen = open(id);
            startEncounter(screen);
            addCodes(screen, true, "992", "99232");
            clickIn(encounterList(screen), "Mark as Seen", R.id.drc_mark_as_seen_button);
            button(screen, "mark-as-seen", DialogInterface.BUTTON_POSITIVE);
        }
        // After the first hospitalization is seen twice, the other moves up only once, to 1.
        assertEquals(1, DRBO_Hospitalizations.getHospitalization(other).getUnseenOrderId());
    }

    @Test
    public void seenWithoutProceduresAsksFirstAndCancelEncounterCancelsIt() throws Exception {
        int id = newHospitalization("ann@example.com");
        HospitalizationInformationActivity screen = open(id);
        startEncounter(screen);
        clickIn(encounterList(screen), "Mark as Seen", R.id.drc_mark_as_seen_button);
        // With no CPT codes a "no-procedures" prompt appears; its negative button cancels the
        // encounter and closes the screen.
        button(screen, "no-procedures", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());

        screen = open(id);
        startEncounter(screen);
        clickIn(encounterList(screen), "Mark as Seen", R.id.drc_mark_as_seen_button);
        // The positive button goes on to the usual mark-as-seen confirmation.
        button(screen, "no-procedures", DialogInterface.BUTTON_POSITIVE);
        button(screen, "mark-as-seen", DialogInterface.BUTTON_POSITIVE);

        screen = open(id);
        tab(screen, 1);
        List<String> all = rows((ListView) screen.findViewById(R.id.drc_list_view));
        // Tab 1 lists both encounters: the canceled one and the seen one.
        assertEquals(2, all.size());
        assertTrue(all.toString(), all.stream().anyMatch(row -> row.contains("| Canceled |")));
        assertTrue(all.toString(), all.stream().anyMatch(row -> row.contains("| Seen |")));
    }

    @Test
    public void marksSeenOnAnotherDate() throws Exception {
        int id = newHospitalization("ann@example.com");
        HospitalizationInformationActivity screen = open(id);
        startEncounter(screen);
        addCodes(screen, true, "992", "99232");
        clickIn(encounterList(screen), "Seen on Another Date", R.id.drc_mark_as_seen_date_button);
        DateTime day = new DateTime().minusDays(3);
        ((DatePicker) dialog(screen, "another-date-as-seen-fragment").findViewById(R.id.app_date_picker))
                .updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        button(screen, "another-date-as-seen-fragment", DialogInterface.BUTTON_POSITIVE);
        button(screen, "mark-as-seen", DialogInterface.BUTTON_POSITIVE);

        DRDTO_Round round = DRBO_Rounds.getAllRoundsForHospitalization(id).get(0);
        assertEquals(DRDTO_Round.ENCOUNTER_STATUS_SEEN, round.getStatusId());
        assertTrue(round.isWasManuallySet());
        // The time seen is stored as the picked day at GMT midnight, with the manual flag set.
        assertEquals(TimeController.getGMTMidnightDateTime(day.toDate()), round.getTimeSeen());
    }

    @Test
    public void requestsASignoffFromTheSignoffPhysician() throws Exception {
        int id = newPaidHospitalization("ann@example.com");
        memberOf("ann@example.com", "bob@example.com");
        // The two accounts get different signoff roles, and syncNow brings them down before the
        // screen opens.
        server.setSignoffRoles("ann@example.com", false, true);
        server.setSignoffRoles("bob@example.com", true, false);
        syncNow();
        HospitalizationInformationActivity screen = open(id);
        startEncounter(screen);
        // Starting the encounter asks for a signoff type; the request-signoff button is chosen.
        dialog(screen, "SignoffTypeSelectionDialogFragment").findViewById(R.id.dialogButtonRequestSignoffButton).performClick();
        idle();
        addCodes(screen, true, "992", "99232");
        clickIn(encounterList(screen), "Mark as Seen", R.id.drc_mark_as_seen_button);
        // Picks the first physician in the filter dialog, which the asserts below expect to be
        // Bob, then leaves the dialog with its negative button.
        pick(screen, "SignoffPhysicianFilterDialogFragment", 0);
        button(screen, "SignoffPhysicianFilterDialogFragment", DialogInterface.BUTTON_NEGATIVE);
        button(screen, "mark-as-seen", DialogInterface.BUTTON_POSITIVE);
        syncNow();

        JSONObject round = server.records(server.groupGuid("ann@example.com"), "round").get(0);
        assertTrue(round.getBoolean("signoffRequired"));
        // The synced round must name Bob as signoff physician, be seen, and come with exactly one
        // signoff record.
        assertEquals(server.accountGuid("bob@example.com"), round.getString("signoffPhysicianGuid"));
        assertEquals(DRDTO_Round.ENCOUNTER_STATUS_SEEN, round.getInt("status"));
        assertEquals(1, server.records(server.groupGuid("ann@example.com"), "signoff").size());
    }

    @Test
    public void postsToTheBiller() throws Exception {
        int id = newHospitalization("ann@example.com");
        syncNow();
        HospitalizationInformationActivity screen = open(id);
        clickIn(encounterList(screen), "Post to Biller", R.id.drc_post_to_biller);
        button(screen, "fragment_edit_name", DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // A reopened screen offers no "Post to Biller" row once the post is done.
        assertFalse(rows(encounterList(open(id))).toString().contains("Post to Biller"));
    }

    @Test
    public void closesOutAndStoresTheFollowupPicked() throws Exception {
        int plain = newPaidHospitalization("ann@example.com");
        int followed = addHospitalization("Roe");
        HospitalizationInformationActivity screen = open(plain);
        clickIn(encounterList(screen), "Close Out", R.id.drc_closeout_hospitalization);
        // The positive button in the close-out confirmation closes the hospitalization without a
        // follow-up.
        button(screen, "fragment_edit_name", DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertTrue(DRBO_Hospitalizations.getHospitalization(plain).isClosed());

        // Kept as a controller so the activity can be recreated below.
        ActivityController<HospitalizationInformationActivity> rotated = launch(HospitalizationInformationActivity.class,
                HospitalizationInformationActivity.getIntentToViewActivity(RuntimeEnvironment.getApplication(), followed));
        screen = rotated.get();
        clickIn(encounterList(screen), "Close Out", R.id.drc_closeout_hospitalization);
        // The neutral button leads to the follow-up dialog.
        button(screen, "fragment_edit_name", DialogInterface.BUTTON_NEUTRAL);
        Dialog followup = dialog(screen, "FollowupDialogFragment");
        ((Spinner) followup.findViewById(R.id.type_spinner)).setSelection(1);
        ((Spinner) followup.findViewById(R.id.value_spinner)).setSelection(3);
        ((EditText) followup.findViewById(R.id.followup_note)).setText("Recheck Labs");
        // The picks and the note outlast a rotation before OK.
        screen = rotated.recreate().get();
        // Looked up again on the recreated activity, because the old instance is gone.
        followup = dialog(screen, "FollowupDialogFragment");
        followup.findViewById(R.id.followup_ok).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertTrue(DRBO_Hospitalizations.getHospitalization(followed).isClosed());

        syncNow();
        JSONObject stored = server.records(server.groupGuid("ann@example.com"), "followup").get(0);
        assertEquals("Weeks", screen.getResources().getStringArray(R.array.followup_type_array)[1]);
        // Spinner selections 1 and 3 are stored as type "2" and count "3", both as strings.
        assertEquals(new JSONObject().put("type", "2").put("count", "3").toString(), stored.getString("date"));
        assertEquals("Recheck Labs", stored.getString("note"));
        assertEquals(DRBO_Hospitalizations.getHospitalizationClientGuid(followed), stored.getString("hospitalizationClientGuid"));
        // Once synced, no follow-up is left in local storage.
        assertTrue(DRBO_Followup.getAll().isEmpty());
    }

    @Test
    public void addsANoteThatTheNotesTabShowsAndSyncKeeps() throws Exception {
        int id = newPaidHospitalization("ann@example.com");
        syncNow();
        HospitalizationInformationActivity screen = open(id);
        tab(screen, 3);
        menu(screen, R.id.drc_action_bar_save);
        // The save item in the notes tab starts AddNoteActivity for a result; the intent was
        // peeked, so it is consumed when the result is delivered below.
        AddNoteActivity add = launch(AddNoteActivity.class, parcelled(shadowOf(screen).peekNextStartedActivityForResult().intent)).get();
        assertTrue(add.isAdd());
        type(add, R.id.drc_add_note_text, "Family meeting at noon");
        menu(add, R.id.drc_action_bar_save);
        // Only the result code is delivered, with no intent.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, shadowOf(add).getResultCode(), null);
        idle();
        assertTrue(rows(notesList(screen)).toString(), rows(notesList(screen)).get(0).startsWith("Family meeting at noon"));

        syncNow();
        JSONObject stored = server.records(server.groupGuid("ann@example.com"), "note").get(0);
        assertEquals("Family meeting at noon", stored.getString("text"));
        screen = open(id);
        tab(screen, 3);
        assertEquals(1, notesList(screen).getAdapter().getCount());
        // The sync cleared the note's needs-sync flag.
        assertFalse(DRBO_HospitalizationNote.getAllForHospitalization(id).get(0).isNeedsSync());

        // The same note coming down again with its guid in capitals updates the stored row.
        DRBO_Base.executeUpdate("UPDATE DRC_HOSPITALIZATION_NOTE SET NEEDS_SYNC = 1");
        DRDTO_HospitalizationNote again = DRBO_HospitalizationNote.getAllForHospitalization(id).get(0);
        again.setClientGuid(again.getClientGuid().toUpperCase());
        // The same guid in upper case must match the stored note, so the sync clears that row's
        // flag.
        DRBO_HospitalizationNote.sync(again);
        assertFalse(DRBO_HospitalizationNote.getAllForHospitalization(id).get(0).isNeedsSync());
    }

    @Test
    public void aHospitalizationNotFullyDownloadedIsFetchedAndShown() throws Exception {
        int id = newPaidHospitalization("ann@example.com");
        DRDTO_HospitalizationNote note = new DRDTO_HospitalizationNote();
        note.setHospitalizationId(id);
        note.setText("Seen by cardiology");
        note.setPhysicianGuid(server.accountGuid("ann@example.com"));
        note.setCreated(TimeController.now());
        note.setNeedsSync(true);
        // Created locally and synced up, so the server can send it back later.
        DRBO_HospitalizationNote.commit(note);
        syncNow();
        // as a partial download leaves it: the hospitalization without its details
        DRBO_Base.executeUpdate("DELETE FROM DRC_HOSPITALIZATION_NOTE");
        // With the note deleted and the flag cleared, only the server can restore the details.
        DRBO_Base.executeUpdate("UPDATE DRC_HOSPITALIZATION SET FULLY_DOWNLOADED = 0");

        // Counted before opening, because the screen itself starts a sync for the partial
        // hospitalization.
        int before = syncsFinished();
        HospitalizationInformationActivity screen = open(id);
        assertEquals(1, screen.getSupportActionBar().getTabCount());
        // Advances main-looper time by 400 ms before waiting for that sync to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor("the hospitalization's own sync", () -> syncsFinished() > before);
        assertEquals(4, screen.getSupportActionBar().getTabCount());
        assertTrue(rows(encounterList(screen)).toString().contains("Start Encounter"));
        tab(screen, 3);
        assertTrue(rows(notesList(screen)).get(0).startsWith("Seen by cardiology"));
        tab(screen, 0);
        syncNow();
        // A later full sync must not bring back the single-tab state.
        assertEquals(4, screen.getSupportActionBar().getTabCount());
    }

    private static ListView notesList(HospitalizationInformationActivity screen) {
        // The notes tab's fragment has the tag "tab4", and its list is the first child of the
        // fragment's root view.
        return (ListView) ((ViewGroup) screen.getSupportFragmentManager().findFragmentByTag("tab4").getView()).getChildAt(0);
    }
}
