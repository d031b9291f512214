/*
 * Runs custom ad unit init for MAX: ad units are created per ad type from a JSON id map, and under
 * memory pressure they are de-initialised one at a time from a priority queue.
 * setCustomUnitsParameter enables the feature and stores the switches and thresholds from a
 * Flutter MethodCall, and updateAdUnitDeInitQueue fills the shared static queue. A low memory
 * warning starts a chain in which deInitAdUnitsTillLowMemory checks memory and deInitAdUnit
 * deInits or rotates the queue head, then schedules the next check on the main thread after
 * deInitAdUnitInterval seconds, until the queue empties or memory recovers. The getTrack methods
 * build "@"-joined tracking strings from this state.
 */
package in.mellavo.admon.src.admonNetwork.max.features.deInit;

import android.os.Handler;
import android.util.Log;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitBanner;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.model.adUnitModel.AdUnitRv;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.model.banners.MaxMediationMultipleBanners;
import in.mellavo.admon.src.admonNetwork.max.model.banners.singleAdUnit.MaxMediationBanners;
import in.mellavo.admon.src.admonNetwork.max.model.interstitials.multipleAdUnit.MaxMediationInterstitialsController;
import in.mellavo.admon.src.admonNetwork.max.model.interstitials.singleAdUnit.MaxMediationInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.videos.MaxMediationRewardedVideos;
import in.mellavo.admon.src.audio.AudioAdController;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.DeviceInfo;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

import io.flutter.plugin.common.MethodCall;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Controller class to handle custom ad unit initialization,
 * where only a particular adType will be initialized.
 */

public class CustomAdUnitInit {
    public final Mediation mediation;
    public final MaxAds maxAds;
    public final MaxMediationMultipleBanners maxMediationMultipleBanners;
    public final MaxMediationInterstitialsController maxMediationInterstitialsController;
    /**
     * Static, so one queue of ad unit names is shared by every instance; updateAdUnitDeInitQueue
     * appends to it in priority order and deInitAdUnit consumes it from the head.
     */
    private static final Queue<String> deInitPriorityQueue = new LinkedList<String>();
    private boolean customAdUnitInitEnabled = false;
    private boolean audioAdInitSwitch = false;
    private boolean lowMemorySwitch = false;
    private int osBucket = 0;
    private int tabletMemoryThreshold = 0;
    private long memDeInitThreshold = 0;
    /**
     * Holds either queue_empty or low_memory_or_memory_threshold, which getTrackOrder appends for
     * exit tracking.
     */
    private String lastDeInitExitReason = "";
    /**
     * True while a chain of delayed deInit checks is running, so handleOnLowMemoryWarning ignores
     * further warnings until the chain ends on an empty queue or on enough memory.
     */
    private boolean deInitInProgress =false;

    /**
     * Seconds between deInit steps, converted to milliseconds when the next check is scheduled.
     */
    private int deInitAdUnitInterval = 0;

    /**
     * Name of the last ad unit whose deInit succeeded, which getTrackOrder appends for
     * de_init_low_end_mode tracking.
     */
    private String lastDeInitializedAdUnitName = "";

    /**
     * Keeps the shared banner and interstitial controllers, whose caching flags decide which ad
     * units can be queued and deInited.
     */
    public CustomAdUnitInit(Mediation mediation, MaxAds maxAds, MaxMediationMultipleBanners maxMediationMultipleBanners, MaxMediationInterstitialsController maxMediationInterstitialsController){
        this.mediation = mediation;
        this.maxAds = maxAds;
        this.maxMediationMultipleBanners = maxMediationMultipleBanners;
        this.maxMediationInterstitialsController = maxMediationInterstitialsController;
    }

