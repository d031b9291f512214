// Stand-in for what AppLovin MAX's interstitial, rewarded and app-open ads share, without network. A load reports, on
// the main thread, loaded: an ad paying the floor CPM the app set ("jC7Fp"), or failed: no ad unit id, or a floor
// above the ceiling ("mCv4b"), which nothing can fill. A show reports displayed, the creative id and the revenue, and
// when the ad has run its length (rewarded: 30 s, others 5 s) the reward (rewarded only) and hidden; showing an ad
// that is not ready reports a display failure.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

abstract class MaxFullscreenAd {
    static final Handler main = new Handler(Looper.getMainLooper());
    private static int served;
    private final String adUnitId;
    private final MaxAdFormat format;
    final Map<String, String> extraParameters = new HashMap<>();
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    private MaxAd loaded;
    private boolean destroyed;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format, Context context) {
        this.adUnitId = adUnitId;
        this.format = format;
        if (context != null) AppLovinSdk.getInstance(context);
    }

    /** Why a request gets no ad, or null when it is filled. */
    static MaxError loadError(String adUnitId, Map<String, String> extras) {
        if (adUnitId == null || adUnitId.isEmpty()) return new MaxError(-5603, "Invalid ad unit id");
        double ceiling = cpm(extras.get("mCv4b"), Double.MAX_VALUE);
        if (cpm(extras.get("jC7Fp"), 0) > ceiling) return new MaxError(204, "No Fill: floor above ceiling");
        return null;
    }

    /** The ad that fills a request: it pays the request's floor CPM per thousand impressions. */
    static MaxAd fill(String adUnitId, MaxAdFormat format, Map<String, String> extras) {
        return new MaxAd(adUnitId, format, cpm(extras.get("jC7Fp"), 0) / 1000, "creative_" + (++served));
    }

    private static double cpm(String value, double unset) {
        try {
            return value == null || value.isEmpty() ? unset : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return unset;
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdListener listener) {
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

    public boolean isReady() {
        return loaded != null && !destroyed;
    }

    public void loadAd() {
        main.post(() -> {
            if (destroyed) return;
            MaxError error = loadError(adUnitId, extraParameters);
            loaded = error == null ? fill(adUnitId, format, extraParameters) : null;
            if (listener == null) return;
            if (error != null) listener.onAdLoadFailed(adUnitId, error);
            else listener.onAdLoaded(loaded);
        });
    }

    public void showAd(String placement, Activity activity) {
        main.post(() -> {
            MaxAd ad = destroyed ? null : loaded;
            if (ad == null) {
                if (listener != null) listener.onAdDisplayFailed(new MaxAd(adUnitId, format, 0, ""), new MaxError(-24, "Ad not ready"));
                return;
            }
            loaded = null;
            ad.setPlacement(placement);
            if (listener != null) listener.onAdDisplayed(ad);
            if (reviewListener != null) reviewListener.onCreativeIdGenerated(ad.getCreativeId(), ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            main.postDelayed(() -> {
                if (listener == null) return;
                complete(ad);
                listener.onAdHidden(ad);
            }, lengthMillis());
        });
    }

    long lengthMillis() {
        return 5000;
    }

    /** Runs when the shown ad ends, before it is hidden. */
    void complete(MaxAd ad) {
    }

    public void destroy() {
        destroyed = true;
        loaded = null;
    }
}
