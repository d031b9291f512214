// Stand-in for the AppLovin MAX ad review listener, told the creative id of each shown ad.
package com.applovin.mediation;

public interface MaxAdReviewListener {
    void onCreativeIdGenerated(String creativeId, MaxAd ad);
}
