package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's app events logger: activating the app is only logged.
 */
public class AppEventsLogger {
    /**
     * Sends no event to Facebook, unlike the SDK's activateApp.
     */
    public static void activateApp(Context context) {
        Log.i("AppEvents", "activated " + context.getPackageName());
    }
}
