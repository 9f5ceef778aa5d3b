/*
 * Drives the app under Robolectric through a paid sign-in, a sync and the reference update screen.
 * paidAndSignedIn runs the queued services before signing in. syncFrom asks the listing screen for
 * a sync and polls SyncService until no call is in progress. updateAfterSync takes the update
 * screen's intent out of the listing screen's started activities and runs that screen until it
 * finishes.
 */
package com.garrolor.cloud.android.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import com.garrolor.cloud.android.AppTestBase;
import com.garrolor.cloud.android.business.backgroundservices.SyncService;
import com.garrolor.cloud.android.core.PatientListingActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs the background services the app starts (Robolectric only records them as started), so
 * sync and the reference database download reach the server, and signs in a paid account, whose
 * syncs are stored.
 */
public abstract class RefDataTestBase extends AppTestBase {

    /**
     * Only services started before this call are run; any the app starts during sign-in stay
     * recorded until another call drains them.
     */
    protected Activity paidAndSignedIn(String email) throws Exception {
        startServices();
        return paidSignedIn(email);
    }

    /** Creates and starts each service the app has started so far, once per class. */
    private static void startServices() throws Exception {
        // Keeps the class names already built, so a repeated start of the same class is drained
        // from the queue without a second create or onStartCommand.
        Set<String> running = new HashSet<>();
        // getNextStartedService removes the intent it returns, so the loop ends once the shadow
        // application's queue is empty.
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (running.add(name)) {
                // create() and then startCommand with flags 0 and start id 1 stand for one
                // ordinary start of the service.
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
    }

    /** A sync from the main screen, waited for to its end. */
    protected static void syncFrom(Activity main) {
        ((PatientListingActivity) main).refreshFromServerRequest();
        // Completion is judged from the service's in-progress flag, not from anything on the
        // screen.
        waitFor("the sync to end", () -> !SyncService.getService().isCallInProgress());
    }

    /**
     * The update screen the main screen starts after a sync, run until it closes. The main screen
     * also asks for the location permission, an intent without a screen class.
     */
    protected UpdateReferenceDatabaseActivity updateAfterSync(Activity main) {
        // A one-element array lets the lambda, which can capture only effectively final locals,
        // hand the found intent back out.
        Intent[] seen = new Intent[1];
        waitFor("the update screen", () -> {
            // Each poll drains every queued activity start, and the component null check skips
            // intents that name no screen. If several update intents are queued, the last one is
            // kept.
            for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(UpdateReferenceDatabaseActivity.class.getName())) {
                    seen[0] = next;
                }
            }
            return seen[0] != null;
        });
        // The screen is started from the captured intent so its extras, such as the FORCE flag the
        // tests check, reach it.
        UpdateReferenceDatabaseActivity update = launch(UpdateReferenceDatabaseActivity.class, seen[0]).get();
        waitFor("the update screen to close", update::isFinishing);
        return update;
    }
}
