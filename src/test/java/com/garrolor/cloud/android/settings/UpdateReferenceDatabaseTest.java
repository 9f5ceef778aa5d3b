package com.garrolor.cloud.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.bo.DRSQL_RefDatabase;

import org.junit.Test;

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

    private static final String MASS_GENERAL = "e6ae75b6-4a69-5d2a-86cb-e1d63993303e";

    @Test
    public void newerDatabaseAnnouncedBySyncIsDownloadedReadAndGetsTheFavouritesBack() throws Exception {
        Activity main = paidAndSignedIn("ann@example.com");
        updateAfterSync(main);
        DRBO_RefData.setHospitalFavorite(MASS_GENERAL, true, true);
        syncFrom(main);

        server.addReferenceDatabase("2016-a", shippedDatabaseDatedAs("2016-01-01"));
        syncFrom(main);
        UpdateReferenceDatabaseActivity update = updateAfterSync(main);

        assertTrue(update.getIntent().hasExtra("FORCE"));
        assertEquals("2016-a.db", DRSQL_RefDatabase.currentDatabaseName());
        assertEquals("2016-01-01", DRSQL_RefDatabase.getRefDataInternalVersion());
        assertEquals(MASS_GENERAL, DRBO_RefData.getMyFavoriteHospitals().get(0).getClientGuid());
    }

    /** The shipped reference database with another DRC_DOWNLOAD_DATE, zipped. */
    private static byte[] shippedDatabaseDatedAs(String date) throws Exception {
        File db = File.createTempFile("refdata", ".db");
        try (InputStream in = new ZipInputStream(new FileInputStream("src/main/assets/refdata-2015-a.db.zip"));
             FileOutputStream out = new FileOutputStream(db)) {
            ((ZipInputStream) in).getNextEntry();
            in.transferTo(out);
        }
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        sql.execSQL("UPDATE DRC_DOWNLOAD_DATE SET VALUE = ?", new Object[]{date});
        sql.close();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("refdata.db"));
            out.write(Files.readAllBytes(db.toPath()));
        }
        return zip.toByteArray();
    }
}
