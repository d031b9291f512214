/*
 * Stand-in for the Oblatec audio-ad SDK, with no network: initialize reports success on the main
 * thread for a non-empty app key (failure for an empty one) and opens a session; the user's
 * attributes and do-not-sell flag are taken and not used; the app's pause and resume reach the live
 * ad units.
 */
package io.oblatec.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.playon.bridge.AdUnit;

import io.oblatec.sdk.common.SdkInitializationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OblatecSDK {
    /** The ad units made and not released. */
    public static final List<AdUnit> adUnits = new ArrayList<>();
    private static SdkInitializationListener initializationListener;
    private static String sessionId;
    private static boolean paused;

    public static void setOnInitializationListener(SdkInitializationListener listener) {
        initializationListener = listener;
    }

    public static void initialize(Activity activity, String appKey) {
        SdkInitializationListener listener = initializationListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appKey == null || appKey.isEmpty()) {
                if (listener != null) listener.onInitializationFailed(1, "no app key");
                return;
            }
            sessionId = UUID.randomUUID().toString();
            if (listener != null) listener.onInitializationSucceed();
        });
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void addCustomAttribute(String key, String value) {
    }

    public static void setPublisherUserID(String userId) {
    }

    public static void setDoNotSell(boolean value) {
    }

    public static void onPause() {
        paused = true;
        for (AdUnit adUnit : new ArrayList<>(adUnits)) adUnit.onAppPaused();
    }

    public static void onResume() {
        paused = false;
        for (AdUnit adUnit : new ArrayList<>(adUnits)) adUnit.onAppResumed();
    }
}
