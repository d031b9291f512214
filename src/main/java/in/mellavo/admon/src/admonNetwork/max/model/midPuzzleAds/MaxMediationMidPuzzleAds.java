package in.mellavo.admon.src.admonNetwork.max.model.midPuzzleAds;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;

/**
 * Singleton that tracks mid-puzzle ad display state. The memory-tracking counters are static, so
 * they count across all ad units.
 */
public class MaxMediationMidPuzzleAds {

    /** Instances **/
    private static MaxMediationMidPuzzleAds maxMediationMidPuzzleAds;

    /**
     * -1 means no close has been tracked yet, so the first close always records memory.
     */
    private static int memoryTrackingCloseCount = -1;

    private static int memoryTrackingViewCount = -1;

    private boolean isAdPlaying;

    /** Initializes the max mediation mid puzzle ads instance **/
    private MaxMediationMidPuzzleAds()
    {
        isAdPlaying = false;
    }

    /** Returns the singleton instance of MaxMediationMidPuzzleAds class */
    public static MaxMediationMidPuzzleAds getMaxMediationMidPuzzleAds()
    {
        if(maxMediationMidPuzzleAds == null)
            maxMediationMidPuzzleAds = new MaxMediationMidPuzzleAds();

        return maxMediationMidPuzzleAds;
    }

    /** Returns true or false based on whether pau is playing ad or not */
    public boolean getIsPlacementPlaying()
    {
        return isAdPlaying;
    }


    //************* APPLOVIN MAX INTERFACE CALLBACKS *************//


    /* Ad Callbacks */


    /** Informs when mid puzzle ad is clicked **/
    public void onAdClicked(final MaxAd ad)
    {
        Log.d("DTC", "mediation log: max: midPuzzleAd: " + ad.getPlacement() + ": onAdClicked");
    }

    /** Informs when the display of mid puzzle ad has failed **/
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
    {
        Log.d("DTC", "mediation log: max: midPuzzleAd: " + ad.getPlacement() + ": onAdDisplayFailed");
    }

    /** Informs when mid puzzle ad is displayed **/
    public void onAdDisplayed(final MaxAd ad)
    {
        Log.d("DTC", "mediation log: max: midPuzzleAd: " + ad.getPlacement() + ": onAdDisplayed, network " + ad.getNetworkName());

        // getting ad unit
        final AdUnit adUnit = MaxAds.getInstance().getAdUnitForAdUnitId(ad.getAdUnitId());
        // An unknown ad unit id returns here and leaves the playing flag and the counters
        // untouched.
        if (adUnit == null) return;

        isAdPlaying = true;

        if(Mediation.getInstance().getMemoryTrackingViewSwitch())
        {
            // Memory is sampled on the first view and then once every rate + 1 views. With a rate
            // of 3, views 1, 5 and 9 are tracked.
            if (memoryTrackingViewCount == -1 || memoryTrackingViewCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate())
            {
                MaxAds.getInstance().trackMemoryForUser(adUnit, "show");
                memoryTrackingViewCount = 0;
            }
        }
        // This counts even while the switch is off, so the first view after the switch is turned
        // on may be tracked at once.
        memoryTrackingViewCount++;

        if(MaxAds.getInstance().getMaxMediationInterstitialHandler().isCachingMultipleInterstitialsOn())
        {
            if (adUnit.isInterstitialAdUnit() || adUnit.isRvBackfillAdUnit())
            {
                // The cast to AdUnitIt is made only for interstitial or RV backfill units.
                Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), (AdUnitIt) adUnit);
            }

            MaxAds.getInstance().fireItViewCpmTracking(ad);
        }
    }

    /** Informs when mid puzzle ad is hidden and viewable - when user closes the mid puzzle ad and is viewable i.e we are coming back from the ad view to the app activity screen  **/
    public void onAdHidden(final MaxAd ad)
    {
        Log.d("DTC", "mediation log: max: midPuzzleAd: " + ad.getPlacement() + ": onAdHidden");

        // getting ad unit
        final AdUnit adUnit = MaxAds.getInstance().getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null) return;

        isAdPlaying = false;

        // This uses the same sampling as views, but it is not gated by the view switch.
        if(memoryTrackingCloseCount == -1 || memoryTrackingCloseCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate())
        {
            MaxAds.getInstance().trackMemoryForUser(adUnit, "close");
            memoryTrackingCloseCount = 0;
        }

        memoryTrackingCloseCount++;

        // The unit's current use is cleared before it is reloaded and new bids are requested for
        // it.
        adUnit.resetCurrentlyUsedAs();
        MaxAds.getInstance().getMaxMediationInterstitialHandler().reloadAdUnits(adUnit);
        MaxAds.getInstance().getBids(adUnit.getName());
    }
}
