/*
 * Drives the patient form under Robolectric, the way a user would, and checks both the local
 * business objects and the test server's records. Each test signs in, opens the form from the main
 * screen's menu with addForm, fills it through fill, pickDate and check, and saves it. It then
 * takes the next screen with nextOf and inspects it. A screen result is never delivered on its
 * own, so whenever a finished screen must report back to the one that started it, returnResult
 * must be called before that screen's state is read. The helpers are static and stateless; what
 * the tests share is the store and the server set up by the test base.
 */
package com.garrolor.cloud.android.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.AppTestBase;
import com.garrolor.cloud.android.business.backgroundservices.SyncService;
import com.garrolor.cloud.android.business.bo.DRBO_Hospitalizations;
import com.garrolor.cloud.android.business.bo.DRBO_Patients;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.HospitalizationAdmissionTypeEnum;
import com.garrolor.cloud.android.business.dto.HospitalizationInsuranceTypeEnum;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.business.referrers.ReferrerController;
import com.garrolor.cloud.android.core.PatientListingActivity;
import com.garrolor.cloud.android.patient.referrers.ReferrerSelectionActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;

/** Adding, editing and deleting patients, and their referrers, from the main screen. */
public class PatientsTest extends AppTestBase {

    /**
     * Built without a zone, so it is midnight in the default zone at class load. pickDate reads
     * only its year, month and day fields, which keeps the day the same after a test changes the
     * default zone.
     */
    private static final DateTime BIRTH = new DateTime(1950, 3, 14, 0, 0);

    /** Runs the sync service the app asks the system to start (Robolectric only records the request). */
    private static void startSyncService() {
        // Flags 0 and start id 1. Tests that need the service's work call this before the screen
        // or menu item that relies on it.
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
    }

    /**
     * Only asks for a sync. Tests that need its outcome poll for it with waitFor.
     */
    private static void syncNow(Activity main) {
        shadowOf(main).clickMenuItem(R.id.drc_menu_listing_sync_now);
    }

    /**
     * Gives back the form activity that the main screen's add-patient menu item started.
     */
    private static PatientInformationActivity addForm(Activity main) {
        shadowOf(main).clickMenuItem(R.id.drc_menu_listing_add_patient);
        return nextOf(main, PatientInformationActivity.class);
    }

    /** The encounter screen's patient row opens the form in edit mode. */
    private static PatientInformationActivity editForm(HospitalizationInformationActivity encounter) {
        // Row 0 of the encounter listing is the patient row.
        ListView rows = encounter.findViewById(R.id.drc_hospitalization_listing_view);
        // The row view is built from the adapter, and clicking it runs the row's own listener,
        // which starts the form.
        rows.getAdapter().getView(0, null, rows).performClick();
        return nextOf(encounter, PatientInformationActivity.class);
    }

