/*
 * Lets the user type a note for one hospitalization and commits it through
 * DRBO_HospitalizationNote when the action-bar save item is chosen. A caller builds the launch
 * intent with getIntentToStartAddActivity. onCreate reads the hospitalization id and patient name
 * back from that intent, creates a fresh note tied to the id, and puts the name in the action-bar
 * title. Saving fills the note from the text field, commits it and finishes with result code 2.
 * Typed text survives activity recreation through the saved-instance bundle.
 */
package com.garrolor.cloud.android.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_HospitalizationNote;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.dto.DRDTO_HospitalizationNote;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.common.BaseCloudActivity;

public class AddNoteActivity extends BaseCloudActivity {

    private DRDTO_HospitalizationNote note = null;
    private String patientName = null;

    public static final int ADD_NOTE = 0;
    private static final String PATIENT_NAME = "PATIENT_NAME";
    private static final String HOSPITALIZATION_ID = "HOSPITALIZATION_ID";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.drc_menu_hospitalization_encounter, menu);
        return true;
    }

    /**
     * The id and name extras use the same private keys that onCreate reads back, so callers should
     * build the intent here rather than by hand.
     */
    public static Intent getIntentToStartAddActivity(Context callingContext, int hospitalizationId, String patientName) {
        Intent intent = new Intent(callingContext, AddNoteActivity.class);
        intent.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.ADD");
        intent.putExtra(HOSPITALIZATION_ID, hospitalizationId);
        intent.putExtra(PATIENT_NAME, patientName);
        return intent;
    }

    /**
     * Returns false and leaves the note untouched when the field is empty, so a blank note is
     * never committed. Otherwise it stamps the account guid and the current time before
     * committing. Relies on onCreate having created note first.
     */
    private boolean saveNote() {
        EditText noteField = (EditText) findViewById(R.id.drc_add_note_text);
        String text = noteField.getText().toString();
        if(text.length() == 0) {
            return false;
        }

        note.setText(text);
        note.setPhysicianGuid(DRBO_Settings.getAccountGuid());
        note.setCreated(TimeController.now());
        note.setNeedsSync(true);
        note.setForBiller(false);

        DRBO_HospitalizationNote.commit(note);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.drc_action_bar_save) {
            // With an empty field the screen stays open and the item is still reported as handled,
            // so no result is set and nothing is saved.
            if(saveNote() == false) {
                return true;
            }

            // The caller sees result code 2 only after a successful commit.
            setResult(2);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        EditText noteField = ((EditText) findViewById(R.id.drc_add_note_text));
        String text = noteField.getText().toString();
        // Keeps the unsaved text under the same key that onCreate reads when the activity is
        // recreated.
        outState.putString("Constants.UIDataConstants.PARCABLE_DATA", text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drc_activity_add_hospitalization_note);

        // Expects the extras set by getIntentToStartAddActivity. getInt falls back to 0 if the id
        // is absent.
        patientName = getIntent().getExtras().getString(PATIENT_NAME);
        int hospitalizationId = getIntent().getExtras().getInt(HOSPITALIZATION_ID);
        // A new note is built on every onCreate, including recreation. Only its text is carried
        // over through the bundle, and the other fields are filled at save time.
        note = new DRDTO_HospitalizationNote();
        note.setHospitalizationId(hospitalizationId);

        getSupportActionBar().setTitle(patientName);

        // Runs after setContentView so the text field exists before the restored text is put into
        // it.
        if(savedInstanceState != null) {
            String saved = savedInstanceState.getString("Constants.UIDataConstants.PARCABLE_DATA");
            EditText noteField = (EditText) findViewById(R.id.drc_add_note_text);
            noteField.setText(saved);
        }
    }
}
