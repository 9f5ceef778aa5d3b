/*
 * Checks two things about the reference database. A newer one announced by sync is downloaded and
 * applied, and the hospital favourites come back afterwards. A cancelled download leaves the
 * current database in place, and the reload button stays shown, also offline. The databases
 * offered by the server are built by unzipping the shipped asset, rewriting its download date and
 * zipping it again.
 */
package com.garrolor.cloud.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.database.sqlite.SQLiteDatabase;

import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.bo.DRSQL_RefDatabase;
import com.garrolor.cloud.android.business.otto.DownloadRefererenceDatabaseFinishedMessage;
import com.garrolor.cloud.android.business.util.Util;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class UpdateReferenceDatabaseTest extends RefDataTestBase {

    /**
     * The hospital guid that is favourited before the update and expected first among the
     * favourites after it.
     */
    private static final String MASS_GENERAL = "e6ae75b6-4a69-5d2a-86cb-e1d63993303e";

    @Test
    public void newerDatabaseAnnouncedBySyncIsDownloadedReadAndGetsTheFavouritesBack() throws Exception {
        Activity main = paidAndSignedIn("ann@example.com");
        // The first update screen run follows the initial sync. The favourite is set afterwards,
        // and a sync then includes it before any database swap.
        updateAfterSync(main);
        DRBO_RefData.setHospitalFavorite(MASS_GENERAL, true, true);
        syncFrom(main);

        // Offers a newer database with identifier 2016-a and date 2016-01-01. The next sync
        // announces it, and the listing screen starts the update screen with FORCE.
        server.addReferenceDatabase("2016-a", shippedDatabaseDatedAs("2016-01-01"));
        syncFrom(main);
        UpdateReferenceDatabaseActivity update = updateAfterSync(main);

        assertTrue(update.getIntent().hasExtra("FORCE"));
        // The file name is the identifier plus .db, and the internal version is the date written
        // into DRC_DOWNLOAD_DATE by shippedDatabaseDatedAs.
        assertEquals("2016-a.db", DRSQL_RefDatabase.currentDatabaseName());
        assertEquals("2016-01-01", DRSQL_RefDatabase.getRefDataInternalVersion());
        assertEquals(MASS_GENERAL, DRBO_RefData.getMyFavoriteHospitals().get(0).getClientGuid());
    }

    /** Sees each reference database download end. */
    public static class DownloadWatcher {
        /**
         * Set by the first finished message and never reset, so one watcher serves one download.
         */
        boolean finished;

        @Subscribe
        public void onFinished(DownloadRefererenceDatabaseFinishedMessage message) {
            finished = true;
        }
    }

    @Test
    public void cancelledDownloadIsNotAppliedAndWithoutNetworkTheButtonsStay() throws Exception {
        server.addReferenceDatabase("2016-a", shippedDatabaseDatedAs("2016-01-01"));
        // The update screen started by this sync is not launched. Instead the screen is started
        // directly below from a plain intent without FORCE.
        syncFrom(paidAndSignedIn("ann@example.com"));
        String current = DRSQL_RefDatabase.currentDatabaseName();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateReferenceDatabaseActivity.class);
        UpdateReferenceDatabaseActivity update = launch(UpdateReferenceDatabaseActivity.class, intent).get();
        DownloadWatcher watcher = new DownloadWatcher();
        // Registered before the click so that the finished message of the cancelled download
        // cannot be missed.
        Util.bus().register(watcher);
        update.getReloadDatabaseButton().performClick();
        // Cancel follows the reload click at once. The test then needs the finished message to
        // arrive anyway and the database name to be unchanged.
        update.getCancelButton().performClick();
        waitFor("the cancelled download to end", () -> watcher.finished);
        assertEquals(current, DRSQL_RefDatabase.currentDatabaseName());
        assertEquals(View.VISIBLE, update.getReloadDatabaseButton().getVisibility());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the wifi and mobile network info is how this test takes the device offline
        // before the forced launch.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // A copy of the first intent with FORCE added, the extra the update screen receives after
        // a sync.
        update = launch(UpdateReferenceDatabaseActivity.class, new Intent(intent).putExtra("FORCE", true)).get();
        assertEquals(View.VISIBLE, update.getReloadDatabaseButton().getVisibility());
    }

    /** The shipped reference database with another DRC_DOWNLOAD_DATE, zipped. */
    private static byte[] shippedDatabaseDatedAs(String date) throws Exception {
        File db = File.createTempFile("refdata", ".db");
        // Only the first entry of the shipped zip is copied. getNextEntry must run before
        // transferTo, which then reads just that entry; the cast is needed because the stream is
        // declared as InputStream.
        try (InputStream in = new ZipInputStream(new FileInputStream("src/main/assets/refdata-2015-a.db.zip"));
             FileOutputStream out = new FileOutputStream(db)) {
            ((ZipInputStream) in).getNextEntry();
            in.transferTo(out);
        }
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Sets VALUE on every row of DRC_DOWNLOAD_DATE, the value later expected from
        // getRefDataInternalVersion.
        sql.execSQL("UPDATE DRC_DOWNLOAD_DATE SET VALUE = ?", new Object[]{date});
        sql.close();
        // Re-zips the edited file in memory as one entry named refdata.db, the bytes handed to
        // server.addReferenceDatabase.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("refdata.db"));
            out.write(Files.readAllBytes(db.toPath()));
        }
        return zip.toByteArray();
    }
}
