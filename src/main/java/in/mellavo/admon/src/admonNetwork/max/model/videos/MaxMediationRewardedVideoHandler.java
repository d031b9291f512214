package in.mellavo.admon.src.admonNetwork.max.model.videos;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;

import in.mellavo.admon.adTypes.rewarded.VideoModelController;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitRv;
import in.mellavo.admon.src.admonNetwork.max.model.videos.generic.MaxMediationGenericVideoModel;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.feature.adsSdk.AdsSdk;

import java.util.Formatter;
import java.util.Locale;

import org.json.JSONObject;

/** The class which handles the rewarded video object and the calls based on whether multiple rewarded videos is enabled or not **/
public class MaxMediationRewardedVideoHandler {

    /** Instances **/
    private static MaxMediationRewardedVideoHandler maxMediationRewardedVideoHandler;

    /**
     * Set only by updateAdUnit while multiple RV is on. It stays null until then and is read by
     * init.
     */
    private static JSONObject adUnitIdObj;

    /**
     * Static, but assigned in the constructor, so it is null until the singleton is first fetched.
     */
    private static VideoModelController videoModelController;

    /** Initializes MaxMediationRewardedVideoHandler class **/
    private MaxMediationRewardedVideoHandler()
    {
        videoModelController = VideoModelController.INSTANCE;
    }

    /** Returns the singleton instance of MaxMediationRewardedVideoHandler */
    public static MaxMediationRewardedVideoHandler getMaxMediationRewardedVideoHandler()
    {
        if(maxMediationRewardedVideoHandler == null)
            maxMediationRewardedVideoHandler = new MaxMediationRewardedVideoHandler();

        return maxMediationRewardedVideoHandler;
    }

    /** Method to check the rewarded video corresponding to the ad unit id in argument is available to show or not
     * 		i.e. if it's loaded and available to be shown and will try to load it if it is not loaded
     **/
    public void checkAndLoad(final AdUnit adUnit, String nameParam)
    {
        // Every method reads the multiple-RV flag at call time, so a change to the flag sends
        // later calls and callbacks to the other object.
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            videoModelController.load(adUnit, nameParam);
        else MaxMediationRewardedVideos.maxRVObj.checkAndLoad(adUnit, nameParam);
    }

    public void createRvAdObj(final String adUnitId)
    {
        // This does nothing when multiple RV is off.
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            videoModelController.createRvAdObj(adUnitId, new MaxMediationGenericVideoModel());
    }

    public boolean getBids(final AdUnit adUnit, String nameParam)
    {
        // In multiple-RV mode, a bid request is a load through the controller.
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            return videoModelController.load(adUnit, nameParam);
        else return MaxMediationRewardedVideos.maxRVObj.getBids(adUnit.getPsAdType(), nameParam);
    }

    /** Returns a string of all max ad unit names that have been initialized i.e. added to the list of multiple rv ad units, separated by : **/
    public String getInitializedAdUnitNames(final String adName)
    {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            return videoModelController.getInitializedAdUnitNames(adName);
        else return "VIDEO_1:VIDEO_2";
    }

    /** Returns true if rewarded video is playing else false */
    public boolean getIsAdPlaying()
    {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            return videoModelController.getIsAdPlaying();
        else return MaxMediationRewardedVideos.maxRVObj.getIsAdPlaying();
    }

    /** This method will initialize the list of rv ad unit ids based on whether the user fulfills the conditions of multiple rv settings.
     * Falls back to initializing the single rewarded video object when multiple rv ad units are not initialized. **/
    public void init()
    {
        final AdsSdk adsSdk = Mediation.getInstance().getFeatureController().getAdsSdk();

        // Without a config from updateAdUnit, eligibility is reset before the check below.
        if(adUnitIdObj==null)
            adsSdk.resetCachingMultipleRewardedV2Eligibility();

        // initializing the multiple rewarded ad units
        if(adsSdk.isCachingMultipleRewardedV2On())
        {
            // The init result, not the flag alone, decides whether the single object is skipped.
            boolean isCachingMultipleRewardedV2On = adsSdk.getCachingMultipleRewardedV2Obj().initAdUnits(adUnitIdObj.toString());

            if(isCachingMultipleRewardedV2On)
            {
                // RV caching is turned off for the user whenever the multiple RV units initialize.
                Mediation.getInstance().getMediationRvHandler().setRvCachingEnabledForUser(Boolean.FALSE);

                // VI is not enabled but RV backfill was added to interstitial ad units, so we need to remove it if its added and VI is not enabled
                if(!adsSdk.isViEnabled() && Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName("RV_BACKFILL") != null)
                    Mediation.getInstance().getInterstitialAdModel().removeAdUnitData("RV_BACKFILL");
            }

            // Falls through to the single object when multiple RV is off or its units fail to
            // initialize.
            if(isCachingMultipleRewardedV2On) return;
        }

        MaxMediationRewardedVideos.maxRVObj.init();
    }

