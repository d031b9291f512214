/*
 * Keeps one MoPub interstitial per ad unit id in static state and drives loading, showing and
 * tracking for each. Call setActivity and initAdUnit for every unit before init, which creates the
 * interstitials and sends an initComplete message to Flutter. getBids, load and loadAdForPlacement
 * filter requests by psAdType and hand each unit to checkAndLoad, which counts the load and starts
 * it on the UI thread. The listener callbacks map an interstitial back to its AdUnit, settle
 * loadInProgressCount and report tracking events. isPlacementPlaying blocks new loads while an ad
 * is on screen.
 */
package in.mellavo.common.mopub;

import android.app.Activity;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Experiment;
import in.mellavo.common.Track;
import in.mellavo.common.amazon.PSAmazonInterstitialAds;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class PSMopubInterstitials {

    /**
     * Loads started but not yet settled, indexed by psAdType (slots 0 to 3). The count rises in
     * checkAndLoad and falls in onLoaded, in onFailed, or when initAdUnitHelper replaces an
     * interstitial that is still loading.
     */
    private static int[] loadInProgressCount = new int[4];
    private static Activity activity;
    private static boolean isInitDone;
    private static boolean isPlacementPlaying = false; // true between an interstitial being shown and dismissed; blocks new loads meanwhile

    /**
     * Keyed by ad unit id; initAdUnitHelper replaces the value, so callbacks from a replaced
     * instance no longer resolve to an AdUnit.
     */
    private static HashMap<String, MoPubInterstitial> mopubInterstitials = new HashMap<>();
    /**
     * Keyed by ad unit name; a true value makes checkAndLoad recreate that interstitial before
     * loading, and initAdUnitHelper resets it to false.
     */
    private static HashMap<String, Boolean> updateInterstitials = new HashMap<>();
    /**
     * Interstitials whose load is still outstanding, so a replacement can undo their count exactly
     * once.
     */
    private static HashSet<MoPubInterstitial> loadingInterstitials = new HashSet<>();

    /**
     * Ad unit id to unit name; together with adUnitsMap (name to AdUnit) it resolves an id to its
     * AdUnit.
     */
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    /**
     * Applied once and then set to "", which is still non-null, so later eligible loads get empty
     * keywords.
     */
    private static String keywords = null;

    private static Map<String, Object> localExtras = null;

    /**
     * Skips the unit when any ad is on screen, or when it is ready and not forced; && binds before
     * ||, so playing alone is enough. The count is raised at once, before the UI-thread work, so
     * getBids and load see the load as in progress right away. Returns true only when a load was
     * scheduled.
     */
    public static boolean checkAndLoad(AdUnit adUnit) {
        Log.d("DTC", "mopub log: interstitial: is loading " + adUnit.getAdUnitId());
        MoPubInterstitial interstitial = mopubInterstitials.get(adUnit.getAdUnitId());
        if (getIsPlacementPlaying() || interstitial.isReady() && !AdsGameSpecific.adLoadForced.get(adUnit.getName())) {
            Log.d("DTC", "mopub log: interstitial: not loading - playing or present:" + adUnit + " - " + getIsPlacementPlaying());
            return false;
        }

        loadInProgressCount[adUnit.getPsAdType()]++;
        PSMopubAds.sendDebugAdTrackingWithAdUnitId(adUnit, loadInProgressCount[adUnit.getPsAdType()] + "");

        activity.runOnUiThread(() -> {
            String psAdUnitName = adUnit.getName();
            // containsKey guards the unboxing of a missing flag.
            if (updateInterstitials.containsKey(psAdUnitName) && updateInterstitials.get(psAdUnitName)) { // recreate the interstitial if this ad unit is flagged for update
                initAdUnitHelper(adUnit);
            }

            // Looked up again because initAdUnitHelper may just have put a new instance in the
            // map.
            MoPubInterstitial interstitial1 = mopubInterstitials.get(adUnit.getAdUnitId());
            if (keywords != null && PSAmazonInterstitialAds.shouldSetKeywordsForInterstitialAdUnit(adUnit)) {
                interstitial1.setKeywords(keywords);
                keywords = "";
            }

            if (localExtras != null) {
                interstitial1.setLocalExtras(localExtras);
            }

            // Registered before load() so the loaded or failed callback can remove it.
            loadingInterstitials.add(interstitial1);
            interstitial1.load();
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request");
        });

        return true;
    }

    /**
     * Returns null when the id or its name is not registered.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String placement = adUnitToPlacement.get(adUnitId);
            AdUnit adUnit = adUnitsMap.get(placement);
            return adUnit;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Linear scan of mopubInterstitials by equality; returns null for an instance that has since
     * been replaced.
     */
    private static AdUnit getAdUnitForInterstitial(MoPubInterstitial interstitial) {
        try {
            for (Map.Entry<String, MoPubInterstitial> entry : mopubInterstitials.entrySet()) {
                if (entry.getValue().equals(interstitial)) {
                    return getAdUnitForAdUnitId(entry.getKey());
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * Type 0 means all types and is refused while any load is pending; any other type is refused
     * only while that type is loading. For example, with counts {0,1,0,0}, getBids(0) returns
     * false and getBids(2) loads type 2. Type 1 goes through Amazon bidding when it is enabled;
     * that path also returns true.
     */
    public static boolean getBids(int type) {
        int alreadyLoadingCount = getTotalLoadInProgress();
        if (type == 0 && alreadyLoadingCount > 0) {
            Log.i("DTC", "mopub log: interstitial: load already in progress:" + alreadyLoadingCount);
            return false;
        } else if (loadInProgressCount[type] > 0) {
            Log.i("DTC", "mopub log: interstitial: load already in progress - for psAdType:" + type + " - " + loadInProgressCount[type]);
            return false;
        } else if (PSAmazonInterstitialAds.isAmazonInterstitialBidsEnabled() && type == 1) {
            PSAmazonInterstitialAds.getAmazonInterstitialBids(type);
        } else { 
            load(type);
        }

        return true;
    }

    public static boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }

    /**
     * Returns null for an unknown name; the missing AdUnit's exception is caught here.
     */
    private static MoPubInterstitial getObjectForPlacementName(String name) {
        try {
            AdUnit au = adUnitsMap.get(name);
            return mopubInterstitials.get(au.getAdUnitId());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Sum of all slots, used by getBids for type 0.
     */
    private static int getTotalLoadInProgress() {
        int result = 0;
        for (int i = 0; i < loadInProgressCount.length; i++) {
            result += loadInProgressCount[i];
        }
        return result;
    }

    /**
     * Creates an interstitial for each registered unit, then reports to Flutter. A failure while
     * filling the payload (for example a variant that is not numeric) skips the remaining fields,
     * but the message is still sent.
     */
    public static void init() {
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }
        isInitDone = true;

        JSONObject resultData = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
        try {
            resultData.put("mType", 1);
            resultData.put("isPayer", AdsGameSpecific.getIsPayer());

            resultData.put("variant", Integer.parseInt(Experiment.getChosenVariant("psciRenderRateInterstitialsNew")));
            resultData.put("adExpiryVariant", AdsGameSpecific.getAdExpiryVariant());
        } catch (Exception e) {
        }

        FlutterBridge.sendDataToFlutterModule(resultData.toString(), false);
    }

    public static void initAdUnit(AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * Swaps in a fresh interstitial with the game's listener. If the old one was still loading,
     * its type's count is lowered first; the lookup succeeds because the old instance is still
     * mapped at that point.
     */
    private static void initAdUnitHelper(AdUnit adUnit) {
        MoPubInterstitial oldInterstitial = mopubInterstitials.get(adUnit.getAdUnitId());
        // An interstitial on screen is left alone, so its dismissal still clears isPlacementPlaying.
        if (oldInterstitial != null && !isPlacementPlaying) {
            if (loadingInterstitials.remove(oldInterstitial)) {
                AdUnit oldAdUnit = getAdUnitForInterstitial(oldInterstitial);
                if (oldAdUnit != null) {
                    loadInProgressCount[oldAdUnit.getPsAdType()]--;
                }
            }
            oldInterstitial.destroy();
        }
        MoPubInterstitial interstitial = new MoPubInterstitial(activity, adUnit.getAdUnitId());
        AdsGameSpecific.setInterstitialAdListener(interstitial);
        mopubInterstitials.put(adUnit.getAdUnitId(), interstitial);
        updateInterstitials.put(adUnit.getName(), false);
}
    
    /**
     * False when the placement name is unknown; otherwise MoPub's own ready flag decides.
     */
    public static boolean isPlacementAvailable(String name) {
        MoPubInterstitial interstitial = getObjectForPlacementName(name);
        if (interstitial == null) {
            return false;
        }

        return interstitial.isReady();
    }

    /**
     * Only this type's slot is checked, so load(0) proceeds while other types are loading. It then
     * calls checkAndLoad for each unit of the given type, or for all units when the type is 0.
     */
    public static void load(int psAdType) {
        if (loadInProgressCount[psAdType] > 0) {
            Log.i("DTC", "mopub log: interstitial: in load fn - load already in progress:" + loadInProgressCount[psAdType]);
            return;
        }
        
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit au = entry.getValue();
            if (psAdType != 0 && au.getPsAdType() != psAdType) {
                continue;
            }
            checkAndLoad(au);
        }
    }

    /**
     * Accepts only types 1 to 3, only after init, and only when that type has no load pending.
     */
    public static void loadAdForPlacement(AdUnit adUnit) {
        int psAdType = adUnit.getPsAdType();
        if (psAdType <= 0 || psAdType >= loadInProgressCount.length) {
            return;
        }
        if (!isInitDone) {
            return;
        }
        if (loadInProgressCount[psAdType] > 0) {
            return;
        }

        checkAndLoad(adUnit);
    }

    public static void onClicked(MoPubInterstitial interstitial) {
        AdUnit adUnit = getAdUnitForInterstitial(interstitial);
        PSMopubAds.updateForAdClick(adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "click");
    }

    /**
     * Clears isPlacementPlaying before any early return. An unresolved interstitial (for example
     * one replaced while on screen) still grants the video reward. Type 3 grants the reward, while
     * type 1 reports an interstitial dismiss.
     */
    public static void onDismissed(MoPubInterstitial interstitial) {
        AdUnit adUnit = getAdUnitForInterstitial(interstitial);
        PSMopubAds.updatePlacementStatus(true, 1, adUnit);
        isPlacementPlaying = false;
        if (adUnit == null) {
            AdsGameSpecific.grantVideoReward();
            return;
        }

        if (adUnit.getPsAdType() == 3) {
            AdsGameSpecific.grantVideoReward();
        } else if (adUnit.getPsAdType() == 1) {
            AdsGameSpecific.interstitialAdDismiss();
        }
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "close");

        // With variant 0, the same type is reloaded as soon as the ad closes.
        if (Integer.parseInt(Experiment.getChosenVariant("psciRenderRateInterstitialsNew")) == 0) {
            getBids(adUnit.getPsAdType());
        }
    }

    /**
     * An unresolved interstitial only raises a debug counter; its slot is not decremented.
     */
    public static void onFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        loadingInterstitials.remove(interstitial);
        AdUnit adUnit = getAdUnitForInterstitial(interstitial);
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "interstitial", "fail", "ad_unit_null", "", "", "", "");
            return;
        }

        loadInProgressCount[adUnit.getPsAdType()]--;
        Log.i("DTC", "mopub log: interstitial failed to load:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + errorCode);

        PSMopubAds.updatePlacementLoadStatus(false, adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail");
    }

    /**
     * A load callback can still report not ready; that case is tracked as load_s_fail and the
     * placement is marked not loaded.
     */
    public static void onLoaded(MoPubInterstitial interstitial) {
        loadingInterstitials.remove(interstitial);
        AdUnit adUnit = getAdUnitForInterstitial(interstitial);
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "interstitial", "loaded", "ad_unit_null", "", "", "", "");
            return;
        }

        loadInProgressCount[adUnit.getPsAdType()]--;
        Log.i("DTC", "mopub log: interstitial is loaded:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + adUnit.getAdUnitId());

        Boolean isReady = interstitial.isReady();
        String action = (isReady ? "success" : "load_s_fail");
        PSMopubAds.updatePlacementLoadStatus(isReady, adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, action);
    }

    /**
     * Sets the playing flag first, so checkAndLoad refuses new loads from this point.
     */
    public static void onShown(MoPubInterstitial interstitial) {
        isPlacementPlaying = true;
        AdUnit adUnit = getAdUnitForInterstitial(interstitial);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view");
        PSMopubAds.updateForAdView(adUnit);
    }

    /**
     * Sends a resetRetryCount message to Flutter with mType 1.
     */
    public static void resetRetryCount() {
        JSONObject resultData = PSMopubAds.getBaseParamsForDartCall("resetRetryCount", null);
        try {
            resultData.put("mType", 1);
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(resultData.toString(), false);
    }

    public static void setActivity(Activity activity) {
        PSMopubInterstitials.activity = activity;
    }

    public static void setKeywords(String keywords) {
        PSMopubInterstitials.keywords = keywords;
    }

    public static void setLocalExtras(Map<String, Object> localExtras) {
        PSMopubInterstitials.localExtras = localExtras;
    }

    /**
     * Stores the screen and puzzle context on PSMopubAds and checks readiness on the calling
     * thread. It shows the ad on the UI thread after looking the instance up again, and returns
     * true once the show is scheduled.
     */
    public static boolean showPlacement(String name, String peekScreenName, String peekPuzzleKey) {
        PSMopubAds.screen = peekScreenName;
        PSMopubAds.puzzleInfo = peekPuzzleKey;
        
        if (isPlacementAvailable(name)) {
            Log.d("DTC", "mopub log: interstitial is ready and is shown");
            activity.runOnUiThread(() -> {
                MoPubInterstitial interstitial = getObjectForPlacementName(name);
                interstitial.show();
            });    
            return true;
        } else {
            Log.d("DTC", "mopub log: interstitial is not ready and not shown");
            return false;
        }
    }

    /**
     * Ignored before init. After init it recreates the interstitial and updates both maps for the
     * unit's id and name.
     */
    public static void updateAdUnit(AdUnit adUnit) {
        if (!isInitDone) {
            return;
        }
        initAdUnitHelper(adUnit);
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

}
