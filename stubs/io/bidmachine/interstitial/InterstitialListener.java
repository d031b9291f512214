// Stand-in for BidMachine's interstitial listener.
package io.bidmachine.interstitial;

import io.bidmachine.BMError;

/**
 * One interstitial ad's load and show events.
 */
public interface InterstitialListener {
    void onAdLoaded(InterstitialAd ad);
    void onAdLoadFailed(InterstitialAd ad, BMError error);
    void onAdImpression(InterstitialAd ad);
    void onAdShowFailed(InterstitialAd ad, BMError error);
    void onAdClicked(InterstitialAd ad);
    void onAdClosed(InterstitialAd ad, boolean finished);
}
