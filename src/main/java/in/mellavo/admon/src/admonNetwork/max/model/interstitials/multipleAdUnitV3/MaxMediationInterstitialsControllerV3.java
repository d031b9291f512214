/*
 * Manages a pool of AppLovin MAX interstitial ad units, plus an optional RV_BACKFILL unit, for a
 * mediation layer driven from Flutter: it creates ad objects, loads them with a computed price
 * ceiling and floor, retries failed loads with backoff, shows them, reloads ones left unshown too
 * long, and sends @-joined tracking strings. A lazily created shared instance holds configuration
 * that setITCachingV3Data parses from a MethodCall. updateAdUnit then registers units from a JSON
 * map and loads the first interstitial, and each deferred initialisation schedules the next after
 * a delay until no unit is left or the allowed count is used up. Unit state is shared through
 * Mediation's InterstitialAdModel (name-to-unit and id-to-name maps) and the model object's
 * id-to-ad-object map, and the onAd* methods update that state on load, failure, display and hide
 * events.
 */
package in.mellavo.admon.src.admonNetwork.max.model.interstitials.multipleAdUnitV3;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import in.mellavo.admon.model.adTypeModel.InterstitialAdModel;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.DeviceInfo;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaxMediationInterstitialsControllerV3 {
    /**
     * Shared instance, created on the first call to
     * getMaxMediationInterstitialsControllerInstance; later calls return it and ignore their
     * MaxAds argument.
     */
    private static MaxMediationInterstitialsControllerV3 maxMediationInterstitialsControllerV3;
    /**
     * Holds the adUnitId-to-MaxInterstitialAd map and the floor switch; every ad object lookup in
     * this class goes through it.
     */
    private final MaxMediationInterstitialModelV3 _maxMediationMultipleInterstitialsV3;
    private final MaxAds _maxAds;
    /**
     * Names of ad units that may be reloaded, filled only while empty from the "reloadAdUnits"
     * config, so the first non-empty config wins. isReloadEnabled needs it non-empty, and
     * getReloadAdUnits may lower-case its VIDEO_ entries in place.
     */
    private final List<String> reloadAdUnits = new ArrayList<>();
    /**
     * Stays null until scheduleTimeoutReload runs; once set, further calls return early so only
     * one periodic check exists.
     */
    private ScheduledExecutorService timeoutReloadExecutor;
    /**
     * Set in onAdDisplayed and cleared in onAdHidden.
     */
    private boolean isAdPlaying = false;
    /**
     * Consecutive initialisation attempts for the current pending unit; it sets the backoff delay
     * in scheduleInterstitialAdUnitInitializer and returns to 0 after a unit is initialised.
     */
    private int initRetryCount = 0;
    /**
     * Sampling counters for memory tracking on load, view and close. -1 means never sampled, so
     * the first callback samples; after a sample the counter restarts at 0 and grows by one per
     * callback until it exceeds the under-sampling rate, which triggers the next sample.
     */
    private int memoryTrackingLoadCount = -1, memoryTrackingViewCount = -1, memoryTrackingCloseCount = -1;
    /**
     * Available-memory limit for deferred initialisation: at or below it the attempt is tracked as
     * failed and rescheduled; -1 turns the check off. It is compared directly with
     * DeviceInfo.getAvailableMemory.
     */
    private int memoryThreshold = 0;
    /**
     * Extra units the scheduler may still initialise; set to the configured total minus one and
     * decreased after each successful deferred initialisation. Zero or less stops scheduling.
     */
    private int maxInterstitialAdUnitsAllowed = 0;
    /**
     * Configured count of reload units; isReloadEnabled requires it above zero.
     */
    private int reloadAdUnitCount = 0;
    /**
     * Minimum CPMs tied to interstitial and rewarded reloads. Without floorFixSwitch they come
     * straight from config; with it they are the recent average CPM times reloadCpmThreshold.
     */
    private double reloadItCpmThreshold = 0.0;
    private double reloadRvCpmThreshold = 0.0;
    /**
     * Seconds to wait after a first-call initialisation before scheduling the next unit; a
     * negative value falls back to 30.
     */
    private int timeToInitialize = 30;
    /**
     * Load-retry backoff as [base seconds, cap seconds]. A first entry of -1, or fewer than two
     * entries, makes retries within the reload cap run with no delay.
     */
    private List<Integer> retryTimeGap = Arrays.asList(2, 64);
    /**
     * Minimum user calendar day before rewarded units may count as interstitials; -1 turns that
     * eligibility off outright.
     */
    private int rvEligibleDiff = 7;
    /**
     * The count of DAU days in the 14-day window must exceed this for rewarded-in-interstitial
     * eligibility.
     */
    private int minRvDauDayForRv = 2;
    /**
     * Upper limits on rewarded impressions per DAU day, per ad type and per placement. When the
     * placement limit is -1 the ad-type limit is used; with the ad-type default of -1 any
     * non-negative average fails that condition.
     */
    private Double maxAvgRvAdTypeDauDayForRV = -1.0;
    private Double maxAvgRvPlacementDauDayForRV = -1.0;
    /**
     * Rewarded-in-interstitial ratio rule as [ratio limit, mode]. The placement RV/IT ratio must
     * be below the limit; mode -1 ignores the ratio, 0 requires both the ratio and per-DAU
     * conditions, 1 requires either, and any other mode adds no condition.
     */
    private List<Double> rvToItRatioRuntime = Arrays.asList(0.2, 1.0);
    /**
     * Hour ranges with floor multipliers, each ((startHour, endHour), multiplier); start is
     * inclusive, end exclusive, and the first matching range wins.
     */
    private List<Pair<Pair<Integer, Integer>, Double>> localTimeFloorModifier = new ArrayList<>();
    /**
     * Time a loaded unit may sit unshown before checkTimeoutReload reloads it, compared with
     * getTimeFromLastLoad; default 3600.
     */
    private int reloadNotShownCooldown = 60 * 60;
    /**
     * Dynamic bid state as strings; an empty string means no bucket, ceiling or floor, and valid
     * values are parsed as doubles when used. They come either from the "dynamicBidsData" config
     * or from updateDynamicBidsData.
     */
    private String cpmCeilFloorBucket = "";
    private String cpmCeil = "";
    private String cpmFloor = "";
    /**
     * Retry cap used when no per-bucket cap applies; default 0, set from "dynamicBidsData".
     */
    private int reloadCap = 0;
    /**
     * Load bucket seen at the previous load failure, shared by all units; a change resets the
     * failing unit's bucket retry count.
     */
    private int reloadCapBucketIndex = -1;
    /**
     * A value of 1 turns on shouldCompareCpmToAppendRv, together with the floor switch.
     */
    private int rvMinFloorSwitch = 0;
    /**
     * Average CPM from the last dynamic bid update, attached to each request as the user's average
     * at request time.
     */
    private double avgCpm = 0;
    /**
     * Turned on by dynamic bid config or a dynamic bid update and never turned off here; load only
     * applies price data while it is set.
     */
    private boolean dynamicBidsInterstitialOn = false;
    /**
     * Ad units allowed in the session, default 1. updateAdUnit lowers it to the number of
     * configured keys and uses it as its loop bound.
     */
    private int totalAdUnitsAllowedInSession = 1;
    private StringBuilder dynamicBidTrackingData = new StringBuilder("@@@@@");
    /**
     * Ascending loaded-unit counts defining buckets; getAdLoadBucket returns the index of the last
     * threshold not above the current loaded count.
     */
    private List<Integer> adLoadedBuckets = new ArrayList<>();
    /**
     * Per-bucket [average multiplier, second multiplier] pairs for ceiling and floor; a bucket
     * with fewer than two entries leaves that value unchanged.
     */
    private List<List<Double>> bucketCeilMultiplier = new ArrayList<>();
    private List<List<Double>> bucketFloorMultiplier = new ArrayList<>();
    /**
     * Per-bucket retry caps read by getReloadCap.
     */
    private List<Integer> bucketReloadCap = new ArrayList<>();
    /**
     * Multiplier applied to the recent average CPM to derive both reload thresholds.
     */
    private double reloadCpmThreshold = 0;
    /**
     * How many recent impressions the history query returns for averages and percentiles; set by
     * "ffs".
     */
    private int priceHistImps = 25;
    /**
     * Fewer recent CPMs than this skip dynamic bid and threshold updates.
     */
    private final int minImpressionsForDynamicBids = 5;
    /**
     * Set only when "ffs" holds at least six fields. It enables computed floors and ceilings,
     * per-bucket caps and computed thresholds, and makes the config-supplied thresholds and
     * "dynamicBidsData" be skipped in later sections.
     */
    private boolean floorFixSwitch = false;
    /**
     * Set whenever the "dfs" key is present, whatever its value.
     */
    private boolean destroyAndReloadFixSwitch = false;
    /**
     * Set once a non-empty "multipleInterstitialsData" arrives; both dynamic bid paths require it.
     */
    private boolean cachingMultipleInterstitialOn = false;
    private boolean isInterstitialReloadThresholdCalculated = false, isRewardedVideoReloadThresholdCalculated = false;

    /*
     * ========================================================================================
     * Initialise classes
     * ========================================================================================
     */
    public MaxMediationInterstitialsControllerV3(MaxAds ads) {
        // The model and the controller share the same MaxAds instance.
        _maxMediationMultipleInterstitialsV3 = new MaxMediationInterstitialModelV3(ads);
        _maxAds = ads;
    }

    /**
     * Example: thresholds [0, 2, 4] with 3 loaded units give bucket 1, with 5 give 2; thresholds
     * [1, 3] with none loaded give -1. The scan stops at the first threshold above the count, so
     * the list must be ascending.
     */
    private int getAdLoadBucket() {
        int numLoaded = Mediation.getInstance().getInterstitialAdModel().getNumberOfLoadedAdUnits();
        int retBucket = -1;
        for (int i = 0; i < adLoadedBuckets.size(); i++) {
            if (adLoadedBuckets.get(i) <= numLoaded) {
                retBucket = i;
            } else {
                break;
            }
        }
        return retBucket;
    }

    /**
     * Maps reload abbreviations to unit names: "IT3" becomes "interstitial_3", "RV2" becomes
     * "VIDEO_2", and "IT03" also becomes "interstitial_3" because the number is parsed. A bare
     * prefix, a non-numeric suffix or any other prefix gives "", which callers skip.
     */
    private String getAdUnitNameFromAbbreviation(String abbrv) {
        if (abbrv.startsWith("IT") && abbrv.length() > 2) {
            try {
                return "interstitial_" + Integer.parseInt(abbrv.substring(2));
            } catch (NumberFormatException e) {
                return "";
            }
        } else if (abbrv.startsWith("RV") && abbrv.length() > 2) {
            try {
                return "VIDEO_" + Integer.parseInt(abbrv.substring(2));
            } catch (NumberFormatException e) {
                return "";
            }
        }

        return "";
    }

    // Filters and returns AdUnit which haven't been initialised yet
    private AdUnitIt getAdUnitWithNullAdObj() {
        // Names are sorted as strings, so "interstitial_10" is checked before "interstitial_2";
        // the first non-rewarded unit without an ad object is returned.
        InterstitialAdModel adModel = Mediation.getInstance().getInterstitialAdModel();
        String adUnitName = "";
        List<String> sortedKeys = new ArrayList<>(adModel.getNameToAdUnitMap(1).keySet());
        Collections.sort(sortedKeys);
        for (String str : sortedKeys) {
            AdUnit adUnit = adModel.getAdUnitForName(str);
            if (adUnit == null || adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED) {
                continue;
            }

            if (_maxMediationMultipleInterstitialsV3.getAdObjForAdUnitId(adUnit.getAdUnitId()) == null) {
                adUnitName = adUnit.getAdUnitId();
                break;
            }
        }

        // looked up with an empty id when every adUnit is already initialised
        return Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitName);
    }

    /**
     * Returns the multiplier for the current hour, or 1.0 when no range matches or the lookup
     * throws. Example: ranges 0_6^0.8 and 22_24^1.2 give 0.8 at hour 5, 1.0 at hour 6 and 1.2 at
     * hour 23.
     */
    private double getLocalTimeModifierValue() {
        try {
            int currentHour = MediationUtil.getCurrentHour();
            for (Pair<Pair<Integer, Integer>, Double> timeModifier : localTimeFloorModifier) {
                if (currentHour >= timeModifier.first.first && currentHour < timeModifier.first.second) {
                    Log.d("DTC", "mediation log: " + "max: multiple interstitials V3: getLocalTimeModifier range - " + timeModifier.first.first + "-" + timeModifier.first.second + " value - " + timeModifier.second);
                    return timeModifier.second;
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return 1.0;
    }

    public static MaxMediationInterstitialsControllerV3 getMaxMediationInterstitialsControllerInstance(MaxAds ads) {
        if (maxMediationInterstitialsControllerV3 == null) {
            maxMediationInterstitialsControllerV3 = new MaxMediationInterstitialsControllerV3(ads);
        }
        return maxMediationInterstitialsControllerV3;
    }

    /**
     * Uses the per-bucket cap only when both the floor switch and floorFixSwitch are on and the
     * current bucket has a cap; otherwise falls back to reloadCap.
     */
    private int getReloadCap() {
        if (getFloorSwitch() && floorFixSwitch) {
            int adLoadBucket = getAdLoadBucket();
            if (adLoadBucket != -1 && bucketReloadCap.size() > adLoadBucket) {
                return bucketReloadCap.get(adLoadBucket);
            }
        }
        return reloadCap;
    }

    // Sends tracking on load failure
    private void sendLoadFailTracking(AdUnit adUnit, String error) {
        // With floorFixSwitch the bucket reported is the current load bucket rather than the one
        // stored from config or the last update.
        String loadBucket = cpmCeilFloorBucket;
        if (floorFixSwitch) {
            loadBucket = String.valueOf(getAdLoadBucket());
        }

        String val3 = Mediation.getInstance().getInterstitialAdModel().getNumberOfLoadedAdUnits() + "@" + getNumberOfAdUnitsInitialised() + "@" + isRvBackFillAdUnitAvailable() + "@" + totalAdUnitsAllowedInSession;
        String adRequestTime = MediationUtil.getCurrentTimestamp() - adUnit.getAdRequestTime() + "@" + adUnit.getRetryAttempt() + "@" + adUnit.getRequestCount();
        // A ceiling counts as set when it is neither "1000.0" nor "0.0"; a floor counts when it is
        // not "0.0" and the floor switch is on.
        String val2 = adUnit.getCpmCeil() + "@" + (!(adUnit.getCpmCeil().equals("1000.0") || adUnit.getCpmCeil().equals("0.0"))) + "@" + adUnit.getCpmFloor() + "@" + (!adUnit.getCpmFloor().equals("0.0") && getFloorSwitch()) + "@" + adUnit.getRequestAdLoadBucket() + "@" + loadBucket + "@" + adUnit.getDynamicBidTrackingDataForIT();
        String val5 = adUnit.getAdUnitId() + "@" + adUnit.getName() + "@" + getHighestAdjustedCpmKeyValue();
        // Two events share the unit and price fields: "load_fail" with request timing, and "retry"
        // with the current reload cap and retry attempt.
        _maxAds.sendAdTracking("multiple_interstitials","load_fail", val3, adRequestTime, val2, val5);

        String val3_2 = getReloadCap() + "@" + adUnit.getRetryAttempt() + "@" + (MediationUtil.getCurrentTimestamp() - adUnit.getAdRequestTime()) + "@" + adUnit.getRequestCount();
        _maxAds.sendAdTracking("multiple_interstitials","retry", val3, val3_2, val2, val5);
    }

    /**
     * Sorts the caller's list in place, which is why updateCpmFloor runs first in
     * updateDynamicBidsData; the average does not depend on order.
     */
    private void updateCpmCeil(List<Double> dynamicBidsData, int iBucket) {
        List<Double> bucketParams = bucketCeilMultiplier.get(iBucket);
        if (bucketParams.size() < 2) return;

        double averageCPM = dynamicBidsData.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        Collections.sort(dynamicBidsData);
        // Percentile positions are rounded counts used as 1-based ranks. Example with the twenty
        // values 1..20: 80% gives rank 16 (value 16), 85% rank 17 (value 17) and 90% rank 18
        // (value 18), so the blended percentile below is 17.
        int percentile80 = (int) Math.round(dynamicBidsData.size() * 0.80);
        double percentileCPM80 = 0.0;
        if (percentile80 > 0) {
            percentileCPM80 = dynamicBidsData.get(percentile80 - 1);
        }
        int percentile85 = (int) Math.round(dynamicBidsData.size() * 0.85);
        double percentileCPM85 = 0.0;
        if (percentile85 > 0) {
            percentileCPM85 = dynamicBidsData.get(percentile85 - 1);
        }
        int percentile90 = (int) Math.round(dynamicBidsData.size() * 0.90);
        double percentileCPM90 = 0.0;
        if (percentile90 > 0) {
            percentileCPM90 = dynamicBidsData.get(percentile90 - 1);
        }
        double percentileCPM = (percentileCPM80 + percentileCPM85 + percentileCPM90) / 3;
        double calculatedCeil1 = averageCPM * bucketParams.get(0);
        double calculatedCeil2 = percentileCPM * bucketParams.get(1);

        Log.d("DTC", "mediation log: max: multiple interstitials V3: calculateCeil: averageCPM: " + averageCPM + " , multiplier1: " + bucketParams.get(0));
        Log.d("DTC", "mediation log: max: multiple interstitials V3: calculateCeil: PercentileCPM: [" + String.format(Locale.US, "%.1f", percentileCPM80) + "," +  String.format(Locale.US, "%.1f", percentileCPM85) + "," +  String.format(Locale.US, "%.1f", percentileCPM90) + "] " + percentileCPM);
        Log.d("DTC", "mediation log: max: multiple interstitials V3: calculateCeil: PercentileCPM: " + percentileCPM + " , multiplier2:" + bucketParams.get(1));
        if (calculatedCeil1 >= calculatedCeil2) {
            dynamicBidTrackingData.append("@cm1@");
            dynamicBidTrackingData.append(bucketParams.get(0));
            cpmCeil = String.valueOf(calculatedCeil1);
            Log.d("DTC", "mediation log: max: multiple interstitials V3: calculateCeil: ComputedCeil: " + calculatedCeil1);
        } else {
            dynamicBidTrackingData.append("@cm2@");
            dynamicBidTrackingData.append(bucketParams.get(1));
            cpmCeil = String.valueOf(calculatedCeil2);
            Log.d("DTC", "mediation log: max: multiple interstitials V3: calculateCeil: ComputedCeil: " + calculatedCeil2);
        }
    }

    /**
     * The floor is the smaller of the average times the first multiplier and the highest loaded
     * CPM from MaxAds times the second.
     */
    private void updateCpmFloor(List<Double> dynamicBidsData, int iBucket) {
        List<Double> bucketParams = bucketFloorMultiplier.get(iBucket);
        if (bucketParams.size() < 2) return;
        double averageCPM = dynamicBidsData.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double maxLoadedCPM = _maxAds.getMaxLoadedCpm(true);
        double calculatedFloor1 = averageCPM * bucketParams.get(0);
        double calculatedFloor2 = maxLoadedCPM * bucketParams.get(1);

        Log.d("DTC", "mediation log: max: multiple interstitials V3: calculateFloor: averageCPM: " + averageCPM + " , floor multiplier 1: " + bucketParams.get(0));
        Log.d("DTC", "mediation log: max: multiple interstitials V3: calculateFloor: MaxLoadedCPM: " + maxLoadedCPM + " , floor multiplier 2: " + bucketParams.get(1));

        if (maxLoadedCPM == 0.0 || calculatedFloor1 <= calculatedFloor2) {
            dynamicBidTrackingData.append("@fm1@");
            dynamicBidTrackingData.append(bucketParams.get(0));
            cpmFloor = String.valueOf(calculatedFloor1);
            Log.d("DTC", "mediation log: max: multiple interstitials V3: calculateFloor: ComputedFloor: " + calculatedFloor1);
        } else {
            dynamicBidTrackingData.append("@fm2@");
            dynamicBidTrackingData.append(bucketParams.get(1));
            cpmFloor = String.valueOf(calculatedFloor2);
            Log.d("DTC", "mediation log: max: multiple interstitials V3: calculateFloor: ComputedFloor: " + calculatedFloor2);
        }
    }

    // Updates floor & ceil when required
    private void updateDynamicBidsData() {
        // Runs before every load request. It needs at least minImpressionsForDynamicBids recent
        // CPMs, floorFixSwitch, caching enabled, a bucket other than -1 and multiplier entries for
        // that bucket; otherwise the previous ceiling, floor and bucket stay.
        List<Double> dynamicBidsData = Mediation.getInstance().getFeatureController().getHistoricDataNative().getAdTypeCpmLastNImps("INTERSTITIAL", priceHistImps);
        Log.d("DTC", "mediation log: max: multiple interstitial: going to update dynamic bids data " + dynamicBidsData.size() + " " + floorFixSwitch +  " " + cachingMultipleInterstitialOn);
        if (dynamicBidsData.size() >= minImpressionsForDynamicBids && floorFixSwitch) {
            if (cachingMultipleInterstitialOn) {
                int iBucket = getAdLoadBucket();
                Log.d("DTC", "mediation log: max: multiple interstitials V3: interstitialsloaded: " + Mediation.getInstance().getInterstitialAdModel().getNumberOfLoadedAdUnits() + ", adloadedbucket: " + iBucket);
                if (iBucket != -1) {
                    if (bucketCeilMultiplier.size() <= iBucket || bucketFloorMultiplier.size() <= iBucket) return;
                    cpmCeilFloorBucket = String.valueOf(iBucket);
                    avgCpm = dynamicBidsData.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
                    Log.d("DTC", "mediation log: max: multiple interstitials V3: calculateFloorCeil: " + dynamicBidsData + " averageCPM: " + avgCpm);

                    // The tracking trace is rebuilt from scratch on each update, with the floor
                    // part before the ceiling part.
                    dynamicBidTrackingData.setLength(0);
                    dynamicBidTrackingData.append(avgCpm);
                    updateCpmFloor(dynamicBidsData, iBucket);
                    updateCpmCeil(dynamicBidsData, iBucket);
                    dynamicBidsInterstitialOn = true;
                    Log.d("DTC", "mediation log: max: multiple interstitial: dynamic tracking data " + dynamicBidTrackingData);
                }
            }
        }
    }

    // Updates the MIN CPM for IT failure
    private void updateReloadItCpmThreshold() {
        // Example: a recent average of 4.0 with reloadCpmThreshold 0.5 gives a threshold of 2.0.
        // Too few impressions leave the previous threshold and its calculated flag unchanged.
        List<Double> dynamicBidsData = Mediation.getInstance().getFeatureController().getHistoricDataNative().getAdTypeCpmLastNImps("INTERSTITIAL", priceHistImps);
        if (dynamicBidsData.size() < minImpressionsForDynamicBids) return;
        double averageCPM = dynamicBidsData.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        reloadItCpmThreshold = averageCPM * reloadCpmThreshold;
        isInterstitialReloadThresholdCalculated = true;
    }

    // Updates the MIN CPM for RV failure
    private void updateReloadRvCpmThreshold() {
        // Same computation as the interstitial threshold, over rewarded history.
        List<Double> dynamicBidsData = Mediation.getInstance().getFeatureController().getHistoricDataNative().getAdTypeCpmLastNImps("REWARDED", priceHistImps);
        if (dynamicBidsData.size() < minImpressionsForDynamicBids) return;
        double averageCPM = dynamicBidsData.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        reloadRvCpmThreshold = averageCPM * reloadCpmThreshold;
        isRewardedVideoReloadThresholdCalculated = true;
    }

    // Checks eligibility to turn on rv in it
    private boolean updateRvSwitchEligibility() {
        // Decides whether rewarded units may compete as interstitials, sends an
        // "rv_in_it_eligibility" event and returns the result. Counts use ad-type codes 1 and 3
        // over the window, and the per-DAU averages stay 0 when there are no DAU days.
        long startTime = MediationUtil.getDMinusNthDayMidnightTimestamp(14);
        long endTime = MediationUtil.getDMinusNthDayMidnightTimestamp(1);

        // Default window is 14 days window ending yesterday midnight of user device
        int w2eNumDau = Mediation.getInstance().getFeatureController().getAdsSdk().getDauDays(startTime, endTime);
        int w2eITCount = Mediation.getInstance().getFeatureController().getAdsSdk().getAdTypeImpressionCount(1, startTime, endTime);
        int w2eRVCount = Mediation.getInstance().getFeatureController().getAdsSdk().getAdTypeImpressionCount(3, startTime, endTime);
        int w2ePlacementITCount = Mediation.getInstance().getFeatureController().getAdsSdk().getPlacementImpressionCount(1, startTime, endTime);
        int w2ePlacementRVCount = Mediation.getInstance().getFeatureController().getAdsSdk().getPlacementImpressionCount(3, startTime, endTime);

        // AdType RV & IT impressions/user
        double w2eAvgITDau = 0.0, w2eAvgRVDau = 0.0;
        if (w2eNumDau > 0) {
            w2eAvgRVDau = w2eRVCount / (double) w2eNumDau;
            w2eAvgITDau = w2eITCount / (double) w2eNumDau;
        }

        // Placement RV & IT impressions/user
        double w2ePlacementAvgITDau = 0.0, w2ePlacementAvgRVDau = 0.0;
        if (w2eNumDau > 0) {
            w2ePlacementAvgITDau = w2ePlacementITCount / (double) w2eNumDau;
            w2ePlacementAvgRVDau = w2ePlacementRVCount / (double) w2eNumDau;
        }

        // -1 marks "no interstitial placement impressions", which fails the ratio condition.
        // Example: 6 rewarded over 40 interstitial placement impressions gives 0.15, under the
        // default limit 0.2.
        double w2eRvOverIt = -1.0;
        if (w2ePlacementITCount > 0) {
            w2eRvOverIt = w2ePlacementRVCount / (double) w2ePlacementITCount;
        }

        Log.d("DTC", "mediation log: max: multiple interstitials V3: RV_IT_Ratio: " + w2ePlacementRVCount + "/" + w2ePlacementITCount + " > " + w2eRvOverIt);
        int roundedCalenderDay = Mediation.getInstance().getFeatureController().getAdsSdk().getHistoricClient().getCalenderDayForUser();
        // The gates apply in sequence and can only switch eligibility off: calendar day, then DAU
        // days, then the ratio and per-DAU mode.
        boolean isRvEnabled = rvEligibleDiff != -1 && roundedCalenderDay >= rvEligibleDiff;
        if (!isRvEnabled) {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: rv_in_it eligibility: false RV_in_IT_mindiff");
        }

        // Example: with the default of 2, three DAU days pass and two do not.
        if (w2eNumDau <= minRvDauDayForRv) {
            isRvEnabled = false;
            Log.d("DTC", "mediation log: max: multiple interstitials V3: rv_in_it eligibility: false min_w2e_dau_days");
        }

        boolean isW2eRvOverItOnCondition = w2eRvOverIt != -1 && w2eRvOverIt < rvToItRatioRuntime.get(0);
        boolean isRvOverDauOnCondition = false;
        String RvOverDauConfigName = "max_avgw2e_dau_day";
        double DauDayForRVCondition = maxAvgRvAdTypeDauDayForRV;
        // The placement-level limit replaces the ad-type one whenever it is set to anything other
        // than -1; the tracked config name follows that choice.
        if (maxAvgRvPlacementDauDayForRV == -1.0) {
            isRvOverDauOnCondition = w2eAvgRVDau < maxAvgRvAdTypeDauDayForRV;
        } else {
            RvOverDauConfigName = "max_avgw2e_placement_dau_day";
            DauDayForRVCondition = maxAvgRvPlacementDauDayForRV;
            isRvOverDauOnCondition = w2ePlacementAvgRVDau < maxAvgRvPlacementDauDayForRV;
        }

        // Mode checks are exact double comparisons on the second parsed "rvitr" value.
        if (rvToItRatioRuntime.get(1) == -1) {
            if (!isRvOverDauOnCondition) {
                isRvEnabled = false;
                Log.d("DTC", "mediation log: max: multiple interstitials V3: rv_in_it eligibility: false " + RvOverDauConfigName);
            }
        } else if (rvToItRatioRuntime.get(1) == 0.0){
            if (!isRvOverDauOnCondition || !isW2eRvOverItOnCondition) {
                isRvEnabled = false;
                Log.d("DTC", "mediation log: max: multiple interstitials V3: rv_in_it eligibility: false " + RvOverDauConfigName + " AND RV_IT_ratio");
            }
        } else if (rvToItRatioRuntime.get(1) == 1.0){
            if (!isRvOverDauOnCondition && !isW2eRvOverItOnCondition) {
                isRvEnabled = false;
                Log.d("DTC", "mediation log: max: multiple interstitials V3: rv_in_it eligibility: false " + RvOverDauConfigName + " OR RV_IT_ratio");
            }
        }

        // Tracking purpose -> string formatting
        String rvInItEligibilityVal1 = w2eNumDau + "@" + minRvDauDayForRv;
        // The mode is sent truncated to an int, so -1.0 is sent as -1.
        String rvInItEligibilityVal2 = w2eAvgRVDau + "@" + w2eAvgITDau + "@" + w2ePlacementAvgRVDau + "@" + w2ePlacementAvgITDau + "@" + DauDayForRVCondition + "@" + w2eRvOverIt + "@" + rvToItRatioRuntime.get(1).intValue();
        String rvInItEligibilityVal3 = Mediation.getInstance().gameSpecificAdmonCallback.getIsPayer() + "@" + roundedCalenderDay;
        _maxAds.sendAdTracking("multiple_interstitials", "rv_in_it_eligibility", Boolean.toString(isRvEnabled), rvInItEligibilityVal1, rvInItEligibilityVal2, rvInItEligibilityVal3);

        if (isRvEnabled) {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: rv_in_it eligibility: true");
        }
        return isRvEnabled;
    }


    // Reloads loaded interstitials that stayed unshown longer than the not-shown cooldown
    public void checkTimeoutReload() {
        Log.d("DTC", "mediation log: max: multiple interstitials V3: checkTimeoutReload");
        InterstitialAdModel interstitialAdModel = Mediation.getInstance().getInterstitialAdModel();
        for (Map.Entry<String, AdUnitIt> itEntry : interstitialAdModel.getNameToAdUnitMap(1).entrySet()) {
            AdUnit itAdUnit = itEntry.getValue();
            if (itAdUnit == null || !itAdUnit.getLoaded() || itAdUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED) continue;
            Log.d("DTC", "mediation log: max: multiple interstitials V3: checkReloadTime: name - " + itAdUnit.getName() + " time since not used - : " + itAdUnit.getTimeFromLastLoad());
            // Each loaded non-rewarded unit whose time since last load exceeds the cooldown gets
            // an "ad_destroy" event and a reload; reload itself skips units mid-load or without an
            // ad object.
            if (itAdUnit.getTimeFromLastLoad() > reloadNotShownCooldown) {
                Log.d("DTC", "mediation log: max: multiple interstitials V3: checkReloadTime: " + itAdUnit.getName());
                String val2 = itAdUnit.getCpm() + "@" + reloadItCpmThreshold;
                String val3 = itAdUnit.getAdUnitId() + "@" + itAdUnit.getName();
                _maxAds.sendAdTracking("multiple_interstitials","ad_destroy", "success", "ad_exceed_not_shown", val2, val3);
                reload(itAdUnit, "NOT_SHOWN_TIMER");
            }
        }
    }

    /**
     * Sets MaxAds as the revenue, event and ad review listener of each new ad object.
     */
    public MaxInterstitialAd createInterstitialAdObj(Activity activity, String adUnitId) {
        MaxInterstitialAd ad = new MaxInterstitialAd(adUnitId, activity);
        Log.i("DTC", "mediation log: max: multiple interstitials V3: init logic: " + "ad object is created: " + adUnitId);
        ad.setRevenueListener(_maxAds);
        ad.setListener(_maxAds);
        ad.setAdReviewListener(_maxAds);

        // The unit is found by id, so it must already be in the model; initialiseAdUnit and reload
        // both register it before calling here, otherwise the auto-retry flag is not set.
        AdUnit adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitId);
        if (null != adUnit) {
            if (_maxAds.getMaxFeatureControllerInstance().getSequentialAdLoadingInstance().shouldDisableItAutoRetries(adUnit.getName().equals("RV_BACKFILL"))) {
                Log.d("DTC", "mediation log: max: multiple interstitials V3: disabling auto retry for adUnitId " + adUnit.getAdUnitId());
                ad.setExtraParameter("disable_auto_retries", "true");
                _maxAds.sendAdTracking("", "autoretries_status", "", adUnit.getAdUnitId(), "", "");
            }
        }
        return ad;
    }

    // Creates the interstitial adUnit model for the given name
    public AdUnitIt createInterstitialAdUnit(String adUnitName, String adUnitId) {
        // RV_BACKFILL is created as a rewarded adUnit
        AdUnitIt adUnit;
        // Only the name decides the kind: "RV_BACKFILL" gets the "w2e"/"max_rv_backfill" labels
        // and its own numeric codes, every other name the "interstitial"/"max_vi" ones.
        if (adUnitName.equals("RV_BACKFILL")) {
            adUnit = new AdUnitIt(2, adUnitName, 1, adUnitId, "w2e", "max_rv_backfill", 3, 1);
        } else {
            adUnit = new AdUnitIt(1, adUnitName, 1, adUnitId, "interstitial", "max_vi", 1, 1);
        }
        return adUnit;
    }

    // this loads sorted ( by index num ) adUnit abbreviations and their cpms in a string: IT1-10.000000@IT2-20.000000
    public String getAbbrAdUnitNamesToCpmData(MaxAd impressionData) {
        // Units come in sorted name order, each followed by "@"; a unit that is not loaded gets an
        // empty value unless it matches the impression's placement, which supplies revenue × 1000.
        // RV_BACKFILL, when present, is appended last without a trailing "@", so without it the
        // result ends in "@".
        String retValue = "";
        InterstitialAdModel interstitialAdModel = Mediation.getInstance().getInterstitialAdModel();

        List<String> sortedKeys = new ArrayList<>(interstitialAdModel.getNameToAdUnitMap(1).keySet());
        Collections.sort(sortedKeys);
        StringBuilder adUnitNamesToCPM = new StringBuilder();

        for (String str : sortedKeys) {
            // key is adUnit name like 'interstitial_1'
            AdUnit adUnit = interstitialAdModel.getAdUnitForName(str);
            if (adUnit == null || adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED) continue;

            String cpmVal = "";
            if (adUnit.getLoaded()) {
                cpmVal = String.format(Locale.US, "%.6f", adUnit.getCpm());
            } else {
                // from impression data
                if (impressionData != null && adUnit.getName().equals(impressionData.getPlacement())) {
                    cpmVal = String.format(Locale.US, "%.6f", impressionData.getRevenue() * 1000);
                }
            }

            adUnitNamesToCPM.append(_maxAds.getAbbreviationFromAdUnitName(adUnit.getName()));
            adUnitNamesToCPM.append("-").append(cpmVal);
            adUnitNamesToCPM.append("@");
        }

        AdUnit adUnit = interstitialAdModel.getAdUnitForName("RV_BACKFILL");
        if (adUnit != null) {
            String cpmVal = "";
            if (adUnit.getLoaded()) {
                cpmVal = String.format(Locale.US, "%.6f", adUnit.getCpm());
            } else {
                // from impression data
                if (impressionData != null && adUnit.getName().equals(impressionData.getPlacement())) {
                    cpmVal = String.format(Locale.US, "%.6f", impressionData.getRevenue() * 1000);
                }
            }
            adUnitNamesToCPM.append(_maxAds.getAbbreviationFromAdUnitName(adUnit.getName()));
            adUnitNamesToCPM.append("-").append(cpmVal);
        }

        if (adUnitNamesToCPM.length() > 0) {
            retValue = adUnitNamesToCPM.toString();
        }

        return retValue;

    }

    public String getCPMDataForAllAdUnits(MaxAd maxAd) {
        String retValue = "";
        InterstitialAdModel interstitialAdModel = Mediation.getInstance().getInterstitialAdModel();

        // Sort by adUnit name
        List<String> sortedKeys = new ArrayList<>(interstitialAdModel.getNameToAdUnitMap(1).keySet());
        Collections.sort(sortedKeys);
        StringBuilder adUnitNamesToCPM = new StringBuilder();

        for (String str : sortedKeys) {
            // key is adUnit name like 'interstitial_1'
            AdUnit adUnit = interstitialAdModel.getAdUnitForName(str);
            if (adUnit == null || adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED) continue;
            // Same layout as getAbbrAdUnitNamesToCpmData but with raw doubles and no names; the
            // impression's revenue × 1000 replaces the stored CPM for the matching placement,
            // loaded or not.
            double cpmVal = adUnit.getCpm();
            if (maxAd != null && adUnit.getName().equals(maxAd.getPlacement())) {
                cpmVal = maxAd.getRevenue() * 1000;
            }
            adUnitNamesToCPM.append(cpmVal).append("@");
        }

        AdUnit adUnit = interstitialAdModel.getAdUnitForName("RV_BACKFILL");
        if (adUnit != null) {
            double cpmVal = adUnit.getCpm();
            if (maxAd != null && adUnit.getName().equals(maxAd.getPlacement())) {
                cpmVal = maxAd.getRevenue() * 1000;
            }
            adUnitNamesToCPM.append(cpmVal);
        }

        if (adUnitNamesToCPM.length() > 0) {
            retValue = adUnitNamesToCPM.toString();
        }

        return retValue;
    }

    /**
     * The stored floor without the local-time multiplier; an empty floor reads as 0.0.
     */
    public double getCpmFloor() {
        if (!MediationUtil.isStringValid(cpmFloor)) return 0.0;
        return Double.parseDouble(cpmFloor);
    }

    /**
     * Non-rewarded names sorted and joined with "@", e.g. "interstitial_0@interstitial_1"; an
     * empty model gives "".
     */
    public String getDefaultInterstitialAdUnitNames() {
        StringBuilder retValue = new StringBuilder();
        InterstitialAdModel interstitialAdModel = Mediation.getInstance().getInterstitialAdModel();

        // TreeMap auto sorts the keys
        TreeMap<String, AdUnit> itMap = new TreeMap<>(interstitialAdModel.getNameToAdUnitMap(1));
        for (Map.Entry<String, AdUnit> entry : itMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            if (adUnit == null || adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED) continue;

            retValue.append(entry.getKey());
            retValue.append("@");
        }

        // Drops the single trailing "@".
        if (MediationUtil.isStringValid(retValue.toString())) {
            retValue = new StringBuilder(retValue.substring(0, retValue.length() - 1));
        }

        return retValue.toString();
    }

    public boolean getDestroyAndReloadFixSwitch() {
        return destroyAndReloadFixSwitch;
    }

    public boolean getFloorSwitch() {
        return _maxMediationMultipleInterstitialsV3.getFloorSwitch();
    }

    // Returns the highest cpm as adjusted data in abbreviated order along with adUnit abbreviation to be sent to flutter with onImpressionPaid event
    public String getHighestAdjustedCpmKeyValue() {
        // Keeps the unit with the highest CPM; only a strictly greater CPM replaces the pick, so
        // equal CPMs keep the first found in map order. RV_BACKFILL joins when its switch is on,
        // and VIDEO_1/VIDEO_2 compete with their CPM times the rewarded multiplier.
        double highestCpm = 0.0;
        String adUnitName = "";

        InterstitialAdModel interstitialAdModel = Mediation.getInstance().getInterstitialAdModel();
        for (String str : interstitialAdModel.getNameToAdUnitMap(1).keySet()) {
            // key is adUnit name like 'interstitial_1'
            AdUnit adUnit = interstitialAdModel.getAdUnitForName(str);
            if (adUnit == null || adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED) continue;

            if (adUnit.getCpm() > highestCpm) {
                highestCpm = adUnit.getCpm();
                adUnitName = adUnit.getName();
            }
        }

        if (_maxAds.getMaxMediationInterstitialHandler().getRvbSwitch()) {
            AdUnit adUnit = interstitialAdModel.getAdUnitForName("RV_BACKFILL");
            if (adUnit != null && adUnit.getCpm() > highestCpm) {
                highestCpm = adUnit.getCpm();
                adUnitName = adUnit.getName();
            }
        }

        // Example: a best interstitial at 3.0 and VIDEO_1 at 2.0 with multiplier 1.8 give 3.6, so
        // VIDEO_1 wins and its abbreviation is returned with "3.600000".
        if (_maxAds.getMaxMediationInterstitialHandler().getRvSwitch()) {
            AdUnit adUnit1 = _maxAds.getAdUnitForAdUnitName("VIDEO_1");
            AdUnit adUnit2 = _maxAds.getAdUnitForAdUnitName("VIDEO_2");

            if (adUnit1 != null && adUnit1.getCpm() * _maxAds.getMaxMediationInterstitialHandler().getRvMultiplierValue() > highestCpm) {
                highestCpm = adUnit1.getCpm() * _maxAds.getMaxMediationInterstitialHandler().getRvMultiplierValue();
                adUnitName = "VIDEO_1";
            }
            if (adUnit2 != null && adUnit2.getCpm() * _maxAds.getMaxMediationInterstitialHandler().getRvMultiplierValue() > highestCpm) {
                highestCpm = adUnit2.getCpm() * _maxAds.getMaxMediationInterstitialHandler().getRvMultiplierValue();
                adUnitName = "VIDEO_2";
            }
        }

        // All CPMs at 0 leave no name, and the result is "".
        if (!MediationUtil.isStringValid(adUnitName)) {
            return "";
        }

        return _maxAds.getAbbreviationFromAdUnitName(adUnitName) + "-" + String.format(Locale.US, "%.6f", highestCpm);
    }

    /**
     * Lists names whose ad object exists, in the map's iteration order; only one trailing
     * character is trimmed, which matches a one-character delimiter.
     */
    public String getInitializedAdUnitNames(String delimeter) {
        StringBuilder retValue = new StringBuilder();
        InterstitialAdModel interstitialAdModel = Mediation.getInstance().getInterstitialAdModel();
        for (Map.Entry<String, AdUnitIt> entry : interstitialAdModel.getNameToAdUnitMap(1).entrySet()) {
            AdUnit adUnit = entry.getValue();
            if (adUnit == null || adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED) continue;
            // Interstitial adObj is created
            if (_maxMediationMultipleInterstitialsV3.getAdObjForAdUnitId(adUnit.getAdUnitId()) != null) {
                retValue.append(entry.getKey());
                retValue.append(delimeter);
            }
        }

        if (MediationUtil.isStringValid(retValue.toString())) {
            retValue = new StringBuilder(retValue.substring(0, retValue.length() - 1));
        }

        return retValue.toString();
    }

    // ensures 1st interstitial adUnit is always listed 1st
    public String getInterstitialInclusionAdUnitNames() {
        // The first interstitial always leads, prefixed with ":", whatever the switches say.
        StringBuilder retValue = new StringBuilder();
        InterstitialAdModel interstitialAdModel = Mediation.getInstance().getInterstitialAdModel();
        String firstInterstitialName = interstitialAdModel.getFirstInterstitialName();
        retValue.append(":").append(firstInterstitialName);

        List<Integer> interstitialInclusionSwitch = Mediation.getInstance().getMediationRvHandler().getInterstitialInclusionSwitch();

        List<String> sortedKeys = new ArrayList<>(interstitialAdModel.getNameToAdUnitMap(1).keySet());
        Collections.sort(sortedKeys);
        Log.d("DTC", "mediation log: mediationrvhandler: " + "sortedKeys start: " +  Arrays.toString(sortedKeys.toArray()));

        int i = 0;
        try {
            for (String str : sortedKeys) {
                Log.d("DTC", "mediation log: mediationrvhandler: " + "sortedKeys: " + str);

                if (str.equals(firstInterstitialName)) continue;

                AdUnit adUnit = interstitialAdModel.getAdUnitForName(str);
                // Units missing from the model are not skipped here, so they still take a switch
                // slot; rewarded units and units from another mediation source do not.
                if (adUnit != null && (adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED || adUnit.getMediationSource() != 1)) continue;

                // Switch slot i goes to the i-th eligible name after the first. Example: switches
                // [1, 0, 1] over interstitial_1..3 after interstitial_0 give
                // ":interstitial_0:interstitial_1:interstitial_3", and the loop ends once the
                // switches are used up.
                if (interstitialInclusionSwitch.size() > i && interstitialInclusionSwitch.get(i) == 1) {
                    retValue.append(":").append(str);
                }

                i++;
                if (interstitialInclusionSwitch.size() <= i) break;
            }
        } catch (Exception e) {
            Log.d("DTC", "mediation log: mediationrvhandler: " + "Exception :" + e);
        }

        return retValue.toString();
    }

    public boolean getIsAdPlaying() { return isAdPlaying; }

    public boolean getIsInterstitialReloadThresholdCalculated() {
        return isInterstitialReloadThresholdCalculated;
    }

    public boolean getIsRewardedVideoReloadThresholdCalculated() {
        return isRewardedVideoReloadThresholdCalculated;
    }

    // This calculates the number of adUnits initialised
    public int getNumberOfAdUnitsInitialised() {
        // Counts entries whose ad object is set; ids not found in the model still count, and only
        // rewarded units are excluded.
        int count = 0;
        List<String> sortedKeys = new ArrayList<>(_maxMediationMultipleInterstitialsV3.getAdUnitIdToAdObjMap().keySet());
        try {
            for (String str : sortedKeys) {
                MaxInterstitialAd obj = _maxMediationMultipleInterstitialsV3.getAdObjForAdUnitId(str);
                if (obj != null) {
                    AdUnit adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(obj.getAdUnitId());
                    if (adUnit != null && adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED) continue;
                    count++;
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }


        return count;
    }

    public int getPriceHistImps() {
        return priceHistImps;
    }

    public int getReloadAdUnitCount() {
        return reloadAdUnitCount;
    }

    // Lower-cases "VIDEO_" names when multiple rewarded caching V2 is on
    public List<String> getReloadAdUnits() {
        // The change is made in the stored list itself, so "VIDEO_2" stays "video_2" for every
        // later caller.
        if (Mediation.getInstance().getFeatureController().getAdsSdk().isCachingMultipleRewardedV2On()) {
            reloadAdUnits.replaceAll(s -> s.startsWith("VIDEO_") ? s.toLowerCase() : s);
        }
        return reloadAdUnits;
    }

    public double getReloadItCpmThreshold() {
        return reloadItCpmThreshold;
    }

    public double getReloadRvCpmThreshold() {
        return reloadRvCpmThreshold;
    }

    public void init() {
    }

    // Enable multiple ITs here
    public void initialiseAdUnit(final Activity activity, final String adUnitName, final String adUnitId, boolean isFirstCall, boolean isRegularCall) {
        // Always replaces the model entry for this name with a fresh unit and maps the id to it
        // before any ad object exists, because createInterstitialAdObj and load both look the unit
        // up by id.
        AdUnitIt adUnit = createInterstitialAdUnit(adUnitName, adUnitId);
        InterstitialAdModel interstitialAdModel = Mediation.getInstance().getInterstitialAdModel();
        interstitialAdModel.updateNameToAdUnitMap(adUnitName, adUnit);
        interstitialAdModel.updateAdUnitIdToNameMap(adUnitId, adUnitName);
        Log.d("DTC", "mediation log: max: multiple interstitials V3: init logic: " + "initialiseAdUnit: " + adUnit.getJSONObject().toString());

        if (isFirstCall) {
            // Initialises adObj for interstitial ads
            MaxInterstitialAd adObj = createInterstitialAdObj(activity, adUnitId);
            _maxMediationMultipleInterstitialsV3.updateAdUnitIdToAdObjMap(adUnitId, adObj);

            // Calls tracking
            Mediation.getInstance().getUnifiedTracking().sendAdUnitInitTracking(adUnit);

            // Call load request
            load(adUnitId, false, "initial_request");

            // Schedules multipleIt Initialisation
            if (isRegularCall) {
                Log.d("DTC", "mediation log: max: multiple interstitials V3: init logic: " + "scheduleInterstitialAdUnitInitializer");
                // Example: a "tti" of 30 waits 30000 ms. The no-argument Handler posts to the
                // calling thread's Looper, so this must run on a thread that has one.
                long time_to_intialize_ms = TimeUnit.SECONDS.toMillis(timeToInitialize < 0 ? 30 : timeToInitialize);
                new Handler().postDelayed(() -> {
                    // Creating interstitial adUnits like "interstitial_2", "interstitial_3"
                    scheduleInterstitialAdUnitInitializer(activity);
                }, time_to_intialize_ms);
            }
        } else {
            // A null ad object records the id as known but not initialised, which is what
            // getAdUnitWithNullAdObj looks for when scheduling.
            _maxMediationMultipleInterstitialsV3.updateAdUnitIdToAdObjMap(adUnitId, null);
        }
    }

    /*
     * ========================================================================================
     * MultipleIt Query Functions
     * ========================================================================================
     */
    public boolean isAdUnitAvailable(AdUnit adUnit) {
        if (adUnit == null) return false;
        return _maxMediationMultipleInterstitialsV3.isAdUnitAvailable(adUnit);
    }
    /*
     * ========================================================================================
     * Load & Show Interstitials
     * ========================================================================================
     */public boolean isReloadEnabled () {
         // Reloading needs caching V3 enabled for the user, a positive reloadAdUnitCount and at
         // least one reload unit name.
         return Mediation.getInstance().getMediationItHandler().isItCachingV3EnabledForUser() && reloadAdUnitCount > 0 && !reloadAdUnits.isEmpty();
     }

    // returns true if VI back fill interstitial adunit is available: preloaded
    public boolean isRvBackFillAdUnitAvailable() {
        // True only when an RV_BACKFILL unit is registered and the model reports it available.
        AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName("RV_BACKFILL");
        if (adUnit != null) {
            return isAdUnitAvailable(adUnit);
        }
        return false;
    }

    public boolean load(final String adUnitId, final boolean isReLoad, final String loadSource) {
        Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "calling to load interstitial " + adUnitId);
        InterstitialAdModel interstitialAdModel = Mediation.getInstance().getInterstitialAdModel();
        AdUnitIt adUnit;
        // An empty id falls back to the first interstitial's unit.
        if (!MediationUtil.isStringValid(adUnitId)) {
            adUnit = interstitialAdModel.getAdUnitForName(interstitialAdModel.getFirstInterstitialName());
        } else {
            adUnit = interstitialAdModel.getAdUnitForAdUnitId(adUnitId);
        }
        if (null == adUnit) {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "interstitial adUnit is null for " + adUnitId);
            return false;
        }

        // Returns false without a request when the unit is unknown, has no ad object (a
        // "request_fail" event is sent) or is already loaded and ready.
        final MaxInterstitialAd adObj = _maxMediationMultipleInterstitialsV3.getAdObjForAdUnitId(adUnit.getAdUnitId());
        if (adObj == null) {
            _maxAds.sendAdTrackingWithAdUnitId(adUnit, "request_fail", "", "");
            Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "ad object is null, so not loading");
            return false;
        } else if (adUnit.getLoaded() && adObj.isReady()) {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "interstitial is already loaded, so not loading");
            return false;
        }

        // updates floor and ceil
        updateDynamicBidsData();

        final AdUnitIt finalAdUnit = adUnit;

        // runOnUiThread runs the block at once when called on the main thread, so request
        // bookkeeping and price data are applied before the model's load below; from another
        // thread the block is queued and its order against that load is not fixed.
        Mediation.getInstance().getMActivity().runOnUiThread(() -> {
            finalAdUnit.updateDataBeforeRequest(loadSource);
            finalAdUnit.setAdRequestTime();
            finalAdUnit.setLoadInProgress(true);
            finalAdUnit.setUserAvgCpmAtRequest(String.valueOf(avgCpm));
            interstitialAdModel.updateNameToAdUnitMap(finalAdUnit.getName(), finalAdUnit);

            Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "load call for " + adObj.getAdUnitId() + " " + adUnitId);

            String impressionLoadStats = interstitialAdModel.getNumberOfLoadedAdUnits() + "@" + getNumberOfAdUnitsInitialised() + "@" + isRvBackFillAdUnitAvailable() + "@" + totalAdUnitsAllowedInSession;
            boolean isValidPriceData = false;
            boolean isValidFloorData = false;
            String floorValue = "";
            String ceilValue = "";
            if (MediationUtil.isStringValid(cpmCeil)) {
                // "%5f" means width 5 with the default six decimals, so 2.5 becomes "2.500000";
                // these strings feed logging and the floor check.
                ceilValue = String.format(Locale.US, "%5f", Double.parseDouble(cpmCeil));
            }
            if (MediationUtil.isStringValid(cpmFloor)) {
                floorValue = String.format(Locale.US, "%5f", Double.parseDouble(cpmFloor));
            }
            // Price data is only set for units whose type is PS_AD_TYPE_INTERSTITIAL and only
            // after dynamic bids were turned on.
            if (dynamicBidsInterstitialOn && finalAdUnit.getPsAdType() == Mediation.PS_AD_TYPE_INTERSTITIAL) {
                try {
                    Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "id " + adUnitId + ": " + "floor: " + (!isReLoad && MediationUtil.isStringValid(cpmFloor) && getFloorSwitch()) + " , ceil: " + MediationUtil.isStringValid(cpmCeil));
                    Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "call to set price data: " + finalAdUnit.getRetryAttempt() + " " + isReLoad + " " + ceilValue + " " + floorValue);
                    double localTimeModifier = 1.0;
                    // A retry past the reload cap sends only the ceiling and leaves the floor
                    // empty; if no ceiling is stored nothing is set.
                    if (isReLoad) {
                        if (MediationUtil.isStringValid(cpmCeil)) {
                            _maxMediationMultipleInterstitialsV3.setDynamicBidForAdView(Mediation.getInstance().getMActivity(), adObj, cpmCeil, "");
                            isValidPriceData = true;
                        }
                    } else if (MediationUtil.isStringValid(floorValue) || MediationUtil.isStringValid(cpmCeil)) {
                        localTimeModifier = getLocalTimeModifierValue();
                        Log.d("DTC", "mediation log: max: multiple interstitials V3: calculateFloor: Adjusting floor with local time multiplier: " + cpmFloor + " * " + localTimeModifier);
                        // The floor sent is scaled by the local-time modifier, so a floor of 5.0
                        // with modifier 0.5 sends 2.5; with no floor only the ceiling is sent. The
                        // ceiling is passed unscaled.
                        floorValue = MediationUtil.isStringValid(cpmFloor) ? Double.toString(Double.parseDouble(cpmFloor) * localTimeModifier) : "";
                        _maxMediationMultipleInterstitialsV3.setDynamicBidForAdView(Mediation.getInstance().getMActivity(), adObj, cpmCeil, floorValue);
                        isValidPriceData = MediationUtil.isStringValid(cpmCeil);
                        isValidFloorData = MediationUtil.isStringValid(floorValue) && getFloorSwitch();
                    }
                    StringBuilder dynamicBidTrackingDataCopy = new StringBuilder(dynamicBidTrackingData.toString());
                    dynamicBidTrackingDataCopy.append("@");
                    if (isValidFloorData) {
                        dynamicBidTrackingDataCopy.append(localTimeModifier);
                    }
                    finalAdUnit.setDynamicBidTrackingDataForIT(dynamicBidTrackingDataCopy.toString());
                } catch (Exception e) {
                    Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "exception while setting ceil and floor values");
                    Analytics.logException(e);
                }
            } else {
                Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "id " + adUnitId + ": " + "floor: false, ceil: false");
            }

            // The unit records the bucket used at request time, which load and load-failure
            // tracking later report next to the current one.
            finalAdUnit.setRequestAdLoadBucket(cpmCeilFloorBucket);
            String val3 = finalAdUnit.getRetryAttempt() + "@" + finalAdUnit.getRequestCount();
            String val2 = cpmCeilFloorBucket + "@"  + cpmCeil + "@" + isValidPriceData + "@" + (MediationUtil.isStringValid(floorValue) ? floorValue : "") + "@" + isValidFloorData + "@" + finalAdUnit.getDynamicBidTrackingDataForIT();
            String val5 = finalAdUnit.getAdUnitId() + "@" + finalAdUnit.getName() + "@" + getHighestAdjustedCpmKeyValue();
            _maxAds.sendAdTracking("multiple_interstitials","request", impressionLoadStats, val3, val2, val5);
        });

        // The returned boolean is the result of the model's load, independent of the tracking
        // block above.
        return _maxMediationMultipleInterstitialsV3.load(adObj, loadSource);
    }

    @SuppressWarnings("unused")
    public void onAdClicked(MaxAd ad) {
        Log.d("DTC", "mediation log: max: multiple interstitials V3: " + ad.getPlacement() + ": " + "onAdClicked");
    }

    @SuppressWarnings("unused")
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d("DTC", "mediation log: max: multiple interstitials V3: " + ad.getPlacement() + ": " + "onAdDisplayFailed");
    }

    /**
     * The playing flag is set before any lookup, so it is set even for an unknown unit.
     */
    public void onAdDisplayed(MaxAd ad) {
        Log.d("DTC", "mediation log: max: multiple interstitials V3: " + ad.getPlacement() + ": " + "onAdDisplayed, network " + ad.getNetworkName());
        isAdPlaying = true;
        AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(ad.getAdUnitId());
        AdUnit curAd;

        if (null != adUnit) {
            Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
            curAd = adUnit;
        } else {
            curAd = _maxAds.getAdUnitForAdUnitId(ad.getAdUnitId());
        }

        // Updates IT cpm
        if (curAd == null) return;

        _maxAds.fireItViewCpmTracking(ad);

        // View sampling also needs the memory tracking view switch; the counter still grows while
        // the switch is off.
        if (Mediation.getInstance().getMemoryTrackingViewSwitch()) {
            if (memoryTrackingViewCount == -1 || memoryTrackingViewCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate()) {
                _maxAds.trackMemoryForUser(curAd, "view");
                memoryTrackingViewCount = 0;
            }
        }

        memoryTrackingViewCount++;
    }

    public void onAdHidden(MaxAd ad) {
        Log.d("DTC", "mediation log: max: multiple interstitials V3: " + ad.getPlacement() + ": " + "onAdHidden");
        Log.d("DTC", "mediation log: historical client: Storing historical placement data: rewardedCPMs: " +  Mediation.getInstance().getFeatureController().getAdsSdk().getRevenueLatestNImps(3));
        AdUnit adUnit = _maxAds.getAdUnitForAdUnitId(ad.getAdUnitId());

        if (adUnit == null) return;

        // Close sampling has no switch check, unlike view sampling.
        if (memoryTrackingCloseCount == -1 || memoryTrackingCloseCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate()) {
            _maxAds.trackMemoryForUser(adUnit, "close");
            memoryTrackingCloseCount = 0;
        }
        memoryTrackingCloseCount++;

        // Clears how the unit is currently used and asks MaxAds for fresh bids keyed by its name
        // before the playing flag is cleared.
        adUnit.resetCurrentlyUsedAs();

        // to update next ITs.
        _maxAds.getBids(adUnit.getName());

        isAdPlaying = false;
    }

    /**
     * Without a registered unit nothing is tracked or retried.
     */
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "onAdLoadFailed: " + "adUnit is null " + adUnitId);
            return;
        }

        Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
        Log.d("DTC", "mediation log: max: multiple interstitials V3: " + adUnit.getName() + ": " + "interstitial failed to load: " + error);

        Mediation.getInstance().updateAdUnitLoadStatus(false, adUnit);

        // The cap is read before the bucket update below; the stored bucket index is shared by all
        // units, so a bucket change seen by any failure resets only the current unit's bucket
        // retry count.
        int reloadCap = getReloadCap();
        if (getFloorSwitch() && floorFixSwitch) {
            int iBucket = getAdLoadBucket();
            if (reloadCapBucketIndex != iBucket) {
                adUnit.resetReloadBucketRetryAttempt();
            }
            reloadCapBucketIndex = iBucket;
        }

        long retryDelay;
        // Past the cap, and for rewarded units, the delay is 2^n seconds with n capped at 6, so at
        // most 64 s. Example without floorFixSwitch: cap 3 and retry attempt 5 give n = 2 and 4 s;
        // with it, n is the unit's bucket retry count.
        if (adUnit.getRetryAttempt() > reloadCap || adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED) {
            adUnit.incReloadBucketRetryAttempt();
            int num = floorFixSwitch ? adUnit.getReloadBucketRetryAttempt() : adUnit.getRetryAttempt() - Math.max(reloadCap, 0);
            retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, num)));
        } else if (retryTimeGap.get(0) == -1 || retryTimeGap.size() < 2) {
            retryDelay = 0;
        } else {
            // Example with "2_64": attempt 3 gives min(2 × 4, 64) = 8 s and attempt 7 gives
            // min(128, 64) = 64 s; attempt 0 gives 2^-1 truncated to 0, so 0 s. A cap of -1 sends
            // every non-negative attempt to the branch above.
            retryDelay = Math.min((long) retryTimeGap.get(0) * (long) Math.pow(2, adUnit.getRetryAttempt() - 1), retryTimeGap.get(1));
            retryDelay = TimeUnit.SECONDS.toMillis(retryDelay);
        }

        Log.d("DTC", "mediation log: max: multiple interstitials V3: " + adUnit.getName() + ": " + "load failure, retry after: " + retryDelay + " "  + adUnit.getRetryAttempt());
        String val4 =  adUnit.getAdUnitId() + "@";
        if (error.getWaterfall() != null) {
            val4 = val4 + error.getWaterfall().getName();
        }
        String errorString = error.toString();
        // The error text is cut to its first 50 characters for this event.
        _maxAds.sendAdTrackingWithAdUnitId(adUnit,"load_fail", adUnit.getAdTimeToLoad() + "", errorString.substring(0, Math.min(50, errorString.length())), val4);

        sendLoadFailTracking(adUnit, error.toString());

        final AdUnitIt finalAdUnit = adUnit;
        final long scheduleTimestamp = MediationUtil.getCurrentTimestamp();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String val4 = finalAdUnit.getAdUnitId() + "@";
                if (error.getWaterfall() != null) {
                    val4 = val4 + error.getWaterfall().getName();
                }
                _maxAds.sendAdTrackingWithAdUnitId(finalAdUnit,"retry", finalAdUnit.getRetryAttempt() + "", "", val4);

                // The cap is read again when the retry fires; an attempt past it is loaded as a
                // failed attempt, which sends only the ceiling.
                int reloadLimit = getReloadCap();
                boolean isFailedAttempt = reloadLimit != -1 && finalAdUnit.getRetryAttempt() > reloadLimit;
                Log.d("DTC", "mediation log: max: multiple interstitials V3: " + finalAdUnit.getName() + " " + "going for retry now: " + (MediationUtil.getCurrentTimestamp() - scheduleTimestamp));
                load(finalAdUnit.getAdUnitId(), isFailedAttempt, "retry_request");
            }
        }, retryDelay);
    }

    /**
     * A ready ad object sets the unit's CPM to revenue × 1000 (revenue 0.0025 gives 2.5) and marks
     * it loaded; otherwise the callback is tracked as "load_s_fail" and the unit is not marked
     * loaded here.
     */
    public void onAdLoaded(final MaxAd ad) {
        if (ad == null) return;
        Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "onAdLoaded: " + "id " + ad.getAdUnitId() + ", network " + ad.getNetworkName() + " revenue " + Double.parseDouble(new Formatter(Locale.US).format("%.6f", ad.getRevenue() * 1000).toString()));
        AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null) {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "onAdLoaded: " + "adUnit is null " + ad.getAdUnitId());
            return;
        }

        if (memoryTrackingLoadCount == -1 || memoryTrackingLoadCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate()) {
            _maxAds.trackMemoryForUser(adUnit, "load");
            memoryTrackingLoadCount = 0;
        }
        memoryTrackingLoadCount++;
        MaxInterstitialAd adObj = _maxMediationMultipleInterstitialsV3.getAdObjForAdUnitId(adUnit.getAdUnitId());
        if ( adObj == null) {
            return;
        }

        String val1 = "load";
        boolean isReady = adObj.isReady();
        if (isReady) {
            adUnit.setCpm(ad.getRevenue() * 1000);
            adUnit.setLoaded(true);
            Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);

        } else {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: " + adUnit.getName() + ": " + "is loaded: " + "fail" + ad.getNetworkName() + " - " + adUnit.getAdUnitId());
            val1 = "load_s_fail";
        }

        Mediation.getInstance().updateAdUnitLoadStatus(isReady, adUnit);

        // Any load callback, ready or not, clears the unit's bucket retry count.
        adUnit.resetReloadBucketRetryAttempt();

        String val4 = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@";
        if (ad.getWaterfall() != null) {
            val4 = val4 + ad.getWaterfall().getName();
        }
        String val3 = adUnit.getAdTimeToLoad() + "@" + adUnit.getTimeFromLastLoad() + "@" + adUnit.getRequestCount();
        String val2 = ad.getNetworkName() + "@";
        try {
            Formatter formatter = new Formatter(Locale.US);
            formatter.format("%.6f", ad.getRevenue());
            val2 = val2 + formatter.toString();
            formatter.close();
        } catch (Exception e) {
            Analytics.logException(e);
        }
        _maxAds.sendAdTrackingWithAdUnitId(adUnit, val1, val3, val2, val4);
        _maxAds.sendAdTrackingWithAdUnitId(adUnit, "load_status", "", adUnit.getName(), val4);

        // Same bucket choice as sendLoadFailTracking, so load and load-failure events report
        // buckets alike.
        String loadBucket = cpmCeilFloorBucket;
        if (floorFixSwitch) {
            loadBucket = String.valueOf(getAdLoadBucket());
        }
        String val3_2 = Mediation.getInstance().getInterstitialAdModel().getNumberOfLoadedAdUnits() + "@" + getNumberOfAdUnitsInitialised() + "@" + isRvBackFillAdUnitAvailable() + "@" + totalAdUnitsAllowedInSession;
        String val3_3 = MediationUtil.getCurrentTimestamp() - adUnit.getAdRequestTime() + "@" + (MediationUtil.getCurrentTimestamp() - Mediation.getInstance().getMediationItHandler().getLastInterstitialShowTime()) + "@" + adUnit.getRetryAttempt() + "@" + adUnit.getRequestCount();
        String val2_2 = adUnit.getNetworkServed() + "@" + adUnit.getCpm() + "@" + adUnit.getCpmCeil() + "@" + (!adUnit.getCpmCeil().equals("0.0") && !adUnit.getCpmCeil().equals("1000.0")) + "@" + adUnit.getCpmFloor() + "@" + (!adUnit.getCpmFloor().equals("0.0") && getFloorSwitch()) + "@" + adUnit.getRequestAdLoadBucket() + "@" + loadBucket + "@" + adUnit.getDynamicBidTrackingDataForIT();
        String val5_2 = adUnit.getAdUnitId() + "@" + adUnit.getName() + "@" + getHighestAdjustedCpmKeyValue();
        _maxAds.sendAdTracking("multiple_interstitials","load", val3_2, val3_3, val2_2, val5_2);

        Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
    }

    // Destroys the adUnit's adObj and loads it again with a new one
    public void reload(AdUnit adUnit, String reason) {
        // Skips units with a load in flight and units without an ad object. For the rest the order
        // matters: CPM and loaded flag are cleared, the old object destroyed, a new one stored
        // under the same id, and only then is load called, since load reads the object from that
        // map.
        if (adUnit == null) {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: reLoadInterstitialAd: adUnit is null");
            return;
        }

        if (adUnit.getLoadInProgress()) {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: load in progress");
            return;
        }

        final MaxInterstitialAd adObj = _maxMediationMultipleInterstitialsV3.getAdObjForAdUnitId(adUnit.getAdUnitId());
        if (adObj != null) {
            Log.d("DTC", "mediation log: " + "multiple interstitials V3: " + "checkReloadTime: " + "resetting reload time for " + adUnit.getName());
            adUnit.setCpm(0.0);
            adUnit.setLoaded(false);
            // The model's own instance for this id is stored back under the unit's name.
            AdUnitIt it = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnit.getAdUnitId());
            Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), it);

            // Destroys existing adObj
            adObj.destroy();
            // Creates new adObj for that adUnit
            MaxInterstitialAd newAdObj = createInterstitialAdObj(Mediation.getInstance().getMActivity(), adUnit.getAdUnitId());
            _maxMediationMultipleInterstitialsV3.updateAdUnitIdToAdObjMap(adUnit.getAdUnitId(), newAdObj);

            // Loads the adUnit with new adObj
            load(adUnit.getAdUnitId(),false, reason);
        }

    }

    // This schedules initialisation of interstitial adUnits
    public void scheduleInterstitialAdUnitInitializer (final Activity activity) {
        // Does nothing unless caching V3 is enabled for the user.
        if (!Mediation.getInstance().getMediationItHandler().isItCachingV3EnabledForUser()) return;

        // Backoff: no delay on the first try, then 10 s, 20 s, and 40 s from the third retry on,
        // since 2^(n-1) × 10 is capped at 40.
        long retryTime = initRetryCount == 0 ? 0 :  TimeUnit.SECONDS.toMillis((long) Math.min(40.0, Math.pow(2, initRetryCount - 1) * 10.0));

        // Some of the interstitial adUnits are not initialised (adObj is not created)
        AdUnitIt itAdUnitWithNullAdObj = getAdUnitWithNullAdObj();

        Log.d("DTC", "mediation log: max: multiple interstitials V3: init logic: " + "_maxInterstitialAdUnitsAllowed: " + maxInterstitialAdUnitsAllowed + " " + _maxMediationMultipleInterstitialsV3);
        // The pending unit is chosen now and captured; the counter is raised before the delayed
        // run, so the tracked attempt is initRetryCount - 1.
        if (maxInterstitialAdUnitsAllowed > 0 && itAdUnitWithNullAdObj != null) {
            long finalRetryTime = retryTime;
            initRetryCount++;
            new Handler().postDelayed(() -> {
                long availableMemory = DeviceInfo.getAvailableMemory(activity);
                Log.d("DTC", "mediation log: max: multiple interstitials V3: init logic: " + "availableMemory: " + availableMemory + " " + memoryThreshold);
                String val1 = totalAdUnitsAllowedInSession + "@" + (getNumberOfAdUnitsInitialised() + 1);
                String val3 = itAdUnitWithNullAdObj.getAdUnitId() + "@" + itAdUnitWithNullAdObj.getName();
                String val4 = (initRetryCount - 1) + "@" + finalRetryTime + "@" + availableMemory;

                // Low memory reports a failed init and reschedules through this method with a
                // longer delay, repeating every 40 s once the backoff caps.
                if (memoryThreshold != -1 && availableMemory <= memoryThreshold) {
                    _maxAds.sendAdTracking("multiple_interstitials","ad_unit_init", val1, "failed", val3, val4);
                    scheduleInterstitialAdUnitInitializer(activity);
                } else {
                    Log.d("DTC", "mediation log: max: multiple interstitials V3: init logic");
                    // isRegularCall true makes initialiseAdUnit schedule this method again after
                    // the "tti" delay, so units are initialised one after another.
                    initialiseAdUnit(activity, itAdUnitWithNullAdObj.getName(), itAdUnitWithNullAdObj.getAdUnitId(), true, true);
                    // Sends init tracking
                    _maxAds.sendAdTracking("multiple_interstitials", "ad_unit_init", val1, "success", val3, val4);
                    _maxAds.sendCustomAdUnitInitTracking("interstitial_init");

                    // Success uses up one allowed unit and restarts the backoff.
                    maxInterstitialAdUnitsAllowed--;
                    initRetryCount = 0;
                }

            }, retryTime);
        } else {
            // No adUnit left to initialise or the allowed count is used up
            Log.d("DTC", "mediation log: max: multiple interstitials V3: init logic: " + "init completed for all adUnits");
            // sends adUnitInit tracking count
            String val1 = totalAdUnitsAllowedInSession + "@" + getNumberOfAdUnitsInitialised();
            // Reached when no unit is pending or none is allowed; sends the final initialised
            // count.
            _maxAds.sendAdTracking("multiple_interstitials", "ad_unit_init", val1, "completed", "", "");
        }
    }

    // this only works for ITs, as this is used in multipleIt caching
    public void scheduleTimeoutReload () {
        // The first check is posted at once, and each later one 30 s after the previous post.
        // Checks run on the main thread, where the ad callbacks also run. Only one schedule is
        // kept for the session.
        if (timeoutReloadExecutor != null) return;
        timeoutReloadExecutor = Executors.newSingleThreadScheduledExecutor();
        timeoutReloadExecutor.scheduleWithFixedDelay(
                () -> new Handler(Looper.getMainLooper()).post(this::checkTimeoutReload), 0, 30, TimeUnit.SECONDS);
    }

    // This sets the data from the backend config
    public void setITCachingV3Data(MethodCall call) {
        Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "setITCachingV3Data: " + call.arguments());
        // Any exception in this outer block stops parsing at that point, so later sections and
        // setItCachingV3EnabledForUser(true) are skipped; only "bucketChangeEligible" has its own
        // catch.
        try {
            if (call.hasArgument("multipleInterstitialsData")) {
                String data = (String) call.argument("multipleInterstitialsData");
                if (MediationUtil.isStringValid(data)) {
                    JSONObject jsonObject = new JSONObject(data);
                    Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "setITCachingV3Data: multipleInterstitialsData: " + jsonObject);
                    cachingMultipleInterstitialOn = true;

                    if (jsonObject.has("minMemory")) {
                        String memThreshold = jsonObject.getString("minMemory");
                        if (MediationUtil.isStringValid(memThreshold)) {
                            memoryThreshold = Integer.parseInt(memThreshold);
                        }
                    }

                    // Example: "3" allows three units in total and two extra for the scheduler.
                    if (jsonObject.has("maxInterstitialAdUnits")) {
                        String maxIt = jsonObject.getString("maxInterstitialAdUnits");
                        if (MediationUtil.isStringValid(maxIt)) {
                            totalAdUnitsAllowedInSession = Integer.parseInt(maxIt);
                            // subtracting 1 because Interstitial_1 is already initliased by default
                            maxInterstitialAdUnitsAllowed = totalAdUnitsAllowedInSession - 1;
                        }
                    }

                    if (jsonObject.has("floorSwitch")) {
                        String floorVal = jsonObject.getString("floorSwitch");
                        if (MediationUtil.isStringValid(floorVal)) {
                            // Only "1" turns the floor switch on; any other non-empty value turns
                            // it off.
                            _maxMediationMultipleInterstitialsV3.setFloorSwitch(floorVal.equals("1"));
                        }
                    }

                    if (jsonObject.has("tti")) {
                        String timeToInit = jsonObject.getString("tti");
                        if (MediationUtil.isStringValid(timeToInit)) {
                            timeToInitialize = Integer.parseInt(timeToInit);
                        }
                    }

                    if (jsonObject.has("rtg")) {
                        String retryGapString = jsonObject.getString("rtg");
                        if (MediationUtil.isStringValid(retryGapString)) {
                            // Example: "2_64" gives [2, 64]; a non-numeric part throws and ends
                            // parsing.
                            retryTimeGap = Arrays.stream(retryGapString.split("_")).map(Integer::parseInt).collect(Collectors.toList());
                        }
                    }

                    if (jsonObject.has("ltfm")) {
                        String localTimeFloorModifierStr = jsonObject.getString("ltfm");
                        // Format "start_end^multiplier" joined with "@", e.g. "0_6^0.8@22_24^1.2".
                        // Entries with the wrong shape or bad numbers are dropped; "-1" or empty
                        // keeps the current list. If every entry is dropped the list becomes empty
                        // and the multiplier stays 1.0.
                        if (MediationUtil.isStringValid(localTimeFloorModifierStr) && !localTimeFloorModifierStr.equals("-1")) {
                            List<Pair<Pair<Integer, Integer>, Double>> localFloorModifier = new ArrayList<>();
                            String[] localTimeFloorModifierArray = localTimeFloorModifierStr.split("@");
                            for (String modifier : localTimeFloorModifierArray) {
                                String[] modifierArray = modifier.split("\\^");
                                if (modifierArray.length == 2) {
                                    String[] timeRangeArray = modifierArray[0].split("_");
                                    if (timeRangeArray.length == 2) {
                                        try {
                                            int startTime = Integer.parseInt(timeRangeArray[0]);
                                            int endTime = Integer.parseInt(timeRangeArray[1]);
                                            double value = Double.parseDouble(modifierArray[1]);
                                            localFloorModifier.add(new Pair<>(new Pair<>(startTime, endTime), value));
                                        } catch (NumberFormatException ignored) {}
                                    }
                                }
                            }
                            localTimeFloorModifier = localFloorModifier;
                        }
                    }

                    if (jsonObject.has("rnsc")) {
                        String reloadNotShownCooldownStr = jsonObject.getString("rnsc");
                        if (MediationUtil.isStringValid(reloadNotShownCooldownStr)) {
                            reloadNotShownCooldown = Integer.parseInt(reloadNotShownCooldownStr);
                        }
                    }
                }
            }

            if (call.hasArgument("fsd")) {
                String data = (String) call.argument("fsd");
                if (MediationUtil.isStringValid(data)) {
                    JSONObject jsonObject = new JSONObject(data);
                    Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "setITCachingV3Data: fixSwitchData: " + jsonObject);
                    if (jsonObject.has("ffs")) {
                        String val = jsonObject.getString("ffs");
                        if (MediationUtil.isStringValid(val)) {
                            String[] ffsParams = val.split("_");
                            // "ffs" has six "_"-separated fields: bucket thresholds, ceiling pairs
                            // and floor pairs as JSON arrays, per-bucket caps, the threshold
                            // multiplier and the history size, e.g.
                            // "[0,2]_[[1.5,1.2],[1.3,1.1]]_[[0.5,0.8],[0.6,0.9]]_[3,1]_0.5_25".
                            // Fewer fields leave everything as it was.
                            if (ffsParams.length >= 6) {
                                adLoadedBuckets = MediationUtil.convertJSONArrayToList(new JSONArray(ffsParams[0]), Integer.class);
                                bucketCeilMultiplier = MediationUtil.convertJSONArrayToListOfList(new JSONArray(ffsParams[1]), Double.class);
                                bucketFloorMultiplier = MediationUtil.convertJSONArrayToListOfList(new JSONArray(ffsParams[2]), Double.class);
                                bucketReloadCap = MediationUtil.convertJSONArrayToList(new JSONArray(ffsParams[3]), Integer.class);
                                reloadCpmThreshold = Double.parseDouble(ffsParams[4]);
                                priceHistImps = Integer.parseInt(ffsParams[5]);
                                floorFixSwitch = true;
                            }
                        }
                    }

                    if (jsonObject.has("dfs")) {
                        destroyAndReloadFixSwitch = true;
                    }
                }
            }

            if (call.hasArgument("reloadThresholdData")) {
                String data = (String) call.argument("reloadThresholdData");
                if (MediationUtil.isStringValid(data)) {
                    JSONObject jsonObject = new JSONObject(data);
                    Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "setITCachingV3Data: reloadData: " + jsonObject);
                    if (jsonObject.has("reloadAdUnits")) {
                        String reloadAdUnitsStr = jsonObject.getString("reloadAdUnits");
                        // Example: "IT1_IT2_RV1" adds interstitial_1, interstitial_2 and VIDEO_1;
                        // unreadable abbreviations are skipped.
                        if (MediationUtil.isStringValid(reloadAdUnitsStr) && reloadAdUnits.isEmpty()) {
                            String[] adUnitsAbbrs = reloadAdUnitsStr.split("_");
                            for (String abbr : adUnitsAbbrs) {
                                String adUnitName = getAdUnitNameFromAbbreviation(abbr);
                                if (!MediationUtil.isStringValid(adUnitName)) continue;
                                reloadAdUnits.add(adUnitName);
                            }
                        }
                    }

                    if (jsonObject.has("reloadAdUnitCount")) {
                        String val = jsonObject.getString("reloadAdUnitCount");
                        if (MediationUtil.isStringValid(val)) {
                            reloadAdUnitCount = Integer.parseInt(val);
                        }
                    }

                    // Parsed after "fsd", so a valid "ffs" in the same call suppresses these fixed
                    // thresholds in favour of updateReloadThreshold.
                    if (!floorFixSwitch) {
                        if (jsonObject.has("reloadItCpmThreshold")) {
                            String val = jsonObject.getString("reloadItCpmThreshold");
                            if (MediationUtil.isStringValid(val)) {
                                reloadItCpmThreshold = Double.parseDouble(val);
                                isInterstitialReloadThresholdCalculated = true;
                            }
                        }

                        if (jsonObject.has("reloadRvCpmThreshold")) {
                            String val = jsonObject.getString("reloadRvCpmThreshold");
                            if (MediationUtil.isStringValid(val)) {
                                reloadRvCpmThreshold = Double.parseDouble(val);
                                isRewardedVideoReloadThresholdCalculated = true;
                            }
                        }
                    }
                }
            }

            try {
                // "bucketChangeEligible":"0"
                if (call.hasArgument("bucketChangeEligible")) {
                    String bucketChangeEligible = (String) call.argument("bucketChangeEligible");
                    if (MediationUtil.isStringValid(bucketChangeEligible)) {
                        Mediation.getInstance().getInterstitialAdModel().setOtherSourcesBucketChangeEligible(bucketChangeEligible.equals("1"));
                    }
                }
            } catch (Exception ex) {
                Analytics.logException(ex);
            }

            // Skipped under floorFixSwitch, and needs cachingMultipleInterstitialOn, which the
            // first section of the same call may have just set.
            if (call.hasArgument("dynamicBidsData") && !floorFixSwitch) {
                if (cachingMultipleInterstitialOn) {
                    String data = (String) call.argument("dynamicBidsData");
                    if (MediationUtil.isStringValid(data)) {
                        JSONObject jsonObject = new JSONObject(data);
                        Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "setITCachingV3Data: dynamicBidsData: " + jsonObject);
                        dynamicBidsInterstitialOn = true;
                        if (jsonObject.has("bucket")) {
                            String bucket = jsonObject.getString("bucket");
                            if (MediationUtil.isStringValid(bucket)) {
                                cpmCeilFloorBucket = bucket;
                            }
                        }

                        if (jsonObject.has("cpmCeil")) {
                            String val = jsonObject.getString("cpmCeil");
                            if (MediationUtil.isStringValid(val)) {
                                cpmCeil = val;
                            }
                        }

                        if (jsonObject.has("cpmFloor")) {
                            String val = jsonObject.getString("cpmFloor");
                            if (MediationUtil.isStringValid(val)) {
                                cpmFloor = val;
                            }
                        }

                        if (jsonObject.has("reloadCap")) {
                            String val = jsonObject.getString("reloadCap");
                            if (MediationUtil.isStringValid(val)) {
                                reloadCap = Integer.parseInt(val);
                            }
                        }

                        if (jsonObject.has("td")) {
                            String val = jsonObject.getString("td");
                            if (MediationUtil.isStringValid(val)) {
                                dynamicBidTrackingData = new StringBuilder(val);
                            }
                        }
                    }
                }
            }

            if (call.hasArgument("adTypeAsInterstitialData")) {
                String data = (String) call.argument("adTypeAsInterstitialData");
                if (MediationUtil.isStringValid(data)) {
                    JSONObject jsonObject = new JSONObject(data);
                    Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "setITCachingV3Data: adTypeAsInterstitialData: " + jsonObject);

                    double rvMultiplierValue = 0.0;
                    boolean viSwitchOn = false;
                    double viSwitch = 0.0;
                    if (jsonObject.has("viSwitch")) {
                        String val = jsonObject.getString("viSwitch");
                        if (MediationUtil.isStringValid(val)) {
                            // viSwitchOn is true only for "true" in any letter case, while
                            // viSwitch becomes 1.0 for any non-empty value.
                            viSwitchOn = Boolean.parseBoolean(val);
                            viSwitch = 1.0;
                        }
                    }

                    if (jsonObject.has("rvd")) {
                        String val = jsonObject.getString("rvd");
                        if (MediationUtil.isStringValid(val)) {
                            rvEligibleDiff = Integer.parseInt(val);
                        }
                    }

                    if (jsonObject.has("mrd")) {
                        String val = jsonObject.getString("mrd");
                        if (MediationUtil.isStringValid(val)) {
                            minRvDauDayForRv = Integer.parseInt(val);
                        }
                    }

                    if (jsonObject.has("marvat")) {
                        String val = jsonObject.getString("marvat");
                        if (MediationUtil.isStringValid(val)) {
                            maxAvgRvAdTypeDauDayForRV = Double.parseDouble(val);
                        }
                    }

                    if (jsonObject.has("marvp")) {
                        String val = jsonObject.getString("marvp");
                        if (MediationUtil.isStringValid(val)) {
                            maxAvgRvPlacementDauDayForRV = Double.parseDouble(val);
                        }
                    }

                    if (jsonObject.has("rvitr")) {
                        String val = jsonObject.getString("rvitr");
                        if (MediationUtil.isStringValid(val) && val.split("_").length >= 2) {
                            // Needs at least two "_"-separated numbers, e.g. "0.2_1" for limit 0.2
                            // in either-condition mode.
                            rvToItRatioRuntime = Arrays.stream(val.split("_")).map(Double::parseDouble).collect(Collectors.toList());
                        }
                    }

                    // Eligibility is computed after all its parameters above are parsed, and a
                    // multiplier is kept only when eligible; otherwise 0.0 is passed on.
                    boolean rvSwitchEligibilityStatus = updateRvSwitchEligibility();
                    if (jsonObject.has("rvMultiplier")) {
                        String val = jsonObject.getString("rvMultiplier");
                        if (MediationUtil.isStringValid(val) && rvSwitchEligibilityStatus) {
                            rvMultiplierValue = Double.parseDouble(val);
                        }
                    }

                    if (jsonObject.has("rvMinFloorSwitch")) {
                        String val = jsonObject.getString("rvMinFloorSwitch");
                        if (MediationUtil.isStringValid(val)) {
                            rvMinFloorSwitch = Integer.parseInt(val);
                        }
                    }

                    Mediation.getInstance().getMediationItHandler().setItCachingV3Parameters(rvSwitchEligibilityStatus, rvMultiplierValue, viSwitchOn, viSwitch);
                }
            }

            // Reached only when no section above threw.
            Mediation.getInstance().getMediationItHandler().setItCachingV3EnabledForUser(true);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Needs both the config value 1 and the model's floor switch.
     */
    public boolean shouldCompareCpmToAppendRv() {
        return rvMinFloorSwitch == 1 && getFloorSwitch();
    }

    public boolean showAd(String adUnitName) {
        AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(adUnitName);
        if (adUnit == null) {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: " + adUnitName + ": " + "ad unit is null");
            return false;
        }

        boolean isShown = false;
        // After a successful show the unit's CPM and loaded flag are cleared, so the timeout check
        // ignores it and load will request it again.
        if (isAdUnitAvailable(adUnit)) {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: " + adUnitName + ": " + "is ready and is shown");

            isShown = _maxMediationMultipleInterstitialsV3.showAdForAdUnit(adUnit);
            if (isShown) {
                Log.d("DTC", "mediation log: " + "multiple interstitials V3: " + "checkReloadTime: " + "resetting reload time for " +  adUnit.getName());
                adUnit.setCpm(0.0);
                adUnit.setLoaded(false);
                Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
            }
        } else {
            Log.d("DTC", "mediation log: max: multiple interstitials V3: " + adUnitName + ": " + "is not ready and not shown");
            // A unit that is not available is not shown; a "view_error" event carries the online
            // status.
            _maxAds.sendAdTrackingWithAdUnitId(adUnit,"view_error", "", PSUtil.isOnline() + "", adUnit.getAdUnitId());
        }

        return isShown;
    }

    /*
     * ========================================================================================
     * Update Ad Unique Identifiers
     * ========================================================================================
     */
    public void updateAdUnit(JSONObject adUnits) {
        Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "updateAdUnits " + adUnits);
        // Returns without scheduling the timeout check when the key is missing; "null" or an empty
        // value also disables caching V3 for the user.
        if (!adUnits.has("MULTIPLE_INTERSTITIAL")) return;

        try {
            String strTemp = adUnits.getString("MULTIPLE_INTERSTITIAL");
            if (strTemp.equals("null") || !MediationUtil.isStringValid(strTemp)) {
                Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "null config received: " + strTemp.equals("null") + " " + (!MediationUtil.isStringValid(strTemp)));
                Mediation.getInstance().getMediationItHandler().setItCachingV3EnabledForUser(false);
                return;
            }

            JSONObject jObj = new JSONObject(strTemp);
            // Example: five allowed but three keys configured lower the total to three.
            if (totalAdUnitsAllowedInSession > jObj.length()) {
                totalAdUnitsAllowedInSession = jObj.length();
            }
            Log.d("DTC", "mediation log: max: multiple interstitials V3: " + "updateAdUnits object: " + jObj);
            int i = 0;
            // Keys run interstitial_0, interstitial_1, and so on; the loop stops at the first
            // missing key or at the total, and as a do-while it checks interstitial_0 even when
            // the total is 0.
            do {
                String key = "INTERSTITIAL".toLowerCase() + "_" + i;
                AdUnitIt adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForName(key);
                if (!jObj.has(key)) break;

                String value = jObj.getString(key);
                // A known unit gets its new id and a load request while keeping its ad object.
                if (adUnit != null) {
                    adUnit.setAdUnitId(value);
                    Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(key, adUnit);
                    // we are not initializing adObj every time. so just sending load now
                    load(adUnit.getAdUnitId(), false, "initial_request");
                } else {
                    // Only the first interstitial is created with an ad object and loaded, which
                    // also starts the deferred scheduling; the others are recorded with no ad
                    // object for the scheduler to pick up. Units failing the selective-init check
                    // are not registered.
                    boolean isInitialiseOnly = key.equals(Mediation.getInstance().getInterstitialAdModel().getFirstInterstitialName());
                    if (_maxAds.checkAndVerifyAdUnitBasedOnSelectiveInit(value)) {
                        initialiseAdUnit(Mediation.getInstance().getMActivity(), key, value, isInitialiseOnly, true);

                        if (isInitialiseOnly) {
                            String val1 = totalAdUnitsAllowedInSession + "@" + getNumberOfAdUnitsInitialised();
                            String val3 = value + "@" + key;
                            String val4 = initRetryCount + "@" + 0 + "@" + DeviceInfo.getAvailableMemory(Mediation.getInstance().getMActivity());
                            _maxAds.sendAdTracking("multiple_interstitials", "ad_unit_init", val1, "success", val3, val4);
                        }
                    }
                }
                i++;
            } while (i < totalAdUnitsAllowedInSession);

            // RV_BACKFILL is created and loaded without scheduling further units.
            if (adUnits.has("RV_BACKFILL") && Mediation.getInstance().getFeatureController().getAdsSdk().isViEnabled()) {
                initialiseAdUnit(Mediation.getInstance().getMActivity(), "RV_BACKFILL", adUnits.getString("RV_BACKFILL"),true, false);
            }

        } catch (Exception e) {
            // An exception here still lets scheduleTimeoutReload below run.
            Analytics.logException(e);
        }

        // schedules timeout based reload for interstitials
        scheduleTimeoutReload();
    }

    /**
     * Recomputes both thresholds only under floorFixSwitch; each keeps its previous value when
     * history is too short.
     */
    public void updateReloadThreshold() {
        if (!floorFixSwitch) return;
        updateReloadItCpmThreshold();
        updateReloadRvCpmThreshold();
    }
}
