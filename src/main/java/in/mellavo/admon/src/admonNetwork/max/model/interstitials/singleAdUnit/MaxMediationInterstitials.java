/*
 * Manages AppLovin MAX interstitial instances for a set of named ad units and drives their
 * loading, retries, showing and teardown. Units are registered with initAdUnit, then init builds
 * one MaxInterstitialAd per unit with a non-empty id, maps ids to names and starts the first load
 * through getBids. Loads go through checkAndLoad, which counts pending requests per ad type in
 * loadInProgressCount; the MAX callbacks decrement that count, update the unit's status and
 * schedule retries or new loads. A price ceiling and floor sent from Flutter apply to the
 * "INTERSTITIAL" unit, and a load under the floor can cause a fresh instance and reload. Every
 * field is static, so maxITObj and any other instance share one state.
 */
package in.mellavo.admon.src.admonNetwork.max.model.interstitials.singleAdUnit;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationConstants;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import io.flutter.plugin.common.MethodCall;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The single interstitial unit (INTERSTITIAL) and the rewarded backfill (RV_BACKFILL), used while
 * no interstitial caching is on. Units are registered in the interstitial ad model as well, so the
 * decision maker finds them by name and id.
 */
public class MaxMediationInterstitials {
    /**
     * Shared instance used by callers and by sendTrackingPCFIT; since all state is static, a
     * second instance would see the same maps and counters.
     */
    public static MaxMediationInterstitials maxITObj = new MaxMediationInterstitials();
    /**
     * Set only by init; loadAdForPlacement and updateAdUnit do nothing until it is true.
     */
    private static boolean isInitDone = false;
    /**
     * Pending-load counter per ad type, indexed by getPsAdType(), so types must lie in 0..3.
     * checkAndLoad raises it; onAdLoaded, onAdLoadFailed and a missing instance lower it. In load
     * and getBids a type of 0 means every unit rather than one slot.
     */
    private static final int[] loadInProgressCount = new int[4];
    private static boolean isPlacementPlaying = false;
    /**
     * Empty while nothing is on screen; deInitAdUnit and updateAdUnit compare against it so they
     * never destroy the instance being shown.
     */
    private static String adUnitIdOfPlacementPlaying = "";
    private static boolean isInterstitialShownAsRewardedVideo = false;
    private static boolean isRvBackfillShownAsIT = false;
    private static boolean isInterstitialShownAsAppOpen = false;

    /**
     * MAX instances keyed by ad unit id; a unit with an empty id never gets an entry.
     */
    private static final HashMap<String, MaxInterstitialAd> maxInterstitials = new HashMap<>();
    /**
     * Keyed by unit name; when a value is true, checkAndLoad rebuilds the instance before loading.
     * initAdUnitHelper always writes false.
     */
    private static final HashMap<String, Boolean> updateInterstitials = new HashMap<>();
    /**
     * Ad unit id to unit name. updateAdUnit adds the new id without removing the old one, so
     * several ids can point to one name.
     */
    private static final HashMap<String, String> adUnitToPlacement = new HashMap<>();
    /**
     * Unit name to AdUnit; the name doubles as the placement passed to showAd.
     */
    private static final HashMap<String, AdUnit> adUnitsMap = new HashMap<>();
    /**
     * Last ceiling and floor actually applied; an empty floor turns off all price-floor work in
     * onAdLoaded.
     */
    private static String currentCPMCeilSet = "";
    private static String currentCPMFloorSet = "";
    /**
     * Pending ceiling, floor and id, kept when setCPMCeil could not apply them yet; checkAndLoad
     * tries again before each request.
     */
    private static String adUnitIdToUse = "";
    private static String cpmCeilValueToSet = "";
    private static String cpmFloorValueToSet = "";
    /**
     * Raw strings from Flutter, parsed with Integer.parseInt in onAdLoaded only once a floor is
     * set, so they must be numeric by then.
     */
    private static String timeLimitForAdReload = "";
    private static String reloadCapPerImpression = "";
    /**
     * Target timestamp for the next interstitial, compared with
     * MediationUtil.getCurrentTimestamp(); 0 until setTimeForNextInterstitial runs.
     */
    private static long timeToNextItAd = 0;
    /**
     * Price-floor reloads made since the last display or the last setTimeForNextInterstitial;
     * compared with reloadCapPerImpression.
     */
    private static int reloadCount = 0;

    /**
     * Sampling counters for memory tracking. -1 forces a sample on the first event; after a sample
     * the counter restarts at 0 and then counts up, so with a rate of 3 events 1, 5, 9 and so on
     * are sampled.
     */
    private static int memoryTrackingLoadCount = -1;
    private static int memoryTrackingViewCount = -1;
    private static int memoryTrackingCloseCount = -1;

