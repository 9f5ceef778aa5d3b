/*
 * Checks that on a fresh install AppStartupActivity starts LoginOrCreateAccountActivity as its
 * next screen; the test needs no CloudServer.
 */
package com.garrolor.cloud.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import com.garrolor.cloud.android.core.AppStartupActivity;
import com.garrolor.cloud.android.registration.LoginOrCreateAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void freshInstallLandsOnLoginOrCreate() {
        AppStartupActivity start = Robolectric.buildActivity(AppStartupActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        // If nothing was started, next is null and getComponent throws, which also fails the test.
        assertEquals(LoginOrCreateAccountActivity.class.getName(), next.getComponent().getClassName());
    }
}
