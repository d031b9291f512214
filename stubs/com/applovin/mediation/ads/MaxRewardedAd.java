// Stand-in for AppLovin MAX's rewarded ad (see MaxFullscreenAd): one object per ad unit id until it is destroyed; a
// shown video plays 30 s and rewards the user before it is hidden.
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId, Context context) {
        super(adUnitId, MaxAdFormat.REWARDED, context);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Context context) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) instances.put(adUnitId, ad = new MaxRewardedAd(adUnitId, context));
        return ad;
    }

    public static MaxRewardedAd getInstance(String adUnitId) {
        return getInstance(adUnitId, AppLovinSdk.getContext());
    }

    @Override
    long lengthMillis() {
        return 30000;
    }

    @Override
    void complete(MaxAd ad) {
        if (listener instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward("reward", 1));
    }

    @Override
    public void destroy() {
        super.destroy();
        instances.remove(getAdUnitId());
    }
}
