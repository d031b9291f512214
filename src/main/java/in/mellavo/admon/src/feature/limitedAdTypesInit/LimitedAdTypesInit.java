/*
 * Decides whether the limited ad types start-up path applies to the current user and, when it
 * does, builds MAX ad units from a JSON map of ad type names to ad unit ids. The decision combines
 * the game callback's enabled flag with a runtime string chosen by experiment variant, and a true
 * result is cached in a field that other code reads through the getter. setLimitedAdTypesInitData
 * takes a banner refresh interval and a user phase from a Flutter method call. It stores the phase
 * in shared preferences and passes it to the multi-mediation decision maker. getSessionData
 * reports the same flag and runtime into the session response.
 */
package in.mellavo.admon.src.feature.limitedAdTypesInit;

import android.util.Log;

import in.mellavo.admon.model.adUnitModel.AdUnitBanner;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.model.adUnitModel.AdUnitRv;
import in.mellavo.admon.src.admonNetwork.max.model.appOpen.singleAdUnit.MaxMediationAppOpen;
import in.mellavo.admon.src.admonNetwork.max.model.banners.singleAdUnit.MaxMediationBanners;
import in.mellavo.admon.src.admonNetwork.max.model.interstitials.singleAdUnit.MaxMediationInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.videos.MaxMediationRewardedVideos;
import in.mellavo.admon.src.controller.GameSpecificAdmonCallback;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.common.Analytics;

import io.flutter.plugin.common.MethodCall;

import java.util.Iterator;

import org.json.JSONObject;

public class LimitedAdTypesInit {
    /**
     * Every callback lookup below goes through this singleton's gameSpecificAdmonCallback field,
     * which may be null.
     */
    private final Mediation mediation = Mediation.getInstance();
    /**
     * Starts false and becomes true through a successful isLimitedAdTypesInitFeatureOnForUser or
     * through the setter; the check itself never clears it.
     */
    private boolean limitedAdTypesInitEnabled = false;
    /**
     * Stays -1 until setLimitedAdTypesInitData receives a non-null bannerRefreshInterval argument.
     */
    private int bannerRefreshInterval = -1;

    /**
     * Returns true when the runtime is unusable: it is empty, or any "##"-separated segment has
     * fewer than eight "_"-separated fields. For example "a_b_c_d_e_f_g_h##x_y" fails because its
     * second segment has only two fields. Java's split drops trailing empty fields, so a segment
     * ending in "_" counts short.
     */
    private boolean areRuntimesInCorrect(String runtimes) {
        if(runtimes.isEmpty()){
            return true;
        }
        String[] runtimeArray = runtimes.split("##");
        for(String runtime : runtimeArray){
            if(runtime.split("_").length < 8){
                return true;
            }
        }
        return false;
    }