    /**
     * Enables custom ad unit init and sets its parameters (audio ads switch, low memory switch, os bucket,
     * tablet threshold, deInit interval and memory deInit threshold) sent in the call
     *
     * @param call MethodCall with intents and variables with corresponding values
     */
    public void setCustomUnitsParameter(MethodCall call) {
        // The flag is set before the audio switch is read, so the eligibility passed below reduces
        // to audioAdInitSwitch itself: "false" gives false and "true" gives true.
        customAdUnitInitEnabled = true;
        if (call.hasArgument("customAudioAdsSwitch")) {
            String customInitAudioAdsSwitchStr = call.argument("customAudioAdsSwitch");
            if (customInitAudioAdsSwitchStr != null) {
                // Boolean.parseBoolean returns true only for "true" in any letter case; any other
                // text gives false.
                audioAdInitSwitch = Boolean.parseBoolean(customInitAudioAdsSwitchStr);
                AudioAdController.getAudioAdControllerInstance().setCustomInitAudioAdsUserEligibility(!(customAdUnitInitEnabled && !audioAdInitSwitch));
            }
        }
        if(call.hasArgument("lowMemorySwitchForDeInit")) {
            String ask = call.argument("lowMemorySwitchForDeInit");
            if(ask != null)
                lowMemorySwitch = Boolean.parseBoolean(ask);
        }
        // Numeric arguments use parseInt or parseLong without a catch, so non-numeric text throws
        // NumberFormatException out of this method and leaves the parameters after it unset.
        if(call.hasArgument("osBucket")) {
            String lowMemoryOsBucketStr = call.argument("osBucket");
            if(lowMemoryOsBucketStr != null)
                osBucket = Integer.parseInt(lowMemoryOsBucketStr);
        }
        if(call.hasArgument("tabletThreshold")) {
            String tabletMemoryThresholdStr = call.argument("tabletThreshold");
            if(tabletMemoryThresholdStr != null)
                tabletMemoryThreshold = Integer.parseInt(tabletMemoryThresholdStr);
        }
        if(call.hasArgument("deInitInterval")) {
            String deInitIntervalStr = call.argument("deInitInterval");
            if(deInitIntervalStr != null)
                deInitAdUnitInterval = Integer.parseInt(deInitIntervalStr);
        }
        if(call.hasArgument("memDeInitThreshold")) {
            String memDeInitThresholdStr = call.argument("memDeInitThreshold");
            if(memDeInitThresholdStr != null)
                memDeInitThreshold = Long.parseLong(memDeInitThresholdStr);
        }
    }


