package in.mellavo.admon.src.admonNetwork.max.model;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import io.flutter.plugin.common.MethodCall;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class MaxMediationRewardedVideos extends MaxMediationProvider {
    /**
     * All state is static, so every instance shares the same maps and counters.
     */
    public static MaxMediationRewardedVideos maxRVObj = new MaxMediationRewardedVideos();
    private static boolean isInitDone = false;
    private static int loadInProgressCount = 0;
    private static boolean videoSeenCompletely = false;
    private static long videoStartedTime = 0;
    private static boolean isPlacementPlaying = false;
    private static String adUnitIdOfPlacementPlaying = "";
    private static int maxRVAdUnitAllowedInASession = 0;
    private static String rvPriceFloorCPM = "";
    private static boolean rvPriceFloorSwitch = false;
    private static final int[] loadInProgressArr = new int[4];
    private static boolean isRvShownAsIT = false;
    private static int memoryTrackingLoadCount = -1;
    private static int memoryTrackingViewCount = -1;
    private static int memoryTrackingCloseCount = -1;
    private static final HashMap<String, MaxRewardedAd> maxRewardedVideo = new HashMap<>();
    private static final HashMap<String, Boolean> updateRewardedVideo = new HashMap<>();
    private static final HashMap<String, String> adUnitToPlacement = new HashMap<>();
    private static final HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    @Override
    public void checkAndLoad(final AdUnit adUnit) {
        if (!isInitDone) {
            return;
        }

        try {
            Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": is loading " + adUnit.getAdUnitId());
            MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(adUnit.getAdUnitId());

            // A ready ad is kept unless a forced load is flagged for this placement name.
            if (maxRewardedVideoLocal != null && maxRewardedVideoLocal.isReady() && !AdsGameSpecific.adLoadForced.get(adUnit.getName())) {
                Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": rewarded video not loading - playing or present:" + adUnit.getAdUnitId() + " - " + getIsPlacementPlaying());
                return;
            }

            // The global count goes up before the UI-thread load is posted and only comes down in
            // onAdLoaded or onAdLoadFailed. While it is above zero, load and getBids start
            // nothing.
            loadInProgressCount++;
            int index = AdsGameSpecific.getIndexForPlacementName(adUnit);

            // This per-placement count lets loadAdForPlacement and reLoadRewardedAd skip a
            // placement that is already loading. Index -1 means the placement has no slot in the
            // array.
            if (index != -1) loadInProgressArr[index]++;

            sendDebugAdTrackingWithAdUnitId(adUnit, loadInProgressCount + "");

            Mediation.mediation.getMActivity().runOnUiThread(() -> {
                String adUnitName = adUnit.getName();
                // A true entry makes the instance be rebuilt before this load. initAdUnitHelper
                // stores false again.
                if (updateRewardedVideo.containsKey(adUnitName) && updateRewardedVideo.get(adUnitName)){
                    initAdUnitHelper(adUnit);
                }

                MaxRewardedAd maxRewardedVideoLocal1 = maxRewardedVideo.get(adUnit.getAdUnitId());

                if (maxRewardedVideoLocal1 == null) return;

                adUnit.setAdRequestTime();

                // The extra parameters are set only for VIDEO_1, only with the switch on and a
                // non-empty floor value.
                if(adUnitName.equals("VIDEO_1") && rvPriceFloorSwitch && !rvPriceFloorCPM.equals("")){
                    String disableB2BApplovinStr = "disable_b2b_ad_unit_ids";
                    Log.d("DTC", "mediation log: max: video: loading VIDEO_1 with priceFloor: " + rvPriceFloorCPM);
                    AppLovinSdk.getInstance(Mediation.mediation.getMActivity()).getSettings().setExtraParameter(disableB2BApplovinStr, maxRewardedVideoLocal1.getAdUnitId());
                    String priceFloorName = "jC7Fp";
                    maxRewardedVideoLocal1.setExtraParameter(priceFloorName, rvPriceFloorCPM);
                }

                // Type 3 units go through the Amazon bid path, which is given the instance to
                // load. All other units load directly.
                if(maxMediationAPS.isAmazonRVAdsEnabled() && adUnit.getPsAdType() == 3 && maxMediationAPS.getInitDone()) { // if Load with amazon
                     maxMediationAPSRewardedVideos.getAmazonRewardedVideoBids(maxRewardedVideoLocal1);
                }
                else {
                    maxRewardedVideoLocal1.loadAd();

                }

                Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": request video");

                // The request count and loading flag are updated only after the load was actually
                // issued on the UI thread.
                adUnit.incRequestCount();
                adUnit.setLoadInProgress(true);
                sendAdTrackingWithAdUnitId(adUnit, "request", adUnit.getRequestCount() + "", "");
            });
        } catch (Exception e) {
            Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": exception when loading video " + adUnit.getAdUnitId());
            sendAdTrackingWithAdUnitId(adUnit, "exception", e.getMessage() + "", "");
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    public int checkVideosToLoadCount() {
        int videoPendingCount = 0;
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            if (!maxRewardedVideo.get(adUnit.getAdUnitId()).isReady()) videoPendingCount++;
        }
        Log.d("DTC", "mediation log: max: video: checkVideosToLoadCount: " + videoPendingCount);
        return videoPendingCount;
    }

    public boolean deInitAdUnit(AdUnit adUnit) {
        // Units that are showing or still loading are kept. false is also returned when no
        // instance exists.
        if(adUnitIdOfPlacementPlaying.equals(adUnit.getAdUnitId()) || adUnit.getLoadInProgress()){
            Log.d("DTC", "mediation log: max: cait: unable to destroy rv adUnit - either loading or showing " + adUnit.getName());
            return false;
        }

        try{
            MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(adUnit.getAdUnitId());
            if(maxRewardedVideoLocal != null){
                maxRewardedVideoLocal.destroy();
                // The instance and placement maps are keyed by ad unit id. The flag map and unit
                // map are keyed by placement name.
                maxRewardedVideo.remove(adUnit.getAdUnitId());
                adUnitToPlacement.remove(adUnit.getAdUnitId());
                updateRewardedVideo.remove(adUnit.getName());
                adUnitsMap.remove(adUnit.getName());
                Log.d("DTC", "mediation log: max: cait: destroyed RV adUnit successfully " + adUnit.getName());
            }else {
                return false;
            }
        }catch (Exception e){
            Analytics.logException(e);
            return false;
        }

        return true;
    }

    @Override
    public AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            // The lookup goes id to name to unit. It returns null if either step finds nothing.
            String placementName = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placementName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This counts created SDK instances, not registered units.
     */
    public int getAdUnitsActive() {
        return maxRewardedVideo.size();
    }

    public HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * Returns false, without loading, whenever any rewarded load is in progress.
     */
    public boolean getBids(int index) {
        if (loadInProgressCount > 0) {
            Log.i("DTC", "mediation log: max: video: load already in progress:" + loadInProgressCount);
            return false;
        }
        load(index);
        return true;
    }

    public boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }

    public boolean getIsRvShownAsIT() {
        return isRvShownAsIT;
    }

    public boolean getRewardedVideoPriceFloorSwitch() {
        return rvPriceFloorSwitch;
    }

    public int getTotalAdUnitsAllowed() {
        return maxRVAdUnitAllowedInASession;
    }

    @Override
    public void init() {
        // One SDK instance is created per registered unit, and its ad unit id is mapped back to
        // the placement name.
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }

        // isInitDone must be true before getBids, or checkAndLoad would return without loading.
        isInitDone = true;
        Track.trackCounter("ad_tracking_max", "rewarded_video_init", AD_MEDIATION_MAX, "", "", "", "", "", "");
        maxMediationProvider.sendCustomAdUnitInitTracking("rewarded_video_init");

        // NoSuchMethodError is swallowed so games whose AdsGameSpecific lacks this method still
        // finish init.
        try {
            AdsGameSpecific.cleanGarbageBeforeAdLoad();
        } catch (NoSuchMethodError ignored) {
        }

        getBids(0);
    }

    private void initAdUnitHelper(AdUnit adUnit) {
        // A null or empty id creates no instance. Lookups for this unit then return null and it is
        // never available.
        if (adUnit.getAdUnitId() == null || adUnit.getAdUnitId().equals("")) return;
        MaxRewardedAd maxRewardedVideoLocal = MaxRewardedAd.getInstance(adUnit.getAdUnitId(), Mediation.mediation.getMActivity());
        // Revenue, ad and review callbacks for every rewarded instance all go to the shared
        // provider object.
        maxRewardedVideoLocal.setRevenueListener(maxMediationProvider);
        maxRewardedVideoLocal.setListener(maxMediationProvider);
        maxRewardedVideoLocal.setAdReviewListener(maxMediationProvider);

        maxRewardedVideo.put(adUnit.getAdUnitId(), maxRewardedVideoLocal);
        updateRewardedVideo.put(adUnit.getName(), false);
    }

    /**
     * This only registers the unit; its instance is created in init. Registering the same name
     * twice counts twice but keeps one map entry.
     */
    public void initAdUnit(AdUnit adUnit){
        adUnitsMap.put(adUnit.getName(), adUnit);
        maxRVAdUnitAllowedInASession++;
    }

    public boolean isAdUnitInUse(final String adUnitId) {
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            if (adUnitId.equals(adUnit.getAdUnitId())) return true;
        }

        return false;
    }

    @Override
    public boolean isPlacementAvailable(String placementName) {
        // Returns false before init, for unknown placements, and when no instance was created.
        if (!isInitDone) return false;

        AdUnit adUnit = adUnitsMap.get(placementName);

        if (adUnit == null) return false;

        try {
            MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(adUnit.getAdUnitId());
            if (maxRewardedVideoLocal == null) return false;

            return maxRewardedVideoLocal.isReady();
        } catch (Exception e) {
            sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            Log.d("DTC", "mediation log: max: video: is video available exception " + e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    public boolean isRewardedVideoAdUnit(String adUnitId){
        return adUnitToPlacement.containsKey(adUnitId);
    }

    public void load(int index) {
        if (loadInProgressCount > 0) {
            Log.d("DTC", "mediation log: max: video: in load fn - load already in progress:" + loadInProgressCount);
            return;
        }

        Log.d("DTC", "mediation log: max: call checkRewardedPlacementsToLoadAd from load");

        AdsGameSpecific.checkRewardedPlacementsToLoadAd(index);
    }

    public void loadAdForPlacement(AdUnit adUnit) {
        int index = AdsGameSpecific.getIndexForPlacementName(adUnit);

        Log.i("DTC", "mediation log: max: video load call java side:" + index + " - " + adUnit.getName() + " - " + adUnit.getAdUnitId());

        // Nothing loads for a placement without an index, before init, or while that placement is
        // already loading.
        if (index == -1) return;

        if (!isInitDone) return;

        if (loadInProgressArr[index] > 0) return;

        checkAndLoad(adUnit);
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        Log.d("DTC", "mediation log: max: video: " + maxAd.getPlacement() + ": clicked");
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d("DTC", "mediation log: max: video: " + ad.getPlacement() + ": playback error," + ad.getAdUnitId() + error.toString());
        Mediation.showRewardedVideoRetry();
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        Log.d("DTC", "mediation log: max: video: " + maxAd.getPlacement() + ": onAdDisplayed, network " + maxAd.getNetworkName());

        AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("RV");
        AdUnit adUnit = maxMediationProvider.getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null) return;

        // The memory snapshot is sampled. The first event takes one, then another each time the
        // counter exceeds the rate. With a rate of 10, events 1, 12 and 23 are tracked.
        if (Mediation.mediation.getMemoryTrackingViewSwitch() && (memoryTrackingViewCount == -1 || memoryTrackingViewCount > Mediation.mediation.getMemoryTrackingUnderSamplingRate())) {
            trackMemoryForUser(adUnit, "show");
            memoryTrackingViewCount = 0;
        }

        memoryTrackingViewCount++;
        trackDeviceVolumePercentage(adUnit.getName(), "start");
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        AdUnit adUnit = maxMediationProvider.getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null) return;

        long timeDiff = MediationUtil.getCurrentTimestamp() - videoStartedTime;
        Log.d("DTC", "mediation log: max: video: " + maxAd.getPlacement() + ": video closed, " + timeDiff);

        // Reward is granted when the completion callback arrived and at least 5 timestamp units
        // passed since start, or when more than 15 units passed with no completion, or when
        // completion arrived on an ad unit whose mediation ad type is 1. For example, completion
        // after 3 units on another type only reports a close.
        if ((videoSeenCompletely && timeDiff >= 5) || (timeDiff > 15) || (videoSeenCompletely && adUnit.getMediationAdType() == 1)) {
            String dtcStr = "DTC";
            Log.d(dtcStr, "mediation log: max: video: " + maxAd.getPlacement() + ": video seen completely, so granting reward");
            videoSeenCompletely = false;
            // Both the flag and the start time are reset here, so a second hidden callback for the
            // same view does not grant the reward again through either time branch.
            videoStartedTime = MediationUtil.getCurrentTimestamp();
            String adUnitIdPlacementCodeStr = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement();
            sendAdTrackingWithAdUnitId(adUnit, "grant", maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), adUnitIdPlacementCodeStr);
            AdsGameSpecific.grantVideoReward();
        } else {
            AdsGameSpecific.rewardedVideoClosed("");
        }

        if (memoryTrackingCloseCount == -1 || memoryTrackingCloseCount > Mediation.mediation.getMemoryTrackingUnderSamplingRate()) {
            trackMemoryForUser(adUnit, "close");
            memoryTrackingCloseCount = 0;
        }

        memoryTrackingCloseCount++;

        trackDeviceVolumePercentage(adUnit.getName(), "end");

        /*
         *   perform cleanup activities after Ad Dismissed
         */

        isPlacementPlaying = false;
        adUnitIdOfPlacementPlaying = "";

        // VIDEO_1 may be rebuilt here before the closed unit itself is reloaded on the next lines.
        if (Mediation.mediation.isRvCachingEnabledForUser()) reLoadRewardedAd(adUnit);

        resetCachingParameters();

        maxMediationProvider.checkAndLoad(adUnit);

        // The button status is refreshed only if some rewarded placement is ready after the close.
        if (Mediation.mediation.isRVButtonFillEnabledForUser() && Mediation.isAnyRVPlacementAvailableNative(Mediation.mediation.getRvColonSeparatedPlacementNames()))
            AdsGameSpecific.updatePlacementLoadStatus(true, null, true);
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError maxError) {
        // The global count is decremented before any early return, so callbacks for removed ad
        // units still release the load gate.
        loadInProgressCount--;
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (!isAdUnitInUse(adUnitId)) {
            Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": load failure - of invalid adUnit - " + adUnitId);
            return;
        }

        Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": load failure - " + adUnitId + " - " + maxError.toString());

        int index = AdsGameSpecific.getIndexForPlacementName(adUnit);

        if (index != -1) loadInProgressArr[index]--;

        String adUnitIdPlacementCodeStr = adUnit.getAdUnitId() + "@";

        if (maxError.getWaterfall() != null) {
            adUnitIdPlacementCodeStr += maxError.getWaterfall().getName();
        }

        sendAdTrackingWithAdUnitId(adUnit, "load_fail", adUnit.getAdTimeToLoad() + "", maxError.toString().substring(0, 50), adUnitIdPlacementCodeStr);
        String  realname = "ad_tracking_max-" + adUnit.getTrackP() + "-load_fail";
        Track.trackCounter("exception", "", maxError.toString() , realname , "","","","","");
        updatePlacementLoadStatus(false, adUnit);
        // The attempt is incremented before the delay is computed, so the first failure already
        // waits 2 seconds rather than 1.
        adUnit.incRetryAttempt();
        adUnit.setLoadInProgress(false);
        // exponential backoff, capped at 2^6 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
        // Retry 1 waits 2000 ms, retry 3 waits 8000 ms, and every retry from 6 on waits 64000 ms.
        Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": load failure, retry after: " + delayMillis + " " + adUnit.getRetryAttempt());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String adUnitIdPlacementCodeStr = adUnit.getAdUnitId() + "@";
                if (maxError.getWaterfall() != null) {
                    adUnitIdPlacementCodeStr += maxError.getWaterfall().getName();
                }
                sendAdTrackingWithAdUnitId(adUnit, "retry", adUnit.getRetryAttempt() + "", "", adUnitIdPlacementCodeStr);
                // The retry goes straight to checkAndLoad, so the per-placement loading check in
                // loadAdForPlacement does not apply to it.
                checkAndLoad(adUnit);
            }
        }, delayMillis);
    }

    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        Log.i("DTC", "mediation log: checking onAdLoaded rewarded");
        loadInProgressCount--;
        String adUnitId = maxAd.getAdUnitId();
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (!isAdUnitInUse(adUnitId)) {
            Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": " + adUnit.getName() + ": load success - of invalid adUnit - " + adUnitId);
            return;
        }
        if (adUnit == null) {
            Track.trackCounter("debug","ad_tracking","w2e","loaded","ad_unit_null","","","","");
            return;
        }
        if (memoryTrackingLoadCount == -1 || memoryTrackingLoadCount > Mediation.mediation.getMemoryTrackingUnderSamplingRate()) {
            trackMemoryForUser(adUnit, "load");
            memoryTrackingLoadCount = 0;
        }

        memoryTrackingLoadCount++;

        adUnit.setAdLoadTime();
        adUnit.setCpm(maxAd.getRevenue());
        adUnit.setLoadInProgress(false);

        int index = AdsGameSpecific.getIndexForPlacementName(adUnit);

        if (index != -1) loadInProgressArr[index]--;

        // A successful load resets the backoff, so the next failure starts again at 2 seconds.
        adUnit.resetRetryAttempt();

        MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(adUnitId);

        if (maxRewardedVideoLocal == null) return;

        // The ad can be loaded but not ready. In that case the event is tracked as load_s_fail and
        // the placement is reported unavailable.
        boolean isAdLoaded = maxRewardedVideoLocal.isReady();
        String eventName = "load";

        if (!isAdLoaded) {
            Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": load success - resetting to default - " + adUnitId);
            eventName = "load_s_fail";
        }

        Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": load success - " + adUnitId + " is available " + isAdLoaded + " " + maxAd.getRevenue());

        updatePlacementLoadStatus(isAdLoaded, adUnit);

        String eventVal = adUnit.getAdTimeToLoad() + "@" + adUnit.getTimeFromLastLoad() + "@" + adUnit.getRequestCount();
        String adUnitIdPlacementCodeStr = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@";

        if (maxAd.getWaterfall() != null) {
            adUnitIdPlacementCodeStr += maxAd.getWaterfall().getName();
        }

        String networkNameAndCpmStr = maxAd.getNetworkName() + "@";
        try {
            // Locale.US keeps the decimal point a '.' on every device locale. A revenue of 0.0125
            // becomes "0.012500".
            Formatter formatter = new Formatter(Locale.US);
            formatter.format("%.6f", maxAd.getRevenue());
            networkNameAndCpmStr += formatter.toString();

            formatter.close();
        } catch (Exception e) {
            Analytics.logException(e);
        }

        sendAdTrackingWithAdUnitId(adUnit, eventName, eventVal, networkNameAndCpmStr, adUnitIdPlacementCodeStr);
        sendAdTrackingWithAdUnitId(adUnit, "load_status", "", adUnit.getName(), adUnitIdPlacementCodeStr);
        adUnit.setLastLoadTime();
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd maxAd) {
        AdUnit adUnit = maxMediationProvider.getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null) return;

        String adUnitIdPlacementCodeStr = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@";

        if (maxAd.getWaterfall() != null) {
            adUnitIdPlacementCodeStr += maxAd.getWaterfall().getName();
        }

        sendAdTrackingWithAdUnitId(adUnit, "video_completed", maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), adUnitIdPlacementCodeStr);
    }

    @Override
    public void onRewardedVideoStarted(MaxAd maxAd) {
        // The start resets the completion flag. onUserRewarded sets it and onAdHidden reads it.
        videoSeenCompletely = false;
        videoStartedTime = MediationUtil.getCurrentTimestamp();
        Log.d("DTC", "mediation log: max: video: " + maxAd.getPlacement() + ": started, video seen completely: " + videoSeenCompletely);
        AdUnit adUnit = maxMediationProvider.getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null) return;

        // While this id is marked playing, deInitAdUnit refuses to destroy its instance.
        isPlacementPlaying = true;
        adUnitIdOfPlacementPlaying = adUnit.getAdUnitId();
        updateForAdView(adUnit);
    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        videoSeenCompletely = true;
        Log.d("DTC", "mediation log: max: onUserRewarded: " + maxAd.getPlacement() + ": video completed, video seen completely: " + videoSeenCompletely);

        AdUnit adUnit = maxMediationProvider.getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null) return;

        String adUnitIdPlacementCodeStr = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@";

        if (maxAd.getWaterfall() != null) {
            adUnitIdPlacementCodeStr += maxAd.getWaterfall().getName();
        }

        sendAdTrackingWithAdUnitId(adUnit, "grant_approved", maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), adUnitIdPlacementCodeStr);
    }

    public void reLoadRewardedAd(AdUnit adUnit) {
        if (getRewardedVideoPriceFloorSwitch()){
            return;
        }
        // VIDEO_1 is rebuilt only when the price floor is off, the reload switch is on and the
        // closed unit is not VIDEO_1 itself.
        if (!Mediation.mediation.getRewardedVideoReloadSwitch() || adUnit.getName().equals("VIDEO_1")){
            return;
        }
        AdUnit firstRewardedAdUnit = adUnitsMap.get("VIDEO_1");
        if (firstRewardedAdUnit == null){
            return;
        }
        MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(firstRewardedAdUnit.getAdUnitId());
        int index = AdsGameSpecific.getIndexForPlacementName(firstRewardedAdUnit);
        // A VIDEO_1 load that is still in flight is never destroyed.
        if (maxRewardedVideoLocal == null || loadInProgressArr[index] > 0) return;

        // The stale CPM is cleared before the old instance is destroyed and a fresh one is loaded.
        firstRewardedAdUnit.setCpm(0.0);
        maxRewardedVideoLocal.destroy();
        initAdUnitHelper(firstRewardedAdUnit);
        checkAndLoad(firstRewardedAdUnit);
    }

    public void setIsPlacementPlaying(boolean isPlacementPlaying) {
        MaxMediationRewardedVideos.isPlacementPlaying = isPlacementPlaying;
    }

    public void setIsRVShownAsIT(boolean isRvShownAsIT) {
        MaxMediationRewardedVideos.isRvShownAsIT = isRvShownAsIT;
    }

    public void setRewardedVideoPriceFloorCPM(MethodCall call) {
        // The switch is on only when the argument is exactly the string "1". A missing value turns
        // it off.
        rvPriceFloorSwitch = Objects.equals(call.argument("rewardedVideoCPMFloorSwitch"), "1");
        rvPriceFloorCPM = call.argument("rewardedVideoCPMFloor");
        Log.d("DTC", "mediation log: max: video: use price floor " + rvPriceFloorCPM + "  " + rvPriceFloorSwitch);
    }

    public boolean showPlacement(String placementName, String screenName, String placementInfo) {
        AdUnit adUnit = adUnitsMap.get(placementName);
        if (adUnit == null) return false;
        Mediation.mediation.setScreen(screenName);
        Mediation.mediation.setPuzzleInfo(placementInfo);
        try {
            // Availability is checked on the calling thread, but the ad is shown on the UI thread.
            // true means the show was posted, not that the ad displayed.
            final boolean val = isPlacementAvailable(placementName);
            if (val) {
                Log.d("DTC", "mediation log: max: video: showing rewarded video for " + placementName);
                Mediation.mediation.getMActivity().runOnUiThread(() -> {
                    try {
                        MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(adUnit.getAdUnitId());
                        if (maxRewardedVideoLocal != null) {
                            maxRewardedVideoLocal.showAd(adUnit.getName());
                        }

                        // The CPM is cleared once the ad is shown, so the consumed ad's price is
                        // not reported again.
                        adUnit.setCpm(0.0);
                        sendAdTrackingWithAdUnitId(adUnit, "view_request", "", PSUtil.isOnline() + "", adUnit.getAdUnitId());
                    } catch (Exception e) {
                        Log.d("DTC", "mediation log: max: exception when showing video, " + e.getMessage());
                        e.printStackTrace();
                    }
                });
                return true;
            } else {
                sendAdTrackingWithAdUnitId(adUnit, "view_error", "", PSUtil.isOnline() + "", adUnit.getAdUnitId());
            }
        } catch (Exception e) {
            sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            Log.d("DTC", "mediation log: max: video: exception when showing rewarded video -> " + e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    public void updateAdUnit(AdUnit adUnit) {
        // Before init this is ignored, because init builds instances for everything already
        // registered.
        if (!isInitDone) return;
        initAdUnitHelper(adUnit);
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }
}
