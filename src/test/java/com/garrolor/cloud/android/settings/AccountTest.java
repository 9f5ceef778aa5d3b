/*
 * Checks of what the account settings screen and the expiry notice show for paid, expired and
 * never-paid accounts, and of the privacy policy screen. The expiry notice is a dialog fragment
 * tagged fragment_expired, and notice reads its message view. The never-paid check also requires
 * that no sync is recorded and that no group data is kept on the device.
 */
package com.garrolor.cloud.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.CloudFeaturesTestBase;
import com.garrolor.cloud.android.business.bo.DRBO_Patients;
import com.garrolor.cloud.android.business.bo.DRBO_Sync;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AccountTest extends CloudFeaturesTestBase {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String notice(Activity main) {
        // The notice is looked up by the fragment tag, and its text is read from the standard
        // android.R.id.message view.
        return ((TextView) dialog((FragmentActivity) main, "fragment_expired").findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void paidAccountInfo() throws Exception {
        Activity main = paidSignedIn("ann@example.com");
        firstSyncDone();
        choose(main, "Account Settings");
        AccountSettingsActivity info = nextOf(main, AccountSettingsActivity.class);

        assertEquals("ann@example.com", text(info, R.id.drc_activity_account_settings_email_value));
        assertEquals("Monthly", text(info, R.id.drc_activity_account_settings_sub_type));
        assertEquals("Remaining: 29 Days", text(info, R.id.drc_activity_account_settings_sub_expires));
    }

    @Test
    public void expiredAccountToldItsGraceDaysLeftAndInfo() throws Exception {
        serverAccountWithGroup("ann@example.com", "secret1", "Ward 4");
        // The subscription expired 2 days and 1 hour ago. The notice then reports 3 grace days
        // left, and settings shows "Expired 2 Days ago".
        server.setPaid("ann@example.com", "yearly", System.currentTimeMillis() - 2 * DAY - 3600 * 1000);
        Activity main = logInAndSetPin("ann@example.com", "secret1", "1234");
        firstSyncDone();

        assertTrue(notice(main), notice(main).contains("grace period of 3 days remaining"));
        choose(main, "Account Settings");
        AccountSettingsActivity info = nextOf(main, AccountSettingsActivity.class);
        assertEquals("Yearly", text(info, R.id.drc_activity_account_settings_sub_type));
        assertEquals("Expired 2 Days ago", text(info, R.id.drc_activity_account_settings_sub_expires));
    }

    @Test
    public void neverPaidAccountNotSyncedByItselfNorKeptAndNoticed() throws Exception {
        Activity main = signedIn("bob@example.com");
        // A patient is placed in the unpaid group on the server, so the check can show that a
        // refused sync keeps none of it.
        post("search.ashx", new JSONObject().put("action", "findPatient")
                .put("userInfo", new JSONObject().put("username", "bob@example.com").put("password", "secret1"))
                .put("firstName", "Pat").put("lastName", "Roe"));
        // Time moves on by 1000 while no notice appears, which shows that no sync started by
        // itself.
        later(1000);
        assertNull("no sync on opening", ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("fragment_expired"));

        choose(main, "Sync Now");
        // The notice appears only after a sync that was asked for. The last sync date then stays
        // null, and the group's patient has no local id above 0.
        waitFor("sync answered", () -> ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("fragment_expired") != null);
        assertTrue(notice(main), notice(main).contains("your grace period has expired"));
        assertNull(DRBO_Sync.getLastSyncDate());
        String roe = server.records(server.groupGuid("bob@example.com"), "patient").get(0).getString("clientGuid");
        assertTrue("the group's patient is not kept", DRBO_Patients.getPatientIdFromClientGuid(roe) <= 0);
        choose(main, "Account Settings");
        // The "none" subscription view is shown for an account that never paid.
        assertEquals(View.VISIBLE, nextOf(main, AccountSettingsActivity.class).findViewById(R.id.drc_activity_account_settings_sub_none).getVisibility());
    }

    @Test
    public void privacyPolicyShown() throws Exception {
        Activity main = signedIn("bob@example.com");
        choose(main, "Privacy Policy");
        PrivacyPolicyActivity policy = nextOf(main, PrivacyPolicyActivity.class);

        String asset;
        // The asset is read as UTF-8 so that it compares as the same string the screen shows.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("privacy.txt")) {
            asset = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The length check keeps the equality from passing on two empty texts.
        assertTrue(asset.length() > 100);
        assertEquals(asset, text(policy, R.id.privacy_text_view));
    }
}
