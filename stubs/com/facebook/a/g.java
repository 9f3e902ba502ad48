package com.facebook.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's app events logger: activating the app is only logged.
 */
public class g {
    public static void a(Context context) {
        Log.i("AppEvents", "activated " + context.getPackageName());
    }
}