    private static void save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.drc_action_bar_save);
        // Lets the work that the save posted run, so the next screen or alert exists before the
        // caller looks for it.
        idle();
    }

    /** Answers the form's date dialog: a date, or Cancel (null), which clears the field. */
    private static void pickDate(PatientInformationActivity form, int field, DateTime date) {
        // Both date fields open their dialog under the same "select-dob" tag, so one lookup serves
        // either field.
        click(form, field);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("select-dob")).getDialog();
        if (date == null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } else {
            ((DatePicker) dialog.findViewById(R.id.app_date_picker)).updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Runs the dismissal, so the field's text is updated before the caller reads it.
        idle();
    }

    /**
     * SSN, admission type, insurance and hospital are left at the form's defaults. An empty last
     * name gives an incomplete form.
     */
    private static void fill(PatientInformationActivity form, String first, String last) {
        type(form, R.id.drc_patient_first_name, first);
        type(form, R.id.drc_patient_last_name, last);
        pickDate(form, R.id.drc_patient_birth_date, BIRTH);
        pickDate(form, R.id.drc_patient_hospitalization_doa, new DateTime(2024, 5, 2, 0, 0));
    }

    /**
     * The index counts the group's child views, so every child must be a RadioButton. setChecked
     * is used instead of a click, so no click listener runs.
     */
    private static void check(Activity form, int group, int index) {
        ((RadioButton) ((ViewGroup) form.findViewById(group)).getChildAt(index)).setChecked(true);
    }

    /**
     * Returns the index of the first checked child, or -1 when none is checked.
     */
    private static int checked(Activity form, int group) {
        ViewGroup g = form.findViewById(group);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (((RadioButton) g.getChildAt(i)).isChecked()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Presses OK on whichever dialog opened last, so call it straight after the dialog it is meant
     * to answer.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void returnResult(Activity from, Activity to) {
        // The launching intent identifies which startActivityForResult call this answers. The code
        // and data are whatever the finished screen set as its result.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    @Test
    public void addsNewPatientOnline() throws Exception {
        Activity main = paidSignedIn("ann@example.com");
        // Hospital id "1" is mapped to its guid. Because that guid is later found on the server
        // record, row 0 of the hospital dialog must be this hospital.
        String hospitalGuid = DRBO_RefData.getHospitalGuidsById(Collections.singletonList("1")).get(0);
        DRBO_RefData.setHospitalFavorite(hospitalGuid, true, true);

        PatientInformationActivity form = addForm(main);
        fill(form, "Tom", "Jones");
        type(form, R.id.drc_patient_ssn, "1234");
        // Admission button 1 is IN_PATIENT and insurance button 3 is MEDICARE, as the assertions
        // below check.
        check(form, R.id.drc4_demo_button_admission, 1);
        check(form, R.id.drc4_demo_button_insurance, 3);
        click(form, R.id.drc_patient_hospitalization_hospital);
        AlertDialog hospitals = (AlertDialog) ShadowDialog.getLatestDialog();
        // The hospital dialog is a checkable list, and confirm presses its OK button.
        hospitals.getListView().setItemChecked(0, true);
        confirm();
        save(form);

        // No patient matches yet, so the save goes straight to the encounter screen.
        HospitalizationInformationActivity encounter = nextOf(form, HospitalizationInformationActivity.class);
        String group = server.groupGuid("ann@example.com");
        JSONObject h = server.records(group, "hospitalization").get(0);
        assertEquals(hospitalGuid, h.getString("hospitalGuid"));
        assertEquals(HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_IN_PATIENT.id(), h.getInt("hospitalizationType"));
        assertEquals(HospitalizationInsuranceTypeEnum.MEDICARE.id(), h.getInt("insuranceType"));
        assertEquals("Jones", server.records(group, "patient").get(0).getString("lastName"));
        // The local copy carries the server's guid and is not marked for sync, so it was uploaded
        // while saving.
        assertEquals(h.getString("serverGuid"), encounter.getHospitalization().getServerGuid());
        assertFalse(encounter.getHospitalization().isNeedsSync());
    }

    @Test
    public void possibleMatchChosen() throws Exception {
        Activity main = paidSignedIn("bob@example.com");
        // The same patient added from another device
        post("search.ashx", new JSONObject().put("action", "findPatient")
                .put("userInfo", new JSONObject().put("username", "bob@example.com").put("password", "secret1"))
                .put("firstName", "Tom").put("lastName", "Jones").put("dateOfBirth", BIRTH.getMillis() / 1000.0));
        // The post above left one patient record on the server. Its client guid is what the chosen
        // match must point to.
        String group = server.groupGuid("bob@example.com");
        String known = server.records(group, "patient").get(0).getString("clientGuid");

        PatientInformationActivity form = addForm(main);
        fill(form, "Tom", "Jones");
        save(form);
        // The matching name and birth date send the save to the possible-matches screen instead of
        // the encounter screen.
        PossibleMatchedPatientsActivity matches = nextOf(form, PossibleMatchedPatientsActivity.class);
        // rotated at once, then again with the description shown: it comes back, once
        ActivityController<PossibleMatchedPatientsActivity> rotated = Robolectric.buildActivity(PossibleMatchedPatientsActivity.class, matches.getIntent()).setup();
        rotated.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        rotated.recreate();
        assertNotNull(rotated.get().getSupportFragmentManager().findFragmentByTag("fragment_possible_matches"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // A count of 1 shows that the second recreation restored the fragment and did not add
        // another one.
        assertEquals(1, rotated.get().getSupportFragmentManager().getFragments().size());
        // The row is clicked on the original matches screen, not on the rotated copy.
        ListView found = matches.findViewById(R.id.drc_activity_hospitalizations);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        confirm();
        // The form receives the match and only then starts the encounter screen.
        returnResult(matches, form);

        HospitalizationInformationActivity encounter = nextOf(form, HospitalizationInformationActivity.class);
        assertEquals(known, DRBO_Patients.getPatient(encounter.getHospitalization().getPatientId()).getClientGuid());
        // The reused patient's new hospitalization is not yet uploaded, and the server still holds
        // a single patient, so no duplicate was created.
        assertTrue(encounter.getHospitalization().isNeedsSync());
        assertEquals(1, server.records(group, "patient").size());
    }

    @Test
    public void addsOfflineWithoutNetwork() throws Exception {
        Activity main = paidSignedIn("cat@example.com");
        PatientInformationActivity form = addForm(main);
        fill(form, "Tom", "Jones");
        // The network is changed only after filling the form, so only the save runs without it.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // WiFi switched on but joined to no access point, and no mobile data.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // With WiFi disconnected and no mobile network, there is nothing to upload over.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        save(form);

        DRDTO_Hospitalization h = nextOf(form, HospitalizationInformationActivity.class).getHospitalization();
        // Stored only locally: it is flagged new and marked for sync, and the server has no
        // patient.
        assertTrue(h.isNeedsSync());
        assertTrue(h.isFlaggedNew());
        assertTrue(DRBO_Patients.getPatient(h.getPatientId()).isNeedsSync());
        assertTrue(server.records(server.groupGuid("cat@example.com"), "patient").isEmpty());
    }

    @Test
    public void editedDemographicsSurviveStartingAnEncounter() throws Exception {
        Activity main = signedIn("dan@example.com");
        PatientInformationActivity form = addForm(main);
        fill(form, "Tom", "Jones");
        save(form);
        HospitalizationInformationActivity encounter = nextOf(form, HospitalizationInformationActivity.class);

        PatientInformationActivity edit = editForm(encounter);
        type(edit, R.id.drc_patient_last_name, "Smith");
        pickDate(edit, R.id.drc_patient_hospitalization_doa, new DateTime(2024, 6, 1, 0, 0));
        // Admission button 3 is EMERGENCY_DEPARTMENT and insurance button 2 is INSURED.
        check(edit, R.id.drc4_demo_button_admission, 3);
        check(edit, R.id.drc4_demo_button_insurance, 2);
        save(edit);
        // Hands the edit result back, so the encounter screen shows the edited patient before the
        // new encounter starts.
        returnResult(edit, encounter);
        ListView rows = encounter.findViewById(R.id.drc_hospitalization_listing_view);
        // Row 1 of the listing holds the start-encounter button.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.drc_start_encounter).performClick();
        idle();

        // Read back from the store by id, so the assertions see what was saved and not the
        // screen's copy.
        DRDTO_Hospitalization h = DRBO_Hospitalizations.getHospitalization(encounter.getHospitalization().getHospitalizationId());
        // The picked admission day is stored as midnight UTC of that day.
        assertEquals(new DateTime(2024, 6, 1, 0, 0, DateTimeZone.UTC).toDate(), h.getHospitalizationDate());
        assertEquals(HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_EMERGENCY_DEPARTMENT, h.getHospitalizationType());
        assertEquals(HospitalizationInsuranceTypeEnum.INSURED, h.getHospitalizationInsuranceType());
        TextView name = rows.getAdapter().getView(0, null, rows).findViewById(R.id.drc_hospitalization_patient_info_name);
        // The patient row shows "last, first", with the edited last name.
        assertEquals("Smith, Tom", name.getText().toString());
    }

    @Test
    public void deletedHospitalizationLeavesCensusAndGoesUp() throws Exception {
        String email = "eve@example.com";
        serverAccountWithGroup(email, "secret1", "Group of " + email);
        // The expiry is 30 days ahead, which is 2,592,000,000 ms. That exceeds int's
        // 2,147,483,647, hence the long literal.
        server.setPaid(email, "yearly", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        // Set on the server before login, so it reaches the device with the first sync.
        server.setGroupSetting(server.groupGuid(email), "sdh", 1);
        Activity main = logInAndSetPin(email, "secret1", "1234");
        // Granted, so the main screen asks for no permission after the sync
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        startSyncService();
        syncNow(main);
        // The delete button depends on this setting, so the form must not be opened until the sync
        // has brought it down.
        waitFor("the group's settings", DRBO_Settings::isShowDeleteHospitalizationButton);

        PatientInformationActivity form = addForm(main);
        fill(form, "Tom", "Jones");
        save(form);
        HospitalizationInformationActivity encounter = nextOf(form, HospitalizationInformationActivity.class);
        PatientInformationActivity edit = editForm(encounter);
        // Covered by the form, the encounter screen leaves the bus as on a device (Robolectric keeps it resumed)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(encounter);
        // Exactly one patient exists before the delete.
        assertEquals(1, DRBO_Patients.getAllPatientsForCurrent(true, null).size());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.drc_delete_hospitalization_button).getVisibility());
        click(edit, R.id.drc_delete_hospitalization_button);
        confirm();
        // Confirming the delete leads from the form to the patient listing, which then shows its
        // empty view.
        Activity census = nextOf(edit, PatientListingActivity.class);
        assertEquals(View.VISIBLE, census.findViewById(R.id.drc_no_patients_view).getVisibility());
        syncNow(census);
        // optBoolean yields false while the flag is absent, so the wait continues until the
        // deletion reaches the server.
        waitFor("the deletion on the server", () -> server.records(server.groupGuid(email), "hospitalization").get(0).optBoolean("deleted"));
    }

    /** Opens the referrer picker from the form, filters it, taps a row (0 for the first shown) and goes back. */
    private static LinearLayout pickReferrer(PatientInformationActivity form, String filter, int row) {
        // The row index counts every child, hidden ones included, because the filter hides rows
        // but does not remove them. The list is returned so the caller can check which rows were
        // hidden.
        click(form, R.id.drc_patient_hospitalization_referrer);
        ReferrerSelectionActivity picker = nextOf(form, ReferrerSelectionActivity.class);
        type(picker, R.id.drc_referrer_filter_field, filter);
        LinearLayout items = picker.findViewById(R.id.drc_referrer_filter_items);
        // Finishing the picker before returnResult hands back the result set by the tap.
        items.getChildAt(row).performClick();
        picker.finish();
        returnResult(picker, form);
        return items;
    }

    @Test
    public void referrerAddedAndPicked() throws Exception {
        Activity main = paidSignedIn("fay@example.com");
        startSyncService();
        PatientInformationActivity form = addForm(main);
        fill(form, "Tom", "Jones");
        TextView referrer = form.findViewById(R.id.drc_patient_hospitalization_referrer);

        click(form, R.id.drc_patient_hospitalization_referrer);
        ReferrerSelectionActivity picker = nextOf(form, ReferrerSelectionActivity.class);
        // Each name is typed into the filter and then added, so two referrers are created.
        for (String name : new String[] {"Dr. Baker", "Dr. Adams"}) {
            type(picker, R.id.drc_referrer_filter_field, name);
            click(picker, R.id.drc_referrer_add_button);
        }
        picker.finish();
        returnResult(picker, form);
        // After the adds, the form holds the last referrer added.
        assertEquals("Dr. Adams", referrer.getText().toString());

        pickReferrer(form, "", 0);
        // Tapping the referrer that is already selected clears it.
        assertEquals("", referrer.getText().toString());
        click(form, R.id.drc_patient_hospitalization_referrer); // picked, then rotated
        // A fresh picker is built from the intent the form just started, so that it can be
        // recreated.
        ActivityController<ReferrerSelectionActivity> turned = Robolectric.buildActivity(ReferrerSelectionActivity.class, shadowOf(form).getNextStartedActivity()).setup();
        ((LinearLayout) turned.get().findViewById(R.id.drc_referrer_filter_items)).getChildAt(0).performClick();
        // The tap comes before recreation, so the pick must survive it to be returned.
        turned.recreate();
        turned.get().finish();
        returnResult(turned.get(), form);
        // Row 0 is Dr. Adams, although Dr. Adams was added second.
        assertEquals("Dr. Adams", referrer.getText().toString());
        LinearLayout items = pickReferrer(form, "Bak", 1);
        // The "Bak" filter hides Dr. Adams but leaves it as child 0, which is why row 1 is Dr.
        // Baker.
        assertEquals(View.GONE, items.getChildAt(0).getVisibility());
        // Changing the admission date afterwards must leave the chosen referrer unchanged.
        pickDate(form, R.id.drc_patient_hospitalization_doa, new DateTime(2024, 5, 3, 0, 0));
        assertEquals("Dr. Baker", referrer.getText().toString());
        save(form);

        HospitalizationInformationActivity encounter = nextOf(form, HospitalizationInformationActivity.class);
        assertEquals("Dr. Baker", encounter.getHospitalization().getReferringDoctor());
        String group = server.groupGuid("fay@example.com");
        // The referrer travels on the hospitalization, both locally and on the server.
        assertEquals("Dr. Baker", server.records(group, "hospitalization").get(0).getString("referringDoctor"));
        syncNow(main);
        // The wait ends when no referrer is still pending sync. The counts then show two referrers
        // on each side, with no duplicates.
        waitFor("the referrers back from the server", () -> ReferrerController.getAllForSync().isEmpty());
        assertEquals(2, server.records(group, "referrer").size());
        assertEquals(2, ReferrerController.getAll().size());
    }

    @Test
    public void aDatePickedEastOfUtcKeepsItsDay() throws Exception {
        PatientInformationActivity form = addForm(signedIn("ivy@example.com"));
        // Both default zones are saved and put back in the finally block, so later tests run in
        // the original zone.
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        try {
            // Tokyo is UTC+9, so local midnight is 15:00 UTC on the previous day. A conversion
            // that drops the zone would show the birth date one day early.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            DateTimeZone.setDefault(DateTimeZone.forID("Asia/Tokyo"));
            pickDate(form, R.id.drc_patient_birth_date, BIRTH);
            // Reopening the dialog and pressing OK without changing it checks that the stored
            // value seeds the picker without moving it by a day.
            click(form, R.id.drc_patient_birth_date); // opened again and left as it is
            ((AlertDialog) ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("select-dob")).getDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // Noon UTC, formatted in GMT, gives the birth day itself, and noon keeps its day under
            // any offset up to 12 hours.
            assertEquals(TimeController.formatDateInGMT(new DateTime(1950, 3, 14, 12, 0, DateTimeZone.UTC).toDate()),
                    ((TextView) form.findViewById(R.id.drc_patient_birth_date)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    @Test
    public void formRefusesMissingNameOrAdmissionDate() throws Exception {
        PatientInformationActivity form = addForm(signedIn("gil@example.com"));
        // An empty last name must be refused.
        fill(form, "Tom", "");
        save(form);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Missing Fields", shadowOf(first).getTitle().toString());

        type(form, R.id.drc_patient_last_name, "Jones");
        // Cancel clears the admission date, so the second save must be refused for that field.
        pickDate(form, R.id.drc_patient_hospitalization_doa, null);
        save(form);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog proves the second save raised its own alert, rather than the first
        // alert still being shown.
        assertNotSame(first, second);
        assertEquals("Missing Fields", shadowOf(second).getTitle().toString());
        assertFalse(form.isFinishing());
        // Neither refused save stored a patient, and the form stays open.
        assertTrue(DRBO_Patients.getAllPatientsForCurrent(true, null).isEmpty());
    }

    @Test
    public void typeAndInsuranceMapToTheirButtons() throws Exception {
        // Array index equals button index for admission type.
        HospitalizationAdmissionTypeEnum[] types = {HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_NOT_SET,
                HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_IN_PATIENT, HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_OUT_PATIENT,
                HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_EMERGENCY_DEPARTMENT, HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_OBSERVATION_STATUS};
        // Array index equals button index for insurance type.
        HospitalizationInsuranceTypeEnum[] insurances = {HospitalizationInsuranceTypeEnum.NOT_SET, HospitalizationInsuranceTypeEnum.NONE,
                HospitalizationInsuranceTypeEnum.INSURED, HospitalizationInsuranceTypeEnum.MEDICARE, HospitalizationInsuranceTypeEnum.MEDICADE};
        PatientInformationActivity form = addForm(signedIn("hal@example.com"));
        fill(form, "Tom", "Jones");
        save(form);
        HospitalizationInformationActivity encounter = nextOf(form, HospitalizationInformationActivity.class);
        int id = encounter.getHospitalization().getHospitalizationId();

        for (int i = 0; i < 5; i++) {
            PatientInformationActivity edit = editForm(encounter);
            // Each pass first sees what the previous pass saved. For i equal to 2, the previous
            // pass checked admission 1 and insurance 3, and 5 minus 2 is 3. On the first pass,
            // fill left both groups at button 0.
            assertEquals(i == 0 ? 0 : i - 1, checked(edit, R.id.drc4_demo_button_admission));
            assertEquals(i == 0 ? 0 : 5 - i, checked(edit, R.id.drc4_demo_button_insurance));
            check(edit, R.id.drc4_demo_button_admission, i);
            // Insurance runs in the opposite direction, so the two groups get different indexes on
            // every pass except i equal to 2.
            check(edit, R.id.drc4_demo_button_insurance, 4 - i);
            save(edit);
            // The saved types are read back from the store by id after each save.
            DRDTO_Hospitalization h = DRBO_Hospitalizations.getHospitalization(id);
            assertEquals(types[i], h.getHospitalizationType());
            assertEquals(insurances[4 - i], h.getHospitalizationInsuranceType());
        }
    }
}
