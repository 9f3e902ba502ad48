package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics kit: the keys and the user that would tag crash reports go to the
 * log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /**
     * Nothing is kept for a later crash report here, unlike Crashlytics, which attaches the key to
     * the reports it sends.
     */
    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier = " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name = " + name);
    }
}
