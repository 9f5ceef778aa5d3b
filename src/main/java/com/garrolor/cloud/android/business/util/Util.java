/*
 * Process-wide helpers. They hold the application interface that supplies the shared event bus,
 * post events to that bus from any thread by moving delivery onto the main looper, and request a
 * sync by posting a PerformSyncMessage. They also classify the current network connection.
 * setApplicationInterface must run before bus(), post or sync, because bus() calls through the
 * stored interface without a null check.
 */
package com.garrolor.cloud.android.business.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.garrolor.cloud.android.business.otto.PerformSyncMessage;
import com.squareup.otto.Bus;

public class Util {
    /**
     * Static, so one value is shared across the process and the last setApplicationInterface call
     * wins.
     */
    private static IApplicationInterface _applicationInterface;

    public static IApplicationInterface getApplicationInterface() {
        return _applicationInterface;
    }

    public static void setApplicationInterface(IApplicationInterface value) {
        _applicationInterface = value;
    }

    /**
     * Compares Build.PRODUCT against two exact names; any other product string gives false.
     */
    public static boolean isEmulator() {
        return "google_sdk".equals(Build.PRODUCT) ||
                "sdk".equals(Build.PRODUCT);
    }

    /**
     * On the main thread the event is delivered before post returns; from any other thread it is
     * queued and delivered later on the main thread, so bus subscribers always run there.
     */
    public static void post (final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus().post(event);
        } else {
            // A new Handler bound to the main looper is made per call, and the final event is
            // captured by the Runnable.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    bus().post(event);
                }
            });
        }
    }

    public static void sync(boolean isAuto) {
        // Goes through post, so a sync can be requested from any thread.
        Util.post(new PerformSyncMessage(isAuto));
    }

    public static Bus bus() {
        return getApplicationInterface().getBus();
    }

    public static boolean canAccessNetwork(Context context){
        // True for WiFi or ThreeG, false only for None.
        return networkConnectionType(context) != GeneralUtilities.ConnectionType.None;
    }

    /**
     * WiFi is checked first, so when both WiFi and mobile are connected the result is WiFi; only
     * these two types are queried, so any other kind of connection yields None.
     */
    public static GeneralUtilities.ConnectionType networkConnectionType(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                                                                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifiNetworkInfo = connectivityManager
                                                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final NetworkInfo mobileNetworkInfo = connectivityManager
                                                  .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Devices without a radio of a given type report no info for it
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
            return GeneralUtilities.ConnectionType.WiFi;
        } else if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
            // Any connected mobile network is reported as ThreeG, whatever its generation.
            return GeneralUtilities.ConnectionType.ThreeG;
        }

        return GeneralUtilities.ConnectionType.None;
    }
}
