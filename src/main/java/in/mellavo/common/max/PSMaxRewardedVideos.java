/*
 * Manages rewarded video ads through the AppLovin MAX SDK, keeping one MaxRewardedAd per ad unit
 * id in static maps shared by all methods. AdUnits are registered by name with initAdUnit, then
 * init builds their ad objects and id-to-name links and starts a first load. Loads go through load
 * or loadAdForPlacement into checkAndLoad, which uses a global counter and a per-slot counter to
 * hold back new requests while one is pending. The on* callbacks decrement those counters, retry
 * failed loads with backoff, decide on reward grants from the viewing time, and reload after an ad
 * closes. showPlacement displays a ready ad on the UI thread.
 */
package in.mellavo.common.max;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.ads.MaxRewardedAd;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSAds;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.amazon.PSAmazonAds;
import in.mellavo.common.amazon.PSAmazonRVAds;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PSMaxRewardedVideos {

    /**
     * Set when playback starts and again after a reward is granted; onAdHidden measures the
     * viewing time from here, in PSUtil timestamp units.
     */
    public static long videoStartedTime = 0;
    /**
     * Set true by onUserRewarded and cleared on start and after a grant, so it only describes the
     * current playback.
     */
    public static boolean videoSeenCompletely = false;
    /**
     * True from onRewardedVideoStarted until onAdHidden.
     */
    private static boolean isPlacementPlaying = false;
    private static Activity activity = null;
    private static String keywords = null;

    /**
     * Requests issued by checkAndLoad minus load callbacks received; load and getBids do nothing
     * while it is above zero.
     */
    private static int loadInProgressCount = 0;
    private static boolean isInitDone = false;
    /**
     * Per-placement pending counts, indexed by AdsGameSpecific.getIndexForPlacementName; an index
     * of -1 has no slot and is skipped.
     */
    private static int[] loadInProgressArr = new int[4];

    /**
     * Keyed by ad unit id. updateRewardedVideo and adUnitsMap are keyed by placement name, and
     * adUnitToPlacement maps an id to its name.
     */
    private static HashMap<String, MaxRewardedAd> maxRewardedVideo = new HashMap<>();
    private static HashMap<String, Boolean> updateRewardedVideo = new HashMap<>();
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    /**
     * Starts one ad request and returns true once the request is posted to the UI thread. It
     * returns false before init, when an ad is already ready and no forced load is set for the
     * name, or when any step throws. A unit with no ad object in maxRewardedVideo throws here, and
     * the catch turns that into false.
     */
    public static boolean checkAndLoad(final AdUnit adUnit) {
        try {
            // The game-specific class may not provide this method
            AdsGameSpecific.cleanGarbageBeforeAdLoad();
        } catch (java.lang.NoSuchMethodError e) {

        }

        if (!isInitDone) {
            return false;
        }

        try {
            Log.d("DTC", "max log: video: " + adUnit.getName() + ": is loading " + adUnit.getAdUnitId());

            if (maxRewardedVideo.get(adUnit.getAdUnitId()).isReady() && !AdsGameSpecific.adLoadForced.get(adUnit.getName())) {
                Log.d("DTC", "max log: video: " + adUnit.getName() + ": rewarded video not loading - playing or present:" + adUnit.getAdUnitId() + " - " + getIsPlacementPlaying());

                return false;
            }

            // Making sure new request does not start if one is started
            loadInProgressCount++;
            int idx = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if (idx != -1) {
                loadInProgressArr[idx]++;
            }

            PSAds.sendDebugAdTrackingWithAdUnitId(adUnit, loadInProgressCount + "");

            // The request runs on the UI thread, which is why the null check below is repeated
            // there.
            activity.runOnUiThread(() -> {
                String adUnitName = adUnit.getName();

                // A true flag for this name rebuilds the ad object before loading;
                // initAdUnitHelper resets the flag to false.
                if (updateRewardedVideo.containsKey(adUnitName) && updateRewardedVideo.get(adUnitName)) {
                    initAdUnitHelper(adUnit);
                }
                MaxRewardedAd maxRewarded = maxRewardedVideo.get(adUnit.getAdUnitId());

                if (maxRewarded == null) {
                    return;
                }
                // Marks the request time, which onAdLoaded and onAdLoadFailed use through
                // getAdTimeToLoad.
                adUnit.setAdRequestTime();

                // Ad type 3 takes the Amazon bid path through PSAmazonRVAds, with the
                // MaxRewardedAd passed in, when that path is on and initialised; every other case
                // calls loadAd directly.
                if (PSAmazonAds.isAmazonRVAdsEnabled() &&
                        adUnit.getPsAdType() == 3 &&
                        PSAmazonAds.getInitDone()) {
                    PSAmazonRVAds.getAmazonRewardedVideoBids(maxRewarded);
                } else {
                    maxRewarded.loadAd();
                }
                Log.d("DTC", "max log: video: " + adUnit.getName() + ": request video");
                PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "request", PSUtil.isOnline() + "", adUnit.getRetryAttempt() + "");
            });

            return true;
        } catch (Exception e) {
            Log.d("DTC", "max log: video: " + adUnit.getName() + ": exception when loading video " + adUnit.getAdUnitId());
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            e.printStackTrace();
            Analytics.logException(e);

            return false;
        }
    }

    /**
     * Returns how many registered units have an ad that is not ready. With three units of which
     * one is ready, it returns 2. onAdHidden calls it only for the log line.
     */
    public static int checkVideosToLoadCount() {
        int adLoaded = 0;

        for (Map.Entry<String, AdUnit> adUnitEntry : adUnitsMap.entrySet()) {
            AdUnit adUnit = adUnitEntry.getValue();

            MaxRewardedAd maxRewarded = maxRewardedVideo.get(adUnit.getAdUnitId());

            if (!maxRewarded.isReady()) {
                adLoaded++;
            }
        }

        Log.d("DTC", "max log: video: checkVideosToLoadCount: " + adLoaded);

        return adLoaded;
    }

    /**
     * Resolves an id through its placement name, so an id replaced by updateAdUnit still resolves
     * to the current AdUnit for that name.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String placementName = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placementName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * Unlike load, this tells the caller whether the load was passed on.
     */
    public static boolean getBids(int adType) {
        if (loadInProgressCount > 0) {
            Log.i("DTC", "max log: video: load already in progress:" + loadInProgressCount);

            return false;
        }
        load(adType);

        return true;
    }

    public static boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }

    /**
     * Requires setActivity to be called first, since initAdUnitHelper builds each ad object with
     * the stored activity. Units must be registered with initAdUnit before this, because only
     * units in adUnitsMap get an ad object and an id entry.
     */
    public static void init() {

        for (Map.Entry<String, AdUnit> adUnitEntry : adUnitsMap.entrySet()) {
            AdUnit adUnit = adUnitEntry.getValue();

            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }
        isInitDone = true;

        Track.trackCounter("dialog", "mediation_sdk_rewarded_init",
                PSAds.AD_MEDIATION_MAX, "", "", "", "", "", "");

        // Ad type 0 is passed to AdsGameSpecific.checkRewardedPlacementsToLoadAd for the first
        // load.
        getBids(0);
    }

    /**
     * Only records the unit; after init, updateAdUnit must be used so the ad object and id entry
     * are built too.
     */
    public static void initAdUnit(AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * Callbacks for the new ad object go to the object returned by GameSpecific.getActivity(). The
     * new object replaces any earlier one under the same id.
     */
    private static void initAdUnitHelper(final AdUnit adUnit) {
        MaxRewardedAd maxRewarded = MaxRewardedAd.getInstance(adUnit.getAdUnitId(), activity);
        maxRewarded.setRevenueListener(GameSpecific.getActivity());
        maxRewarded.setListener(GameSpecific.getActivity());
        maxRewardedVideo.put(adUnit.getAdUnitId(), maxRewarded);

        updateRewardedVideo.put(adUnit.getName(), false);
    }

    /**
     * Compares the id against the ids of the AdUnits now held in adUnitsMap, not against
     * adUnitToPlacement, which keeps ids that updateAdUnit has replaced.
     */
    public static boolean isAdUnitInUse(String adUnitId) {

        for (Map.Entry<String, AdUnit> adUnitEntry : adUnitsMap.entrySet()) {
            AdUnit adUnit = adUnitEntry.getValue();

            if (adUnitId.equals(adUnit.getAdUnitId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false before init, for a name with no ad object, or when the lookup throws, for
     * example for an unknown name.
     */
    public static boolean isPlacementAvailable(String adUnitName) {
        if (!isInitDone) {
            return false;
        }
        AdUnit adUnit = adUnitsMap.get(adUnitName);
        try {
            MaxRewardedAd maxRewarded = maxRewardedVideo.get(adUnit.getAdUnitId());
            if (maxRewarded == null) {
                return false;
            } else {
                return maxRewarded.isReady();
            }
        } catch (Exception e) {
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            Log.d("DTC", "max log: video: is video available exception " + e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);

            return false;
        }
    }

    public static boolean isRewardedVideoAdUnit(String adUnitId) {
        return adUnitToPlacement.containsKey(adUnitId);
    }

    /**
     * Returns at once while any request is pending; otherwise placement selection is left to
     * AdsGameSpecific.
     */
    public static void load(int adType) {
        if (loadInProgressCount > 0) {
            Log.d("DTC", "max log: video: in load fn - load already in progress:" + loadInProgressCount);
            return;
        }
        Log.d("DTC", "max log: call checkRewardedPlacementsToLoadAd from load");
        AdsGameSpecific.checkRewardedPlacementsToLoadAd(adType);
    }

    /**
     * Unlike load, this only blocks when this placement's own slot is pending, so placements can
     * load side by side.
     */
    public static void loadAdForPlacement(AdUnit adUnit) {
        int idx = AdsGameSpecific.getIndexForPlacementName(adUnit);
        Log.i("DTC", "max log: video load call java side:" + idx + " - " + adUnit.getName() + " - " + adUnit.getAdUnitId());

        if (idx == -1) {
            return;
        }

        if (!isInitDone) {
            return;
        }
        if (loadInProgressArr[idx] > 0) {
            return;
        }

        checkAndLoad(adUnit);
    }

    public static void onAdClicked(MaxAd ad) {
        Log.d("DTC", "max log: video: " + ad.getPlacement() + ": clicked");
        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(ad.getAdUnitId()), "click", ad.getCreativeId(), ad.getNetworkName());
    }

    public static void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d("DTC", "max log: video: " + ad.getPlacement() + ": playback error," + ad.getAdUnitId() + error.toString());

        // A display failure triggers a reload of the same unit at once.
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        checkAndLoad(adUnit);

        String errorText = error.toString();
        // The error text is cut to 50 characters: an 80-character text keeps its first 50, a
        // 30-character text is sent whole.
        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(ad.getAdUnitId()),
                "view_fail", errorText.substring(0, Math.min(50, errorText.length())), adUnit.getAdTimeToShow() + "");
    }

    public static void onAdDisplayed(MaxAd ad) {
        Log.d("DTC", "max log: video: " + ad.getPlacement() + ": onAdDisplayed, network " + ad.getNetworkName());

        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());

        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(ad.getAdUnitId()),
                "view", PSUtil.isOnline() + "", adUnit.getAdTimeToShow() + "");
        try {
            PSMaxAds.sendAdTrackingCreative(getAdUnitForAdUnitId(ad.getAdUnitId()), ad.getCreativeId(), ad.getNetworkName(), ad.getNetworkPlacement(), "", ad.getRevenue() + "");
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    /**
     * The reward rule: with videoSeenCompletely true, a duration of at least 5 grants; without it,
     * more than 15 is needed. So true with 5 grants, false with 16 grants, false with 15 only
     * reports a close.
     */
    public static void onAdHidden(MaxAd ad) {
        long videoDuration = PSUtil.getCurrentTimestamp() - videoStartedTime;
        Log.d("DTC", "max log: video: " + ad.getPlacement() + ": video closed, " + videoDuration);

        if ((videoSeenCompletely && videoDuration >= 5) || (videoDuration > 15)) {
            Log.d("DTC", "max log: video: " + ad.getPlacement() + ": video seen completely, so granting reward");
            videoSeenCompletely = false;
            // Resetting the start time makes a second hide of the same playback measure a short
            // duration.
            videoStartedTime = PSUtil.getCurrentTimestamp();

            AdsGameSpecific.grantVideoReward();
        } else {
            AdsGameSpecific.rewardedVideoClosed();
        }

        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());

        checkVideosToLoadCount();

        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "close",
                ad.getCreativeId(), ad.getNetworkName());

        isPlacementPlaying = false;

        // getBids starts type-wide selection if nothing is pending; checkAndLoad then requests
        // this unit directly.
        getBids(adUnit.getPsAdType());
        checkAndLoad(adUnit);
    }

    /**
     * The global counter drops first, so the stale and live paths both release the request.
     */
    public static void onAdLoadFailed(String adUnitId, MaxError error) {
        loadInProgressCount--;

        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);

        // An id no longer in use has been replaced through updateAdUnit; it still resolves by
        // name, so its slot is released and no retry is scheduled.
        if (!isAdUnitInUse(adUnitId)) {
            Log.d("DTC", "max log: video: " + adUnit.getName() + ": load failure - of invalid adUnit - " + adUnitId);
            int staleIdx = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if (staleIdx != -1) {
                loadInProgressArr[staleIdx]--;
            }
            return;
        }

        Log.d("DTC", "max log: video: " + adUnit.getName() + ": load failure - " + adUnitId + " - " + error.toString());

        int idx = AdsGameSpecific.getIndexForPlacementName(adUnit);
        if (idx != -1) {
            loadInProgressArr[idx]--;
        }

        String errorText = error.toString();
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit,
                "load_fail", errorText.substring(0, Math.min(50, errorText.length())), adUnit.getAdTimeToLoad() + "");

        PSAds.updatePlacementLoadStatus(false, adUnit);

        // The retry count rises before the delay is computed. If getRetryAttempt then returns 1,
        // the delay is 2 seconds (2000 ms); 3 gives 8000 ms, and 6 or above stays at 64000 ms.
        adUnit.incRetryAttempt();

        // Exponential backoff, capped at 2^6 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));

        Log.d("DTC", "max log: video: " + adUnit.getName() + ": load failure, retry after: " + delayMillis + " " + adUnit.getRetryAttempt());

        // Handler() binds to the looper of the calling thread, so the retry runs on the thread
        // that delivered the callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndLoad(adUnit);
            }
        }, delayMillis);
    }

    /**
     * Despite its name, networkName holds the ad unit id.
     */
    public static void onAdLoaded(MaxAd ad) {
        loadInProgressCount--;

        String networkName = ad.getAdUnitId();
        AdUnit adUnit = getAdUnitForAdUnitId(networkName);

        if (!isAdUnitInUse(networkName)) {
            Log.d("DTC", "max log: video: " + adUnit.getName() + ": " + adUnit.getName() + ": load success - of invalid adUnit - " + networkName);
            int staleIdx = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if (staleIdx != -1) {
                loadInProgressArr[staleIdx]--;
            }
            return;
        }

        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking_max", "w2e", "loaded",
                    "ad_unit_null", "", "", "", "");
            return;
        }

        adUnit.setAdLoadTime();

        int idx = AdsGameSpecific.getIndexForPlacementName(adUnit);
        if (idx != -1) {
            loadInProgressArr[idx]--;
        }

        // A successful load restarts the backoff for the next failure.
        adUnit.resetRetryAttempt();

        String sName = "load";

        // A load callback is checked against isReady; a not-ready ad is tracked as load_s_fail and
        // reported to PSAds as not loaded.
        boolean isAvailable = maxRewardedVideo.get(networkName).isReady();

        if (!isAvailable) {
            Log.d("DTC", "max log: video: " + adUnit.getName() + ": load success - resetting to default - " + networkName);
            sName = "load_s_fail";
        }

        Log.d("DTC", "max log: video: " + adUnit.getName() + ": load success - " + networkName + " is available " + isAvailable);

        PSAds.updatePlacementLoadStatus(isAvailable, adUnit);

        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit,
                sName, ad.getNetworkName(), adUnit.getAdTimeToLoad() + "");
    }

    /**
     * Only tracks the grant; the reward decision itself is made in onAdHidden.
     */
    public static void onRewardedVideoCompleted(MaxAd ad) {
        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(ad.getAdUnitId()),
                "grant_approved", ad.getCreativeId(), ad.getNetworkName());
    }

    public static void onRewardedVideoStarted(MaxAd ad) {
        videoSeenCompletely = false;
        videoStartedTime = PSUtil.getCurrentTimestamp();
        isPlacementPlaying = true;

        Log.d("DTC", "max log: video: " + ad.getPlacement() + ": started, video seen completely: " + videoSeenCompletely);

        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "view",
                PSUtil.isOnline() + "", adUnit.getAdTimeToShow() + "");
        PSAds.updateForAdView(adUnit);
    }

    /**
     * This flag lets onAdHidden grant after 5 units of viewing instead of more than 15.
     */
    public static void onUserRewarded(MaxAd ad, MaxReward reward) {
        videoSeenCompletely = true;
        Log.d("DTC", "max log: onUserRewarded: " + ad.getPlacement() + ": video completed, video seen completely: " + videoSeenCompletely);

        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(ad.getAdUnitId()),
                "video_completed", ad.getCreativeId(), ad.getNetworkName());
    }
    
    public static void setActivity(Activity pActivity) {
        activity = pActivity;
    }

    public static void setKeywords(String pKeywords) {
        keywords = pKeywords;
    }

    /**
     * Stores screen and puzzle info in PSAds before showing. True only means the show call was
     * posted to the UI thread; exceptions thrown there are only logged.
     */
    public static boolean showPlacement(String adUnitName, String screen, String puzzleInfo) {
        PSAds.screen = screen;
        PSAds.puzzleInfo = puzzleInfo;

        AdUnit adUnit = adUnitsMap.get(adUnitName);
        try {
            if (isPlacementAvailable(adUnitName)) {
                Log.d("DTC", "max log: video: showing rewarded video for " + adUnitName);

                activity.runOnUiThread(() -> {
                    try {
                        maxRewardedVideo.get(adUnit.getAdUnitId()).showAd(adUnit.getName());
                    } catch (Exception e) {
                        Log.d("DTC", "max log: exception when showing video, " + e.getMessage());
                        e.printStackTrace();
                    }
                });

                return true;
            } else {
                PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "view_error", "", "");
            }
        } catch (Exception e) {
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            Log.d("DTC", "max log: video: exception when showing rewarded video -> " + e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
        }

        return false;
    }

    /**
     * Does nothing before init. After init it builds a new ad object, links the new id to the name
     * and replaces the stored AdUnit, which makes the old id count as not in use in the load
     * callbacks.
     */
    public static void updateAdUnit(AdUnit adUnit) {
        if (!isInitDone) {
            return;
        }
        initAdUnitHelper(adUnit);

        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * No action is taken on collapse or expand events.
     */
    public static void onAdCollapsed(MaxAd ad) {

    }

    public static void onAdExpanded(MaxAd ad) {

    }
}
