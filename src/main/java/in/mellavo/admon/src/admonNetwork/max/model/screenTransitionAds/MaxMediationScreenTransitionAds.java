package in.mellavo.admon.src.admonNetwork.max.model.screenTransitionAds;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;

/**
 * Singleton that tracks screen transition ad state and routes display and hide events by the
 * unit's mediation ad type.
 */
public class MaxMediationScreenTransitionAds {

    /** Instances **/
    private static MaxMediationScreenTransitionAds maxMediationScreenTransitionAds;

    private boolean isAdPlaying;

    private MaxMediationScreenTransitionAds()
    {
        isAdPlaying = false;
    }

    /** Returns the singleton instance of MaxMediationScreenTransitionAds class */
    public static MaxMediationScreenTransitionAds getMaxMediationScreenTransitionAds()
    {
        if(maxMediationScreenTransitionAds == null)
            maxMediationScreenTransitionAds = new MaxMediationScreenTransitionAds();

        return maxMediationScreenTransitionAds;
    }

    /** Returns true or false based on whether pau is playing ad or not */
    public boolean getIsPlacementPlaying()
    {
        return isAdPlaying;
    }

    //************* APPLOVIN MAX INTERFACE CALLBACKS *************//


    /* Ad Callbacks */


    /** Informs if a screen transition ad has been clicked  **/
    public void onAdClicked(final MaxAd maxAd)
    {
        Log.d("DTC", "mediation log: max: sta: " + maxAd.getPlacement() + ": onAdClicked");
    }

    /** Informs if the display of a screen transition has failed **/
    public void onAdDisplayFailed(final MaxAd ad, final MaxError maxError)
    {
        Log.d("DTC", "mediation log: max: sta: " + ad.getPlacement() + ": onAdDisplayFailed, error: " + maxError.getMessage());
    }

    /** Informs if a screen transition ad has been displayed  **/
    public void onAdDisplayed(final MaxAd ad)
    {
        Log.d("DTC", "mediation log: max: sta: " + ad.getPlacement() + ": onAdDisplayed, network " + ad.getNetworkName());

        // getting ad unit
        final AdUnit adUnit = MaxAds.getInstance().getAdUnitForAdUnitId(ad.getAdUnitId());
        // An unknown ad unit id returns here and leaves the playing flag unchanged.
        if (adUnit == null) return;

        isAdPlaying = true;

        // Type 4 goes to the app-open controller and type 1 goes to the interstitial handler, each
        // only when its multiple-caching flag is on. Any other type only sets the playing flag.
        if(adUnit.getMediationAdType() == Mediation.MEDIATION_AD_TYPE_APP_OPEN &&
                MaxAds.getInstance().getMaxMediationAppOpenController().isCachingMultipleAppOpenOn())
        {
            MaxAds.getInstance().fireAoViewCpmTracking(ad);
        }
        else if(adUnit.getMediationAdType() == Mediation.MEDIATION_AD_TYPE_INTERSTITIAL &&
                MaxAds.getInstance().getMaxMediationInterstitialHandler().isCachingMultipleInterstitialsOn())
        {
            // The cast to AdUnitIt is made only for type 1 units.
            Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), (AdUnitIt) adUnit);

            MaxAds.getInstance().fireItViewCpmTracking(ad);
        }
    }

    /** Informs if a screen transition ad has been hidden or was closed  **/
    public void onAdHidden(final MaxAd ad)
    {
        Log.d("DTC", "mediation log: max: sta: " + ad.getPlacement() + ": onAdHidden");

        // getting ad unit
        final AdUnit adUnit = MaxAds.getInstance().getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null) return;

        isAdPlaying = false;

        if(adUnit.getMediationAdType() == Mediation.MEDIATION_AD_TYPE_APP_OPEN &&
                MaxAds.getInstance().getMaxMediationAppOpenController().isCachingMultipleAppOpenOn())
        {
            // The reload settings are read from the screen transition config on every hide, so
            // config changes apply to the next close.
            MaxAds.getInstance().getMaxMediationAppOpenController().reloadAppOpenAdBasedOnScreenTransitionView(ad,
                    Mediation.getInstance().getFeatureController().getAdsSdk().getStaObj().getAppOpenReloadAdUnits(),
                    Mediation.getInstance().getFeatureController().getAdsSdk().getStaObj().getAppOpenReloadAdUnitCount(),
                    Mediation.getInstance().getFeatureController().getAdsSdk().getStaObj().getAppOpenAsStaReloadCpmThreshold());
        }

        // This runs for every mediation ad type, after any app-open reload.
        adUnit.resetCurrentlyUsedAs();
        // updating the bids for the ad unit
        MaxAds.getInstance().getBids(adUnit.getName());
    }
}