    /**
     * Walks every key of the JSON, maps a known ad type name to an internal code, and hands a new
     * ad unit to the matching MAX singleton. Unknown keys keep code -1, match no case and are
     * ignored. The try wraps the whole loop, so an exception on one key is logged and every key
     * after it is skipped. Key order follows the JSONObject's own iteration.
     */
    public void createAdUnitObjectForRequiredAdType(JSONObject adUnitData){
       try{
           Iterator<String> keys = adUnitData.keys();
           while (keys.hasNext()){
               String key = keys.next();
               if(adUnitData.has(key)){
                   // getString coerces non-string values to text, which is why each case below
                   // also treats the literal "null" like an empty id.
                   String adUnitId = adUnitData.getString(key);
                   int adTypeToSetup = -1;
                   // The codes do not follow the case order: RV_BACKFILL gets 2 while VIDEO_1 and
                   // VIDEO_2 get 3 and 4, and the second switch dispatches on these codes.
                   switch (key){
                       case "BANNER":
                           adTypeToSetup = 0;
                           break;
                       case "INTERSTITIAL":
                           adTypeToSetup = 1;
                           break;
                       case "VIDEO_1":
                           adTypeToSetup = 3;
                           break;
                       case "VIDEO_2":
                           adTypeToSetup = 4;
                           break;
                       case "RV_BACKFILL":
                           adTypeToSetup = 2;
                           break;
                       case "APP_OPEN":
                           adTypeToSetup = 5;
                   }
                   switch (adTypeToSetup){
                       case 0:
                           //set up Banner
                           if(adUnitId.equals("null") || adUnitId.isEmpty()){
                               adUnitId = "YOUR_MAX_BANNER_AD_UNIT_ID";
                           }
                           Log.d("DTC", "mediation log: max: limitedAdTypesInit: creating banner adUnit " + adUnitId);
                           MaxMediationBanners.maxBNObj
                                   .initAdUnit(new AdUnitBanner(3,
                                           "BANNER",
                                           2,
                                           adUnitId,
                                           "banner",
                                           "max_banner",
                                           2,
                                           1));
                           break;
                       case 1:
                           //Setup Interstitial
                           if(adUnitId.equals("null") || adUnitId.isEmpty()) {
                               adUnitId = "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID";
                           }
                           Log.d("DTC", "mediation log: max: limitedAdTypesInit: creating interstitial adUnit " + adUnitId);
                           // Plain interstitials and the RV backfill below both register with this
                           // same interstitial singleton.
                           MaxMediationInterstitials.maxITObj.initAdUnit(
                                   new AdUnitIt(1,
                                           "INTERSTITIAL",
                                           1,
                                           adUnitId,
                                           "interstitial",
                                           "max_vi",
                                           1,
                                           1));
                           break;
                       case 3:
                           //Set up Video
                           if(adUnitId.equals("null") || adUnitId.isEmpty()){
                               adUnitId = "YOUR_MAX_VIDEO_1_AD_UNIT_ID";
                           }
                           Log.d("DTC", "mediation log: max: limitedAdTypesInit: creating video1 adUnit " + adUnitId);
                           // Both videos register with one rewarded singleton and are told apart
                           // by the name "VIDEO_1" or "VIDEO_2" and by the leading number, 0 or 5.
                           MaxMediationRewardedVideos.maxRVObj
                                   .initAdUnit(new AdUnitRv(0,
                                           "VIDEO_1",
                                           3,
                                           adUnitId,
                                           "w2e",
                                           "max_1",
                                           3,
                                           1));
                           break;
                       case 4:
                           //set Up Video 2
                           if(adUnitId.equals("null") || adUnitId.isEmpty()){
                               adUnitId = "YOUR_MAX_VIDEO_2_AD_UNIT_ID";
                           }
                           Log.d("DTC", "mediation log: max: limitedAdTypesInit: creating video2 adUnit " + adUnitId);
                           MaxMediationRewardedVideos.maxRVObj
                                   .initAdUnit(new AdUnitRv(5,
                                           "VIDEO_2",
                                           3,
                                           adUnitId,
                                           "w2e",
                                           "max_2",
                                           3,
                                           1));
                           break;
                       case 2:
                           //set up RvBackfill
                           boolean isViEnabled = Mediation.getInstance().getFeatureController().getAdsSdk().isViEnabled();
                           if(!isViEnabled){
                               break;
                           }
                           if(adUnitId.equals("null") || adUnitId.isEmpty()){
                               adUnitId = "YOUR_MAX_RV_BACKFILL_AD_UNIT_ID";
                           }
                           Log.d("DTC", "mediation log: max: limitedAdTypesInit: creating rvBackfill adUnit " + adUnitId);
                           // Backfill goes to the interstitial singleton, not the rewarded one,
                           // though it carries the same "w2e" label as the videos.
                           MaxMediationInterstitials.maxITObj.initAdUnit(
                                   new AdUnitIt(2,
                                           "RV_BACKFILL",
                                           1,
                                           adUnitId,
                                           "w2e",
                                           "max_rv_backfill",
                                           3,
                                           1));
                           break;
                       case 5:
                           //set up App Open
                           if(adUnitId.equals("null") || adUnitId.isEmpty()){
                               // Unlike the other types, app open has no default id; a missing id
                               // is passed on as an empty string.
                               adUnitId = "";
                           }
                           Log.d("DTC", "mediation log: max: limitedAdTypesInit: creating appOpen adUnit " + adUnitId);
                           // App open only updates the existing singleton's id instead of building
                           // a new ad unit object.
                           MaxMediationAppOpen.maxAppOpenObj.setUpdatedAdUnitId(adUnitId);
                   }
               }
           }
       }catch (Exception e){
           Analytics.logException(e);
       }
    }

    public int getLimitedAdTypesInitBannerRefreshInterval(){
        return bannerRefreshInterval;
    }

    public boolean getLimitedAdTypesInitEnabled() {
        return limitedAdTypesInitEnabled;
    }

