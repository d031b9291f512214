/*
 * Manages AppLovin MAX interstitial ads. It registers AdUnit records, creates one
 * MaxInterstitialAd per ad unit id, requests loads, shows ready placements and reacts to the SDK's
 * load, display, hide and click events. The expected order is setActivity, then initAdUnit for
 * each unit, then init, which builds every instance, fills the id-to-name map and starts a load
 * for all types. Pending loads are counted per psAdType in a shared static array. checkAndLoad
 * raises a count, the load callbacks lower it, and getBids and load check it to avoid overlapping
 * requests. Failed loads retry with exponential backoff, and a hidden ad may grant a reward or
 * start a new bid round.
 */
package in.mellavo.common.max;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSAds;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.amazon.PSAmazonAds;
import in.mellavo.common.amazon.PSAmazonVIAds;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PSMaxInterstitials {

    /**
     * Set once by init. Until then updateAdUnit and loadAdForPlacement return without doing
     * anything.
     */
    private static boolean isInitDone;
    /**
     * True from onAdDisplayed until onAdHidden. It is shared by all units, so one ad on screen
     * stops initAdUnitHelper from destroying any unit's earlier instance.
     */
    private static boolean isPlacementPlaying;
    /**
     * Pending load requests, indexed directly by psAdType. checkAndLoad raises a count before the
     * request is posted, and onAdLoaded or onAdLoadFailed lowers it.
     */
    private static int[] loadInProgressCount = new int[4];
    private static HashMap<String, MaxInterstitialAd> maxInterstitials = new HashMap<>();
    /**
     * Maps a unit name to a flag telling checkAndLoad to rebuild the instance before loading.
     * initAdUnitHelper always resets the flag to false.
     */
    private static HashMap<String, Boolean> updateInterstitials = new HashMap<>();
    /**
     * Maps an ad unit id to a unit name. It is filled by init and updateAdUnit, and the SDK
     * callbacks use it to find the AdUnit behind an ad.
     */
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();
    /**
     * Maps a unit name, which is also the placement name, to its AdUnit. It is filled by
     * initAdUnit before init runs.
     */
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();
    private static Activity activity;
    private static String keywords = null;
    private static Map<String, Object> localExtras = null;

    /**
     * Returns false without a request when the instance already holds a ready ad, unless the
     * unit's adLoadForced entry is true. The result only says whether a request was scheduled, not
     * whether it succeeded.
     */
    public static boolean checkAndLoad(final AdUnit u) {
        Log.d("DTC", "max log: interstitial: " + u.getName() + ": is loading "+ u.getAdUnitId());
        if (maxInterstitials.get(u.getAdUnitId()).isReady() && !AdsGameSpecific.adLoadForced.get(u.getName()).booleanValue()) {
            Log.d("DTC", "max log: interstitial: " + u.getName() + ": not loading - playing or present: - " + PSMaxInterstitials.getIsPlacementPlaying());
            return false;
        }

        // The count rises at once on the calling thread, before the UI-thread task runs, so
        // getBids calls made meanwhile already see this load as pending.
        loadInProgressCount[u.getPsAdType()]++;
        PSAds.sendDebugAdTrackingWithAdUnitId(u, "" + loadInProgressCount[u.getPsAdType()]);

        // A pending update flag replaces the instance first, which is why the instance lookup
        // comes after the rebuild.
        activity.runOnUiThread(() -> {
            String name = u.getName();
            if (updateInterstitials.containsKey(name) && updateInterstitials.get(name)) {
                initAdUnitHelper(u);
            }

            final MaxInterstitialAd interstitialAd = maxInterstitials.get(u.getAdUnitId());

            if (interstitialAd == null) {
                return;
            }
            u.setAdRequestTime();

            // For psAdType 1, when Amazon video-interstitial bidding is enabled and initialized,
            // the instance is handed to the Amazon bid call instead of calling loadAd here.
            if (PSAmazonAds.isAmazonVIAdsEnabled() && (u.getPsAdType() == 1) && PSAmazonAds.getInitDone()) {
                PSAmazonVIAds.getAmazonVideoInterstitialBids(interstitialAd);
            }else{
                interstitialAd.loadAd();
            }

            Log.d("DTC", "max log: interstitial: " + u.getName() + ": request interstitial");
            PSMaxAds.sendAdTrackingWithAdUnitId(u, "request", "" + PSUtil.isOnline(), "" + u.getRetryAttempt());
        });
        return true;
    }

    /**
     * Two-step lookup, from ad unit id to name and then to AdUnit. It returns null when either
     * step finds nothing.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
        AdUnit ret = null;
        try {
            String placement = adUnitToPlacement.get(adUnitId);
            ret = adUnitsMap.get(placement);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reverse search by equals over all instances. It returns the unit of the first match, or
     * null.
     */
    private static AdUnit getAdUnitForInterstitial(MaxInterstitialAd obj) {
        AdUnit ret = null;

        try {
            for (Map.Entry<String, MaxInterstitialAd> entry : maxInterstitials.entrySet()) {
                if (entry.getValue().equals(obj)) {
                    ret = getAdUnitForAdUnitId(entry.getKey());
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * Type 0 asks for every unit and is refused while any type has a pending load. Any other type
     * is refused only while that type has one. Example: with counts [0,1,0,0], getBids(0) returns
     * false, while getBids(2) calls load(2) and returns true. True means load was called, not that
     * a request went out.
     */
    public static boolean getBids(int type) {

        int loading = getTotalLoadInProgress();

        if ((type == 0) && (loading > 0)) {
            Log.i("DTC", "max log: interstitial: load already in progress:" + loading);
            return false;
        }

        if (loadInProgressCount[type] > 0) {
            Log.i("DTC", "max log: interstitial: load already in progress - for psAdType:" + type + " - " + loadInProgressCount[type]);
            return false;
        }

        load(type);

        return true;
    }

    public static boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }

    private static MaxInterstitialAd getObjectForPlacementName(String placementName) {
        MaxInterstitialAd obj = null;

        try {
            AdUnit unit = adUnitsMap.get(placementName);
            obj = maxInterstitials.get(unit.getAdUnitId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    private static int getTotalLoadInProgress() {
        int ret = 0;

        for (int i = 0; i < loadInProgressCount.length; i++) {
            ret += loadInProgressCount[i];
        }
        return ret;
    }

    /**
     * Every unit registered through initAdUnit gets its instance here, so setActivity and
     * initAdUnit must run first. getBids(0) then starts loading all units.
     */
    public static void init() {
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit unit = entry.getValue();
            initAdUnitHelper(unit);
            adUnitToPlacement.put(unit.getAdUnitId(), unit.getName());
        }
        isInitDone = true;
        Track.trackCounter("dialog", "mediation_sdk_interstitial_init", PSAds.AD_MEDIATION_MAX, "", "", "", "", "", "");
        getBids(0);
    }

    public static void initAdUnit(AdUnit u) {
        adUnitsMap.put(u.getName(), u);
    }

    /**
     * Destroys and replaces any earlier instance for the same ad unit id. The game activity
     * receives both load and revenue callbacks.
     */
    private static void initAdUnitHelper(AdUnit u) {
        MaxInterstitialAd previous = maxInterstitials.get(u.getAdUnitId());
        // An instance still loading or on screen is left alone, so its load or hide callback
        // still arrives.
        if (previous != null && loadInProgressCount[u.getPsAdType()] == 0 && !isPlacementPlaying) {
            previous.destroy();
        }
        // The instance is built with the stored activity, so setActivity must have run before
        // this.
        MaxInterstitialAd interstitial = new MaxInterstitialAd(u.getAdUnitId(), activity);
        interstitial.setRevenueListener(GameSpecific.getActivity());
        interstitial.setListener(GameSpecific.getActivity());

        // Add the placement and its object in global maps
        maxInterstitials.put(u.getAdUnitId(), interstitial);
        // Clearing the flag keeps checkAndLoad from rebuilding the instance again on the next
        // load.
        updateInterstitials.put(u.getName(), false);
    }

    /**
     * Only ids registered through init or updateAdUnit count.
     */
    public static boolean isInterstitialAdUnit(String adUnitId) {
        boolean ret = false;
        ret = adUnitToPlacement.containsKey(adUnitId);
        return ret;
    }

    /**
     * False when the name is unknown or its ad is not ready yet.
     */
    public static boolean isPlacementAvailable(String placementName) {
        boolean ret = false;
        MaxInterstitialAd obj = getObjectForPlacementName(placementName);

        if (obj != null) {
            ret = obj.isReady();
        }

        return ret;
    }

    /**
     * Skipped while the given type already has a pending load; for type 0 only slot 0 is checked
     * here. Otherwise each unit of that type, or every unit for type 0, goes through checkAndLoad,
     * which still skips instances whose ad is ready.
     */
    public static void load(int type) {

        if (loadInProgressCount[type] > 0) {
            Log.i("DTC", "max log: interstitial: in load fn - load already in progress:" + loadInProgressCount[type]);
            return;
        }

        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit u = entry.getValue();

            if ((type == 0) || (u.getPsAdType() == type)) {
                checkAndLoad(u);
            }
        }
    }

    /**
     * Accepts only psAdType 1 to 3, since the array has four slots and 0 stands for all types. It
     * also requires init to have run and no pending load of that type.
     */
    public static void loadAdForPlacement(AdUnit u) {
        int type = u.getPsAdType();
        if (type <= 0 || type >= loadInProgressCount.length) {
            return;
        }
        if (!isInitDone) {
            return;
        }
        if (loadInProgressCount[type] > 0) {
            return;
        }
        checkAndLoad(u);
    }

    public static void onAdClicked(MaxAd ad) {
        Log.d("DTC", "max log: interstitial: " + ad.getPlacement() + ": onAdClicked");
        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(ad.getAdUnitId()), "click", ad.getCreativeId(), ad.getNetworkName());
    }

    public static void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d("DTC", "max log: interstitial: " + ad.getPlacement() + ": onAdDisplayFailed");
        AdUnit u = getAdUnitForAdUnitId(ad.getAdUnitId());
        // Reports view_fail with the first 50 characters of the error text and the time-to-show,
        // then tries to load a replacement.
        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(ad.getAdUnitId()), "view_fail", "" + error.toString().substring(0, 50), "" + u.getAdTimeToShow());

        // Recheck and reload ads
        checkAndLoad(u);
    }

    public static void onAdDisplayed(MaxAd ad) {
        Log.d("DTC", "max log: interstitial: " + ad.getPlacement() + ": onAdDisplayed, network " + ad.getNetworkName());
        // Marks an ad as on screen, which stops initAdUnitHelper from destroying any earlier
        // instance until onAdHidden.
        isPlacementPlaying = true;
        AdUnit u = getAdUnitForAdUnitId(ad.getAdUnitId());
        PSAds.updateForAdView(u);
        PSMaxAds.sendAdTrackingWithAdUnitId(u, "view", "" + PSUtil.isOnline(), "" + u.getAdTimeToShow());
        // Creative tracking is wrapped, so a failure there is logged to Analytics instead of
        // escaping the callback.
        try {
            PSMaxAds.sendAdTrackingCreative(getAdUnitForAdUnitId(ad.getAdUnitId()), ad.getCreativeId(), ad.getNetworkName(), ad.getNetworkPlacement(), "", "" + ad.getRevenue());
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    public static void onAdHidden(MaxAd ad) {
        Log.d("DTC", "max log: interstitial: " + ad.getPlacement() + ": onAdHidden");
        AdUnit u = getAdUnitForAdUnitId(ad.getAdUnitId());
        // Cleared before any branch, so even an unknown unit ends the playing state.
        isPlacementPlaying = false;
        // An unknown ad unit still grants the video reward but skips tracking and reloading.
        if (u == null) {
            AdsGameSpecific.grantVideoReward();
            return;
        }
        // psAdType 3 grants the video reward and type 1 reports an interstitial dismissal. Other
        // types do neither.
        if(u.getPsAdType() == 3){
            AdsGameSpecific.grantVideoReward();
        } else if (u.getPsAdType() == 1) {
            AdsGameSpecific.interstitialAdDismiss();
        }
        PSMaxAds.sendAdTrackingWithAdUnitId(u, "close", ad.getCreativeId(), ad.getNetworkName());

        // When the experiment variant is 0, a new bid round for this type starts right after
        // close; other values start no load here. A variant that is not an integer makes
        // Integer.parseInt throw NumberFormatException.
        if (Integer.parseInt(Experiment.getChosenVariant("psciRenderRateInterstitialsNew")) == 0) {
            getBids(u.getPsAdType());
        }
    }

    public static void onAdLoadFailed(String adUnitId, MaxError error) {

        AdUnit u = PSMaxInterstitials.getAdUnitForAdUnitId(adUnitId);

        if(u == null){
            Track.trackCounter("debug","ad_tracking_max", "interstitial", "fail", "ad_unit_null", "", "","", "");
            return;
        }

        // Ends the pending load for this type so later getBids calls for it can proceed.
        loadInProgressCount[u.getPsAdType()]--;
        Log.i("DTC", "max log: interstitial: " + u.getName() + ": interstitial failed to load:" + loadInProgressCount[u.getPsAdType()] + " - " + error);

        PSAds.updatePlacementLoadStatus(false, u);

        PSMaxAds.sendAdTrackingWithAdUnitId(u, "load_fail", error.toString().substring(0, 50), "" + u.getAdTimeToLoad());

        // Adds/increments retry attempt
        u.incRetryAttempt();

        // Delays before trying to fetch next ad, an exponential backoff up to 64s
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, u.getRetryAttempt())));
        // Example: retry attempt 1 waits 2^1 s = 2000 ms, attempt 3 waits 8000 ms, and attempt 6
        // or higher stays at 64000 ms.
        Log.d("DTC", "max log: interstitial: " + u.getName() + ": load failure, retry after: " + delayMillis + " " + u.getRetryAttempt());
        // new Handler() binds to the calling thread's Looper, so this callback must arrive on a
        // thread that has one. The retry goes through checkAndLoad, which again skips a ready
        // instance.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PSMaxInterstitials.checkAndLoad(u);
            }
        }, delayMillis);
    }

    /**
     * A loaded callback may still find the instance not ready. That case is tracked as load_s_fail
     * and reported to PSAds as not loaded. Either way the pending count drops and the retry count
     * resets.
     */
    public static void onAdLoaded(MaxAd ad) {

        AdUnit u = PSMaxInterstitials.getAdUnitForAdUnitId(ad.getAdUnitId());

        if(u == null){
            Track.trackCounter("debug","ad_tracking_max", "interstitial", "loaded", "ad_unit_null", "", "","", "");
            return;
        }
        u.setAdLoadTime();
        loadInProgressCount[u.getPsAdType()]--;
        Log.i("DTC","max log: interstitial: " + u.getName() + ": is loaded:" + loadInProgressCount[u.getPsAdType()] + " - " + u.getAdUnitId());
        String addTrackingStatus = "load";
        Boolean isReady = maxInterstitials.get(u.getAdUnitId()).isReady();
        if(isReady){
            addTrackingStatus = "load";
        } else {
            Log.d("DTC", "max log: interstitial: " + u.getName() + ": is loaded: fail" + ad.getNetworkName() + " - " + u.getAdUnitId());
            addTrackingStatus = "load_s_fail";
        }
        PSAds.updatePlacementLoadStatus(isReady, u);
        PSMaxAds.sendAdTrackingWithAdUnitId(u, addTrackingStatus, ad.getNetworkName(), "" + u.getAdTimeToLoad());
        // Reset retry attempt
        u.resetRetryAttempt();
    }

    /**
     * Asks the Flutter side to reset its retry count for message type 1. A failure to add mType is
     * ignored, and the message is sent anyway.
     */
    public static void resetRetryCount() {
        JSONObject jobj = PSAds.getBaseParamsForDartCall("resetRetryCount", null);
        try {
            jobj.put("mType", 1);
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jobj.toString(), false);
    }

    public static void setActivity(Activity activity) {
        PSMaxInterstitials.activity = activity;
    }

    public static void setKeywords(String keywords) {
        PSMaxInterstitials.keywords = keywords;
    }

    public static void setLocalExtras(Map<String, Object> localExtras) {
        PSMaxInterstitials.localExtras = localExtras;
    }

    /**
     * screen and puzzleInfo are stored on PSAds even when nothing is shown. Readiness is checked
     * on the calling thread, but showAd runs on the UI thread with the placement name passed as
     * the MAX placement.
     */
    public static boolean showPlacement(final String placementName, String screen, String puzzleInfo) {
        PSAds.screen = screen;
        PSAds.puzzleInfo = puzzleInfo;
        if (isPlacementAvailable(placementName)) {
            Log.d("DTC", "max log: interstitial: " + placementName + ": is ready and is shown");
            activity.runOnUiThread(() -> getObjectForPlacementName(placementName).showAd(placementName));
            return true;
        } else {
            Log.d("DTC", "max log: interstitial: " + placementName + ": is not ready and not shown");
            return false;
        }
    }

    /**
     * Ignored before init, because init builds all units itself. After init it rebuilds the
     * instance at once and registers the unit in both lookup maps.
     */
    public static void updateAdUnit(AdUnit u) {
        if (!isInitDone) {
            return;
        }
        initAdUnitHelper(u);
        adUnitToPlacement.put(u.getAdUnitId(), u.getName());
        adUnitsMap.put(u.getName(), u);

    }
}
