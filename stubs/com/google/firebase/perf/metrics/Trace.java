/* Stand-in for a Firebase Performance trace: stop logs the time since start. */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String name;
    private long startMs;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startMs = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.i("FirebasePerf", "trace " + name + ": " + (SystemClock.elapsedRealtime() - startMs) + " ms");
    }
}
