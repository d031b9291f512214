// Stand-in for BidMachine's interstitial ad (see FullScreenAd).
package io.bidmachine.interstitial;

import android.content.Context;

import io.bidmachine.BMError;
import io.bidmachine.FullScreenAd;

/**
 * onAdClicked is never called, unlike BidMachine, which reports the user's clicks on the ad.
 */
public class InterstitialAd extends FullScreenAd<InterstitialRequest> {
    private InterstitialListener listener;

    public InterstitialAd(Context context) {
        super(context);
    }

    public InterstitialAd setListener(InterstitialListener listener) {
        this.listener = listener;
        return this;
    }

    @Override protected void onLoaded() { if (listener != null) listener.onAdLoaded(this); }
    @Override protected void onLoadFailed(BMError error) { if (listener != null) listener.onAdLoadFailed(this, error); }
    @Override protected void onShown() { if (listener != null) listener.onAdImpression(this); }
    @Override protected void onShowFailed(BMError error) { if (listener != null) listener.onAdShowFailed(this, error); }
    @Override protected void onRewarded() { }
    @Override protected void onClosed() { if (listener != null) listener.onAdClosed(this, true); }
}
