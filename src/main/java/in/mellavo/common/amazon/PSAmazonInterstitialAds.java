/*
 * Gets an Amazon interstitial bid on the first eligible call only, then loads the MAX interstitial
 * with the bid response or error attached. Every other call loads MAX directly.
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

public class PSAmazonInterstitialAds
{
    private static boolean initialLoadDone = false;

    /**
     * The flag is static, so it covers every MaxInterstitialAd passed in, not just one instance.
     */
    public static void getAmazonInterstitialBids( final MaxInterstitialAd maxInterstitialAd )
    {
        if ( !PSAmazonAds.isAmazonITAdsEnabled() || initialLoadDone )
        {
            maxInterstitialAd.loadAd();
            return;
        }

        // Set before the asynchronous request returns. A second call made while waiting, and every
        // later call, skips Amazon and loads MAX at once.
        initialLoadDone = true;
        final String amazonInterstitialAdSlotId = "YOUR_APS_INTERSTITIAL_SLOT_ID";

        DTBAdRequest loader = new DTBAdRequest();
        loader.setSizes( new DTBAdSize.DTBInterstitialAdSize( amazonInterstitialAdSlotId ) );

        Log.e( "DTC", "max log: amazon log: getting new bids for amazon interstitial" );
        loader.loadAd( new DTBAdCallback()
        {
            @Override
            public void onFailure( @NonNull AdError adError )
            {
                Log.d( "DTC", "max log: amazon log: interstitial on fail " + adError );
                // Both callbacks end in loadAd, so a MAX load follows the Amazon request whichever
                // way it resolves.
                maxInterstitialAd.setLocalExtraParameter( "amazon_ad_error", adError );
                maxInterstitialAd.loadAd();
            }

            @Override
            public void onSuccess( @NonNull DTBAdResponse dtbAdResponse )
            {
                Log.d( "DTC", "max log: amazon log: interstitial on success " + dtbAdResponse );
                maxInterstitialAd.setLocalExtraParameter( "amazon_ad_response", dtbAdResponse );
                maxInterstitialAd.loadAd();
            }
        } );
    }

}
