/*
 * Requests an APS rewarded-video bid only on the first call on this instance. The result, a bid or
 * an error, is attached to the MAX rewarded ad, which is then loaded. Every later call skips APS
 * and loads the MAX rewarded ad directly.
 */
package in.mellavo.admon.src.admonNetwork.max.aps;

import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxRewardedAd;

import in.mellavo.common.Analytics;

public class MaxMediationAPSRewardedVideos {

    /**
     * Per instance. It is set before the request is made, so a request that fails or throws still
     * counts as done, and it is never retried.
     */
    private boolean initialLoadDone = false;

    public void getAmazonRewardedVideoBids(final MaxRewardedAd maxRewardedAd) {
        if (!initialLoadDone) {
            initialLoadDone = true;
            // Create a DTBAdRequest, and configure the video size.
            DTBAdRequest adLoader = new DTBAdRequest();
            // The video slot is requested at 320x480.
            adLoader.setSizes(new DTBAdSize.DTBVideo(320, 480, "YOUR_APS_REWARDED_VIDEO_SLOT_ID"));
            Log.d("DTC", "max log: amazon log: getting new bids for amazon reward video");
            try {
                adLoader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(@NonNull AdError adError) {
                        Log.d("DTC", "max log: amazon log: rv on fail " + adError);
                        // The error is passed on, and the ad still loads, so a failed bid does not
                        // block the rewarded ad.
                        maxRewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                        maxRewardedAd.loadAd();
                    }

                    @Override
                    public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                        Log.d("DTC", "max log: amazon log: rv on success " + dtbAdResponse);
                        maxRewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        maxRewardedAd.loadAd();
                    }
                });
            } catch (Exception e) {
                Analytics.logException(e);
            }
        } else
            maxRewardedAd.loadAd();
    }
}
