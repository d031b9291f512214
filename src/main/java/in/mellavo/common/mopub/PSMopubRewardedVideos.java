package in.mellavo.common.mopub;

import android.app.Activity;
import android.util.Log;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PSMopubRewardedVideos {

    private static Activity activity;
    /**
     * This holds the pending loads per placement index from getIndexForPlacementName. Valid
     * indexes are 0 to 3.
     */
    private static int[] loadInProgressArr = new int[4];
    private static boolean isInitDone = false;
    private static MoPubRewardedVideoListener rewardedVideoListener;
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();
    public static boolean videoSeenCompletely = false;
    private static boolean isPlacementPlaying = false;

    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    private static int loadInProgressCount = 0;
    private static MediationSettings mediationSettings;
    private static String keywords = null;

    public static long videoStartedTime = 0l;

    /**
     * Loads a rewarded video for the ad unit unless one is playing, or one is already
     * present and loading isn't forced.
     */
    public static boolean checkAndLoad(AdUnit adUnit) {
        try {
            // No load starts while a video is playing. An ad unit that already has a video is
            // reloaded only when its name is flagged in adLoadForced.
            if (!getIsPlacementPlaying() && (!MoPubRewardedVideos.hasRewardedVideo(adUnit.getAdUnitId())
                    || AdsGameSpecific.adLoadForced.get(adUnit.getName()))) {

                // Each increment here is matched by one decrement in the load success or failure
                // callback. While it is above zero, getBids and load do nothing.
                loadInProgressCount = loadInProgressCount + 1;
                int pos = AdsGameSpecific.getIndexForPlacementName(adUnit);
                // An index of -1 means the placement has no slot, so only the global count tracks
                // this load.
                if (pos != -1) {
                    loadInProgressArr[pos] += 1;
                }

                PSMopubAds.sendDebugAdTrackingWithAdUnitId(adUnit, loadInProgressCount + "");
                // The load request itself runs on the UI thread, so returning true means it was
                // queued, not that the load has begun.
                activity.runOnUiThread(() -> {
                    if (keywords != null) {
                        MoPubRewardedVideos.loadRewardedVideo(adUnit.getAdUnitId(), new MoPubRewardedVideoManager.RequestParameters(keywords), mediationSettings);
                    } else {
                        MoPubRewardedVideos.loadRewardedVideo(adUnit.getAdUnitId());
                    }

                    Log.d("DTC", "mopub log: video: loading rewarded video for " + adUnit.getAdUnitId());

                    PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request");
                });

                return true;
            } else {
                Log.d("DTC", "mopub log: video: rewarded video not loading - playing or present:" + adUnit.getAdUnitId() + " - " + getIsPlacementPlaying());
            }

        } catch (Exception e) {
            Log.d("DTC", "mopub log: video: exception when loading video " + adUnit.getAdUnitId());
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "exception");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * This counts configured ad units with no video ready. It returns 0 when the map is empty.
     */
    public static int checkVideosToLoadCount() {
        int count = 0;

        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            if (!MoPubRewardedVideos.hasRewardedVideo(entry.getValue().getAdUnitId())) {
                count++;
            }
        }

        Log.d("DTC", "mopub log: video: checkVideosToLoadCount: " + count);
        return count;
    }

    /**
     * The ad unit is found in two steps, from id to name and then from name to AdUnit. It returns
     * null for an id that was never mapped.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String placementName = adUnitToPlacement.get(adUnitId);
            AdUnit adUnit = adUnitsMap.get(placementName);
            return adUnit;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    private static void releaseSlotForReplacedAdUnit(String adUnitId) {
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) {
            return;
        }
        int pos = AdsGameSpecific.getIndexForPlacementName(adUnit);
        if (pos != -1) {
            loadInProgressArr[pos] -= 1;
        }
    }

    public static boolean getBids(int psAdType) {
        // This returns false, and requests nothing, while any load is pending on any ad unit.
        if (loadInProgressCount > 0) {
            Log.i("DTC", "mopub log: video: load already in progress:" + loadInProgressCount);
            return false;
        }

        load(psAdType);
        return true;
    }

    public static boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }

    /**
     * INIT
     */
    public static void init() {

        rewardedVideoListener = new MoPubRewardedVideoListener() {
            /**
             * Called when a rewarded video starts playing.
             *
             * @param adUnitId The Ad Unit Id for the rewarded video.
             */
            @Override
            public void onRewardedVideoStarted(String adUnitId) {
                // Clearing the flag at start keeps a completion from an earlier video from
                // counting toward this one's reward.
                videoSeenCompletely = false;
                videoStartedTime = PSUtil.getCurrentTimestamp();
                isPlacementPlaying = true;
                Log.d("DTC", "mopub log: video: started, video seen completely: " + videoSeenCompletely);

                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view");
                PSMopubAds.updateForAdView(adUnit);
            }

            /**
             * Called when there was an error with rewarded video playback.
             *
             * @param adUnitId        The Ad Unit Id for the rewarded video.
             * @param mediaPlaybackError The {@link MoPubErrorCode} populated with the error's cause.
             */

            @Override
            public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode mediaPlaybackError) {
                Log.d("DTC", "mopub log: video: playback error," + adUnitId + mediaPlaybackError.toString());
                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view_fail");
            }

            /**
             * Called when a rewarded video is closed. At this point your application should resume.
             *
             * @param adUnitId The Ad Unit Id for the rewarded video.
             */
            @Override
            public void onRewardedVideoClosed(String adUnitId) {

                long diff = PSUtil.getCurrentTimestamp() - videoStartedTime;

                Log.d("DTC", "mopub log: video: video closed, " + diff);

                // A reward is granted when the video completed and at least 5 units of
                // PSUtil.getCurrentTimestamp passed since start, or when more than 15 passed even
                // without completion. Completed and closed after 6 grants, completed and closed
                // after 4 does not, and not completed but closed after 16 still grants.
                if ((videoSeenCompletely && diff >= 5) || (diff > 15)) {
                    Log.d("DTC", "mopub log: video: video seen completely, so granting reward");
                    // Clearing the flag and restarting the clock means a second close event right
                    // after this one sees a diff near 0 and no completion, so it cannot grant a
                    // second reward.
                    videoSeenCompletely = false;
                    videoStartedTime = PSUtil.getCurrentTimestamp();
                    AdsGameSpecific.grantVideoReward();
                } else {
                    AdsGameSpecific.rewardedVideoClosed();
                }

                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);

                PSMopubAds.updatePlacementStatus(true, checkVideosToLoadCount(), adUnit);

                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "close");
                // The flag must be cleared before getBids, because checkAndLoad refuses to start
                // any load while a placement is marked as playing.
                isPlacementPlaying = false;

                getBids(adUnit.getPsAdType());
            }

            /**
             * Called when a rewarded video playback is completed and the user should be rewarded.
             *
             * @param adUnitIds         A {@link Set of Ad Unit Id} for the rewarded video.
             * @param reward The {@link MoPubReward} associated with the event. If MoPub didn't
             *                          receive a response with a reward this field will be populated
             *                          with {@link MoPubReward#NO_REWARD_LABEL} and
             *                          {@link MoPubReward#NO_REWARD_AMOUNT}.
             */
            @Override
            public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                // Completion only sets the flag. Whether to reward is decided when the video is
                // closed.
                videoSeenCompletely = true;
                Log.d("DTC", "mopub log: updateAdUnitAfterImpression: video completed, video seen completely: " + videoSeenCompletely);

                for (String adUnitId : adUnitIds) {
                    PSMopubAds.sendAdTrackingWithAdUnitId(PSMopubRewardedVideos.getAdUnitForAdUnitId(adUnitId), "video_completed");
                }

            }

            /**
             * Called when a rewarded video is clicked.
             *
             * @param adUnitId The Ad Unit Id for the rewarded video.
             */
            @Override
            public void onRewardedVideoClicked(String adUnitId) {
                Log.d("DTC", "mopub log: video: clicked");
                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                PSMopubAds.updateForAdClick(adUnit);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "click");
            }

            /**
             * Called when a rewarded video has loaded. You can now show the rewarded video.
             *
             * @param adUnitId The Ad Unit Id for the rewarded video.
             */
            @Override
            public void onRewardedVideoLoadSuccess(String adUnitId) {
                // The global count is decremented before the in-use check, so callbacks for ad
                // units no longer in the map still release it. Otherwise getBids and load would
                // stay blocked for good.
                loadInProgressCount--;
                if (!isAdUnitInUse(adUnitId)) {
                    Log.d("DTC", "mopub log: video: load success - of invalid adUnit - " + adUnitId);
                    releaseSlotForReplacedAdUnit(adUnitId);
                    return;
                }

                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                int pos = AdsGameSpecific.getIndexForPlacementName(adUnit);
                if (pos != -1) {
                    loadInProgressArr[pos] -= 1;
                }

                // The success callback can still leave no video available. That case is tracked as
                // load_s_fail and reported as not loaded.
                boolean videoPresent = MoPubRewardedVideos.hasRewardedVideo(adUnitId);

                String status = "success";
                if (!videoPresent) {
                    Log.d("DTC", "mopub log: video: load success - resetting to default - " + adUnitId);
                    status = "load_s_fail";
                }

                Log.d("DTC", "mopub log: video: load success - " + adUnitId + " is available " + videoPresent);
                PSMopubAds.updatePlacementLoadStatus(videoPresent, adUnit);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, status);
            }

            /**
             * Called when a rewarded video could not be loaded.
             *
             * @param adUnitId  The Ad Unit Id for the rewarded video.
             * @param errorCode The {@link MoPubErrorCode} associated with the error, such as
             *                  {@link MoPubErrorCode#NETWORK_INVALID_STATE}.
             */
            @Override
            public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
                // As on success, the global count is released for every callback, and the
                // per-placement slot also for replaced ad units still mapped to a placement.
                loadInProgressCount--;
                //ignore callbacks for ad units that aren't in use
                if (!isAdUnitInUse(adUnitId)) {
                    Log.d("DTC", "mopub log: video: load failure - of invalid adUnit - " + adUnitId);
                    releaseSlotForReplacedAdUnit(adUnitId);
                    return;
                }

                Log.d("DTC", "mopub log: video: load failure - " + adUnitId + " - " + errorCode.toString());

                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                int pos = AdsGameSpecific.getIndexForPlacementName(adUnit);
                if (pos != -1) {
                    loadInProgressArr[pos] -= 1;
                }

                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail");
                PSMopubAds.updatePlacementLoadStatus(false, adUnit);
            }

        };

        MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);

        // The id-to-name map is built from the units present at init. Units added later through
        // initAdUnit are mapped only if they also go through updateAdUnit.
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }

        // The flag is set before Flutter is told init is complete, so loads triggered by that
        // message are not dropped.
        isInitDone = true;
        JSONObject jsonObject = PSMopubAds.getBaseParamsForDartCall("initComplete", null);

        try {
            jsonObject.put("mType", 3);
            jsonObject.put("isPayer", AdsGameSpecific.getIsPayer());
            jsonObject.put("variant", 0);
            jsonObject.put("adExpiryVariant", AdsGameSpecific.getAdExpiryVariant());
        } catch (Exception e) {
        }

        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }

    /**
     * ADD THE AD UNIT TO ADUNITS MAP
     */
    public static void initAdUnit(AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * CHECK IF THE GIVEN ADUNIT ID belongs to one of the ad units in the adunits map.
     */
    public static boolean isAdUnitInUse(String adUnitId) {
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            if (adUnitId.equals(entry.getValue().getAdUnitId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * CHECK IF PLACEMENT IS AVAILABLE TO SHOW
     */
    public static boolean isPlacementAvailable(String placementName) {

        // An unknown placement name gives a null ad unit. The lookup below then throws, and the
        // catch turns that into false.
        AdUnit adUnit = adUnitsMap.get(placementName);

        try {
            return MoPubRewardedVideos.hasRewardedVideo(adUnit.getAdUnitId());
        } catch (Exception e) {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "exception");
            Log.d("DTC", "mopub log: video: is video available exception " + e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
            return false;
        }
    }

    /**
     * LOAD ADS, unless a load is already in progress.
     */
    public static void load(int psAdType) {

        //check if load is in progress
        if (loadInProgressCount > 0) {
            Log.d("DTC", "mopub log: video: in load fn - load already in progress:" + loadInProgressCount);
            return;
        }

        Log.d("DTC", "mopub log: call checkRewardedPlacementsToLoadAd from load");
        AdsGameSpecific.checkRewardedPlacementsToLoadAd(psAdType);
    }

    /**
     * Loads an ad for the placement if init is done and no load is in progress for it.
     */
    public static void loadAdForPlacement(AdUnit adUnit) {

        int pos = AdsGameSpecific.getIndexForPlacementName(adUnit);
        Log.i("DTC", "mopub log: video load call java side:" + pos + " - " + adUnit.getName() + " - " + adUnit.getAdUnitId());
        if (pos == -1) {
            return;
        }

        // Loads before init are dropped, since the listener and the id-to-name map do not exist
        // yet.
        if (!isInitDone) {
            return;
        }

        // Only one load may be pending per placement slot at a time.
        if (loadInProgressArr[pos] > 0) {
            return;
        }

        checkAndLoad(adUnit);
    }

    public static void setActivity(Activity activity) {
        PSMopubRewardedVideos.activity = activity;
    }

    public static void setKeywords(String keywordsStr) {
        keywords = keywordsStr;
    }

    public static void setMediationSettings(MediationSettings mediationSettings) {
        PSMopubRewardedVideos.mediationSettings = mediationSettings;
    }

    public static boolean showPlacement(String placementName, String screen, String puzzleInfo) {

        // Screen and puzzle info are stored before any tracking call here, so failed shows are
        // also reported with them.
        PSMopubAds.screen = screen;
        PSMopubAds.puzzleInfo = puzzleInfo;

        AdUnit adUnit = adUnitsMap.get(placementName);

        try {
            if (isPlacementAvailable(placementName)) {
                Log.d("DTC", "mopub log: video: showing rewarded video for " + placementName);
                // The show runs on the UI thread. True means a video was available and the show
                // was queued, not that playback started.
                activity.runOnUiThread(() -> {
                    try {
                        MoPubRewardedVideos.showRewardedVideo(adUnit.getAdUnitId());
                    } catch (Exception e) {
                        Log.d("DTC", "mopub log: exception when showing video, " + e.getMessage());
                        e.printStackTrace();
                    }
                });
                return true;
            } else {
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view_error");
            }

        } catch (Exception e) {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "exception");
            Log.d("DTC", "mopub log: video: exception when showing rewarded video -> " + e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
        }

        return false;
    }

    /**
     * Before init this does nothing, because init builds the id map from adUnitsMap. After init, a
     * replaced unit's old id stays in adUnitToPlacement, but isAdUnitInUse no longer matches it,
     * so its callbacks only release the load counts.
     */
    public static void updateAdUnit(AdUnit adUnit) {
        if (!isInitDone) {
            return;
        }

        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }
}
