/*
 * Runs a set of AppLovin MAX app-open ad units named app_open_0, app_open_1 and so on, kept in the
 * shared app-open model that Mediation holds. The unit ids come from the MULTIPLE_APPOPEN config
 * stored by updateAdUnit and read once by init. Only app_open_0 gets a MaxAppOpenAd at once; the
 * other units start as placeholders that scheduleAppOpenAdUnitInitializer turns into live ad
 * objects one at a time, limited by an allowance and by available memory. Each load may set a CPM
 * floor built from a historic average passed in from Flutter and the best loaded CPM. The onAd*
 * handlers update load state, retry failed loads with backoff and reload units after an ad is
 * hidden.
 */
package in.mellavo.admon.src.admonNetwork.max.model.appOpen.multipleAdUnit;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;

import in.mellavo.admon.model.adTypeModel.AppOpenAdModel;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitAo;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.features.appOpen.caching.AppOpenAdUnitCaching;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MaxMediationAppOpenController {

  /**
   * Shared instance, created on the first call to getMaxMediationAppOpenControllerInstance; the
   * MaxAds passed on later calls is ignored.
   */
  private static MaxMediationAppOpenController _maxMediationAppOpenController = null;
  private final MaxMediationAppOpenModel _maxMediationMultipleAppOpen;
  private final MaxAds _maxAds;
  /**
   * Set at the end of init, including after a JSONException, so later init calls return at once.
   * It stays false when the config is missing or invalid, so a later init call with a new config
   * still runs.
   */
  private boolean isInitDone = false;

  /**
   * How many more units the deferred initializer may still create. init sets it to the caching
   * runtime's maxAdUnitsAllowed minus one, because app_open_0 is created directly; for example 3
   * allowed gives 2. Each successful deferred initialisation lowers it by one.
   */
  int _maxAppOpenAdUnitsAllowed = 0;

  /**
   * Config object stored by updateAdUnit; init only reads its MULTIPLE_APPOPEN entry.
   */
  JSONObject adUnitIdObj = null;

  /**
   * True from onAdDisplayed until onAdHidden.
   */
  private boolean _isAdPlaying = false;

  /**
   * Number of scheduling rounds since the last successful deferred initialisation. It drives the
   * backoff delay in scheduleAppOpenAdUnitInitializer and goes back to 0 after each success.
   */
  private int _initRetryCount = 0;

  /**
   * Historic average CPM set through setCachingMultipleAppOpenDynamicBid. load multiplies it by
   * cpmFloorMultiplier1 for the first floor candidate and records it on every request.
   */
  private double historicAvgValue = 0;

  private MaxMediationAppOpenController(MaxAds maxAds) {
    _maxMediationMultipleAppOpen = MaxMediationAppOpenModel.getMaxMediationMultipleAppOpenInstance(maxAds);
    _maxAds = maxAds;
  }

  public static MaxMediationAppOpenController getMaxMediationAppOpenControllerInstance(
      MaxAds maxAds) {
    if (_maxMediationAppOpenController == null) {
      _maxMediationAppOpenController = new MaxMediationAppOpenController(maxAds);
    }
    return _maxMediationAppOpenController;
  }


  /**
   * Builds a new ad object for one unit id and sets MaxAds as its revenue, event and review
   * listener, so callbacks from every unit reach that one object. The caller must store the result
   * in the id-to-ad-object map, because load and the other methods find ad objects only there.
   */
  public MaxAppOpenAd createAppOpenAdObj(Activity activity, String adUnitId) {
    MaxAppOpenAd maxAppOpenAd = new MaxAppOpenAd(adUnitId, activity);

    Log.i("DTC",
        "mediation log: max: multiple appOpen: init logic: ad object is created: " + adUnitId);

    maxAppOpenAd.setRevenueListener(_maxAds);
    maxAppOpenAd.setListener(_maxAds);
    maxAppOpenAd.setAdReviewListener(_maxAds);

    return maxAppOpenAd;
  }

  /**
   * Builds the model record for an app-open unit. Only the name and the id change from unit to
   * unit; every other argument is fixed.
   */
  public AdUnitAo createAppOpenAdUnit(String appOpenAdUniName, String appOpenAdUnitId) {
    return new AdUnitAo(6, appOpenAdUniName, 4,
        appOpenAdUnitId, "app_open", "max_app_open", 4, 1);
  }

  public String getAllAppOpenAvailableCpm() {

    Map<String, AdUnitAo> map = Mediation.getInstance().getAppOpenAdModel().getNameToAdUnitMap(1);
    Map<String, AdUnitAo> treeMap = new TreeMap<String, AdUnitAo>(map);
    List<String> cpmList = new ArrayList<String>();

    for (Map.Entry<String, AdUnitAo> entry : treeMap.entrySet()) {
      AdUnit adUnit = entry.getValue();
      if (adUnit != null && adUnit.getLoaded()) {
        cpmList.add(String.valueOf(adUnit.getCpm()));
      }
    }
    return String.join("@", cpmList);
  }

  /**
   * Lists every non-null unit name in string order, whether or not it is loaded, joined with "@".
   * The result is an empty string when the map has no such entries.
   */
  public String getDefaultAppOpenAdUnitNames() {

    Map<String, AdUnitAo> map = Mediation.getInstance().getAppOpenAdModel().getNameToAdUnitMap(1);
    Map<String, AdUnitAo> treeMap = new TreeMap<String, AdUnitAo>(map);

    StringBuilder adUnitNames = new StringBuilder();

    for (Map.Entry<String, AdUnitAo> entry : treeMap.entrySet()) {
      AdUnit adUnit = entry.getValue();
      if (adUnit != null) {
        String adUnitName = entry.getKey();
        adUnitNames.append(adUnitName);
        adUnitNames.append("@");
      }
    }

    // Removes the one trailing "@" left by the loop, so "app_open_0@app_open_1@" becomes
    // "app_open_0@app_open_1".
    if (!adUnitNames.toString().isEmpty()) {
      adUnitNames = new StringBuilder(adUnitNames.substring(0, adUnitNames.length() - 1));
    }

    return adUnitNames.toString();
  }

  /**
   * Builds the name "app_open_0". init gives this unit its ad object at once, load uses it when
   * given an empty id, and onAdHidden treats it differently from the others.
   */
  public String getFirstAppOpenName() {
    return "APP_OPEN".toLowerCase() + "_0";
  }

  /**
   * Names only the units whose id already has an ad object, leaving out null placeholders. Names
   * follow the map's own iteration order, because nothing here sorts them.
   */
  public String getInitializedAdUnitNames(String delimiter) {

    Map<String, AdUnitAo> map = Mediation.getInstance().getAppOpenAdModel().getNameToAdUnitMap(1);
    StringBuilder adUnitNames = new StringBuilder();

    for (Map.Entry<String, AdUnitAo> entry : map.entrySet()) {
      AdUnitAo adUnitAo = entry.getValue();
      if (adUnitAo != null && _maxMediationMultipleAppOpen.getAdObjForAdUnitId(adUnitAo.getAdUnitId()) != null) {
        String adUnitName = entry.getKey();
        adUnitNames.append(adUnitName);
        adUnitNames.append(delimiter);
      }
    }

    // Removes the last character, which is the final delimiter appended in the loop.
    if (!adUnitNames.toString().isEmpty()) {
      adUnitNames = new StringBuilder(adUnitNames.substring(0, adUnitNames.length() - 1));
    }

    Log.d("DTC", "mediation log: max: multiple appOpen: getInitializedAdUnitNames: " + adUnitNames);
    return adUnitNames.toString();
  }

  public boolean getIsAdPlaying() {
    return _isAdPlaying;
  }

  /**
   * Counts ad objects that are present and whose own ad unit id still resolves to a unit in the
   * model, so null placeholders and ids missing from the model are skipped. If an exception is
   * thrown it is logged and the count reached so far is returned.
   */
  public int getNumberOfAdUnitsInitialised() {

    List<String> list = new ArrayList<>(
            _maxMediationMultipleAppOpen.getAdUnitIdToAdObjMap().keySet());

    int count = 0;
    try {
      AppOpenAdModel appOpenAdModel = Mediation
              .getInstance()
              .getAppOpenAdModel();
      for (String adUnitId : list) {
        MaxAppOpenAd appOpenAd = _maxMediationMultipleAppOpen.getAdObjForAdUnitId(
                adUnitId);
        if (appOpenAd == null) {
          continue;
        }
        String adUnitId2 = appOpenAd.getAdUnitId();
        AdUnitAo adUnit = appOpenAdModel.getAdUnitForAdUnitId(adUnitId2);
        if (adUnit == null) {
          continue;
        }
        count++;
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }

    return count;
  }

  /**
   * Counts units whose loaded flag is set. load uses this count to drop the CPM floor and report
   * tracking, and onAdLoaded reports it too.
   */
  public int getNumberOfLoadedAdUnits() {

    Map<String, AdUnitAo> map = Mediation.getInstance().getAppOpenAdModel().getNameToAdUnitMap(1);
    int count = 0;

    for (Map.Entry<String, AdUnitAo> entry : map.entrySet()) {
      AdUnitAo adUnit = entry.getValue();
      if (adUnit != null && adUnit.getLoaded()) {
        count++;
      }
    }
    return count;
  }


  /**
   * updates app open ad unit id
   *
   * @param adUnitObj : ad unit object
   */
  public void updateAdUnit(JSONObject adUnitObj) {
    // A null argument keeps the config that was stored before.
    if (adUnitObj == null) {
      return;
    }
    this.adUnitIdObj = adUnitObj;
  }


  public void init() {

    // Runs only once, and only after updateAdUnit has stored a config that has the
    // MULTIPLE_APPOPEN key.
    if (adUnitIdObj == null || !adUnitIdObj.has(
        "MULTIPLE_APPOPEN")
        || isInitDone) {
      return;
    }

    Track.trackCounter("ad_tracking_max",
        "app_open_init", MediationConstants.AD_MEDIATION_MAX, "", "",
        "", "", "", "");

    try {

      Log.d("DTC", "mediation log: max: multiple appOpen: init adUnits " + adUnitIdObj.getString(
          "MULTIPLE_APPOPEN"));

      String mediationConfigMultipleAppOpen = adUnitIdObj.getString(
          "MULTIPLE_APPOPEN");

      boolean isMediationConfigMultipleAppOpenValid = MediationUtil.isStringValid(
          mediationConfigMultipleAppOpen);
      // An invalid config turns off the caching feature's eligibility, which is the flag
      // isCachingMultipleAppOpenOn returns, and leaves isInitDone false.
      if (!isMediationConfigMultipleAppOpenValid) {
        Log.d("DTC",
            "mediation log: max: multiple appOpen: null config received: " + mediationConfigMultipleAppOpen.isEmpty() + " " + mediationConfigMultipleAppOpen.equals(
                "null"));
        _maxAds.getMaxFeatureControllerInstance().getAppOpenCachingInstance().setFeatureEligibility(
            false);
        return;
      }

      _maxAppOpenAdUnitsAllowed =
              _maxAds.getMaxFeatureControllerInstance().getAppOpenCachingInstance()
                      .getAppOpenCachingRuntime().maxAdUnitsAllowed - 1;

      // The MULTIPLE_APPOPEN value is itself a JSON string that maps unit names to ids, for
      // example {"app_open_0":"id0","app_open_1":"id1"}.
      JSONObject appOpenMultipleAdUnitObj = new JSONObject(mediationConfigMultipleAppOpen);

      // The removal runs before the loop, so the getAdUnitForName lookups below see the model as
      // it is after the removal.
      Mediation
              .getInstance()
              .getAppOpenAdModel()
              .removeAdUnitData("APP_OPEN");

      Log.d("DTC",
          "mediation log: max: multiple appOpen: updateAdUnits object: " + appOpenMultipleAdUnitObj);

      // Checks indexes 0, 1, 2 and so on, and stops at the first name the config lacks. A gap ends
      // the scan: with only app_open_0 and app_open_2 present, app_open_2 is never read.
      for (int i = 0; ; i++) {

        String appOpenAdUnitName = "APP_OPEN".toLowerCase() + "_" + i;
        AdUnitAo adUnitAo = Mediation.getInstance().getAppOpenAdModel().getAdUnitForName(appOpenAdUnitName);

        if (appOpenMultipleAdUnitObj.has(appOpenAdUnitName)) {

          String adUnitId = appOpenMultipleAdUnitObj.getString(appOpenAdUnitName);

          // A unit that already exists keeps its record and gets the new id. No ad object is
          // created here, so the load call below goes ahead only if the model can find the unit by
          // this id and an ad object is already stored under it.
          if (adUnitAo != null) {
            adUnitAo.setAdUnitId(adUnitId);
            Mediation
                    .getInstance()
                    .getAppOpenAdModel()
                    .updateNameToAdUnitMap(appOpenAdUnitName, adUnitAo);
            load(adUnitAo.getAdUnitId(), "initial_request");
          } else {
            // Every new unit goes through initialiseAdUnit with isFirstAdUnit true, but only
            // app_open_0 also has isFirstAppOpen true. So app_open_0 alone gets an ad object,
            // loads and starts the deferred scheduler; the others are stored as placeholders.
            boolean isFirstAppOpen = appOpenAdUnitName.equals(getFirstAppOpenName());
            // A unit that fails the selective-init check is never added to the model, so the
            // initializer will never pick it up.
            if (_maxAds.checkAndVerifyAdUnitBasedOnSelectiveInit(adUnitId)) {
              initialiseAdUnit(Mediation
                              .getInstance()
                              .getMActivity(), appOpenAdUnitName, adUnitId, isFirstAppOpen,
                      true);
            }
          }

        } else {
          break;
        }

      }

    } catch (JSONException e) {
      Analytics.logException(e);
    }

    isInitDone = true;

  }

  /**
   * Looks at the unit names in string order and finds the first unit whose id has no ad object,
   * then returns that unit by looking up its id. If every unit already has an ad object, it looks
   * up an empty id; scheduleAppOpenAdUnitInitializer treats a null result as meaning every unit is
   * initialised.
   */
  private AdUnitAo getAdUnitWithNullAdObj() {

    AppOpenAdModel appOpenAdModel = Mediation
        .getInstance()
        .getAppOpenAdModel();
    Map<String, AdUnitAo> map = appOpenAdModel.getNameToAdUnitMap(1);

    List<String> list = new ArrayList<>(map.keySet());
    Collections.sort(list);

    String adUnitId = "";

    for (String adUnitName : list) {
      AdUnit adUnit = appOpenAdModel.getAdUnitForName(adUnitName);
      if (adUnit == null) {
        continue;
      }
      if (_maxMediationMultipleAppOpen.getAdObjForAdUnitId(adUnit.getAdUnitId()) == null) {
        adUnitId = adUnit.getAdUnitId();
        break;
      }
    }

    return appOpenAdModel.getAdUnitForAdUnitId(adUnitId);
  }


  /**
   * Puts the unit into both the name map and the id-to-name map. With isFirstAppOpen it also
   * creates, stores and loads the ad object. Otherwise it stores a null placeholder, which
   * getAdUnitWithNullAdObj later picks up. The deferred initializer calls this method with both
   * flags true, so each success schedules the next round in the same way.
   */
  public void initialiseAdUnit(Activity activity, String adUnitAoName, String adUnitId,
                               boolean isFirstAppOpen, boolean isFirstAdUnit) {

    AdUnitAo appOpenAdUnit = createAppOpenAdUnit(adUnitAoName, adUnitId);

    AppOpenAdModel appOpenAdModel = Mediation
        .getInstance()
        .getAppOpenAdModel();
    appOpenAdModel.updateNameToAdUnitMap(adUnitAoName, appOpenAdUnit);
    appOpenAdModel.updateAdUnitIdToNameMap(adUnitId, adUnitAoName);

    Log.d("DTC",
        "mediation log: max: multiple appOpen: init logic: initialiseAdUnit: " + appOpenAdUnit.getJSONObject().toString());

    if (isFirstAppOpen) {
      MaxAppOpenAd maxAppOpenAd = createAppOpenAdObj(activity, adUnitId);
      _maxMediationMultipleAppOpen.updateAdUnitIdToAdObjMap(adUnitId, maxAppOpenAd);
      load(adUnitId, "initial_request");

      if (isFirstAdUnit) {
        // When the allowance is used up there is nothing left to schedule, so the completion event
        // is sent right away.
        if (_maxAppOpenAdUnitsAllowed <= 0) {
          fireAdUnitInitCompletedTracking();
        } else {
          Log.d("DTC", "mediation log: max: multiple appOpen: init logic: scheduleAppOpenAdUnitInitializer");
          long delay = 30;
          long delayInMillis = TimeUnit.SECONDS.toMillis(delay);
          // The no-argument Handler uses the looper of the calling thread, so the scheduler runs
          // on that thread 30 seconds later. Each unit that is added therefore starts the next
          // scheduling round 30 seconds after it.
          new Handler().postDelayed(() -> scheduleAppOpenAdUnitInitializer(activity), delayInMillis);
        }
      }

    } else {
      _maxMediationMultipleAppOpen.updateAdUnitIdToAdObjMap(adUnitId, null);
    }
  }

  /**
   * Sends a completion event whose data is the allowed unit count and the live count joined by
   * "@", for example "3@3".
   */
  private void fireAdUnitInitCompletedTracking() {

    Log.d("DTC",
        "mediation log: max: multiple appOpen: init logic: init completed for all adUnits");

    String data = _maxAds.getMaxFeatureControllerInstance()
                    .getAppOpenCachingInstance().getAppOpenCachingRuntime().maxAdUnitsAllowed +
            "@" + getNumberOfAdUnitsInitialised();

    _maxAds.sendAdTracking("app_open", "ad_unit_init", data,
            "completed", "", "");
  }


  /**
   * A null unit counts as not available; any other unit is checked by the model.
   */
  public boolean isAdUnitAvailable(AdUnit adUnit) {

    if (adUnit == null) {
      return false;
    }

    return _maxMediationMultipleAppOpen.isAdUnitAvailable(adUnit);
  }

  /**
   * Looks the unit up by name and shows it only if the model reports it available. Otherwise a
   * view_error event is sent with the device's online state, and the method returns false.
   */
  public boolean showAd(String adUnitAoName) {
    AdUnitAo adUnitAo = Mediation
            .getInstance()
            .getAppOpenAdModel()
            .getAdUnitForName(adUnitAoName);
    if (adUnitAo == null) {
      Log.d("DTC", "mediation log: max: multiple appOpen: " + adUnitAoName + ": ad unit is null");
      return false;
    }
    if (isAdUnitAvailable(adUnitAo)) {
      Log.d("DTC",
          "mediation log: max: multiple appOpen: " + adUnitAoName + ": is ready and is shown");
      return _maxMediationMultipleAppOpen.showAdForAdUnit(adUnitAo);
    }
    Log.d("DTC",
        "mediation log: max: multiple appOpen: " + adUnitAoName + ": is not ready and not shown");
    _maxAds.sendAdTrackingWithAdUnitId(adUnitAo, "view_error", "", "" + PSUtil.isOnline(),
        adUnitAo.getAdUnitId());
    return false;
  }

  /**
   * An empty id means app_open_0; any other id is looked up by id. Loading stops early when there
   * is no unit, no ad object, or the unit is already loaded and ready. The return value is the
   * model's load result, and the bookkeeping block that comes first is run through runOnUiThread.
   */
  public boolean load(String adUnitId, String refreshType) {

    Log.d("DTC", "mediation log: max: multiple appOpen: calling to load appOpen " + adUnitId);

    AdUnitAo adUnitAo;
    if (adUnitId.isEmpty()) {
      adUnitAo = Mediation
          .getInstance()
          .getAppOpenAdModel()
          .getAdUnitForName(getFirstAppOpenName());
    } else {
      adUnitAo = Mediation
          .getInstance()
          .getAppOpenAdModel()
          .getAdUnitForAdUnitId(adUnitId);
    }

    if (adUnitAo == null) {
      Log.d("DTC", "mediation log: max: multiple appOpen: appOpen adUnit is null for " + adUnitId);
      return false;
    }

    MaxAppOpenAd maxAppOpenAd = _maxMediationMultipleAppOpen.getAdObjForAdUnitId(adUnitAo.getAdUnitId());

    // A unit with only a null placeholder is reported as request_fail and is not loaded.
    if (maxAppOpenAd == null) {
      _maxAds.sendAdTrackingWithAdUnitId(adUnitAo,
              "request_fail", "", "");
      Log.d("DTC",
          "mediation log: max: multiple appOpen: ad object is null, so not loading");
      return false;
    }

    // Both conditions must hold, so a unit flagged loaded whose ad object is not ready is still
    // requested again.
    if (adUnitAo.getLoaded() && maxAppOpenAd.isReady()) {
      Log.d("DTC",
          "mediation log: max: multiple appOpen: appOpen is already loaded, so not loading");
      return false;
    }


    // runOnUiThread runs the block at once only when called on the UI thread; from any other
    // thread the block is queued.
    Mediation.getInstance().getMActivity().runOnUiThread(() -> {
      adUnitAo.updateDataBeforeRequest(refreshType);
      adUnitAo.setAdRequestTime();
      adUnitAo.setLoadInProgress(true);
      adUnitAo.setUserAvgCpmAtRequest(String.valueOf(historicAvgValue));
      Mediation
              .getInstance()
              .getAppOpenAdModel()
              .updateNameToAdUnitMap(adUnitAo.getName(), adUnitAo);

      Log.d("DTC",
              "mediation log: max: multiple appOpen: load call for " + maxAppOpenAd.getAdUnitId() + " " + adUnitId);

      // With the compare switch on, the configured multiplier is used. Otherwise, with the
      // backfill switch on, it is 1. With neither switch on it stays 0, so the IT CPM drops out of
      // floor 2.
      double itAsMultiplier = 0;
      if (Mediation.getInstance().getMediationAoHandler().getIsItCompareSwitchOnForAppOpen()) {
        itAsMultiplier = Mediation.getInstance().getMediationAoHandler().getItAsAppOpenMultiplierValue();
      } else if (Mediation.getInstance().getMediationAoHandler().getIsAppOpenBackfillSwitchEnabled()) {
        itAsMultiplier = 1;
      }

      AppOpenAdUnitCaching appOpenAdUnitCaching = _maxAds.getMaxFeatureControllerInstance().getAppOpenCachingInstance();

      // Floor 1 is the historic average times multiplier 1. Floor 2 is the larger of the best
      // loaded CPM and the weighted IT CPM, times multiplier 2. The smaller of the two is used.
      // Example: average 2.0 times 0.5 gives 1.0; best loaded 1.5 against IT 1.0 times 1 gives
      // 1.5, times 2.0 gives 3.0; the floor is 1.0.
      double cpmFloor1Value = historicAvgValue * appOpenAdUnitCaching.getAppOpenCachingRuntime().cpmFloorMultiplier1;

      double cpmFloor2Value = Math.max(getMaxLoadedCpmForAppOpen(), (_maxAds.getMaxITCpm()  * itAsMultiplier))
              * appOpenAdUnitCaching.getAppOpenCachingRuntime().cpmFloorMultiplier2;

      String _cpmFloorValueToSet = String.valueOf(Math.min(cpmFloor1Value, cpmFloor2Value));

      // floor value reported in tracking; stays empty when no floor is applied
      String cpmFloorToTrack = "";
      boolean floorSwitch = false;
      if (isCachingMultipleAppOpenOn() && appOpenAdUnitCaching.getAppOpenCachingRuntime().cpmFloorSwitch) {

        // When no unit is loaded yet, the floor is sent as an empty string.
        if (getNumberOfLoadedAdUnits() < 1) {
          _cpmFloorValueToSet = "";
        }

        Log.d("DTC", "mediation log: max: multiple appOpen: _cpmFloorValueToSet: " +
                _cpmFloorValueToSet);
        _maxMediationMultipleAppOpen.setDynamicBidForAdView(
                Mediation.getInstance().getMActivity(), maxAppOpenAd, _cpmFloorValueToSet);

        adUnitAo.setCpmFloor(_cpmFloorValueToSet);

        // The floor type is chosen by comparing text, so when the two candidates are equal the
        // unit is tagged floor_multiplier_1.
        if (_cpmFloorValueToSet.equals(String.valueOf(cpmFloor1Value))) {
          adUnitAo.setFloorType("floor_multiplier_1");
          adUnitAo.setCpmFloorMultiplier(Double.toString(appOpenAdUnitCaching.getAppOpenCachingRuntime().cpmFloorMultiplier1));
        } else {
          adUnitAo.setFloorType("floor_multiplier_2");
          adUnitAo.setCpmFloorMultiplier(Double.toString(appOpenAdUnitCaching.getAppOpenCachingRuntime().cpmFloorMultiplier2));
        }

        floorSwitch = true;
        cpmFloorToTrack = _cpmFloorValueToSet;

      } else {
        // When the feature or its floor switch is off, the record gets fixed "0.0" values and the
        // no_floor type, and tracking reports "0@false".
        adUnitAo.setCpmFloor("0.0");
        adUnitAo.setCpmFloorMultiplier("0.0");
        adUnitAo.setFloorType("no_floor");
      }

      int loadedAdUnitCount = getNumberOfLoadedAdUnits();

      // The fourth argument is whether any unit is loaded, joined with the count, for example
      // "true@2". The fifth is the floor, or "0", joined with the switch state, for example
      // "1.0@true".
      _maxAds.sendAdTracking("app_open", "request",
              Mediation.getInstance().getScreen(),
              (loadedAdUnitCount > 0) + "@" + loadedAdUnitCount,
              (cpmFloorToTrack.isEmpty() ? "0" : cpmFloorToTrack) + "@" + floorSwitch, adUnitId);

      Mediation
              .getInstance()
              .getUnifiedTracking()
              .requestTracking(adUnitAo, refreshType);
    });

    return _maxMediationMultipleAppOpen.load(maxAppOpenAd);
  }


  public boolean isCachingMultipleAppOpenOn() {
    return _maxAds.getMaxFeatureControllerInstance().getAppOpenCachingInstance()
        .getFeatureEligibility();
  }

  public void onAdClicked(MaxAd ad) {
    Log.d("DTC",
        "mediation log: max: multiple appOpen: " + ad.getPlacement() + ": onAdClicked");
  }

  /**
   * Marks an ad as playing and saves its unit back to the model. If the app-open model does not
   * know the id, it asks MaxAds for the unit, and it sends view CPM tracking only when some unit
   * is found.
   */
  public void onAdDisplayed(MaxAd ad) {
    Log.d(
        "DTC",
        "mediation log: max: multiple appOpen: " + ad.getPlacement() + ": onAdDisplayed, network " + ad
            .getNetworkName()
    );

    _isAdPlaying = true;

    AdUnit adUnit = Mediation
        .getInstance()
        .getAppOpenAdModel()
        .getAdUnitForAdUnitId(ad
            .getAdUnitId());

    if (adUnit != null) {
      Mediation
          .getInstance()
          .getAppOpenAdModel()
          .updateNameToAdUnitMap(adUnit.getName(), (AdUnitAo) adUnit);
    } else {
      adUnit = _maxAds.getAdUnitForAdUnitId(ad.getAdUnitId());
    }

    if (adUnit == null) {
      return;
    }

    _maxAds.fireAoViewCpmTracking(ad);
  }

  public void onAdDisplayFailed(MaxAd ad, MaxError error) {
    Log.d("DTC",
        "mediation log: max: multiple appOpen: " + ad.getPlacement() + ": onAdDisplayFailed: error: " + error
            .getMessage()
    );
  }

  /**
   * Clears the playing flag and the unit's current-use marker, then requests bids for that unit's
   * name. Hiding any unit other than app_open_0 starts reLoadAppOpenAd, which acts on app_open_0
   * and not on the unit that was hidden.
   */
  public void onAdHidden(MaxAd ad) {
    Log.d("DTC",
        "mediation log: max: multiple appOpen: " + ad.getPlacement() + ": onAdHidden");
    _isAdPlaying = false;
    AdUnit adUnit = _maxAds.getAdUnitForAdUnitId(ad.getAdUnitId());
    if (adUnit == null) {
      return;
    }
    adUnit.resetCurrentlyUsedAs();
    if (!adUnit.getName().equals(getFirstAppOpenName())) {
      reLoadAppOpenAd(ad);
    }
    _maxAds.getBids(adUnit.getName());
  }


  public void onAdLoaded(MaxAd ad) {

    if (ad == null) {
      return;
    }

    // Locale.US keeps a dot as the decimal separator, so parseDouble can read the text back. This
    // rounded value is only logged; the stored CPM is set from the unrounded revenue.
    String format = new Formatter(Locale.US)
        .format("%.6f", ad.getRevenue() * 1000).toString();
    double revenueInUSD = Double.parseDouble(format);

    Log.d("DTC",
        "mediation log: max: multiple appOpen: " + "onAdLoaded: id " + ad.getAdUnitId() + ", network " + ad
            .getNetworkName() + " revenue " + revenueInUSD);

    AdUnitAo adUnitAo = Mediation
        .getInstance()
        .getAppOpenAdModel()
        .getAdUnitForAdUnitId(ad.getAdUnitId());

    if (adUnitAo == null) {
      Log.d("DTC",
          "mediation log: max: multiple appOpen: " + "onAdLoaded: adUnit is null " + ad
              .getAdUnitId());
      return;
    }

    MaxAppOpenAd appOpenAd = _maxMediationMultipleAppOpen.getAdObjForAdUnitId(adUnitAo.getAdUnitId());

    if (appOpenAd == null) {
      return;
    }

    String event;
    boolean isLoad;
    // A load callback counts as a real load only if the ad object is ready. Otherwise the event is
    // load_s_fail and the loaded flag is not set.
    isLoad = appOpenAd.isReady();

    if (isLoad) {
      // Revenue is per impression, so it is multiplied by 1000 to get a CPM; for example 0.0015
      // gives 1.5.
      adUnitAo.setCpm(ad.getRevenue() * 1000);
      adUnitAo.setLoaded(true);
      Mediation
              .getInstance()
              .getAppOpenAdModel()
              .updateNameToAdUnitMap(adUnitAo.getName(), adUnitAo);
      event = "load";
    } else {
      Log.d("DTC",
          "mediation log: max: multiple appOpen: " + adUnitAo.getName() + ": is loaded: fail" + ad
              .getNetworkName() + " - " + adUnitAo.getAdUnitId());

      event = "load_s_fail";
    }

    Mediation
        .getInstance()
        .updateAdUnitLoadStatus(isLoad, adUnitAo);

    // Tracking key in the form id@networkPlacement@waterfallName; the last part is empty when
    // there is no waterfall.
    String key = adUnitAo.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@";
    if (ad.getWaterfall() != null) {
      key += ad.getWaterfall().getName();
    }

    int loadedAdUnitCount = getNumberOfLoadedAdUnits();

    // Data in the form timeToLoad@timeFromLastLoad@requestCount@anyLoaded@loadedCount.
    String data = adUnitAo.getAdTimeToLoad() + "@" + adUnitAo.getTimeFromLastLoad() + "@" +
            adUnitAo.getRequestCount() + "@"
            + (loadedAdUnitCount > 0) + "@" + loadedAdUnitCount;

    String networkName = ad.getNetworkName() + "@";

    // The network field becomes "name@revenue" with six decimals. If formatting fails, the error
    // is logged and the field stays "name@".
    try {
      Formatter formatter = new Formatter(Locale.US);
      formatter.format("%.6f", ad.getRevenue());

      networkName += formatter.toString();
      formatter.close();
    } catch (Exception e) {
      Analytics.logException(e);
    }

    _maxAds.sendAdTrackingWithAdUnitId(adUnitAo, event,
        data, networkName, key);

    Mediation
            .getInstance()
            .getAppOpenAdModel()
            .updateNameToAdUnitMap(adUnitAo.getName(), adUnitAo);
  }

  /**
   * Sends load_fail tracking and retries the load after a delay of 2 to the power of the retry
   * attempt, in seconds. Attempt 0 waits 1 s, attempt 3 waits 8 s, and attempt 6 or higher waits
   * the 64 s cap. The attempt count is read here but not changed.
   */
  public void onAdLoadFailed(String adUnitId, MaxError error) {

    AdUnitAo adUnitAo = Mediation
        .getInstance()
        .getAppOpenAdModel()
        .getAdUnitForAdUnitId(adUnitId);

    if (adUnitAo == null) {
      Log.d("DTC",
          "mediation log: max: multiple appOpen: " + "onAdLoadFailed: adUnit is null " + adUnitId
      );
      return;
    }

    Mediation
        .getInstance()
        .getAppOpenAdModel()
        .updateNameToAdUnitMap(adUnitAo.getName(), adUnitAo);

    Log.d(
        "DTC",
        "mediation log: max: multiple appOpen: " + adUnitAo.getName() + ": appOpen failed to load: " + error
    );

    // exponential backoff, capped at 64 seconds
    int retryDelay = (int) Math.min(64, Math.pow(2, adUnitAo.getRetryAttempt()));
    long delayMillis = TimeUnit.SECONDS.toMillis(retryDelay);

    Log.d("DTC",
        "mediation log: max: multiple appOpen: " + adUnitAo.getName() + ": load failure, retry after: " + delayMillis + " " + adUnitAo
            .getRetryAttempt()
    );

    String key = adUnitAo.getAdUnitId() + "@";
    if (error.getWaterfall() != null) {
      key += error.getWaterfall().getName();
    }

    String errorText = error.toString();
    // The error text is cut to at most 50 characters for tracking.
    _maxAds.sendAdTrackingWithAdUnitId(adUnitAo, "load_fail",
        "" + adUnitAo.getAdTimeToLoad(), errorText.substring(0, Math.min(50, errorText.length())), key);

    // The Handler uses the current thread's looper. Before calling load with retry_request, the
    // retry sends its own retry event with the attempt number.
    new Handler().postDelayed(() -> {
      String key1 = adUnitAo.getAdUnitId() + "@";
      if (error.getWaterfall() != null) {
        key1 += error.getWaterfall().getName();
      }
      _maxAds.sendAdTrackingWithAdUnitId(adUnitAo, "retry",
          "" + adUnitAo.getRetryAttempt(), "", key1);
      load(adUnitAo.getAdUnitId(), "retry_request");
    }, delayMillis);

  }

  /**
   * Returns the highest CPM among loaded units, or 0 when none is loaded; load uses it for floor
   * 2.
   */
  private double getMaxLoadedCpmForAppOpen() {

    Map<String, AdUnitAo> map = Mediation.getInstance().getAppOpenAdModel().getNameToAdUnitMap(1);
    double maxCpmInUsd = 0d;

    for (Map.Entry<String, AdUnitAo> entry : map.entrySet()) {
      AdUnitAo adUnitAo = entry.getValue();
      if (adUnitAo != null && adUnitAo.getLoaded()) {
        maxCpmInUsd = Double.max(maxCpmInUsd, adUnitAo.getCpm());
      }
    }

    return maxCpmInUsd;
  }

  /**
   * Swaps app_open_0's ad object for a new one and loads it with RELOAD_SWITCH. This happens only
   * when caching is on, the destroy switch is set, the unit exists, it is not loading and it has
   * an ad object. The given ad is used only for its waterfall name in the tracking key.
   */
  public void reLoadAppOpenAd(MaxAd ad) {
    if (!isCachingMultipleAppOpenOn()) {
      return;
    }
    if (!_maxAds.getMaxFeatureControllerInstance().getAppOpenCachingInstance().getAppOpenCachingRuntime().destroySwitch) {
      return;
    }

    String adUnitName = getFirstAppOpenName();
    AdUnitAo adUnitAo = Mediation
        .getInstance()
        .getAppOpenAdModel()
        .getAdUnitForName(adUnitName);
    if (adUnitAo == null) {
      Log.d("DTC", "mediation log: max: multiple appOpen: reLoadAppOpenAd: adUnit is null");
      return;
    }

    if (adUnitAo.getLoadInProgress()) {
      Log.d("DTC", "mediation log: max: multiple appOpen: load in progress");
      return;
    }

    MaxAppOpenAd appOpenAd = _maxMediationMultipleAppOpen.getAdObjForAdUnitId(adUnitAo.getAdUnitId());
    if (appOpenAd == null) {
      return;
    }

    Mediation
        .getInstance()
        .getUnifiedTracking()
        .destroyTracking(adUnitAo, "appOpenCaching", "RELOAD_SWITCH",
            4);

    // The unit is reset before its ad object is destroyed. The new object must be stored under the
    // same id before load runs, because load finds the ad object by id.
    adUnitAo.setCpm(0);
    adUnitAo.setLoaded(false);
    adUnitAo.incDestroyCount();
    Mediation
        .getInstance()
        .getAppOpenAdModel()
        .updateNameToAdUnitMap(adUnitAo.getName(), adUnitAo);
    appOpenAd.destroy();

    String key = adUnitAo.getAdUnitId() + "@";
    if (ad.getWaterfall() != null) {
      key += ad.getWaterfall().getName();
    }

    _maxAds.sendAdTrackingWithAdUnitId(adUnitAo, "ad_destroy",
        "" + adUnitAo.getDestroyCount(), "", key);

    MaxAppOpenAd appOpenAd2 = createAppOpenAdObj(
        Mediation
            .getInstance()
            .getMActivity(), adUnitAo.getAdUnitId());

    _maxMediationMultipleAppOpen.updateAdUnitIdToAdObjMap(adUnitAo.getAdUnitId(), appOpenAd2);
    load(adUnitAo.getAdUnitId(), "RELOAD_SWITCH");

  }

  /**
   * Sorts units by CPM from low to high, treating null as 0, so the cheapest listed units are
   * checked first. At most count units are checked, and only listed, loaded units with an ad
   * object use up count, whether or not they are reloaded. A unit is replaced when its CPM divided
   * by 1000 is below timeThreshold times the average revenue.
   */
  public void reloadAppOpenAdBasedOnScreenTransitionView(MaxAd ad, List<String> screenTransitionAdUnitNames, int count,
                                                                       double timeThreshold) {

    if (!isCachingMultipleAppOpenOn()) {
      return;
    }

    Map<String, AdUnitAo> nameToAdUnitObjMap = Mediation
            .getInstance()
            .getAppOpenAdModel()
            .getNameToAdUnitMap();
    List<AdUnitAo> adUnitObjList = new ArrayList<>(nameToAdUnitObjMap.values());
    try {
      adUnitObjList.sort((o1, o2) -> Double.compare(
              (o1 == null) ? 0 : (o1.getCpm()),
              (o2 == null) ? 0 : (o2.getCpm())
      ));
    } catch (Exception e) {
      Analytics.logException(e);
    }

    for (AdUnitAo adUnitAo : adUnitObjList) {

      boolean isReloaded = false;

      if (adUnitAo == null) {
        continue;
      }
      if (!screenTransitionAdUnitNames.contains(adUnitAo.getName())) {
        continue;
      }
      if (count <= 0) {
        break;
      }
      if (!adUnitAo.getLoaded()) {
        continue;
      }

      MaxAppOpenAd appOpenAd = _maxMediationMultipleAppOpen.getAdObjForAdUnitId(adUnitAo.getAdUnitId());
      if (appOpenAd == null) {
        continue;
      }

      double cpm = adUnitAo.getCpm();
      double avgRev =
              Mediation
                      .getInstance()
                      .getFeatureController().getAdsSdk().getAvgRevenue(-1, 7, -1, 5, 25,
                              true);

      Log.d("DTC",
              "mediation log: max: multiple appOpen: reload logic for screen transition ad: " + adUnitAo.getName() +
                      " " + adUnitAo.getAdUnitId() + " " + adUnitAo.getCpm() + " " + avgRev + " " + timeThreshold);

      // Example: CPM 2.0 gives 0.002 per impression; threshold 0.5 times average 0.006 gives
      // 0.003, so the unit is destroyed and reloaded.
      if ((adUnitAo.getCpm() / 1000) < (timeThreshold * avgRev)) {

        Log.d("DTC",
                "mediation log: max: multiple appOpen: reload logic for screen transition ad: reloading: " + adUnitAo.getName() + " " + adUnitAo.getAdUnitId());

        isReloaded = true;

        adUnitAo.setCpm(0);
        adUnitAo.setLoaded(false);
        adUnitAo.incDestroyCount();
        Mediation
            .getInstance()
            .getAppOpenAdModel()
            .updateNameToAdUnitMap(adUnitAo.getName(), adUnitAo);
        appOpenAd.destroy();
        MaxAppOpenAd appOpenAd2 = createAppOpenAdObj(
            Mediation
                .getInstance()
                .getMActivity(), adUnitAo.getAdUnitId());

        _maxMediationMultipleAppOpen.updateAdUnitIdToAdObjMap(adUnitAo.getAdUnitId(), appOpenAd2);
        load(adUnitAo.getAdUnitId(), "RELOAD_SWITCH");
      }

      count -= 1;

      // One ad_destroy event is sent for each unit checked, with success or fail and the data
      // cpm@threshold@avgRev.
      _maxAds.sendAdTracking("app_open", "ad_destroy",
              isReloaded ? "success" : "fail", "",
              cpm + "@" + timeThreshold + "@" + avgRev,
              adUnitAo.getAdUnitId() + "@" + adUnitAo.getName());
    }

  }

  /**
   * Waits 0 s on the first round, then min(320, 10 times 2 to the power of rounds minus 1)
   * seconds: 10, 20, 40 and so on, up to 320. Memory is read when the round is scheduled, not when
   * it runs. A success lowers the allowance and starts the unit; a low-memory failure schedules
   * another round with a longer delay.
   */
  public void scheduleAppOpenAdUnitInitializer(Activity activity) {
    if (!isCachingMultipleAppOpenOn()) {
      return;
    }
    AppOpenAdUnitCaching appOpenAdUnitCaching = _maxAds.getMaxFeatureControllerInstance().getAppOpenCachingInstance();
    int retryDelay = 0;
    long delayMillis;
    if (_initRetryCount == 0) {
      delayMillis = 0;
    } else {
      retryDelay = (int) Math.min(320, 10 * (Math.pow(2, _initRetryCount - 1)));
      delayMillis = TimeUnit.SECONDS.toMillis(retryDelay);
    }

    long availableMemory = DeviceInfo.getAvailableMemory(activity);
    int minAvailableMemory = appOpenAdUnitCaching.getAppOpenCachingRuntime().minMemoryAvailable;

    AdUnitAo adUnitToBeInitialised = getAdUnitWithNullAdObj();

    String data = _initRetryCount + "@" + delayMillis + "@" + availableMemory;

    Log.d("DTC",
        "mediation log: max: multiple appOpen: init logic: _maxAppOpenAdUnitsAllowed: " +
            _maxAppOpenAdUnitsAllowed + " " + _maxMediationMultipleAppOpen);

    // When units are still pending but the allowance is 0, nothing is scheduled and no completion
    // event is sent.
    if (_maxAppOpenAdUnitsAllowed > 0 && adUnitToBeInitialised != null) {

      _initRetryCount++;

      new Handler().postDelayed(() -> {

        Log.d(
            "DTC",
            "mediation log: max: multiple appOpen: init logic: availableMemory: " + availableMemory + " " + minAvailableMemory
        );

        String data1 = _maxAds.getMaxFeatureControllerInstance()
                .getAppOpenCachingInstance().getAppOpenCachingRuntime().maxAdUnitsAllowed +
                "@" + (getNumberOfAdUnitsInitialised() + 1);

        String adUnitNameAndId = adUnitToBeInitialised.getAdUnitId() + "@" + adUnitToBeInitialised.getName();

        // A minimum of -1 turns off the memory check.
        if (minAvailableMemory == -1 || availableMemory > minAvailableMemory) {

          Log.d("DTC", "mediation log: max: multiple appOpen: init logic");

          _maxAppOpenAdUnitsAllowed -= 1;
          _initRetryCount = 0;
          _maxAds.sendAdTracking("app_open", "ad_unit_init", data1,
              "success", data, adUnitNameAndId);

          _maxAds.sendCustomAdUnitInitTracking("app_open_init");

          initialiseAdUnit(activity, adUnitToBeInitialised.getName(),
              adUnitToBeInitialised.getAdUnitId(), true, true);
        } else {
          _maxAds.sendAdTracking("app_open", "ad_unit_init", data1,
              "failed", data, adUnitNameAndId);

          scheduleAppOpenAdUnitInitializer(activity);
        }
      }, delayMillis);
    } else if (adUnitToBeInitialised == null) {
      fireAdUnitInitCompletedTracking();
    }
  }

  /**
   * Reads historicAvg as a string and parses it as a double. A missing or null argument leaves the
   * old value, and text that is not a number is logged and also leaves it unchanged.
   */
  public void setCachingMultipleAppOpenDynamicBid(MethodCall methodCall) {

    Log.d(
            "DTC",
            "mediation log: max: multiple appOpen: setCachingMultipleAppOpenDynamicBid: " + String.valueOf((Object) methodCall
                    .arguments())
    );

    try {
      if (methodCall.hasArgument("historicAvg")) {
        String stringCpm = methodCall.argument("historicAvg");
        if (stringCpm != null) {
          historicAvgValue = Double.parseDouble(stringCpm);
          Log.d("DTC", "mediation log: max: multiple appOpen: historicAverageValue: " +
                  historicAvgValue);
        }
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }

  }

}
