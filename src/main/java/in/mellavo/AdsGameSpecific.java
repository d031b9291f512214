/*
 * Supplies the game side of the ad mediation layer. It answers the mediation controller's
 * questions about feature switches, user and game state, and experiment-dependent runtime strings,
 * and it passes ad events back to the game's script layer as named JS callbacks through
 * Util.sendJSCallBack. Most switches are compile-time constants. Banner position, mediation type,
 * consent and init-delay flags are static fields shared by every caller and changed through
 * setters. Runtime loaders pick a stored runtime string by the variant that Experiment reports.
 * Lookups into Game and User are wrapped so that failures are logged and replaced by neutral
 * defaults.
 */
package in.mellavo;

import android.os.CountDownTimer;
import android.util.Log;
import android.widget.FrameLayout;

import in.crossy.daily_crossword.R;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.audio.model.EvtaVioUiConfig;
import in.mellavo.admon.src.controller.GameSpecificAdmonCallback;
import in.mellavo.admon.src.supplemental.MediationConstants;
import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.PSUtil;
import in.mellavo.common.User;

import java.util.HashMap;
import java.util.TimeZone;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class AdsGameSpecific implements GameSpecificAdmonCallback {

  public static final String RUNTIME_MAX_RV2= "psciMaxRv2";

  public static final String ADMON_LATENCY_API = "admon_latency_api";

  /**
   * The sound, latency, banner-load, memory and IT caching readers below pass these experiment
   * names as string literals rather than through the constants, so renaming a constant alone does
   * not change what those methods read.
   */
  public static final String EXP_RENDER_RATE_INTERSTITIAL = "psciRenderRateInterstitialsNew";

  public static final String EXP_ADMON_BANNER_LOAD_IMPROVEMENT =
      "admon_banner_load_imp";

  public static final String EXP_ADMON_RV_CACHING = "admon_w2e_caching";

  public static final String EXP_ADMON_RV_COOLDOWN_PAYERS = "admon_payer_rv_cooldown";

  public static final String EXP_ADMON_IT_CACHING = "admon_IT_caching";
  public static final String EXP_ADMON_MEMORY_TRACKING = "admon_memory_tracking";

  public static final String EXP_ADMON_SOUND_TRACKING = "admon_sound_tracking";
  public static final String EXP_AD_EXPIRY = "adExpiry";
  public static final String EXP_ADMON_CUSTOM_ADUNIT_INIT = "";

  /**
   * Constant true, so shouldDisplayBannerAtBottom never takes its early return and always decides
   * from currentBannerPos; getIsBannerAtTop reports this value unchanged.
   */
  private static final boolean BANNER_IS_AT_TOP = true;

  /**
   * Compile-time feature switches, each read only through its matching getter (some static, some
   * overriding GameSpecificAdmonCallback), so the mediation layer sees one fixed value for the
   * whole run and a change needs a rebuild.
   */
  private static final boolean isItCachingEnabled = true;

  private static final boolean isCustomAdapterEnabled = true;

  private static final boolean isForceCloseAdsEnabled = true;

  private static final boolean isPostBidAdsEnabled = true;

  private static final boolean isITCachingV3Enabled = true;

  private static final boolean isRvCachingEnabled = true;

  private static final boolean isRvCachingV2Enabled = true;

  private static final boolean isSurfacingOptsEnabled = true;

  private static final boolean isMemoryTrackingFeatureEnabled = true;

  private static final boolean isHistoricalClientDataFeatureEnabled = true;

  private static final boolean isCachingMultipleInterstitialFeatureEnabled = true;

  private static final boolean isMultipleBannerCachingFeatureEnabled = true;

  private static final boolean rvAfterRewardFeatureEnabled = false;

  private static final boolean rvUsersPerDauFeatureEnabled = false;

  private static final boolean isAudioAdsMediationEnabled = false;

  private static final boolean isEarlyCohortFeatureEnabled = true;

  private static final boolean isMultiMediationEnabled = true;

  private static final boolean isDTBuildFeatureEnabled = false;

  private static final boolean isViewFailRetryFeatureEnabled = false;
  private static final boolean isPriceCeilingBannerFeatureEnabled = true;

  private static final boolean isPriceCeilingInterstitialEnabled = true;

  private static final boolean isPriceFloorRewardedVideoFeatureEnabled = false;

  public static final String POSITION_BOTTOM = "BOTTOM";
  public static final String POSITION_TOP = "TOP";
  public static HashMap<String, Boolean> adLoadForced = new HashMap();
  /**
   * Two shared positions: setNewBannerPosition writes currentBannerPos, and
   * shouldChangeBannerPosition compares it with previousBannerPos. They start out different, so
   * the first change check reports true.
   */
  public static String previousBannerPos = POSITION_TOP, currentBannerPos = POSITION_BOTTOM;
  /**
   * Shared by setAdMediationType and getAdMediationType; every path shown keeps it at
   * AD_MEDIATION_MAX.
   */
  public static String mediationType = MediationConstants.AD_MEDIATION_MAX;

  /**
   * Mutable switches set from outside through the setters below and read back by the callback
   * overrides, so their value depends on call order at startup.
   */
  public static boolean isCMPUserAndConsentNeeded = false;

  public static boolean isMintegralRoasIntegrationEnabled = true;
  public static boolean isEligibleForAdsInitDelay = false;
  public static boolean isRvCoolDownPayersEnabled = true;

  public static boolean isLimitedAdTypesInitEnabled = true;
  public static boolean isRequestEnrichmentEnabled = true;

  /**
   * Retries the dartConfigLoaded JS callback about once a second for up to ten seconds, stopping
   * once a send reports success. If every send in that window fails, the callback is never
   * delivered and nothing is logged.
   */
  public static void mediationDartConfigLoaded() {

    CountDownTimer timer =
        new CountDownTimer(10000, 1000) {
          // Kept on the timer instance so it survives between ticks; it turns true as soon as
          // Util.sendJSCallBack returns true, and later ticks return without sending again.
          boolean taskDone = false;

          @Override
          public void onTick(long millisUntilFinished) {
            if (taskDone) return;
            else {
              taskDone = Util.sendJSCallBack("mediationObj.dartConfigLoaded", "");
            }
          }

          @Override
          public void onFinish() {}
        };
    timer.start();
  }

  public static void afterClick(AdUnit adUnit) {}

  /**
   * Forwards the ad unit's JSON form to the script layer; adUnit must be non-null, since it is
   * dereferenced with no check.
   */
  public static void afterImpression(AdUnit adUnit) {
    Util.sendJSCallBack("mediationObj.afterImpression", adUnit.getJSONObject().toString());
  }

  public static void afterView(AdUnit adUnit) {
    Util.sendJSCallBack("mediationObj.afterView", adUnit.getJSONObject().toString());
  }

  /**
   * Only type 1 routes to the interstitial fail callback; every other value, including unknown
   * ones, is reported as a rewarded view failure.
   */
  public static void afterViewFail(int adType) {
    // ad type 1 is the interstitial
    if (adType == 1) {
      Util.sendJSCallBack("adsObj.interstitialAdViewFailCB", "");
    } else {
      Util.sendJSCallBack("adsObj.rewardedAdViewFailCB", "");
    }
  }

  public static void afterAppOpenAdView() {}

  public static void afterAudioAdView() {}

  public static void afterAudioAdClose() {}

  public static void calculateAndStoreAdRevenueOnClient(
      String sourceID, String sourceName, String adUnitID, String serverName) {
    JSONObject impressionDataJSON = new JSONObject();
    try {
      impressionDataJSON.put("adGroupId", sourceID);
      impressionDataJSON.put("adGroupName", sourceName);
      impressionDataJSON.put("adUnitId", adUnitID);
      impressionDataJSON.put("networkName", serverName);
    } catch (Exception e) {
    }
  }

  /**
   * Packs the impression fields into one JSON payload under the key names the script revenue
   * handler reads; networkName goes in as adGroupName and adType as adFormat. Any failure,
   * including one during the send, is logged and swallowed.
   */
  public static void calculateAndStoreAdRevenueOnClientForMax(
      String networkPlacement,
      String placement,
      String adUnitID,
      String networkName,
      String revenueDetails,
      String adType) {
    JSONObject impressionDataJSON = new JSONObject();
    try {
      impressionDataJSON.put("networkPlacement", networkPlacement);
      impressionDataJSON.put("placement", placement);
      impressionDataJSON.put("adUnitId", adUnitID);
      impressionDataJSON.put("adGroupName", networkName);
      impressionDataJSON.put("revenueDetails", revenueDetails);
      impressionDataJSON.put("adFormat", adType);
      Util.sendJSCallBack(
          "adjustRevenueObj.calculateAndUpdateAdRevenueFromImpressionMax",
          impressionDataJSON.toString());
    } catch (Exception e) {
      Analytics.logException(e);
    }
  }

  public static void checkRewardedPlacementsToLoadAd(int adDelay) {
    Log.i("DTC", "mediation log: checkRewardedPlacementsToLoadAd ");
    Util.sendJSCallBack("adsObj.checkRewardedPlacementsToLoadAd", "");
  }

  /**
   * True only when the game environment string is exactly "staging". If Game.get() or getGameEnv()
   * throws, or yields null so equals throws, the exception is logged and test mode stays off.
   */
  public static boolean shouldEnableTestMode() {
    try {
      return (Game.get().getGameEnv().equals("staging")) ? true : false;
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return false;
  }

  public static FrameLayout getFrameLayout() {
    return GameSpecific.getActivity().getmFrameLayout();
  }

  /**
   * The flag is stored inverted: passing true makes the current position BOTTOM and false makes it
   * TOP. shouldDisplayBannerAtBottom and shouldChangeBannerPosition both read the result.
   */
  public static void setNewBannerPosition(boolean isAtTop) {
    if (isAtTop == true) currentBannerPos = POSITION_BOTTOM;
    else currentBannerPos = POSITION_TOP;
  }

  /**
   * With BANNER_IS_AT_TOP fixed at true, this reduces to currentBannerPos equals BOTTOM. For
   * example, after setNewBannerPosition(true) it returns true; after setNewBannerPosition(false)
   * it returns false.
   */
  public static boolean shouldDisplayBannerAtBottom() {
    if (BANNER_IS_AT_TOP == false) return true;
    if (currentBannerPos.equals(POSITION_BOTTOM)) return true;

    else return false;
  }

  /**
   * Edge-detects a position change and has a side effect: when the positions differ it copies
   * current into previous, so a second call with no new setNewBannerPosition returns false.
   * Starting from TOP/BOTTOM, the first call returns true and records BOTTOM.
   */
  public static Boolean shouldChangeBannerPosition() {
    if (!currentBannerPos.equals(previousBannerPos)) {
      previousBannerPos = currentBannerPos;
      return true;
    }
    return false;
  }

  public static boolean getIsPriceCeilingBannerFeatureEnabled() {
    return isPriceCeilingBannerFeatureEnabled;
  }

  public static boolean getIsPriceCeilingInterstitialFeatureEnabled() {
    return isPriceCeilingInterstitialEnabled;
  }

  public static boolean getIsPriceFloorRewardedVideoFeatureEnabled() {
    return isPriceFloorRewardedVideoFeatureEnabled;
  }

  public static boolean getRVButtonFillFeatureEnabled() {
    return false;
  }

  /**
   * Integer.parseInt is not guarded, so a non-numeric or null variant throws NumberFormatException
   * to the caller.
   */
  public static int getAdExpiryVariant() {
    return Integer.parseInt(Experiment.getChosenVariant(EXP_AD_EXPIRY));
  }

  public static boolean getIsItCachingEnabled() {
    return isItCachingEnabled;
  }

  @Override
  public boolean getIsForceCloseAdsEnabled() {
    return isForceCloseAdsEnabled;
  }

  @Override
  public boolean getIsPostBidAdsEnabled() {
    return isPostBidAdsEnabled;
  }

  @Override
  public boolean getIsITCachingV3Enabled() {
    return isITCachingV3Enabled;
  }

  public static boolean getIsRvCachingEnabled() {
    return isRvCachingEnabled;
  }

  @Override
  public boolean getIsRvCachingV2Enabled() {
    return isRvCachingV2Enabled;
  }

  public static boolean getIsMemoryTrackingFeatureEnabled() {
    return isMemoryTrackingFeatureEnabled;
  }

  public static boolean getIsHistoricalClientDataFeatureEnabled() {
    return isHistoricalClientDataFeatureEnabled;
  }

  public static boolean getIsCachingMultipleInterstitialFeatureEnabled() {
    return isCachingMultipleInterstitialFeatureEnabled;
  }

  public static boolean getIsMultipleBannerCachingFeatureEnabled() {
    return isMultipleBannerCachingFeatureEnabled;
  }

  public static void grantVideoReward() {
    Util.sendJSCallBack("adsObj.grantVideoReward", "");
  }

  /**
   * adUnitName is not sent; the script side gets the same empty payload for every rewarded unit.
   */
  public static void rewardedVideoClosed(String adUnitName) {
    Util.sendJSCallBack("adsObj.rewardedVideoClosed", "");
  }

  public static boolean getIsRVAfterRewardFeatureEnabled() {
    return rvAfterRewardFeatureEnabled;
  }

  public static void sendRvAfterRewardStatusToGame() {}
  ;

  public static boolean getIsRVUsersPerDauFeatureEnabled() {
    return rvUsersPerDauFeatureEnabled;
  }

  public static void sendRvUsersPerDauStatusToGame() {}
  ;

  public static boolean getIsAudioAdsMediationEnabled() {
    return isAudioAdsMediationEnabled;
  }

  public static EvtaVioUiConfig getEvtaVioUiConfig(int adState) {
    EvtaVioUiConfig evtaVioUiConfig = new EvtaVioUiConfig();
    evtaVioUiConfig.setEvtaVioBannerUi(R.layout.evtavio_banner);
    evtaVioUiConfig.setAdSkip(R.id.evtavio_ad_skip);
    evtaVioUiConfig.setAdTimerRectangle(R.id.evtavio_ad_timer);
    evtaVioUiConfig.setAdRectangle(R.id.evtavio_ad_rectangle);
    return evtaVioUiConfig;
  }

  public static boolean getIsEarlyCohortFeatureEnabled() {
    return isEarlyCohortFeatureEnabled;
  }

  public static void handleActivityStateForOblatec(boolean isActivityActive) {}

  public static void handleActivityStateForAudio(boolean isActivityActive) {}

  public static void checkAndGrantOblatecConsent(boolean isUserAnswered) {}

  public static boolean getIsBannerAtTop() {
    return BANNER_IS_AT_TOP;
  }

  /**
   * Returns the mapped index for the unit's name, or -1 for a null unit or a name with no entry in
   * VIDEO_MAP.
   */
  public static int getIndexForPlacementName(AdUnit adUnit) {
    if (adUnit == null) {
      return -1;
    }
    String name = adUnit.getName();

    if (VIDEO_MAP.containsKey(name)) {
      Log.i("DTC", "mediation log: getIndexForPlacementName: - 1 - " + name + " - " + VIDEO_MAP.get(name));
      return VIDEO_MAP.get(name);
    } else {
      return -1;
    }
  }

  /**
   * Declared after its first use, which is legal because static initializers run before any static
   * method can be called.
   */
  private static final HashMap<String, Integer> VIDEO_MAP = new HashMap<>();

  // One load slot per rewarded unit.
  static {
    VIDEO_MAP.put("VIDEO_1", 0);
    VIDEO_MAP.put("VIDEO_2", 1);
    VIDEO_MAP.put("VIDEO_3", 2);
  }

  public static void interstitialAdDismiss() {
    Util.sendJSCallBack("adsObj.interstitialExitCallBack", "");
  }

  /**
   * Always sends the callback, even if building the JSON failed part way; a null adUnit is
   * reported with an empty adUnitName rather than throwing.
   */
  public static void updatePlacementLoadStatus(boolean isSucess, AdUnit adUnit, boolean interProperties) {
    JSONObject placementLoadStatusData = new JSONObject();
    try {
      placementLoadStatusData.put("success", isSucess);
      placementLoadStatusData.put("adUnitName", adUnit != null ? adUnit.getName() : "");
    } catch (Exception e) {
      Analytics.logException(e);
    }
    Util.sendJSCallBack("adsObj.updatePlacementLoadStatus", placementLoadStatusData.toString());
  }

  public static String getApplicationId() {
    return "in.crossy.daily_crossword";  
  }

  /**
   * Only requests a collection; the JVM may ignore it, so no memory is guaranteed free before the
   * load.
   */
  public static void cleanGarbageBeforeAdLoad() {
    Runtime.getRuntime().gc();
  }

  public static void setAdMediationType() {
    mediationType = MediationConstants.AD_MEDIATION_MAX;
    Log.d("DTC", "IS log: MP log: setting mediation type to " + mediationType);

  }

  public static void handleMediationInitCallback() {}

  public static boolean getIsMintegralRoasIntegrationEnabled() {
    return isMintegralRoasIntegrationEnabled;
  }

  public static void setIsCMPUserAndConsentNeeded(boolean isCMPUser) {
    isCMPUserAndConsentNeeded = isCMPUser;
  }

  public static void setIsEligibleForAdsSDKDelay(boolean isEligibleForDelay) {
    isEligibleForAdsInitDelay = isEligibleForDelay;
  }

  public static boolean getIsRVCoolDownPayersEnabled() {
    return isRvCoolDownPayersEnabled;
  }

  /**
   * These three variant checks parse with no try, so a bad variant string throws; only variant 1
   * counts as enabled, and 0, 2 or higher read as off.
   */
  public static boolean getAdmonSoundTrackingEnabled() {
    return Integer.parseInt(Experiment.getChosenVariant("admon_sound_tracking")) == 1;
  }

  public static boolean getAdmonLatencyTrackingEnabled() {
    return Integer.parseInt(Experiment.getChosenVariant("admon_latency_api")) == 1;
  }

  public static boolean getAdmonBannerLatencyImprovementEnabled() {
    return Integer.parseInt(Experiment.getChosenVariant("admon_banner_load_imp")) == 1;
  }

  public static String getAdMediationType() {
    return mediationType;
  }

  public static void setRvCoolDownPayersParams(String str) {
    Util.sendJSCallBack("mediationObj.rvCoolDownPayersCalculated", str);
  }

  public static boolean getShouldAdjustTrackRevenue() {
    return false;
  }

  public static void setFlagNotShowAppOpenAdOnResume(String adSource) {}

  public static void sendRevnueJSCallback(String revenueData) {}

  /**
   * Falls back to 0 when the game timestamp cannot be read, so callers see 0 as an unknown install
   * time.
   */
  @Override
  public long getInstallTime() {
    long installTime = 0;
    try {
      installTime = Game.getGame().getInstallTimeStamp();
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return installTime;
  }

  @Override
  public Class<AppActivity> getAppActivityClass() {
    return AppActivity.class;
  }

  @Override
  public String getAdjustAdid() {
    String adjustAdId = "";
    try {
      adjustAdId = PSUtil.getAdjustId();
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return adjustAdId;
  }

  @Override
  public String getTrackingId() {
    String RefId = "";
    try {
      RefId = User.get().getTrackingRefId();
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return RefId;
  }

  @Override
  public String getUserEmail() {
    String email = "";
    try {
      email = User.get().getEmail();
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return email;
  }

  /**
   * Game.get() is called first, with any exception ignored. The result is always the static
   * Game.isFirstLaunch, whether or not that call succeeded.
   */
  @Override
  public boolean getFirstLaunch() {
    try {
      Game.get();
    } catch(Exception e){
    }
      return Game.isFirstLaunch;
  }

  /**
   * True only for a subscriber value of exactly "0"; any exception, including a null value, gives
   * false.
   */
  @Override
  public boolean getIsOfferwallSurfacingOptsEnabled() {
    try {
      return Game.get().getIsSubscriber().equals("0") ? true : false;
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return false;
  }

  @Override
  public String getCountry() {
    String countryCode = "";
    try {
      countryCode = Game.get().getCountryCode();
    } catch (Exception e) {
      Analytics.logException(e);
    }

    return countryCode;
  }

  /**
   * Payers report "1". Non-payers report the raw subscriber string from Game, so the value is not
   * limited to "0" or "1". If reading throws, "0" is returned.
   */
  @Override
  public String getIsPayer() {
    String isPayer = "0";
    try {
      isPayer =
          Game.get().getIsPayer() ? "1" : Game.get().getIsSubscriber();
    } catch (Exception e) {
      Analytics.logException(e);
    }

    return isPayer;
  }

  /**
   * Unlike the other getters, the fallback is assigned inside the catch, so a thrown lookup always
   * yields an empty string. A null returned without throwing is passed through as null.
   */
  @Override
  public String getEnvironment() {
    String gameEnv;
    try {
      gameEnv = Game.get().getGameEnv();
    } catch (Exception e) {
      Analytics.logException(e);
      gameEnv = "";
    }
    return gameEnv;
  }

  @Override
  public int getLastPurchaseTime() {
    int lastPurchaseTime = 0;
    try {
      lastPurchaseTime = Game.get().getLastPurchaseTime();
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return lastPurchaseTime;
  }

  public static String getUserSyncId() {
    String usid = "";
    try {
      usid = User.get().getSyncId();
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return usid;
  }

  @Override
  public boolean isLatUser() {
    return Util.getIsLimitAdTracking();
  }

  @Override
  public int getGameId() {
    return 8;
  }

  @Override
  public String getUserInstallSource() {
    return PSUtil.getAdjustUserAttribution();
  }

  /**
   * Shared by the mediation layer for any experiment name; a non-numeric variant throws
   * NumberFormatException out of this override.
   */
  @Override
  public int getExperimentVariant(String experimentName) {
    return Integer.parseInt(Experiment.getChosenVariant(experimentName));
  }

  @Override
  public boolean isCMPVariantUser() {
    return isCMPUserAndConsentNeeded;
  }

  @Override
  public boolean getIsEligibleForAdsInitDelay() {
    return isEligibleForAdsInitDelay;
  }

  @Override
  public boolean getIsMultiMediationEnabled() {
    return isMultiMediationEnabled;
  }

  public static boolean getIsItImpsDauImprovementFeatureEnabled() {
    return false;
  }

  public static String loadAdmonItImpsDauImprovementRuntime() {
    return "";
  }

  public static boolean getIsDTBuildFeatureEnabled() {
    return isDTBuildFeatureEnabled;
  }

  public static String loadAdmonMaxDTBuildRuntime() {
    return "";
  }

  /**
   * Returns the raw "amec" runtime string, or an empty string when it is absent or the lookup
   * throws, so callers never receive null.
   */
  public static String loadAdmonMaxECRuntime() {
    String amecRuntime = "";
    try {

      amecRuntime = PSRuntime.getRawRuntimeString("amec");
      if(amecRuntime!=null) {
        return amecRuntime;
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return "";
  }

  public static boolean getIsViewFailRetryFeatureEnabled() {
    return isViewFailRetryFeatureEnabled;
  }

  public static String loadViewFailRetryRuntime() {
    return "";
  }

  /**
   * Picks between two stored runtime strings by the admon_IT_caching variant. Variant 1 with
   * aitc_var1 present returns that value, and variant 2 uses aitc_var2. Any other variant, a
   * missing value, or a parse failure returns "", so a variant 2 user whose aitc_var2 is unset
   * gets "".
   */
  public static String loadItCachingRuntime() {
    try {
      String amitc1= PSRuntime.getRawRuntimeString("aitc_var1");
      String amitc2= PSRuntime.getRawRuntimeString("aitc_var2");

      int chosenVariant =  Integer.parseInt(Experiment.getChosenVariant("admon_IT_caching"));
      if (chosenVariant == 1 && amitc1!=null) {
        return amitc1;
      } else if (chosenVariant == 2 && amitc2!=null) {
        return amitc2;
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return "";
  }

  /**
   * Same variant-to-value selection as loadItCachingRuntime, keyed on the rewarded caching
   * experiment and the arvc_var1/arvc_var2 runtime strings.
   */
  public static String loadRvCachingRuntime() {
    try {
      String arvc1= PSRuntime.getRawRuntimeString("arvc_var1");
      String arvc2= PSRuntime.getRawRuntimeString("arvc_var2");

      int chosenVariant =  Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_RV_CACHING));
      if (chosenVariant == 1&& arvc1!=null){
        return arvc1;
      } else if(chosenVariant == 2&& arvc2!=null){
        return arvc2;
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return "";
  }

  /**
   * Same two-variant selection, keyed on the payer cooldown experiment and its _var1/_var2 runtime
   * strings.
   */
  public static String loadRvCoolDownPayersRuntime() {
    try {
      String cooldownVar1 = PSRuntime.getRawRuntimeString("admon_payer_rv_cooldown_var1");
      String cooldownVar2 = PSRuntime.getRawRuntimeString("admon_payer_rv_cooldown_var2");

      int chosenVariant =  Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_RV_COOLDOWN_PAYERS));
      if (chosenVariant == 1&& cooldownVar1!=null){
        return cooldownVar1;
      } else if(chosenVariant == 2&& cooldownVar2!=null){
        return cooldownVar2;
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return "";
  }

  public static String loadMemoryTrackingRuntime() {
    String amtus = "";
    try {
      amtus = PSRuntime.getRawRuntimeString("amtus");
      if(amtus!=null) {
        return amtus;
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return "";
  }

  /**
   * Needs both runtime strings; if either is missing the result is "". Otherwise they are joined
   * as cont##variant, for example "a" and "b" give "a##b", so the reader must split on "##".
   */
  public static String loadCachingMultipleInterstitialRuntime() {
    try {
      String asicall_cont = PSRuntime.getRawRuntimeString("admon_multiple_inter_cont");
      String asicall_variant = PSRuntime.getRawRuntimeString("admon_multiple_inter_var");
      if(asicall_cont!=null && asicall_variant!=null){
        return asicall_cont + "##" + asicall_variant;
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return "";
  }

  public static String loadMultipleBannerCachingRuntime() {
    try {
      String amcr_cont = PSRuntime.getRawRuntimeString("admon_multiple_banner_cont");
      String amcr_variant = PSRuntime.getRawRuntimeString("admon_multiple_banner_var");
      if(amcr_cont!=null && amcr_variant!=null) {
        return amcr_cont + "##" + amcr_variant;
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return "";
  }

  public static String loadRVAfterRewardRuntime() {
    return "";
  }

  public static String loadRvUsersPerDauRuntime() {
    return "";
  }

  public static String loadAdmonRVButtonFillRuntime() {
    return "";
  }

  public static String loadMaxSingleAdTypeRuntime() {
    return "";
  }

  public static boolean getIsMaxSingleAdTypeExperimentEnabled() {
    return false;
  }

  @Override
  public boolean getAdmonMemoryTrackingEnabled() {
    return Integer.parseInt(Experiment.getChosenVariant("admon_memory_tracking")) == 1;
  }

  public static String loadAudioAdMediationRuntime() {
    return "";
  }

  @Override
  public boolean getIsCustomAdapterEnabled() {
    return isCustomAdapterEnabled;
  }

  /**
   * Always emits all three keys, with an absent runtime value stored as "". For example, with only
   * ampcb set to x the result is {"ampcb":"x","ampcb_control":"","ampcb_var":""}. Only an
   * exception gives a plain empty string.
   */
  public static String loadAdmonMaxPCBRuntime() {
    JSONObject psciMaxParamsObj = new JSONObject();
    try {
      String ampcb = PSRuntime.getRawRuntimeString("ampcb");
      if(ampcb == null){
        ampcb = "";
      }
      psciMaxParamsObj.put("ampcb",ampcb);

      String ampcb_control = PSRuntime.getRawRuntimeString("ampcb_control");
      if(ampcb_control == null){
        ampcb_control = "";
      }
      psciMaxParamsObj.put("ampcb_control",ampcb_control);

      String ampcb_var = PSRuntime.getRawRuntimeString("ampcb_var");
      if(ampcb_var == null){
        ampcb_var = "";
      }
      psciMaxParamsObj.put("ampcb_var", ampcb_var);

      return psciMaxParamsObj.toString();

    } catch (Exception e) {
      Analytics.logException(e);
    }
    return "";
  }

  /**
   * Chooses ampfrv_var1 or ampfrv_var2 using the variant of EXP_ADMON_RV_CACHING, so it moves in
   * step with loadRvCachingRuntime's variant choice.
   */
  public static String loadAdmonMaxPFRVRuntime() {
    try {
      String ampfrv_var1 = PSRuntime.getRawRuntimeString("ampfrv_var1");
      String ampfrv_var2 = PSRuntime.getRawRuntimeString("ampfrv_var2");
      int chosenVariant =  Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_RV_CACHING));
      if (chosenVariant == 1&& ampfrv_var1!=null){
        return ampfrv_var1;
      } else if(chosenVariant == 2&& ampfrv_var2!=null){
        return ampfrv_var2;
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
    return "";
  }

  /**
   * Same shape as loadAdmonMaxPCBRuntime, but with only the control and variant keys, each
   * defaulting to "" when absent.
   */
  public static String loadAdmonMaxPCFITRuntime() {

    JSONObject psciMaxParamsObj = new JSONObject();
    try {
      String ampcf_it_control = PSRuntime.getRawRuntimeString("ampcf_it_control");
      if(ampcf_it_control == null){
        ampcf_it_control = "";
      }
      psciMaxParamsObj.put("ampcf_it_control",ampcf_it_control);

      String ampcf_it_var = PSRuntime.getRawRuntimeString("ampcf_it_var");
      if(ampcf_it_var == null){
        ampcf_it_var = "";
      }
      psciMaxParamsObj.put("ampcf_it_var", ampcf_it_var );

      return psciMaxParamsObj.toString();

    } catch (Exception e) {
      Analytics.logException(e);
    }
    return "";
  }

  @Override
  public boolean getIsLimitedAdTypesInitEnabled() {
    return isLimitedAdTypesInitEnabled;
  }

  /**
   * Joins path and method with a dot into the callback name, for example "adsObj" and "foo" give
   * "adsObj.foo", before handing it to GameSpecific.sendCallBack.
   */
  @Override
  public void makeGameCall(String controllerPath, String callBackMethod, String returnData) {
    GameSpecific.sendCallBack((controllerPath + "." + callBackMethod), returnData);
  }

  /**
   * Unlike the load methods above, this passes the lookup result through without a null check or
   * exception handling.
   */
  @Override
  public String getRuntimeData(String code){
   return PSRuntime.getRawRuntimeString(code);
  }

  @Override
  public boolean getIsRequestEnrichmentFeatureEnabled() {
    return isRequestEnrichmentEnabled;
  }

  public static boolean getGamePrivacyPolicyStatus() {
    try {

      return Game.get().getPrivacyPolicyStatus();

    } catch (Exception e) {
      Analytics.logException(e);
    }
    return false;
  }

  /**
   * Local calendar days since the install day: 0 on the install day, 1 from the next midnight.
   * An unknown install time gives 0.
   */
  @Override
  public int getCalendarDayOfUser() {
    long installTime = getInstallTime();
    if (installTime <= 0) {
      return 0;
    }
    long now = PSUtil.getCurrentTimestamp();
    long offset = TimeZone.getDefault().getOffset(now * 1000L) / 1000L;
    return (int) ((now + offset) / 86400L - (installTime + offset) / 86400L);
  }

  @Override
  public boolean getIsDtBuild() {
    return isDTBuildFeatureEnabled;
  }

  @Override
  public void makeNativeInitDoneCall() {
    makeGameCall("mediationObj", "makeNativeInitDoneCall", "");
  }

  @Override
  public void checkAndShowItAd(int forceCloseTime) {
    makeGameCall("mediationObj", "checkAndShowItAd", "" + forceCloseTime);
  }

  @Override
  public void setItAdOnTimeDataStatusInGame(boolean toasterSwitch, int coinGrantValue) {
    JSONObject data = new JSONObject();
    try {
      data.put("toasterSwitch", toasterSwitch);
      data.put("coinGrantValue", coinGrantValue);
    } catch (Exception e) {
      Analytics.logException(e);
    }
    makeGameCall("mediationObj", "setItAdOnTimeDataStatusInGame", data.toString());
  }

  @Override
  public void setFeatureEligibilityForAdLoadingNudge(String eligibilityJson) {
    makeGameCall("mediationObj", "setFeatureEligibilityForAdLoadingNudge", eligibilityJson);
  }

  @Override
  public void grantCoinOnAdView(int rewardValue, String placement) {
    JSONObject data = new JSONObject();
    try {
      data.put("rewardValue", rewardValue);
      data.put("placement", placement);
    } catch (Exception e) {
      Analytics.logException(e);
    }
    makeGameCall("mediationObj", "grantCoinOnAdView", data.toString());
  }

  @Override
  public void midPuzzleAdDismiss() {
    makeGameCall("mediationObj", "midPuzzleAdDismiss", "");
  }

  @Override
  public void screenTransitionAdDismiss() {
    makeGameCall("mediationObj", "screenTransitionAdDismiss", "");
  }

  @Override
  public void afterAppOpenAdClose() {}

  @Override
  public void afterAudioAdViewFail(int afterTime, String network, String adType, boolean isDevDev) {}

  @Override
  public void setEvtaVioGamePosition(int position) {}
}
