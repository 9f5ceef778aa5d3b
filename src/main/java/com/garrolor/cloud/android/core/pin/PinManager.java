/*
 * Tracks app lock state in static fields and decides when to lock. Going to background schedules a
 * database close after Config.secondDelayToLock seconds. Coming back cancels that task and locks
 * if the time since lastBackground has reached the same delay. Locking posts
 * ApplicationLockedMessage, sets the locked flag and closes the databases, and presentLockScreen
 * starts AppPINActivity for a result unless the PIN screen is reported visible.
 */
package com.garrolor.cloud.android.core.pin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garrolor.cloud.android.business.backgroundservices.CoreServices;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.otto.ApplicationLockedMessage;
import com.garrolor.cloud.android.business.util.Config;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.FileUtil;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.core.AppStartupActivity;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PinManager {

    private static boolean hasLoggedInAccount = false;
    private static ScheduledThreadPoolExecutor _closeDatabaseExecutor;

    private static boolean _isAppLocked = false;
    public static Date lastBackground = null;

    private static boolean isPINScreenVisibile = false;

    public static void setPINVisible(boolean isVisible) {
        isPINScreenVisibile = isVisible;
    }

    public static boolean isPINVisible() {
        return isPINScreenVisibile;
    }

    private static int secondTimeOutDelay() {
        return Config.secondDelayToLock();
    }

    public static boolean isAppLocked() {
        return _isAppLocked;
    }

    public static void appLocked(boolean isLocked) {
        _isAppLocked = isLocked;
    }

    /**
     * Locks first so the databases are closed, then stops services, logs the user out, deletes the
     * image directory and relaunches startup.
     */
    public static void logoff(final Context appContext) {

        appLocked();

        CoreServices.stopServices(appContext);
        DRBO_Settings.logoutUser(appContext);
        FileUtil.deleteImageDirectory();
        AppStartupActivity.relaunch(appContext);
    }

    /**
     * Unlike logoff, it neither locks nor relaunches, so any open databases stay open.
     */
    public static void logoffWithoutRelaunch(final Context appContext) {

        CoreServices.stopServices(appContext);
        DRBO_Settings.logoutUser(appContext);
        FileUtil.deleteImageDirectory();
    }

    public static void appLocked() {
        DRLog.i("Dr. Rounds", "App Locked");

        Util.post(new ApplicationLockedMessage());
        appLocked(true);
        DatabaseUtil.closeDatabases();
    }

    private static void startCloseDatabaseCall() {

        // Schedules only when an account was logged in at the last backgrounding and a database is
        // open. Cancelling first keeps at most one pending close task.
        if(hasLoggedInAccount && DatabaseUtil.isDatabaseOpen())
        {
            cancelCloseDatabaseCall();

            _closeDatabaseExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
            _closeDatabaseExecutor.scheduleWithFixedDelay(new Runnable() {

                @Override
                public void run() {
                    // The task shuts down its own executor on its first run, so despite the
                    // fixed-delay schedule it fires once. It locks without showing a screen; the
                    // lock screen appears on return to the foreground.
                    _closeDatabaseExecutor.shutdown();
                    _closeDatabaseExecutor = null;
                    appLocked();
                }
            }, secondTimeOutDelay(), secondTimeOutDelay(), TimeUnit.SECONDS);
        }
    }

    private static void cancelCloseDatabaseCall() {
        // Copied into a local so the null test and the shutdown act on the same executor, even if
        // the field is changed meanwhile.
        ScheduledThreadPoolExecutor executor = _closeDatabaseExecutor;
        if(executor != null)
        {
            synchronized (executor) {
                executor.shutdown();
                _closeDatabaseExecutor = null;
            }
        }
    }

    public static void sentToBackground(Context context) {

        DRLog.i("Dr. Rounds", "sentToBackground");
        DRLog.i("Dr. Rounds", context.getClass().getName());

        // Refreshed before startCloseDatabaseCall reads it.
        hasLoggedInAccount = DRBO_Settings.hasLoggedInAccount(context);

        // Schedule closing the database connections
        startCloseDatabaseCall();

        lastBackground = new Date();
    }

    public static void clearSentToBackground() {
        lastBackground = new Date();
    }

    public static void pinScreenReset(Context context) {
        clearSentToBackground();
    }

    public static void sentToForeground(Context context) {

        DRLog.i("Dr. Rounds", "sentToForeground");
        DRLog.i("Dr. Rounds", context.getClass().getName());

        cancelCloseDatabaseCall();

        // With a delay of 300, returning after 300 seconds locks, and returning after 299 seconds
        // does not; lastBackground is then reset, so the next check measures from this return.
        long seconds = TimeController.secondsBetween(new Date(), lastBackground);

        // Lock once the configured delay has passed
        if (seconds >= secondTimeOutDelay() && !isPINVisible()) {
            appLocked();
            presentLockScreen(context);
        }

        // reset current date
        lastBackground = new Date();
    }


    private static void presentLockScreen(Context context) {

        // Guards against stacking a second PIN screen when it is already shown.
        if (isPINVisible()) {
            return;
        }

        DRLog.i("Dr. Rounds", "Lock screen in P");
        Intent callPINActivity = new Intent(context, AppPINActivity.class);
        callPINActivity
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        callPINActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The context must be an Activity for the cast below. PIN_REQUEST is the request code
        // under which AppPINActivity's result returns to the launching activity.
        callPINActivity.putExtra("EXTRA_START_MAIN", false);
        ((Activity)context).startActivityForResult(callPINActivity, AppPINActivity.PIN_REQUEST);
    }

}
