/*
 * Checks the app database directly, without a server. Each test opens the databases itself, and
 * the @After closes them so the next test starts with them closed. The tests cover unpacking and
 * upgrading the shipped database, opening it only with the current key, and ending the transaction
 * after a failed statement.
 */
package com.garrolor.cloud.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrolor.cloud.android.business.bo.DRBO_Base;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.bo.SqlController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the start rests on: the shipped database unpacked, upgraded and keyed. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @After
    public void close() {
        DatabaseUtil.closeDatabases();
    }

    @Test
    public void shippedDatabaseIsUnpackedAndUpgradedTo24() {
        // Relies on each test starting with fresh app storage, so nothing is unpacked before the
        // first open.
        assertFalse(DatabaseUtil.isLocalDatabaseUnpacked());
        DatabaseUtil.openDatabases(DatabaseUtil.DEFAULT_KEY);
        assertTrue(DatabaseUtil.isLocalDatabaseUnpacked());
        assertEquals(24, DRBO_Base.readInteger("SELECT [VERSION_VALUE] FROM DRC_VERSION", "VERSION_VALUE", SqlController.getDatabase(), null));
        // A table that only an upgrade creates.
        assertEquals(0, DRBO_Base.readInteger("SELECT COUNT(*) AS C FROM DRC_BLOCK", "C", SqlController.getDatabase(), null));
    }

    @Test
    public void onlyTheCurrentKeyOpensTheDatabase() {
        DatabaseUtil.openDatabases(DatabaseUtil.DEFAULT_KEY);
        assertTrue(DatabaseUtil.isKey(DatabaseUtil.DEFAULT_KEY));
        assertFalse(DatabaseUtil.isKey("not-the-key"));

        // After rekey the new key opens the database and the default key no longer does.
        DatabaseUtil.rekey("5678");
        assertTrue(DatabaseUtil.isKey("5678"));
        assertFalse(DatabaseUtil.isKey(DatabaseUtil.DEFAULT_KEY));
    }

    @Test
    public void aFailedUpdateLeavesNoTransactionOpen() {
        DatabaseUtil.openDatabases(DatabaseUtil.DEFAULT_KEY);
        DRBO_Base.executeUpdate("INSERT INTO DRC_SETTING (SETTING_KEY, SETTING_VALUE) VALUES ('k', '1')");
        try {
            // Reuses the key 'k' from the insert above. The catch swallows the failure so the
            // assertion below still runs.
            DRBO_Base.executeUpdate("INSERT INTO DRC_SETTING (SETTING_KEY, SETTING_VALUE) VALUES ('k', '2')");
        } catch (RuntimeException duplicateKey) {
            // the statement fails; its transaction must still end
        }
        // This would be true if executeUpdate left its transaction open when the statement failed.
        assertFalse(SqlController.getDatabase().inTransaction());
    }
}
