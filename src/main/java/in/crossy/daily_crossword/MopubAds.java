/*
 * Runs MoPub ads for a Cocos2d-x JavaScript game and reports every ad event back to the JS side.
 * The ads are two rewarded-video slots plus a power-up video, three interstitials (static, video
 * and rewarded backfill) and a top banner. Setup waits on two flags: the SDK init listener sets
 * mopubInitComplete, and JS sets mopubJsIsReady through setInitialAdUnits or mopubJsReady.
 * Whichever flag arrives second lets checkAndInitAdUnits build and load every unit on the UI
 * thread. All state is static and shared, including the current ad unit ids, the ad objects, the
 * screen and puzzle info from the last show call and the last impression's metadata. JS can swap
 * ad unit ids at runtime through updateMopubIdToUse, and the interstitials are rebuilt with the
 * new id on their next load.
 */
package in.crossy.daily_crossword;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentData;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

/**
 * Every member is static, so this state is process-wide and shared by every caller, whether the
 * game bridge or the SDK callbacks.
 */
public class MopubAds {
    /**
     * Only init with delayedInit false assigns this. Every runOnUiThread, SharedPreferences and
     * layout call dereferences it, so that call must come first.
     */
    private static AppActivity activity;
    /**
     * Filled in by grantMopubConsent each time it runs.
     */
    public static PersonalInfoManager mPersonalInfoManager;

    /**
     * Built by initBanner; stays null until then, which loadBanner, showBanner and hideBanner
     * check for.
     */
    private static MoPubView moPubView;
    /**
     * The three interstitials below are created by initInterstitial. The activity's listener
     * callbacks tell them apart by identity through the isXxxPlacement methods.
     */
    private static MoPubInterstitial mStaticInterstitial;
    private static MoPubInterstitial mVideoInterstitial;
    private static MoPubInterstitial mRevBackFill;
    /**
     * Set by updateMopubIdToUse when an interstitial id changes. The matching load method then
     * rebuilds the object with the current id and clears the flag.
     */
    private static boolean updateVideoInterstitial = false;
    private static boolean updateRvBackFill = false;
    private static MoPubRewardedVideoListener rewardedVideoListener;
    /**
     * Becomes true in onRewardedVideoCompleted and false when a video starts or a reward is
     * granted. It feeds the reward rule in onRewardedVideoClosed.
     */
    public static boolean videoSeenCompletely = false;
    /**
     * Holds the start stamp in whatever units Util.getCurrentTimestamp returns. The close handler
     * subtracts it to get the watch time.
     */
    public static long videoStartedTime = 0;
    /**
     * Set once loadBanner's UI runnable has run. showBanner uses it to decide between a first load
     * and just unhiding the view.
     */
    private static boolean isBannerLoaded = false;
    private static String[] MOPUB_ADS_ARR = {"YOUR_MOPUB_AD_UNIT_ID_01", "YOUR_MOPUB_AD_UNIT_ID_02",
            "YOUR_MOPUB_AD_UNIT_ID_03", "YOUR_MOPUB_AD_UNIT_ID_04", "YOUR_MOPUB_AD_UNIT_ID_05",
            "YOUR_MOPUB_AD_UNIT_ID_06", "YOUR_MOPUB_AD_UNIT_ID_07", "YOUR_MOPUB_AD_UNIT_ID_08",
            "YOUR_MOPUB_AD_UNIT_ID_09", "YOUR_MOPUB_AD_UNIT_ID_10"};

    /**
     * The current ad unit ids for each slot. The init listener fills them with phone or tablet
     * defaults unless JS already supplied them. updateMopubIdToUse may replace any of these except
     * the static interstitial and the power-up.
     */
    public static String MOPUB_VIDEO_PLACEMENT_1;
    public static String MOPUB_VIDEO_PLACEMENT_2;
    public static String MOPUB_INTERSTITIAL_PLACEMENT;
    public static String MOPUB_RV_BACKFILL_PLACEMENT;
    public static String MOPUB_BANNER_PLACEMENT;
    private static String MOPUB_VIDEO_PLACEMENT_POWERUP;
    public static String MOPUB_STATIC_INTERSTITIAL_PLACEMENT;
    /**
     * Names of JS functions that Util.sendJSCallBack invokes with a JSON string payload.
     */
    private static String MOPUB_STATUS_CB = "mopubAdsObj.placementLoadStatus";
    private static String MOPUB_UPDATE_PLACEMENT_CB = "mopubAdsObj.updatePlacementStatus";
    public static String MOPUB_UPDATE_PRIORITY = "mopubAdsObj.updateAdUnitAfterImpression";
    public static String MOPUB_AD_UNIT_AFTER_FAIL = "mopubAdsObj.updateAdUnitAfterFail";
    public static String MOPUB_UPDATE_AD_CLICK = "mopubAdsObj.UpdateForAdClick";

    /**
     * Type codes sent to JS in the "type" and "adType" fields. getAdTypeForAdUnit and
     * updateMopubIdToUse pair each code with the same ad unit field, so keep the two in step when
     * changing either.
     */
    public static final int PLACEMENT_REWARDED_VIDEO = 0;
    public static final int PLACEMENT_VIDEO_INTERSTITIAL = 1;
    public static final int PLACEMENT_STATIC_INTERSTITIAL = 2;
    public static final int PLACEMENT_RV_BACKFILL = 3;
    public static final int PLACEMENT_REWARDED_POWERUP = 4;
    /**
     * Appended to every provider tracking label. The init listener switches it to "_tablet" on
     * tablets.
     */
    private static String trackingSuffix = "_phone";
    /**
     * The src of the most recent show call. It is used as the screen label in tracking counters,
     * including those from later SDK callbacks.
     */
    public static String screen = "";
    public static String puzzleInfo = "";

    /* Mopub impression specific metadata */
    public static String adGroupId = "";
    /**
     * Impression metadata stored by setImpressionLevelRevenueData. adNetworkName is also passed
     * into several tracking counters.
     */
    public static String adGroupName = "";
    public static String adUnitName = "";
    public static String adNetworkName = "";
    public static String networkPlacementId = "";
    public static String publisherRevenue = "";

    /**
     * Refreshed from Game.get in init and initDelayedMopub. A failed lookup is swallowed and
     * leaves the previous value.
     */
    private static Game game = null;
    private static List<ArrayList<String>> mopubAdUnits = new ArrayList<ArrayList<String>>();

