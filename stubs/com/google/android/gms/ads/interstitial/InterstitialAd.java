// Stand-in for Google Mobile Ads' interstitial ad (see FullScreenAd).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
    InterstitialAd(String adUnitId, AdRequest request) {
        super(adUnitId, request);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // Any nonempty unit id fills here; the SDK may report no fill.
        load(context, adUnitId, () -> callback.onAdLoaded(new InterstitialAd(adUnitId, request)), callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
