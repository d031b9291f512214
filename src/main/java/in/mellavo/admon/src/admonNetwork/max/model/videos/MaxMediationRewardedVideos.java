/*
 * Manages the rewarded ad instances of the AppLovin MAX SDK for a small set of named placements:
 * it registers units, creates one MaxRewardedAd per ad unit id, loads and shows them, and reacts
 * to load, display and close events. All state is static and shared. Instances and id-to-name
 * links are keyed by ad unit id, while units and refresh flags are keyed by placement name,
 * alongside a global in-flight load counter and per-placement counters. The expected order is
 * initAdUnit for each unit, then init, which builds the instances, marks init done and requests
 * the first loads. Each load goes through checkAndLoad onto the UI thread, and its outcome arrives
 * in onAdLoaded or onAdLoadFailed, where a failure schedules a backed-off retry through
 * checkAndLoad again.
 */
package in.mellavo.admon.src.admonNetwork.max.model.videos;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitRv;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationConstants;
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

/**
 * The single rewarded units (VIDEO_1, VIDEO_2), used while multiple rewarded caching is off. Units
 * are registered in the rewarded ad model as well, so the decision maker finds them by name and
 * id; it and the rewarded handler decide the reward when a video closes.
 */
public class MaxMediationRewardedVideos {
    /**
     * Shared entry point for callers. Every field below is static, so any instance would see the
     * same state.
     */
    public static MaxMediationRewardedVideos maxRVObj = new MaxMediationRewardedVideos();
    /**
     * Set only by init. Until then, checkAndLoad, loadAdForPlacement, isAdUnitAvailable and
     * updateAdUnit all return without acting.
     */
    private static boolean isInitDone = false;
    /**
     * Number of loads that have been posted but have not yet reported success or failure, across
     * all placements.
     */
    private static int loadInProgressCount = 0;
    /**
     * Set when a video starts and cleared when it closes. While the id is set, deInitAdUnit and
     * updateAdUnit leave that instance in place.
     */
    private static boolean isPlacementPlaying = false;
    private static String adUnitIdOfPlacementPlaying = "";
    /**
     * Raised once per initAdUnit call, so registering the same name twice counts twice even though
     * the map keeps one unit.
     */
    private static int maxRVAdUnitAllowedInASession = 0;
    /**
     * Both values come from setRewardedVideoPriceFloorCPM. The floor is applied only when the
     * switch is on and the CPM is non-empty, and an active switch also stops reLoadRewardedAd.
     */
    private static String rvPriceFloorCPM = "";
    private static boolean rvPriceFloorSwitch = false;
    /**
     * In-flight loads per placement slot, indexed by AdsGameSpecific.getIndexForPlacementName.
     * With four slots, any index other than -1 must lie in 0 to 3.
     */
    private static final int[] loadInProgressArr = new int[4];
    private static boolean isRvShownAsIT = false;
    /**
     * Sampling counters start at -1 so the first event is always tracked. After that, tracking
     * happens when the counter exceeds the sampling rate; with a rate of 3, events 1, 5, 9 and so
     * on are tracked.
     */
    private static int memoryTrackingLoadCount = -1;
    private static int memoryTrackingViewCount = -1;
    private static int memoryTrackingCloseCount = -1;
    /**
     * Instances keyed by ad unit id. Entries are replaced by initAdUnitHelper and removed by
     * deInitAdUnit and updateAdUnit.
     */
    private static final HashMap<String, MaxRewardedAd> maxRewardedVideo = new HashMap<>();
    /**
     * Per placement name, true means the instance should be rebuilt before its next load;
     * initAdUnitHelper resets it to false.
     */
    private static final HashMap<String, Boolean> updateRewardedVideo = new HashMap<>();
    /**
     * Links an ad unit id to its placement name, so SDK events that carry only an id can be
     * matched to a unit.
     */
    private static final HashMap<String, String> adUnitToPlacement = new HashMap<>();
    private static final HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    /**
     * Starts one load for the unit, unless init has not run or the instance is already ready and
     * not forced. The counters are raised here, and the request itself happens later on the UI
     * thread.
     */
    public void checkAndLoad(final AdUnit adUnit, String source) {
        if (!isInitDone) {
            return;
        }

        try {
            Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": is loading " + adUnit.getAdUnitId());
            MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(adUnit.getAdUnitId());

            // A missing entry in adLoadForced reads as not forced, because
            // Boolean.TRUE.equals(null) is false. Only a forced load replaces an ad that is ready.
            if (maxRewardedVideoLocal != null && maxRewardedVideoLocal.isReady() && !Boolean.TRUE.equals(AdsGameSpecific.adLoadForced.get(adUnit.getName()))) {
                Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": rewarded video not loading - playing or present:" + adUnit.getAdUnitId() + " - " + getIsAdPlaying());
                return;
            }

