/*
 * Runs a set of interstitial ad units loaded through the MAX SDK. It reads tuning values from
 * Flutter method calls, and it builds units named interstitial_0, interstitial_1 and so on from a
 * server JSON config. It creates and loads their ad objects and reacts to the load, display and
 * hide callbacks. Unit records live in the mediation singleton's interstitial model, while ad
 * objects are stored per unit id in a MaxMediationInterstitialModel, and most methods read both.
 * updateAdUnit starts the flow: scheduleInterstitialAdUnitInitializer then adds ad objects one at
 * a time, with back-off while memory is low, and checkDeInitialiseAdUnit reposts itself to free
 * one unit whenever memory runs short. Each load picks a price ceiling or floor, and a failed load
 * retries at once up to the reload cap, then with a growing delay.
 */
package in.mellavo.admon.src.admonNetwork.max.model.interstitials.multipleAdUnit;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.DeviceInfo;
import in.mellavo.admon.src.supplemental.MediationConstants;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caching of multiple interstitial units (V2): interstitial_0 is created at once, the others one at
 * a time as memory allows, each loaded with the ceiling or floor Dart sets. The units live in the
 * interstitial ad model, their MAX objects in MaxMediationInterstitialModel.
 */
public class MaxMediationInterstitialsController {
    /**
     * Lazily created singleton. The MaxAds passed on the first call is the one kept; later
     * arguments are ignored.
     */
    private static MaxMediationInterstitialsController _maxMediationInterstitialsController;
    /**
     * Store of ad objects keyed by ad unit id. An id mapped to null marks a unit whose record
     * exists but whose ad object is not created yet.
     */
    private final MaxMediationInterstitialModel _maxMediationMultipleInterstitials;
    /**
     * Receives the revenue, ad and review callbacks of every ad object made here, and is the sink
     * for all tracking events.
     */
    private final MaxAds _maxAds;
    /**
     * onAdDisplayed sets this to true; any other change comes through the public setter.
     */
    private boolean _isPlacementPlaying = false;
    private boolean _isInterstitialShownAsRewardedVideo = false;
    /**
     * Static, unlike the fields around it, so its value is shared by every instance, including
     * those made with the public constructor.
     */
    private static boolean isInterstitialShownAsAppOpen =false;
    private boolean _isRvBackfillShownAsIT = false;

    /**
     * Name of the unit now on screen: set in onAdDisplayed and emptied in onAdHidden.
     * updateAdUnit, checkDeInitialiseAdUnit and deInitAdUnit check it so that they do not destroy
     * the ad object being shown.
     */
    private String _placementNameInView = "";
    /**
     * Absolute deadline: the user cooldown added to the current timestamp. load subtracts the
     * current timestamp and compares the time left with _timeTillNextInterstitial. While this is
     * 0, the time left is negative, so the floor branch fails that test unless the threshold is
     * more negative still.
     */
    private long _coolDownTime = 0L;

    /**
     * Consecutive low-memory attempts of the initializer. It sets the back-off delay and returns
     * to 0 after a unit is initialised.
     */
    private int _initRetryCount = 0;
    /**
     * Set when the initializer has nothing left to add. checkDeInitialiseAdUnit clears it and
     * restarts the initializer after freeing a unit, so that only one restart happens.
     */
    private boolean _isInitializationCompleted = false;
    /**
     * Stops updateAdUnit from starting a second periodic de-init chain. It is set just before each
     * repost and cleared at the start of each check.
     */
    private boolean _isDeInitCheckScheduled = false;

    /**
     * Sampling counters for memory tracking. At -1 the first event is always tracked. After that
     * an event is tracked when the counter exceeds the under-sampling rate, then the counter
     * resets to 0 and goes up by one. With a rate of 3, events 1, 5, 9 and so on are tracked.
     */
    private int _memoryTrackingLoadCount = -1;
    private int _memoryTrackingViewCount = -1;
    private int _memoryTrackingCloseCount = -1;

    // Feature params
    private int _memoryThreshold = 0;
    /**
     * Slots the initializer may still fill: one less than maxInterstitialAdUnits, because
     * updateAdUnit creates interstitial_0 itself. It goes down after each unit is initialised and
     * up after each unit is freed.
     */
    private int _maxInterstitialAdUnitsAllowed = 0;
    /**
     * Count of loaded interstitial units at or above which load may ask for the floor price
     * instead of the ceiling.
     */
    private int _interstitialThreshold = 0;
    private int _timeTillNextInterstitial = 0;
    /**
     * Number of failed loads that retry with no delay before onAdLoadFailed switches to
     * exponential delays.
     */
    private int _reloadCap = 0;
    /**
     * The three switches below count as on only when their value is exactly 1; the getters compare
     * against 1.
     */
    private int _destroySwitch = 0;
    private int _rvbSwitch = 0;
    private int _rvSwitch = 0;
    /**
     * Available-memory threshold for freeing units. A value of -1 turns the periodic check off.
     */
    private int _memoryDeInit = 0;
    /**
     * Seconds between de-init checks. Zero or less ends the chain.
     */
    private int _intervalDeInit = 0;

    /**
     * Price strings from Dart. An empty string means not set, and load then skips that bound.
     */
    private String _cpmCeilValueToSet = "";
    private String _cpmFloorValueToSet = "";

    /**
     * Turned on by setCachingMultipleInterstitialsData. It is turned off by
     * resetCachingMultipleInterstitialStatus, which is also called when a null or empty config
     * arrives.
     */
    private boolean _cachingMultipleInterstitialOn = false;
    private int _totalAdUnitsAllowedInSession = 0; // used for analytics

    //region public methods
    public MaxMediationInterstitialsController(MaxAds maxAds) {
        // The constructor is public, so callers can make instances beside the lazily created one.
        // Each instance gets its ad object store from the model's own getter for maxAds.
        this._maxMediationMultipleInterstitials = MaxMediationInterstitialModel.getMaxMediationMultipleInterstitialsInstance(maxAds);
        this._maxAds = maxAds;
    }

    public static MaxMediationInterstitialsController getMaxMediationInterstitialsControllerInstance(MaxAds maxAds) {
        if (_maxMediationInterstitialsController == null) {
            _maxMediationInterstitialsController = new MaxMediationInterstitialsController(maxAds);
        }
        return _maxMediationInterstitialsController;
    }

    public void resetCachingMultipleInterstitialStatus() {
        _cachingMultipleInterstitialOn = false;
    }

    public boolean isCachingMultipleInterstitialsOn() {

        return _cachingMultipleInterstitialOn;
    }

