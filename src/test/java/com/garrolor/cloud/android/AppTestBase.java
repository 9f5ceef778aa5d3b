/*
 * Gives each Robolectric test its own CloudServer on a free port, points the app's configured URL
 * at it through a system property, and closes the app databases and the server afterwards. Helpers
 * drive screens as a device would: launch builds and sets up an activity and then runs the main
 * looper, next and nextOf pick up the screen an activity started, and type and click act on views.
 * The server helpers post JSON straight to the server to create a verified account with its own
 * group. logInAndSetPin then walks the login, startup, PIN explanation and PIN screens to the main
 * listing.
 */
package com.garrolor.cloud.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.core.AppStartupActivity;
import com.garrolor.cloud.android.core.PatientListingActivity;
import com.garrolor.cloud.android.core.pin.AppPINActivity;
import com.garrolor.cloud.android.core.pin.AppPINExplainationActivity;
import com.garrolor.cloud.android.registration.AppLoginActivity;
import com.garrolor.cloud.android.business.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import cloudstub.CloudServer;

/**
 * Runs the app under Robolectric against a stand-in cloud server of its own, started for each
 * test on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Replaced for every test by startServer; the helpers that post to the server or set its state
     * need it set.
     */
    protected CloudServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, so the address must be read from url() after
        // the start.
        server = CloudServer.start(0);
        // Set before any activity is launched, so the app resolves its server URL to this test's
        // server.
        System.setProperty(Config.URL_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        // The databases are closed before the server stops, so the next test opens them again
        // itself.
        DatabaseUtil.closeDatabases();
        server.stop();
    }

    /** Runs what the main looper has queued. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work such as loaders runs meanwhile). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 20 seconds; with the 20 ms sleep below, that is at most about 1000
        // checks.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("Timed out waiting for " + what);
            }
            try {
                // The pause gives loader and service threads time to post their results to the
                // main looper before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible; the idle then runs the work those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** The screen that the activity started last, launched with its intent. */
    protected static Activity next(Activity from) {
        // getNextStartedActivity consumes the intent it returns, so a later call does not see that
        // intent again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started by " + from.getClass().getSimpleName(), intent);
        try {
            // The class comes from the intent's component, so the intent must name an explicit
            // class. The same intent is passed on, so the new screen gets its extras.
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the activity to start a screen of that class, and launches it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T nextOf(Activity from, Class<T> screen) {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // carries the matching intent out of waitFor.
        Intent[] seen = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            // Intents for other screens, or intents with no component, are consumed and dropped
            // here, so a later next or nextOf on this activity cannot pick them up.
            while (intent != null && (intent.getComponent() == null || !screen.getName().equals(intent.getComponent().getClassName()))) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            seen[0] = intent;
            return intent != null;
        });
        return launch(screen, seen[0]).get();
    }

    /** Posts a request to the stand-in server as the app would, and returns its JSON answer. */
    protected JSONObject post(String path, JSONObject request) throws Exception {
        // The path is appended to the server's base URL, so 'register.ashx' becomes url() plus
        // '/register.ashx'.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            // getInputStream throws an IOException for an HTTP error status, so a rejected request
            // fails the test instead of returning a body.
            in.transferTo(body);
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    /** An account on the server, verified, administering a group of its own. */
    protected void serverAccountWithGroup(String email, String password, String groupName) throws Exception {
        // The last name is the part of the email before '@'. An email without '@' makes indexOf
        // return -1, and substring then throws.
        JSONObject user = new JSONObject().put("firstName", "Ann").put("lastName", email.substring(0, email.indexOf('@')))
                .put("username", email).put("password", password).put("isPhysician", true);
        post("register.ashx", new JSONObject().put("action", "register").put("userInfo", user));
        // The account is verified on the server between the two posts; the group registration
        // sends the same username and password.
        server.verifyAccount(email);
        post("register.ashx", new JSONObject().put("action", "groupRegister")
                .put("userInfo", new JSONObject().put("username", email).put("password", password))
                .put("groupInformation", new JSONObject().put("groupName", groupName).put("groupCity", "Springfield")));
    }

    /**
     * Logs in through the login screen with an account that has an approved group, sets the first
     * PIN through the PIN screens, and returns the main screen.
     */
    protected PatientListingActivity logInAndSetPin(String email, String password, String pin) {
        AppLoginActivity login = launch(AppLoginActivity.class,
                AppLoginActivity.getIntentToStartActivity(RuntimeEnvironment.getApplication())).get();
        type(login, R.id.drc_login_username, email);
        type(login, R.id.drc_login_password, password);
        click(login, R.id.loginUserButton);
        // Each nextOf waits for the screen before it to start the next one, so the flow must go
        // through these screens in this order. A screen the app skips makes the wait time out.
        AppStartupActivity start = nextOf(login, AppStartupActivity.class);
        AppPINExplainationActivity explanation = nextOf(start, AppPINExplainationActivity.class);
        click(explanation, R.id.understandWhyPinButton);
        AppPINActivity pinScreen = nextOf(explanation, AppPINActivity.class);
        type(pinScreen, R.id.mhcore_app_pin_entry_text, pin);
        type(pinScreen, R.id.mhcore_app_pin_entry_confirm_text, pin);
        click(pinScreen, R.id.mhcore_app_pin_check_pin_button);
        return nextOf(pinScreen, PatientListingActivity.class);
    }

    /**
     * As signedIn, for an account paid for a month before it logs in: the app keeps a sync's data
     * only when the subscription it held before that sync was valid.
     */
    protected PatientListingActivity paidSignedIn(String email) throws Exception {
        serverAccountWithGroup(email, "secret1", "Group of " + email);
        // 30L * 24 * 3600 * 1000 is 2,592,000,000 ms, which is beyond int range, so the L keeps
        // the product in long. The paid period ends 30 days from now.
        server.setPaid(email, "monthly", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        return logInAndSetPin(email, "secret1", "1234");
    }

    /** A new account with its own group, logged in with PIN 1234, on the main screen. */
    protected Activity signedIn(String email) throws Exception {
        serverAccountWithGroup(email, "secret1", "Group of " + email);
        return logInAndSetPin(email, "secret1", "1234");
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        // Idles after the click so that the work the click posted to the main looper has run
        // before the test goes on.
        activity.findViewById(id).performClick();
        idle();
    }
}
