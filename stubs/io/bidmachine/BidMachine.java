// Stand-in for the BidMachine SDK: initialisation with a source id completes on the main thread; consent settings are
// kept. Ads bid from the request's price floor (see FullScreenAd).
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BidMachine {
    static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile boolean initialized;
    private static String sourceId;
    private static boolean consent;
    private static String usPrivacy;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String sourceId, InitializationCallback callback) {
        BidMachine.sourceId = sourceId;
        main.post(() -> {
            initialized = sourceId != null && !sourceId.isEmpty();
            if (initialized && callback != null) callback.onInitialized();
        });
    }

    public static String getSourceId() {
        return sourceId;
    }

    public static void setConsentConfig(boolean hasConsent, String consentString) {
        consent = hasConsent;
    }

    public static boolean getConsent() {
        return consent;
    }

    public static void setUSPrivacyString(String string) {
        usPrivacy = string;
    }

    public static String getUSPrivacyString() {
        return usPrivacy;
    }

    private static TargetingParams targetingParams;

    public static void setTargetingParams(TargetingParams params) {
        targetingParams = params;
    }
}