    /**
     * Finds the id whose stored instance equals the given one, then resolves it through
     * getAdUnitForAdUnitId; returns null when no entry matches.
     */
    private AdUnit getAdUnitForInterstitial(MaxInterstitialAd interstitial)
    {
        try
        {
            for (HashMap.Entry<String, MaxInterstitialAd> entry: maxInterstitials.entrySet())
            {
                if (entry.getValue().equals(interstitial))
                {
                    return getAdUnitForAdUnitId(entry.getKey());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves the unit by name, then its instance by the unit's current id; null when either
     * lookup misses.
     */
    private MaxInterstitialAd getObjectForPlacementName(String placement)
    {
        try
        {
            AdUnit adUnit = adUnitsMap.get(placement);
            if (adUnit == null)
            {
                return null;
            }
            MaxInterstitialAd interstitial = maxInterstitials.get(adUnit.getAdUnitId());
            return interstitial;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Sums the pending loads of all four types; getBids uses this total for the all-types request.
     */
    private int getTotalLoadInProgress()
    {
        int count = 0;
        for (int _class : loadInProgressCount){
            count+=_class;
        }
        return count;
    }

    /**
     * A null or empty id leaves the unit without an instance, so checkAndLoad later undoes its
     * counter and returns. Listeners point to MaxAds, which receives every MAX callback. A new
     * instance under an id already in the map replaces the old entry.
     */
    private void initAdUnitHelper(AdUnit adUnit)
    {
        if (adUnit.getAdUnitId() != null && !adUnit.getAdUnitId().equals(""))
        {
            MaxInterstitialAd interstitialAd = new MaxInterstitialAd(adUnit.getAdUnitId(),
                    Mediation.getInstance().getMActivity());
            interstitialAd.setRevenueListener(MaxAds.getInstance());
            interstitialAd.setListener(MaxAds.getInstance());
            interstitialAd.setAdReviewListener(MaxAds.getInstance());
            maxInterstitials.put(adUnit.getAdUnitId(), interstitialAd);
            updateInterstitials.put(adUnit.getName(), false);
        }
    }


    /**
     * Acts only when id, ceiling and floor are all non-empty. If the "INTERSTITIAL" instance is
     * missing or uses another id, the values are parked. Example: Flutter sends id X while the
     * instance uses Y, so the values wait until an instance for X exists and checkAndLoad applies
     * them.
     */
    private void setCPMCeil(String placementType, String adUnitId, String cpmCeil, String cpmFloor)
    {
        if (adUnitId != null && !adUnitId.equals("") && cpmCeil != null && !cpmCeil.equals("") && cpmFloor != null && !cpmFloor.equals(""))
        {
            MaxInterstitialAd interstitialAd = getObjectForPlacementName(placementType);
            if (interstitialAd == null)
            {
                cpmCeilValueToSet = cpmCeil;
                cpmFloorValueToSet = cpmFloor;
                adUnitIdToUse = adUnitId;
                return;
            }
            if (interstitialAd.getAdUnitId().equals(adUnitId))
            {
                Log.d("DTC","mediation log: max: PCFIT: actual setInterstitialPriceCeilingCPM "+ adUnitId + " "+cpmCeil);
                // The ceiling is passed to the instance as a MAX extra parameter; only matching-id
                // instances receive it.
                interstitialAd.setExtraParameter("mCv4b", cpmCeil);
                currentCPMCeilSet = cpmCeil;
                currentCPMFloorSet = cpmFloor;
                // Pending values are cleared so checkAndLoad stops applying them again.
                cpmCeilValueToSet = "";
                cpmFloorValueToSet = "";
                adUnitIdToUse = "";

            }
            else
            {
                cpmCeilValueToSet = cpmCeil;
                cpmFloorValueToSet = cpmFloor;
                adUnitIdToUse = adUnitId;
            }
        }
    }


    /**
     * Starts one request for a unit. A ready instance is skipped unless
     * AdsGameSpecific.adLoadForced holds TRUE for the name; Boolean.TRUE.equals also treats a
     * missing entry as not forced.
     */
    public void checkAndLoad(final AdUnit adUnit, String source)
    {
        try {
            Log.d("DTC","mediation log: max: interstitial: " + adUnit.getName() + ": is loading " + adUnit.getAdUnitId());
            MaxInterstitialAd interstitialAd = maxInterstitials.get(adUnit.getAdUnitId());
            //not load if ready and loadForced false
            if (interstitialAd != null && interstitialAd.isReady())
            {
                //check if not forced then return
                if (!Boolean.TRUE.equals(AdsGameSpecific.adLoadForced.get(adUnit.getName())))
                {
                    Log.d("DTC","mediation log: max: interstitial: " + adUnit.getName() + ": not loading - playing or present: - " + getIsPlacementPlaying());
                    return;
                }
            }
            //mark load in progress
            loadInProgressCount[adUnit.getPsAdType()]++;
            // The counter was raised before the UI-thread hop, so getBids, load and
            // loadAdForPlacement see the load as pending at once.
            MaxAds.getInstance().sendDebugAdTrackingWithAdUnitId(adUnit,loadInProgressCount[adUnit.getPsAdType()] +"");
            // Instance creation, ceiling setting and the request itself run on the UI thread.
            Mediation.getInstance().getMActivity().runOnUiThread(() -> {

                    // The containsKey check keeps a missing name from unboxing null.
                    if (updateInterstitials.containsKey(adUnit.getName()) && updateInterstitials.get(adUnit.getName()))
                    {
                        initAdUnitHelper(adUnit);
                    }
                    // The pending ceiling is applied first so this request already carries it.
                    if (!cpmCeilValueToSet.equals("") && !cpmFloorValueToSet.equals(""))
                    {
                        setCPMCeil("INTERSTITIAL", adUnitIdToUse, cpmCeilValueToSet, cpmFloorValueToSet);
                    }
                    // Read again, because initAdUnitHelper may have just replaced the instance.
                    MaxInterstitialAd interstitialAd1 = maxInterstitials.get(adUnit.getAdUnitId());
                    if (interstitialAd1 == null)
                    {
                        // No request will be sent and no callback will come, so the increment is
                        // undone here.
                        loadInProgressCount[adUnit.getPsAdType()]--;
                        return;
                    }

                    adUnit.updateDataBeforeRequest(source);
                    adUnit.setAdRequestTime();
                    Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();
                // For the interstitial type, with Amazon video ads enabled and initialized, the
                // instance goes to the Amazon bid path instead of a direct loadAd.
                if (MaxAds.getInstance().maxMediationAPS.isAmazonVIAdsEnabled() && adUnit.getPsAdType() == Mediation.PS_AD_TYPE_INTERSTITIAL && MaxAds.getInstance().maxMediationAPS.getInitDone())
                {
                    MaxAds.getInstance().maxMediationAPSVideoInterstitials.getAmazonVideoInterstitialBids(interstitialAd1);
                }else
                    interstitialAd1.loadAd();
                // Cleared again by onAdLoaded and onAdLoadFailed; while set, deInitAdUnit refuses
                // to destroy the unit.
                adUnit.setLoadInProgress(true);
                Log.d("DTC","mediation log: max: interstitial: " + adUnit.getName() +  ": request interstitial");
                MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit,"request",adUnit.getRequestCount()+"","");
                Mediation.getInstance().getUnifiedTracking().requestTracking(adUnit, source);
            });
        }catch (Exception ex){
            Analytics.logException(ex);
        }
    }

    /**
     * Refuses while the unit is on screen or loading. Returns true only when an instance existed;
     * it is then destroyed and removed from all four maps and from the interstitial ad model. A
     * unit without an instance returns false and keeps its map entries.
     */
    public boolean deInitAdUnit(AdUnit adUnit)
    {
        if (adUnitIdOfPlacementPlaying.equals(adUnit.getAdUnitId()) || adUnit.getLoadInProgress())
        {
            Log.d("DTC","mediation log: max: cait: unable to destroy interstitial adUnit - either loading or showing " + adUnit.getName());
            return false;
        }
        try {
            MaxInterstitialAd interstitialAd = maxInterstitials.get(adUnit.getAdUnitId());
            if (interstitialAd != null)
            {
                interstitialAd.destroy();
                maxInterstitials.remove(adUnit.getAdUnitId());
                adUnitToPlacement.remove(adUnit.getAdUnitId());
                updateInterstitials.remove(adUnit.getName());
                adUnitsMap.remove(adUnit.getName());
                Mediation.getInstance().getInterstitialAdModel().removeAdUnitData(adUnit.getName());
                Log.d("DTC","mediation log: max: cait: destroyed IT adUnit successfully " + adUnit.getName());
                return true;
            }
        }
        catch (Exception e)
        {
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Two-step lookup, id to name to unit; an unknown id yields null at the first step and so null
     * overall.
     */
    public AdUnit getAdUnitForAdUnitId(String adUnitId)
    {
        try
        {
            String placement = adUnitToPlacement.get(adUnitId);
            AdUnit adUnit = adUnitsMap.get(placement);
            return adUnit;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts built instances, leaving out RV_BACKFILL when it has one. Example: INTERSTITIAL and
     * RV_BACKFILL both built gives 1.
     */
    public int getAdUnitsActive()
    {
        int total = maxInterstitials.size();

        AdUnit rvbackFillAdUnit = adUnitsMap.get("RV_BACKFILL");
        if (rvbackFillAdUnit != null && maxInterstitials.containsKey(rvbackFillAdUnit.getAdUnitId()))
        {
            total = total - 1;
        }

        return total;
    }

    /**
     * Returns the live map, not a copy, so changes by callers act on this class's state.
     */
    public HashMap<String, AdUnit> getAdUnitsMap()
    {
        return adUnitsMap;
    }

    /**
     * Class 0 means every type and is blocked while any load is pending; another class is blocked
     * only by its own counter. Example: counters [0,1,0,0] make getBids(0) and getBids(1) return
     * false while getBids(2) calls load. True means load ran, not that a request was sent.
     */
    public boolean getBids(int adUnitclass, String source)
    {
        int overallLoadInProgress = getTotalLoadInProgress();
        if (adUnitclass == 0 && overallLoadInProgress > 0)
        {
            Log.i("DTC","mediation log: max: interstitial: load already in progress:" + overallLoadInProgress);
            return false;
        }
        if (loadInProgressCount[adUnitclass] > 0)
        {
            Log.i("DTC","mediation log: max: interstitial: load already in progress - for psAdType:" +adUnitclass+ " - "+ loadInProgressCount[adUnitclass]);
            return false;
        }
        load(adUnitclass, source);
        return true;
    }

    public boolean getIsInterstitialShownAsAppOpen()
    {
        return isInterstitialShownAsAppOpen;
    }

    public boolean getIsPlacementPlaying()
    {
        return isPlacementPlaying;
    }

    public boolean getIsRvBackFillShownAsIT()
    {
        return isRvBackfillShownAsIT;
    }

    /**
     * Must follow the initAdUnit calls; a unit registered later gets no instance until
     * updateAdUnit. Ids are mapped even when empty, though no instance is built for them.
     */
    public void init()
    {
        for (HashMap.Entry<String, AdUnit> entry: adUnitsMap.entrySet())
        {
            AdUnit adUnit = entry.getValue();
            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            Mediation.getInstance().getInterstitialAdModel().updateAdUnitIdToNameMap(adUnit.getAdUnitId(), adUnit.getName());
            Mediation.getInstance().getUnifiedTracking().sendAdUnitInitTracking(adUnit);
        }
        isInitDone = true;
        Track.trackCounter("ad_tracking_max", "interstitial_init", MediationConstants.AD_MEDIATION_MAX, "", "","", "","","");
        MaxAds.getInstance().sendCustomAdUnitInitTracking("interstitial_init");
        // The first load covers every unit, since class 0 selects all types.
        getBids(0, "initial_request");
    }

    /**
     * Only registers the unit by name here and in the ad model; no instance exists until init or
     * updateAdUnit.
     */
    public void initAdUnit(AdUnitIt adUnit)
    {
        adUnitsMap.put(adUnit.getName(), adUnit);
        Mediation.getInstance().getInterstitialAdModel().updateNameToAdUnitMap(adUnit.getName(), adUnit);
    }

    /**
     * True for any id still in the id-to-name map, including earlier ids kept after updateAdUnit.
     */
    public boolean isInterstitialAdUnit(String adUnitId)
    {
        boolean isInterstitial = false;
        if (adUnitToPlacement.containsKey(adUnitId))
        {
            isInterstitial = true;
        }
        return isInterstitial;
    }

    public boolean isIsInterstitialShownAsRewardedVideo()
    {
        return isInterstitialShownAsRewardedVideo;
    }

    /**
     * Ready state of the instance for that name; false when the name or its instance is absent.
     */
    public boolean isAdUnitAvailable(String placement)
    {
        MaxInterstitialAd interstitialAd = getObjectForPlacementName(placement);
        if (interstitialAd != null)
        {

            return interstitialAd.isReady();
        }
        else
        {
            return false;
        }
    }

    /**
     * True only when RV_BACKFILL is registered and its current id has a built instance.
     */
    public boolean isRVBackfillActive()
    {
        boolean isRVActive = false;
        AdUnit rewardVideoAdUnit = adUnitsMap.get("RV_BACKFILL");
        if (rewardVideoAdUnit != null)
        {
            if (maxInterstitials.containsKey(rewardVideoAdUnit.getAdUnitId()))
            {
                isRVActive = true;
            }
        }
        return isRVActive;
    }

    /**
     * The guard reads only the given type's slot, so with 0 it checks index 0 and then visits
     * every unit. checkAndLoad may still skip units that are ready.
     */
    public void load(int psAdType, String source)
    {
        if (loadInProgressCount[psAdType] > 0)
        {
            Log.i("DTC","mediation log: max: interstitial: in load fn - load already in progress:"+ loadInProgressCount[psAdType]);
            return;
        }
        for (HashMap.Entry<String, AdUnit> entry: adUnitsMap.entrySet())
        {
            AdUnit adUnit = entry.getValue();
            if (psAdType == 0 || adUnit.getPsAdType() == psAdType)
            {
                checkAndLoad(adUnit, source);
            }
        }
    }

    /**
     * Rejects type 0 and out-of-range types so the array index stays in bounds, then loads only
     * after init and when nothing is pending for that type.
     */
    public void loadAdForPlacement(AdUnit adUnit)
    {
        int adType = adUnit.getPsAdType();
        if (adType <= 0 || adType >= loadInProgressCount.length)
        {
          return;
        }
        if (!isInitDone)
        {
            return;
        }
        if (loadInProgressCount[adType] > 0)
        {
            return;
        }
        checkAndLoad(adUnit, "view");
    }

    public void onAdClicked(MaxAd ad)
    {
        Log.d("DTC","mediation log: max: interstitial: " + ad.getPlacement() + ": onAdClicked");
    }

    // The decision maker runs the interstitial view-fail retry.
    public void onAdDisplayFailed(MaxAd ad, MaxError error)
    {
        Log.d("DTC","mediation log: max: interstitial: " + ad.getPlacement() + ": onAdDisplayFailed");
    }

    // The decision maker sets the app-open flag, the view bookkeeping and the volume sample.
    public void onAdDisplayed(MaxAd ad)
    {
        // The unit is found through MaxAds, and an unknown id ends the callback without changing
        // state.
        Log.d("DTC","mediation log: max: interstitial: " + ad.getPlacement() + ": onAdDisplayed, network " + ad.getNetworkName());
        AdUnit adUnit = MaxAds.getInstance().getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null)
        {
            return;
        }

        // Recording the shown id keeps deInitAdUnit and updateAdUnit from destroying this instance
        // until onAdHidden.
        isPlacementPlaying = true;
        adUnitIdOfPlacementPlaying = adUnit.getAdUnitId();
        //track memory
        if(Mediation.getInstance().getMemoryTrackingViewSwitch()) {
            // View sampling runs only when the memory tracking view switch is on, but the counter
            // below advances either way.
            if (memoryTrackingViewCount == -1 || memoryTrackingViewCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate()) {
                MaxAds.getInstance().trackMemoryForUser(adUnit, "view");
                memoryTrackingViewCount = 0;
            }
        }
        memoryTrackingViewCount++;
        // Resetting here makes reloadCapPerImpression count price-floor reloads per displayed ad.
        reloadCount = 0;
    }

    // The decision maker tells the game of the dismissal and takes the volume sample.
    public void onAdHidden(MaxAd ad)
    {
        Log.d("DTC","mediation log: max: interstitial: " + ad.getPlacement() + ": onAdHidden");
        AdUnit adUnit = MaxAds.getInstance().getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null)
        {
            return;
        }

        // Clearing these lets deInitAdUnit and updateAdUnit act on this unit again.
        isPlacementPlaying = false;
        adUnitIdOfPlacementPlaying = "";

        // Close sampling follows the same rule as view sampling but has no switch.
        if (memoryTrackingCloseCount == -1 || memoryTrackingCloseCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate())
        {
            MaxAds.getInstance().trackMemoryForUser(adUnit, "close");
            memoryTrackingCloseCount = 0;
        }
        memoryTrackingCloseCount++;
        // With caching v1 on for the user, closing a rewarded-type unit also rebuilds and reloads
        // the INTERSTITIAL unit through reLoadInterstitialAd.
        if (Mediation.getInstance().getMediationItHandler().isItCachingV1EnabledForUser() && adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED) reLoadInterstitialAd();

        // A new load is requested through MaxAds by placement name once the ad is closed.
        MaxAds.getInstance().getBids(adUnit.getName());

    }

    /**
     * The unit is found by local lookup; an unknown id only records a debug counter and leaves
     * every pending counter unchanged.
     */
    public void onAdLoadFailed(String adUnitId, MaxError error)
    {
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null)
        {
            Track.trackCounter("debug", "ad_tracking", "interstitial", "fail",
                    "ad_unit_null", "", "", "", "");
            return;
        }
        // Frees this type's slot, so getBids and the retry below may start a new load.
        loadInProgressCount[adUnit.getPsAdType()]--;
        Log.i("DTC","mediation log: max: interstitial: " + adUnit.getName() + ": interstitial failed to load:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + error);
        Mediation.getInstance().updateAdUnitLoadStatus(false, adUnit);
        // Tracking id is the ad unit id, "@" and the waterfall name when present; without a
        // waterfall it ends in "@".
        String adUnitId1 = adUnit.getAdUnitId() + "@";
        if (error.getWaterfall() != null)
        {
            adUnitId1 += error.getWaterfall().getName();
        }
        // Only the first 50 characters of the error text go into the tracking event; Math.min
        // keeps shorter texts whole.
        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit,"load_fail",adUnit.getAdTimeToLoad() +"",error.toString().substring(0,Math.min(50, error.toString().length())),adUnitId1);
        String event = "ad_tracking_max-" + adUnit.getTrackP() + "-load_fail";
        Track.trackCounter("exception", "", error.toString(), event, "", "", "", "","");


        // Retry with exponential backoff
        adUnit.setLoadInProgress(false);
        // Backoff delay is 2^min(6, attempt) seconds: attempt 1 waits 2 s, attempt 3 waits 8 s,
        // and attempt 6 or later is capped at 64 s. The decision maker has already counted this
        // attempt; the count is reset only by a successful load.
        long delayMillis = TimeUnit.SECONDS.toMillis( ( long ) Math.pow( 2, Math.min( 6, adUnit.getRetryAttempt() ) ) );
        Log.d("DTC","mediation log: max: interstitial: " + adUnit.getName() + ": load failure, retry after: " + delayMillis + " "+adUnit.getRetryAttempt());
        // new Handler() binds to the looper of the thread delivering this callback, and the retry
        // runs there after the delay.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // A load started meanwhile for this ad type is not doubled; its own failure
                // schedules the next retry.
                if (loadInProgressCount[adUnit.getPsAdType()] > 0)
                {
                    return;
                }
                // Same id format as the failure event above, recorded with the current retry
                // attempt.
                String adUnitId2 = adUnit.getAdUnitId() + "@";
                if (error.getWaterfall() != null)
                {
                    adUnitId2+= error.getWaterfall().getName();
                }
                MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit,"retry",adUnit.getRetryAttempt()+"","",adUnitId2);
                // Goes through checkAndLoad, so the counter is raised again and a ready instance
                // is not reloaded unless forced.
                checkAndLoad(adUnit, "retry_request");
            }
        }, delayMillis);

    }

    public void onAdLoaded(MaxAd ad)
    {

        // The unit is found by local lookup; an unknown id only records a debug counter and leaves
        // every pending counter unchanged.
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null)
        {
            Track.trackCounter("debug", "ad_tracking", "interstitial", "loaded",
                    "ad_unit_null", "", "", "", "");
            return;
        }
        String event = "load";
        //track memory
        if (memoryTrackingLoadCount == -1 || memoryTrackingLoadCount > Mediation.getInstance().getMemoryTrackingUnderSamplingRate())
        {
            MaxAds.getInstance().trackMemoryForUser(adUnit, "load");
            memoryTrackingLoadCount = 0;
        }
        memoryTrackingLoadCount++;
        // MAX reports revenue per impression, so times 1000 gives the CPM; 0.0025 becomes 2.5.
        adUnit.setCpm(ad.getRevenue() * 1000);
        adUnit.setLoadInProgress(false);
        // Frees this type's slot before the price-floor check, so its getBids call below is not
        // blocked by this load.
        loadInProgressCount[adUnit.getPsAdType()]--;
        Log.i("DTC","mediation log: max: interstitial: " + adUnit.getName() + ": is loaded:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + adUnit.getAdUnitId() + ": revenue:" + ad.getRevenue());
        MaxInterstitialAd interstitialAd = maxInterstitials.get(adUnit.getAdUnitId());
        // If the instance was removed meanwhile, the unit keeps its previous loaded status.
        if(interstitialAd == null) return;
        // The callback came but the instance is not ready: the event becomes "load_s_fail" and the
        // unit is marked not loaded.
        Boolean loaded = interstitialAd.isReady();
        if(!loaded){
            Log.d("DTC","mediation log: max: interstitial: " + adUnit.getName() + ": is loaded: fail"+ad.getNetworkName()+" - "+adUnit.getAdUnitId());
            event = "load_s_fail";
        }
        adUnit.setLoaded(loaded);
        Mediation.getInstance().updateAdUnitLoadStatus(loaded, adUnit);


        // Tracking id format is id@networkPlacement@waterfallName, with the last part empty when
        // there is no waterfall.
        String adUnitId = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@";
        if (ad.getWaterfall() != null)
        {
            adUnitId += ad.getWaterfall().getName();
        }


        // Metadata joins time to load, time since last load and request count with "@".
        String metaData = adUnit.getAdTimeToLoad() + "@" + adUnit.getTimeFromLastLoad() + "@" + adUnit.getRequestCount() ;
        String cpm = ad.getNetworkName() + "@";
        try{
            // Locale.US keeps a dot as decimal separator on any device; six decimals turn 0.0025
            // into "0.002500".
            Formatter formatter = new Formatter(Locale.US);
            formatter.format("%.6f", ad.getRevenue());
            cpm += formatter.toString();
            formatter.close();
        }catch (Exception ex){
            Analytics.logException(ex);
        }
        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit,event,metaData,cpm,adUnitId);
        MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit,"load_status","",adUnit.getName(),adUnitId);
        // The decision maker then stamps the load time and resets the retry count.

/********************** PRICE FLOOR ********************/

        if(!adUnit.getName().equals("INTERSTITIAL")) return;
        // An empty floor means no price floor has been applied, so the rest is skipped.
        if(currentCPMFloorSet.equals("")) return;
        sendTrackingPCFIT(ad);

        // Stamped before tracking so later time-to-show values measure from this load.
        adUnit.setAdLoadTime();

        // timeElapsed is the time left until timeToNextItAd, or -1 once it has passed. Example:
        // target 100000, now 40000 and limit 30000 give 60000, which exceeds 30000, so the time
        // condition holds.
        long timeStampCurrent = MediationUtil.getCurrentTimestamp();
        long timeElapsed = -1;
        if(timeToNextItAd > timeStampCurrent) timeElapsed = timeToNextItAd - MediationUtil.getCurrentTimestamp();
        boolean elapsedConditionsMet = false;
        if(timeElapsed > Integer.parseInt(timeLimitForAdReload)) elapsedConditionsMet = true;
        double revenueMilli = ad.getRevenue()*1000;
        Log.d("DTC","max pcfit: checking on load "+Double.parseDouble(currentCPMFloorSet)+" "+timeToNextItAd+" "+revenueMilli+" "+elapsedConditionsMet+" "+timeElapsed);
        // Reloads only for nonzero revenue, under the reload cap, below the floor and with enough
        // time left. Example: floor "3.0" and revenue 0.002 give 2.0 < 3.0, so with one reload
        // allowed and time met, a fresh instance is built and requested.
        if(revenueMilli != 0 && reloadCount < Integer.parseInt(reloadCapPerImpression) && revenueMilli < Double.parseDouble(currentCPMFloorSet) && elapsedConditionsMet){
            MaxInterstitialAd interstitialAdReload = maxInterstitials.get(adUnit.getAdUnitId());
            // The loaded instance is destroyed and replaced under the same id before the new
            // request.
            if(interstitialAdReload != null)
                interstitialAdReload.destroy();
            reloadCount++;
            initAdUnitHelper(adUnit);
            getBids(adUnit.getPsAdType(), "PRICE_FLOOR_LOWER");
        }

    }