    /**
     * Creates and initializes the corresponding adUnit for each adType.
     * @param adUnitIdsByType JSONObject containing adUnitId for each adType
     */
    public void createAdUnitObjectForEachAdType(JSONObject adUnitIdsByType) {
        // No fallback id is used here, so an empty or "null" id is passed to initAdUnit as it is;
        // APP_OPEN and any other key keep adType -1 and are skipped. One try wraps the loop, so an
        // exception stops the remaining keys.
        try {
            for (Iterator<String> adUnitIterator = adUnitIdsByType.keys(); adUnitIterator.hasNext(); ) {
                int adType;
                String key = adUnitIterator.next();
                if (adUnitIdsByType.has(key)) {
                    adType = -1;
                    switch (key) {
                        case "BANNER":
                            adType = 0;
                            break;
                        case "INTERSTITIAL":
                            adType = 1;
                            break;
                        case "RV_BACKFILL":
                            adType = 2;
                            break;
                        case "VIDEO_1":
                            adType = 3;
                            break;
                        case "VIDEO_2":
                            adType = 4;
                            break;
                    }
                    switch (adType) {
                        case 0:
                            Log.d("DTC","mediation log: max: cait: creating banner adUnit "+adUnitIdsByType.getString(key));
                            MaxMediationBanners.maxBNObj.initAdUnit(new AdUnitBanner(3, "BANNER", 2, adUnitIdsByType.getString(key), "banner", "max_banner", 2, 1));
                            break;
                        case 1:
                            Log.d("DTC","mediation log: max: cait: creating interstitial adUnit "+adUnitIdsByType.getString(key));
                            MaxMediationInterstitials.maxITObj.initAdUnit(new AdUnitIt(1, "INTERSTITIAL", 1, adUnitIdsByType.getString(key), "interstitial", "max_vi", 1, 1));
                            break;
                        case 2:
                            Log.d("DTC","mediation log: max: cait: creating rvBackfill adUnit "+adUnitIdsByType.getString(key));
                            // RV_BACKFILL is registered with the interstitial singleton, not the
                            // rewarded video one.
                            MaxMediationInterstitials.maxITObj.initAdUnit(new AdUnitIt(2, "RV_BACKFILL", 1, adUnitIdsByType.getString(key), "w2e", "max_rv_backfill", 3, 1));
                            break;
                        case 3:
                            Log.d("DTC","mediation log: max: cait: creating video1 adUnit "+adUnitIdsByType.getString(key));
                            MaxMediationRewardedVideos.maxRVObj.initAdUnit(new AdUnitRv(0, "VIDEO_1", 3, adUnitIdsByType.getString(key), "w2e", "max_1", 3, 1));
                            break;
                        case 4:
                            Log.d("DTC","mediation log: max: cait: creating video2 adUnit "+adUnitIdsByType.getString(key));
                            MaxMediationRewardedVideos.maxRVObj.initAdUnit(new AdUnitRv(5, "VIDEO_2", 3, adUnitIdsByType.getString(key), "w2e", "max_2", 3, 1));
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Handles a low memory warning: if the feature and the low memory switch are on and no deInit is
     * in progress, sends tracking and starts de-initializing adUnits.
     */

    public void handleOnLowMemoryWarning() {
        // Runs only after setCustomUnitsParameter has enabled the feature with lowMemorySwitch
        // true, and never starts a second chain while one is running.
        if(!customAdUnitInitEnabled || !lowMemorySwitch || deInitInProgress){
            return;
        }
        // The tracking message is "low_memory_mode" when the system reports low memory and empty
        // otherwise; deInit starts either way, since deInitAdUnitsTillLowMemory makes its own
        // memory check.
        String trackMessage = "";
        if(DeviceInfo.isLowMemory(mediation.getMActivity()))
            trackMessage = trackMessage + "low_memory_mode";

        maxAds.sendCustomAdUnitInitTracking(trackMessage);
        deInitAdUnitsTillLowMemory();
    }

    /**
     * Checks if the system reports low memory or if available memory is less than memDeInitThreshold.
     * If yes, deInits the next adUnit in the queue, otherwise exits with tracking.
     */

    public void deInitAdUnitsTillLowMemory() {
        // An empty queue ends the chain: the flag is cleared and the exit reason is set before
        // tracking, because getTrackOrder reads that reason for this track type.
        if(deInitPriorityQueue.size() <= 0){
            Log.d("DTC","mediation log: max: cait: deInit call - queue is empty "+deInitPriorityQueue);
            deInitInProgress = false;
            lastDeInitExitReason = "queue_empty";
            maxAds.sendCustomAdUnitInitTracking("de_init_low_end_mode_exit");
            return;
        }
        boolean checkIfDeviceIsLowMemory = false;
        if(DeviceInfo.isLowMemory(mediation.getMActivity())) {
            checkIfDeviceIsLowMemory = true;
            Log.d("DTC","mediation log: max: cait: deInit call - device in low memory "+deInitPriorityQueue);
        }
        else if(memDeInitThreshold > DeviceInfo.getAvailableMemory(mediation.getMActivity())){
            checkIfDeviceIsLowMemory = true;
            Log.d("DTC","mediation log: max: cait: deInit call - memory threshold "+deInitPriorityQueue);
        }


        // The head is only peeked here; deInitAdUnit removes or rotates it and schedules the next
        // check, so the flag stays true across steps.
        if(checkIfDeviceIsLowMemory) {
            deInitInProgress = true;
            deInitAdUnit(deInitPriorityQueue.peek());
            return;
        }

        // Memory is no longer low, so the chain stops with this reason and the flag is cleared for
        // the next warning.
        lastDeInitExitReason = "low_memory_or_memory_threshold";
        maxAds.sendCustomAdUnitInitTracking("de_init_low_end_mode_exit");
        deInitInProgress = false;
    }
    /**
     * DeInitializes the given adUnit for low end mode and schedules the next deInit check
     * after deInitAdUnitInterval seconds
     * @param deInitAdUnitName to be deInitialised
     */
    private void deInitAdUnit(String deInitAdUnitName){
        // A name not found among the decision maker's ad units is dropped and the next one is
        // tried at once, without waiting for the interval.
        AdUnit deInitAdUnit = Mediation.getInstance().getDecisionMaker().getAdUnitsByName(1).get(deInitAdUnitName);
        if(deInitAdUnit == null) {
            deInitPriorityQueue.remove();
            deInitAdUnitsTillLowMemory();
            return;
        }

        Log.d("DTC","mediation log: max: cait: deInitializing adUnit "+deInitAdUnit.getName());
        boolean returnFromDeInitFunction = false;
        int adType = deInitAdUnit.getMediationAdType();
        // Mediation ad type 2 is deInited only under multiple banner caching; type 1 goes to the
        // single interstitial object for rewarded ps types without multiple caching, or to the
        // interstitials controller with it; type 3 goes to rewarded videos; any other type leaves
        // the result false.
        switch (adType) {
            case 2:
                if(maxMediationMultipleBanners.isMultipleBannerCachingOn())
                    returnFromDeInitFunction = maxMediationMultipleBanners.deInitAdUnit(deInitAdUnit);
                break;
            case 1:
                boolean isCachingMultipleInterstitialsOn = maxMediationInterstitialsController.isCachingMultipleInterstitialsOn();
                if(deInitAdUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED && !isCachingMultipleInterstitialsOn)
                    returnFromDeInitFunction = MaxMediationInterstitials.maxITObj.deInitAdUnit(deInitAdUnit);

                // When multiple interstitial caching is on, the controller's result is the one
                // used.
                if(isCachingMultipleInterstitialsOn)
                    returnFromDeInitFunction = maxMediationInterstitialsController.deInitAdUnit(deInitAdUnit);
                break;

            case 3:
                returnFromDeInitFunction = MaxMediationRewardedVideos.maxRVObj.deInitAdUnit(deInitAdUnit);
                break;
        }

        // On success the head is consumed and its name kept for tracking; on failure the head is
        // first copied to the tail, so the remove below rotates it to the back. Example: queue
        // [RV_BACKFILL, VIDEO_2] with a failed RV_BACKFILL becomes [VIDEO_2, RV_BACKFILL].
        if(returnFromDeInitFunction) {
            lastDeInitializedAdUnitName = deInitAdUnitName;
            maxAds.sendCustomAdUnitInitTracking("de_init_low_end_mode");
        }

        else
            deInitPriorityQueue.add(deInitPriorityQueue.peek());

        deInitPriorityQueue.remove();

        Log.d("DTC","mediation log: max: cait: deInit Queue "+deInitPriorityQueue);

        // Example: a deInitAdUnitInterval of 5 gives 5000 ms, and 0 posts the next check with no
        // delay.
        long triggerDeInitOfNextAdUnitAfter = TimeUnit.SECONDS.toMillis(deInitAdUnitInterval);
        // The Handler is created inside runOnUiThread, so it binds to the main thread's Looper and
        // the next check runs there.
        mediation.getMActivity().runOnUiThread(()->{
            new Handler().postDelayed(this::deInitAdUnitsTillLowMemory, triggerDeInitOfNextAdUnitAfter);
        });
    }

    /**
     * Checks if the feature is enabled for the user based on:
     * 1. Common customAdUnitInitEnabled
     * 2. Runtime variations(variation1 and variation2) parameter set.
     * 3. Payer flag and user cohort eligibility from the runtime data.
     * @return If custom ad init enabled for user
     */
    public boolean isCustomAdUnitFeatureOnForUser() {
        // Unlike the limited init check, this one does not set customAdUnitInitEnabled; only
        // setCustomUnitsParameter sets that flag.
        if(mediation.gameSpecificAdmonCallback == null)
            return false;

        boolean customAdUnitEnabled = mediation.gameSpecificAdmonCallback.getIsCustomAdUnitEnabled();
        String runtimeData = loadAdmonCustomAdUnitRuntime();
        String[] runtimeChoices = runtimeData.split(":");

        // The runtime string needs at least 12 colon-separated fields, of which only the first two
        // are read below.
        if(!customAdUnitEnabled || runtimeData.equals("") || runtimeChoices.length < 12)
            return false;

        // Field 0 goes to the payer flag check with the user's payer status; field 1 is parsed as
        // an integer for the cohort check against the user's calendar day, and a non-numeric field
        // 1 throws NumberFormatException, which is not caught here.
        boolean isConditionEligible = MediationUtil.getPayerFlagEligibility(runtimeChoices[0], mediation.gameSpecificAdmonCallback.getIsPayer());
        if(!isConditionEligible)
            return false;

        isConditionEligible = MediationUtil.isUserCohortEligible(Integer.parseInt(runtimeChoices[1]), mediation.gameSpecificAdmonCallback.getCalendarDayOfUser());
        if(!isConditionEligible)
            return false;

        return true;
    }

    /**
     * Creates a queue in specific priority to deInitialize adUnits if required in later part
     * Added ad unit priority as :
     * 1. Rv Backfill
     * 2. Video 2
     * 3. Multiple Banner (only if multiple banner caching is on)
     * 4. Multiple Interstitial (only if caching multiple interstitials is on)
     * @param adUnitIdsByType JSON object containing adUnitId by its corresponding adTypes
     */
    public void updateAdUnitDeInitQueue(JSONObject adUnitIdsByType) {
        // Entries are appended to the shared static queue without clearing it, so the order of
        // these checks sets the deInit priority and each call adds its names again.
        try {
            if(adUnitIdsByType.has("RV_BACKFILL") && MediationUtil.isValidAdUnitIdFromDart(adUnitIdsByType.getString("RV_BACKFILL")))
                deInitPriorityQueue.add("RV_BACKFILL");

            if(adUnitIdsByType.has("VIDEO_2") && MediationUtil.isValidAdUnitIdFromDart(adUnitIdsByType.getString("VIDEO_2")))
                deInitPriorityQueue.add("VIDEO_2");

            if(adUnitIdsByType.has("MULTIPLE_BANNER") && MediationUtil.isValidAdUnitIdFromDart(adUnitIdsByType.getString("MULTIPLE_BANNER")) && maxMediationMultipleBanners.isMultipleBannerCachingOn()){
                String adUnitIds = adUnitIdsByType.getString("MULTIPLE_BANNER");
                JSONObject adUnitIdsBody = new JSONObject(adUnitIds);
                // An invalid MULTIPLE_BANNER string returns from the whole method, so the
                // interstitial entries and the queue log are skipped.
                if(!MediationUtil.isStringValid(adUnitIds))
                    return;

                // The scan counts down from the body's key count minus 1 and stops once start
                // reaches 0. Example: a body with banner_0, banner_1 and banner_2 gives start 2,
                // so banner_2 then banner_1 are checked and queued in that order.
                int start = new JSONObject(adUnitIdsBody.toString()).length() - 1;
                do {
                    String key = "BANNER".toLowerCase()+"_"+start;
                    if(adUnitIdsBody.has(key) && MediationUtil.isValidAdUnitIdFromDart(adUnitIdsBody.getString(key))) {
                        deInitPriorityQueue.add(key);
                    }
                    start--;
                }while(start > 0);
            }

            if(adUnitIdsByType.has("MULTIPLE_INTERSTITIAL") && MediationUtil.isValidAdUnitIdFromDart(adUnitIdsByType.getString("MULTIPLE_INTERSTITIAL")) && maxMediationInterstitialsController.isCachingMultipleInterstitialsOn()){
                String adUnitIds = adUnitIdsByType.getString("MULTIPLE_INTERSTITIAL");
                JSONObject adUnitIdsBody = new JSONObject(adUnitIds);
                if(!MediationUtil.isStringValid(adUnitIds))
                    return;

                // Same countdown as for banners, using interstitial_ keys.
                int start = new JSONObject(adUnitIdsBody.toString()).length() - 1;
                do {
                    String key = "INTERSTITIAL".toLowerCase()+"_"+start;
                    if(adUnitIdsBody.has(key) && MediationUtil.isValidAdUnitIdFromDart(adUnitIdsBody.getString(key))) {
                        deInitPriorityQueue.add(key);
                    }
                    start--;
                }while(start > 0);
            }

            Log.d("DTC","mediation log: max: cait: deInit Queue "+deInitPriorityQueue);
        } catch (Exception e) {
            // A JSON error part-way through keeps whatever entries were already added to the
            // queue.
            Analytics.logException(e);
            Log.i("DTC","mediation log: max: cait - Unable to add adTypes for adUnit deInit in priority queue - " +e.getMessage());
        }
    }

    /**
     * Loads user's assigned custom ad unit init runtime configuration based on the chosen experiment variant.
     * @return runtime data on success or "" empty string on failure
     */
    public String loadAdmonCustomAdUnitRuntime() {
        try {
            String var1ConfigFromRuntime = mediation.gameSpecificAdmonCallback.getRuntimeData("admon_custom_ad_init_var1");
            String var2ConfigFromRuntime = mediation.gameSpecificAdmonCallback.getRuntimeData("admon_custom_ad_init_var2");
            // Variants other than 1 or 2, or a missing config for the chosen one, return "".
            int variant = mediation.gameSpecificAdmonCallback.getExperimentVariant("admon_custom_ad_init");
            if(variant == 1 && var1ConfigFromRuntime!= null){
                return var1ConfigFromRuntime;
            } else if(variant == 2 && var2ConfigFromRuntime!= null){
                return var2ConfigFromRuntime;
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return "";
    }

    /***
     * getter to check if customAdInitEnabled
     */
    public boolean getCustomAdUnitEnabledForUser(){
        return this.customAdUnitInitEnabled;
    }

    /**
     * Fields are joined with "@". Example: adType 1, popupOpen 0 and adSessionCount 4 with the
     * audio switch on give "1@0@4@true".
     */
    public String getTrackSpecies(int adType, int popupOpen, int adSessionCount) {
        return adType + "@" + popupOpen + "@" + adSessionCount + "@" + audioAdInitSwitch;
    }

    /**
     * Example: payer 1, dayOfUser 3, highestClearedLevel 20 and engagedUser 0 give "1@3@20@0".
     */
    public String getTrackGenus(int payer, int dayOfUser, int highestClearedLevel, int engagedUser) {
        return payer + "@" + dayOfUser + "@" + highestClearedLevel + "@" + engagedUser;

    }

    public String getTrackOrder(String customAdUnitInitTrackType) {
        // The Android version and osBucket always come first, and only the two deInit track types
        // add a third field. Example: for de_init_low_end_mode_exit after an empty queue the tail
        // is "@queue_empty".
        String order = DeviceInfo.getAndroidVersion() + "@" + osBucket;
        if(customAdUnitInitTrackType.equals("de_init_low_end_mode")){
            order += "@"+lastDeInitializedAdUnitName;
        } else if(customAdUnitInitTrackType.equals("de_init_low_end_mode_exit")){
            order += "@"+lastDeInitExitReason;
        }

        return order;
    }

    public String getTrackFamily(String customAdUnitInitTrackType) {
        // Starts with the tablet flag and tabletMemoryThreshold; the two deInit track types add
        // the low memory switch, the current low memory state, memDeInitThreshold and the
        // available memory, read fresh on each call.
        String trackFamily = DeviceInfo.isTablet(mediation.getMActivity()) + "@" + tabletMemoryThreshold;

        if(customAdUnitInitTrackType.equals("de_init_low_end_mode") || customAdUnitInitTrackType.equals("de_init_low_end_mode_exit"))
            trackFamily += "@"+lowMemorySwitch+"@"+DeviceInfo.isLowMemory(mediation.getMActivity())+"@"+memDeInitThreshold+"@"+DeviceInfo.getAvailableMemory(mediation.getMActivity());

        return trackFamily;
    }
}
