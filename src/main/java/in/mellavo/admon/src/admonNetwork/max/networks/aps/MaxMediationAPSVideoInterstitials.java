/*
 * Gets one APS video bid for the MAX interstitial before its first load, then lets all later loads
 * go straight to MAX. The flag lives on the instance, so a new instance bids again on its first
 * call.
 */
package in.mellavo.admon.src.admonNetwork.max.networks.aps;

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
     * False only until the first call; after that this instance never builds another APS request.
     */
    private boolean initialLoadDone = false;

    public void getAmazonVideoInterstitialBids(final MaxInterstitialAd maxVideoInterstitialAd) {
        if (!initialLoadDone) {
            // Flipped before the request, so if building or sending it throws, the next call still
            // skips bidding and only loads.
            initialLoadDone = true;
            DTBAdRequest adLoader = new DTBAdRequest();
            // Interstitial video bids use a 320x480 video size.
            adLoader.setSizes(new DTBAdSize.DTBVideo(320, 480, "YOUR_APS_INTERSTITIAL_SLOT_ID"));
            Log.d("DTC", "max log: amazon log: getting new bids for amazon interstitial");
            try {
                // Either callback stores its result as a local extra parameter and then calls
                // loadAd, so MAX sees the APS outcome on that first load.
                adLoader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(@NonNull AdError adError) {
                        Log.d("DTC", "max log: amazon log: vi on fail " + adError);
                        maxVideoInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                        maxVideoInterstitialAd.loadAd();
                    }

                    @Override
                    public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                        Log.d("DTC", "max log: amazon log: vi on success " + dtbAdResponse);
                        maxVideoInterstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        maxVideoInterstitialAd.loadAd();
                    }
                });
            } catch (Exception e) {
                Analytics.logException(e);
            }
        } else {
            maxVideoInterstitialAd.loadAd();
        }
    }
}
