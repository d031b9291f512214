/*
 * Sets up MAX ad units for a limited set of ad types, taken from a JSON map of type names to ad
 * unit ids, and decides whether that limited setup applies to the user.
 * createAdUnitObjectForRequiredAdType turns each recognised key into an AdUnit, filling in a
 * default id when the given one is empty or "null", and hands it to the banner, interstitial or
 * rewarded video singleton, while APP_OPEN only updates the app open id.
 * isLimitedAdTypesInitFeatureOnForUser combines the game callback flag with runtime config picked
 * by experiment variant through loadAdmonLimitedAdTypesInitRuntime, and records success in
 * limitedAdTypesInitEnabled. A banner refresh interval read from a Flutter MethodCall is stored
 * alongside for callers to read.
 */
package in.mellavo.admon.src.admonNetwork.max.controller;

import android.util.Log;

import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationAppOpen;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationBanners;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationRewardedVideos;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.common.Analytics;

import io.flutter.plugin.common.MethodCall;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Controller class to initialize only the required adTypes for MAX.
 */

public class LimitedAdTypesInit {
    private final Mediation mediation;
    /**
     * Stays -1 until setLimitedAdTypesInitData receives a non-null bannerRefreshInterval argument.
     */
    private int bannerRefreshInterval = -1;
    /**
     * Set to true by isLimitedAdTypesInitFeatureOnForUser when every check passes, or directly by
     * setLimitedAdTypesInitEnabled; the feature check never sets it back to false.
     */
    private boolean limitedAdTypesInitEnabled = false;

    public LimitedAdTypesInit(Mediation mediation){
        this.mediation = mediation;
    }