    /** Returns true if the rewarded ad unit is loaded and available to show **/
    public boolean isAdUnitAvailable(final AdUnit adUnit)
    {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            return videoModelController.isAdUnitAvailable(adUnit);
        else return MaxMediationRewardedVideos.maxRVObj.isAdUnitAvailable(adUnit.getName());
    }

    /** Returns true if two or more rewarded videos enabled is enabled for this user else false **/
    public boolean isCachingMultipleRewardedV2On()
    {
        return Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On();
    }


    //************* APPLOVIN MAX INTERFACE CALLBACKS *************//


    /* Ad Callbacks */


    /** Informs when rewarded video is clicked **/
    public void onAdClicked(final MaxAd ad) {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            videoModelController.onAdClicked(ad.getAdUnitId(), ad.getPlacement());
        else MaxMediationRewardedVideos.maxRVObj.onAdClicked(ad);
    }

    /** Informs when the display of rewarded video has failed **/
    public void onAdDisplayFailed(final MaxAd ad, final MaxError errorCode) {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            videoModelController.onAdDisplayFailed(ad.getAdUnitId(), ad.getPlacement(), errorCode.toString());
        else MaxMediationRewardedVideos.maxRVObj.onAdDisplayFailed(ad, errorCode);
    }
    /** Informs when rewarded video is displayed **/
    public void onAdDisplayed(final MaxAd ad) {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            videoModelController.onAdDisplayed(ad.getAdUnitId(), ad.getPlacement(), ad.getNetworkName());
        else MaxMediationRewardedVideos.maxRVObj.onAdDisplayed(ad);
    }

    /** Informs when video rewarded ad is hidden and viewable - when user closes the reward video ad and is viewable i.e we are coming back from the ad view to the app activity screen  **/
    public void onAdHidden(final MaxAd ad) {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            videoModelController.onAdHidden(ad.getAdUnitId());
        else MaxMediationRewardedVideos.maxRVObj.onAdHidden(ad);
    }


    /* Load Callbacks */


    /** Informs when the rewarded video ad load has failed **/
    public void onAdLoadFailed(final String adUnitId, final MaxError errorCode) {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            videoModelController.onAdLoadFailed(adUnitId, errorCode.toString());
        else MaxMediationRewardedVideos.maxRVObj.onAdLoadFailed(adUnitId, errorCode);
    }

    /** Informs when the rewarded video ad is loaded **/
    public void onAdLoaded(final MaxAd ad) {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
        {
            // Locale.US keeps '.' as the decimal mark, so parseDouble does not throw in comma
            // locales. Revenue is scaled by 1000, so 0.0025 logs as 2.5.
            Log.d("DTC", "mediation log: max: video: onAdLoaded: id " + ad.getAdUnitId() + ", network " + ad.getNetworkName()
                + " revenue " + Double.parseDouble(new Formatter(Locale.US).format("%.6f",(ad.getRevenue() * 1000)).toString()));

            // The raw revenue goes to the controller; only the log uses the scaled value.
            videoModelController.onAdLoaded(ad.getAdUnitId(), ad.getRevenue());

        }
        else MaxMediationRewardedVideos.maxRVObj.onAdLoaded(ad);
    }


    /* Video Watch Callbacks */


    /** Informs when rewarded videos have been completed **/
    public void onRewardedVideoCompleted(final MaxAd ad) {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            videoModelController.onRewardedVideoCompleted(ad.getAdUnitId(), ad.getNetworkPlacement(),
                    ad.getWaterfall() != null ? ad.getWaterfall().getName() : "", ad.getAdReviewCreativeId(),
                    ad.getNetworkName());
        else MaxMediationRewardedVideos.maxRVObj.onRewardedVideoCompleted(ad);
    }

    /** Informs when rewarded videos have started**/
    public void onRewardedVideoStarted(final MaxAd ad) {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            videoModelController.onRewardedVideoStarted(ad.getAdUnitId(), ad.getPlacement());
        else MaxMediationRewardedVideos.maxRVObj.onRewardedVideoStarted(ad);
    }


    /* Reward Callbacks */


    /** Informs when user needs to be rewarded **/
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        // In multiple-RV mode this callback is dropped, and the controller gets only the
        // completion callback.
        if(!Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            MaxMediationRewardedVideos.maxRVObj.onUserRewarded(ad, reward);
    }


    /** Function to calls reload of the rewarded ad corresponding to AdUnit object in argument
     * @param adUnit	The AdUnit class object corresponding to the rewarded video max ad unit
     * @param nameParam The name of the placement for which we are reloading the ad unit
     */
    public void reload(final AdUnit adUnit, final String nameParam)
    {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            videoModelController.reload((AdUnitRv) adUnit, nameParam);
        else MaxMediationRewardedVideos.maxRVObj.reload(adUnit, nameParam);
    }

    public boolean showAd(final AdUnit adUnit)
    {
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            return videoModelController.showAd(adUnit);
        else return MaxMediationRewardedVideos.maxRVObj.showAd(adUnit.getName());
    }

    public void updateAdUnit(final JSONObject adUnitObj)
    {
        // While multiple RV is off, the config is ignored and any earlier value is kept.
        if(Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On())
            adUnitIdObj = adUnitObj;
    }
}
