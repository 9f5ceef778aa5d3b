/*
 * Runs the listing screen's sync against the stub cloud server and checks how it behaves. Chosen
 * sync options are saved, and a cancelled sync keeps nothing. Local changes go up and come back
 * with server guids and cleared flags, and another member's edits and deletions come down. A
 * record that fails to store rolls back, an unpaid account keeps nothing, and request timestamps
 * use a decimal point in any locale. Each test seeds the server through the base class helpers,
 * then calls runSyncService and syncNow to run a sync to its end.
 */
package com.garrolor.cloud.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Credentials;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DRBO_Sync;
import com.garrolor.cloud.android.business.bo.DRSQL_RefDatabase;
import com.garrolor.cloud.android.business.bo.SqlController;
import com.garrolor.cloud.android.business.dto.DataSyncTypeEnum;
import com.garrolor.cloud.android.business.dto.MediaDataSyncTypeEnum;
import com.garrolor.cloud.android.business.referrers.ReferrerController;
import com.garrolor.cloud.android.core.LoadingView;
import com.garrolor.cloud.android.core.PatientListingActivity;
import com.garrolor.cloud.android.core.CensusTestBase;
import com.garrolor.cloud.android.business.util.Config;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Date;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Sync with the cloud service from the main screen, and the rules it keeps. */
public class SyncTest extends CensusTestBase {

    @Test
    public void syncOptionDialogsAndCancellingASync() throws Exception {
        PatientListingActivity screen = paidSignedIn("ann@example.com");
        menu(screen, R.id.drc_menu_listing_data_sync);
        // Options are picked by position: the assertion ties position 2 to manual data sync, and
        // below position 0 to Wi-Fi media sync.
        choose(2);
        assertEquals(DataSyncTypeEnum.SyncTypeManual, DRBO_Settings.getDataSyncType());
        menu(screen, R.id.drc_menu_listing_media_sync);
        choose(0);
        assertEquals(MediaDataSyncTypeEnum.MediaSyncTypeWiFi, DRBO_Settings.getMediaDataSyncType());

        member("bob@example.com", "ann@example.com");
        String carl = guid();
        // Bob's upload of a patient with a hospitalization gives Ann's sync something to download.
        syncUp("bob@example.com", patient(carl, "Carl", "Doe"), hospitalization(guid(), carl, "12", null));
        runSyncService();
        LoadingView loading = screen.findViewById(R.id.drc_loading_view);
        // The server is held busy until the sync has been cancelled; its answer is then dropped.
        Field store = server.getClass().getDeclaredField("st");
        store.setAccessible(true);
        synchronized (store.get(server)) {
            menu(screen, R.id.drc_menu_listing_sync_now);
            // The loading view becomes visible once the sync runs. Its button is the cancel
            // control, clicked while the monitor is still held.
            waitFor("syncing", () -> loading.getVisibility() == View.VISIBLE);
            loading.getButton().performClick();
        }
        waitFor("cancelled", () -> loading.getVisibility() == View.GONE);
        // An empty listing shows that nothing from Bob's upload was kept after the cancel.
        assertEquals("", rows(screen));

        // A second, uncancelled sync brings the patient in, showing the data was on offer all
        // along.
        syncNow(screen);
        assertEquals("Doe, Carl;", rows(screen));
    }

    @Test
    public void recordsGoUpAndComeBackWithServerGuidsAndClearedFlags() throws Exception {
        PatientListingActivity screen = paidSignedIn("ann@example.com");
        // Choosing a preferred modifier creates a local favourite row, and the next assertion
        // requires that this marks the app as needing a sync.
        menu(screen, R.id.drc_menu_listing_prefered_modifiers);
        choose(0);
        assertTrue(DRBO_Sync.needsSync());
        runSyncService();
        syncNow(screen);

        // The server holds the favourite as a favoriteCPTMod record under Ann's group, and its
        // refGuid must equal the local group guid.
        JSONObject stored = server.records(server.groupGuid("ann@example.com"), "favoriteCPTMod").get(0);
        assertEquals(DRBO_RefData.getCPTModifiersGroupFavorites().get(0).getGroupGuid(), stored.getString("refGuid"));
        // The local row must now carry the server's serverGuid, and NEEDS_SYNC must be cleared to
        // 0 by the round trip.
        try (Cursor row = DRSQL_RefDatabase.getDatabase().rawQuery("SELECT SERVER_GUID , NEEDS_SYNC FROM DRC_FAVORITE_CPT_MODIFIER_GROUP", null)) {
            row.moveToFirst();
            assertEquals(stored.getString("serverGuid"), row.getString(0));
            assertEquals(0, row.getInt(1));
        }
        assertTrue(!DRBO_Sync.needsSync());
    }