    /**
     * Also written by setImpressionLevelRevenueData, from the same impression payload.
     */
    public static String adGroupPriority = "";
    public static String adGroupPrecision = "";

    /**
     * Both flags must be true before checkAndInitAdUnits does any work, whichever order they are
     * set in.
     */
    public static Boolean mopubInitComplete = false;
    public static Boolean mopubJsIsReady = false;

    public static AppActivity getMopubActivity() {
        return activity;
    }

    /**
     * When delayedInit is false, the activity is stored and, on a first launch, the method returns
     * before touching the SDK. initDelayedMopub later calls back in with delayedInit true, which
     * skips the first-launch check and keeps the stored activity.
     */
    public static void init(AppActivity ctx, boolean delayedInit) {
        if (!delayedInit) {
            activity = ctx;
        }
        // If Game.get throws, game keeps its earlier value and the first-launch check below reads
        // that.
        try {
            game = Game.get();
        } catch (Exception e) {

        }
        // The first-launch skip applies only to the direct call. The delayed path must go past it
        // to reach SDK initialization.
        if (game.getIsFirstLaunch() && !delayedInit) {
            Log.d("DTC", "mopub log: returning init due to first launch");
            return;
        }
        Log.d("DTC", "mopub log: continuing init");

        // Network-specific options passed to the Google Play Services adapter, sent with "npa" set
        // to "0".
        HashMap<String, String> admobConfig = new HashMap<>();
        admobConfig.put("npa", "0");

        // Create a map of optional parameters for the InMobi network
        HashMap<String, String> inmobiMap = new HashMap<>();
        // Create the SDK configuration, and add the optional InMobi configuration

        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID_01").withMediatedNetworkConfiguration(InMobiAdapterConfiguration.class.getName(), inmobiMap).withAdditionalNetwork(InMobiAdapterConfiguration.class.getName()).withMediatedNetworkConfiguration(GooglePlayServicesAdapterConfiguration.class.getName(), admobConfig).build();

        // Initialize the SDK
        MoPub.initializeSdk(ctx, sdkConfiguration, initMopubSdkListener());
    }

