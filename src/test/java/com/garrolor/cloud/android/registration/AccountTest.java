/*
 * Robolectric checks of the registration flow from the app's first screen to the PIN explanation.
 * They cover creating an account and then creating or joining a group, email verification and
 * resending, membership approval, validation of the create form, and login failures and password
 * reset. Server replies arrive asynchronously, so outcomes are awaited with waitFor polling
 * alertMessage, which yields null until an alert is showing. Screens are reached through nextOf,
 * and the helpers below find views by their text or by their type, searching the view tree depth
 * first.
 */
package com.garrolor.cloud.android.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.AppTestBase;
import com.garrolor.cloud.android.business.util.Config;
import com.garrolor.cloud.android.core.AppStartupActivity;
import com.garrolor.cloud.android.core.pin.AppPINExplainationActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Accounts through the registration screens, from the app's start, against the stand-in server. */
public class AccountTest extends AppTestBase {

    @Test
    public void createVerifyAndCreateGroupLandsOnPinExplanation() throws Exception {
        // createAccount leaves the new user on the group search, with a verification link already
        // issued.
        FindGroupActivity find = createAccount("ann@example.com", "secret1");
        // Signed in without a group, the form sends on to the group search; its state is then saved.
        ActivityController<CreateAccountActivity> again = launch(CreateAccountActivity.class,
                CreateAccountActivity.getIntentToStartActivity(RuntimeEnvironment.getApplication()));
        // Relaunching the form while the user is signed in must forward straight to
        // FindGroupActivity. The pause, stop and state save that follow must also go through.
        nextOf(again.get(), FindGroupActivity.class);
        again.pause().stop().saveInstanceState(new Bundle());
        search(find, "North Clinic", "Springfield");
        // A group that is not found prompts for its creation. Accepting creates it and moves on to
        // verification, which is why the server now knows the user's group.
        waitFor("group not found", () -> "Would you like to create this group?".equals(alertMessage()));
        answer(DialogInterface.BUTTON_POSITIVE);
        VerifyAccountActivity verify = nextOf(find, VerifyAccountActivity.class);
        assertNotNull(server.groupGuid("ann@example.com"));

        clickText(verify, "Check Again");
        // "Check Again" before the link has been visited reports that the account is not yet
        // verified.
        waitFor("not verified yet", () -> String.valueOf(alertMessage()).startsWith("Your account has not been verified yet"));
        // The message count is taken before the resend, so the check shows that exactly one more
        // message was sent.
        int sent = server.sentMessages().size();
        clickText(verify, "Resend Verification Email");
        waitFor("resent", () -> "The verification email has been sent again. Please check your email.".equals(alertMessage()));
        assertEquals(sent + 1, server.sentMessages().size());
        // Fetching the verification link returns HTTP 200 and verifies the account, so the next
        // "Check Again" goes through.
        assertEquals(200, server.fetch(server.verificationLink("ann@example.com")));
        clickText(verify, "Check Again");
        // The account made on this device is not logged off at the next start.
        nextOf(nextOf(verify, AppStartupActivity.class), AppPINExplainationActivity.class);
    }

