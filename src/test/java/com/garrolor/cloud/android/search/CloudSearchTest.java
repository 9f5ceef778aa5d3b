/*
 * Checks of the cloud patient search for a paid account and for an unpaid one. The paid check
 * posts a patient to the server's search endpoint and searches for it by last name. It then opens
 * the single result and recreates that screen, and checks the prior hospitalization card's name,
 * colour and room line. Finally it adds a hospitalization, which creates the patient on the
 * device. The unpaid check expects the search screen to refuse service.
 */
package com.garrolor.cloud.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.CloudFeaturesTestBase;
import com.garrolor.cloud.android.business.bo.DRBO_Patients;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CloudSearchTest extends CloudFeaturesTestBase {

    @Test
    public void searchFindsGroupPatientAndAddsHospitalization() throws Exception {
        Activity main = paidSignedIn("ann@example.com");
        firstSyncDone();
        // The variable holds the current time in seconds. The birth date is 40 × 365 × 86400 =
        // 1,261,440,000 seconds earlier, and the hospitalization date is 30 × 86400 = 2,592,000
        // seconds earlier.
        long day = System.currentTimeMillis() / 1000;
        post("search.ashx", new JSONObject().put("action", "findPatient")
                .put("userInfo", new JSONObject().put("username", "ann@example.com").put("password", "secret1"))
                .put("firstName", "Pat").put("lastName", "Roe").put("dateOfBirth", day - 40 * 365 * 86400L)
                .put("hospitalizationDate", day - 30 * 86400L).put("roomNumber", "12B"));

        choose(main, "Cloud Search");
        CloudSearchActivity search = nextOf(main, CloudSearchActivity.class);
        type(search, R.id.drc_patient_last_name, "Roe");
        click(search, R.id.drc_search_patient_button);
        CloudSearchResultsActivity results = nextOf(search, CloudSearchResultsActivity.class);
        ListView found = results.findViewById(R.id.drc_activity_hospitalizations);
        // The search on "Roe" alone yields exactly one hospitalization.
        assertEquals(1, found.getAdapter().getCount());
        tap(found, 0);

        // The started intent is taken from the results screen and used to build the patient screen
        // by hand. This allows recreate to check that the screen's state survives being rebuilt.
        Intent open = shadowOf(results).getNextStartedActivity();
        ActivityController<CloudPatientSearchResultActivity> patient = Robolectric.buildActivity(CloudPatientSearchResultActivity.class, open).setup();
        patient.recreate();
        idle();
        ListView prior = patient.get().findViewById(R.id.drc_list_view);
        // Calling getView with a null convertView inflates a new row for item 0, so its fields can
        // be read.
        View row = prior.getAdapter().getView(0, null, prior);
        assertEquals("Roe, Pat", ((TextView) row.findViewById(R.id.drc_hospitalization_card_patient_name)).getText().toString());
        // The colour the greying rules pick for this row stays.
        assertEquals(row.getResources().getColor(R.color.grey),
                ((TextView) row.findViewById(R.id.drc_hospitalization_card_patient_name)).getCurrentTextColor());
        // The room comes from the posted data, and no hospital was sent, hence "No Hospital".
        assertEquals("12B @ No Hospital", ((TextView) row.findViewById(R.id.drc_hospitalization_card_room_hospital)).getText().toString());

        choose(patient.get(), "Add Hospitalization");
        HospitalizationInformationActivity added = nextOf(patient.get(), HospitalizationInformationActivity.class);
        // The added hospitalization points at a patient stored on the device with the searched
        // last name.
        assertEquals("Roe", DRBO_Patients.getPatient(added.getHospitalization().getPatientId()).getLastName());
    }

    @Test
    public void searchRefusedWhileUnpaid() throws Exception {
        Activity main = signedIn("bob@example.com");
        choose(main, "Cloud Search");
        CloudSearchActivity search = nextOf(main, CloudSearchActivity.class);

        // An unpaid user gets the "Sub Expired" toast, the search button is GONE, and no "Search"
        // menu item exists.
        assertEquals("Sub Expired", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, search.findViewById(R.id.drc_search_patient_button).getVisibility());
        assertNull(menuItem(search, "Search"));
    }
}
