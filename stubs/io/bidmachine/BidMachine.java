// Stand-in for the BidMachine SDK: initialisation with a source id completes on the main thread; consent,
// privacy and targeting settings are taken and not used. Ads bid from the request's price floor (see FullScreenAd).
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BidMachine {
    static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String sourceId, InitializationCallback callback) {
        main.post(() -> {
            initialized = sourceId != null && !sourceId.isEmpty();
            if (initialized && callback != null) callback.onInitialized();
        });
    }

    public static void setConsentConfig(boolean hasConsent, String consentString) {
    }

    public static void setUSPrivacyString(String string) {
    }

    public static void setTargetingParams(TargetingParams params) {
    }
}
