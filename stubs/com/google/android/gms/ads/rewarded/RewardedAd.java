// Stand-in for Google Mobile Ads' rewarded ad (see FullScreenAd): a shown ad grants its reward before it is dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    RewardedAd(String adUnitId, AdRequest request) {
        super(adUnitId, request);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        load(context, adUnitId, () -> callback.onAdLoaded(new RewardedAd(adUnitId, request)), callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(activity, () -> listener.onUserEarnedReward(new RewardItem(1, "reward")));
    }
}
