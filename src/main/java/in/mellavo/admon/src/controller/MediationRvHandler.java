/*
 * Picks, orders and shows rewarded ads and decides whether a finished view earns a reward.
 * getDefaultRewardedAdUnitNames builds a colon-separated list of ad unit names,
 * getEligibleAdUnitNames adds caching and post-bid units and filters it through DecisionMaker, and
 * getAdUnitsToSurface splits the list and orders it by CPM. That ordered array then drives the
 * floor value, the CPM strings, availability checks and showAnyAdAvailable. The video start time,
 * the seen-completely flag, the caching flag and the floor ad unit are inherited state.
 * getFloorValue must run before getAdUnitUsedForFloorLogic, because it is what sets the floor
 * unit.
 */
package in.mellavo.admon.src.controller;

import android.util.Log;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.adSources.postbid.PostBidAds;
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
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MediationRvHandler extends MediationRvController{
    /**
     * Used for the init-state checks and the ads-init-delay controls; other calls go through
     * Mediation.getInstance().
     */
    private final Mediation mediation;
    private final DecisionMaker decisionMaker;

    public MediationRvHandler(Mediation mediation){
        this.mediation = mediation;
        decisionMaker = DecisionMaker.getInstance();
    }

    @SuppressWarnings("unused")
    public void checkAndGrantReward(AdUnit adUnit) {
        // A reward is granted if the video was completed and at least 5 has elapsed, or at least
        // 15 has elapsed even if it was not completed, or it was completed on a unit whose
        // mediation ad type is 1, whatever the time. Example: completed after 3 on a type-2 unit
        // goes to the closed path.
        long timeIntervalVideoSeen = MediationUtil.getCurrentTimestamp() -  getVideoStartTime();
        if((getVideoSeenCompletely() && timeIntervalVideoSeen >= 5) || timeIntervalVideoSeen >= (long)15 || (getVideoSeenCompletely() && adUnit.getMediationAdType() == Mediator.MEDIATION_AD_TYPE_INTERSTITIAL)){
            // Clearing the flag and restarting the clock means an immediate second call sees an
            // interval near zero and does not grant twice.
            setVideoSeenCompletely(false);
            setVideoStartTime();
            // Formatted as "adUnitId@networkPlacement" for the grant tracking event.
            String networkPlacement = adUnit.getAdUnitId() + "@" +adUnit.getNetworkPlacement();
            TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(adUnit, "grant", adUnit.getAdReviewCreativeId(), adUnit.getNetworkServed(), networkPlacement);
            Mediation.getInstance().getUnifiedTracking().grantTracking(adUnit);
            AdsGameSpecific.grantVideoReward();
        } else {
            AdsGameSpecific.rewardedVideoClosed("");
        }
    }

    /**
     * Returns false as soon as one name has no ad unit or has a type other than 3, and returns
     * true for an empty array.
     */
    public boolean checkIfOnlyRewardedVideosReq(String[] adUnitNamesArr){
        for (String adUnitName: adUnitNamesArr) {
            AdUnit adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName);
            if(adUnit == null) return false;
            if(adUnit.getPsAdType() != Mediator.PS_AD_TYPE_REWARDED){
                return false;
            }
        }
        return true;
    }


    @SuppressWarnings("unused")
    public AdUnit getAdUnitUsedForFloorLogic() {
        return getAdUnitUsedForFloor();
    }

    @SuppressWarnings("unused")
    public String[] getAdUnitsToSurface(){
        String eligibleAdUnitNames = getEligibleAdUnitNames();
        // An empty name list splits into a single empty string, which the CPM lookups below treat
        // as CPM 0.
        String[] adUnitNamesArr = eligibleAdUnitNames.split(":");

        try {
            boolean isRvEnabledForUser = Mediation.getInstance().getFeatureController().getAdsSdk().getPostBidAds().isRvEnabledForUser();
            boolean caching_multiple_rewarded_v2_on = Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On();
            // The array is sorted only when one of these three switches is on. Otherwise it keeps
            // the order built by getEligibleAdUnitNames.
            if (isRvCachingEnabledForUser() || isRvEnabledForUser || caching_multiple_rewarded_v2_on) {
                for (String adUnitName : adUnitNamesArr) {
                    Log.d("DTC", "mediation log: MediationRvHandler: showAnyPlacementAvailableNative: " + adUnitName + " -> " + (decisionMaker.getAdUnitForAdUnitName(adUnitName) != null ? Objects.requireNonNull(decisionMaker.getAdUnitForAdUnitName(adUnitName)).getCpm() : 0.0));
                }
                // Sorts by descending CPM, and unknown names count as 0 so they sink to the end.
                // Arrays.sort on objects is stable, so ties keep list order: VIDEO_1 at 2.0,
                // VIDEO_2 at 5.0 and an unknown name become VIDEO_2, VIDEO_1, unknown.
                Arrays.sort(adUnitNamesArr, (s1, s2) -> {
                    double cpm1 = 0, cpm2 = 0;
                    if (decisionMaker.getAdUnitForAdUnitName(s1) != null)
                        cpm1 = Objects.requireNonNull(decisionMaker.getAdUnitForAdUnitName(s1)).getCpm();
                    if (decisionMaker.getAdUnitForAdUnitName(s2) != null)
                        cpm2 = Objects.requireNonNull(decisionMaker.getAdUnitForAdUnitName(s2)).getCpm();
                    return Double.compare(cpm2, cpm1);
                });
            }
        }catch (Exception e) {
            // On any failure the array is still returned and logged, in whatever order it has
            // reached.
            Analytics.logException(e);
        }

        Log.d("DTC", "mediation log: MediationRvHandler: rv placement sorted order: " + Arrays.toString(adUnitNamesArr));
        return adUnitNamesArr;
    }

    protected String getAnyAdUnitAvailableCpm() {
        // Returns an empty string while mediation init is pending, so callers can tell "not ready"
        // apart from "0.0".
        if(mediation.getMediationInitPending()) return "";
        String eligibleAdUnitNames = getEligibleAdUnitNames();
        String[] adUnitNamesArr = eligibleAdUnitNames.split(":");
        double maxCpm = 0;
        boolean cachingMultipleRewardedV2On = Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On();
        for (String adUnitName : adUnitNamesArr){
            AdUnit adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName);
            if(adUnit != null && adUnit.getCpm() != 0) {
                // With caching on, the result is the highest nonzero CPM across all units.
                // Otherwise it is the first nonzero CPM in list order. Example: CPMs 3.0, 7.0 give
                // "7.0" with caching and "3.0" without. If no unit qualifies, the result is "0.0".
                if(isRvCachingEnabledForUser() || cachingMultipleRewardedV2On) {
                    maxCpm = Double.max(maxCpm, adUnit.getCpm());
                } else {
                    return adUnit.getCpm() + "";
                }
            }
        }
        return maxCpm + "";
    }

    public String getDefaultRewardedAdUnitNames(){
        String rewardedAdUnitNames;
        boolean cachingMultipleRewardedV2On = Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On();
        if(cachingMultipleRewardedV2On){
            // With caching v2 on, the list is whatever MaxAds reports as initialized rewarded
            // units, joined by ":".
            rewardedAdUnitNames = MaxAds.getInstance().getMaxMediationRewardedVideoHandler().getInitializedAdUnitNames(":");
        } else {
            rewardedAdUnitNames = "VIDEO_1:VIDEO_2:VIDEO_3:RV_BACKFILL";
        }
        if(Mediation.getInstance().getFeatureController().getAdsSdk().getPostBidAds().isRvEnabledForUser()){
            // REWARDED_PB is added here only when caching v2 is off.
            if(!cachingMultipleRewardedV2On)
                rewardedAdUnitNames = rewardedAdUnitNames + ":" + "REWARDED_PB";
        }
        return rewardedAdUnitNames;
    }

    public String getEligibleAdUnitNames(){
        String rewardedAdUnitNames = getDefaultRewardedAdUnitNames();
        rewardedAdUnitNames = MaxAds.getInstance().appendRvCachingAdUnitNames(rewardedAdUnitNames);
        PostBidAds postBidAds = Mediation.getInstance().getFeatureController().getAdsSdk().getPostBidAds();
        if (postBidAds.isRvEnabledForUser() && !Arrays.asList(rewardedAdUnitNames.split(":")).contains("REWARDED_PB")) {
            // The empty check keeps the list from starting with a colon when no earlier names
            // exist.
            rewardedAdUnitNames = (rewardedAdUnitNames.isEmpty() ? rewardedAdUnitNames : rewardedAdUnitNames + ":") + "REWARDED_PB";
        }
        boolean cachingMultipleRewardedV2On = Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On();
        // INTERSTITIAL_PB joins the rewarded list only when some form of RV caching is on and
        // post-bid interstitials are enabled for the user.
        if ((Mediation.getInstance().getMediationRvHandler().isRvCachingEnabledForUser() || cachingMultipleRewardedV2On)
                && (postBidAds.isItEnabledForUser())) {
            rewardedAdUnitNames = (rewardedAdUnitNames.isEmpty() ? rewardedAdUnitNames : rewardedAdUnitNames + ":") + "INTERSTITIAL_PB";
        }
        // Every name added above still passes through DecisionMaker's filter, so the result can be
        // shorter than the names appended.
        rewardedAdUnitNames = DecisionMaker.getInstance().filterInvalidAdUnitNames(rewardedAdUnitNames);
        return rewardedAdUnitNames;
    }

    /**
     * The testOn argument is ignored. Each entry becomes "NAME:cpm" with six decimals in Locale.US
     * so the separator is always a dot, for example "VIDEO_2:5.000000". An unknown name becomes
     * "NAME:0".
     */
    public String[] getEligibleSortedAdUnitCpmArray(@SuppressWarnings("unused") boolean testOn){
        String[] adUnitList = getAdUnitsToSurface();
        for (int i=0; i<adUnitList.length; i++){
            AdUnit adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitList[i]);
            if(adUnit == null) adUnitList[i] = adUnitList[i] + ":" + "0";
            else adUnitList[i] = adUnitList[i] + ":" + String.format(Locale.US, "%.6f", adUnit.getCpm());
        }
        return adUnitList;
    }

    @SuppressWarnings("unused")
    public String getFloorValue() {
        // Cleared first so that a "0" result never leaves a floor unit from an earlier call
        // behind.
        setAdUnitUsedForFloor(null);
        MultipleRvCaching multipleRvCaching = Mediation.getInstance().getFeatureController().getAdsSdk().getCachingMultipleRewardedV2Obj();
        if(multipleRvCaching.getFeatureEligibility()) {
            // The configured index counts from 1 and is converted to 0-based, with anything below
            // 1 clamped to the first unit.
            int floorCalculationIndex = multipleRvCaching.getFloorCalculationIndex() - 1;
            floorCalculationIndex = floorCalculationIndex < 0 ? 0 : floorCalculationIndex;
            double floorPercent = multipleRvCaching.getFloorValue();
            boolean otherSourceFloorConsideration = multipleRvCaching.getOtherSourceFloorConsideration();
            List<String> adUnitNameList = new ArrayList<>();
            String[] adUnitList = getAdUnitsToSurface();
            for (String unitName : adUnitList) {
                AdUnit adUnit = decisionMaker.getAdUnitForAdUnitName(unitName);
                if (adUnit != null) {
                    // Only units with mediation source 1 are candidates, unless other sources are
                    // allowed by config. Because the list is built from the sorted array, it stays
                    // in descending CPM order.
                    if (adUnit.getMediationSource() == 1 || otherSourceFloorConsideration) {
                        adUnitNameList.add(adUnit.getName());
                    }
                }
            }
            // If there are fewer candidates than the index needs, the result is "0" and the floor
            // unit stays null.
            if (floorCalculationIndex >= adUnitNameList.size()) return "0";
            AdUnit adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitNameList.get(floorCalculationIndex));
            setAdUnitUsedForFloor(adUnit);
            // floorPercent multiplies the CPM directly. Example: candidates at 8.0 and 5.0 with
            // configured index 2 select 5.0, and a floor value of 0.9 gives "4.5".
            return adUnit.getCpm() * floorPercent + "";
        }
        return "0";
    }

    public Double getMaxAvailableRevenueForPlacement() {
        try {
            String eligibleAdUnitNames = getEligibleAdUnitNames();
            List<String> adunitArrayList = new ArrayList<>(Arrays.asList(eligibleAdUnitNames.split(":")));
            double maxAdUnitCpm = 0;
            for (String adUnitName : adunitArrayList) {
                AdUnit adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName);
                if (adUnit == null) continue;
                maxAdUnitCpm = Math.max(maxAdUnitCpm, adUnit.getCpm());
            }
            // Converts the highest CPM to revenue per single impression: a top CPM of 12.0 returns
            // 0.012. If no unit is known or a failure occurs, it returns 0.
            return maxAdUnitCpm / 1000D;
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return 0D;
    }

    @SuppressWarnings("unused")
    public JSONObject getRewardedCpmComparisonData(JSONObject dataJson, String adUnitId, String adUnitServedName){
        try {
            AdUnit adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId);
            if (adUnit == null) return dataJson;
            String rewardedVideoRequestedAdUnitNames = getEligibleAdUnitNames();
            String[] adUnitList = rewardedVideoRequestedAdUnitNames.split(":");
            double maxRvCpm = 0D;
            for (String name : adUnitList) {
                AdUnit adUnitToCompare = decisionMaker.getAdUnitForAdUnitName(name);
                if (adUnitToCompare != null) {
                    maxRvCpm = Math.max(maxRvCpm, adUnitToCompare.getCpm());
                }
            }
            // maxRvCpm is added only when an interstitial was shown as a rewarded video or the
            // served name is VIDEO_1, VIDEO_2 or RV_BACKFILL.
            if (adUnit.isInterstitialShownAsRewardedVideo() || adUnitServedName.equals("VIDEO_1") || adUnitServedName.equals("VIDEO_2") || adUnitServedName.equals("RV_BACKFILL"))
                dataJson.put("maxRvCpm", maxRvCpm);
        } catch (JSONException e) {
            Analytics.logException(e);
        }
        return dataJson;
    }

    public long getTimeSinceLastRv(){
        long lastRvTimeSinceLastResume = FileManager.getLongDataFromSharedPref("prefs_mediation", "time_since_last_rv");
        long lastAppResumeTime = FileManager.getLongDataFromSharedPref("prefs_mediation", "last_app_resume_time");
        long currentTime = MediationUtil.getCurrentTimestamp();
        // Adds the stored time since the last RV to the time elapsed since the last resume.
        // Example: stored 100, resume at 1000, now 1300 gives 400.
        return currentTime - lastAppResumeTime + lastRvTimeSinceLastResume;
    }

    public boolean isAnyAdAvailable(boolean showPspnVideoFlag){
        // Before init is done, a PSPN video can stand in when both the init delay and the PSPN
        // flow switch are on. Its availability is saved so showAnyAdAvailable can use it.
        if (!mediation.getMediationInitDone()) {
            boolean pspnAdAvailable = false;
            if (mediation.getFeatureController().getAdsSdkInitDelay().shouldDelayAdsInit() && mediation.getFeatureController().getAdsSdkInitDelay().getPspnFlowSwitch()) {
                pspnAdAvailable = XpromoVideos.getInstance().isAvailable(showPspnVideoFlag);
                mediation.getFeatureController().getAdsSdkInitDelay().setCanShowPspnAd(pspnAdAvailable);
            }
            // A show request records the attempt and re-runs the init-delay check, which can move
            // ad SDK init forward.
            if (showPspnVideoFlag) {
                mediation.getFeatureController().getAdsSdkInitDelay().setRewardedVideoAttempted(true);
                mediation.getFeatureController().getAdsSdkInitDelay().checkAdsSdkInitDelay();
            }
            // When neither condition holds, it falls through to the normal ad unit check below.
            if (pspnAdAvailable || mediation.getMediationInitAttempted()) return pspnAdAvailable;
        } else if (mediation.getFeatureController().getAdsSdkInitDelay().getCanShowPspnAd()) return true;
        String eligibleAdUnitNames = getEligibleAdUnitNames();
        return decisionMaker.isAnyAdUnitAvailable(eligibleAdUnitNames, 3);
    }

    protected void setRvCachingParameters(MethodCall call){
        // Marks RV caching on before reading the reload and interstitial switches from the Flutter
        // call.
        setRvCachingEnabledForUser(true);
        setRewardedVideoReloadSwitch(call);
        setInterstitialInclusionSwitch(call);
    }

    /**
     * Shows the best available rewarded ad, falling back to a PSPN video when no ad unit is available
     * @return true if an ad was shown
     */
    protected boolean showAnyAdAvailable() {
        // Checked before any PSPN state changes. The result also feeds the debug tracking below.
        boolean anyAdUnitAvailable = decisionMaker.isAnyAdUnitAvailable(getEligibleAdUnitNames(), 3);

        boolean pspnAdShow = mediation.getFeatureController().getAdsSdkInitDelay().getCanShowPspnAd();
        // PSPN is shown only when no regular unit is ready. In both branches the can-show flag and
        // the flow switch are cleared, so the PSPN path is offered at most once.
        if(pspnAdShow && !anyAdUnitAvailable){
            XpromoVideos.getInstance().show();
            mediation.getFeatureController().getAdsSdkInitDelay().setPspnFlowSwitch(0);
            mediation.getFeatureController().getAdsSdkInitDelay().setCanShowPspnAd(false);
            return true;
        } else if(mediation.getFeatureController().getAdsSdkInitDelay().getCanShowPspnAd()) {
            mediation.getFeatureController().getAdsSdkInitDelay().setPspnFlowSwitch(0);
            mediation.getFeatureController().getAdsSdkInitDelay().setCanShowPspnAd(false);
        }

        String[] adUnitNamesArr = getAdUnitsToSurface();
        try {
            boolean cachingMultipleRewardedV2On = Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On();
            // Sorts the array again by descending CPM with the same comparator as
            // getAdUnitsToSurface when caching is on.
            if(isRvCachingEnabledForUser() || cachingMultipleRewardedV2On) {
                for (String adUnitName : adUnitNamesArr) {
                    Log.d("DTC", "mediation log: MediationRvHandler: showAnyPlacementAvailableNative: " + "show ad " + adUnitName + " -> " + (decisionMaker.getAdUnitForAdUnitName(adUnitName) != null ? Objects.requireNonNull(decisionMaker.getAdUnitForAdUnitName(adUnitName)).getCpm() : 0.0));
                }
                Arrays.sort(adUnitNamesArr, (s1, s2) -> {
                    double cpm1 = 0, cpm2 = 0;
                    if (decisionMaker.getAdUnitForAdUnitName(s1) != null) {
                        cpm1 = Objects.requireNonNull(decisionMaker.getAdUnitForAdUnitName(s1)).getCpm();
                    }
                    if (decisionMaker.getAdUnitForAdUnitName(s2) != null) {
                        cpm2 = Objects.requireNonNull(decisionMaker.getAdUnitForAdUnitName(s2)).getCpm();
                    }
                    return Double.compare(cpm2, cpm1);
                });
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }

        Log.d("DTC", "mediation log: MediationRvHandler: showAnyPlacementAvailableNative: " + "show ad " + Arrays.toString(adUnitNamesArr));

        boolean requestCalled = false;
        try {
            for (String adUnitName : adUnitNamesArr) {
                AdUnit adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName);
                // Notes whether any candidate has a load in progress. This is used only for the
                // tracking counter.
                if (adUnit != null && adUnit.getLoadInProgress()) requestCalled = true;
            }
        } catch (Exception e){
            Analytics.logException(e);
        }

        // DecisionMaker tries the units in array order, so the sort above decides which one shows
        // first.
        boolean isAdUnitAvailable = decisionMaker.showAnyAdUnitAvailable(adUnitNamesArr, 3);

        if(isAdUnitAvailable) {
            Log.d("DTC", "mediation log: MediationRvHandler: showAnyPlacementAvailableNative: appOpen setting flag for showing RV");
            // do not show appOpen if ad is shown
            mediation.setIsAdAppPause(true, "REWARDED");
        }

        try{
            MaxAds maxAds = MaxAds.getInstance();
            // The counter packs four flags joined by "@" with a trailing "@": computed, max init,
            // available before show, and load in progress, for example "True@True@False@False@".
            Track.trackCounter("ad_tracking_debug", "REWARDED", "show_status", "", isAdUnitAvailable ? "True" : "False", (maxAds.getAdUnitsComputed() ? "True" : "False") + "@" + (maxAds.getMaxInitComplete() ? "True" : "False") + "@" + (anyAdUnitAvailable ? "True" : "False") + "@" + (requestCalled ? "True" : "False") + "@", "","","");
        }catch (Exception e){
            Analytics.logException(e);
        }
        return isAdUnitAvailable;
    }

    @SuppressWarnings("unused")
    public void showRewardedVideoRetry() {
        Log.d("DTC", "mediation log: MediationRvHandler: showRewardedVideoRetry: view fail retry for rewarded video");
        ViewFailRetry viewFailRetry = mediation.getFeatureController().getViewFailRetry();
        // Retries only once per failure chain. With the switch on, the first failure at count 0
        // raises the count to 1 and shows again. The next failure reports a view failure for type
        // 3 and resets the count to 0.
        if (viewFailRetry.getViewFailRvRetrySwitch() && viewFailRetry.getRvRetryCount() <= 0) {
            viewFailRetry.setRvRetryCount(viewFailRetry.getRvRetryCount() + 1);
            showAnyAdAvailable();
        } else {
            mediation.updateForAdViewFail(3);
            viewFailRetry.setRvRetryCount(0);
        }
    }
}
