/*
 * Stand-in for Fabric, the old crash-reporting host that the crossword screens start with the
 * Crashlytics kit. There is no service: with only logs the kits it is handed.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "kit started: " + kit.getClass().getSimpleName());
        }
    }
}
