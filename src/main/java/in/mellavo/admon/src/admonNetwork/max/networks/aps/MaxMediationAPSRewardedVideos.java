/*
 * Gets an APS rewarded video bid once per instance and hands it to MAX before the first rewarded
 * load. Every later call skips bidding and loads straight from MAX.
 */
package in.mellavo.admon.src.admonNetwork.max.networks.aps;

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
     * Per instance, not static, so each instance bids once, on its own first call.
     */
    private boolean initialLoadDone = false;

    public void getAmazonRewardedVideoBids(final MaxRewardedAd maxRewardedAd) {
        if (!initialLoadDone) {
            // Set before the request is built, so a request that throws is never retried; later
            // calls take the plain load path.
            initialLoadDone = true;
            DTBAdRequest adLoader = new DTBAdRequest();
            adLoader.setSizes(new DTBAdSize.DTBVideo(320, 480, "YOUR_APS_REWARDED_VIDEO_SLOT_ID"));
            Log.d("DTC", "max log: amazon log: getting new bids for amazon reward video");
            try {
                // Success and failure both attach the outcome under its own key and then trigger
                // the MAX load, so the first load waits for APS to answer.
                adLoader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(@NonNull AdError adError) {
                        Log.d("DTC", "max log: amazon log: rv on fail " + adError);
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
        } else {
            maxRewardedAd.loadAd();
        }
    }
}
