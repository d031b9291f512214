/*
 * Requests an APS video-interstitial bid only on the first call on this instance, then loads the
 * MAX interstitial with the bid or error attached as a local extra. Later calls go straight to the
 * MAX interstitial load with no APS request. The flow matches the rewarded-video class, with its
 * own slot and log tag.
 */
package in.mellavo.admon.src.admonNetwork.max.aps;

import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxInterstitialAd;

import in.mellavo.common.Analytics;

public class MaxMediationAPSVideoInterstitials {

    /**
     * Per instance. It is set before the request, so a failed or throwing first request is never
     * repeated.
     */
    private boolean initialLoadDone = false;

    public void getAmazonVideoInterstitialBids(final MaxInterstitialAd maxVideoInterstitialAd) {
        if (!initialLoadDone) {
            initialLoadDone = true;
            // Create a DTBAdRequest, and configure the video size.
            DTBAdRequest adLoader = new DTBAdRequest();
            // The video interstitial slot is requested at 320x480.
            adLoader.setSizes(new DTBAdSize.DTBVideo(320, 480, "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID"));
            Log.d("DTC", "max log: amazon log: getting new bids for amazon interstitial");
            try {
                adLoader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(@NonNull AdError adError) {
                        Log.d("DTC", "max log: amazon log: vi on fail " + adError);
                        // An error also ends in loadAd, so the interstitial still loads when the
                        // bid fails.
                        maxVideoInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                        maxVideoInterstitialAd.loadAd();
                    }

                    @Override
                    public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                        Log.d("DTC", "max log: amazon log: vi on success " + dtbAdResponse);
                        // The response is handed to MAX before loadAd, so that load can use it.
                        maxVideoInterstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        maxVideoInterstitialAd.loadAd();
                    }
                });
            } catch (Exception e) {
                // The flag is already true by now, so a thrown request means no APS bid for this
                // instance, and no load happens until the next call.
                Analytics.logException(e);
            }
        } else
            maxVideoInterstitialAd.loadAd();
    }
}
