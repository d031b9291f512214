/*
 * Configures the Amazon ad SDK for bidding inside MAX mediation and decides, per ad format,
 * whether Amazon bids are used. A format is eligible only under MAX mediation, and only when that
 * format's MAX variant number is in apsEligibleVariants. loadAdmonAPSEligibleVariants fills that
 * list from the runtime string. init returns early when no format is eligible, so the variants
 * must be loaded before init for it to do anything.
 */
package in.mellavo.common.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.MRAIDPolicy;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSAds;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.max.PSMaxAds;

import java.util.ArrayList;
import java.util.List;

public class PSAmazonAds
{
    /**
     * The list is only ever appended to. A second load adds duplicates, which leave the contains
     * results unchanged.
     */
    private static final List<Integer> apsEligibleVariants = new ArrayList<>();
    private static final String apsEligibleVariantsRuntime = "aapsev";
    private static boolean initDone = false;

    public static boolean getInitDone()
    {
        return initDone;
    }

    public static void init( Activity activity )
    {
        if ( !isAmazonAdsEnabled() ) return;
        final String apiKey = "YOUR_APS_APP_KEY";
        AdRegistration.getInstance( apiKey, activity );
        DTBAdNetworkInfo adNetworkInfo = new DTBAdNetworkInfo( DTBAdNetwork.MAX );
        AdRegistration.setAdNetworkInfo( adNetworkInfo );
        AdRegistration.setMRAIDSupportedVersions( new String[]{ "1.0", "2.0", "3.0" } );
        AdRegistration.setMRAIDPolicy( MRAIDPolicy.CUSTOM );
        // Set only once every registration step above has run; the test mode below is optional.
        initDone = true;
        if ( AdsGameSpecific.shouldEnableAPSTestMode() )
        {
            AdRegistration.enableTesting( true );
            AdRegistration.enableLogging( true );
        }
        Log.d( "DTC", "amazon log: init done" );
    }

    /* Eligibility Logic */

    public static boolean isAmazonAdsEnabled()
    {
        return isAmazonBannerAdsEnabled() || isAmazonVIAdsEnabled() || isAmazonRVAdsEnabled();
    }

    public static boolean isAmazonBannerAdsEnabled()
    {
        if ( PSAds.isMaxMediation() )
        {
            return apsEligibleVariants.contains( PSMaxAds.getMaxBannerVariant() );
        }
        return false;
    }

    /**
     * Same test as isAmazonVIAdsEnabled: both are keyed on the MAX interstitial variant.
     */
    public static boolean isAmazonITAdsEnabled()
    {
        if ( PSAds.isMaxMediation() )
        {
            return apsEligibleVariants.contains( PSMaxAds.getMaxInterstitialVariant() );
        }
        return false;
    }

    public static boolean isAmazonRVAdsEnabled()
    {
        if ( PSAds.isMaxMediation() )
        {
            return apsEligibleVariants.contains( PSMaxAds.getMaxVideoVariant() );
        }
        return false;
    }

    public static boolean isAmazonVIAdsEnabled()
    {
        if ( PSAds.isMaxMediation() )
        {
            return apsEligibleVariants.contains( PSMaxAds.getMaxInterstitialVariant() );
        }
        return false;
    }


    /* Loading Eligible Variants from Runtime */

    public static void loadAdmonAPSEligibleVariants()
    {
        try
        {
            String rawRuntimeString = PSRuntime.getRawRuntimeString( apsEligibleVariantsRuntime );
            if ( rawRuntimeString == null )
            {
                return;
            }
            Log.d( "DTC", "max log: Checking runtime data aps " + rawRuntimeString + " " + apsEligibleVariants );
            // "-1" marks no eligible variants and leaves the list as it is.
            if ( rawRuntimeString.equals( "-1" ) )
            {
                return;
            }
            // For example, "2_5_9" adds 2, 5 and 9. With "2_x", the 2 is added before parseInt
            // throws on x; the exception is logged and the 2 stays.
            String[] allEnabledVariants = rawRuntimeString.split( "_" );
            for ( String variant : allEnabledVariants )
            {
                apsEligibleVariants.add( Integer.parseInt( variant ) );
            }
        }
        catch ( Exception e )
        {
            Analytics.logException( e );
        }
    }

}
