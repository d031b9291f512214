/*
 * Requests an APS banner bid at a size that fits the device. The outcome, a bid or an error, is
 * attached to the MAX ad view as a local extra, and then the view is told to load. As a result,
 * the MAX banner load begins only once the APS request has finished.
 */
package in.mellavo.admon.src.admonNetwork.max.aps;

import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxAdView;

import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

public class MaxMediationAPSBanners {
    /**
     * Switched to the tablet slot on the first call made on a tablet, and it keeps that value for
     * the life of this instance.
     */
    private String amazonBannerAdSlotId = "YOUR_APS_BANNER_SLOT_ID";

    public void getAmazonBannerBids(final MaxAdView maxAdView) {
        if (PSUtil.isTablet())
            amazonBannerAdSlotId = "YOUR_APS_TABLET_BANNER_SLOT_ID";

        // A phone gets a 320x50 banner, and a tablet gets 728x90, paired with the matching slot
        // chosen above.
        int height = 50;
        int width = 320;
        if (PSUtil.isTablet()) {
            width = 728;
            height = 90;
        }

        // Create a DTB Ad Request, and configure the size of the banner ad.
        DTBAdRequest adLoader = new DTBAdRequest();
        adLoader.setSizes(new DTBAdSize(width, height, amazonBannerAdSlotId));
        Log.d("DTC", "max log: amazon log: getting new bids for amazon banner and cleared previous keywords");
        try {
            adLoader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(@NonNull AdError adError) {
                    Log.d("DTC", "max log: amazon log: banner on fail " + adError);
                    // A failed bid still ends in loadAd, so the banner loads without an APS bid
                    // rather than never loading.
                    maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
                    maxAdView.loadAd();
                }

                @Override
                public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                    Log.d("DTC", "max log: amazon log: banner on success " + dtbAdResponse);
                    // The bid response travels to MAX as a local extra under its own key, separate
                    // from the error key.
                    maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    maxAdView.loadAd();
                }
            });
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }
}
