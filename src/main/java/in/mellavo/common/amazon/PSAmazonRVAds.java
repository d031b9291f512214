/*
 * Gets an Amazon rewarded-video bid on the first eligible call only, using a 320x480 video size,
 * and then loads the MAX rewarded ad with the response or error attached. Later calls, and all
 * calls while ineligible, load the MAX ad directly.
 */
package in.mellavo.common.amazon;

import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxRewardedAd;

public class PSAmazonRVAds
{
    private static boolean initialLoadDone = false;

    public static void getAmazonRewardedVideoBids( final MaxRewardedAd maxRewardedAd )
    {
        if ( !PSAmazonAds.isAmazonRVAdsEnabled() || initialLoadDone )
        {
            maxRewardedAd.loadAd();
            return;
        }

        // Set before the request completes, so calls made during the wait already take the direct
        // path.
        initialLoadDone = true;
        int width = 320;
        int height = 480;
        String amazonRewardedVideoSlotId = "YOUR_APS_REWARDED_VIDEO_SLOT_ID";


        DTBAdRequest loader = new DTBAdRequest();
        loader.setSizes( new DTBAdSize.DTBVideo( width, height, amazonRewardedVideoSlotId ) );
        Log.d( "DTC", "max log: amazon log: getting new bids for amazon reward video" );
        loader.loadAd( new DTBAdCallback()
        {
            @Override
            public void onFailure( @NonNull AdError adError )
            {
                Log.d( "DTC", "max log: amazon log: rv on fail " + adError );
                // Either outcome is handed to MAX under its own key and followed by loadAd, so the
                // rewarded ad is loaded whichever callback runs.
                maxRewardedAd.setLocalExtraParameter( "amazon_ad_error", adError );
                maxRewardedAd.loadAd();
            }

            @Override
            public void onSuccess( @NonNull DTBAdResponse dtbAdResponse )
            {
                Log.d( "DTC", "max log: amazon log: rv on success " + dtbAdResponse );
                maxRewardedAd.setLocalExtraParameter( "amazon_ad_response", dtbAdResponse );
                maxRewardedAd.loadAd();
            }
        } );
    }
}
