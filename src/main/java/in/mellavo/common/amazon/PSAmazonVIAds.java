/*
 * Gets one Amazon video bid for the video interstitial, on the first eligible call only, and then
 * loads the MAX interstitial with the response or error attached. Eligibility comes from
 * isAmazonVIAdsEnabled, which checks the same MAX interstitial variant as PSAmazonInterstitialAds,
 * yet this class keeps its own once-only flag.
 */
package in.mellavo.common.amazon;

import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxInterstitialAd;

public class PSAmazonVIAds
{
    private static boolean initialLoadDone = false;

    public static void getAmazonVideoInterstitialBids( final MaxInterstitialAd maxVideoInterstitialAd )
    {
        if ( !PSAmazonAds.isAmazonVIAdsEnabled() || initialLoadDone )
        {
            maxVideoInterstitialAd.loadAd();
            return;
        }

        // Flipped before the asynchronous reply, so any call made afterwards, even while waiting,
        // loads MAX without an Amazon bid.
        initialLoadDone = true;
        int width = 320;
        int height = 480;
        String amazonRewardedVideoSlotId = "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID";

        DTBAdRequest loader = new DTBAdRequest();
        // Uses the same 320x480 video size as the rewarded format, with this format's own slot.
        loader.setSizes( new DTBAdSize.DTBVideo( width, height, amazonRewardedVideoSlotId ) );
        Log.d( "DTC", "max log: amazon log: getting new bids for amazon interstitial" );
        loader.loadAd( new DTBAdCallback()
        {
            @Override
            public void onFailure( @NonNull AdError adError )
            {
                Log.d( "DTC", "max log: amazon log: vi on fail " + adError );
                maxVideoInterstitialAd.setLocalExtraParameter( "amazon_ad_error", adError );
                maxVideoInterstitialAd.loadAd();
            }

            @Override
            public void onSuccess( @NonNull DTBAdResponse dtbAdResponse )
            {
                Log.d( "DTC", "max log: amazon log: vi on success " + dtbAdResponse );
                maxVideoInterstitialAd.setLocalExtraParameter( "amazon_ad_response", dtbAdResponse );
                maxVideoInterstitialAd.loadAd();
            }
        } );
    }
}
