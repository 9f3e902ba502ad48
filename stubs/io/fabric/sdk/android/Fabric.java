package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for Fabric's entry point: it starts no crash reporter and only logs which kits the app
 * hands it.
 */
public class Fabric {
    /**
     * Returns nothing, whereas Fabric's with returns its instance.
     */
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", context.getPackageName() + " starts " + Arrays.toString(kits));
    }
}
