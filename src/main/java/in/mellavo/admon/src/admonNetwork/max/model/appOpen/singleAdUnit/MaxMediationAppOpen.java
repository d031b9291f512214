/*
 * Runs AppLovin MAX app-open ads for named placements. Units are registered by initAdUnit, or by
 * checkAndInitAppOpenAdUnit once an adunit id is supplied. init then builds one MaxAppOpenAd per
 * unit, with MaxAds as the shared listener, and starts the first load. load and getBids go through
 * checkAndLoad, which posts loadAd to the UI thread. The on* handlers update unit state and send
 * tracking, and a failed load schedules a delayed retry. Every load path shares one static
 * in-flight counter, and updateAdUnit swaps a placement's adunit id after init.
 */
package in.mellavo.admon.src.admonNetwork.max.model.appOpen.singleAdUnit;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitAo;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationConstants;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps all state in static maps. _adUnitsMap is keyed by placement name, _maxAppOpenAds by adunit
 * id, and _adUnitToPlacement maps an adunit id back to its placement. The unit is registered in the
 * app-open ad model as well, so the decision maker finds it by name and id.
 */
public class MaxMediationAppOpen {

    private static final HashMap<String, AdUnit> _adUnitsMap = new HashMap<>();
    private static final HashMap<String, MaxAppOpenAd> _maxAppOpenAds = new HashMap<>();
    /**
     * There is one counter for all units, so a single pending request blocks load and getBids for
     * every unit.
     */
    private static int _loadInProgressCount = 0;
    private static final HashMap<String, String> _adUnitToPlacement = new HashMap<>();
    /**
     * Set in onAdDisplayed and cleared in onAdHidden. While it is set, updateAdUnit keeps the old
     * ad object instead of destroying it.
     */
    private static boolean isPlacementPlaying = false;

    public static MaxMediationAppOpen maxAppOpenObj = new MaxMediationAppOpen();
    /**
     * Set only in checkAndInitAppOpenAdUnit. It stops a second init there, and updateAdUnit does
     * nothing until it is set, even if init() was called directly.
     */
    private static boolean isInitDone = false;
    /**
     * Both the empty string and the literal "null" count as no id.
     */
    public static String updatedAdUnitId = "";

