// Stand-in for Google Mobile Ads' banner AdListener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {}
    public void onAdClosed() {}
    /** Also heard by the older onAdFailedToLoad(int) that custom events override. */
    public void onAdFailedToLoad(LoadAdError error) { onAdFailedToLoad(error.getCode()); }
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdLeftApplication() {}
    public void onAdImpression() {}
    public void onAdLoaded() {}
    public void onAdOpened() {}
}