    /**
     * Writes into and returns the same object it was given. The nested data is stored as a JSON
     * string, not an object, so readers must parse it again. If the callback is null, the
     * exception is logged and the input comes back without the key.
     */
    public JSONObject getSessionData(JSONObject sessionResponseForUser){
        try{
            JSONObject limitedAdTypesData = new JSONObject();
            // Reads the callback flag directly rather than the cached field, so the reported value
            // reflects the callback even before the feature check has run.
            limitedAdTypesData.put("initLimitedAdTypes", mediation.gameSpecificAdmonCallback.getIsLimitedAdTypesInitEnabled());
            limitedAdTypesData.put("limitedAdTypesRuntime", loadAdmonLimitedAdTypesInitRuntime());
            sessionResponseForUser.put("limitedAdTypesInitInfo", limitedAdTypesData.toString());
        }catch (Exception e){
            Analytics.logException(e);
        }
        return sessionResponseForUser;
    }

    /**
     * Both conditions must hold: the callback flag is on and the variant-chosen runtime passes the
     * format check. Only success writes the field, so a false result leaves an earlier true in
     * place. A null callback returns false before any runtime is read.
     */
    public boolean isLimitedAdTypesInitFeatureOnForUser(){
        GameSpecificAdmonCallback gameSpecificAdmonCallback = mediation.gameSpecificAdmonCallback;
        if(gameSpecificAdmonCallback == null){
            return false;
        }
        boolean isLimitedAdTypesInitEnabled = gameSpecificAdmonCallback.getIsLimitedAdTypesInitEnabled();
        String limitedAdTypesRuntime = loadAdmonLimitedAdTypesInitRuntime();
        if(isLimitedAdTypesInitEnabled && !areRuntimesInCorrect(limitedAdTypesRuntime)) {
            limitedAdTypesInitEnabled = true;
            return true;
        }
        return false;
    }

    /**
     * Variant 1 uses the var1 runtime and variant 2 the var2 runtime; the matching country
     * runtime, when present, is placed in front and joined with "##". With variant 1, country "X"
     * and var1 "Y", the result is "X##Y". Any other variant, a null base runtime or an exception
     * such as a null callback yields "", which the format check treats as unusable.
     */
    public String loadAdmonLimitedAdTypesInitRuntime(){
        try {
            String var1Runtime = mediation.gameSpecificAdmonCallback.getRuntimeData("admon_limited_ad_types_init_var1");
            String var2Runtime = mediation.gameSpecificAdmonCallback.getRuntimeData("admon_limited_ad_types_init_var2");
            String var3Runtime = mediation.gameSpecificAdmonCallback.getRuntimeData("admon_limited_ad_types_init_country_var1");
            String var4Runtime = mediation.gameSpecificAdmonCallback.getRuntimeData("admon_limited_ad_types_init_country_var2");
            int variant = mediation.gameSpecificAdmonCallback.getExperimentVariant("admon_limited_ad_types_init");
            if (variant == 1 && var1Runtime != null) {
                if (var3Runtime != null) {
                    return var3Runtime + "##" + var1Runtime;
                } else {
                    return var1Runtime;
                }
            } else if (variant == 2 && var2Runtime != null) {
                if (var4Runtime != null) {
                    return var4Runtime + "##" + var2Runtime;
                } else {
                    return var2Runtime;
                }
            }
        }catch (Exception e){
            Analytics.logException(e);
        }
        return "";
    }

    /**
     * The refresh interval parse sits outside the try, so a non-numeric value throws to the caller
     * and the phase is never processed.
     */
    public void setLimitedAdTypesInitData(MethodCall call) {
        Log.d("DTC", "mediation log: user Phase: limitedAdTypeData " + call.arguments);
        if(call.hasArgument("bannerRefreshInterval")){
            String bannerRefreshInterval = call.argument("bannerRefreshInterval");
            if(bannerRefreshInterval != null){
                this.bannerRefreshInterval = Integer.parseInt(bannerRefreshInterval);
            }
        }
        try {
            if (call.hasArgument("phase")) {
                String phase = call.argument("phase");
                // A null phase ends the method without saving anything.
                if(phase == null){
                    return;
                }
                long userPhase = Long.parseLong(phase);
                // The phase is persisted before the forward, so it is kept even when
                // multi-mediation is off or the forward throws.
                FileManager.saveLongDataInSharedPref("prefs_mediation", "limited_ads_user_phase", userPhase);
                if (Mediation.getInstance().getIsMultiMediationEnabled()) {
                    Mediation.getInstance().getMultiMediationDecisionMaker().setUserPhaseForLimitedAdTypes(userPhase);
                }
            }
        }catch (Exception e){
            Analytics.logException(e);
        }
    }

    /**
     * Takes a boxed Boolean, so passing null throws on unboxing.
     */
    public void setLimitedAdTypesInitEnabled(Boolean limitedAdTypesInitEnabled) {
        this.limitedAdTypesInitEnabled = limitedAdTypesInitEnabled;
    }
 }