    /* a listener to listen if the mopub is done initialization. other mopub apis shall only be called after that */
    public static SdkInitializationListener initMopubSdkListener() {
        // This listener is where mopubInitComplete is set, so nothing in checkAndInitAdUnits runs
        // before the SDK reports it is ready.
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Log.d("DTC", "mopub log: " + "Ad SDK initialization finished");
                // If JS already set the ids through setInitialAdUnits, they are left alone.
                // Otherwise tablet or phone defaults are chosen by Util.isTablet.
                if
                (!mopubJsIsReady) {
                    // if js is already up, then the ad units are already set
                    if (Util.isTablet()) {

                        // Tablet defaults. The interstitial and the static interstitial share one
                        // id, and the power-up id is the same on both device kinds.
                        MOPUB_VIDEO_PLACEMENT_1 = "YOUR_MOPUB_AD_UNIT_ID_06";
                        MOPUB_VIDEO_PLACEMENT_2 = "YOUR_MOPUB_AD_UNIT_ID_07";
                        MOPUB_BANNER_PLACEMENT = "YOUR_MOPUB_AD_UNIT_ID_10";
                        MOPUB_RV_BACKFILL_PLACEMENT = "YOUR_MOPUB_AD_UNIT_ID_09";

                        MOPUB_INTERSTITIAL_PLACEMENT = "YOUR_MOPUB_AD_UNIT_ID_08";
                        MOPUB_STATIC_INTERSTITIAL_PLACEMENT = "YOUR_MOPUB_AD_UNIT_ID_08";
                        MOPUB_VIDEO_PLACEMENT_POWERUP = "YOUR_MOPUB_AD_UNIT_ID_11";
                        trackingSuffix = "_tablet";

                    } else {
                        // Phone defaults. The tracking suffix is set here too, so the labels match
                        // the device kind.
                        MOPUB_VIDEO_PLACEMENT_1 = "YOUR_MOPUB_AD_UNIT_ID_01";
                        MOPUB_VIDEO_PLACEMENT_2 = "YOUR_MOPUB_AD_UNIT_ID_02";
                        MOPUB_BANNER_PLACEMENT = "YOUR_MOPUB_AD_UNIT_ID_05";
                        MOPUB_RV_BACKFILL_PLACEMENT = "YOUR_MOPUB_AD_UNIT_ID_04";

                        MOPUB_INTERSTITIAL_PLACEMENT = "YOUR_MOPUB_AD_UNIT_ID_03";
                        MOPUB_STATIC_INTERSTITIAL_PLACEMENT = "YOUR_MOPUB_AD_UNIT_ID_03";

                        MOPUB_VIDEO_PLACEMENT_POWERUP = "YOUR_MOPUB_AD_UNIT_ID_11";
                        trackingSuffix = "_phone";
                    }
                }

                // The flag is set before the check so that, if JS became ready first, this call is
                // the one that runs setup.
                mopubInitComplete = true;
                checkAndInitAdUnits();
            }
        };
    }

    /**
     * The arguments map by position: video 1, video 2, interstitial, RV backfill, banner,
     * power-up. Setting them before mopubJsReady means the init listener will not overwrite them
     * with defaults.
     */
    public static void setInitialAdUnits(String adUnit1, String adUnit2, String adUnit3, String adUnit4, String adUnit5, String adUnit6) {
        MOPUB_VIDEO_PLACEMENT_1 = adUnit1;
        MOPUB_VIDEO_PLACEMENT_2 = adUnit2;
        MOPUB_INTERSTITIAL_PLACEMENT = adUnit3;
        MOPUB_RV_BACKFILL_PLACEMENT = adUnit4;
        MOPUB_BANNER_PLACEMENT = adUnit5;
        MOPUB_VIDEO_PLACEMENT_POWERUP = adUnit6;

        Log.i("DTC", "mopub_request - setInitialAdUnits " + MOPUB_VIDEO_PLACEMENT_1 + " " + MOPUB_VIDEO_PLACEMENT_2 + " " + MOPUB_INTERSTITIAL_PLACEMENT + " " + MOPUB_RV_BACKFILL_PLACEMENT + " " + MOPUB_BANNER_PLACEMENT +
                " " + MOPUB_VIDEO_PLACEMENT_POWERUP);
        mopubJsReady();
    }

    /**
     * Marks JS as ready and tries setup. If the SDK has not finished yet, the listener's own check
     * will run setup later.
     */
    public static void mopubJsReady() {
        Log.i("DTC", "mopub_request - mopubJsReady ");
        mopubJsIsReady = true;
        checkAndInitAdUnits();
    }

    /**
     * The body runs every time this is called with both flags true, so a repeated mopubJsReady
     * call repeats the whole setup, including adding another banner view.
     */
    public static void checkAndInitAdUnits() {
        Log.i("DTC", "mopub_request - checkAndInitAdUnits " + mopubJsIsReady + " " + mopubInitComplete);
        if (mopubJsIsReady && mopubInitComplete) {
            // Order matters. The listener and ad objects must exist before the loads below use
            // mVideoInterstitial and mRevBackFill. Consent is settled before any request goes out.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Update GDPR consent
                    grantMopubConsent();
                    // init video
                    initVideo();

                    // Init interstitial
                    initInterstitial();

                    // Init banner
                    initBanner();

                    // Load Video
                    loadVideo();

                    // also load video interstitial
                    loadVideoInterstitial();

                    // loading rewarded back fill
                    loadRewardedBackFill();


                    Timer timerA = new Timer();

                    TimerTask tA = new TimerTask() {
                        @Override
                        public void run() {
                        }
                    };
                    timerA.schedule(tA, 1000);
                }
            });
        }
    }

    /**
     * Only acts when the SDK reports it cannot collect personal information and says a consent
     * dialog should be shown. In that case it grants consent on MoPub and InMobi directly, without
     * showing any dialog, and then logs the resulting status.
     */
    public static void grantMopubConsent() {
        mPersonalInfoManager = MoPub.getPersonalInformationManager();
        ConsentData consentData = mPersonalInfoManager.getConsentData();
        if (!MoPub.canCollectPersonalInformation()) {
            Log.i("DTC", "MOPUBGDPR: grantConsent is called: " + mPersonalInfoManager.shouldShowConsentDialog() + "it is ");
            if (mPersonalInfoManager.shouldShowConsentDialog()) {
                Log.i("DTC", "MOPUBGDPR: should show concent is true");
                Log.i("DTC", "MOPUBGDPR:" + consentData.getCurrentVendorListLink());
                Log.i("DTC", "MOPUBGDPR:" + consentData.getCurrentPrivacyPolicyLink());
                mPersonalInfoManager.grantConsent();
                InMobiGDPR.grantConsent();
            } else {
                Log.i("DTC", "MOPUBGDPR: gdpr is false");
            }
        }
        Log.i("DTC", "MOPUBGDPR: " + "the current status is: " + MoPub.canCollectPersonalInformation() + ".");
    }

    /**
     * Runs on the UI thread and only re-enters init on a first launch, which is the case init
     * skipped earlier. On later launches init already ran directly, so nothing happens.
     */
    public static void initDelayedMopub() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("DTC", "mopub log: initDelayedMopub called");
                try {
                    game = Game.get();
                } catch (Exception e) {

                }

                if (game.getIsFirstLaunch()) {
                    Log.d("DTC", "mopub log: calling mopub init as delayed");
                    init(getMopubActivity(), true);

                }
            }
        });

    }

    /**
     * A single listener serves every rewarded unit. Each callback works out the slot by comparing
     * the id to the current placement fields, so ids changed by updateMopubIdToUse are followed.
     */
    public static void initVideo() {
        rewardedVideoListener = new MoPubRewardedVideoListener() {
            // This callback is invoked when an ad is loaded
            public void onRewardedVideoLoadSuccess(String adUnitId) {
                // Drops callbacks for ids that are no longer in any rewarded field, such as a load
                // started before updateMopubIdToUse replaced that id.
                if(!adUnitId.equals(MOPUB_VIDEO_PLACEMENT_1) && !adUnitId.equals(MOPUB_VIDEO_PLACEMENT_2) && !adUnitId.equals(MOPUB_VIDEO_PLACEMENT_POWERUP)) {
                    Log.d("DTC", "mopub log: video: load success - of invalid adUnit " + getVideoPlacement(adUnitId) + " - " + adUnitId);
                    return;
                }

                // A load success can still leave no playable video, so it is re-checked. A missing
                // video is reported as "load_s_fail" and treated as a failure.
                boolean isVideoAvailable = false;
                isVideoAvailable = MoPubRewardedVideos.hasRewardedVideo(adUnitId);
                String status = "success";

                if(!isVideoAvailable) {
                    status = "load_s_fail";
                    Log.d("DTC", "mopub log: video: load success - resetting to default" + getVideoPlacement(adUnitId) + " - " + adUnitId);
                    // Slot failures send the slot index (0 or 1) as adType. The power-up sends 5,
                    // a code outside the PLACEMENT_ constants.
                    if (!adUnitId.equals(MOPUB_VIDEO_PLACEMENT_POWERUP))
                        updateAdUnitAfterFail(getVideoPlacement(adUnitId));
                    else
                        updateAdUnitAfterFail(5);
                }

                Log.d("DTC", "mopub log: video: load success " + getVideoPlacement(adUnitId) + " - " + adUnitId + getVideoProviderTracking(adUnitId) + " is available " + isVideoAvailable);
                // Slots 1 and 2 report type PLACEMENT_REWARDED_VIDEO with their index. The
                // power-up reports its own type with index 0 and the provider label "0".
                if(!adUnitId.equals(MOPUB_VIDEO_PLACEMENT_POWERUP)) {
                    sendLoadStatusCb(isVideoAvailable, PLACEMENT_REWARDED_VIDEO, getVideoPlacement(adUnitId));
                    Track.trackCounter("ad_tracking", "w2e", status, screen, "" + Util.isOnline(), getVideoProviderTracking(adUnitId), adNetworkName, "", "");
                }
                else {
                    sendLoadStatusCb(isVideoAvailable, PLACEMENT_REWARDED_POWERUP, 0);
                    Track.trackCounter("ad_tracking", "w2e", status, screen, "" + Util.isOnline(), "0", adNetworkName, "", "");
                }
            }

            // Failures of known ids go through the same JS fail-and-status path as an unavailable
            // load success. No reload is started from this callback.
            public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
                if(!adUnitId.equals(MOPUB_VIDEO_PLACEMENT_1) && !adUnitId.equals(MOPUB_VIDEO_PLACEMENT_2) && !adUnitId.equals(MOPUB_VIDEO_PLACEMENT_POWERUP)) {
                    Log.d("DTC", "mopub log: video: load failure - of invalid adUnit " + getVideoPlacement(adUnitId) + " - " + adUnitId + errorCode.toString());
                    return;
                }

                Log.d("DTC", "mopub log: video: load failure, " + getVideoPlacement(adUnitId) + " - " + adUnitId + errorCode.toString());
                Track.trackCounter("ad_tracking", "w2e", "fail", "" + errorCode.getIntCode(), "" + Util.isOnline(), getVideoProviderTracking(adUnitId), adUnitId, "", "");
                if(!adUnitId.equals(MOPUB_VIDEO_PLACEMENT_POWERUP)) {
                    updateAdUnitAfterFail(getVideoPlacement(adUnitId));
                    sendLoadStatusCb(false, PLACEMENT_REWARDED_VIDEO, getVideoPlacement(adUnitId));
                    Track.trackCounter("ad_tracking", "w2e", "fail", "" + errorCode.getIntCode(), "" + Util.isOnline(), getVideoProviderTracking(adUnitId), adUnitId, "", "");
                }
                else{
                    updateAdUnitAfterFail(5);
                    sendLoadStatusCb(false, PLACEMENT_REWARDED_POWERUP, 0);
                    Track.trackCounter("ad_tracking", "w2e", "fail", "" + errorCode.getIntCode(), "" + Util.isOnline(), "0", adUnitId, "", "");
                }
            }

            // This callback is invoked when an ad is shown successfully
            public void onRewardedVideoStarted(String adUnitId) {
                // Clears the completion flag and stamps the start time, so the close handler
                // measures this playback. The flag is also saved as false under
                // "video_completely_watched".
                videoSeenCompletely = false;
                videoStartedTime = Util.getCurrentTimestamp();
                SharedPreferences grantSharedPref = activity.getSharedPreferences("videoGrantPrefs", Context.MODE_PRIVATE);
                grantSharedPref.edit().putBoolean("video_completely_watched", videoSeenCompletely).apply();
                Log.d("DTC", "mopub log: video: started, video seen completely: " + videoSeenCompletely);
                if(!adUnitId.equals(MOPUB_VIDEO_PLACEMENT_POWERUP))
                    Track.trackCounter("ad_tracking", "w2e", "view", screen, "" + Util.isOnline(), getVideoProviderTracking(adUnitId), adUnitId, "", "");
                else
                    Track.trackCounter("ad_tracking", "w2e", "view", screen, "" + Util.isOnline(), "0", adUnitId, "", "");
            }

            public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
                Log.d("DTC", "mopub log: video: playback error," + adUnitId + errorCode.toString());
                if(!adUnitId.equals(MOPUB_VIDEO_PLACEMENT_POWERUP))
                    Track.trackCounter("ad_tracking", "w2e", "view_fail", screen, "" + Util.isOnline(), getVideoProviderTracking(adUnitId), adUnitId, "", "");
                else
                    Track.trackCounter("ad_tracking", "w2e", "view_fail", screen, "" + Util.isOnline(), "0", adUnitId, "", "");
            }

            // This callback is invoked when an ad is closed
            public void onRewardedVideoClosed(String adUnitId) {
                // The reward needs completion plus at least 5 units of watch time, or more than 15
                // units on its own. For example, completed at 6 grants, not completed at 16
                // grants, completed at 3 does not, and not completed at exactly 15 does not.
                Log.d("DTC", "mopub log: video: video closed, " + (Util.getCurrentTimestamp() - videoStartedTime));
                long watchTime = Util.getCurrentTimestamp() - videoStartedTime;
                if ((videoSeenCompletely && watchTime >= 5) || watchTime > 15) {
                    Log.d("DTC", "mopub log: video: video seen completely, so granting reward");
                    // Resets the flag and time so that a later close without a new start cannot
                    // grant a second reward.
                    videoSeenCompletely = false;
                    videoStartedTime = Util.getCurrentTimestamp();
                    Util.sendJSCallBack("adsObj.grantVideoReward", new JSONObject().toString());
                } else {
                    Util.sendJSCallBack("adsObj.rewardedVideoClosed", "");
                }
                // For the two slots, the count sent is how many of slots 1 and 2 still lack a
                // video, from 0 to 2. The power-up always sends 1.
                if(!adUnitId.equals(MOPUB_VIDEO_PLACEMENT_POWERUP)) {
                    int remaining = checkVideosToLoadCount();
                    updatePlacementStatusCb(true, PLACEMENT_REWARDED_VIDEO, remaining);
                    Track.trackCounter("ad_tracking", "w2e", "close", screen, "" + Util.isOnline(), getVideoProviderTracking(adUnitId), adUnitId, "", "");
                }
                else {
                    updatePlacementStatusCb(true, PLACEMENT_REWARDED_POWERUP, 1);
                    Track.trackCounter("ad_tracking", "w2e", "close", screen, "" + Util.isOnline(), "0", adUnitId, "", "");
                }
                // Reloads after every close. checkAndLoadVideo skips any of the three units that
                // still hold a video.
                loadVideo();
            }

            // Only sets the flag; the reward is granted later in onRewardedVideoClosed. The id set
            // and the reward amount are not used.
            public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                videoSeenCompletely = true;
                Log.d("DTC", "mopub log: video: video completed, video seen completely: " + videoSeenCompletely);
            }

            @Override
            public void onRewardedVideoClicked(@NonNull final String adUnitId) {
                Log.d("DTC", "mopub log: video: clicked");
                updateForAdClick(adUnitId);
                if(!adUnitId.equals(MOPUB_VIDEO_PLACEMENT_POWERUP))
                Track.trackCounter("ad_tracking", "w2e", "click", screen, "" + Util.isOnline(), getVideoProviderTracking(adUnitId), adUnitId, "", "");
                else
                    Track.trackCounter("ad_tracking", "w2e", "click", screen, "" + Util.isOnline(), "0", adUnitId, "", "");
            }
        };
        MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);
    }

    /**
     * Counts how many of the two rewarded slots lack a ready video. For example, slot 1 ready and
     * slot 2 empty gives 1. The power-up is not included.
     */
    public static int checkVideosToLoadCount() {
        int remaining = 0;
        if (!MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_1)) {
            remaining++;
        }
        if (!MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_2)) {
            remaining++;
        }
        Log.d("DTC", "mopub log: video: checkVideosToLoadCount: " + remaining);
        return remaining;
    }


    /**
     * Requests every rewarded unit that is not already loaded, so it is safe to call repeatedly.
     */
    public static void loadVideo() {
        Log.d("DTC", "mopub log: video: starting video loads for 1 and 2:" + MOPUB_VIDEO_PLACEMENT_1 + " - " + MOPUB_VIDEO_PLACEMENT_2);
        checkAndLoadVideo(MOPUB_VIDEO_PLACEMENT_1);
        checkAndLoadVideo(MOPUB_VIDEO_PLACEMENT_2);
        checkAndLoadVideo(MOPUB_VIDEO_PLACEMENT_POWERUP);
    }

    /* Returns true if video is available */
    public static boolean isVideoAvailable(int placement) {
        boolean isAvailable = true;
        try {
            if(placement == PLACEMENT_REWARDED_VIDEO) {
                isAvailable = MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_1);
                if(!isAvailable)
                    isAvailable = MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_2);

            }
            else {
                if(placement == 1) {
                    isAvailable = MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_1);
                }
                else
                    isAvailable = MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_2);

            }
        } catch (Exception e) {
            isAvailable = false;
            String errorMsg = e.getMessage();
            // Cuts the error text to at most 40 characters for the counter. A 100-character
            // message becomes its first 40, and a shorter one is kept whole.
            String errorString = errorMsg.substring(0, Math.min(40, errorMsg.length()));
            Track.trackCounter("ad_tracking", "w2e", "exception", screen, errorString, "", "", "", "");
            Log.d("DTC", "mopub log: video: is video available exception " + e.getMessage());
            Crashlytics.logException(e);
        }

        return isAvailable;
    }

    /**
     * Same pattern as isVideoAvailable, but for the power-up unit only; an exception yields false.
     */
    public static boolean isRewardedPowerUpAvailable() {
        boolean isAvailable = true;
        try {
            isAvailable = MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_POWERUP);
        } catch (Exception e) {
            isAvailable = false;
            String errorMsg = e.getMessage();
            String errorString = errorMsg.substring(0, Math.min(40, errorMsg.length()));
            Track.trackCounter("ad_tracking", "w2e", "exception", screen, errorString, "", "", "", "");
            Log.d("DTC", "mopub log: video: is video available exception " + e.getMessage());
            Crashlytics.logException(e);
        }
        return isAvailable;
    }

    /*  used to check and load if video is available or not */
    public static boolean checkAndLoadVideo(final String adUnit) {
        try {
            if (!MoPubRewardedVideos.hasRewardedVideo(adUnit)) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MoPubRewardedVideos.loadRewardedVideo(adUnit);
                        Log.d("DTC", "mopub log: video: loading rewarded video for " + adUnit + getVideoProviderTracking(adUnit));
                        if(!adUnit.equals(MOPUB_VIDEO_PLACEMENT_POWERUP))
                            Track.trackCounter("ad_tracking", "w2e", "request", screen, "" + Util.isOnline(), getVideoProviderTracking(adUnit), adUnit, "", "");
                        else
                            Track.trackCounter("ad_tracking", "w2e", "request", screen, "" + Util.isOnline(), "0", adUnit, "", "");
                    }
                });
                return true;
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            String errorString = errorMsg.substring(0, Math.min(40, errorMsg.length()));
            Track.trackCounter("ad_tracking", "w2e", "exception", screen, errorString, "", "", "", "");
            Crashlytics.logException(e);
        }
        return false;
    }

    // util function to append 1 or 2
    public static String getVideoProviderTracking(String placement) {
        String trackingValue = "mopub";
        if (placement.equals(MOPUB_VIDEO_PLACEMENT_1))
            trackingValue += "_1";
        else
            trackingValue += "_2";
        return trackingValue + trackingSuffix;
    }

    /**
     * Returns 0 for the slot 1 id and 1 for any other id, including the power-up.
     */
    public static int getVideoPlacement(String adUnit) {
        if (adUnit.equals(MOPUB_VIDEO_PLACEMENT_1)) {
            // w2e placement one
            return 0;
        } else
            return 1;
    }

    /**
     * screen and puzzleInfo are stored first so that the tracking in later SDK callbacks carries
     * this request's labels. Slot 1 is preferred over slot 2. True means a show was queued on the
     * UI thread, not that it succeeded.
     */
    public static boolean showVideo(String src, String metadata) {
        screen = src;
        puzzleInfo = metadata;
        try {
            if (MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_1)) {
                Log.d("DTC", "mopub log: video: showing rewarded video for " + getVideoProviderTracking(MOPUB_VIDEO_PLACEMENT_1));
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            MoPubRewardedVideos.showRewardedVideo(MOPUB_VIDEO_PLACEMENT_1);
                        } catch (Exception e) {
                            Log.d("DTC", "mopub log: exception when showing video, " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            } else if (MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_2)) {
                Log.d("DTC", "mopub log: video: showing rewarded video for " + getVideoProviderTracking(MOPUB_VIDEO_PLACEMENT_2));
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MoPubRewardedVideos.showRewardedVideo(MOPUB_VIDEO_PLACEMENT_2);
                    }
                });
                return true;
            } else {
                Track.trackCounter("ad_tracking", "w2e", "view_error", screen, "show_fail", "", "", "", "");
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            String errorString = errorMsg.substring(0, Math.min(40, errorMsg.length()));
            Track.trackCounter("ad_tracking", "w2e", "view_error", screen, errorString, "", "", "", "");
            Log.d("DTC", "mopub log: video: exception when showing rewarded video -> " + errorMsg);
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Power-up counterpart of showVideo: it stores the labels, then queues a show only when the
     * power-up unit holds a video.
     */
    public static boolean showRewardedPowerUpVideo(String src, String metadata) {
        screen = src;
        puzzleInfo = metadata;
        try {
            if (MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_POWERUP)) {
                Log.d("DTC", "mopub log: video: showing rewarded video for " + getVideoProviderTracking(MOPUB_VIDEO_PLACEMENT_POWERUP));
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            MoPubRewardedVideos.showRewardedVideo(MOPUB_VIDEO_PLACEMENT_POWERUP);
                        } catch (Exception e) {
                            Log.d("DTC", "mopub log: exception when showing video, " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            } else {
                Track.trackCounter("ad_tracking", "w2e", "view_error", screen, "show_fail", "", "", "", "");
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            String errorString = errorMsg.substring(0, Math.min(40, errorMsg.length()));
            Track.trackCounter("ad_tracking", "w2e", "view_error", screen, errorString, "", "", "", "");
            Log.d("DTC", "mopub log: video: exception when showing rewarded video -> " + errorMsg);
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Each interstitial gets the activity as its listener, so the ad events arrive there and are
     * told apart through the isXxxPlacement checks below.
     */
    public static void initInterstitial() {
        mStaticInterstitial = new MoPubInterstitial(activity, MOPUB_STATIC_INTERSTITIAL_PLACEMENT);
        mStaticInterstitial.setInterstitialAdListener(activity);

        mVideoInterstitial = new MoPubInterstitial(activity, MOPUB_INTERSTITIAL_PLACEMENT);
        mVideoInterstitial.setInterstitialAdListener(activity);

        mRevBackFill = new MoPubInterstitial(activity, MOPUB_RV_BACKFILL_PLACEMENT);
        mRevBackFill.setInterstitialAdListener(activity);
    }

    /**
     * Compares against the current object. After a rebuild in loadVideoInterstitial or
     * loadRewardedBackFill, events from the replaced object no longer match.
     */
    public static boolean isStaticInterstitialPlacement(MoPubInterstitial interstitial) {
        return (interstitial.equals(mStaticInterstitial)) ? true : false;
    }

    public static boolean isVideoInterstitialPlacement(MoPubInterstitial interstitial) {
        return (interstitial.equals(mVideoInterstitial)) ? true : false;
    }

    public static boolean isRewardedBackfillPlacement(MoPubInterstitial interstitial) {
        return (interstitial.equals(mRevBackFill)) ? true : false;
    }

    /**
     * The static interstitial has no rebuild flag, so it always loads with the id it was created
     * with.
     */
    public static void loadStaticInterstitial() {
        Log.d("DTC", "mopub log: static interstitial is loading");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mStaticInterstitial.load();
                Track.trackCounter("ad_tracking", "interstitial", "request", screen, "" + Util.isOnline(), getProviderTracking(), adNetworkName, "", "");
            }
        });
    }

    /**
     * A pending id change is applied by building a new object before loading.
     */
    public static void loadVideoInterstitial() {
        Log.d("DTC", "mopub log: static interstitial is loading");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (updateVideoInterstitial) {
                    mVideoInterstitial = new MoPubInterstitial(activity, MOPUB_INTERSTITIAL_PLACEMENT);
                    mVideoInterstitial.setInterstitialAdListener(activity);
                    updateVideoInterstitial = false;
                }
                mVideoInterstitial.load();
                Track.trackCounter("ad_tracking", "interstitial", "request", screen, "" + Util.isOnline(), getProviderTracking(), MOPUB_INTERSTITIAL_PLACEMENT, "", "");
            }
        });
    }

    /**
     * Same rebuild-then-load pattern as loadVideoInterstitial, but the request is counted under
     * "w2e" with the backfill label.
     */
    public static void loadRewardedBackFill() {
        Log.d("DTC", "mopub log: video interstitial is loading");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (updateRvBackFill) {
                    mRevBackFill = new MoPubInterstitial(activity, MOPUB_RV_BACKFILL_PLACEMENT);
                    mRevBackFill.setInterstitialAdListener(activity);
                    updateRvBackFill = false;
                }
                mRevBackFill.load();
                 Track.trackCounter("ad_tracking", "w2e", "request", screen, "" + Util.isOnline(), getRewardedBackFillTracking(), MOPUB_RV_BACKFILL_PLACEMENT, "", "");
            }
        });
    }

    /**
     * Any exception, such as a call before initInterstitial has created the object, is logged to
     * Crashlytics and reported as not available.
     */
    public static boolean isStaticInterstitialAvailable() {
        try {
            if (mStaticInterstitial.isReady()) {
                return true;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return false;
    }

    public static boolean isVideoInterstitialAvailable() {
        try {
            if (mVideoInterstitial.isReady()) {
                return true;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return false;
    }

    public static boolean isRewardedBackFillAvailable() {
        try {
            if (mRevBackFill.isReady()) {
                return true;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Records the labels, then queues show only when the ad is ready. True means a show was
     * queued.
     */
    public static boolean showStaticInterstitial(String src, final String metadata) {
        screen = src;
        puzzleInfo = metadata;
        try {
            if (isStaticInterstitialAvailable()) {
                Log.d("DTC", "mopub log: static interstitial is ready and is shown");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mStaticInterstitial.show();
                    }
                });
                return true;
            } else {
                Log.d("DTC", "mopub log: static interstitial is not ready and not shown, " + mStaticInterstitial.isReady());
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            String errorString = errorMsg.substring(0, Math.min(40, errorMsg.length()));
            Track.trackCounter("ad_tracking", "interstitial", "view_error", screen, errorString, "", "", "", "");
            Log.d("DTC", "mopub log: static interstitial exception -> " + errorMsg);
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Same flow as showStaticInterstitial, for the video interstitial.
     */
    public static boolean showVideoInterstitial(String src, final String metadata) {
        screen = src;
        puzzleInfo = metadata;
        try {
            if (isVideoInterstitialAvailable()) {
                Log.d("DTC", "mopub log: video interstitial is ready and is shown");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mVideoInterstitial.show();
                    }
                });
                return true;
            } else {
                Log.d("DTC", "mopub log: video interstitial is not ready and not shown, " + mVideoInterstitial.isReady());
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            String errorString = errorMsg.substring(0, Math.min(40, errorMsg.length()));
            Track.trackCounter("ad_tracking", "interstitial", "view_error", screen, errorString, "", "", "", "");
            Log.d("DTC", "mopub log: video interstitial exception -> " + errorMsg);
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Same flow again, for the rewarded backfill; errors are counted under "w2e".
     */
    public static boolean showRewardedBackFill(String src, final String metadata) {
        screen = src;
        puzzleInfo = metadata;
        try {
            if (isRewardedBackFillAvailable()) {
                Log.d("DTC", "mopub log: video interstitial is ready and is shown");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mRevBackFill.show();
                    }
                });
                return true;
            } else {
                Log.d("DTC", "mopub log: video interstitial is not ready and not shown, " + mRevBackFill.isReady());
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            String errorString = errorMsg.substring(0, Math.min(40, errorMsg.length()));
            Track.trackCounter("ad_tracking", "w2e", "view_error", screen, errorString, "", "", "", "");
            Log.d("DTC", "mopub log: video interstitial exception -> " + errorMsg);
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * The backfill's provider label, for example "mopub_backfill_phone".
     */
    public static String getRewardedBackFillTracking() {
        return "mopub_backfill" + trackingSuffix;
    }

    /**
     * Puts the banner in a new full-width RelativeLayout added to the activity's frame, aligned to
     * the top. Its height is 50 dp converted to pixels, which is 100 px at a display density of
     * 2.0. The id and listener are set here, but no ad is requested until loadBanner.
     */
    public static void initBanner() {
        moPubView = new MoPubView(activity);
        Log.d("DTC", "Triggering Ads");
        RelativeLayout mPRLayout = new RelativeLayout(activity);
        FrameLayout frameLayout = activity.getmFrameLayout();
        frameLayout.addView(mPRLayout);
        RelativeLayout.LayoutParams paramsp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics()));
        paramsp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paramsp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mPRLayout.addView(moPubView, paramsp);
        Log.i("DTC", "mopub_request - " + "mopub log: calling to load banner " + MOPUB_BANNER_PLACEMENT);
        moPubView.setAdUnitId(MOPUB_BANNER_PLACEMENT);
        moPubView.setBannerAdListener(activity);
    }

    /**
     * Returns false when initBanner has not run. With showNow false, the view is hidden right
     * after the request is made, so the ad can load off screen.
     */
    public static boolean loadBanner(final boolean showNow) {
        if (moPubView != null) {
            Log.d("DTC", "mopub log: calling to load banner");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Track.trackCounter("ad_tracking", "banner", "request", screen, "" + Util.isOnline(), getProviderTracking(), MOPUB_BANNER_PLACEMENT, "", "");
                    moPubView.loadAd();
                    isBannerLoaded = true;
                    if (!showNow) {
                        moPubView.setVisibility(View.GONE);
                    }
                }
            });
            return true;
        }
        Track.trackCounter("ad_tracking", "banner", "request_fail", screen, "" + Util.isOnline(), getProviderTracking(), MOPUB_BANNER_PLACEMENT, "", "");
        Log.d("DTC", "mopub log: mopub view is null, so not loading");
        return false;
    }

    /**
     * Swaps the banner id and reloads at once on the UI thread. It assumes initBanner has already
     * created the view.
     */
    public static void resetBannerId(final String adUnit) {
        Log.d("DTC", "mopub_request - " + "mopub log: reset banner ad");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MOPUB_BANNER_PLACEMENT = adUnit;
                moPubView.setAdUnitId(MOPUB_BANNER_PLACEMENT);
                moPubView.loadAd();
            }
        });
    }

    /**
     * The first call loads and shows the banner. Later calls only unhide it, and count a view only
     * when src differs from the previous screen. For example, two calls from the same screen count
     * one view.
     */
    public static boolean showBanner(String src, String metadata) {
        // Captured before screen is overwritten, since the UI runnable compares the two after this
        // method has returned.
        final String oldScreen = screen;
        screen = src;
        puzzleInfo = metadata;
        if (!isBannerLoaded) {
            return loadBanner(true);
        }
        if (moPubView != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    moPubView.setVisibility(View.VISIBLE);
                    if (!oldScreen.equals(screen)) {
                        Track.trackCounter("ad_tracking", "banner", "view", screen, "" + Util.isOnline(), getProviderTracking(), MOPUB_BANNER_PLACEMENT, "", "");
                    }
                }
            });
            return true;
        }
        return false;

    }

    /**
     * Hides the view but keeps the loaded ad, so a later showBanner only unhides it.
     */
    public static void hideBanner() {
        if (moPubView != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    moPubView.setVisibility(View.GONE);
                    Track.trackCounter("ad_tracking", "banner", "hidden", screen, "" + Util.isOnline(), getProviderTracking(), MOPUB_BANNER_PLACEMENT, "", "");

                }
            });
        }
    }

    /**
     * The general provider label, for example "mopub_tablet".
     */
    public static String getProviderTracking() {
        return "mopub" + trackingSuffix;
    }

    /**
     * Sends {"success","type","adUnit"} to JS. A failed put is ignored, and whatever the object
     * holds by then is still sent.
     */
    public static void sendLoadStatusCb(boolean success, int type, int placement) {
        JSONObject aJson = new JSONObject();
        try {
            aJson.put("success", success);
            aJson.put("type", type);
            aJson.put("adUnit", placement);
        } catch (Exception ex) {
        }
        String data = aJson.toString();
        Util.sendJSCallBack(MOPUB_STATUS_CB, data);
    }

    /**
     * Sends {"close","type","count"} to JS, where count is the remaining figure worked out by the
     * close handler.
     */
    public static void updatePlacementStatusCb(boolean complete, int type, int remaining) {
        JSONObject aJson = new JSONObject();
        try {
            aJson.put("close", complete);
            aJson.put("type", type);
            aJson.put("count", remaining);
        } catch (Exception ex) {
        }
        String data = aJson.toString();
        Util.sendJSCallBack(MOPUB_UPDATE_PLACEMENT_CB, data);
    }

    /**
     * Sends only the ad type. An id matching no field is sent as -1.
     */
    public static void updateForAdClick(String adUnit) {
        Log.i("DTC", "check for the mopub data click -1 ");
        int adType = getAdTypeForAdUnit(adUnit);
        // send the callback
        JSONObject aJson = new JSONObject();
        try {
            aJson.put("adType", adType);
        } catch (Exception ex) {

        }
        String data = aJson.toString();
        Util.sendJSCallBack(MOPUB_UPDATE_AD_CLICK, data);
    }

    /**
     * Checks the fields in order, so the first match wins when two fields hold the same id. An id
     * in none of the checked fields gives -1; the static interstitial and power-up fields are not
     * checked.
     */
    public static int getAdTypeForAdUnit(String adUnit) {
        Log.i("DTC", "check for the mopub data priority -1 " + adUnit);
        if (adUnit.equals(MOPUB_VIDEO_PLACEMENT_1)) {
            return PLACEMENT_REWARDED_VIDEO;
        } else if (adUnit.equals(MOPUB_VIDEO_PLACEMENT_2)) {
            return PLACEMENT_VIDEO_INTERSTITIAL;
        } else if (adUnit.equals(MOPUB_INTERSTITIAL_PLACEMENT)) {
            return PLACEMENT_STATIC_INTERSTITIAL;
        } else if (adUnit.equals(MOPUB_RV_BACKFILL_PLACEMENT)) {
            return PLACEMENT_RV_BACKFILL;
        } else if (adUnit.equals(MOPUB_BANNER_PLACEMENT)) {
            return PLACEMENT_REWARDED_POWERUP;
        } else {
            // invalid ad unit
            return -1;
        }
    }

    /**
     * Reads the keys in order, and a missing key throws and stops the rest. The priority goes to
     * JS before any metadata is stored, and fields after the missing key keep their old values.
     */
    public static void setImpressionLevelRevenueData(JSONObject data) {
        try {
            Log.i("DTC", "mopub priority values " + data.toString());
            String adUnit = data.get("adunit_id").toString();
            String priority = data.get("adgroup_priority").toString();
            updateAdUnitAfterImpression(adUnit, priority);
            adGroupId = data.get("adgroup_id").toString();
            adGroupName = data.get("adgroup_name").toString();
            adUnitName = data.get("adunit_name").toString();
            adNetworkName = data.get("network_name").toString();
            networkPlacementId = data.get("network_placement_id").toString();
            publisherRevenue = data.get("publisher_revenue").toString();
            adGroupPriority = data.get("adgroup_priority").toString();
            adGroupPrecision = data.get("precision").toString();
        } catch (Exception ex) {
            Log.i("DTC", "mopub priority exception ");
            ex.printStackTrace();
        }
    }

    /* sends the ad type, ad unit and priority of an impression to JS */
    public static void updateAdUnitAfterImpression(String adUnit, String priority) {
        // The type comes from the same lookup as clicks, so an id matching no checked field is
        // sent with adType -1.
        int adType = getAdTypeForAdUnit(adUnit);
        JSONObject aJson = new JSONObject();
        try {
            Log.i("DTC", "check for the mopub data priority -3 ");
            aJson.put("adType", adType);
            aJson.put("adUnitId", adUnit);
            aJson.put("priority", priority);
        } catch (Exception ex) {
            Log.i("DTC", "check for the mopub data priority -4 ");
        }
        String data = aJson.toString();
        Util.sendJSCallBack(MOPUB_UPDATE_PRIORITY, data);
    }

    /**
     * Replaces the id for the given type code and counts the change with the old id as the
     * previous value. Rewarded slots pick up the new id on their next checkAndLoadVideo, and
     * interstitials pick it up through their rebuild flags. An unknown code changes nothing but is
     * still counted, with empty labels.
     */
    public static void updateMopubIdToUse(int adType, String adUnit, String trackC) {
        String prevAdUnit = "", trackAdType = "", provider = "";
        Log.i("DTC", "mopub log: video: mopub priority - resetting to default placements:" + adType + " - " + adUnit);
        switch (adType) {
            case PLACEMENT_REWARDED_VIDEO:
                prevAdUnit = MOPUB_VIDEO_PLACEMENT_1;
                trackAdType = "w2e";
                MOPUB_VIDEO_PLACEMENT_1 = adUnit;
                // The provider label is worked out from the previous id. By then the field already
                // holds the new one, so the old id goes to the "_2" branch of
                // getVideoProviderTracking.
                provider = getVideoProviderTracking(prevAdUnit);
                break;
            case PLACEMENT_VIDEO_INTERSTITIAL:
                prevAdUnit = MOPUB_VIDEO_PLACEMENT_2;
                trackAdType = "w2e";
                MOPUB_VIDEO_PLACEMENT_2 = adUnit;
                provider = getVideoProviderTracking(prevAdUnit);
                break;
            case PLACEMENT_STATIC_INTERSTITIAL:
                prevAdUnit = MOPUB_INTERSTITIAL_PLACEMENT;
                trackAdType = "interstitial";
                MOPUB_INTERSTITIAL_PLACEMENT = adUnit;
                provider = getProviderTracking();
                // the interstitial is recreated with the new ad unit on its next load
                updateVideoInterstitial = true;
                break;
            case PLACEMENT_RV_BACKFILL:
                prevAdUnit = MOPUB_RV_BACKFILL_PLACEMENT;
                trackAdType = "w2e";
                MOPUB_RV_BACKFILL_PLACEMENT = adUnit;
                provider = getRewardedBackFillTracking();
                // loadRewardedBackFill rebuilds the backfill object with this id on its next call.
                updateRvBackFill = true;
                break;
            case PLACEMENT_REWARDED_POWERUP:
                prevAdUnit = MOPUB_BANNER_PLACEMENT;
                trackAdType = "banner";
                MOPUB_BANNER_PLACEMENT = adUnit;
                provider = getProviderTracking();
                break;
        }
        Track.trackCounter("ad_tracking", trackAdType, trackC, "0", prevAdUnit, provider, adUnit, "", "");
    }

    /**
     * Asks JS to pick another unit for this type. Besides the PLACEMENT_ codes, callers pass 5 for
     * the power-up.
     */
    public static void updateAdUnitAfterFail(int adType) {
        JSONObject aJson = new JSONObject();
        try {
            Log.i("DTC", "check for the mopub data priority -3 ");
            aJson.put("adType", adType);
        } catch (Exception ex) {
            Log.i("DTC", "check for the mopub data priority -4 ");
        }
        String data = aJson.toString();
        Util.sendJSCallBack(MOPUB_AD_UNIT_AFTER_FAIL, data);
    }
}
