// Stand-in for Google Mobile Ads' banner view: loadAd reports loaded on the main thread; the first resume while
// visible after a load counts the impression and pays the value the request's floor set.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private long valueMicros;
    private boolean loaded;
    private boolean impressionCounted;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        main.post(() -> {
            // An unset unit id becomes a load failure here; the SDK throws IllegalStateException
            // instead, and also requires an ad size, which is never checked.
            if (adUnitId == null || adUnitId.isEmpty()) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id"));
                return;
            }
            responseInfo = new ResponseInfo(adUnitId);
            valueMicros = request.valueMicros();
            loaded = true;
            impressionCounted = false;
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    /**
     * Empty here; the SDK's pause halts the banner's refresh and background work.
     */
    public void pause() {
    }

    public void resume() {
        if (!loaded || impressionCounted || getVisibility() != VISIBLE) return;
        impressionCounted = true;
        main.post(() -> {
            if (adListener != null) adListener.onAdImpression();
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(new AdValue(valueMicros));
        });
    }

    public void destroy() {
        loaded = false;
        adListener = null;
        onPaidEventListener = null;
    }
}
