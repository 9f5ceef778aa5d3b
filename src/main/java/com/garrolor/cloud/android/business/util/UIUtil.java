/*
 * Static helpers for the UI layer. They read a loading flag and loading text back out of a
 * saved-state Bundle, supply one fixed colour, and show OK-only alert dialogs. They also turn
 * login failure strings and connection error codes into alert text, and decide whether the device
 * counts as a tablet from its screen size and density. Every alert goes through the three-argument
 * alertViewWithTitle, which builds and shows the dialog at once. Callers must therefore pass a
 * Context that can host a dialog.
 */
package com.garrolor.cloud.android.business.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;

public class UIUtil {
    /**
     * Bundle keys read by getLoadingText and getIsViewLoading; the class-name prefix keeps them
     * from clashing with other keys in the same saved-state Bundle.
     */
    private static final String LOADING_TEXT = "UIUtil.LOADING_TEXT";
    private static final String IS_LOADING = "UIUtil.IS_LOADING";

    /**
     * Codes compared in genericAccessError; any value not matched there falls through to the
     * generic network-access message.
     */
    public final static int HTTP_ERROR_COULD_NOT_CONNECT_TO_HOST = 131073;
    public final static int HTTP_ERROR_CONNECTION_TIMEOUT = 0x00020002;
    public final static int HTTPS_CONNECTION_SETUP_ERROR = 0x00020003;
    public final static int HTTPS_HANDSHAKE_ERROR = 0x00020004;

    public static void checkLoadingViewVisibility(Activity activity, String s, boolean isVisible) {
    }

    public static void checkLoadingViewVisibility(Activity activity, int s, String text, boolean isVisible) {
    }

    public static void saveIsViewLoading(Activity activity, Bundle bundle) {
    }

    /**
     * Returns false both for a null Bundle and for a Bundle without the key, because
     * Bundle.getBoolean defaults to false.
     */
    public static boolean getIsViewLoading(Bundle state) {
        if (state == null)
            return false;

        return state.getBoolean(IS_LOADING);
    }

    /**
     * A null Bundle gives the fixed default text, but a Bundle that lacks the key gives null from
     * getString, so callers must handle both.
     */
    public static String getLoadingText(Bundle state) {
        if (state == null)
            return "Loading...";

        return state.getString(LOADING_TEXT);
    }

    /**
     * Builds a new drawable on every call, wrapping the int from getBlueColor.
     */
    public static ColorDrawable getBlueColorDrawable() {
        return new ColorDrawable(getBlueColor());
    }

    public static int getBlueColor(){
        // Color.parseColor reads the six-digit "#RRGGBB" form as fully opaque, so the alpha byte
        // of the result is 0xFF.
        return Color.parseColor("#017bd2");
    }

    public static void showNoNetworkConnectivityAlert(Context context){
        UIUtil.alertViewWithTitle("No Network Access Right Now", "You are not connected to the Internet", context);
    }

    /**
     * Compares the server string exactly and case-sensitively; any other value shows no dialog,
     * and a null responseString throws NullPointerException at the first equals.
     */
    public static void checkLoginFailureReason(String responseString, Context context) {
        if (responseString.equals("accountNotFound")) {
            alertViewWithTitle(
                    "Account Not Found",
                    "We cannot find your account. If you have created one for Ward Notes Cloud, please contact support@wardnotes.example. If not, go back and tap 'Create Account'",
                    context);
        } else if (responseString.equals("lockedOut")) {
            alertViewWithTitle("Account Locked",
                    "Please contact support@wardnotes.example to unlock your account", context);
        } else if (responseString.equals("wrongPassword")) {
            // Uses the two-argument overload, so this text appears as the dialog body with no
            // title.
            alertViewWithTitle("Password is Incorrect", context);
        }
    }

    /**
     * Passing a null message makes the three-argument form show the title as body text.
     */
    public static void alertViewWithTitle(String title, Context context) {
        alertViewWithTitle(title, null, context);
    }

    /**
     * Only HTTPS_HANDSHAKE_ERROR, HTTP_ERROR_COULD_NOT_CONNECT_TO_HOST and
     * HTTP_ERROR_CONNECTION_TIMEOUT get their own message; every other code,
     * HTTPS_CONNECTION_SETUP_ERROR included, gets the general text, and all four branches share
     * one title.
     */
    public static void genericAccessError(Context context, int errorCode) {
        if (errorCode == HTTPS_HANDSHAKE_ERROR) {
            alertViewWithTitle("There was a problem trying to connect to the server",
                    "Please check your network access. If you are on Hospital WiFi, make sure you have authenticated. If this problem persists, contact support@wardnotes.example.", context);
        } else if (errorCode == HTTP_ERROR_COULD_NOT_CONNECT_TO_HOST) {
            alertViewWithTitle("There was a problem trying to connect to the server",
                    "Could not connect to Ward Notes Cloud. If this problem persists, contact support@wardnotes.example.", context);
        } else if (errorCode == HTTP_ERROR_CONNECTION_TIMEOUT) {
            alertViewWithTitle("There was a problem trying to connect to the server",
                    "The connection to the server timed out. If this problem persists, contact support@wardnotes.example.", context);
        } else {
            alertViewWithTitle("There was a problem trying to connect to the server",
                    "Please check your network access. If this problem persists, contact support@wardnotes.example.", context);
        }
    }

    public static void alertViewWithTitle(String title, String message, Context context) {
        // The dialog is created, configured and shown inside this call; setCancelable(true) also
        // lets the back key dismiss it.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCancelable(true);
        // The listener captures the final alertDialog so the OK button can dismiss that same
        // instance.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        // With no message the title becomes the body and no title is set; for example
        // alertViewWithTitle("Password is Incorrect", ctx) shows that text alone.
        if (message == null) {
            alertDialog.setMessage(title);
        } else {
            alertDialog.setMessage(message);
            alertDialog.setTitle(title);
        }
        alertDialog.show();
    }

    /**
     * Returns true only when the size bucket is XLARGE and densityDpi equals one of the five
     * listed constants, so an xlarge screen at 480 dpi returns false; in the XLARGE branch the
     * context is cast to Activity, so a non-Activity context throws ClassCastException there.
     */
    public static boolean isTabletDevice(Context activityContext) {
        // Verifies if the Generalized Size of the device is XLARGE to be
        // considered a Tablet
        boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        // If XLarge, checks if the density is one of the listed ones
        if (xlarge) {
            // getMetrics fills this object in place with the default display's values, including
            // densityDpi.
            DisplayMetrics metrics = new DisplayMetrics();
            Activity activity = (Activity) activityContext;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_MEDIUM=160,
            // DENSITY_TV=213, DENSITY_XHIGH=320
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            }
        }

        return false;
    }
}
