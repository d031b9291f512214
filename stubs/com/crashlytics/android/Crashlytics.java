/* Stand-in for the older Fabric Crashlytics kit: exceptions are logged, not uploaded. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
