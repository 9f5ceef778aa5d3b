/*
 * Hosts the screen explaining why a PIN is required and tells its base activity to disable back,
 * sending the user home instead, so the explanation cannot be skipped.
 */
package com.garrolor.cloud.android.core.pin;

import android.os.Bundle;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.core.BaseNonPINActivity;

/**
 * Why do we need a PIN
 */
public class AppPINExplainationActivity extends BaseNonPINActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_frame, new AppPINExplainationFragment()).commit();
    }

    @Override
    public boolean disableBackButton() {
        return true;
    }

    @Override
    public boolean goToHomeScreenOnBack() {
        return true;
    }
}