    /**
     * Creates and initializes the corresponding adUnit, falling back to a default adUnitId when none is given.
     * @param adUnitIdsByType JSONObject containing adUnitId for each adType
     */
    public void createAdUnitObjectForRequiredAdType(JSONObject adUnitIdsByType) {
        // One try wraps the whole loop, so a failure on any key, such as a non-string value in
        // getString, logs the exception and skips every key after it.
        try {
            for (Iterator<String> adUnitIterator = adUnitIdsByType.keys(); adUnitIterator.hasNext(); ) {
                int adType;
                AdUnit adUnitObj;
                String key = adUnitIterator.next();
                if (adUnitIdsByType.has(key)) {
                    String adUnitId = adUnitIdsByType.getString(key);
                    // Keys other than the six listed keep adType -1, which matches no case below,
                    // so they are ignored.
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
                        case "APP_OPEN":
                            adType = 5;
                            break;
                    }
                    switch (adType) {
                        case 0:
                            // Both the empty string and the literal text "null" count as missing
                            // and are replaced by a default id before the AdUnit is built.
                            if (adUnitId.equals("null") || adUnitId.equals(""))
                                adUnitId = "YOUR_MAX_BANNER_AD_UNIT_ID";
                            Log.d("DTC","mediation log: max: limitedAdTypesInit: creating banner adUnit "+adUnitId);
                            adUnitObj = new AdUnit(3, "BANNER", 2, adUnitId, "banner", "max_banner", 2);
                            MaxMediationBanners.maxBNObj.initAdUnit(adUnitObj);
                            break;
                        case 1:
                            if (adUnitId.equals("null") || adUnitId.equals(""))
                                adUnitId = "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID";
                            Log.d("DTC","mediation log: max: limitedAdTypesInit: creating interstitial adUnit "+adUnitId);
                            adUnitObj = new AdUnit(1, "INTERSTITIAL", 1, adUnitId, "interstitial", "max_vi", 1);
                            MaxMediationInterstitials.maxITObj.initAdUnit(adUnitObj);
                            break;
                        case 2:
                            if (adUnitId.equals("null") || adUnitId.equals(""))
                                adUnitId = "YOUR_MAX_RV_BACKFILL_AD_UNIT_ID";
                            Log.d("DTC","mediation log: max: limitedAdTypesInit: creating rvBackfill adUnit "+adUnitId);
                            adUnitObj = new AdUnit(2, "RV_BACKFILL", 1, adUnitId, "w2e", "max_rv_backfill", 3);
                            // RV_BACKFILL is registered with the interstitial singleton, not the
                            // rewarded video one.
                            MaxMediationInterstitials.maxITObj.initAdUnit(adUnitObj);
                            break;
                        case 3:
                            if (adUnitId.equals("null") || adUnitId.equals(""))
                                adUnitId = "YOUR_MAX_VIDEO_1_AD_UNIT_ID";
                            Log.d("DTC","mediation log: max: limitedAdTypesInit: creating video1 adUnit "+adUnitId);
                            adUnitObj = new AdUnit(0, "VIDEO_1", 3, adUnitId, "w2e", "max_1", 3);
                            MaxMediationRewardedVideos.maxRVObj.initAdUnit(adUnitObj);
                            break;
                        case 4:
                            if (adUnitId.equals("null") || adUnitId.equals(""))
                                adUnitId = "YOUR_MAX_VIDEO_2_AD_UNIT_ID";
                            Log.d("DTC","mediation log: max: limitedAdTypesInit: creating video2 adUnit "+adUnitId);
                            adUnitObj = new AdUnit(5, "VIDEO_2", 3, adUnitId, "w2e", "max_2", 3);
                            MaxMediationRewardedVideos.maxRVObj.initAdUnit(adUnitObj);
                            break;
                        case 5:
                            // App open builds no AdUnit; it only passes the id to the app open
                            // singleton, and a missing id stays empty instead of getting a
                            // default.
                            if (adUnitId.equals("null") || adUnitId.equals(""))
                                adUnitId = "";
                            Log.d("DTC","mediation log: max: limitedAdTypesInit: creating appOpen adUnit "+adUnitId);
                            MaxMediationAppOpen.maxAppOpenObj.setUpdatedAdUnitId(adUnitId);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Checks if the feature is enabled for the user based on:
     * 1. Common limitedAdInitEnabled
     * 2. Runtime variations(variation1 and variation2) parameter set.
     * @return If limited ad types init enabled for user
     */
    public boolean isLimitedAdTypesInitFeatureOnForUser() {
        if(mediation.gameSpecificAdmonCallback == null)
            return false;

        // This local shadows the field of the same name; the field is written only after all
        // checks pass.
        boolean limitedAdTypesInitEnabled = mediation.gameSpecificAdmonCallback.getIsLimitedAdTypesInitEnabled();
        String runtimeData = loadAdmonLimitedAdTypesInitRuntime();
        // The runtime data is a colon-separated list, and "".split(":") yields one element, so
        // empty data fails both the equals check and the length check. Example: "a:b:c:d:e:f:g:h"
        // has 8 fields and passes, while seven fields fail.
        String[] runtimeChoices = runtimeData.split(":");

        if(!limitedAdTypesInitEnabled || runtimeData.equals("") || runtimeChoices.length < 8)
            return false;

        this.limitedAdTypesInitEnabled = true;
        return true;
    }

    /***
     * getter to check if limitedAdTypesInitEnabled
     */
    public boolean getLimitedAdTypesInitEnabled(){
        return this.limitedAdTypesInitEnabled;
    }

    /***
     * getter to get the bannerRefreshInterval
     */
    public int getLimitedAdTypesInitBannerRefreshInterval() {
        return this.bannerRefreshInterval;
    }

    /**
     * Loads user's assigned limited ad types init runtime configuration based on the experiment variant.
     * @return runtime data on success or "" empty string on failure
     */
    public String loadAdmonLimitedAdTypesInitRuntime() {
        try {
            // Both runtime values are read before the variant is known; only the one matching
            // variant 1 or 2 is returned, and any other variant or a null config for the chosen
            // one gives "".
            String var1ConfigFromRuntime = mediation.gameSpecificAdmonCallback.getRuntimeData("admon_limited_ad_types_init_var1");
            String var2ConfigFromRuntime = mediation.gameSpecificAdmonCallback.getRuntimeData("admon_limited_ad_types_init_var2");
            int variant = mediation.gameSpecificAdmonCallback.getExperimentVariant("admon_limited_ad_types_init");
            if(variant == 1 && var1ConfigFromRuntime!= null){
                return var1ConfigFromRuntime;
            } else if(variant == 2 && var2ConfigFromRuntime!= null){
                return var2ConfigFromRuntime;
            }
        } catch (Exception e) {
            // Any exception from the callback, including a NullPointerException when
            // gameSpecificAdmonCallback is null, is logged and turns into the empty-string result.
            Analytics.logException(e);
        }
        return "";
    }

    public void setLimitedAdTypesInitEnabled(Boolean limitedAdTypesInitEnabled){
        this.limitedAdTypesInitEnabled = limitedAdTypesInitEnabled;
    }

    /**
     * Only bannerRefreshInterval is read; it arrives as a string, and Integer.parseInt throws
     * NumberFormatException for non-numeric text, which this method does not catch. Example: "30"
     * sets the interval to 30.
     */
    public void setLimitedAdTypesInitData(MethodCall call) {
        if(call.hasArgument("bannerRefreshInterval")) {
            String refreshInterval = call.argument("bannerRefreshInterval");
            if(refreshInterval != null)
                bannerRefreshInterval = Integer.parseInt(refreshInterval);
        }
    }
}