    /**
     * Runs only with caching v1 and the reload switch on. It discards the current INTERSTITIAL
     * instance even when ready and clears its CPM and loaded state. A fresh instance is requested
     * with source "IT_RELOAD"; being new and not ready, it passes checkAndLoad's ready check.
     */
    public void reLoadInterstitialAd(){

            if(!Mediation.getInstance().getMediationItHandler().isItCachingV1EnabledForUser())return;
            if(!Mediation.getInstance().getMediationItHandler().getInterstitialReloadSwitch()) return;
            AdUnit adUnit =  adUnitsMap.get("INTERSTITIAL");
            if(adUnit != null){
                MaxInterstitialAd interstitialAd = maxInterstitials.get(adUnit.getAdUnitId());
                if(interstitialAd == null) return;
                adUnit.setCpm(0.0);
                adUnit.setLoaded(false);
                interstitialAd.destroy();
                initAdUnitHelper(adUnit);
                checkAndLoad(adUnit, "IT_RELOAD");
            }

    }

    /**
     * Records one price-floor tracking event. floorCheck is 1 when revenue times 1000 reaches the
     * floor. currentCPMFloorSet must be numeric, since it is parsed here.
     */
    public void sendTrackingPCFIT(MaxAd ad){

        AdUnit adUnitHelper = maxITObj.getAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnitHelper == null)
        {
            return;
        }