    @Test
    public void secondAccountFindsJoinsAndIsApproved() throws Exception {
        // An existing account with the group is set up on the server first, so the second account
        // can find the group and join it.
        serverAccountWithGroup("admin@example.com", "secret1", "North Clinic");
        FindGroupActivity find = createAccount("bob@example.com", "secret2");
        // Lower-case search terms still find "North Clinic", so the matching does not depend on
        // case.
        search(find, "north", "springfield");
        FoundGroupsActivity found = nextOf(find, FoundGroupsActivity.class);
        // findView returns the first ListView in the tree, and its items are DRDTO_Group objects.
        ListView list = (ListView) findView(found.getWindow().getDecorView(), ListView.class);
        assertEquals("North Clinic", ((com.garrolor.cloud.android.business.dto.DRDTO_Group) list.getItemAtPosition(0)).getGroupName());
        // Clicking the first result and confirming the dialog sends the join request, then the
        // verify screen opens.
        list.performItemClick(null, 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        VerifyAccountActivity verify = nextOf(found, VerifyAccountActivity.class);
        server.fetch(server.verificationLink("bob@example.com"));
        clickText(verify, "Check Again");
        // Once verified, the app restarts into the approval wait screen instead of the PIN
        // explanation.
        AwaitingGroupMembershipApprovalActivity awaiting = nextOf(nextOf(verify, AppStartupActivity.class),
                AwaitingGroupMembershipApprovalActivity.class);

        // Before approval, the confirmation button only reports that the membership is pending.
        click(awaiting, R.id.drc_awaiting_confirmation_button);
        waitFor("still pending", () -> "Your group membership is still pending approval.".equals(alertMessage()));
        assertEquals(200, server.fetch(server.approvalLink("bob@example.com")));
        click(awaiting, R.id.drc_awaiting_confirmation_button);
        nextOf(nextOf(awaiting, AppStartupActivity.class), AppPINExplainationActivity.class);
        // Both users end up with the same group guid, so the join used the existing group.
        assertEquals(server.groupGuid("admin@example.com"), server.groupGuid("bob@example.com"));
    }

    @Test
    public void createAccountChecks() throws Exception {
        // Each fill is submitted by assertAlert, which also clears the alert so that the next
        // check cannot read a stale one.
        CreateAccountActivity create = createScreen();
        fill(create, "cy@example.com", "cy@example.org", "secret1", "secret1");
        assertAlert(create, "Please provide matching emails.");
        fill(create, "cy@example.com", "cy@example.com", "secret1", "secret2");
        assertAlert(create, "Please provide matching passwords.");
        fill(create, "cy-at-example", "cy-at-example", "secret1", "secret1");
        assertAlert(create, "Please provide a valid email.");

        // The email is registered on the server only now, so the local checks above passed it. The
        // "already exists" reply comes from the server, which is why it is awaited.
        serverAccountWithGroup("cy@example.com", "other1", "Cy Group");
        fill(create, "cy@example.com", "cy@example.com", "secret1", "secret1");
        shadowOf(create).clickMenuItem(R.id.drc_menu_single_item_menu);
        waitFor("account exists", () -> "Account Already Exists with this email".equals(alertMessage()));
    }

    @Test
    public void logInWrongPasswordAndPasswordReset() throws Exception {
        serverAccountWithGroup("dee@example.com", "secret1", "Dee Group");
        AppLoginActivity login = launch(AppLoginActivity.class,
                AppLoginActivity.getIntentToStartActivity(RuntimeEnvironment.getApplication())).get();

        // With only a username typed, the single menu item sends a password reset, and the server
        // then holds a reset link for that user.
        type(login, R.id.drc_login_username, "dee@example.com");
        shadowOf(login).clickMenuItem(R.id.drc_menu_single_item_menu);
        waitFor("reset link", () -> server.passwordResetLink("dee@example.com") != null);
        type(login, R.id.drc_login_username, "nobody@example.com");
        shadowOf(login).clickMenuItem(R.id.drc_menu_single_item_menu);
        waitFor("unknown account", () -> "Account not found Alert".equals(alertMessage()));

        type(login, R.id.drc_login_username, "dee@example.com");
        type(login, R.id.drc_login_password, "wrong12");
        // A known user with the wrong password gets the "Password is Incorrect" alert.
        click(login, R.id.loginUserButton);
        waitFor("wrong password", () -> "Password is Incorrect".equals(alertMessage()));

        // A reply without a body (204) ends in the access error instead of a login that never ends.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 lets the system choose a free port. A 204 status with length -1 sends headers and
        // no body.
        empty.createContext("/", ex -> { ex.sendResponseHeaders(204, -1); ex.close(); });
        empty.start();
        try {
            // Config.URL_PROPERTY points the app at the empty server. The finally block restores
            // the main server and stops the empty one even when the wait fails, so later steps
            // reach the right host.
            System.setProperty(Config.URL_PROPERTY, "http://127.0.0.1:" + empty.getAddress().getPort());
            click(login, R.id.loginUserButton);
            waitFor("access error", () -> String.valueOf(alertMessage()).startsWith("Please check your network access."));
        } finally {
            System.setProperty(Config.URL_PROPERTY, server.url());
            empty.stop(0);
        }

        // Only the password is retyped, because the username field still holds the known user.
        type(login, R.id.drc_login_password, "secret1");
        click(login, R.id.loginUserButton);
        nextOf(nextOf(login, AppStartupActivity.class), AppPINExplainationActivity.class);
    }

    // ------------------------------------------------------------------ screen helpers

    /** From the app's start to the create-account form. */
    private CreateAccountActivity createScreen() {
        // The first screen starts with a null intent and forwards to the login-or-create choice.
        AppStartupActivity start = launch(AppStartupActivity.class, null).get();
        LoginOrCreateAccountActivity choice = nextOf(start, LoginOrCreateAccountActivity.class);
        clickText(choice, "Create Account");
        return nextOf(choice, CreateAccountActivity.class);
    }

    private FindGroupActivity createAccount(String email, String password) {
        CreateAccountActivity create = createScreen();
        fill(create, email, email, password, password);
        // The single menu item submits the form. Success is shown by the move to the group search
        // and by the verification link the server recorded.
        shadowOf(create).clickMenuItem(R.id.drc_menu_single_item_menu);
        FindGroupActivity find = nextOf(create, FindGroupActivity.class);
        assertNotNull(server.verificationLink(email));
        return find;
    }

    private static void fill(CreateAccountActivity create, String email, String confirmEmail, String password, String confirmPassword) {
        // First and last names are fixed, and only the email and password fields vary between
        // calls.
        type(create, R.id.drc_create_account_first_name, "Ann");
        type(create, R.id.drc_create_account_last_name, "Lee");
        type(create, R.id.drc_create_account_email, email);
        type(create, R.id.drc_create_account_confirm_email, confirmEmail);
        type(create, R.id.drc_create_account_password, password);
        type(create, R.id.drc_create_account_confirm_password, confirmPassword);
    }

    private static void search(FindGroupActivity find, String name, String city) {
        type(find, R.id.drc_find_group_name, name);
        type(find, R.id.drc_find_group_city, city);
        // The search is sent with the button whose id is drc_create_account_button.
        click(find, R.id.drc_create_account_button);
    }

    private static void assertAlert(Activity activity, String message) {
        // idle runs the posted validation before the latest alert is read.
        shadowOf(activity).clickMenuItem(R.id.drc_menu_single_item_menu);
        idle();
        assertEquals(message, alertMessage());
        ShadowAlertDialog.reset();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The method returns null both when no alert exists and when the latest one has been
        // dismissed, so waitFor keeps polling until a new alert shows.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void answer(int button) {
        // The latest alert's button is pressed, and idle lets the screen react before the next
        // step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static void clickText(Activity activity, String text) {
        findText(activity.getWindow().getDecorView(), text).performClick();
        idle();
    }

    private static View findText(View view, String text) {
        // The first match in a depth-first walk wins. contentEquals compares the view's
        // CharSequence text without first turning it into a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // The method returns null when no view in the subtree has exactly that text.
        return null;
    }

    private static View findView(View view, Class<?> type) {
        // The root is tested before its children, so a match on the root itself wins over any
        // deeper one.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
