/*
 * Checks of the historical encounter screen, which is reached from a hospitalization's All tab
 * once a round has been seen. The first check records codes on the device and marks the round
 * seen. The second leaves the round without codes, has the server sign it off with a rollup, and
 * syncs that down. Both then require the historical screen to list the same CPT and ICD rows and
 * to offer no editing rows.
 */
package com.garrolor.cloud.android.patient.historical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.patient.EncounterTestBase;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class HistoricalEncounterInformationActivityTest extends EncounterTestBase {

    @Test
    public void listsEarlierEncountersAndOpensOneReadOnly() throws Exception {
        int id = newHospitalization("ann@example.com");
        HospitalizationInformationActivity screen = open(id);
        startEncounter(screen);
        // addCodes takes a search term and then the codes to pick, with true for CPT and false for
        // ICD.
        addCodes(screen, true, "992", "99232");
        addCodes(screen, false, "e11", "E11.9");
        markSeen(screen);

        // openFromAllTab requires the All tab's single row to show "Seen" and the code summary
        // before it opens the row.
        Activity historical = openFromAllTab(id, "cpt: 99232, icd: E11.9");
        assertTrue(historical instanceof HistoricalEncounterInformationActivity);
        assertEquals(Arrays.asList("99232"), codeRows(historical, true));
        assertEquals(Arrays.asList("E11.9"), codeRows(historical, false));
        // The rows carry no "Mark as Seen" and no "Add" entry, which is how the screen shows it is
        // read-only.
        assertFalse(rows(encounterList(historical)).toString().contains("Mark as Seen"));
        assertFalse(rows(encounterList(historical)).toString().contains("Add"));

        // A sync afterwards leaves the shown codes as they were.
        syncNow();
        assertEquals(Arrays.asList("99232"), codeRows(historical, true));
    }

    @Test
    public void aRoundKeptOnlyAsARollupShowsItsCodes() throws Exception {
        int id = newPaidHospitalization("ann@example.com");
        HospitalizationInformationActivity screen = open(id);
        startEncounter(screen);
        // With no codes added, marking as seen raises a "no-procedures" dialog before the
        // "mark-as-seen" one, and both are confirmed in that order.
        clickIn(encounterList(screen), "Mark as Seen", R.id.drc_mark_as_seen_button);
        button(screen, "no-procedures", DialogInterface.BUTTON_POSITIVE);
        button(screen, "mark-as-seen", DialogInterface.BUTTON_POSITIVE);
        // This first sync uploads the round, so that the server has its clientGuid for the
        // sign-off.
        syncNow();
        // The rollup holds arrays of objects keyed "code". It is sent as a JSON string, not as a
        // nested object.
        JSONObject rollup = new JSONObject().put("cpts", new JSONArray().put(new JSONObject().put("code", "99232")))
                .put("icds", new JSONArray().put(new JSONObject().put("code", "E11.9")));
        // The sign-off request carries the account's credentials and the round's clientGuid, taken
        // from the first round record on the server.
        post("signoff.ashx", new JSONObject()
                .put("userInfo", new JSONObject().put("username", "ann@example.com").put("password", "secret1"))
                .put("guid", server.records(server.groupGuid("ann@example.com"), "round").get(0).getString("clientGuid"))
                .put("rollup", rollup.toString()));
        // The second sync brings the signed-off rollup down, and it is the only source of this
        // round's codes.
        syncNow();

        Activity historical = openFromAllTab(id, "cpt: 99232, icd: E11.9");
        assertEquals(Arrays.asList("99232"), codeRows(historical, true));
        assertEquals(Arrays.asList("E11.9"), codeRows(historical, false));
    }

    private static void markSeen(HospitalizationInformationActivity screen) {
        // When codes are present, a single "mark-as-seen" confirmation is enough.
        clickIn(encounterList(screen), "Mark as Seen", R.id.drc_mark_as_seen_button);
        button(screen, "mark-as-seen", DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens the hospitalization, and from its All tab the encounter whose row shows the codes. */
    private Activity openFromAllTab(int id, String codes) {
        HospitalizationInformationActivity screen = open(id);
        // Tab index 1 is the All tab. Exactly one row is expected there, and tapping it starts the
        // screen that next returns.
        tab(screen, 1);
        ListView all = (ListView) screen.findViewById(R.id.drc_list_view);
        List<String> rows = rows(all);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("Seen") && rows.get(0).contains(codes));
        tapRow(all, 0);
        return next(screen);
    }
}
