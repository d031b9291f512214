/* Stand-in for SafeDK's logger, which the SafeDK build step calls around SDK calls: it logs. */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
