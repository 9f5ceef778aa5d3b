/*
 * Hosts AppPINFragment in a blank frame, where the fragment detects this activity's type and runs
 * its change-PIN flow, finishing the activity once the rekey completes. The fragment is added only
 * when there is no saved state, since the fragment manager restores it after recreation.
 */
package com.garrolor.cloud.android.core.pin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;

public class ChangePINActivity extends BaseFragmentCloudActivity {

    public static final String EXTRA_START_MAIN = "EXTRA_START_MAIN";

    private static final String IS_CHANGE_PIN = "IS_CHANGE_PIN";
    /**
     * Starts true and has no setter; onSaveInstanceState writes it under IS_CHANGE_PIN.
     */
    private boolean isChangePIN = true;
    public boolean isChangePIN() {
        return isChangePIN;
    }

    public static Intent getIntentToChangePin(Context context)
    {
        // Carries no extras.
        return new Intent(context, ChangePINActivity.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean(IS_CHANGE_PIN, isChangePIN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mhcore_app_blank_activity);

        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.blank_frame, new AppPINFragment());
            ft.commit();
        }
    }
}
