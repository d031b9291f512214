/* Stand-in for the pelvatix ads SDK core's logger: writes to Android's log under the class's name. */
package com.pelvatix.ads;

import android.util.Log;

public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getInstance(Class<?> loggingClass) {
        return new Logger(loggingClass.getSimpleName());
    }

    /** Whether messages of this android.util.Log level are logged (Log.isLoggable under the tag "pelvatix"). */
    public static boolean isLogLevelEnabled(int level) {
        return Log.isLoggable("pelvatix", level);
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    public void w(String message) {
        Log.w(tag, message);
    }

    public void e(String message) {
        Log.e(tag, message);
    }

    public void e(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
