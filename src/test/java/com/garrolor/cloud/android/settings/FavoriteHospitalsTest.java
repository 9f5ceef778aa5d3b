/*
 * Checks of favourite hospitals. A nearby hospital is chosen from the device's position, made a
 * favourite, offered by the patient form and then synced. The group tab of the preferred-hospitals
 * screen must keep showing after the activity is recreated. The first check needs the location
 * permission granted and the position simulated after the main screen has started. The favourite's
 * guid must then match on the server and on the device.
 */
package com.garrolor.cloud.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospital;
import com.garrolor.cloud.android.patient.PatientInformationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class FavoriteHospitalsTest extends RefDataTestBase {

    /**
     * This is the guid expected both as the server's refGuid for the favourite and as the client
     * guid kept on the device after the sync.
     */
    private static final String MASS_GENERAL = "e6ae75b6-4a69-5d2a-86cb-e1d63993303e";

    @Test
    public void nearbyHospitalMadeFavouriteIsOfferedByThePatientFormAndSynced() throws Exception {
        // The device is in Boston; the main screen records the position once location is allowed.
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the main screen starts, so that it can listen for the
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location boston = new Location(LocationManager.NETWORK_PROVIDER);
        boston.setLatitude(42.36);
        boston.setLongitude(-71.06);
        Activity main = paidAndSignedIn("ann@example.com");
        updateAfterSync(main);
        // The position is simulated only after the main screen has started and synced.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(boston);

        PatientInformationActivity form = launch(PatientInformationActivity.class,
                PatientInformationActivity.getIntentToStartAddActivity(app)).get();
        click(form, R.id.drc_patient_hospitalization_hospital);
        AlertDialog hospitals = ShadowAlertDialog.getLatestAlertDialog();
        // No favourites exist yet, so the dialog's list is empty. Its neutral button opens the
        // hospital manager.
        assertEquals(0, hospitals.getListView().getCount());
        hospitals.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        ManageHospitalsActivity manage = nextOf(form, ManageHospitalsActivity.class);
        ActionBar bar = manage.getSupportActionBar();
        // Tab index 2 holds the nearby list, and its fragment is tagged "tab3".
        bar.selectTab(bar.getTabAt(2));
        idle();
        ListView nearby = manage.getSupportFragmentManager().findFragmentByTag("tab3").getView().findViewById(R.id.drc_list_view);
        assertEquals(1, nearby.getCount());
        assertEquals("Massachusetts General Hospital", ((DRDTO_Hospital) nearby.getItemAtPosition(0)).getHospitalName());
        // Clicking the single nearby hospital makes it the favourite that the form offers later.
        shadowOf(nearby).performItemClick(0);
        // A typed name finds hospitals anywhere.
        EditText search = manage.findViewById(R.id.drc_search_codes);
        // An IME search action with a name replaces the same list's contents, so the first item is
        // the Cleveland hospital.
        search.setText("cleveland");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Cleveland Clinic Main Campus", ((DRDTO_Hospital) nearby.getItemAtPosition(0)).getHospitalName());

        click(form, R.id.drc_patient_hospitalization_hospital);
        ListView offered = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The form now offers exactly one hospital, shown by its short name and not the full name
        // from the list.
        assertEquals(1, offered.getCount());
        assertEquals("Mass General", offered.getItemAtPosition(0).toString());

        // The next sync takes the favourite up; the server's echo clears its flag.
        syncFrom(main);
        // The server keeps the favourite under the expected refGuid, and afterwards nothing is
        // left to sync.
        List<JSONObject> stored = server.records(server.groupGuid("ann@example.com"), "favoriteHospital");
        assertEquals(MASS_GENERAL, stored.get(0).getString("refGuid"));
        assertFalse(DRBO_RefData.needsSync());
        assertEquals(MASS_GENERAL, DRBO_RefData.getMyFavoriteHospitals().get(0).getClientGuid());
    }

    @Test
    public void afterRecreationTheGroupTabStillShowsTheGroupList() throws Exception {
        signedIn("bob@example.com");
        ActivityController<PreferedHospitalsActivity> screen = launch(PreferedHospitalsActivity.class,
                PreferedHospitalsActivity.getIntentToViewActivity(RuntimeEnvironment.getApplication()));
        // Navigation item 2 is selected before the recreate and item 1 after it, so the restored
        // screen has to switch tabs.
        screen.get().getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        screen.recreate();
        idle();
        screen.get().getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        // Fragments left over from other tabs are detached, so only attached ones must be
        // GroupHospitalsFragment.
        for (Fragment shown : screen.get().getSupportFragmentManager().getFragments()) {
            if (!shown.isDetached()) {
                assertEquals(GroupHospitalsFragment.class, shown.getClass());
            }
        }
    }
}
