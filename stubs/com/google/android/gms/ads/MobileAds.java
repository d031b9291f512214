// Stand-in for Google Mobile Ads' MobileAds: initialisation completes on the main thread with the SDK's own adapter
// ready; the ad inspector opens and closes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // One entry, always READY; the SDK lists every adapter's own state.
        Map<String, AdapterStatus> statuses = Collections.singletonMap(MobileAds.class.getName(), new AdapterStatus());
        main.post(() -> listener.onInitializationComplete(() -> statuses));
    }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        // Closes at once; the SDK shows an inspector screen first.
        main.post(() -> listener.onAdInspectorClosed(null));
    }

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus initializationStatus);
    }

    public interface InitializationStatus {
        Map<String, AdapterStatus> getAdapterStatusMap();
    }

    public static class AdapterStatus {
        public enum State { NOT_READY, READY }

        public State getInitializationState() {
            return State.READY;
        }
    }

    public interface OnAdInspectorClosedListener {
        void onAdInspectorClosed(AdError error);
    }
}
