// Stand-in for Google Mobile Ads' listener of a custom-event banner: what the custom event reports to mediation.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);

    void onAdClicked();
}