    /**
     * Names are sorted as strings, ascending, so the first non-rewarded unit with no ad object is
     * chosen in that order. This means interstitial_10 comes before interstitial_2. When no unit
     * qualifies, the lookup uses an empty id, and the scheduler treats a null result as nothing
     * left to add.
     */
    private AdUnitIt getAdUnitWithNullAdObj() {
        List<String> adUnitsList = new ArrayList<>(getAdUnitsMap().keySet());
        Collections.sort(adUnitsList);

        String adUnitId = "";

        for (String adUnitName: adUnitsList) {
            AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(adUnitName);

            // Units of the rewarded type are skipped, so this only ever yields an interstitial
            // slot.
            if ((adUnit != null) && (adUnit.getPsAdType() != Mediation.PS_AD_TYPE_REWARDED)) {
                MaxInterstitialAd adObj = _maxMediationMultipleInterstitials.getAdObjForAdUnitId(adUnit.getAdUnitId());

                if (adObj == null) {
                    adUnitId = adUnit.getAdUnitId();
                    break;
                }
            }
        }

        return Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitId);
    }

    public void setUserCoolDownTime(int userCoolDownTime) {
        // Stores a deadline, not a duration. For example, 60 added to a timestamp of 1000 gives
        // 1060, which load later compares with the current time.
        _coolDownTime = userCoolDownTime + MediationUtil.getCurrentTimestamp();

        Log.d("DTC", "mediation log: max: multiple interstitials: setting up userCoolDownTime " + userCoolDownTime);
    }

    /**
     * Each key that is present with a non-null value is parsed as an int. A malformed number
     * throws, which is logged, and every key after it is left unparsed with its old value. For
     * example, maxInterstitialAdUnits "4" gives a session total of 4 and 3 slots for the
     * initializer.
     */
    public void setCachingMultipleInterstitialsData(MethodCall call) {
        Log.d("DTC", "mediation log: max: multiple interstitials: setMultipleInterstitialsCachingData: " + call.arguments().toString());

        // Set before any parsing, so caching stays on even when a later value fails to parse.
        _cachingMultipleInterstitialOn = true;

        try {
            if (call.hasArgument("minMemory")) {
                String memoryThresholdStr = call.argument("minMemory");

                if (memoryThresholdStr != null) {
                    _memoryThreshold = Integer.parseInt(memoryThresholdStr);
                }
            }

            if (call.hasArgument("maxInterstitialAdUnits")) {
                String maxInterstitialAdUnitsStr = call.argument("maxInterstitialAdUnits");

                if (maxInterstitialAdUnitsStr != null) {
                    _totalAdUnitsAllowedInSession = Integer.parseInt(maxInterstitialAdUnitsStr);
                    // One less than the total, because interstitial_0 gets its ad object from
                    // updateAdUnit and not from the initializer.
                    _maxInterstitialAdUnitsAllowed = _totalAdUnitsAllowedInSession - 1;
                }
            }

            if (call.hasArgument("interstitialThreshold")) {
                String interstitialThresholdStr = call.argument("interstitialThreshold");

                if (interstitialThresholdStr != null) {
                    _interstitialThreshold = Integer.parseInt(interstitialThresholdStr);
                }
            }

            if (call.hasArgument("timeTillNextInterstitial")) {
                String timeTillNextInterstitialStr = call.argument("timeTillNextInterstitial");

                if (timeTillNextInterstitialStr != null) {
                    _timeTillNextInterstitial = Integer.parseInt(timeTillNextInterstitialStr);
                }
            }

            if (call.hasArgument("destroySwitch")) {
                String destroySwitch = call.argument("destroySwitch");

                if (destroySwitch != null) {
                    _destroySwitch = Integer.parseInt(destroySwitch);
                }
            }

            if (call.hasArgument("rvbSwitch")) {
                String rvbSwitch = call.argument("rvbSwitch");

                if (rvbSwitch != null) {
                    _rvbSwitch = Integer.parseInt(rvbSwitch);

                    // The rewarded-backfill multiplier is reset to 1.0 whenever rvbSwitch arrives,
                    // whatever its value.
                    Mediation.getInstance().getMediationItHandler().setRvbMultiplierValue(1.0);
                }
            }

            if (call.hasArgument("rvSwitch")) {
                String rvSwitch = call.argument("rvSwitch");

                if (rvSwitch != null) {
                    _rvSwitch = Integer.parseInt(rvSwitch);

                    // rvMultipler is read only when rvSwitch is present and non-null; without
                    // rvSwitch it is ignored.
                    if (call.hasArgument("rvMultipler")) {
                        String rvMultipler = call.argument("rvMultipler");

                        if (rvMultipler != null) {
                            Mediation.getInstance().getMediationItHandler().setRvMultiplierValue(Double.parseDouble(rvMultipler));
                        }
                    }
                }
            }

            if (call.hasArgument("memoryDeInit")) {
                String memoryDeInit = call.argument("memoryDeInit");

                if (memoryDeInit != null) {
                    _memoryDeInit = Integer.parseInt(memoryDeInit);
                }
            }

            if (call.hasArgument("intervalDeInit")) {
                String intervalDeInit = call.argument("intervalDeInit");

                if (intervalDeInit != null) {
                    _intervalDeInit = Integer.parseInt(intervalDeInit);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            Analytics.logException(e);
        }
    }

    /**
     * The ceiling and floor are only stored here; they take effect on the next call to load. They
     * are stored before reloadCap is parsed, so a malformed reloadCap still leaves the new prices
     * in place.
     */
    public void setCachingMultipleInterstitialsDynamicBid(MethodCall call) {
        Log.d("DTC", "mediation log: max: multiple interstitials: setMultipleInterstitialDynamicBid: " + call.arguments().toString());

        try {
            if (call.hasArgument("cpmCeil")) {
                String cpmCeil = call.argument("cpmCeil");

                if (cpmCeil != null) {
                    _cpmCeilValueToSet = cpmCeil;
                }
            }

            if (call.hasArgument("cpmFloor")) {
                String cpmFloor = call.argument("cpmFloor");

                if (cpmFloor != null) {
                    _cpmFloorValueToSet = cpmFloor;
                }
            }

            if (call.hasArgument("reloadCap")) {
                String reloadCap = call.argument("reloadCap");

                if (reloadCap != null) {
                    _reloadCap = Integer.parseInt(reloadCap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            Analytics.logException(e);
        }
    }

    public void init() {
        Track.trackCounter("ad_tracking_max", "interstitial_init", MediationConstants.AD_MEDIATION_MAX, "", "", "", "", "", "");
    }

    public String getFirstInterstitialName() {
        // Yields "interstitial_0". updateAdUnit builds every unit name the same way, with the
        // index as suffix.
        return "INTERSTITIAL".toLowerCase().concat("_0");
    }

    /**
     * Registers the record in both name and id maps before any ad object exists, so load can find
     * it by id. With createAdObject false, a null entry is stored and the unit waits for the
     * initializer. scheduleAdUnitInit takes effect only when an object is created, and then posts
     * the next initializer run 30 seconds later.
     */
    public void initialiseAdUnit(Activity activity, String adUnitName, String adUnitId, boolean createAdObject, boolean scheduleAdUnitInit) {
         // A new record replaces any record already stored under this name, so a pending unit
         // starts fresh when the initializer picks it up.
         AdUnitIt adUnit = createInterstitialAdUnit(adUnitName, adUnitId);

         Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnitName, adUnit);
         Mediation.getInstance().getInterstitialAdModel().updateAdUnitIdToNameMap(adUnitId, adUnitName);

        Log.d("DTC", "mediation log: max: multiple interstitials: init logic: initialiseAdUnit: " + adUnit.getJSONObject().toString());

        if (createAdObject) {
            MaxInterstitialAd adObj = createInterstitialAdObj(activity, adUnitId);

            _maxMediationMultipleInterstitials.updateAdUnitIdToAdObjMap(adUnitId, adObj);

            // Runs after the object is stored; before that, load would find no object, report
            // request_fail and return false.
            load(adUnitId, false, "initial_request");

            if (scheduleAdUnitInit) {
                Log.d("DTC", "mediation log: max: multiple interstitials: init logic: scheduleInterstitialAdUnitInitializer");

                long delay = TimeUnit.SECONDS.toMillis(30);

                // Handler() binds to the calling thread's looper, so this method must run on a
                // thread that has one, such as the main thread.
                new Handler().postDelayed(() -> scheduleInterstitialAdUnitInitializer(activity), delay);
            }
        } else {
            // The null entry is what getAdUnitWithNullAdObj looks for when it picks the next unit
            // to initialise.
            _maxMediationMultipleInterstitials.updateAdUnitIdToAdObjMap(adUnitId, null);
        }
    }

    public MaxInterstitialAd createInterstitialAdObj(Activity activity, String adUnitId) {
        MaxInterstitialAd adObj = new MaxInterstitialAd(adUnitId, activity);

        Log.i("DTC", "mediation log: max: multiple interstitials: init logic: ad object is created: " + adUnitId);

        adObj.setRevenueListener(_maxAds);
        adObj.setListener(_maxAds);
        adObj.setAdReviewListener(_maxAds);

        return adObj;
    }

    public AdUnitIt createInterstitialAdUnit(String adUnitName, String adUnitId) {
        // Only the exact name RV_BACKFILL gets the backfill settings; every other name gets the
        // interstitial settings.
        return adUnitName.equals("RV_BACKFILL")
                ? new AdUnitIt(2, adUnitName, 1, adUnitId,"w2e", "max_rv_backfill", 3, 1)
                : new AdUnitIt(1, adUnitName, 1, adUnitId,"interstitial", "max_vi", 1, 1);
    }

    public boolean isInterstitialAdUnit(String adUnitId) {
        // True exactly when the id has an entry in the id-to-name map.
        String name = Mediation.getInstance().getInterstitialAdModel().getNameForAdUnitId(adUnitId);

        return (name != null);
    }

    /**
     * Returns false when the unit or its ad object is missing, or when the unit is already loaded
     * and ready. Otherwise it returns the model's load result. Bookkeeping and price choice go
     * through runOnUiThread. Called on the UI thread, that block runs at once, so the price is set
     * before the load below. Called from another thread, the block is queued and may run after the
     * load starts.
     */
    public boolean load(String adUnitIdToLoad, boolean isExponentialRetry, String loadSource) {
        Log.d("DTC", "mediation log: max: multiple interstitials: calling to load interstitial " + adUnitIdToLoad);

        AdUnitIt adUnit;

        // An empty id stands for interstitial_0.
        if (adUnitIdToLoad.equals("")) {
            adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(getFirstInterstitialName());
        } else {
            adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitIdToLoad);
        }

        if (adUnit == null) {
            Log.d("DTC", "mediation log: max: multiple interstitials: interstitial adUnit is null for " + adUnitIdToLoad);

            return false;
        }

        // The ad object is looked up by the unit's id, so an empty id loads interstitial_0's
        // object.
        MaxInterstitialAd adObj = _maxMediationMultipleInterstitials.getAdObjForAdUnitId(adUnit.getAdUnitId());

        if (adObj == null) {
            _maxAds.sendAdTrackingWithAdUnitId(adUnit, "request_fail", "", "");

            Log.d("DTC", "mediation log: max: multiple interstitials: ad object is null, so not loading");

            return false;
        }

        // Both the record flag and the SDK's readiness must hold to skip. A unit marked loaded
        // whose object is not ready is requested again.
        if ((adUnit.getLoaded()) && (adObj.isReady())) {
            Log.d("DTC", "mediation log: max: multiple interstitials: interstitial is already loaded, so not loading");

            return false;
        }

        Mediation.getInstance().getMActivity().runOnUiThread( () -> {
            // Request time and in-progress flag are set here. onAdLoaded and onAdLoadFailed clear
            // the flag, and the de-init paths refuse to free a unit while it is set.
            adUnit.updateDataBeforeRequest(loadSource);
            adUnit.setAdRequestTime();
            adUnit.setLoadInProgress(true);

            Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);

            boolean isCpmCeilSet = false;
            boolean isCpmFloorSet = false;

            Log.d("DTC", "mediation log: max: multiple interstitials: load call for " + adObj.getAdUnitId() + " " + adUnitIdToLoad);

            // Prices apply only to interstitial-type units while caching is on; other units load
            // without a ceiling or floor.
            if ((isCachingMultipleInterstitialsOn()) && (adUnit.getPsAdType() == Mediation.PS_AD_TYPE_INTERSTITIAL)) {
                int adUnitsLoaded = getNumberOfLoadedAdUnits();

                Log.d("DTC", "mediation log: max: multiple interstitials: call to set price data: " + adUnitsLoaded + " " + _interstitialThreshold + " " + isExponentialRetry + " " + _cpmFloorValueToSet + " " + _cpmCeilValueToSet + " " + adUnit.getRetryAttempt());

                // A plain retry keeps the direction of the last price. If the unit has no real
                // ceiling (empty or "1000.0") but has a real floor (not empty and not "0.0"), the
                // floor is applied again. If it has a real ceiling, the ceiling is applied again.
                // With neither, nothing is set.
                if ((adUnit.getRetryAttempt() > 0) && (!isExponentialRetry)) {
                    if ((adUnit.getCpmCeil().isEmpty()) || (adUnit.getCpmCeil().equals("1000.0"))) {
                        if ((!adUnit.getCpmFloor().isEmpty()) && (!adUnit.getCpmFloor().equals("0.0"))) {
                            if (!_cpmFloorValueToSet.equals("")) {
                                _maxMediationMultipleInterstitials.setDynamicBidForAdView(Mediation.getInstance().getMActivity(), adObj,"",_cpmFloorValueToSet);

                                isCpmFloorSet = true;
                            }
                        }
                    } else {
                        if (!_cpmCeilValueToSet.equals("")) {
                            _maxMediationMultipleInterstitials.setDynamicBidForAdView(Mediation.getInstance().getMActivity(), adObj,_cpmCeilValueToSet,"");

                            isCpmCeilSet = true;
                        }
                    }
                } else {
                    // A first request, or an exponential retry, asks for the floor only when at
                    // least _interstitialThreshold units are loaded, the cooldown still has at
                    // least _timeTillNextInterstitial left, and the load is not an exponential
                    // retry. For example, with a threshold of 2, two loaded units and 120 left
                    // against 60, the floor is used. With one loaded unit the ceiling is used
                    // instead.
                    if ((adUnitsLoaded >= _interstitialThreshold) && (_coolDownTime - PSUtil.getCurrentTimestamp() >= _timeTillNextInterstitial) && (!isExponentialRetry)) {
                        if (!_cpmFloorValueToSet.equals("")) {
                            _maxMediationMultipleInterstitials.setDynamicBidForAdView(Mediation.getInstance().getMActivity(), adObj, "",_cpmFloorValueToSet);

                            isCpmFloorSet = true;
                        }
                    } else {
                        if (!_cpmCeilValueToSet.equals("")) {
                            _maxMediationMultipleInterstitials.setDynamicBidForAdView(Mediation.getInstance().getMActivity(), adObj, _cpmCeilValueToSet, "");

                            isCpmCeilSet = true;
                        }
                    }
                }
            }

            // Shared summary format used by several events: loaded count, then initialised count,
            // then whether the backfill is ready, joined by @.
            String customData = getNumberOfLoadedAdUnits() + "@" + getNumberOfAdUnitsInitialised() + "@" + isRvBackFillPlacementAvailable();

            // pcf_set is sent only when a ceiling or floor was actually applied on this request.
            if ((isCpmCeilSet) || (isCpmFloorSet)) {
                String cpmFloorCeil = adUnit.getCpmCeil() + "@" + adUnit.getCpmFloor() + "@" + adUnit.getRequestCount();
                String cpmData = getCPMDataForAllAdUnits();
                String extraData = adUnit.getAdUnitId() + "@" + adUnit.getName();

                _maxAds.sendAdTracking("multiple_interstitials", "pcf_set", customData, cpmFloorCeil, cpmData, extraData);
            }

            String cpmCeilSetData = _cpmCeilValueToSet + "@" + isCpmCeilSet + "@" + _cpmFloorValueToSet + "@" + isCpmFloorSet;
            String extraData = adUnit.getAdUnitId() + "@" + adUnit.getName() + "@" + getCPMDataForAllAdUnits();

            _maxAds.sendAdTracking("multiple_interstitials", "request", customData, adUnit.getRequestCount() + "", cpmCeilSetData, extraData);
        });

        return _maxMediationMultipleInterstitials.load(adObj, loadSource);
    }

    /**
     * A null unit is reported as unavailable without asking the model.
     */
    public boolean isAdUnitAvailable(AdUnit adUnit) {
        if (adUnit == null) {
            return false;
        }

        return _maxMediationMultipleInterstitials.isAdUnitAvailable(adUnit);
    }

    public boolean isRvBackFillPlacementAvailable() {
        // False when no RV_BACKFILL unit is registered; otherwise the model decides whether it is
        // available.
        AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName("RV_BACKFILL");
        boolean shown = false;

        if (adUnit != null) {
            shown = isAdUnitAvailable(adUnit);
        }

        return shown;
    }

    /**
     * Counts the non-null ad objects whose unit is not rewarded. It iterates a copy of the keys.
     * If an exception occurs, it is logged and the count so far is returned.
     */
    public int getNumberOfAdUnitsInitialised() {
        int adUnitsShown = 0;
        List<String> adObjEntries = new ArrayList<>(_maxMediationMultipleInterstitials.getAdUnitIdToAdObjMap().keySet());

        try {
            for (String adUnitId : adObjEntries) {
                MaxInterstitialAd maxInterstitialAdAdObj = _maxMediationMultipleInterstitials.getAdObjForAdUnitId(adUnitId);

                if (maxInterstitialAdAdObj == null) {
                    continue;
                }

                AdUnitIt adUnit = getAdUnitForAdUnitId(maxInterstitialAdAdObj.getAdUnitId());

                // RV backfill ad units are not counted
                if ((adUnit != null) && (adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED)) {
                    continue;
                }

                adUnitsShown += 1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            Analytics.logException(e);
        }

        return adUnitsShown;
    }

    /**
     * Counts units flagged as loaded in the name map, leaving out the rewarded type. The flag is
     * set in onAdLoaded only when the object reports ready.
     */
    public int getNumberOfLoadedAdUnits() {
        int adUnitsLoaded = 0;

        for (Map.Entry<String, AdUnitIt> entry : getAdUnitsMap().entrySet()) {
            AdUnitIt adUnit = entry.getValue();

            if ((adUnit != null) && (adUnit.getLoaded()) && (adUnit.getPsAdType() != Mediation.PS_AD_TYPE_REWARDED)) {
                adUnitsLoaded += 1;
            }
        }

        return adUnitsLoaded;
    }

    /**
     * Highest stored cpm among loaded, non-rewarded units, or 0 when none is loaded. cpm is
     * revenue times 1000, as set in onAdLoaded.
     */
    public double getMaxLoadedCpmForInterstitial() {
        double maxCpm = 0;

        for (Map.Entry<String, AdUnitIt> entry : getAdUnitsMap().entrySet()) {
            AdUnitIt adUnit = entry.getValue();

            if ((adUnit != null) && (adUnit.getLoaded()) && (adUnit.getPsAdType() != Mediation.PS_AD_TYPE_REWARDED)) {
                maxCpm = Double.max(maxCpm, adUnit.getCpm());
            }
        }

        return maxCpm;
    }

    public String getCPMDataForAllAdUnits() {
        StringBuilder cpms = new StringBuilder();

        for (Map.Entry<String, AdUnitIt> entry : getAdUnitsMap().entrySet()) {
            AdUnitIt adUnit = entry.getValue();

            if ((adUnit != null) && (adUnit.getLoaded())) {
                cpms.append(adUnit.getCpm()).append("@");
            }
        }

        if (cpms.length() > 0) {
            return cpms.substring(0, cpms.length() - 1);
        }

        return "";
    }

    public HashMap<String, AdUnitIt> getAdUnitsMap() {
        return Mediation.getInstance().getInterstitialAdModel().getNameToAdUnitMap(1);
    }

    public boolean getIsPlacementPlaying() {
        return _isPlacementPlaying;
    }

    public void setIsPlacementPlaying(boolean isPlacementPlaying) {
        _isPlacementPlaying = isPlacementPlaying;
    }

    public void setIsInterstitialShownAsRewardedVideo(boolean isInterstitialShownAsRewardedVideo) {
        _isInterstitialShownAsRewardedVideo = isInterstitialShownAsRewardedVideo;
    }

    public boolean isIsInterstitialShownAsRewardedVideo() {
        return _isInterstitialShownAsRewardedVideo;
    }
    public void setIsInterstitialShownAsAppOpen(boolean isInterstitialShownAsAppOpen) {
        MaxMediationInterstitialsController.isInterstitialShownAsAppOpen = isInterstitialShownAsAppOpen;
    }

    public boolean getIsInterstitialShownAsAppOpen() {
        return isInterstitialShownAsAppOpen;
    }

    public void setIsRvBackFillShownAsIT(boolean isRvBackFillShownAsIT) {
        _isRvBackfillShownAsIT = isRvBackFillShownAsIT;
    }

    public boolean getIsRvBackFillShownAsIT() {
        return _isRvBackfillShownAsIT;
    }

    public boolean getRvSwitch() {
        // Only the exact value 1 counts as on.
        return (_rvSwitch == 1);
    }

    public boolean getRvbSwitch() {
        return (_rvbSwitch == 1);
    }

    public AdUnitIt getAdUnitForAdUnitId(String adUnitId) {
        return Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitId);
    }

    public boolean getDestroySwitch() {
        return (_destroySwitch == 1);
    }

    /**
     * Looks the unit up by placement name, not by id. A unit that is not available is not shown;
     * instead view_error is sent with the device's online state.
     */
    public boolean showAd(String placementName) {
        AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(placementName);

        if (adUnit == null) {
            Log.d("DTC", "mediation log: max: multiple interstitials: " + placementName + ": ad unit is null");

            return false;
        }

        if (isAdUnitAvailable(adUnit)) {
            Log.d("DTC", "mediation log: max: multiple interstitials: " + placementName + ": is ready and is shown");

            return _maxMediationMultipleInterstitials.showAdForAdUnit(adUnit);
        } else {
            Log.d("DTC", "mediation log: max: multiple interstitials: " + placementName + ": is not ready and not shown");

            _maxAds.sendAdTrackingWithAdUnitId(adUnit, "view_error", "", "" + PSUtil.isOnline(), adUnit.getAdUnitId());

            return false;
        }
    }

    /**
     * MULTIPLE_INTERSTITIAL holds a JSON object encoded as a string, and "null" or an empty string
     * turns caching off. Indices are walked from 0 and the loop stops at the first missing key.
     * With interstitial_0 and interstitial_2 but no interstitial_1, only interstitial_0 is
     * handled. RV_BACKFILL is read from the outer object, not the nested one.
     */
    public void updateAdUnit(JSONObject jsonObject) {
        Log.d("DTC", "mediation log: max: multiple interstitials: updateAdUnits " + jsonObject);

        if (!jsonObject.has("MULTIPLE_INTERSTITIAL")) {
            return;
        }

        try {
            String multipleInterstitialsString = jsonObject.getString("MULTIPLE_INTERSTITIAL");

            if (multipleInterstitialsString.equals("null") || (multipleInterstitialsString.equals(""))) {
                Log.d("DTC", "mediation log: max: multiple interstitials: null config received: " + multipleInterstitialsString.equals("null") + " " + multipleInterstitialsString.equals(""));

                resetCachingMultipleInterstitialStatus();

                return;
            }

            JSONObject multipleInterstitialsJson = new JSONObject(multipleInterstitialsString);

            Log.d("DTC", "mediation log: max: multiple interstitials: updateAdUnits object: " + multipleInterstitialsJson);

            int adUnitsCountReceived = 0;

            while (true) {
                // Name for the current index, such as interstitial_3 when three names came before.
                String adUnitName = "INTERSTITIAL".toLowerCase().concat("_" + adUnitsCountReceived);
                AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(adUnitName);

                if (multipleInterstitialsJson.has(adUnitName)) {
                    String adUnitId = multipleInterstitialsJson.getString(adUnitName);

                    // A unit already known gets the new id and is loaded again. A changed id moves
                    // the unit's map entries to the new id, with a new ad object if it had one.
                    if (adUnit != null) {
                        if (!adUnitId.equals(adUnit.getAdUnitId())) {
                            MaxInterstitialAd oldAdObj = _maxMediationMultipleInterstitials.getAdObjForAdUnitId(adUnit.getAdUnitId());

                            // Entries are moved while the record still holds the old id, so the
                            // old id's entries are removed and the new id is mapped to the name.
                            _maxMediationMultipleInterstitials.removeAdUnitFromMaps(adUnit.getAdUnitId());
                            Mediation.getInstance().getInterstitialAdModel().updateAdUnitIdToNameMap(adUnitId, adUnitName);

                            // The old object is kept alive while its unit is on screen, though the
                            // map still switches to a new object below.
                            if (oldAdObj != null && !_placementNameInView.equals(adUnitName)) {
                                oldAdObj.destroy();
                            }

                            // A new object is made only when the old id had one, so a unit still
                            // waiting for the initializer stays waiting under its new id.
                            _maxMediationMultipleInterstitials.updateAdUnitIdToAdObjMap(adUnitId, (oldAdObj != null) ? createInterstitialAdObj(Mediation.getInstance().getMActivity(), adUnitId) : null);

                            adUnit.setCpm(0);
                            adUnit.setLoaded(false);
                        }

                        adUnit.setAdUnitId(adUnitId);

                        Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnitName, adUnit);

                        // Runs whether or not the id changed. load itself returns false when the
                        // unit is already loaded and ready.
                        load(adUnit.getAdUnitId(), false, "initial_request");
                    } else {
                        // Only interstitial_0 gets an ad object and, through initialiseAdUnit, the
                        // first initializer run 30 seconds later. Other new units wait as null
                        // entries.
                        boolean createAdObject = adUnitName.equals(getFirstInterstitialName());

                        initialiseAdUnit(Mediation.getInstance().getMActivity(), adUnitName, adUnitId, createAdObject, true);
                    }
                } else {
                    break;
                }

                adUnitsCountReceived += 1;
            }

            if (jsonObject.has("RV_BACKFILL")) {
                // The backfill gets an ad object every time the key is present, and it does not
                // start the initializer chain.
                initialiseAdUnit(Mediation.getInstance().getMActivity(), "RV_BACKFILL", jsonObject.getString("RV_BACKFILL"), true, false);
            }

            // Starts the periodic de-init check unless a repost is already pending.
            if (!_isDeInitCheckScheduled) {
                checkDeInitialiseAdUnit(Mediation.getInstance().getMActivity());
            }
        } catch (JSONException e) {
            e.printStackTrace();

            Analytics.logException(e);
        }
    }

    /**
     * Adds one pending unit per successful run, and each success posts the next run 30 seconds
     * later through initialiseAdUnit. The unit and memory threshold are captured now, before the
     * delay.
     */
    public void scheduleInterstitialAdUnitInitializer(Activity activity) {
        if(!isCachingMultipleInterstitialsOn()) {
            return;
        }

        // Delay in seconds is 0 on the first try, then min(160, 10·2^(n−1)) where n is the retry
        // count. This gives 0, 10, 20, 40, 80, 160, and then 160 on each later retry.
        long delay = (long) ((_initRetryCount == 0) ? 0 : TimeUnit.SECONDS.toMillis((long) Math.min(160, 10 * (Math.pow(2, (_initRetryCount - 1))))));
        // Available memory is read when the delayed block runs, so the memory check uses the
        // reading taken after the back-off wait.
        int memoryRequired = _memoryThreshold;

        AdUnitIt adUnit = getAdUnitWithNullAdObj();
        String customDataPrefix = _initRetryCount + "@" + delay + "@";

        Log.d("DTC", "mediation log: max: multiple interstitials: init logic: _maxInterstitialAdUnitsAllowed: " + _maxInterstitialAdUnitsAllowed + " " + _maxMediationMultipleInterstitials);

        // Stops with the chain marked complete when no slots remain or no unit is waiting for an
        // ad object.
        if ((_maxInterstitialAdUnitsAllowed <= 0) || (adUnit == null)) {
            Log.d("DTC", "mediation log: max: multiple interstitials: init logic: init completed for all adUnits");

            _isInitializationCompleted = true;

            String adUnitLoadedCount = _totalAdUnitsAllowedInSession + "@" + getNumberOfAdUnitsInitialised();

            _maxAds.sendAdTracking("multiple_interstitials", "ad_unit_init", adUnitLoadedCount, "completed", "", "");

            return;
        }

        // Incremented before posting, so the next low-memory retry waits twice as long.
        _initRetryCount += 1;

        new Handler().postDelayed(() -> {
            long availableMemory = DeviceInfo.getAvailableMemory(activity);
            String customData = customDataPrefix + availableMemory;

            Log.d("DTC", "mediation log: max: multiple interstitials: init logic: availableMemory: " + availableMemory + " " + memoryRequired);

            // Reports the initialised count this attempt would reach, one above the current count.
            String adUnitsLoadedInfo = _totalAdUnitsAllowedInSession + "@" + (getNumberOfAdUnitsInitialised() + 1);
            String adUnitsInfo = adUnit.getAdUnitId() + "@" + adUnit.getName();

            // A threshold of -1 skips the memory gate. Otherwise, available memory at or below the
            // threshold reschedules the attempt with the next, longer delay.
            if ((memoryRequired != -1) && (availableMemory <= memoryRequired)) {
                _maxAds.sendAdTracking("multiple_interstitials", "ad_unit_init", adUnitsLoadedInfo, "failed", customData, adUnitsInfo);

                scheduleInterstitialAdUnitInitializer(activity);
            } else {
                Log.d("DTC", "mediation log: max: multiple interstitials: init logic");

                // Passing true for both flags creates and loads the object and also posts the next
                // run of this method.
                initialiseAdUnit(activity, adUnit.getName(), adUnit.getAdUnitId(), true, true);

                _maxAds.sendAdTracking("multiple_interstitials", "ad_unit_init", adUnitsLoadedInfo, "success", customData, adUnitsInfo);
                _maxAds.sendCustomAdUnitInitTracking("interstitial_init");

                // One slot is used up and the back-off restarts from zero for the next unit.
                _maxInterstitialAdUnitsAllowed -= 1;
                _initRetryCount = 0; // Reset
            }
        }, delay);
    }

    /**
     * At most one unit is freed per run. Each run that reaches the end reposts itself after
     * _intervalDeInit seconds.
     */
    public void checkDeInitialiseAdUnit(Activity activity)
    {
        // Cleared first, so any early return below leaves the chain stopped, and the next
        // updateAdUnit can start a new one.
        _isDeInitCheckScheduled = false;
        // Freeing runs only while the custom ad unit setting is off for the user. When it is on,
        // the check returns without reposting.
        boolean shouldDeInitAdUnits = !_maxAds.getCustomAdUnitInitInstance().getCustomAdUnitEnabledForUser();

        if (!shouldDeInitAdUnits) {
            return;
        }

        int memoryRequired = _memoryDeInit;

        // A threshold of -1, or no check interval from Dart, returns before reposting, so the
        // periodic check stops for good rather than reposting itself with no delay.
        if (memoryRequired == -1 || _intervalDeInit <= 0) {
            return;
        }

        long availableMemory = DeviceInfo.getAvailableMemory(activity);

        Log.d("DTC", "mediation log: max: multiple interstitials: de-init logic: checkDeInitialiseAdUnit " + availableMemory);

        // Under memory pressure at most one unit is freed per check: the highest-named one that
        // has an ad object. interstitial_0, a unit still loading, the unit on screen and the RV
        // backfill are never freed here.
        if (availableMemory < memoryRequired) {
            // Takes the unit with an ad object whose name sorts highest as a string.
            AdUnitIt adUnit = getLastInitializedPlacementName();

            if (adUnit != null) {
                boolean deInitialiseAdObject = !adUnit.getName().equals(getFirstInterstitialName()) && (!adUnit.getLoadInProgress()) && (!_placementNameInView.equals(adUnit.getName()));

                if (deInitialiseAdObject) {
                    // The record is reset before the object is destroyed, so the unit stops
                    // counting as loaded.
                    adUnit.setCpm(0);
                    adUnit.setLoaded(false);
                    adUnit.setLoadInProgress(false);

                    Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);

                    MaxInterstitialAd adObj = _maxMediationMultipleInterstitials.getAdObjForAdUnitId(adUnit.getAdUnitId());

                    if (adObj != null) {
                        Log.d("DTC", "mediation log: max: multiple interstitials: de-init logic: destroying ad unit: " + adUnit.getJSONObject().toString());

                        adObj.destroy();

                        // A null entry, rather than removal, leaves the unit waiting, so the
                        // initializer can give it a new object later.
                        _maxMediationMultipleInterstitials.updateAdUnitIdToAdObjMap(adUnit.getAdUnitId(), null);

                        String adUnitLoadedCount = _totalAdUnitsAllowedInSession + "@" + getNumberOfAdUnitsInitialised();
                        String adUnitsInfo = adUnit.getCpm() + "@" + adUnit.getCpmFloor() + "@" + adUnit.getRequestCount();
                        String adUnitsId = adUnit.getAdUnitId() + "@" + adUnit.getName();
                        String customData = availableMemory + "@" + memoryRequired;

                        _maxAds.sendAdTracking("multiple_interstitials", "ad_unit_de_init", adUnitLoadedCount, adUnitsInfo, adUnitsId, customData);

                        // The freed unit gives back one slot to the initializer.
                        _maxInterstitialAdUnitsAllowed += 1;

                        // Restarts the initializer only if it had finished. If it is still
                        // running, it will reach this unit on its own.
                        if (_isInitializationCompleted) {
                            _isInitializationCompleted = false;

                            scheduleInterstitialAdUnitInitializer(activity);
                        }
                    }
                }
            }
        }

        // Seconds to milliseconds: an interval of 30 reposts after 30000 ms.
        long interval = TimeUnit.SECONDS.toMillis(_intervalDeInit);

        _isDeInitCheckScheduled = true;

        new Handler().postDelayed(() -> checkDeInitialiseAdUnit(activity), interval);
    }

    /**
     * Names are sorted as strings in reverse, so interstitial_9 comes before interstitial_10.
     * Returns the first non-rewarded unit that has an ad object, or the lookup for an empty id
     * when none does.
     */
    public AdUnitIt getLastInitializedPlacementName() {
        List<String> adUnitsList = new ArrayList<>(getAdUnitsMap().keySet());
        String adUnitId = "";

        Collections.sort(adUnitsList, Collections.reverseOrder());

        for (String adUnitName : adUnitsList) {
            AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(adUnitName);

            if ((adUnit != null) && (adUnit.getPsAdType() != Mediation.PS_AD_TYPE_REWARDED)) {
                MaxInterstitialAd adObj = _maxMediationMultipleInterstitials.getAdObjForAdUnitId(adUnit.getAdUnitId());

                if (adObj != null) {
                    adUnitId = adUnit.getAdUnitId();
                    break;
                }
            }
        }

        return Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitId);
    }

    /**
     * Joins the names of non-rewarded units that have an ad object, in map order. Only the final
     * character is trimmed, so the separator is expected to be a single character.
     */
    public String getInitializedPlacementNames(String separator) {
        StringBuilder names = new StringBuilder();

        for (Map.Entry<String, AdUnitIt> entry : getAdUnitsMap().entrySet()) {
            AdUnitIt adUnit = entry.getValue();

            if (adUnit != null) {
                if (adUnit.getPsAdType() != Mediation.PS_AD_TYPE_REWARDED) {
                    MaxInterstitialAd adObj = _maxMediationMultipleInterstitials.getAdObjForAdUnitId(adUnit.getAdUnitId());

                    if (adObj != null) {
                        names.append(entry.getKey()).append(separator);
                    }
                }
            }
        }

        String adUnitsInitializedPlacements = (new StringBuilder()).toString();

        if (!names.toString().equals("")) {
            adUnitsInitializedPlacements = names.substring(0, names.length() - 1);
        }

        return adUnitsInitializedPlacements;
    }

    /**
     * Refuses interstitial_0, the unit on screen, a unit still loading, and a unit with no entry
     * in the ad object map. Unlike checkDeInitialiseAdUnit, it calls removeAdUnitFromMaps instead
     * of storing a null entry. Returns true only when an object existed and was destroyed;
     * exceptions are logged and give false.
     */
    public boolean deInitAdUnit(AdUnit adUnit) {
        if ((adUnit == null) || (adUnit.getName().equals(getFirstInterstitialName())) || (_placementNameInView.equals(adUnit.getName())) || (adUnit.getLoadInProgress())) {
            Log.d("DTC", "mediation log: max: cait: unable to destroy interstitial adUnit - either loading or showing");

            return false;
        }

        try {
            if (!_maxMediationMultipleInterstitials.getAdUnitIdToAdObjMap().containsKey(adUnit.getAdUnitId())) {
                return false;
            }

            MaxInterstitialAd adObj = (MaxInterstitialAd) _maxMediationMultipleInterstitials.getAdUnitIdToAdObjMap().get(adUnit.getAdUnitId());

            if (adObj != null) {
                adObj.destroy();

                _maxMediationMultipleInterstitials.removeAdUnitFromMaps(adUnit.getAdUnitId());

                Log.d("DTC", "mediation log: max: cait: destroyed interstitial adUnit successfully " + adUnit.getName());

                return true;
            } else {
                Log.d("DTC", "mediation log: max: cait: unable to destroy interstitial adUnit - ad object not created " + adUnit.getName());
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return false;
    }

    /**
     * Only when caching and the destroy switch are both on, this replaces interstitial_0's ad
     * object with a fresh one and loads it with the IT_RELOAD source. It is skipped while a load
     * is in progress or when no object exists yet.
     */
    public void reLoadInterstitialAd() {
        if ((isCachingMultipleInterstitialsOn()) && (getDestroySwitch())) {
            String firstInterstitialName = getFirstInterstitialName();
            AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(firstInterstitialName);

            if (adUnit == null) {
                Log.d("DTC", "mediation log: max: multiple interstitials: reLoadInterstitialAd: adUnit is null");

                return;
            }

            if (adUnit.getLoadInProgress()) {
                Log.d("DTC", "mediation log: max: multiple interstitials: load in progress");

                return;
            }

            MaxInterstitialAd adObj = _maxMediationMultipleInterstitials.getAdObjForAdUnitId(adUnit.getAdUnitId());

            if (adObj != null) {
                // Reset before destroying, so the old ad no longer counts as loaded.
                adUnit.setCpm(0);
                adUnit.setLoaded(false);

                Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);

                adObj.destroy();

                adObj = createInterstitialAdObj(Mediation.getInstance().getMActivity(), adUnit.getAdUnitId());

                _maxMediationMultipleInterstitials.updateAdUnitIdToAdObjMap(adUnit.getAdUnitId(), adObj);

                load(adUnit.getAdUnitId(), false, "IT_RELOAD");
            }
        }
    }

    //endregion

    //region interstitial listeners
    // The decision maker sets the app-open flag, counts the view and takes the volume sample.
    public void onAdDisplayed(MaxAd maxAd) {
        // Marks a placement as playing even when no record matches the id.
        Log.d("DTC", "mediation log: max: multiple interstitials: " + maxAd.getPlacement() + ": onAdDisplayed, network " + maxAd.getNetworkName());

        setIsPlacementPlaying(true);

        AdUnit adUnit = _maxAds.getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null) {
            return;
        }

        // View tracking uses the VIDEO_1 and VIDEO_2 cpms, taken as 0 when those units are
        // missing.
        String adTrackingV3 = getNumberOfLoadedAdUnits() + "@" + getNumberOfAdUnitsInitialised() + "@" + isRvBackFillPlacementAvailable();
        AdUnit video1AdUnit = _maxAds.getAdUnitForAdUnitName("VIDEO_1");
        AdUnit video2AdUnit = _maxAds.getAdUnitForAdUnitName("VIDEO_2");

        double cpm1 = ((video1AdUnit != null) ? video1AdUnit.getCpm() : 0);
        double cpm2 = ((video2AdUnit != null) ? video2AdUnit.getCpm() : 0);

        String cpmRevenueV1 = cpm1 + "@" + cpm2 + "@" + adUnit.getViewCount();
        String cpmRevenueV2 = "" + maxAd.getRevenue();
        String cpmRevenueV3 = adUnit.getAdUnitId() + "@" + adUnit.getName() + "@" + getCPMDataForAllAdUnits();

        _maxAds.sendAdTracking("multiple_interstitials", "view_cpm", adTrackingV3, cpmRevenueV1, cpmRevenueV2, cpmRevenueV3);

        // From here until onAdHidden, updateAdUnit and the de-init paths will not destroy this
        // unit's object.
        _placementNameInView = adUnit.getName();

        // View sampling happens only while the memory tracking view switch is on. The counter
        // below still goes up when the switch is off.
        if (Mediation.getInstance().getMemoryTrackingViewSwitch()) {
            if ((_memoryTrackingViewCount == -1) || (_memoryTrackingViewCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate())) {
                _maxAds.trackMemoryForUser(adUnit, "view");

                _memoryTrackingViewCount = 0;
            }
        }

        _memoryTrackingViewCount += 1;
    }

    // The decision maker tells the game of the dismissal and takes the volume sample.
    public void onAdHidden(MaxAd maxAd) {
        Log.d("DTC", "mediation log: max: multiple interstitials: " + maxAd.getPlacement() + ": onAdHidden");

        AdUnit adUnit = _maxAds.getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null) {
            return;
        }

        // Clearing the on-screen name lets this unit be freed again.
        _placementNameInView = "";

        // Close sampling has no switch, unlike view sampling.
        if ((_memoryTrackingCloseCount == -1) || (_memoryTrackingCloseCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate())) {
            _maxAds.trackMemoryForUser(adUnit, "close");

            _memoryTrackingCloseCount = 0;
        }

        _memoryTrackingCloseCount += 1;

        // Closing any unit other than interstitial_0 triggers reLoadInterstitialAd, which acts
        // only when caching and the destroy switch are on.
        if (!adUnit.getName().equals(getFirstInterstitialName())) {
            reLoadInterstitialAd();
        }

        _maxAds.getBids(adUnit.getName());
    }

    /**
     * Each failure posts a retry load for the same id, so retries go on until a load succeeds.
     */
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitId);

        if (adUnit == null) {
            Log.d("DTC", "mediation log: max: multiple interstitials: onAdLoadFailed: adUnit is null " + adUnitId);

            return;
        }

        // Cleared so the de-init paths may free the unit again and the retry's load is not
        // blocked.
        adUnit.setLoadInProgress(false);
        // The decision maker counts the attempt before this runs, so the first failure counts as
        // attempt 1.

        Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);

        Log.d("DTC", "mediation log: max: multiple interstitials: " + adUnit.getName() + ": interstitial failed to load: " + error);

        Mediation.getInstance().updateAdUnitLoadStatus(false, adUnit);

        long delayMillis;
        // Retries up to _reloadCap have no delay; later ones wait 2^(attempt − cap) seconds, at
        // most 64. With a cap of 2, attempts 1 and 2 retry at once, attempt 3 waits 2 s, attempt 4
        // waits 4 s, and attempt 8 or more waits 64 s. Rewarded units always take this path: with
        // attempt 1 and cap 2 the exponent is −1, and 0.5 seconds becomes 0 ms.
        boolean isExponentialDelayRetry = adUnit.getRetryAttempt() > _reloadCap || adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED; // We are now retrying with exponential delay

        if (isExponentialDelayRetry)  {
            delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt() - _reloadCap)));
        } else {
            delayMillis = 0;
        }

        Log.d("DTC", "mediation log: max: multiple interstitials: " + adUnit.getName() + ": load failure, retry after: " + delayMillis + " " + adUnit.getRetryAttempt());

        String adTrackingV2 = adUnit.getAdUnitId() + "@";

        if (error.getWaterfall() != null) {
            adTrackingV2 += error.getWaterfall().getName();
        }

        String adTrackingName = "ad_tracking_max-" + adUnit.getTrackP() + "-load_fail";

        // The error text is cut to at most 50 characters for this event; the counter below gets
        // the full text.
        _maxAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail", adUnit.getAdTimeToLoad() + "", error.toString().substring(0, Math.min(50, error.toString().length())), adTrackingV2);
        Track.trackCounter("exception", "", error.toString(), adTrackingName, "", "", "", "", "");

        sendLoadFailTracking(adUnit, isExponentialDelayRetry);

        // The flag is passed on to load, where an exponential retry always takes the ceiling
        // branch.
        boolean finalIsExponentialDelayRetry = isExponentialDelayRetry;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String adTrackingV2 = adUnit.getAdUnitId() + "@";

                if (error.getWaterfall() != null) {
                    adTrackingV2 += error.getWaterfall().getName();
                }

                _maxAds.sendAdTrackingWithAdUnitId(adUnit, "retry", adUnit.getRetryAttempt() + "", "", adTrackingV2);

                // retry_request is the load source recorded on the unit for this attempt.
                load(adUnit.getAdUnitId(), finalIsExponentialDelayRetry, "retry_request");
            }
        }, delayMillis);
    }

    /**
     * Records the load and tracks it, but marks the unit loaded only when the SDK object reports
     * ready.
     */
    public void onAdLoaded(MaxAd maxAd) {
        if (maxAd == null) {
            return;
        }

        // Formatted with Locale.US so that parseDouble gets a dot as the decimal separator.
        Log.d("DTC", "mediation log: max: multiple interstitials: onAdLoaded: id " + maxAd.getAdUnitId() + ", network " + maxAd.getNetworkName() + " revenue " + Double.parseDouble(new Formatter(Locale.US).format("%.6f", (maxAd.getRevenue() * 1000)).toString()));

        AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(maxAd.getAdUnitId());

        if (adUnit == null) {
            Log.d("DTC", "mediation log: max: multiple interstitials: onAdLoaded: adUnit is null " + maxAd.getAdUnitId());

            return;
        }

        // Load sampling has no switch and runs before the ad object is checked.
        if ((_memoryTrackingLoadCount == -1) || (_memoryTrackingLoadCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate())) {
            _maxAds.trackMemoryForUser(adUnit, "load");

            _memoryTrackingLoadCount = 0;
        }

        _memoryTrackingLoadCount += 1;
        adUnit.setLoadInProgress(false);

        MaxInterstitialAd adObj = _maxMediationMultipleInterstitials.getAdObjForAdUnitId(adUnit.getAdUnitId());

        // Without an ad object nothing more is recorded, though the in-progress flag is already
        // cleared.
        if (adObj == null) {
            return;
        }

        String loadResult;

        boolean isInterstitialAdReady = adObj.isReady();

        if (isInterstitialAdReady) {
            loadResult = "load";

            // Revenue is stored per thousand: a revenue of 0.0025 gives a cpm of 2.5.
            adUnit.setCpm(maxAd.getRevenue() * 1000);
            adUnit.setLoaded(true);

            Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
        }
        else {
            // The callback arrived but the object is not ready, so the unit stays unloaded and the
            // load is tracked as load_s_fail.
            loadResult = "load_s_fail";

            Log.d("DTC", "mediation log: max: multiple interstitials: " + adUnit.getName() + ": is loaded: fail" + maxAd.getNetworkName() + " - " + adUnit.getAdUnitId());
        }

        Mediation.getInstance().updateAdUnitLoadStatus(isInterstitialAdReady, adUnit);

        String adTrackingV2 = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@";

        if (maxAd.getWaterfall() != null) {
            adTrackingV2 += maxAd.getWaterfall().getName();
        }

        String adTrackingCpm = adUnit.getAdTimeToLoad() + "@" + adUnit.getTimeFromLastLoad() + "@" + adUnit.getRequestCount();
        String adTrackingV1 = maxAd.getNetworkName() + "@";

        try {
            Formatter formatter = new Formatter();
            String revenueString = formatter.format("%.6f", (maxAd.getRevenue())).toString();

            adTrackingV1 += revenueString;

            formatter.close();
        } catch (Exception e) {
            Analytics.logException(e);
        }

        _maxAds.sendAdTrackingWithAdUnitId(adUnit, loadResult, adTrackingCpm, adTrackingV1, adTrackingV2);
        _maxAds.sendAdTrackingWithAdUnitId(adUnit, "load_status", "", adUnit.getName(), adTrackingV2);

        String customData = getNumberOfLoadedAdUnits() + "@" + getNumberOfAdUnitsInitialised() + "@" + isRvBackFillPlacementAvailable();
        // The second value is the time since the last view, computed from the record's load and
        // view times.
        String cpmRevenueV2V1 = adUnit.getAdLoadTime() + "@" + (adUnit.getAdLoadTime() - adUnit.getLastViewTime()) + "@" + adUnit.getRetryAttempt() + "@" +  adUnit.getRequestCount();
        // The true/false parts mark a real bound: a ceiling of "1000.0" or a floor of "0.0" is
        // treated as unset.
        String cpmRevenueV2V2 = adUnit.getCpm() + "@" + adUnit.getCpmCeil() + "@" + !(adUnit.getCpmCeil().equals("1000.0")) + "@" + adUnit.getCpmFloor() + "@" + !(adUnit.getCpmFloor().equals("0.0"));
        String cpmRevenueV2V3 = adUnit.getAdUnitId() + "@" + adUnit.getName() + "@" + getCPMDataForAllAdUnits();

        _maxAds.sendAdTracking("multiple_interstitials", "load", customData, cpmRevenueV2V1, cpmRevenueV2V2, cpmRevenueV2V3);

        // The tracking above still reads the previous load time. The decision maker updates it, and
        // clears the retry count so the next load is not treated as a retry when the price is
        // chosen, only after this has been sent.
        Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
    }

    /**
     * Only logged; clicks reach no tracking here.
     */
    public void onAdClicked(MaxAd maxAd) {
        Log.d("DTC", "mediation log: max: multiple interstitials: " + maxAd.getPlacement() + ": onAdClicked");
    }

    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // Only logged here; nothing else happens in this method.
        Log.d("DTC", "mediation log: max: multiple interstitials: " + maxAd.getPlacement() + ": onAdDisplayFailed");

        // The decision maker runs the interstitial view-fail retry.
    }

    /**
     * Sends two events, load_fail and retry, both with the same summary of loaded and initialised
     * units.
     */
    private void sendLoadFailTracking(AdUnitIt adUnit, boolean retryWithDelay) {
        // Load fail tracking
        String customData = getNumberOfLoadedAdUnits() + "@" + getNumberOfAdUnitsInitialised() + "@" + isRvBackFillPlacementAvailable();
        // First part: time from the request to this failure, in the timestamp units of
        // MediationUtil.
        String cpmRevenueV2V1 = (MediationUtil.getCurrentTimestamp() - adUnit.getAdRequestTime()) + "@" + adUnit.getRetryAttempt() + "@" +  adUnit.getRequestCount();
        String cpmRevenueV2V2 = adUnit.getCpmCeil() + "@" + !(adUnit.getCpmCeil().equals("1000.0")) + "@" + adUnit.getCpmFloor() + "@" + !(adUnit.getCpmFloor().equals("0.0"));
        String cpmRevenueV2V3 = adUnit.getAdUnitId() + "@" + adUnit.getName() + "@" + getCPMDataForAllAdUnits();

        _maxAds.sendAdTracking("multiple_interstitials", "load_fail", customData, cpmRevenueV2V1, cpmRevenueV2V2, cpmRevenueV2V3);

        // retry tracking
        String retryCustomData = _reloadCap + "@" + adUnit.getRetryAttempt() + "@" + adUnit.getAdRequestTime() + "@" + adUnit.getRetryAttempt();
        // The second part is true when the retry is immediate, that is, when no exponential delay
        // applies.
        String cpmData = _cpmCeilValueToSet + "@" + !retryWithDelay;

        _maxAds.sendAdTracking("multiple_interstitials", "retry", customData, retryCustomData, cpmData, cpmRevenueV2V3);
    }
    //endregion
}
