/*
 * Stand-in for Firebase Crashlytics: reports are logged, not uploaded; custom keys are kept and
 * logged with each recorded exception.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private final Map<String, String> keys = new TreeMap<>();
    private String userId = "";

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }

    public synchronized void recordException(Throwable throwable) {
        Log.w("Crashlytics", "user " + userId + " " + keys, throwable);
    }
}
