/*
 * Robolectric checks of the code selector and the encounter's code rows, covering search,
 * favourites, renaming, templates, modifiers, reordering, deletion, saving and sync. Each check
 * opens a hospitalization, starts an encounter and then drives the screens through the helpers in
 * EncounterTestBase. Results are read back through codeRows, which returns CPT rows when passed
 * true and ICD rows when passed false. The first check builds CodeSelectorActivity itself from the
 * intent the encounter screen asked to start for a result, so it can call recreate on the selector
 * between steps. The later checks add codes through addCodes with a search term followed by the
 * codes to pick.
 */
package com.garrolor.cloud.android.patient.coding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_CodeTemplates;
import com.garrolor.cloud.android.business.dto.DRDTO_CodeTemplate;
import com.garrolor.cloud.android.patient.EncounterTestBase;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** On a tablet-wide screen, where a code's action mode shows all its actions. */
@Config(qualifiers = "w800dp-h1280dp")
public class CodeSelectorActivityTest extends EncounterTestBase {

    @Test
    public void searchesAddsAndKeepsFavourites() throws Exception {
        // newHospitalization returns the id that open takes, and startEncounter must run before
        // the encounter list has its code rows.
        HospitalizationInformationActivity screen = open(newHospitalization("ann@example.com"));
        startEncounter(screen);
        tapRow(encounterList(screen), rowWith(encounterList(screen), "CPT Codes"));
        // The intent the encounter screen launched for a result goes through parcelled before the
        // selector is built from it, and setup runs the activity's whole start.
        ActivityController<CodeSelectorActivity> selector = Robolectric.buildActivity(CodeSelectorActivity.class,
                parcelled(shadowOf(screen).peekNextStartedActivityForResult().intent)).setup();
        CodeSelectorActivity codes = selector.get();
        ListView list = (ListView) codes.findViewById(R.id.drc_list_view);
        // Before any search has run, the selector's list is empty.
        assertEquals(0, list.getAdapter().getCount());

        // A two-character term is refused with an alert and leaves the list empty, so the search
        // needs at least three characters.
        searchAndPick(codes, "99");
        assertEquals("Please provide at least three characters",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        list = (ListView) codes.findViewById(R.id.drc_list_view);
        assertEquals(0, list.getAdapter().getCount());

        // Searching "992" lists several codes, and 99232 is picked from them. Its row then counts
        // that pick, which is why it ends in "1 uses".
        searchAndPick(codes, "992", "99232");
        assertTrue(rows(list).get(rowWith(list, "99232 - ")).endsWith("1 uses"));
        // A long press opens the action mode on 99223, and its favourite item marks that row
        // "[Favorite]".
        longPressRow(list, rowWith(list, "99223 - "));
        actionModeItem(codes, R.id.drc_action_bar_favorite);
        assertTrue(rows(list).get(rowWith(list, "99223 - ")).contains("[Favorite]"));

        // The list view is looked up again after every tab change, recreation or dialog, so that
        // each assertion reads the view now on screen.
        tab(codes, 0);
        list = (ListView) codes.findViewById(R.id.drc_list_view);
        // Tab 0 now holds the favourited 99223. Tapping it picks the code, which gives the second
        // entry in the final pick order.
        tapRow(list, rowWith(list, "99223 - "));
        longPressRow(list, rowWith(list, "99223 - "));
        // the tip row stays until the list is rebuilt: tapping or long-pressing it does nothing
        tapRow(list, 0);
        longPressRow(list, 0);
        // The rename item is chosen while the action mode is on the tip row's neighbour, and the
        // recreate comes before the dialog is answered.
        actionModeItem(codes, R.id.drc_action_bar_rename);
        selector.recreate(); // rotated while renaming; the rebuilt list has no tip row
        codes = selector.get();
        codes.showDialog(305); // the rename dialog, made again as the platform restores it (Robolectric does not)
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(1154)).setText("Admission, high");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the posted work so that the rename reaches the list before it is read again.
        idle();
        list = (ListView) codes.findViewById(R.id.drc_list_view);
        // rowWith is called only to find the renamed row, and its return value is not used.
        rowWith(list, "99223 - Admission, high");
        longPressRow(list, rowWith(list, "99223 - "));
        actionModeItem(codes, R.id.drc_action_bar_unfavorite);
        // Unfavouriting removes the only entry from this tab. The count of 0 also shows that no
        // tip row came back after the recreation.
        assertEquals(0, list.getAdapter().getCount());

        closeCodes(screen, codes);
        List<String> cpts = codeRows(screen, true);
        // The CPT rows follow the order of picking: 99232 from the search, then 99223 from the
        // favourites tab.
        assertEquals(Arrays.asList("99232", "99223"), cpts);
    }

