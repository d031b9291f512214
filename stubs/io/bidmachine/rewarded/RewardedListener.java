// Stand-in for BidMachine's rewarded listener.
package io.bidmachine.rewarded;

import io.bidmachine.BMError;

/**
 * One rewarded ad's load, show and reward events.
 */
public interface RewardedListener {
    void onAdLoaded(RewardedAd ad);
    void onAdLoadFailed(RewardedAd ad, BMError error);
    void onAdImpression(RewardedAd ad);
    void onAdShowFailed(RewardedAd ad, BMError error);
    void onAdClicked(RewardedAd ad);
    void onAdRewarded(RewardedAd ad);
    void onAdClosed(RewardedAd ad, boolean finished);
}
