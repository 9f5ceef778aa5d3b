/*
 * Acts as the routing activity that picks the next screen from stored account, group, approval,
 * PIN and database state, then finishes itself so it does not stay on the back stack. A fully
 * approved user is logged off when no SQL version is stored. Otherwise that user goes to PIN
 * setup, PIN entry or the patient list. A partly set-up account goes to its first missing
 * registration step, and anyone else goes to login or account creation. Two static helpers send
 * the user to the launcher or restart this routing in a clean task.
 */
package com.garrolor.cloud.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.core.pin.AppPINActivity;
import com.garrolor.cloud.android.core.pin.AppPINExplainationActivity;
import com.garrolor.cloud.android.core.pin.PinManager;
import com.garrolor.cloud.android.registration.AwaitingGroupMembershipApprovalActivity;
import com.garrolor.cloud.android.registration.FindGroupActivity;
import com.garrolor.cloud.android.registration.LoginOrCreateAccountActivity;
import com.garrolor.cloud.android.registration.VerifyAccountActivity;

public class AppStartupActivity extends BaseNonPINActivity {

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean disableBackButton()
    {
        return false;
    }


    public static void goToHomeScreen(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void relaunch(Context context)
    {
        Intent relaunch = new Intent(context, AppStartupActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK. Together they drop every activity
        // in the task, so the routing runs again on a fresh stack.
        relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(relaunch);
    }

    private boolean isLogoffUpgrade()
    {
        String sqlVersion = DRBO_Settings.getSQLVersion();
        // A null or empty stored version counts as an upgrade that requires logoff; any non-empty
        // value passes.
        return sqlVersion == null || sqlVersion.length() == 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DRBO_Settings.hasLoggedInAccount(this) == true &&
            DRBO_Settings.isInGroup() == true &&
            DRBO_Settings.isGroupApproved() == true &&
            DRBO_Settings.isAccountApproved() == true)
        {
            //no stored SQL version means the user has to be logged off.
            if (isLogoffUpgrade())
            {
                PinManager.logoff(this);
                // Returning here skips finish(), so whatever follows the logoff is left to
                // PinManager.logoff.
                return;
            }

            //they've already logged in to an account, they are in an approved group.
            if (DRBO_Settings.hasPINBeenSet(this) == false)
            {
                //lets make them set the PIN.
                Intent intent = new Intent(AppStartupActivity.this, AppPINExplainationActivity.class);
                startActivity(intent);
            }
            else if (DatabaseUtil.isDatabaseOpen() == false)
            {
                Intent intent = new Intent(AppStartupActivity.this, AppPINActivity.class);
                startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(AppStartupActivity.this, PatientListingActivity.class);
                startActivity(intent);
            }

            finish();
        }
        else if (DRBO_Settings.hasLoggedInAccount(this))
        {
            // The first branch failed while an account is logged in, so at least one of the three
            // checks below is false and exactly one starts a screen. A missing group is handled
            // before account verification, and account verification before group approval.
            if (DRBO_Settings.isInGroup() == false)
            {
                //account exist but no group, force them to add/create a group
                startActivityForResult(FindGroupActivity.getIntentToStartActivity(this), SHOW);
            }
            else if (DRBO_Settings.isAccountApproved() == false)
            {
                //go to enter the verification code.
                startActivityForResult(VerifyAccountActivity.getIntentToStartActivity(this), SHOW);
            }
            else if (DRBO_Settings.isGroupApproved() == false)
            {
                //account exist, waiting for group approval
                startActivityForResult(AwaitingGroupMembershipApprovalActivity.getIntentToStartActivity(this), SHOW);
            }

            finish();
        }
        else
        {
            Intent intent = new Intent(AppStartupActivity.this, LoginOrCreateAccountActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
