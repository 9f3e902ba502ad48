package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics kit: the keys and the user that would tag crash reports go to the
 * log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    /**
     * The user's identifier.
     */
    public static void a(String identifier) {
        Log.i(TAG, "user identifier = " + identifier);
    }

    /**
     * The user's name.
     */
    public static void b(String name) {
        Log.i(TAG, "user name = " + name);
    }
}
