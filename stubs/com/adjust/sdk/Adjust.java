/*
 * Stand-in for the Adjust SDK (attribution service): events, deeplinks and third-party-sharing
 * choices are logged (tag "Adjust"), not sent. With no Adjust backend, this install gets a random
 * adid for the process and an organic attribution. Listeners are called at once.
 */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class Adjust {
    private static final String adid = UUID.randomUUID().toString().replace("-", "");

    public static String getAdid() {
        return adid;
    }

    public static void getAdid(OnAdidReadListener listener) {
        listener.onAdidRead(adid);
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = "Organic";
        attribution.network = "Organic";
        listener.onAttributionRead(attribution);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "track " + event);
    }

    public static void processDeeplink(AdjustDeeplink deeplink, Context context) {
        Log.i("Adjust", "deeplink " + deeplink.deeplink);
    }

    /** With no Adjust backend to ask the store, a purchase can't be verified: it is reported not verified. */
    public static void verifyPlayStorePurchase(AdjustPlayStorePurchase purchase, OnPurchaseVerificationFinishedListener listener) {
        Log.i("Adjust", "verify purchase " + purchase.productId + " " + purchase.purchaseToken);
        listener.onVerificationFinished(new AdjustPurchaseVerificationResult("not_verified", "no verification backend"));
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing thirdPartySharing) {
        Log.i("Adjust", "third-party sharing enabled: " + thirdPartySharing.isEnabled);
    }
}
