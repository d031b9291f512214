// Stand-in for BidMachine's rewarded ad (see FullScreenAd).
package io.bidmachine.rewarded;

import android.content.Context;

import io.bidmachine.BMError;
import io.bidmachine.FullScreenAd;

/**
 * onAdClicked is never called, unlike BidMachine, which reports the user's clicks on the ad.
 */
public class RewardedAd extends FullScreenAd<RewardedRequest> {
    private RewardedListener listener;

    public RewardedAd(Context context) {
        super(context);
    }

    public RewardedAd setListener(RewardedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override protected void onLoaded() { if (listener != null) listener.onAdLoaded(this); }
    @Override protected void onLoadFailed(BMError error) { if (listener != null) listener.onAdLoadFailed(this, error); }
    @Override protected void onShown() { if (listener != null) listener.onAdImpression(this); }
    @Override protected void onShowFailed(BMError error) { if (listener != null) listener.onAdShowFailed(this, error); }
    @Override protected void onRewarded() { if (listener != null) listener.onAdRewarded(this); }
    @Override protected void onClosed() { if (listener != null) listener.onAdClosed(this, true); }
}
