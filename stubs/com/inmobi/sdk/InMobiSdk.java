/*
 * Stand-in for the InMobi SDK entry point used for identity: init succeeds without a network for
 * any account id; the publisher-provided unified id is taken and not used, and the user's interests
 * are kept for the next ad request.
 */
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class InMobiSdk {
    private static boolean initialized = false;

    public static boolean isSDKInitialized() {
        return initialized;
    }

    public static void init(Context context, String accountId, JSONObject consentObject, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = context != null && accountId != null && !accountId.isEmpty();
            listener.onInitializationComplete(initialized ? null : new Error("invalid account id"));
        });
    }

    public static void setPublisherProvidedUnifiedId(JSONObject unifiedIds) {
    }

    // The user's interests, sent with the next ad request.
    static String interests = "";

    public static void setInterests(String userInterests) {
        interests = userInterests;
    }
}