    @Test
    public void usesTemplatesSetsModifiersReordersAndDeletes() throws Exception {
        // This check uses a paid hospitalization because it loads a code template from the server.
        int id = newPaidHospitalization("ann@example.com");
        // The server gets a template with one CPT and two ICD codes, and syncNow brings it down to
        // the device.
        server.addCodeTemplate(server.groupGuid("ann@example.com"), "Diabetes", "Follow-up for diabetes",
                new JSONObject().put("cpt", new JSONArray().put("99232")).put("icd", new JSONArray().put("E11.9").put("I10")));
        syncNow();
        // The template coming down again with its guid in capitals replaces the stored one.
        DRDTO_CodeTemplate again = DRBO_CodeTemplates.getAll().get(0);
        // Committing the same template with its guid in upper case must still leave a single
        // template, so the guid is matched without regard to case.
        again.setGuid(again.getGuid().toUpperCase());
        DRBO_CodeTemplates.commit(again);
        assertEquals(1, DRBO_CodeTemplates.getCount());
        preferAllModifierGroups();
        HospitalizationInformationActivity screen = open(id);
        startEncounter(screen);
        // The "Load Template" button opens a dialog tagged fragment_edit_templates. Its first
        // entry is picked and the positive button fills in the codes.
        clickIn(encounterList(screen), "Load Template", R.id.drc_code_templates_button);
        pick(screen, "fragment_edit_templates", 0);
        button(screen, "fragment_edit_templates", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("99232"), codeRows(screen, true));
        assertEquals(Arrays.asList("E11.9", "I10"), codeRows(screen, false));
        // The templates row is the last row of the encounter list, and it is long-pressed with
        // nothing asserted afterwards.
        longPressRow(encounterList(screen), encounterList(screen).getAdapter().getCount() - 1); // the templates row

        // The 0 picks the first occurrence of 99232. Modifiers 25 and AI then show after the code,
        // joined by ", ".
        setModifiers(screen, "99232", 0, "25", "AI");
        assertEquals(Arrays.asList("99232 25, AI"), codeRows(screen, true));
        // 99223 is added after 99232 and then moved to position 0, so it ends up ahead of the
        // modified row.
        addCodes(screen, true, "992", "99223");
        moveCode(screen, "99223", 0);
        assertEquals(Arrays.asList("99223", "99232 25, AI"), codeRows(screen, true));
        // The delete item of the action mode on I10 leaves only E11.9 among the ICD rows.
        codeAction(screen, "I10", 0, R.id.drc_action_bar_delete);
        assertEquals(Arrays.asList("E11.9"), codeRows(screen, false));
    }

    @Test
    public void codesKeepTheirOrderAndModifiersThroughSaveReloadAndSync() throws Exception {
        // The check builds its list in three steps. It adds 99221, 99222 and 99223, gives 99222
        // modifier 25, and moves 99223 to index 1, which gives the order 99221, 99223, 99222 25.
        int id = newPaidHospitalization("ann@example.com");
        preferAllModifierGroups();
        HospitalizationInformationActivity screen = open(id);
        startEncounter(screen);
        addCodes(screen, true, "992", "99221", "99222", "99223");
        setModifiers(screen, "99222", 0, "25");
        moveCode(screen, "99223", 1);
        List<String> order = Arrays.asList("99221", "99223", "99222 25");
        assertEquals(order, codeRows(screen, true));
        // Saving finishes the screen, and reopening the same id must show the stored order.
        menu(screen, R.id.drc_action_bar_save);
        assertTrue(screen.isFinishing());
        assertEquals(order, codeRows(open(id), true));

        syncNow();
        // The sync sends one procedure record per code, three in all.
        List<JSONObject> sent = server.records(server.groupGuid("ann@example.com"), "procedure");
        assertEquals(3, sent.size());
        for (JSONObject procedure : sent) {
            // The order field counts from zero, so order 2 is 99222. It is the only record
            // checked, and its modifierJSON must be the array ["25"].
            if (procedure.getInt("order") == 2) {
                assertEquals(new JSONArray().put("25").toString(), procedure.getString("modifierJSON"));
            }
        }
        // Reopening after the sync must still show the order saved before it.
        assertEquals(order, codeRows(open(id), true));
    }

    @Test
    public void theSameCodeTwiceKeepsItsOwnModifiers() throws Exception {
        int id = newHospitalization("ann@example.com");
        preferAllModifierGroups();
        HospitalizationInformationActivity screen = open(id);
        startEncounter(screen);
        // 99232 is picked twice from a single search, giving two rows with the same code.
        addCodes(screen, true, "992", "99232", "99232");
        // The occurrence index chooses the row, so index 1 gives modifier 25 to the second 99232
        // only.
        setModifiers(screen, "99232", 1, "25");
        assertEquals(Arrays.asList("99232", "99232 25"), codeRows(screen, true));
        setModifiers(screen, "99232", 0, "59");
        menu(screen, R.id.drc_action_bar_save);
        // After saving and reopening, each copy keeps its own modifier: 59 on the first and 25 on
        // the second.
        assertEquals(Arrays.asList("99232 59", "99232 25"), codeRows(open(id), true));
    }
}