    /**
     * Returns null when the placement is unknown or when init has not yet created an object for
     * its id.
     */
    private MaxAppOpenAd getObjectForPlacementName(String placementName) {
        try {
            AdUnit adUnit = _adUnitsMap.get(placementName);
            if (adUnit == null) {
                return null;
            }
            return _maxAppOpenAds.get(adUnit.getAdUnitId());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void initAdUnitHelper(AdUnit adUnit) {
        Log.d("DTC", "mediation log: max: AppOpen: initializing adunit: " + adUnit.getAdUnitId());
        // Each ad object is bound to the activity that Mediation holds at creation time.
        MaxAppOpenAd maxAppOpenAd = new MaxAppOpenAd(adUnit.getAdUnitId(), Mediation.getInstance().getMActivity());
        maxAppOpenAd.setListener(MaxAds.getInstance());
        maxAppOpenAd.setRevenueListener(MaxAds.getInstance());
        maxAppOpenAd.setAdReviewListener(MaxAds.getInstance());
        // put replaces any object already stored under the same id.
        _maxAppOpenAds.put(adUnit.getAdUnitId(), maxAppOpenAd);
    }

    /**
     * This function checks whether the AppOpen Ad Unit is eligible for initialisation or not. If it is eligible,
     * then this function will initialise the object.
     */
    public void checkAndInitAppOpenAdUnit() {
        // return if getLimitedAdTypesInitEnabled returns true and updatedAdUnitId is ""
        if (Mediation.getInstance().getFeatureController().getLimitedAdTypesInit().getLimitedAdTypesInitEnabled() && updatedAdUnitId.equals("")) {
            // With limited init enabled, the unit waits until setUpdatedAdUnitId supplies an id.
            // If limited init is off and no id is set, neither branch matches and nothing happens.
            return;
        } else if (!updatedAdUnitId.equals("") && !updatedAdUnitId.equals("null")  // update and check AppOpen Adunit based on the updatedAdUnitId
                && Mediation.getInstance().getMediationAoHandler().getAppOpenExpEligible() && Mediation.getInstance().isDartUnitsComputed() && !isInitDone) {
            // Set before init runs, so a later call cannot register and initialise the unit a
            // second time.
            isInitDone = true;
            String adUnitId = updatedAdUnitId;
            if (updatedAdUnitId.equals("null") || updatedAdUnitId.equals("")) {
                adUnitId = "";
            }
            // The unit must be in _adUnitsMap before init(), which only walks that map.
            maxAppOpenObj.initAdUnit(new AdUnitAo(6, "APP_OPEN", 4, adUnitId, "app_open", "max_app_open", 4, 1));
            init();
        }
    }

    public void checkAndLoad(AdUnit adUnit, String source) {
        boolean counted = false;
        try {
            MaxAppOpenAd maxAppOpenAd = _maxAppOpenAds.get(adUnit.getAdUnitId());
            // A ready ad needs no load, so this returns before the counter changes.
            if (maxAppOpenAd != null && maxAppOpenAd.isReady()) return;
            // In-flight counter. It goes up once per request and down in onAdLoaded or
            // onAdLoadFailed, or below if the request could not be posted. While it is above
            // zero, load() and getBids() request nothing.
            _loadInProgressCount++;
            counted = true;
            MaxAds.getInstance().sendDebugAdTrackingWithAdUnitId(adUnit, "" + _loadInProgressCount);
            // The counter was raised on the calling thread before this is posted, so a getBids
            // call in between already sees a load in flight.
            Runnable myRunnable1 = () -> {
                adUnit.updateDataBeforeRequest(source);
                adUnit.setAdRequestTime();
                adUnit.setLoadInProgress(true);
                Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();
                maxAppOpenAd.loadAd();
                MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "request", "" + adUnit.getRequestCount(), "");
                Mediation.getInstance().getUnifiedTracking().requestTracking(adUnit, source);
            };
            Mediation.getInstance().getMActivity().runOnUiThread(myRunnable1);

        } catch (Exception e) {
            if (counted) {
                _loadInProgressCount--;
            }
            e.printStackTrace();
        }
    }

    /**
     * The lookup takes two steps. An unknown id gives a null placement, and HashMap.get(null)
     * returns null when no null key is stored.
     */
    public AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String placementName = _adUnitToPlacement.get(adUnitId);
            return _adUnitsMap.get(placementName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public HashMap<String, AdUnit> getAdUnitsMap() {
        // This returns the live map, so changes a caller makes alter this class's state.
        return _adUnitsMap;
    }

    /**
     * @param psAdType the ad type to load, 0 for all
     */
    public boolean getBids(int psAdType, String source) {
        // false means a request was already pending. true only means load() ran, not that a
        // request went out: with no matching unit, or all units ready, nothing is requested.
        if (_loadInProgressCount > 0) {
            Log.i("DTC", "mediation log: max: AppOpen: load already in progress - for psAdType:" + psAdType + " - " + _loadInProgressCount);
            return false;
        }
        load(psAdType, source);
        return true;
    }

    public boolean getIsAdPlaying() {
        return isPlacementPlaying;
    }

    public void init() {
        // Every registered unit gets an ad object, an id-to-placement entry and an id-to-name
        // entry in the app-open model before any load starts.
        for (Map.Entry<String, AdUnit> pair : _adUnitsMap.entrySet()) {
            AdUnit adUnit = pair.getValue();
            initAdUnitHelper(adUnit);
            _adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            Mediation.getInstance().getAppOpenAdModel().updateAdUnitIdToNameMap(adUnit.getAdUnitId(), adUnit.getName());
            Mediation.getInstance().getUnifiedTracking().sendAdUnitInitTracking(adUnit);
        }
        Track.trackCounter("ad_tracking_max", "app_open_init", MediationConstants.AD_MEDIATION_MAX, "", "", "", "", "", "");
        // One getBids call with type 0 loads every unit.
        getBids(0, "initial_request");
    }

    public void initAdUnit(AdUnitAo adUnit) {
        _adUnitsMap.put(adUnit.getName(), adUnit);
        Mediation.getInstance().getAppOpenAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
    }

    public boolean isAppOpenAdUnit(String adUnitId) {
        return _adUnitToPlacement.containsKey(adUnitId);
    }

    public boolean isAdUnitAvailable(String placementName) {
        // false when there is no ad object, otherwise the SDK's isReady.
        MaxAppOpenAd maxAppOpenAd = getObjectForPlacementName(placementName);
        if (maxAppOpenAd != null) {
            return maxAppOpenAd.isReady();
        }
        return false;
    }

    /**
     * @param psAdType the ad type to load, 0 for all
     */
    public void load(int psAdType, String source) {
        if (_loadInProgressCount > 0) return;
        for (Map.Entry<String, AdUnit> pair : _adUnitsMap.entrySet()) {
            AdUnit adUnit = pair.getValue();
            // psAdType 0 matches every unit. Any other value, for example 3, loads only units
            // whose getPsAdType() is 3.
            if (psAdType == 0 || adUnit.getPsAdType() == psAdType) {
                // Each unready unit raises the counter, so two matching unready units leave it at
                // 2 after the loop.
                checkAndLoad(adUnit, source);
            }
        }
    }

    public void onAdClicked(final MaxAd ad) {
        Log.d("DTC", "mediation log: appOpen: AdClick: " + ad.getPlacement() + ": clicked");
    }

    // The decision maker runs the after-view path of a failed display.
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        Log.d("DTC", "mediation log: appOpen: display failed for  " + ad.getPlacement() + ": onAdDisplayFailed with error : " + error);
    }

    // The decision maker sets the flag that suppresses the next app-open on resume and runs the
    // after-view path.
    public void onAdDisplayed(final MaxAd ad) {
        Log.d("DTC", "mediation log: max: appOpen: " + ad.getPlacement() + ": onAdDisplayed, network " + ad.getNetworkName());
        isPlacementPlaying = true;
    }

    public void onAdHidden(MaxAd ad) {
        String adUnitId = ad.getAdUnitId();
        AdUnit adUnit = MaxAds.getInstance().getAdUnitForAdUnitId(adUnitId);
        // An unknown id returns early and leaves isPlacementPlaying set.
        if (adUnit == null) {
            return;
        }
        isPlacementPlaying = false;
        // Passes the placement name to MaxAds.getBids once the ad is closed.
        MaxAds.getInstance().getBids(adUnit.getName());
    }

    /**
     * @param adUnitId  adunit id which failed to load
     * @param errorCode why the ad load failed
     */
    public void onAdLoadFailed(final String adUnitId, final MaxError errorCode) {
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "app_open", "fail", "ad_unit_null", "", "", "", "");
            return;
        }
        // The counter is decremented only after the unit is found, so a callback for an unknown id
        // leaves it unchanged.
        _loadInProgressCount--;
        Log.i("DTC", "mediation log: appOpen: " + adUnit.getName() + ": appOpen failed to load:" + _loadInProgressCount + " - " + errorCode);
        String action_type = "load_fail";
        // data1 is the id plus "@", with the waterfall name appended when there is one, for
        // example "abc@" with no waterfall.
        String data1 = adUnit.getAdUnitId() + "@";
        if (errorCode.getWaterfall() != null) {
            data1 += errorCode.getWaterfall().getName();
        }
        // The error text is cut to its first 50 characters, so an 80-character text keeps
        // characters 0 to 49.
        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, action_type, "" + adUnit.getAdTimeToLoad(), errorCode.toString().substring(0, Math.min(errorCode.toString().length(), 50)), data1);
        String adType = "ad_tracking_max-" + adUnit.getTrackP() + "-load_fail";
        Track.trackCounter("exception", "", errorCode.toString(), adType, "", "", "", "", "");
        // Retry with exponentially higher delays, up to a maximum delay (in this case 64 seconds)

        // The decision maker has already counted this attempt. Worked numbers: attempt 1 waits 2000 ms and attempt 3 waits 8000 ms. Attempt 6 and every
        // later attempt wait 64000 ms.
        long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
        Log.d("DTC", "mediation log: appOpen: " + adUnit.getName() + ": load failure, retry after: " + retryDelay + " " + adUnit.getRetryAttempt());
        // new Handler() binds to the calling thread's Looper, so this callback must arrive on a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If another load started during the delay, the retry is dropped rather than
                // sending a second request.
                if (_loadInProgressCount > 0) {
                    return;
                }
                String data1 = adUnit.getAdUnitId() + "@";
                if (errorCode.getWaterfall() != null) {
                    data1 += errorCode.getWaterfall().getName();
                }
                MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "retry", "" + adUnit.getRetryAttempt(), "", data1);
                // checkAndLoad returns early again if the ad became ready in the meantime.
                checkAndLoad(adUnit, "retry_request");
            }
        }, retryDelay);
    }

    public void onAdLoaded(final MaxAd ad) {
        final AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "app_open", "loaded", "ad_unit_null", "", "", "", "");
            return;
        }
        adUnit.setAdLoadTime();
        // Holds the loaded ad's CPM until the ad is shown, when it is reset to 0.
        adUnit.setCpm(ad.getRevenue() * 1000);
        // The counter is released before the null check below, so a missing ad object cannot keep
        // later loads blocked.
        _loadInProgressCount--;
        MaxAppOpenAd maxAppOpenAd = _maxAppOpenAds.get(adUnit.getAdUnitId());
        if (maxAppOpenAd == null) return;
        String action_type;
        // The load callback can arrive while isReady is false. That case is tracked as
        // "load_s_fail".
        if (maxAppOpenAd.isReady()) {
            action_type = "load";
        } else {
            Log.d("DTC", "mediation log: appOpen: " + adUnit.getName() + ": is loaded: fail" + ad.getNetworkName() + " - " + adUnit.getAdUnitId());
            action_type = "load_s_fail";
        }
        // The loaded flag and the mediation status follow isReady, not the fact that the callback
        // fired.
        adUnit.setLoaded(maxAppOpenAd.isReady());
        Mediation.getInstance().updateAdUnitLoadStatus(maxAppOpenAd.isReady(), adUnit);

        String data1 = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@";
        if (ad.getWaterfall() != null) {
            data1 += ad.getWaterfall().getName();
        }
        // Load time, time since the last load and request count, joined by "@".
        String data2 = adUnit.getAdTimeToLoad() + "@" + adUnit.getTimeFromLastLoad() + "@" + adUnit.getRequestCount();
        String data3 = ad.getNetworkName() + "@";
        try {
            Formatter fmt = new Formatter(Locale.US);
            fmt.format("%.6f", ad.getRevenue());
            data3 += fmt.toString();
            fmt.close();
        } catch (Exception e) {
            // If formatting fails, data3 keeps only the network name and "@".
            Analytics.logException(e);
        }
        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, action_type, data2, data3, data1);
        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "load_status", "", adUnit.getName(), data1);
        // The decision maker then stamps the load time and resets the backoff.
    }

    /**
     * Tracks that an AppOpen ad was not available.
     */
    public void sendAppOpenUnavailableTracking() {
        // Sends the current screen and online state with the event.
        MaxAds.getInstance().sendAdTracking("app_open", "not_available", Mediation.getInstance().getScreen(), "" + PSUtil.isOnline(), "", "");
    }

    public void setUpdatedAdUnitId(String updatedAdUnitId) {
        MaxMediationAppOpen.updatedAdUnitId = updatedAdUnitId;
    }

    public boolean showAd(String placement) {
        final AdUnit adUnit = _adUnitsMap.get(placement);
        // An unknown placement returns false without sending any tracking.
        if (adUnit == null) return false;
        try {
            // Readiness is checked on the calling thread, but the show itself is posted to the UI
            // thread. So true means the show was queued, not that the ad appeared.
            if (isAdUnitAvailable(placement)) {
                Activity activity = Mediation.getInstance().getMActivity();
                Runnable myRunnable1 = () -> {
                    if (adUnit != null) {
                        try {
                            MaxAppOpenAd maxAppOpenAd = _maxAppOpenAds.get(adUnit.getAdUnitId());
                            if (maxAppOpenAd != null) {
                                maxAppOpenAd.showAd(adUnit.getName(), activity);
                            }
                            Mediation.getInstance().getUnifiedTracking().viewRequest(adUnit);
                            // CPM and loaded are reset after the show call, even when no ad object
                            // was found.
                            adUnit.setCpm(0);
                            adUnit.setLoaded(false);
                            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "view_request", "", "" + PSUtil.isOnline(), adUnit.getAdUnitId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                activity.runOnUiThread(myRunnable1);
                return true;
            } else {
                // A placement that is not ready gets view_error and returns false.
                MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "view_error", "", "" + PSUtil.isOnline(), adUnit.getAdUnitId());
            }
        } catch (Exception e) {
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    public void updateAdUnit(AdUnit adUnit) {
        if (!isInitDone) {
            // Ignored until checkAndInitAppOpenAdUnit has set isInitDone.
            return;
        }
        // The caller has already set the new id on this unit, so the previous ad is found by
        // the ids still mapped to its placement.
        for (Map.Entry<String, String> pair : _adUnitToPlacement.entrySet()) {
            MaxAppOpenAd previousAd = _maxAppOpenAds.get(pair.getKey());
            // An old ad is destroyed only when no load is pending and no ad is playing. Otherwise
            // it stays in _maxAppOpenAds under its old id.
            if (previousAd != null && pair.getValue().equals(adUnit.getName()) && _loadInProgressCount == 0 && !isPlacementPlaying) {
                // It is removed from the map before destroy, so the map never returns a destroyed
                // object. If the id did not change, the current object is destroyed here and
                // recreated below.
                _maxAppOpenAds.remove(pair.getKey());
                previousAd.destroy();
            }
        }
        // The new object is not loaded here; the next load or getBids requests it.
        initAdUnitHelper(adUnit);
        _adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        // Replacing the placement's unit makes showAd and getObjectForPlacementName resolve to the
        // new id.
        _adUnitsMap.put(adUnit.getName(), adUnit);
        Mediation.getInstance().getAppOpenAdModel().updateAdUnitIdToNameMap(adUnit.getAdUnitId(), adUnit.getName());
    }
}
