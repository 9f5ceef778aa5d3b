/*
 * Gathers fixed build settings as static methods. Only the service URL can vary at run time,
 * through a system property.
 */
package com.garrolor.cloud.android.business.util;

/**
 * Build settings.
 */
public class Config {

    /** The system property that points the app at its cloud service. */
    public static final String URL_PROPERTY = "garrolor.cloud.url";

    /**
     * The cloud service's base URL, without a trailing slash. By default the stand-in server on
     * this machine; tests and runs point it elsewhere with the system property.
     */
    public static String getUrl() {
        // The property is read on every call, so setting it later takes effect at the next call.
        return System.getProperty(URL_PROPERTY, "http://127.0.0.1:8765");
    }

    public static boolean isProduction() {
        return false;
    }

    /** In production, screens are marked secure (no screenshots). */
    public static boolean markSecureApp() {
        return true;
    }

    /** Seconds in the background after which the app locks. */
    public static int secondDelayToLock() {
        return 300;
    }
}
