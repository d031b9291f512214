/*
 * Stand-in for Facebook Audience Network's banner view, loading without network: loadAd reports
 * loaded on the main thread, or an error when the placement id is empty; a tap on the loaded banner
 * reports a click.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private AdListener adListener;
    private boolean loaded;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
        setOnClickListener(view -> {
            if (loaded && adListener != null) adListener.onAdClicked(this);
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener == null) return;
            if (placementId == null || placementId.isEmpty()) {
                adListener.onError(this, new AdError("No placement id"));
                return;
            }
            setMinimumHeight(Math.round(adSize.height * getResources().getDisplayMetrics().density));
            loaded = true;
            adListener.onAdLoaded(this);
        });
    }

    public void destroy() {
        loaded = false;
        adListener = null;
    }
}
