/*
 * Serves the rewarded-video side of mediation. getEligibleAdUnitNames builds a colon-joined list
 * of ad unit names from a default list, caching additions and post-bid units, then filters it
 * through DecisionMaker. The other methods split that list, look up each AdUnit and derive CPM
 * figures, a floor, availability, or a show attempt from it. State is shared through accessors
 * inherited from MediationRvController: the video start time, the seen-completely flag, the
 * caching flag and the ad unit chosen for the floor. getFloorValue must run before
 * getAdUnitUsedForFloorLogic, which only reads the unit it stored.
 */
package in.mellavo.admon.src.controller;

import android.util.Log;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.adSources.postbid.PostBidAds;
import in.mellavo.admon.adSources.postbid.PostBidConstants;
import in.mellavo.admon.features.rvCachingV2.MultipleRvCaching;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.feature.ViewFailRetry.ViewFailRetry;
import in.mellavo.admon.src.model.DecisionMaker;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.admon.src.xpromo.XpromoVideos;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RewardedController extends MediationRvController {

    /**
     * Decides at ad close whether to grant the reward, using the watch time measured from the
     * stored start time and the completion flag set elsewhere.
     */
    public void checkAndGrantReward(AdUnit adUnit) {
        long currentTime = MediationUtil.getCurrentTimestamp();
        long videoDurationSeen = currentTime - getVideoStartTime();

        // Grants when the video completed with at least 5 elapsed, when 15 or more elapsed whether
        // or not it completed, or when it completed on a unit whose mediation ad type is 1. For
        // example, completed at 6 grants, not completed at 16 grants, and completed at 3 grants
        // only on that ad type.
        if (((getVideoSeenCompletely() && videoDurationSeen >= 5) || videoDurationSeen >= 15) || (getVideoSeenCompletely() && adUnit.getMediationAdType() == 1)) {
            // Clears the completion flag and resets the start time before granting, so the next
            // evaluation starts from fresh values.
            setVideoSeenCompletely(false);
            setVideoStartTime();

            // Joins the id and the network placement with "@", e.g. "abc@p1".
            String placementId = adUnit.getAdUnitId() + "@" + adUnit.getNetworkPlacement();
            TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(adUnit, "grant", adUnit.getAdReviewCreativeId(), adUnit.getNetworkServed(), placementId);
            Mediation.getInstance().getUnifiedTracking().grantTracking(adUnit);
            AdsGameSpecific.grantVideoReward();
        } else {
            // No reward: the game is only told the video closed, with an empty string.
            AdsGameSpecific.rewardedVideoClosed("");
        }
    }

    /**
     * Returns true only if every name resolves to an ad unit whose ps ad type is 3; any unknown
     * name returns false, and an empty array returns true.
     */
    public boolean checkIfOnlyRewardedVideosReq(String [] placementsChecked) {
        for (int i = 0; i < placementsChecked.length; i++) {
            String slot = placementsChecked[i];
            AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(slot);
            if (adUnit == null) {
                return false;
            }
            if (adUnit.getPsAdType() != 3) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns the unit stored by the latest getFloorValue, which is null whenever that call
     * returned "0".
     */
    public AdUnit getAdUnitUsedForFloorLogic() {
        return getAdUnitUsedForFloor();
    }

    /**
     * Returns the eligible names, reordered by descending CPM only when any of three flags is on:
     * RV caching for the user, post-bid rewarded, or multiple rewarded caching. Otherwise they
     * keep list order. An empty eligible string splits into one empty name.
     */
    public String [] getAdUnitsToSurface() {
        String placementsString = getEligibleAdUnitNames();
        String [] placements = placementsString.split(":");

        try {
            DecisionMaker decisionMaker = Mediation.getInstance().getDecisionMaker();
            boolean isRvEnabledForUser = Mediation.getInstance().getFeatureController().getAdsSdk().getPostBidAds().isRvEnabledForUser();
            boolean isCachingMultipleRewardedOn = Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On();
            if(isRvCachingEnabledForUser() || isRvEnabledForUser || isCachingMultipleRewardedOn)  {
                for(String str : placements)    {
                    Log.d("DTC", "mediation log: MediationRvHandler: showAnyPlacementAvailableNative: "+str+" -> "+(decisionMaker.getAdUnitForAdUnitName(str) != null ? decisionMaker.getAdUnitForAdUnitName(str).getCpm() : 0));
                }
                // highest CPM first
                Arrays.sort(placements, (o1, o2) -> {
                    double o1CPM = decisionMaker.getAdUnitForAdUnitName(o1) != null ? decisionMaker.getAdUnitForAdUnitName(o1).getCpm() : 0;
                    double o2CPM = decisionMaker.getAdUnitForAdUnitName(o2) != null ? decisionMaker.getAdUnitForAdUnitName(o2).getCpm() : 0;
                    return Double.compare(o2CPM, o1CPM);
                });

            }
        }   catch (Exception e)    {
            // Any failure is only logged, and the array is returned in whatever order it has at
            // that point.
            Analytics.logException(e);
        }
        Log.d("DTC", "mediation log: MediationRvHandler: rv placement sorted order: "+ Arrays.toString(placements));
        return placements;
    }

    /**
     * Returns an empty string while mediation init is pending. Otherwise it reports a CPM as text,
     * skipping unknown units and zero CPMs.
     */
    public String getAnyAdUnitAvailableCpm() {
        if(Mediation.getInstance().getMediationInitPending())    return "";
        String placementsString = getEligibleAdUnitNames();
        String [] placements = placementsString.split(":");
        boolean isCachingMultipleRewardedOn = Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On();
        double maxCpm = 0.0;

        for (String slot : placements) {
            AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(slot);
            if (adUnit == null || adUnit.getCpm() == 0.0) {
                continue;
            }
            // With caching on, the result is the highest CPM; without it, the first non-zero CPM
            // in list order wins. For CPMs 0, 4.5 and 7.2, caching gives "7.2" and no caching
            // gives "4.5". If nothing qualifies, the result is "0.0".
            if (isRvCachingEnabledForUser() || isCachingMultipleRewardedOn) {
                maxCpm = Double.max(maxCpm,adUnit.getCpm());
            }   else {
                return adUnit.getCpm()+"";
            }
        }
        return maxCpm+"";
    }

    public String getDefaultRewardedAdUnitNames() {
        String rewardedAdUnitNames;
        boolean isCachingMultipleRewardedOn = Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On();
        // With multiple caching on, the base list is whatever the MAX rewarded handler has
        // initialized, joined with ":", instead of the fixed four names.
        if(isCachingMultipleRewardedOn) rewardedAdUnitNames = MaxAds.getInstance().getMaxMediationRewardedVideoHandler().getInitializedAdUnitNames(":");
        else    rewardedAdUnitNames = "VIDEO_1:VIDEO_2:VIDEO_3:RV_BACKFILL";

        PostBidAds postBidAds = Mediation.getInstance().getFeatureController().getAdsSdk().getPostBidAds();
        boolean isPostBidRewardedOn = postBidAds.isRvEnabledForUser();
        // The post-bid rewarded name is added here only when multiple caching is off.
        // getEligibleAdUnitNames adds it in the on case, so it appears once either way.
        if (isPostBidRewardedOn && !isCachingMultipleRewardedOn) {
            rewardedAdUnitNames += ":" + PostBidConstants.Companion.getPB_REWARDED_AD_UNIT_NAME();
        }

        return rewardedAdUnitNames;
    }

    /**
     * Builds the full list in a fixed order: defaults, then MAX caching additions, then post-bid
     * rewarded, then post-bid interstitial. Names DecisionMaker rejects are dropped at the end.
     */
    public String getEligibleAdUnitNames() {
        String rewardedAdUnitNames = getDefaultRewardedAdUnitNames();
        rewardedAdUnitNames = MaxAds.getInstance().appendRvCachingAdUnitNames(rewardedAdUnitNames);

        PostBidAds postBidAds = Mediation.getInstance().getFeatureController().getAdsSdk().getPostBidAds();
        boolean isPostBidRewardedOn = postBidAds.isRvEnabledForUser();
        if (isPostBidRewardedOn && Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On()) {
            // A separator is added only after existing text, so an empty base never produces a
            // leading colon.
            if(!rewardedAdUnitNames.isEmpty()) rewardedAdUnitNames += ":";
            rewardedAdUnitNames += PostBidConstants.Companion.getPB_REWARDED_AD_UNIT_NAME();
        }

        boolean isCachingMultipleRewardedOn = Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On();
        // Post-bid interstitial units join the rewarded pool only when a caching mode is on and
        // post-bid interstitials are enabled for the user.
        if ((isRvCachingEnabledForUser() || isCachingMultipleRewardedOn) && postBidAds.isItEnabledForUser()) {
            if(!rewardedAdUnitNames.isEmpty()) rewardedAdUnitNames += ":";
            rewardedAdUnitNames += PostBidConstants.Companion.getPB_INTERSTITIAL_AD_UNIT_NAME();
        }
        return Mediation.getInstance().getDecisionMaker().filterInvalidAdUnitNames(rewardedAdUnitNames);
    }

    /**
     * Appends each unit's CPM to its name, e.g. VIDEO_1 at 3.25 becomes "VIDEO_1:3.250000" and an
     * unknown name becomes "name:0". Each entry therefore holds exactly one colon.
     */
    public String [] getEligibleSortedAdUnitCpmArray(boolean withCpm) {
        String [] placements = getAdUnitsToSurface();

        for (int i = 0; i < placements.length; i++) {
            AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(placements[i]);
            if (adUnit == null) {
                placements[i] += ":0";
            }   else {
                // Locale.US keeps the decimal separator a dot whatever the device locale is.
                placements[i] += ":" + String.format(Locale.US, "%.6f",adUnit.getCpm());
            }
        }
        return placements;
    }

    public String getFloorValue() {
        // Cleared first so that every early "0" return leaves no stale floor unit behind.
        setAdUnitUsedForFloor(null);

        MultipleRvCaching multipleRvCaching = Mediation.getInstance().getFeatureController().getAdsSdk().getCachingMultipleRewardedV2Obj();
        boolean isEnabled = multipleRvCaching.getFeatureEligibility();
        if (!isEnabled) return "0";

        // The configured index counts from 1 and is shifted to 0-based, with anything below 1
        // clamped to the first entry.
        int floorCalIndex = multipleRvCaching.getFloorCalculationIndex() - 1;
        if (floorCalIndex < 0) floorCalIndex = 0;
        double floorValue = multipleRvCaching.getFloorValue();
        boolean allSource = multipleRvCaching.getOtherSourceFloorConsideration();

        List<String> adUnits = new ArrayList<>();
        String [] placements = getAdUnitsToSurface();
        // Uses the surfaced order, so which unit sits at the index depends on whether
        // getAdUnitsToSurface sorted by CPM. Only units with mediation source 1 count, unless the
        // all-source switch is on.
        for (String slot : placements) { // applied on eligible ad units only
            AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(slot);
            if (adUnit == null) continue;
            if (adUnit.getMediationSource() == 1 || allSource) {
                adUnits.add(adUnit.getName());
            }
        }

        // Too few qualifying units means no floor.
        if (floorCalIndex >= adUnits.size()) return "0";

        AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(adUnits.get(floorCalIndex));
        setAdUnitUsedForFloor(adUnit);
        // Worked example: index 2, multiplier 0.8 and sorted CPMs 10, 6, 3 pick the second unit
        // and return "4.8". The lookup cannot be null here, since only resolved units were
        // collected.
        return (adUnit.getCpm() * floorValue) + "";
    }

    /**
     * Highest CPM among eligible units divided by 1000, turning a per-mille figure into a
     * per-impression one; CPM 12 returns 0.012. Any exception yields 0.
     */
    public double getMaxAvailableRevenueForPlacement() {
        double maxCpm = 0;
        try {
            String placementsString = getEligibleAdUnitNames();
            ArrayList<String> placements = new ArrayList<>(Arrays.asList(placementsString.split(":")));

            for (String slot : placements) {
                AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(slot);
                if (adUnit == null) continue;
                maxCpm = Math.max(maxCpm, adUnit.getCpm());
            }
        }   catch (Exception e) {
            maxCpm = 0.0;
            Analytics.logException(e);
        }
        return maxCpm/1000;
    }

    /**
     * Returns -1 for an unknown ad unit id. Otherwise it returns the highest eligible CPM, not
     * divided by 1000, only when the unit is an interstitial shown as rewarded or the placement is
     * VIDEO_1, VIDEO_2 or RV_BACKFILL.
     */
    public double getMaxRvCpmForDart(String adUnitId, String placementName) {
        try {
            AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitId(adUnitId);
            if (adUnit == null) return -1.0;
            double maxCpm = 0.0;
            String placementsString = getEligibleAdUnitNames();
            String [] placements = placementsString.split(":");
            for (String slot : placements) {
                AdUnit globalAdUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(slot);
                if (globalAdUnit == null) continue;
                maxCpm = Math.max(maxCpm, globalAdUnit.getCpm());
            }
            // A null placement name throws here, which the catch turns into -1.
            if(adUnit.isInterstitialShownAsRewardedVideo() || placementName.equals("VIDEO_1") || placementName.equals("VIDEO_2") || placementName.equals("RV_BACKFILL"))  return maxCpm;
            else    return -1.0;
        }   catch (Exception e) {
            Analytics.logException(e);
        }
        return -1.0;
    }

    public long getTimeSinceLastRv() {
        long lastRv = FileManager.getLongDataFromSharedPref("prefs_mediation", "time_since_last_rv");
        long lastAppResumeTime = FileManager.getLongDataFromSharedPref("prefs_mediation", "last_app_resume_time");
        // Adds the stored time since the last RV to the time elapsed since the last app resume.
        // With a stored 100, a resume at 1000 and now at 1300, the result is 400.
        return MediationUtil.getCurrentTimestamp() - lastAppResumeTime + lastRv;
    }

    /**
     * Before mediation init finishes, availability may come from XpromoVideos instead of real ad
     * units.
     */
    public boolean isAnyAdAvailable(boolean isCalledFromCustom) {
        Mediation mediation = Mediation.getInstance();
        if (!mediation.getMediationInitDone()) {
            boolean canShowPspnAd = false;
            // XpromoVideos is checked only when ads init is being delayed and its flow switch is
            // on; the result is stored for showAnyAdAvailable to read.
            if (mediation.getFeatureController().getAdsSdkInitDelay().shouldDelayAdsInit() && mediation.getFeatureController().getAdsSdkInitDelay().getPspnFlowSwitch()) {
                canShowPspnAd = XpromoVideos.getInstance().isAvailable(isCalledFromCustom);
                mediation.getFeatureController().getAdsSdkInitDelay().setCanShowPspnAd(canShowPspnAd);
            }
            if (isCalledFromCustom) {
                // A call from the custom path records the attempt and re-runs the init-delay
                // check, which may let init proceed.
                mediation.getFeatureController().getAdsSdkInitDelay().setRewardedVideoAttempted(true);
                mediation.getFeatureController().getAdsSdkInitDelay().checkAdsSdkInitDelay();
            }

            // Once init was attempted or an XpromoVideos ad is ready, the answer rests on
            // XpromoVideos alone, so it is false when nothing from XpromoVideos is ready.
            // Otherwise control falls through to the normal unit check.
            if (canShowPspnAd || mediation.getMediationInitAttempted()) {
                return canShowPspnAd;
            }
        }
        else if (mediation.getFeatureController().getAdsSdkInitDelay().getCanShowPspnAd()) {
            return true;
        }
        String placementsString = getEligibleAdUnitNames();
        return Mediation.getInstance().getDecisionMaker().isAnyAdUnitAvailable(placementsString, 3);
    }

    /**
     * Called when caching parameters arrive from the Flutter side: the user flag is forced on and
     * both switches are read from the call.
     */
    protected void setRvCachingParameters(MethodCall call) {
        setRvCachingEnabledForUser(true);
        setRewardedVideoReloadSwitch(call);
        setInterstitialInclusionSwitch(call);
    }

    public boolean showAnyAdAvailable() {
        Mediation mediation = Mediation.getInstance();
        DecisionMaker decisionMaker = mediation.getDecisionMaker();

        String placementsString = getEligibleAdUnitNames();
        boolean isAnyRvAvailable = decisionMaker.isAnyAdUnitAvailable(placementsString, 3);
        boolean canShowPspnAd = mediation.getFeatureController().getAdsSdkInitDelay().getCanShowPspnAd();
        // XpromoVideos is shown only when no rewarded unit is available. Either way the flag and
        // flow switch are cleared, so this path is offered at most once.
        if (canShowPspnAd && !isAnyRvAvailable) {
            XpromoVideos.getInstance().show();
            mediation.getFeatureController().getAdsSdkInitDelay().setPspnFlowSwitch(0);
            mediation.getFeatureController().getAdsSdkInitDelay().setCanShowPspnAd(false);
            return true;
        }
        else if (mediation.getFeatureController().getAdsSdkInitDelay().getCanShowPspnAd()) {
            mediation.getFeatureController().getAdsSdkInitDelay().setPspnFlowSwitch(0);
            mediation.getFeatureController().getAdsSdkInitDelay().setCanShowPspnAd(false);
        }

        // Sorting again with the same CPM key below leaves an order that getAdUnitsToSurface
        // already sorted unchanged; it matters when only a caching flag is on.
        String [] placements = getAdUnitsToSurface();

        try {
            boolean isCachingMultipleRewardedOn = Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On();
            if(isRvCachingEnabledForUser() || isCachingMultipleRewardedOn)  {
                for(String str : placements)
                    Log.d("DTC", "mediation log: MediationRvHandler: showAnyPlacementAvailableNative: show ad "+str+" -> "+(decisionMaker.getAdUnitForAdUnitName(str) != null ? decisionMaker.getAdUnitForAdUnitName(str).getCpm() : 0));
                Arrays.sort(placements, (o1, o2) -> {
                    double o1CPM = decisionMaker.getAdUnitForAdUnitName(o1) != null ? decisionMaker.getAdUnitForAdUnitName(o1).getCpm() : 0.0;
                    double o2CPM = decisionMaker.getAdUnitForAdUnitName(o2) != null ? decisionMaker.getAdUnitForAdUnitName(o2).getCpm() : 0.0;
                    return Double.compare(o2CPM, o1CPM);
                });
            }
        }   catch (Exception e) {
            Analytics.logException(e);
        }
        Log.d("DTC", "mediation log: MediationRvHandler: showAnyPlacementAvailableNative: show ad "+ Arrays.toString(placements));
        // Whether any unit is still loading feeds only the debug counter below; it does not affect
        // the show.
        boolean isAnyAdLoading = false;
        try {
            for (String placement : placements) {
                AdUnit adUnit = decisionMaker.getAdUnitForAdUnitName(placement);
                if (adUnit != null) {
                    if (adUnit.getLoadInProgress()) {
                        isAnyAdLoading = true;
                        break;
                    }
                }
            }
        }   catch (Exception e) {
            Analytics.logException(e);
        }
        // DecisionMaker tries the units in this array order, so the sort decides which unit is
        // shown.
        boolean showSuccessful = decisionMaker.showAnyAdUnitAvailable(placements, 3);

        if(showSuccessful) {
            Log.d("DTC", "mediation log: MediationRvHandler: showAnyPlacementAvailableNative: appOpen setting flag for showing RV");
            // Tags the coming app pause as caused by a rewarded ad.
            mediation.setIsAdAppPause(true, "REWARDED");
        }

        try {
            MaxAds maxAdsObj = MaxAds.getInstance();
            String showStatus = showSuccessful ? "True":"False";
            String adUnitsComputed = maxAdsObj.getAdUnitsComputed() ? "True":"False";
            String maxInitComplete = maxAdsObj.getMaxInitComplete() ? "True":"False";
            String isAnyRvAvailableStr = isAnyRvAvailable ? "True":"False";
            String isAnyAdLoadingStr = isAnyAdLoading ? "True":"False";
            // The debug detail is four True/False values joined by "@" with a trailing "@", e.g.
            // "True@True@False@False@".
            Track.trackCounter("ad_tracking_debug", "REWARDED","show_status", "", showStatus, adUnitsComputed+"@"+maxInitComplete+"@"+isAnyRvAvailableStr+"@"+isAnyAdLoadingStr+"@","","","");
        }   catch (Exception e) {
            Analytics.logException(e);
        }
        return showSuccessful;
    }

    public void showRewardedVideoRetry() {
        Log.d("DTC", "mediation log: MediationRvHandler: showRewardedVideoRetry: view fail retry for rewarded video");
        ViewFailRetry viewFailRetry = Mediation.getInstance().getFeatureController().getViewFailRetry();
        // Allows exactly one retry: a count of 0 is bumped to 1 and the show is re-run, with its
        // result ignored. The next failure takes the else branch, reports the view failure for
        // type 3 and resets the count to 0.
        if (viewFailRetry.getViewFailRvRetrySwitch() && viewFailRetry.getRvRetryCount() <= 0) {
            viewFailRetry.setRvRetryCount(viewFailRetry.getRvRetryCount() + 1);
            showAnyAdAvailable();
        }   else {
            Mediation.getInstance().updateForAdViewFail(3);
            viewFailRetry.setRvRetryCount(0);
        }
    }
}