        int floorCheck = 0;
        double revenueMilli = ad.getRevenue()*1000;
        if(revenueMilli >= Double.parseDouble(currentCPMFloorSet)) floorCheck = 1;

        long timeStampCurrent = MediationUtil.getCurrentTimestamp();
        long timeElapsed = -1;
        if(timeToNextItAd > timeStampCurrent) timeElapsed = timeToNextItAd - timeStampCurrent;

        String cpmDetails = ad.getNetworkName() + "@";
        try{
            Formatter formatter = new Formatter(Locale.US);

            if(!currentCPMCeilSet.equals("")){
                formatter.format("%.2f", Double.parseDouble(currentCPMCeilSet));
                cpmDetails += formatter.toString() + "_";
                formatter.close();
            }
            if(!currentCPMFloorSet.equals("")){
                formatter = new Formatter(Locale.US);
                formatter.format("%.2f", Double.parseDouble(currentCPMFloorSet));
                cpmDetails += formatter.toString() + "@";
                formatter.close();
            }
            formatter = new Formatter(Locale.US);
            formatter.format("%.2f", ad.getRevenue()*1000);
            cpmDetails += formatter.toString() + "@" + floorCheck + "@" + timeElapsed;
            formatter.close();

        }catch (Exception ex){
            Analytics.logException(ex);
        }
        // The event name carries the reload count, so "load@0" is the first load since the last
        // display or timer reset.
        String eventName = "load@"+reloadCount;
        // t1 is timeToShow@timeToLoad, with 0 in place of a value whose load or request time was
        // never stamped.
        String t1 = "";
            if (adUnitHelper.getAdLoadTime() != 0)
            {
                t1+=adUnitHelper.getAdTimeToShow() + "@";
            }
            else
            {
                t1+="0@";
            }
            if (adUnitHelper.getAdRequestTime() != 0)
            {
                t1+=adUnitHelper.getAdTimeToLoad();
            }
            else
            {
                t1+="0";
            }

