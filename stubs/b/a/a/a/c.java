package b.a.a.a;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for Fabric's entry point: it starts no crash reporter and only logs which kits the app
 * hands it.
 */
public class c {
    public static void a(Context context, Object... kits) {
        Log.i("Fabric", context.getPackageName() + " starts " + Arrays.toString(kits));
    }
}