    @Test
    public void anotherMembersChangesAndDeletionsComeDown() throws Exception {
        PatientListingActivity screen = paidSignedIn("ann@example.com");
        member("bob@example.com", "ann@example.com");
        String carl = guid(), referrer = guid();
        // Built by hand with deleted false. The later syncUp reuses the same object with deleted
        // set to true to remove the referrer.
        JSONObject drWho = new JSONObject().put("type", "referrer").put("clientGuid", referrer).put("name", "Dr. Who").put("deleted", false);
        syncUp("bob@example.com", patient(carl, "Carl", "Doe"), hospitalization(guid(), carl, "12", null), drWho);
        runSyncService();
        syncNow(screen);
        assertEquals("Doe, Carl;", rows(screen));
        assertEquals("Dr. Who", ReferrerController.getAll().get(0).getName());

        // Only the last name changes, from Doe to Dole. The single row "Dole, Carl;" shows the
        // patient was updated in place rather than added again.
        syncUp("bob@example.com", patient(carl, "Carl", "Dole"), drWho.put("deleted", true));
        syncNow(screen);
        assertEquals("Dole, Carl;", rows(screen));
        assertEquals(0, ReferrerController.getAll().size());
    }

    @Test
    public void aRecordThatCannotBeStoredRollsBackAndKeepsTheLastSyncDate() throws Exception {
        PatientListingActivity screen = paidSignedIn("ann@example.com");
        runSyncService();
        syncNow(screen);
        Date last = DRBO_Sync.getLastSyncDate();
        // A round carrying only type, guid, status and isActive, which the test relies on failing
        // to store.
        JSONObject round = new JSONObject().put("type", "round").put("clientGuid", guid()).put("status", 0).put("isActive", true);
        // Fed straight into storeSyncResults without the network. updatedSyncTime is in seconds
        // with a fraction, here one minute ahead of now, so a successful store would have moved
        // the last sync date.
        DRBO_Sync.storeSyncResults(new JSONObject().put("code", "S").put("username", "ann@example.com")
                .put("updatedSyncTime", System.currentTimeMillis() / 1000.0 + 60).put("data", new JSONArray().put(round)));
        // No transaction may be left open after the failure, and the last sync date must keep the
        // earlier sync's value.
        assertFalse(SqlController.getDatabase().inTransaction());
        assertEquals(last, DRBO_Sync.getLastSyncDate());
    }

    @Test
    public void nothingIsKeptWhileUnpaidAndTheNoticeShowsOnce() throws Exception {
        // signedIn, unlike paidSignedIn, is used here for the unpaid case this test names.
        PatientListingActivity screen = (PatientListingActivity) signedIn("ann@example.com");
        member("bob@example.com", "ann@example.com");
        String carl = guid();
        syncUp("bob@example.com", patient(carl, "Carl", "Doe"), hospitalization(guid(), carl, "12", null));
        runSyncService();
        syncNow(screen);
        assertEquals("", rows(screen));
        // Neither Bob's patient nor any physician record may be stored for the unpaid account.
        assertEquals(0, DRBO_Credentials.getAllPhysicians().size());
        // The expired notice is the fragment tagged fragment_expired. Once dismissed, a later sync
        // must not show it again.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("fragment_expired"));

        dialog().dismiss();
        idle();
        syncNow(screen);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("fragment_expired"));
    }

    @Test
    public void aReplyWithoutBodyEndsTheSyncAndDatesGoWithAPointInAnyLocale() throws Exception {
        PatientListingActivity screen = paidSignedIn("ann@example.com");
        runSyncService();
        syncNow(screen);
        List<String> sent = new ArrayList<>();
        Locale locale = Locale.getDefault();
        // A throwaway HTTP server on a free loopback port (port 0). It records each request body
        // and answers 204 with length -1, meaning no body at all.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", ex -> {
            sent.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Locale.setDefault(locale); // only the request is made under the decimal-comma locale
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        empty.start();
        try {
            // The German locale formats decimals with a comma, so a number formatted with the
            // default locale would fail the patterns checked below.
            Locale.setDefault(Locale.GERMANY);
            // Points the app at the throwaway server. The finally block restores the locale and
            // the stub server's URL and stops the throwaway server, even if the sync throws.
            System.setProperty(Config.URL_PROPERTY, "http://127.0.0.1:" + empty.getAddress().getPort());
            syncNow(screen);
        } finally {
            Locale.setDefault(locale);
            System.setProperty(Config.URL_PROPERTY, server.url());
            empty.stop(0);
        }
        // Only the first request is read. Both timestamps must be digits, a point and digits, for
        // example 1451606400.123 and not 1451606400,123.
        JSONObject request = new JSONObject(sent.get(0));
        assertTrue(request.getString("updated"), request.getString("updated").matches("\\d+\\.\\d+"));
        assertTrue(request.getString("updatedLocalized"), request.getString("updatedLocalized").matches("\\d+\\.\\d+"));
    }
}
