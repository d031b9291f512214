/*
 * Requests an Amazon banner bid sized for the device, then loads the MAX banner view with either
 * the bid response or the error attached as a local extra parameter. The MAX load therefore
 * happens on success and on failure alike. There is no once-only flag here, so each call sends a
 * new Amazon request.
 */
package in.mellavo.common.amazon;

import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxAdView;

import in.mellavo.Util;

public class PSAmazonBannerAds
{

    private static String amazonBannerAdSlotId = "";

    public static void getAmazonBannerBids( final MaxAdView maxAdView )
    {
        // When Amazon banners are not eligible, this returns without loading maxAdView, so the
        // caller must load it itself.
        if ( !PSAmazonAds.isAmazonBannerAdsEnabled() ) return;
        if ( Util.isTablet() )
        {
            amazonBannerAdSlotId = "YOUR_APS_TABLET_BANNER_SLOT_ID";
        }
        else
        {
            amazonBannerAdSlotId = "YOUR_APS_PHONE_BANNER_SLOT_ID";
        }

        // Phones use 320x50; tablets switch to 728x90 below, matching the tablet slot chosen
        // above.
        int width = 320;
        int height = 50;

        if ( Util.isTablet() )
        {
            width = 728;
            height = 90;
        }

        DTBAdRequest loader = new DTBAdRequest();
        loader.setSizes( new DTBAdSize( width, height, amazonBannerAdSlotId ) );

        Log.d( "DTC", "max log: amazon log: getting new bids for amazon banner and cleared previous keywords" );
        loader.loadAd( new DTBAdCallback()
        {
            @Override
            public void onFailure( @NonNull AdError adError )
            {
                Log.d( "DTC", "max log: amazon log: banner on fail " + adError );
                maxAdView.setLocalExtraParameter( "amazon_ad_error", adError );
                maxAdView.loadAd();
            }

            @Override
            public void onSuccess( @NonNull DTBAdResponse dtbAdResponse )
            {
                Log.d( "DTC", "max log: amazon log: banner on success " + dtbAdResponse );
                maxAdView.setLocalExtraParameter( "amazon_ad_response", dtbAdResponse );
                maxAdView.loadAd();
            }
        } );
    }
}