            // The global count goes up before the UI-thread load is posted and comes down in
            // onAdLoaded or onAdLoadFailed, or when no instance exists to load. While it is above
            // zero, load and getBids start nothing.
            loadInProgressCount++;
            // An index of -1 means the placement has no slot, so only the global counter tracks
            // this load.
            int index = AdsGameSpecific.getIndexForPlacementName(adUnit);

            if (index != -1) loadInProgressArr[index]++;

            MaxAds.getInstance().sendDebugAdTrackingWithAdUnitId(adUnit, loadInProgressCount + "");

            // SDK instances are built and loaded on the UI thread. Because the counters were
            // raised before posting, guards that run in between already see this load as in
            // flight.
            Mediation.getInstance().getMActivity().runOnUiThread(() -> {
                String adUnitName = adUnit.getName();
                // The containsKey check comes first so that a name with no entry is never unboxed
                // from null.
                if (updateRewardedVideo.containsKey(adUnitName) && updateRewardedVideo.get(adUnitName)){
                    initAdUnitHelper(adUnit);
                }

                MaxRewardedAd maxRewardedVideoLocal1 = maxRewardedVideo.get(adUnit.getAdUnitId());

                // There is no instance when the id was empty or the unit was destroyed. The
                // counters raised above are undone so that later loads are not blocked.
                if (maxRewardedVideoLocal1 == null) {
                    loadInProgressCount--;
                    if (index != -1) loadInProgressArr[index]--;
                    return;
                }

                adUnit.updateDataBeforeRequest(source);
                adUnit.setAdRequestTime();
                Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();

                // The price floor applies only to VIDEO_1. It sets an SDK-wide extra parameter
                // naming this instance's ad unit id, and an instance-level extra parameter
                // carrying the floor CPM, before the request is made.
                if(adUnitName.equals("VIDEO_1") && rvPriceFloorSwitch && !rvPriceFloorCPM.equals("")){
                    String disableB2BApplovinStr = "disable_b2b_ad_unit_ids";
                    Log.d("DTC", "mediation log: max: video: loading VIDEO_1 with priceFloor: " + rvPriceFloorCPM);
                    AppLovinSdk.getInstance(Mediation.getInstance().getMActivity()).getSettings().setExtraParameter(disableB2BApplovinStr, maxRewardedVideoLocal1.getAdUnitId());
                    String priceFloorName = "jC7Fp";
                    maxRewardedVideoLocal1.setExtraParameter(priceFloorName, rvPriceFloorCPM);
                }

                // When the APS path is enabled and initialised for a rewarded unit, the instance
                // goes to the bid request; otherwise it is loaded directly.
                if(MaxAds.getInstance().maxMediationAPS.isAmazonRVAdsEnabled() && adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED && MaxAds.getInstance().maxMediationAPS.getInitDone()) { // if Load with amazon
                     MaxAds.getInstance().maxMediationAPSRewardedVideos.getAmazonRewardedVideoBids(maxRewardedVideoLocal1);
                }
                else {
                    maxRewardedVideoLocal1.loadAd();

                }

                Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": request video");

                // While this flag is set, deInitAdUnit and reload refuse the unit. onAdLoaded and
                // onAdLoadFailed clear it.
                adUnit.setLoadInProgress(true);
                MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "request", adUnit.getRequestCount() + "", "");
                Mediation.getInstance().getUnifiedTracking().requestTracking(adUnit, source);
            });
        } catch (Exception e) {
            // Only exceptions thrown before the post are caught here. Code inside the posted
            // lambda runs later, outside this try.
            Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": exception when loading video " + adUnit.getAdUnitId());
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "exception", e.getMessage() + "", "");
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    /**
     * Counts registered units whose instance is missing or not ready. For example, with two units
     * where one is ready, the result is 1.
     */
    public int checkVideosToLoadCount() {
        int videoPendingCount = 0;
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(adUnit.getAdUnitId());
            if (maxRewardedVideoLocal == null || !maxRewardedVideoLocal.isReady()) videoPendingCount++;
        }
        Log.d("DTC", "mediation log: max: video: checkVideosToLoadCount: " + videoPendingCount);
        return videoPendingCount;
    }

    /**
     * Refuses while the unit is on screen or loading, and returns false when it has no instance.
     * On success it removes the unit from all four maps and from the rewarded ad model.
     */
    public boolean deInitAdUnit(AdUnit adUnit) {
        if(adUnitIdOfPlacementPlaying.equals(adUnit.getAdUnitId()) || adUnit.getLoadInProgress()){
            Log.d("DTC", "mediation log: max: cait: unable to destroy rv adUnit - either loading or showing " + adUnit.getName());
            return false;
        }

        try{
            MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(adUnit.getAdUnitId());
            if(maxRewardedVideoLocal != null){
                maxRewardedVideoLocal.destroy();
                maxRewardedVideo.remove(adUnit.getAdUnitId());
                adUnitToPlacement.remove(adUnit.getAdUnitId());
                updateRewardedVideo.remove(adUnit.getName());
                adUnitsMap.remove(adUnit.getName());
                Mediation.getInstance().getRewardedAdModel().deInitAdUnit(adUnit);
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

    /**
     * Looks up in two steps, id to name and then name to unit. An unknown id gives a null name,
     * and HashMap.get(null) then returns null.
     */
    public AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String placementName = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placementName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts live SDK instances, not registered units. Units with an empty id or that were
     * destroyed are not included.
     */
    public int getAdUnitsActive() {
        return maxRewardedVideo.size();
    }

    /**
     * Returns the live map itself, so any change a caller makes alters this class's state.
     */
    public HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * Returns false, without loading, whenever any rewarded load is in progress. The game picks
     * the placements to load, so the source is only logged.
     */
    public boolean getBids(int index, String source) {
        Log.d("DTC", "mediation log: max: video: getBids " + index + " " + source);
        if (loadInProgressCount > 0) {
            Log.i("DTC", "mediation log: max: video: load already in progress:" + loadInProgressCount);
            return false;
        }
        // The game chooses which placements to load for this index and calls back into
        // loadAdForPlacement.
        load(index);
        return true;
    }

    public boolean getIsAdPlaying() {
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

    /**
     * Must run after the initAdUnit calls. Units registered later get no instance here, so
     * checkAndLoad returns for them until updateAdUnit builds one.
     */
    public void init() {
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            Mediation.getInstance().getRewardedAdModel().updateAdUnitIdToNameMap(adUnit.getAdUnitId(), adUnit.getName());
            Mediation.getInstance().getUnifiedTracking().sendAdUnitInitTracking(adUnit);
        }

        isInitDone = true;
        Track.trackCounter("ad_tracking_max", "rewarded_video_init", MediationConstants.AD_MEDIATION_MAX, "", "", "", "", "", "");
        MaxAds.getInstance().sendCustomAdUnitInitTracking("rewarded_video_init");

        // Catching NoSuchMethodError lets init finish even when the game-side class lacks this
        // method at run time.
        try {
            AdsGameSpecific.cleanGarbageBeforeAdLoad();
        } catch (NoSuchMethodError ignored) {
        }

        // The first load request uses index 0 and goes through the same global in-progress guard
        // as every other request.
        getBids(0, "initial_request");
    }

    private void initAdUnitHelper(AdUnit adUnit) {
        // A null or empty id creates no instance, so checkAndLoad later finds nothing to load and
        // undoes its counters.
        if (adUnit.getAdUnitId() == null || adUnit.getAdUnitId().equals("")) return;
        MaxRewardedAd maxRewardedVideoLocal = MaxRewardedAd.getInstance(adUnit.getAdUnitId(), Mediation.getInstance().getMActivity());
        // Revenue, ad and review callbacks for every rewarded instance all go to the shared
        // MaxAds object.
        maxRewardedVideoLocal.setRevenueListener(MaxAds.getInstance());
        maxRewardedVideoLocal.setListener(MaxAds.getInstance());
        maxRewardedVideoLocal.setAdReviewListener(MaxAds.getInstance());

        // put replaces any instance already mapped to this id. reload and updateAdUnit destroy the
        // old one before calling here.
        maxRewardedVideo.put(adUnit.getAdUnitId(), maxRewardedVideoLocal);
        updateRewardedVideo.put(adUnit.getName(), false);
    }

    /**
     * Only registers the unit by name with this class and the rewarded ad model. No SDK instance
     * exists until init or updateAdUnit runs.
     */
    public void initAdUnit(AdUnitRv adUnit){
        adUnitsMap.put(adUnit.getName(), adUnit);
        Mediation.getInstance().getRewardedAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
        maxRVAdUnitAllowedInASession++;
    }

    /**
     * Scans the registered units for this id. After updateAdUnit gives a placement a new id,
     * events for the old id are treated as stale by the load callbacks.
     */
    public boolean isAdUnitInUse(final String adUnitId) {
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            if (adUnitId.equals(adUnit.getAdUnitId())) return true;
        }

        return false;
    }

    /**
     * Returns true only after init, for a registered placement whose instance exists and reports
     * ready.
     */
    public boolean isAdUnitAvailable(String placementName) {
        if (!isInitDone) return false;

        AdUnit adUnit = adUnitsMap.get(placementName);

        if (adUnit == null) return false;

        try {
            MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(adUnit.getAdUnitId());
            if (maxRewardedVideoLocal == null) return false;

            return maxRewardedVideoLocal.isReady();
        } catch (Exception e) {
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            Log.d("DTC", "mediation log: max: video: is video available exception " + e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Checks the id-to-name map. updateAdUnit adds new ids without removing old ones, so a
     * replaced id still reports true here.
     */
    public boolean isRewardedVideoAdUnit(String adUnitId){
        return adUnitToPlacement.containsKey(adUnitId);
    }

    /**
     * Unlike loadAdForPlacement, this guard is global: any rewarded load in flight blocks the
     * whole request.
     */
    public void load(int index) {
        if (loadInProgressCount > 0) {
            Log.d("DTC", "mediation log: max: video: in load fn - load already in progress:" + loadInProgressCount);
            return;
        }

        Log.d("DTC", "mediation log: max: call checkRewardedPlacementsToLoadAd from load");

        AdsGameSpecific.checkRewardedPlacementsToLoadAd(index);
    }

    /**
     * Checks only this placement's slot, so different placements can load at the same time. Units
     * without a slot (-1) are never loaded through here.
     */
    public void loadAdForPlacement(AdUnit adUnit) {
        int index = AdsGameSpecific.getIndexForPlacementName(adUnit);

        Log.i("DTC", "mediation log: max: video load call java side:" + index + " - " + adUnit.getName() + " - " + adUnit.getAdUnitId());

        if (index == -1) return;

        if (!isInitDone) return;

        if (loadInProgressArr[index] > 0) return;

        checkAndLoad(adUnit, "view");
    }

    public void onAdClicked(MaxAd maxAd) {
        Log.d("DTC", "mediation log: max: video: " + maxAd.getPlacement() + ": clicked");
    }

    // The decision maker runs the rewarded view-fail retry.
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d("DTC", "mediation log: max: video: " + ad.getPlacement() + ": playback error," + ad.getAdUnitId() + error.toString());
    }

    // The decision maker sets the app-open flag and takes the volume sample.
    public void onAdDisplayed(MaxAd maxAd) {
        Log.d("DTC", "mediation log: max: video: " + maxAd.getPlacement() + ": onAdDisplayed, network " + maxAd.getNetworkName());

        AdUnit adUnit = MaxAds.getInstance().getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null) return;

        // View memory sampling happens only when the view switch is on, but the counter advances
        // on every display either way.
        if (Mediation.getInstance().getMemoryTrackingViewSwitch() && (memoryTrackingViewCount == -1 || memoryTrackingViewCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate())) {
            MaxAds.getInstance().trackMemoryForUser(adUnit, "show");
            memoryTrackingViewCount = 0;
        }

        memoryTrackingViewCount++;
    }

    // The rewarded handler decides, through the decision maker, whether the closed video earns
    // its reward; this only frees and reloads the unit.
    public void onAdHidden(MaxAd maxAd) {
        AdUnit adUnit = MaxAds.getInstance().getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null) return;

        Log.d("DTC", "mediation log: max: video: " + maxAd.getPlacement() + ": video closed");

        if (memoryTrackingCloseCount == -1 || memoryTrackingCloseCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate()) {
            MaxAds.getInstance().trackMemoryForUser(adUnit, "close");
            memoryTrackingCloseCount = 0;
        }

        memoryTrackingCloseCount++;

        /*
         *   perform cleanup activities after Ad Dismissed
         */

        isPlacementPlaying = false;
        // Cleared before the reloads below, so deInitAdUnit and updateAdUnit are free to act on
        // this unit again.
        adUnitIdOfPlacementPlaying = "";

        // With caching enabled for the user, closing any unit other than VIDEO_1 may refresh
        // VIDEO_1 (see reLoadRewardedAd).
        if (Mediation.getInstance().getMediationRvHandler().isRvCachingEnabledForUser()) reLoadRewardedAd(adUnit);

        // Reloads the closed unit through MaxAds, which receives the placement name "view" as the
        // load source.
        MaxAds.getInstance().checkAndLoad(adUnit, "view");

        // Tells the game that rewarded fill exists once at least one placement, including caching
        // units, has an ad available.
        if (Mediation.getInstance().isRVButtonFillEnabledForUser() && MaxAds.getInstance().getNumberOfAdUnitsAvailable(MaxAds.getInstance().appendRvCachingAdUnitNames(Mediation.getInstance().getRvColonSeparatedPlacementNames())) > 0)
            AdsGameSpecific.updatePlacementLoadStatus(true, null, true);
    }

    public void onAdLoadFailed(final String adUnitId, final MaxError maxError) {
        // The global counter drops first, even for stale ids, because the load that failed was
        // counted when it was started.
        loadInProgressCount--;
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (!isAdUnitInUse(adUnitId)) {
            Log.d("DTC", "mediation log: max: video: load failure - of invalid adUnit - " + adUnitId);
            int staleIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if (staleIndex != -1) loadInProgressArr[staleIndex]--;
            return;
        }

        Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": load failure - " + adUnitId + " - " + maxError.toString());

        int index = AdsGameSpecific.getIndexForPlacementName(adUnit);

        if (index != -1) loadInProgressArr[index]--;

        // Tracking string in the form id@waterfall, where the waterfall name is left empty when
        // the error has none.
        String adUnitIdPlacementCodeStr = adUnit.getAdUnitId() + "@";

        if (maxError.getWaterfall() != null) {
            adUnitIdPlacementCodeStr += maxError.getWaterfall().getName();
        }

        // The error text is cut to its first 50 characters for this event, while the counter below
        // receives the full text.
        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "load_fail", adUnit.getAdTimeToLoad() + "", maxError.toString().substring(0, Math.min(50, maxError.toString().length())), adUnitIdPlacementCodeStr);
        String  realname = "ad_tracking_max-" + adUnit.getTrackP() + "-load_fail";
        Track.trackCounter("exception", "", maxError.toString() , realname , "","","","","");
        Mediation.getInstance().updateAdUnitLoadStatus(false, adUnit);
        // The decision maker has counted the attempt before this runs, so the first failure
        // already waits 2 seconds rather than 1.
        adUnit.setLoadInProgress(false);
        // exponential backoff, capped at 2^6 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
        Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": load failure, retry after: " + delayMillis + " " + adUnit.getRetryAttempt());
        // new Handler() binds to the looper of the thread running this callback, so the retry runs
        // on that same thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A load started meanwhile for this placement is not doubled; its own failure
                // schedules the next retry.
                int retryIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
                if (retryIndex != -1 && loadInProgressArr[retryIndex] > 0) return;
                String adUnitIdPlacementCodeStr = adUnit.getAdUnitId() + "@";
                if (maxError.getWaterfall() != null) {
                    adUnitIdPlacementCodeStr += maxError.getWaterfall().getName();
                }
                MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "retry", adUnit.getRetryAttempt() + "", "", adUnitIdPlacementCodeStr);
                // The retry goes through checkAndLoad, which again skips an instance that has
                // become ready and respects init and the forced-load flag.
                checkAndLoad(adUnit, "retry_request");
            }
        }, delayMillis);
    }

    public void onAdLoaded(final MaxAd maxAd) {
        Log.i("DTC", "mediation log: checking onAdLoaded rewarded");
        // Lowered first, as in onAdLoadFailed, so that stale or null-unit events still release the
        // global guard.
        loadInProgressCount--;
        String adUnitId = maxAd.getAdUnitId();
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (!isAdUnitInUse(adUnitId)) {
            Log.d("DTC", "mediation log: max: video: load success - of invalid adUnit - " + adUnitId);
            int staleIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if (staleIndex != -1) loadInProgressArr[staleIndex]--;
            return;
        }
        // Reached when the id belongs to a registered unit but has no id-to-name link, so there is
        // no unit to update.
        if (adUnit == null) {
            Track.trackCounter("debug","ad_tracking","w2e","loaded","ad_unit_null","","","","");
            return;
        }
        if (memoryTrackingLoadCount == -1 || memoryTrackingLoadCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate()) {
            MaxAds.getInstance().trackMemoryForUser(adUnit, "load");
            memoryTrackingLoadCount = 0;
        }

        memoryTrackingLoadCount++;

        adUnit.setAdLoadTime();
        // Revenue per impression is scaled to a per-thousand CPM; for example, 0.0025 becomes 2.5.
        adUnit.setCpm(maxAd.getRevenue() * 1000);
        adUnit.setLoadInProgress(false);

        int index = AdsGameSpecific.getIndexForPlacementName(adUnit);

        if (index != -1) loadInProgressArr[index]--;

        // The decision maker then resets the backoff, so the next failure starts again at 2
        // seconds, and stamps the load time.

        MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(adUnitId);

        if (maxRewardedVideoLocal == null) return;

        // Readiness is checked again after the callback. If the instance is not ready, the event
        // is recorded as load_s_fail and the unit is marked not loaded.
        boolean isAdLoaded = maxRewardedVideoLocal.isReady();
        String eventName = "load";

        if (!isAdLoaded) {
            Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": load success - resetting to default - " + adUnitId);
            eventName = "load_s_fail";
        }

        Log.d("DTC", "mediation log: max: video: " + adUnit.getName() + ": load success - " + adUnitId + " is available " + isAdLoaded + " " + maxAd.getRevenue());

        adUnit.setLoaded(isAdLoaded);
        Mediation.getInstance().updateAdUnitLoadStatus(isAdLoaded, adUnit);

        // Joins time-to-load, time since the last load and the request count with "@".
        String eventVal = adUnit.getAdTimeToLoad() + "@" + adUnit.getTimeFromLastLoad() + "@" + adUnit.getRequestCount();
        String adUnitIdPlacementCodeStr = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@";

        if (maxAd.getWaterfall() != null) {
            adUnitIdPlacementCodeStr += maxAd.getWaterfall().getName();
        }

        String networkNameAndCpmStr = maxAd.getNetworkName() + "@";
        try {
            // Locale.US keeps a decimal point whatever the device locale; for example, 0.0025
            // formats as "0.002500".
            Formatter formatter = new Formatter(Locale.US);
            formatter.format("%.6f", maxAd.getRevenue());
            networkNameAndCpmStr += formatter.toString();

            formatter.close();
        } catch (Exception e) {
            Analytics.logException(e);
        }

        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, eventName, eventVal, networkNameAndCpmStr, adUnitIdPlacementCodeStr);
        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "load_status", "", adUnit.getName(), adUnitIdPlacementCodeStr);
    }

    /**
     * Only sends video_completed tracking, with the creative id and network, for a known unit.
     */
    public void onRewardedVideoCompleted(MaxAd maxAd) {
        AdUnit adUnit = MaxAds.getInstance().getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null) return;

        String adUnitIdPlacementCodeStr = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@";

        if (maxAd.getWaterfall() != null) {
            adUnitIdPlacementCodeStr += maxAd.getWaterfall().getName();
        }

        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "video_completed", maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), adUnitIdPlacementCodeStr);
    }

    // The rewarded handler stamps the start time; the decision maker does the view bookkeeping.
    public void onRewardedVideoStarted(MaxAd maxAd) {
        Log.d("DTC", "mediation log: max: video: " + maxAd.getPlacement() + ": started");
        AdUnit adUnit = MaxAds.getInstance().getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null) return;

        // Marks this id as on screen, which protects it from deInitAdUnit and updateAdUnit until
        // onAdHidden.
        isPlacementPlaying = true;
        adUnitIdOfPlacementPlaying = adUnit.getAdUnitId();
    }

    // The decision maker marks the video seen completely and sends grant_approved tracking.
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        Log.d("DTC", "mediation log: max: onUserRewarded: " + maxAd.getPlacement() + ": video completed, reward " + maxReward);
    }

    /**
     * Refreshes VIDEO_1 only when the price floor is off, the reload switch is on, the closed unit
     * is not VIDEO_1 and VIDEO_1 is registered. The refresh discards any cached VIDEO_1 ad.
     */
    public void reLoadRewardedAd(AdUnit adUnit) {
        if (getRewardedVideoPriceFloorSwitch()){
            return;
        }
        if (!Mediation.getInstance().getMediationRvHandler().getRewardedVideoReloadSwitch() || adUnit.getName().equals("VIDEO_1")){
            return;
        }
        AdUnit firstRewardedAdUnit = adUnitsMap.get("VIDEO_1");
        if (firstRewardedAdUnit == null){
            return;
        }
        reload(firstRewardedAdUnit, "RV_RELOAD");
    }

    /**
     * Destroys the unit's ad and loads a fresh one.
     */
    public void reload(AdUnit adUnit, String reason) {
        MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(adUnit.getAdUnitId());
        int index = AdsGameSpecific.getIndexForPlacementName(adUnit);
        // A load that is still in flight is never destroyed.
        if (maxRewardedVideoLocal == null || adUnit.getLoadInProgress() || (index != -1 && loadInProgressArr[index] > 0)) return;

        // CPM and loaded state are cleared before the destroy, so callers never read values that
        // belong to a discarded ad.
        adUnit.setCpm(0.0);
        adUnit.setLoaded(false);
        maxRewardedVideoLocal.destroy();
        // A fresh instance replaces the destroyed one, and its load is tagged with the given
        // reason as the source.
        initAdUnitHelper(adUnit);
        checkAndLoad(adUnit, reason);
    }

    public void setIsPlacementPlaying(boolean isPlacementPlaying) {
        MaxMediationRewardedVideos.isPlacementPlaying = isPlacementPlaying;
    }

    public void setIsRVShownAsIT(boolean isRvShownAsIT) {
        MaxMediationRewardedVideos.isRvShownAsIT = isRvShownAsIT;
    }

    public void setRewardedVideoPriceFloorCPM(MethodCall call) {
        // The switch is on only when the argument equals the string "1"; an Integer 1 compares
        // unequal and turns it off.
        rvPriceFloorSwitch = Objects.equals(call.argument("rewardedVideoCPMFloorSwitch"), "1");
        // The new floor applies from the next VIDEO_1 load, because checkAndLoad reads it inside
        // the posted request.
        rvPriceFloorCPM = call.argument("rewardedVideoCPMFloor");
        Log.d("DTC", "mediation log: max: video: use price floor " + rvPriceFloorCPM + "  " + rvPriceFloorSwitch);
    }

    /**
     * Returns true once the show has been posted to the UI thread, not when the ad actually
     * appears. Availability is checked on the caller's thread beforehand.
     */
    public boolean showAd(String placementName) {
        AdUnit adUnit = adUnitsMap.get(placementName);
        if (adUnit == null) return false;
        try {
            final boolean val = isAdUnitAvailable(placementName);
            if (val) {
                Log.d("DTC", "mediation log: max: video: showing rewarded video for " + placementName);
                Mediation.getInstance().getMActivity().runOnUiThread(() -> {
                    try {
                        MaxRewardedAd maxRewardedVideoLocal = maxRewardedVideo.get(adUnit.getAdUnitId());
                        if (maxRewardedVideoLocal != null) {
                            maxRewardedVideoLocal.showAd(adUnit.getName(), Mediation.getInstance().getMActivity());
                        }

                        Mediation.getInstance().getUnifiedTracking().viewRequest(adUnit);
                        // CPM and loaded state are cleared as soon as the show is requested, so
                        // the shown ad no longer counts as available fill.
                        adUnit.setCpm(0.0);
                        adUnit.setLoaded(false);
                        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "view_request", "", PSUtil.isOnline() + "", adUnit.getAdUnitId());
                    } catch (Exception e) {
                        Log.d("DTC", "mediation log: max: exception when showing video, " + e.getMessage());
                        e.printStackTrace();
                    }
                });
                return true;
            } else {
                // A registered but unready placement is tracked as view_error together with the
                // online state.
                MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "view_error", "", PSUtil.isOnline() + "", adUnit.getAdUnitId());
            }
        } catch (Exception e) {
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            Log.d("DTC", "mediation log: max: video: exception when showing rewarded video -> " + e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    public void updateAdUnit(AdUnit adUnit) {
        if (!isInitDone) return;
        // The caller has already set the new id on this unit, so the previous instance is found by
        // the ids still mapped to its placement. One still loading or on screen is left alone.
        for (Map.Entry<String, String> pair : adUnitToPlacement.entrySet()) {
            MaxRewardedAd previousAd = maxRewardedVideo.get(pair.getKey());
            if (previousAd != null && pair.getValue().equals(adUnit.getName()) && !pair.getKey().equals(adUnit.getAdUnitId())
                    && loadInProgressCount == 0 && !adUnitIdOfPlacementPlaying.equals(pair.getKey())) {
                maxRewardedVideo.remove(pair.getKey());
                previousAd.destroy();
            }
        }
        // The unit's new id gets its own instance and mappings. Old id entries stay in the
        // id-to-name map, and an old instance that was skipped above stays in the instance map.
        initAdUnitHelper(adUnit);
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
        Mediation.getInstance().getRewardedAdModel().updateAdUnitIdToNameMap(adUnit.getAdUnitId(), adUnit.getName());
    }
}
