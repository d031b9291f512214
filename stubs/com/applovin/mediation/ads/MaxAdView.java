// Stand-in for AppLovin MAX's banner view, without network: a load reports, on the main thread, loaded (an ad paying
// the floor CPM the app set, with its creative id and revenue) or failed, as MaxFullscreenAd decides; the view itself
// is a plain frame the app places and shows.
package com.applovin.mediation.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    private String placement = "";
    private boolean destroyed;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        AppLovinSdk.getInstance(context);
    }

    public MaxAdView(String adUnitId) {
        this(adUnitId, AppLovinSdk.getContext());
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setAdReviewListener(MaxAdReviewListener reviewListener) {
        this.reviewListener = reviewListener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
    }

    /** Without network there is no refresh timer: a new ad comes only from loadAd. */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void loadAd() {
        MaxFullscreenAd.main.post(() -> {
            if (destroyed || listener == null) return;
            MaxError error = MaxFullscreenAd.loadError(adUnitId, extraParameters);
            if (error != null) {
                listener.onAdLoadFailed(adUnitId, error);
                return;
            }
            MaxAd ad = MaxFullscreenAd.fill(adUnitId, MaxAdFormat.BANNER, extraParameters);
            ad.setPlacement(placement);
            listener.onAdLoaded(ad);
            if (reviewListener != null) reviewListener.onCreativeIdGenerated(ad.getCreativeId(), ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void destroy() {
        destroyed = true;
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }
}
