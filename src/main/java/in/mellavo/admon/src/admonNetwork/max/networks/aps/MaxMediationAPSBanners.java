/*
 * Requests an APS banner bid and then always starts the MAX banner load. The bid, or its error, is
 * passed to MAX as a local extra parameter so the mediation load can use it. Size and slot depend
 * on whether the device is a tablet.
 */
package in.mellavo.admon.src.admonNetwork.max.networks.aps;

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
    private String amazonBannerAdSlotId = "YOUR_APS_BANNER_SLOT_ID";

    public void getAmazonBannerBids(final MaxAdView maxAdView) {
        // On a tablet the field is overwritten and never set back, so later calls on this instance
        // keep the tablet slot.
        if (PSUtil.isTablet()) {
            amazonBannerAdSlotId = "YOUR_APS_TABLET_BANNER_SLOT_ID";
        }
        // Phones request 320x50 and tablets 728x90.
        int width = 320;
        int height = 50;
        if (PSUtil.isTablet()) {
            width = 728;
            height = 90;
        }
        DTBAdRequest request = new DTBAdRequest();

        request.setSizes(new DTBAdSize(width, height, amazonBannerAdSlotId));
        Log.d("DTC", "max log: amazon log: getting new bids for amazon banner and cleared previous keywords");
        try {
            // The MAX load starts only from these callbacks; if loadAd itself throws, the catch
            // logs it and maxAdView.loadAd is not called here.
            request.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(@NonNull AdError adError) {
                    Log.d("DTC", "max log: amazon log: banner on fail " + adError);
                    maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
                    maxAdView.loadAd();
                }

                @Override
                public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                    Log.d("DTC", "max log: amazon log: banner on success " + dtbAdResponse);
                    maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    maxAdView.loadAd();
                }
            });
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }
}