        String adUnitId = adUnitHelper.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@";
        if (ad.getWaterfall() != null)
        {
            adUnitId += ad.getWaterfall().getName();
        }

        Track.trackCounter("ad_tracking_max", "price_floor_interstitial", eventName ,Mediation.getInstance().getScreen(),
                 t1, cpmDetails,adUnitId,"","");

    }

    /**
     * Reads the Flutter arguments; the reload limit and cap are stored even if the ceiling is
     * parked or rejected, and updateAdUnit is only logged.
     */
    public void setInterstitialPriceCeilingCPM(MethodCall methodCall)
    {
        String adUnitId = methodCall.argument("interstitialAdUnit");
        String cpmCeil = methodCall.argument("interstitialCPMCeil");
        String cpmFloor = methodCall.argument("interstitialCPMFloor");
        String updateValue = methodCall.argument("updateAdUnit");
        timeLimitForAdReload = methodCall.argument("timeLimitForAdReload");
        reloadCapPerImpression = methodCall.argument("reloadCapPerImpression");
        Log.d("DTC","mediation log: max: PCFIT: setInterstitialPriceCeilingCPM "+ adUnitId + " | ceil: "+cpmCeil+" | floor: "+cpmFloor+" | updateAdUnit: "+updateValue+" | timeLimitForAdReload: "+timeLimitForAdReload);
        setCPMCeil("INTERSTITIAL", adUnitId, cpmCeil, cpmFloor);
    }

    public void setIsInterstitialShownAsAppOpen(boolean val)
    {
        isInterstitialShownAsAppOpen = val;
    }

    public void setIsInterstitialShownAsRewardedVideo(boolean val)
    {
        isInterstitialShownAsRewardedVideo = val;
    }

    public void setIsPlacementPlaying(boolean val)
    {
        isPlacementPlaying = val;
    }

    public void setIsRvBackFillShownAsIT(boolean val)
    {
        isRvBackfillShownAsIT = val;
    }

    /**
     * Long.parseLong throws on a non-numeric string before the new target is stored; reloadCount
     * is reset first.
     */
    public void setTimeForNextInterstitial(String timeMilli) {
        reloadCount = 0;
        timeToNextItAd = Long.parseLong(timeMilli);
    }

    /**
     * Returns true once the show is posted to the UI thread, not once it displays. CPM and loaded
     * state are cleared at once, before any display callback.
     */
    public boolean showAd(String placement)
    {
        AdUnit adUnit = adUnitsMap.get(placement);
        if (adUnit == null)
        {
            return false;
        }
        if (isAdUnitAvailable(placement))
        {
            Log.d("DTC","mediation log: max: interstitial: " + placement + ": is ready and is shown");
            MaxInterstitialAd interstitialAd = getObjectForPlacementName(placement);
            if (interstitialAd == null) return false;
            Mediation.getInstance().getMActivity().runOnUiThread(() -> interstitialAd.showAd(placement, Mediation.getInstance().getMActivity()));
            Mediation.getInstance().getUnifiedTracking().viewRequest(adUnit);
            adUnit.setCpm(0.0);
            adUnit.setLoaded(false);
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit,"view_request","",""+PSUtil.isOnline(),adUnit.getAdUnitId());
            return true;
        }
        else
        {
            // Send analytics event - interstitial not ready
            Log.d("DTC","mediation log: max: interstitial: " + placement + ": is not ready and not shown");
            MaxAds.getInstance().sendAdTrackingWithAdUnitId(adUnit,"view_error","",""+PSUtil.isOnline(),adUnit.getAdUnitId());
            return false;
        }
    }

    /**
     * Registers a new id for a unit after init and builds its instance. Iterating the id map while
     * removing from the instance map is allowed because they are separate maps.
     */
    public void updateAdUnit(AdUnit adUnit)
    {
        if (!isInitDone)
        {
            return;
        }
        // The caller has already set the new id on this unit, so the previous instance is found by
        // the ids still mapped to its placement. One still loading or on screen is left alone.
        for (Map.Entry<String, String> pair : adUnitToPlacement.entrySet())
        {
            MaxInterstitialAd previousAd = maxInterstitials.get(pair.getKey());
            // A previous instance is destroyed only if mapped to this name, no load is pending for
            // the type and it is not the one on screen.
            if (previousAd != null && pair.getValue().equals(adUnit.getName()) && loadInProgressCount[adUnit.getPsAdType()] == 0 && !adUnitIdOfPlacementPlaying.equals(pair.getKey()))
            {
                maxInterstitials.remove(pair.getKey());
                previousAd.destroy();
            }
        }
        // The new instance is built under the unit's current id; if that id already had an
        // instance, the map entry is replaced.
        initAdUnitHelper(adUnit);
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
        Mediation.getInstance().getInterstitialAdModel().updateAdUnitIdToNameMap(adUnit.getAdUnitId(), adUnit.getName());
    }
}
