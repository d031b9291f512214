/*
 * Routes ad lifecycle callbacks (load, load fail, display, display fail, hide, revenue, click,
 * reward) into shared state held by the Mediation singleton, its handlers and its ad models, and
 * then out to server tracking, Firebase Analytics and the Flutter side. Each callback first
 * resolves the AdUnit by the unit name that the ad sources pass (MaxAds, post-bid, AdMob) through
 * getAdUnitForAdUnitName and returns quietly when no unit matches.
 * Placement-specific work is chosen by integer codes: 1 goes to the It handler, 2 to banners, 3 to
 * the Rv handler, 4 to the Ao handler, 5 to the mid puzzle handler and 7 to the screen transition
 * handler. showAnyAdUnitAvailable stamps the requested placement onto a unit before showing it,
 * and the later display, hide and revenue callbacks read that placement back. Lifecycle, consent,
 * banner and init calls are passed straight through to MaxAds.
 */
package in.mellavo.admon.src.model;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.DecisionMakerInterFace;
import in.mellavo.admon.audio.AudioController;
import in.mellavo.admon.features.screenTransitionAds.ScreenTransitionAds;
import in.mellavo.admon.model.adTypeModel.BannerAdModel;
import in.mellavo.admon.model.adTypeModel.InterstitialAdModel;
import in.mellavo.admon.model.adTypeModel.RewardedAdModel;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitBanner;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.model.adUnitModel.AdUnitRv;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.customAdapter.networks.ExternalCustomAdapterController;
import in.mellavo.admon.src.admonNetwork.max.model.banners.singleAdUnit.MaxMediationBanners;
import in.mellavo.admon.src.admonNetwork.max.model.interstitials.singleAdUnit.MaxMediationInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.videos.MaxMediationRewardedVideos;
import in.mellavo.admon.src.audio.AudioAdController;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.controller.MediationRvHandler;
import in.mellavo.admon.src.controller.TrackingHandler;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSXpromoAds;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no ad state of its own apart from the singleton reference. Everything it reads or changes
 * lives in Mediation, MaxAds, MonitorAdUnit and the AdUnit objects, so any call here acts on those
 * shared objects.
 */
public class DecisionMaker implements DecisionMakerInterFace {

  private static DecisionMaker decisionMaker;

  // The audio ads of the audio ads caching feature.
  private final AudioController audioController = new AudioController();

  private DecisionMaker() {}

  public AudioController getAudioController() {
    return audioController;
  }

  /**
   * Builds the instance on the first call and returns that same object on every later call.
   */
  public static DecisionMaker getInstance() {
    if (decisionMaker == null) {
      decisionMaker = new DecisionMaker();
    }
    return decisionMaker;
  }

  /**
   * Asks the handler for the given placement code for its colon-separated eligible names. A code
   * outside 1 to 5 leaves the result as an empty string. The list then goes through
   * filterInvalidAdUnitNames, so names unknown to every ad model can be dropped.
   */
  @Override
  public String getEligibleAdUnitNamesForPlacement(int currentlyUsedAs) {
    String eligibleAdUnitNames = "";
    Mediation mediation = Mediation.getInstance();
    switch (currentlyUsedAs) {
      case 1:
        eligibleAdUnitNames = mediation.getMediationItHandler().getEligibleAdUnitNames();
        break;
      case 2:
        eligibleAdUnitNames = mediation.getMediationBannerHandler().getEligibleAdUnitNames();
        break;
      case 3:
        eligibleAdUnitNames = mediation.getMediationRvHandler().getEligibleAdUnitNames();
        break;
      case 4:
        eligibleAdUnitNames = mediation.getMediationAoHandler().getEligibleAdUnitNames();
        break;
      case 5:
        eligibleAdUnitNames = mediation.getMediationMidPuzzleHandler().getEligibleAdUnitNames();
        break;
    }
    return filterInvalidAdUnitNames(eligibleAdUnitNames);
  }

  @Override
  public boolean isCachingMultipleItEnabledForUser() {
    return Mediation.getInstance().getMediationItHandler().isCachingMultipleItEnabledForUser();
  }

  /**
   * Clears both the loading and the loaded flags, so the unit can be requested again. The failure
   * is reported to unified tracking first, then to the ads SDK, and only after that does Mediation
   * update the load status.
   */
  @Override
  public void onAdLoadFailed(int mediationSource, String adUnitId, String errorCodeStr) {
    AdUnit loadedAdUnit = getAdUnitForAdUnitName(adUnitId);
    if (loadedAdUnit == null) {
      return;
    }
    // sending ad load fail data to tracking unit
    Mediation.getInstance().getUnifiedTracking().loadFail(loadedAdUnit, errorCodeStr);
    loadedAdUnit.setLoadInProgress(false);
    loadedAdUnit.setLoaded(false);
    // The retry counter grows for every source except 3, which getInitStatusOfSource treats as the
    // post-bid source. Post-bid failures therefore never raise the retry attempt count.
    if(loadedAdUnit.getMediationSource()!=3){
      loadedAdUnit.incRetryAttempt();
    }
    Mediation.getInstance().getFeatureController().getAdsSdk().onAdLoadFailed(loadedAdUnit);
    Mediation.getInstance().updateAdUnitLoadStatus(false, loadedAdUnit);
  }

  /**
   * Records a successful load. Steps run in order: scale and store the cpm, send load tracking,
   * stamp the load times, reset retries, and mark the unit as last loaded. Then the ads SDK is
   * told, and for caching users the Flutter side is told as well.
   */
  @Override
  public void onAdLoaded(int mediationSource, String adUnitId, double cpm) {
    AdUnit loadedAdUnit = getAdUnitForAdUnitName(adUnitId);

    if (loadedAdUnit == null) {
      return;
    }
    // sending ad load data to tracking unit
    loadedAdUnit.setCpm(cpm * 1000);
    Mediation.getInstance().getUnifiedTracking().loadTracking(loadedAdUnit);

    loadedAdUnit.setLoadInProgress(false);
    loadedAdUnit.setAdLoadTime();
    loadedAdUnit.setLastLoadTime();
    // Resetting here means the next load failure counts from the first retry again.
    loadedAdUnit.resetRetryAttempt();

    // setting ad unit last loaded obj
    MonitorAdUnit.getMonitorAdUnitObj().setLastLoadedAdUnit(loadedAdUnit);
    Mediation.getInstance().getFeatureController().getAdsSdk().onAdLoaded(loadedAdUnit);

    // Units from source 1 do not update Mediation's load status from this callback. Only the other
    // sources do.
    if (loadedAdUnit.getMediationSource() != 1) {
      Mediation.getInstance().updateAdUnitLoadStatus(true, loadedAdUnit);
    }
    int currentlyUsedAs = loadedAdUnit.getMediationAdType();
    Mediation mediationInstance = Mediation.getInstance();
    // Flutter is only told when It caching v2 or v3 is on for the user and the unit's own ad type
    // is 1 or 3. Banner and app open loads never trigger this message.
    if ((mediationInstance.getMediationItHandler().isItCachingV2EnabledForUser()
              || mediationInstance.getMediationItHandler().isItCachingV3EnabledForUser())
          && (currentlyUsedAs == 1
          || currentlyUsedAs == 3)) {
      JSONObject paramsToSendToDart =
          Mediation.getInstance().getBaseParamsForDartCall("onAdLoaded", null);
      try {
        int numberOfLoadedIt =
            Mediation.getInstance().getInterstitialAdModel().getNumberOfLoadedAdUnits();
        // The number of loaded interstitial units is sent as a string, so 2 goes out as "2".
        paramsToSendToDart.put("itLoaded", numberOfLoadedIt + "");

        // The It handler returns the params with its comparison data added. If a JSONException is
        // thrown, the params built up to that point are still sent below.
        paramsToSendToDart =
            mediationInstance.getMediationItHandler().
                  getInterstitialCpmComparisonData(paramsToSendToDart, loadedAdUnit.getAdUnitId());
      } catch (JSONException error) {
        Analytics.logException(error);
      }

      FlutterBridge.sendDataToFlutterModule(paramsToSendToDart.toString(), false);
    }
  }

  /**
   * Handles an ad becoming visible. It sends view tracking and starts force-close handling for
   * full-screen types, updates the unit's view time and count, then runs per-placement work. The
   * view-fail retry counters are always cleared at the end.
   */
  @Override
  public void onAdDisplayed(int source, String adUnitId, double cpm) {
    AdUnit displayedAdUnit = getAdUnitForAdUnitName(adUnitId);
    if (displayedAdUnit == null) {
      return;
    }

    // getMediationAdType is the unit's own format. getCurrentlyUsedAs, used by the switch further
    // down, is the placement it is serving right now, as set in showAnyAdUnitAvailable. A rewarded
    // unit can therefore be format 3 while serving placement 1.
    int psAdType = displayedAdUnit.getMediationAdType();

    // send tracking unit for ad view
    long forceCloseTime = -1L;
    if (displayedAdUnit.getMediationAdType()
        != Mediation.MEDIATION_AD_TYPE_BANNER) { // force close is not present for banner
      forceCloseTime = Mediation.getInstance().getFeatureController().getForceCloseAds().getForceCloseTime();
    }
    Mediation.getInstance().getUnifiedTracking().viewTracking(displayedAdUnit, (cpm * 1000), forceCloseTime);

     // Formats 1, 3 and 4 get force-close handling and detailed view tracking. Banners and every
     // other format skip this block.
     if (psAdType == 1
            || psAdType == 3
            || psAdType == 4) {

       // initialise force close class
       Mediation.getInstance().getFeatureController().getForceCloseAds().onAdDisplayed(displayedAdUnit);

       // sending ad view tracking
       String adViewParams =
          displayedAdUnit.getAdTimeToShow()
              + "@"
              + displayedAdUnit.getTimeFromLastView()
              + "@"
              + displayedAdUnit.getRequestCount();
       // Always ends with "@" after the network placement, so with no waterfall name the value is
       // "id@placement@". Otherwise the waterfall name follows that last "@".
       String adViewAdditionalParams =
          displayedAdUnit.getAdUnitId() + "@" + displayedAdUnit.getNetworkPlacement() + "@";
       if (displayedAdUnit.getWaterFallName() != null) {
         adViewAdditionalParams =
              adViewAdditionalParams + displayedAdUnit.getWaterFallName();
       }
       TrackingHandler.getInstance()
          .sendAdTrackingWithAdUnitId(
              displayedAdUnit,
                  "view",
              adViewParams,
              displayedAdUnit.getNetworkServed(),
              adViewAdditionalParams);

       // A "view_retry" success event is sent only when an It or Rv view-fail retry was pending.
       // Both counters are reset to 0 at the end of this method, so the next view does not report
       // a retry again.
       if (Mediation.getInstance().getFeatureController().getViewFailRetry().getItRetryCount() > 0
          || Mediation.getInstance().getFeatureController().getViewFailRetry().getRvRetryCount() > 0) {
         TrackingHandler.getInstance()
            .sendAdTrackingWithAdUnitId(
                displayedAdUnit,
                    "view_retry",
                    "success",
                displayedAdUnit.getNetworkServed(),
                adViewAdditionalParams);
       }

       // Placements 5 and 7 report fixed names for the volume sample instead of the unit name. The
       // matching "end" sample in onAdHidden uses the same mapping.
       String placementName = displayedAdUnit.getName();
       if (displayedAdUnit.getCurrentlyUsedAs() == 5) {
         placementName = "mid_interstitial";
       } else if (displayedAdUnit.getCurrentlyUsedAs() == 7) {
         placementName = "screen_transition";
       }
       TrackingHandler.getInstance()
            .trackDeviceVolumePercentage(placementName, "start");
      // A failure while sending creative tracking is only logged. It does not stop the view
      // bookkeeping that follows.
      try {
        TrackingHandler.getInstance()
            .sendAdTrackingCreative(
                displayedAdUnit,
                displayedAdUnit.getAdReviewCreativeId(),
                displayedAdUnit.getNetworkServed(),
                displayedAdUnit.getNetworkPlacement(),
                    "",
                 cpm + "");
      } catch (Exception e) {
        Analytics.logException(e);
      }
     }

    // updating lastViewTime for AdUnit
     displayedAdUnit.setLastViewTime();
     displayedAdUnit.incViewCount();
     Mediation.getInstance().updateForAdView(displayedAdUnit);

     int mediationAdType = displayedAdUnit.getCurrentlyUsedAs();

    // Each placement sets a flag that stops an app open ad from showing on the next resume.
    // Placements 2 and 6, and any unlisted code, set nothing.
    switch (mediationAdType) {
      case 1:
        AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("IT");
        break;
      case 3:
          // Seen-completely is cleared and the start time is stamped when the video starts.
          // onUserRewarded sets seen-completely back to true once the reward is approved.
          MediationRvHandler mediationRvHandler = Mediation.getInstance().getMediationRvHandler();
        mediationRvHandler.setVideoSeenCompletely(false);
        mediationRvHandler.setVideoStartTime();
        AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("RV");
        break;
      case 4:
        AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("appOpen");

        AdsGameSpecific.afterAppOpenAdView();
        break;
      case 5:
        AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("mid_puzzle_ad");
        break;

        case 7:
            AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("screen_transition_ad");
            // Only placement 7 also notifies the ads SDK of the display, passing its placement
            // code.
            Mediation.getInstance().getFeatureController().getAdsSdk().onAdDisplayed(7, displayedAdUnit.getName());
            break;
    }
     Mediation.getInstance().getFeatureController().getViewFailRetry().setItRetryCount(0);
     Mediation.getInstance().getFeatureController().getViewFailRetry().setRvRetryCount(0);
  }

  /**
   * Handles a failed show. It sends view-fail tracking for full-screen formats, then runs recovery
   * for the requested placement. Every path ends by asking MonitorAdUnit to refresh its units.
   */
  @Override
  public void onAdDisplayFailed(int mediationSource, String adUnitId, String errorInfo) {
    AdUnit displayFailedAdUnit = getAdUnitForAdUnitName(adUnitId);
    if (displayFailedAdUnit == null) {
      return;
    }

    int psAdType = displayFailedAdUnit.getMediationAdType();
    // send tracking unit for ad view fail
    Mediation.getInstance().getUnifiedTracking().viewFailTracking(displayFailedAdUnit, errorInfo);
     if (psAdType == 1 || psAdType == 3
            || psAdType == 4) {
       String adInfo = "";
       if (displayFailedAdUnit.getNetworkServed() != null) {
         adInfo = adInfo + displayFailedAdUnit.getNetworkServed() + "@";
       }
       // error info is trimmed to at most 50 characters
       adInfo = adInfo + errorInfo.substring(0, Math.min(50, errorInfo.length()));

       // sending ad view fail tracking
       String adViewFailAdditionalParams =
          displayFailedAdUnit.getAdUnitId() + "@";
       if (displayFailedAdUnit.getWaterFallName() != null) {
         adViewFailAdditionalParams =
              adViewFailAdditionalParams + displayFailedAdUnit.getWaterFallName();
       }
       TrackingHandler.getInstance()
          .sendAdTrackingWithAdUnitId(
              displayFailedAdUnit,
                  "view_fail",
              displayFailedAdUnit.getAdTimeToShow() + "",
              adInfo,
              adViewFailAdditionalParams);

       // sending ad view retry tracking
       Mediation.getInstance().setIsAdAppPause(false, "-1");
       if (Mediation.getInstance().getFeatureController().getViewFailRetry().getItRetryCount() > 0
          || Mediation.getInstance().getFeatureController().getViewFailRetry().getRvRetryCount() > 0) {
         TrackingHandler.getInstance()
            .sendAdTrackingWithAdUnitId(
                displayFailedAdUnit,
                    "view_retry",
                    "fail",
                displayFailedAdUnit.getNetworkServed(),
                adViewFailAdditionalParams);
       }
     }
     int placement = displayFailedAdUnit.getCurrentlyUsedAs();
    // Placement 1 retries the interstitial and reschedules the next It call, 3 retries the
    // rewarded video, and 4 runs the after-app-open hook. Placement 7 reports the view fail with
    // code 7, while placement 5 reports it with code 1.
    switch (placement) {
      case 1:
        Mediation.getInstance().getMediationItHandler().showInterstitialRetry();
        Mediation.checkAndScheduleNextItCallNative(false);
        break;
      case 3:
        Mediation.getInstance().getMediationRvHandler().showRewardedVideoRetry();
        break;
      case 4:
        AdsGameSpecific.afterAppOpenAdView();
        break;
        case 7:
            Mediation.getInstance().updateForAdViewFail(7);
            break;
      case 5:
        Mediation.getInstance().updateForAdViewFail(1);
        break;
    }
    MonitorAdUnit.getMonitorAdUnitObj().updateAdUnitOnMediationResume();
  }

  /**
   * Handles an ad being closed. Full-screen formats get close tracking and force-close cleanup.
   * Screen transition closes may grant coins. Each placement then resets its stored
   * time-since-last value and calls its game dismiss hook.
   */
  @Override
  public void onAdHidden(int mediationSource, String adUnitId) {
    AdUnit closedAdUnit = getAdUnitForAdUnitName(adUnitId);
    if (closedAdUnit == null) {
      return;
    }

    int psAdType = closedAdUnit.getMediationAdType();
     if (psAdType == 1 || psAdType == 3
            || psAdType == 4) {

       closedAdUnit.setLastCloseTime();
       Mediation.getInstance().setIsAdAppPause(false, "-1");

       // send close tracking unit
       String adCloseTrackingParams2 =
          Mediation.getInstance().getFeatureController().getForceCloseAds().getDidForceCloseAd()
              + "@"
              + closedAdUnit.getTimeFromLastView();
       String additionalParams = closedAdUnit.getAdUnitId() + "@" + closedAdUnit.getNetworkPlacement();

       TrackingHandler.getInstance()
          .sendAdTrackingWithAdUnitId(
              closedAdUnit,
                  "close",
              adCloseTrackingParams2,
              closedAdUnit.getNetworkServed(),
              additionalParams);

       boolean didForceCloseAd = Mediation.getInstance().getFeatureController().getForceCloseAds().getDidForceCloseAd();
       Mediation.getInstance().getUnifiedTracking().closeTracking(closedAdUnit, didForceCloseAd);

       String placementName = closedAdUnit.getName();
       if (closedAdUnit.getCurrentlyUsedAs() == 5) {
         placementName = "mid_interstitial";
       } else if (closedAdUnit.getCurrentlyUsedAs() == 7) {
          placementName = "screen_transition";
       }
       TrackingHandler.getInstance()
            .trackDeviceVolumePercentage(placementName, "end");

      // Force-close cleanup runs only after both close tracking calls have read
      // getDidForceCloseAd.
      Mediation.getInstance().getFeatureController().getForceCloseAds().onAdHidden();
      Mediation.getInstance().getFeatureController().getAdsSdk().updatePendingImpressionDetails();
     }

    // A screen transition close grants coins only when the reward flow switch is on and the reward
    // value is above zero. A value of 0 grants nothing.
    if(closedAdUnit.getCurrentlyUsedAs() == 7){

      ScreenTransitionAds screenTransitionAdsConfig = Mediation.getInstance().getFeatureController().getAdsSdk()
              .getStaObj();

      if(screenTransitionAdsConfig.getRewardFlowSwitch() && screenTransitionAdsConfig.getRewardValue() > 0) {
        Mediation.getInstance().gameSpecificAdmonCallback.
                grantCoinOnAdView(screenTransitionAdsConfig.getRewardValue(), "SCREEN_TRANSITION");
      }

    }

     int mediationAdType = closedAdUnit.getCurrentlyUsedAs();
    // Each placement writes 0 to its own time_since_last key in the prefs_mediation shared
    // preferences before running its dismiss hook.
    switch (mediationAdType) {
      case 1:
        FileManager.saveLongDataInSharedPref(
            "prefs_mediation", "time_since_last_it", 0L);
        AdsGameSpecific.interstitialAdDismiss();
        // When a post-bid (source 3) interstitial closes, MaxAds is asked to check and reload.
        if (closedAdUnit.getMediationSource() == 3) {
          // reloading ads after a post bid interstitial is closed
          MaxAds.getInstance().checkAndReload();
        }
        break;
      case 3:
        // An interstitial-format unit serving the rewarded placement gets its reward approval
        // here, through onUserRewarded, before checkAndGrantReward runs for the placement.
        if (closedAdUnit.getMediationAdType() == Mediation.MEDIATION_AD_TYPE_INTERSTITIAL) {
          onUserRewarded(closedAdUnit.getName());
        }
        Mediation.getInstance().getMediationRvHandler().checkAndGrantReward(closedAdUnit);

        FileManager.saveLongDataInSharedPref(
            "prefs_mediation", "time_since_last_rv", 0L);
        Mediation.checkAndScheduleNextItCallNative(false);
        break;
      case 4:
        FileManager.saveLongDataInSharedPref(
            "prefs_mediation", "time_since_last_ao", 0L);
        Mediation.getInstance().gameSpecificAdmonCallback.afterAppOpenAdClose();
        break;
      case 5:
        FileManager.saveLongDataInSharedPref(
            "prefs_mediation", "time_since_last_mp", 0L);
        Mediation.getInstance().gameSpecificAdmonCallback.midPuzzleAdDismiss();
        Mediation.getInstance().getMediationMidPuzzleHandler().setRvNotShownDueToForceClose(false);
        break;

      case 7:
        FileManager.saveLongDataInSharedPref(
            "prefs_mediation", "time_since_last_sta", 0L);
        Mediation.getInstance().gameSpecificAdmonCallback.screenTransitionAdDismiss();
        break;
    }
  }

  /**
   * Processes impression-level revenue. It forwards the raw response to custom adapters, sends a
   * revenue counter, stores client-side revenue, and for eligible impressions informs Flutter, the
   * ads SDK and the historic cpm data. A Firebase event is sent for every matched unit.
   */
  @Override
  public void onRevenuePaid(
      int ilrdType,
      @NonNull String adUnitId,
      double ilrdImpressionAmount,
      boolean sendImpression,
      String adFormatName,
      String adNetworkName,
      String adRevenuePrecision,
      String fullResponse) {
    AdUnit ilrdAdUnit = getAdUnitForAdUnitName(adUnitId);
    if (ilrdAdUnit == null) {
      return;
    }
    ExternalCustomAdapterController.getInstance()
      .handleAdShownEvent(ilrdAdUnit.getName(), fullResponse);

      Log.d("DTC","mediation log: testing caching for adUnit: " + ilrdAdUnit.getAdUnitId()
        + " "+ilrdAdUnit.isInterstitialShownAsRewardedVideo());

      String currentAdTypePlacementName =
        MediationUtil.getAdTypeNameForGamePlacement(ilrdAdUnit.getCurrentlyUsedAs());

      String subViewType = "";
      String networkAndScreen = ilrdAdUnit.getNetworkServed() +
        "." + Mediation.getInstance().getScreen();

      if(!adNetworkName.isEmpty()){
        networkAndScreen = ilrdAdUnit.getNetworkServed() +
          "@" + adNetworkName + "." + Mediation.getInstance().getScreen();
      }

      // The first matching flag wins: app open, then w2e (an interstitial shown as rewarded), then
      // inter, then screen_transition. A unit in its native role leaves the value empty and adds
      // no suffix.
      if (ilrdAdUnit.isInterstitialShownAsAppOpen() || ilrdAdUnit.isRvBackfillShownAsAppOpen()) {
        subViewType = "app_open";
      } else if (ilrdAdUnit.isInterstitialShownAsRewardedVideo()) {
        subViewType = "w2e";
      } else if (ilrdAdUnit.isRewardedVideoShownAsInterstitial() ||
        ilrdAdUnit.isRvBackfillShownAsInterstitial()) {
        subViewType = "inter";
      } else if (ilrdAdUnit.isAppOpenShownAsScreenTransitionAd() ||
        ilrdAdUnit.isInterstitialShownAsScreenTransitionAd() ||
        ilrdAdUnit.isRvBackFillShownAsScreenTransitionAd()) {
        subViewType = "screen_transition";
      }

      if(!subViewType.isEmpty()){
        networkAndScreen = networkAndScreen + "." + subViewType;
      }

      Track.trackCounter(
        MediationUtil.getIlrdTrackK(ilrdType),
        ilrdAdUnit.getNetworkPlacement(),
        ilrdAdUnit.getName(),
        ilrdAdUnit.getAdUnitId(),
        networkAndScreen,
        ilrdAdUnit.getCreativeId(),
        adFormatName,
        "",
        "");


    // Caching cpm tracking skips banners. It fires only when some It caching mode or Rv caching is
    // enabled for the user.
    if(ilrdAdUnit.getMediationAdType() != Mediation.MEDIATION_AD_TYPE_BANNER &&
      (Mediation.getInstance().getMediationItHandler().isAnyItCachingEnabled() ||
         Mediation.getInstance().getMediationRvHandler().isRvCachingEnabledForUser())){

      TrackingHandler.getInstance().
        fireViewCPMCachingTracking(ilrdAdUnit, subViewType, ilrdImpressionAmount);
    }

      ilrdAdUnit.setLastRevenueReceivedTime();

      // Locale.US keeps a dot as the decimal separator, and 12 fixed decimals keep tiny amounts,
      // for example 0.0025 becomes "0.002500000000".
      String revenueStr = String.format(Locale.US, "%.12f", ilrdImpressionAmount);

      AdsGameSpecific.calculateAndStoreAdRevenueOnClientForMax(ilrdAdUnit.getNetworkPlacement(),
      ilrdAdUnit.getName(), ilrdAdUnit.getAdUnitId(),
      ilrdAdUnit.getNetworkServed() + "." + Mediation.getInstance().getScreen(),
      revenueStr, adRevenuePrecision);

    // The Dart, ads SDK and historic cpm updates need both sendImpression and a non-null unit
    // name. Any exception among them is logged, and the Firebase event below is still sent.
    if (sendImpression) {
      try {
        if (ilrdAdUnit.getName() != null) {
          sendImpressionInfoToDart(
              ilrdAdUnit.getName(),
              currentAdTypePlacementName,
              ilrdImpressionAmount,
              ilrdAdUnit.getAdUnitId());

          Mediation.getInstance().getFeatureController().getAdsSdk().
              onImpressionReceived(ilrdAdUnit.getName(), ilrdAdUnit.getPsAdType(),
                  ilrdAdUnit.getCurrentlyUsedAs(), ilrdType, ilrdImpressionAmount, ilrdAdUnit.getShowMultiplier());

          Mediation.getInstance().getFeatureController().getHistoricDataNative().updateHistoricCpmData(
              ilrdAdUnit.getName(), ilrdImpressionAmount);
        }
      } catch (Exception error) {
        Analytics.logException(error);
      }
    }

    sendImpressionInfoToFirebase(ilrdAdUnit, ilrdImpressionAmount);

    Log.d(
        "DTC",
        "mediation log: max: impression data received: "
            + ilrdAdUnit.getNetworkServed()
            + " - "
            + ilrdAdUnit.getAdUnitId()
            + " - "
            + ilrdAdUnit.getCreativeId()
            + " - "
            + ilrdImpressionAmount
            + " - "
            + ilrdAdUnit.getNetworkPlacement()
            + " - "
            + ilrdAdUnit.getName()
            + " - "
            + Mediation.getInstance().getScreen());
  }

  /**
   * Records a click. It saves the unit as last used in MonitorAdUnit, notifies Mediation and the
   * ads SDK, sends click tracking, and lets force-close handling know for full-screen formats.
   */
  @Override
  public void onAdClicked(int mediationSource, String adUnitId) {
    AdUnit clickedAdUnit = getAdUnitForAdUnitName(adUnitId);
    if (clickedAdUnit == null) {
      return;
    }

    // storing last clicked time
    clickedAdUnit.setLastClickTime();

    // Persisted right away, so the last-used unit is not lost if the app is left after the click.
    MonitorAdUnit.getMonitorAdUnitObj().setLastAdUnitUsed(clickedAdUnit);
    MonitorAdUnit.saveMonitorAdUnitObj();

    Mediation.getInstance().updateForAdClick(clickedAdUnit);
      Mediation.getInstance().getFeatureController().getAdsSdk().onAdClick(
          clickedAdUnit.getPsAdType(), clickedAdUnit.getCurrentlyUsedAs(),
          mediationSource, clickedAdUnit.getName());

    // sending ad click tracking to server
    String clickTrackingAdditional = clickedAdUnit.getAdUnitId() + "@" + clickedAdUnit.getNetworkPlacement() + "@";
    if(clickedAdUnit.getWaterFallName()!=null){
      clickTrackingAdditional = clickTrackingAdditional + clickedAdUnit.getWaterFallName();
    }
    TrackingHandler.getInstance()
        .sendAdTrackingWithAdUnitId(
            clickedAdUnit,
            "click",
            clickedAdUnit.getAdReviewCreativeId(),
            clickedAdUnit.getNetworkServed(),
            clickTrackingAdditional);

    // sending unified tracking ad click data
    Mediation.getInstance().getUnifiedTracking().clickTracking(clickedAdUnit);

    int mediationAdType = clickedAdUnit.getMediationAdType();
    if (mediationAdType == 1
        || mediationAdType == 3
        || mediationAdType == 4) {
      Mediation.getInstance().getFeatureController().getForceCloseAds().onAdClicked();
    }

    // A banner click sets the flag that keeps an app open ad from showing on the next resume.
    if (clickedAdUnit.getCurrentlyUsedAs() == 2) {
      AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("banner_click");
    }
  }

  /**
   * Approves a reward. It marks the rewarded video as fully seen, sends grant_approved tracking
   * and tells force-close handling that the grant happened. onAdHidden also calls this for
   * interstitial units serving the rewarded placement.
   */
  @Override
  public void onUserRewarded(String adUnitId) {
    AdUnit rewardedAdUnit = getAdUnitForAdUnitName(adUnitId);
    if (rewardedAdUnit == null) {
      return;
    }

    // A rewarded unit used as an interstitial gets none of the reward bookkeeping below.
    if (rewardedAdUnit.isRewardedVideoShownAsInterstitial()) {
      // no reward when a rewarded video is shown as an interstitial
      return;
    }

    // user has seen mRewarded ad completely
    Mediation.getInstance().getMediationRvHandler().setVideoSeenCompletely(true);

    // sending mediation tracking on grant approved for mRewarded view
    String adGrantApprovedAdditionalParams = rewardedAdUnit.getAdUnitId() + "@" + rewardedAdUnit.getNetworkPlacement() + "@";
    if(rewardedAdUnit.getWaterFallName()!=null){
      adGrantApprovedAdditionalParams =
          adGrantApprovedAdditionalParams + rewardedAdUnit.getWaterFallName();
    }
    TrackingHandler.getInstance()
        .sendAdTrackingWithAdUnitId(
            rewardedAdUnit,
            "grant_approved",
            rewardedAdUnit.getAdReviewCreativeId(),
            rewardedAdUnit.getNetworkServed(),
            adGrantApprovedAdditionalParams);

    // sending unified tracking grant approved data
    Mediation.getInstance().getUnifiedTracking().grantApprovedTracking(rewardedAdUnit);

    // notifying force close about the grant
    Mediation.getInstance().getFeatureController().getForceCloseAds().onGrantApproved();
  }

  /**
   * Only placement 3 has a floor-logic unit, taken from the Rv handler. Every other code returns
   * null.
   */
  @Override
  @Nullable
  public AdUnit getAdUnitUsedForFloorLogic(int currentlyUsedAs) {
    switch (currentlyUsedAs) {
      case 2:
      case 1:
        break;
      case 3:
        return Mediation.getInstance().getMediationRvHandler().getAdUnitUsedForFloorLogic();
    }
    return null;
  }

  /**
   * Interstitial and rewarded placements ask their handler. Banners and unlisted codes return 0.
   */
  @Override
  public double getMaxLoadedRevenueForGamePlacement(int gamePlacement) {
    double availableMaxRevenue = 0;
    switch (gamePlacement) {
      case 1:
        availableMaxRevenue =
            Mediation.getInstance().getMediationItHandler().getMaxAvailableRevenueForPlacement();
        break;
      case 2:
        break;
      case 3:
        availableMaxRevenue =
            Mediation.getInstance().getMediationRvHandler().getMaxAvailableRevenueForPlacement();
        break;
    }
    return availableMaxRevenue;
  }

  /*** MADE FOR MEDIATION ADMON ***/

  @Override
  public void postBidInitComplete() {
    Mediation.getInstance().getInterstitialAdModel().initPostBidAdUnits();
    Mediation.getInstance().getRewardedAdModel().initPostBidAdUnits();
  }

  @Override
  @NonNull
  public InterstitialAdModel getInterstitialAdModel() {
    return Mediation.getInstance().getInterstitialAdModel();
  }

  @Override
  @NonNull
  public RewardedAdModel getRewardedAdModel() {
    return Mediation.getInstance().getRewardedAdModel();
  }

  @Override
  @NonNull
  public BannerAdModel getBannerAdModel() {
    return Mediation.getInstance().getBannerAdModel();
  }

  /**
   * Searches banner, then interstitial, then rewarded, then app open models, and the first match
   * wins. An invalid name returns null before any model is checked.
   */
  @Override
  public AdUnit getAdUnitForAdUnitName(String adUnitName) {
    if (!MediationUtil.isStringValid(adUnitName)) {
      return null;
    }

    Mediation mediationInstance = Mediation.getInstance();
    AdUnit adUnit = mediationInstance.getBannerAdModel().getAdUnitForName(adUnitName);
    if (adUnit == null) {
      adUnit = mediationInstance.getInterstitialAdModel().getAdUnitForName(adUnitName);
    }
    if (adUnit == null) {
      adUnit = mediationInstance.getRewardedAdModel().getAdUnitForName(adUnitName);
    }
    if (adUnit == null) {
      adUnit = mediationInstance.getAppOpenAdModel().getAdUnitForName(adUnitName);
    }

    return adUnit;
  }

  /**
   * Uses the same search order as the name lookup.
   */
  @Override
  @NonNull
  public AdUnit getAdUnitForAdUnitId(@NonNull String adUnitId) {
    if (!MediationUtil.isStringValid(adUnitId)) {
      return null;
    }

    Mediation mediationInstance = Mediation.getInstance();
    AdUnit adUnit = mediationInstance.getBannerAdModel().getAdUnitForAdUnitId(adUnitId);
    if (adUnit == null) {
      adUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitId);
    }
    if (adUnit == null) {
      adUnit = Mediation.getInstance().getRewardedAdModel().getAdUnitForAdUnitId(adUnitId);
    }
    if (adUnit == null) {
      adUnit = mediationInstance.getAppOpenAdModel().getAdUnitForAdUnitId(adUnitId);
    }

    return adUnit;
  }

  /**
   * Builds the impression payload, placement type, source type and revenue, and lets the Rv
   * handler add its cpm comparison data. The payload is wrapped as a string under impressionInfo
   * in an onImpressionReceived message sent to Flutter.
   */
  private void sendImpressionInfoToDart(
      String adUnitMapName, String adType, double cpm, String adUnitId) {
    try {
      String currentUsedAs = MediationUtil.getAdTypeNameForAdUnitName(adUnitMapName);

      JSONObject paramsToSend = new JSONObject();
      paramsToSend.put("placementType", currentUsedAs);
      paramsToSend.put("sourceType", adType);
      paramsToSend.put("revenue", cpm);
      Log.d("DTC", "mediation log: max: revenue and adUnitName " + cpm + " " + adUnitMapName);

      // setting comparison data for RV
      JSONObject rvCpmComparisonData =
          Mediation.getInstance()
              .getMediationRvHandler()
              .getRewardedCpmComparisonData(paramsToSend, adUnitId, adUnitMapName);

      JSONObject paramsToSendToDart =
          Mediation.getInstance().getBaseParamsForDartCall("onImpressionReceived", null);

      // The inner catch means a failure while adding these two fields still sends the base
      // message. The outer catch covers the payload building.
      try {
        paramsToSendToDart.put("impressionInfo", rvCpmComparisonData.toString());
        paramsToSendToDart.put("mediationType", AdsGameSpecific.getAdMediationType());
      } catch (Exception error) {
        Analytics.logException(error);
      }

      FlutterBridge.sendDataToFlutterModule(paramsToSendToDart.toString(), false);

    } catch (Exception error) {
      Analytics.logException(error);
    }
  }

  /**
   * Logs an ad_impression_shown Firebase event with the unit id, name, network and revenue.
   * Revenue is sent as a string, so 2.5 becomes "2.5".
   */
  public static void sendImpressionInfoToFirebase(AdUnit adUnit, double cpm) {
    FirebaseAnalytics firebaseAnalytics =
        FirebaseAnalytics.getInstance(Mediation.getInstance().getMActivity());
    Bundle bundle = new Bundle();
    bundle.putString("adunit_id", adUnit.getAdUnitId());
    bundle.putString("adunit_name", adUnit.getName());
    bundle.putString("publisher_revenue", cpm + "");
    bundle.putString("currency", "");
    bundle.putString("network_name", adUnit.getNetworkServed());
    bundle.putString("precision", "");
    firebaseAnalytics.logEvent("ad_impression_shown", bundle);
  }

  /*** MADE FOR MAX ADS ***/

  public String getDefaultInterstitialAdUnitNames() {
    // Default interstitial names come from the MaxAds interstitial handler.
    return MaxAds.getInstance()
        .getMaxMediationInterstitialHandler()
        .getDefaultInterstitialAdUnitNames();
  }

  public String getDefaultAppOpenAdUnitNames() {
    return MaxAds.getInstance().getDefaultAppOpenAdUnitNames();
  }

  public int getHistoricFullScreenAdsCpmLength() {
    // Length of the historic full-screen cpm list, read from the interstitial handler's price
    // history setting.
    return MaxAds.getInstance().getMaxMediationInterstitialHandler().getPriceHistImps();
  }

  public String appendScreenTransitionAdUnitNames(String orderedAdUnitWaterfall){
      return MaxAds.getInstance().appendScreenTransitionAdUnitNames(orderedAdUnitWaterfall);
  }

  public String appendAppOpenCachingAdUnitNames(String orderedAdUnitWaterfall){
    return MaxAds.getInstance().appendAppOpenCachingAdUnitNames(orderedAdUnitWaterfall);
  }

  public void updateSessionDataReceivedFromDart(MethodCall call) {
    MaxAds.getInstance().updateSessionDataReceivedFromDart(call);
  }

  public void checkAndInitAppOpenAds() {
    MaxAds.getInstance().checkAndInitAppOpenAds();
  }

  public int numberOfAppOpenAdUnitsLoaded() {
    return MaxAds.getInstance().numberOfAppOpenAdUnitsLoaded();
  }

  public void handleOnLowMemoryWarning() {
    MaxAds.getInstance().handleOnLowMemoryWarning();
  }

  public void updateAdUnits(String filteredAdUnits) {
    // Passes the filtered, colon-separated unit list to MaxAds unchanged.
    MaxAds.getInstance().updateAdUnits(filteredAdUnits);
  }

  /**
   * A null unit returns 1. Placements 1, 4, 5 and 7 ask their handler. Placements 2, 3 and
   * unlisted codes keep the neutral value 1.0.
   */
  @Override
  public double getCpmComparisonMultiplier(AdUnit maxLoadedAdUnit) {
    if (maxLoadedAdUnit == null) {
      return 1;
    }

    double multiplier = 1.0;

    switch (maxLoadedAdUnit.getCurrentlyUsedAs()) {
      case 1:
        multiplier =
            Mediation.getInstance()
                .getMediationItHandler()
                .getCpmComparisonMultiplier(maxLoadedAdUnit);
        break;
      case 3:
        break;
      case 2:
        break;
      case 4:
        multiplier =
            Mediation.getInstance().getMediationAoHandler().getCpmComparisonMultiplier(maxLoadedAdUnit);
        break;
      case 5:
        multiplier =
            Mediation.getInstance()
                .getMediationMidPuzzleHandler()
                .getCpmComparisonMultiplier(maxLoadedAdUnit);
        break;

      case 7:
        multiplier =
                Mediation.getInstance()
                        .getMediationStaHandler()
                        .getCpmComparisonMultiplier(maxLoadedAdUnit);
        break;
    }

    return multiplier;
  }

  /**
   * Keeps only the names that exist in some ad model, in their original order. Filtering happens
   * only when custom ad unit init or limited ad types init is on.
   */
  public String filterInvalidAdUnitNames(String orderedCpmAdUnitNameString) {
    // if both the features are "OFF"
    if (!MaxAds.getInstance().getCustomAdUnitInitInstance().getCustomAdUnitEnabledForUser() &&
            !Mediation.getInstance().getFeatureController().getLimitedAdTypesInit().getLimitedAdTypesInitEnabled()){
      // When both features are off, the string is returned untouched, even if it holds unknown
      // names.
      return orderedCpmAdUnitNameString;
    }

    // Uses -1 so units from every mediation source count as known.
    HashMap<String, AdUnit> nameToAdUnit = getAdUnitsByName(-1);
    // For example, "a:b:c" where only a and c are known becomes "a:c".
    String[] initialAdUnitNames = orderedCpmAdUnitNameString.split(":");
    ArrayList<String> filteredAdUnitNames = new ArrayList<>();
    for (String adUnitName : initialAdUnitNames) {
      if (nameToAdUnit.containsKey(adUnitName)) {
        filteredAdUnitNames.add(adUnitName);
      }
    }
    // keeping only the names of known adUnits
    return String.join(":", filteredAdUnitNames);
  }

  /**
   * Returns the sorted cpm array from the handler for the placement. Codes outside 1 to 5 return
   * null.
   */
  @Override
  public String[] getSortedCpmArray(int currentlyUsedAs, boolean isAuditing) {
    String[] sortedCpmArray = null;
    Mediation mediation = Mediation.getInstance();
    switch (currentlyUsedAs) {
      case 1:
        sortedCpmArray =
            mediation.getMediationItHandler().getEligibleSortedAdUnitCpmArray(isAuditing);
        break;
      case 2:
        sortedCpmArray =
            mediation.getMediationBannerHandler().getEligibleSortedAdUnitCpmArray(isAuditing);
        break;
      case 3:
        sortedCpmArray =
                mediation.getMediationRvHandler().getEligibleSortedAdUnitCpmArray(isAuditing);
        break;
      case 4:
        sortedCpmArray = mediation.getMediationAoHandler().getEligibleSortedAdUnitCpmArray(isAuditing);
        break;
      case 5:
        sortedCpmArray =
            mediation.getMediationMidPuzzleHandler().getEligibleSortedAdUnitCpmArray(isAuditing);
        break;
    }
    return sortedCpmArray;
  }

  /**
   * Source 1 reports MaxAds init and source 3 reports post-bid init. Any other source reports
   * false.
   */
  @Override
  public boolean getInitStatusOfSource(int mediationSource) {
    switch (mediationSource) {
      case 1:
        return MaxAds.getInstance().getMaxInitComplete();
      case 3:
        return Mediation.getInstance()
            .getFeatureController()
            .getAdsSdk()
            .getPostBidAds()
            .getIsInitialized();
    }
    return false;
  }

  /**
   * Scans the colon-separated names and returns true at the first unit whose source reports an ad
   * ready. Unknown names and sources other than 1 and 3 count as not ready.
   */
  public boolean isAnyAdUnitAvailable(String adUnitNames, int currentlyUsedAs) {
    String[] filteredAdUnits = adUnitNames.split(":");
    for (String filteredAdUnit : filteredAdUnits) {
      AdUnit adUnit = getAdUnitForAdUnitName(filteredAdUnit);
      if (adUnit != null) {
        boolean adIsAvailable = false;
        switch (adUnit.getMediationSource()) {
          case 1:
            adIsAvailable = MaxAds.getInstance().isAdUnitAvailable(filteredAdUnit);
            break;
          case 3:
            adIsAvailable =
                Mediation.getInstance()
                    .getFeatureController()
                    .getAdsSdk()
                    .getPostBidAds()
                    .isAnyAdUnitAvailable(filteredAdUnit);
            break;
        }
        if (adIsAvailable) {
          return true;
        }
      }
    }

    // When no unit is ready, a cross-promo ad still counts as available, but only if such ads can
    // show and the request asks for rewarded videos only.
    if (PSXpromoAds.canShowPSXpromoAds()
        && Mediation.getInstance()
            .getMediationRvHandler()
            .checkIfOnlyRewardedVideosReq(filteredAdUnits)) {
      return true;
    }
    return false;
  }

  /**
   * Tries the names in order and shows the first unit whose source succeeds. The placement is
   * stamped on each unit before the attempt, so display callbacks can read it.
   */
  public boolean showAnyAdUnitAvailable(String[] filteredAdUnits, int currentlyUsedAs) {
    for (String filteredAdUnit : filteredAdUnits) {
      AdUnit adUnit = getAdUnitForAdUnitName(filteredAdUnit);

      if (adUnit != null) {
        // Resetting first clears any placement left from an earlier show before the new one is
        // set.
        adUnit.resetCurrentlyUsedAs();
        adUnit.setCurrentlyUsedAs(currentlyUsedAs);

        boolean adIsAvailable = false;
        switch (adUnit.getMediationSource()) {
          case 1:
            adIsAvailable =
                MaxAds.getInstance().showAnyAdUnitAvailable(filteredAdUnit, currentlyUsedAs);
            break;
          case 3:
            adIsAvailable =
                Mediation.getInstance()
                    .getFeatureController()
                    .getAdsSdk()
                    .getPostBidAds()
                    .showAnyAdUnitAvailable(filteredAdUnit);
            break;
        }

        // After a successful show the cpm is set to 0 and the unit is marked not loaded, because
        // the ad has been used. The unit is also recorded as last used, and the show multiplier is
        // stored for onRevenuePaid to pass on.
        if (adIsAvailable) {
          adUnit.setCpm(0);
          adUnit.setLoaded(false);
          adUnit.setCurrentlyUsedAs(currentlyUsedAs);
          MonitorAdUnit.getMonitorAdUnitObj().setLastAdUnitUsed(adUnit);
          // set multiplier used for placement shown
          setUsedMultiplierValuesForPlacementShown(adUnit);
          return true;
        } else {
          // resets usedAs to default for AdUnit
          adUnit.resetCurrentlyUsedAs();
        }
      } else {
        // tracking for debugging
        try {
          // Names with no matching unit are counted with an adUnit_null debug counter, and the
          // scan moves on to the next name.
          Track.trackCounter(
                  "ad_tracking_debug",
                  MediationUtil.getAdTypeNameForGamePlacement(currentlyUsedAs),
              "null_value_tracking",
              "",
              filteredAdUnit,
              "adUnit_null",
              "",
              "",
              "");
        } catch (Exception exception) {
          Analytics.logException(exception);
        }
      }
    }

      // showing PSX as fall back when only rewarded videos are requested
      if (PSXpromoAds.canShowPSXpromoAds() && Mediation.getInstance().getMediationRvHandler()
              .checkIfOnlyRewardedVideosReq(filteredAdUnits)) {
          // When nothing showed and only rewarded videos were requested, a cross-promo placement
          // is shown and the method reports success.
          PSXpromoAds.showPlacement();
          return true;
      }

    return false;
  }

  /**
   * Stores the cpm comparison multiplier used when the unit was shown. Placements 1, 4, 5 and 7
   * ask their handler, and every other code, including 2 and 3, gets 1.0.
   */
  private void setUsedMultiplierValuesForPlacementShown(AdUnit adUnit) {
    // returning from method if adUnit field is null
    if (adUnit == null) {
      return;
    }

    // The default label sits between the cases, but Java still matches the listed cases first.
    // Only unlisted codes reach the default.
    switch (adUnit.getCurrentlyUsedAs()) {
      case 1:
        adUnit.setShowMultiplier(Mediation.getInstance()
                .getMediationItHandler().getCpmComparisonMultiplier(adUnit));
        break;
      default:
        adUnit.setShowMultiplier(1.0);
        break;
        case 7:
          adUnit.setShowMultiplier(Mediation.getInstance()
                  .getMediationStaHandler().getCpmComparisonMultiplier(adUnit));
          break;
      case 4:
        adUnit.setShowMultiplier(Mediation.getInstance()
            .getMediationAoHandler().getCpmComparisonMultiplier(adUnit));
        break;
      case 5:
        adUnit.setShowMultiplier(Mediation.getInstance()
            .getMediationMidPuzzleHandler().getCpmComparisonMultiplier(adUnit));
        break;
    }
  }

  public boolean isAnyFullScreenAdPlaying() {
    return MaxAds.getInstance().isAnyFullScreenAdPlaying();
  }

  public int getNumberOfAdUnitsInitialized(int psAdType) {
    return MaxAds.getInstance().getNumberOfAdUnitsInitialized(psAdType);
  }

  /**
   * Merges the name maps of all four models. On a duplicate name the later map wins, in the order
   * rewarded, app open, interstitial, banner. A value of -1 returns every unit. Any other value
   * keeps only units whose mediation source equals it.
   */
  public HashMap<String, AdUnit> getAdUnitsByName(int startWithChar) {
    HashMap<String, AdUnit> map = new HashMap<>();

    map.putAll(Mediation.getInstance().getRewardedAdModel().getNameToAdUnitMap());
    map.putAll(Mediation.getInstance().getAppOpenAdModel().getNameToAdUnitMap());
    map.putAll(Mediation.getInstance().getInterstitialAdModel().getNameToAdUnitMap());
    map.putAll(Mediation.getInstance().getBannerAdModel().getNameToAdUnitMap());

    // Returns all the adUnits
    if (startWithChar == -1) {
      return map;
    }

    // Returns filtered adUnits
    HashMap<String, AdUnit> filteredMap = new HashMap<>();
    for (String key : map.keySet()) {
      AdUnit adUnit = map.get(key);
      if (adUnit != null && adUnit.getMediationSource() == startWithChar) {
        filteredMap.put(key, adUnit);
      }
    }
    return filteredMap;
  }

  public void initProvider(boolean isFromLimitedAdTypes) {
    // The ads SDK is initialised before MaxAds starts. initMediationDefault and the consent calls
    // below keep the same order.
    Mediation.getInstance().getFeatureController().getAdsSdk().initialize();
    // Under multi-mediation its decision maker starts the ad SDKs on consent instead of MAX here.
    if (Mediation.getInstance().getIsMultiMediationEnabled()) return;
    MaxAds.getInstance().init(isFromLimitedAdTypes);
  }

  /**
   * Always sends the native init done call first. It then registers the interstitial, banner and
   * two rewarded units with the MaxAds models, plus the rewarded backfill unit when VI is enabled.
   */
  public void initAdUnitMaps(boolean isFromLimitedAdTypes) {
    // initialize AdUnits
    Mediation.getInstance().gameSpecificAdmonCallback.makeNativeInitDoneCall();

    // adUnits are not initialized here for users eligible for the limited ad types feature
    if(!isFromLimitedAdTypes &&
            Mediation.getInstance().getFeatureController().getLimitedAdTypesInit().isLimitedAdTypesInitFeatureOnForUser()){
      Log.d("DTC", "mediation log: cait: user eligible for the feature, not initializing adUnit now");
      return;
    }

    MaxMediationInterstitials.maxITObj.initAdUnit(
        new AdUnitIt(
            1,
            "INTERSTITIAL",
            1,
            "MAX_INTERSTITIAL_AD_UNIT_ID",
            "interstitial",
            "max_vi",
            1,
            1));

    MaxMediationBanners.maxBNObj.initAdUnit(
        new AdUnitBanner(
            3,
            "BANNER",
            2,
            "MAX_BANNER_AD_UNIT_ID",
            "banner",
            "max_banner",
            2,
            1));

    // initialize adUnit maxRVObj
    MaxMediationRewardedVideos.maxRVObj.initAdUnit(
        new AdUnitRv(
            0,
            "VIDEO_1",
            3,
            "MAX_REWARDED_AD_UNIT_ID_1",
            "w2e",
            "max_1",
            3,
            1));

    MaxMediationRewardedVideos.maxRVObj.initAdUnit(
        new AdUnitRv(
            5,
            "VIDEO_2",
            3,
            "MAX_REWARDED_AD_UNIT_ID_2",
            "w2e",
            "max_2",
            3,
            1));

    // The rewarded backfill is registered as an interstitial unit, and only when the ads SDK
    // reports VI enabled.
    if (Mediation.getInstance().getFeatureController().getAdsSdk().isViEnabled()) {
      MaxMediationInterstitials.maxITObj.initAdUnit(
          new AdUnitIt(
              2,
              "RV_BACKFILL",
              1,
              "MAX_RV_BACKFILL_AD_UNIT_ID",
              "w2e",
              "max_rv_backfill",
              3,
              1));
    }
  }

  public void grantConsent(boolean withSDKInit) {
    Mediation.getInstance().getFeatureController().getAdsSdk().initialize();
    if (Mediation.getInstance().getIsMultiMediationEnabled()) Mediation.getInstance().getMultiMediationDecisionMaker().grantConsent(withSDKInit);
    else MaxAds.getInstance().grantConsent(withSDKInit);
    // The audio ad networks get the user's consent too; Oblatec starts only once it has it.
    AudioAdController.getAudioAdControllerInstance().grantConsent();
  }

  public void revokeConsent(boolean withSDKInit) {
    Mediation.getInstance().getFeatureController().getAdsSdk().initialize();
    if (Mediation.getInstance().getIsMultiMediationEnabled()) Mediation.getInstance().getMultiMediationDecisionMaker().revokeConsent(withSDKInit);
    else MaxAds.getInstance().revokeConsent(withSDKInit);
    AudioAdController.getAudioAdControllerInstance().revokeConsent();
  }

  public void checkAndInitAdUnits() {
    MaxAds.getInstance().checkAndInitAdUnits();
  }

  public int[] getAdUnitsLoadedForAllAdTypes() {
    return MaxAds.getInstance().getAdUnitsLoadedForAllAdTypes();
  }

  public void initMediationDefault() {
    Mediation.getInstance().getFeatureController().getAdsSdk().initialize();
    if (Mediation.getInstance().getIsMultiMediationEnabled()) return;
    MaxAds.getInstance().initMediationDefault();
  }

  /**
   * Returns the names of one model, joined with ":". They come from a key set, so their order is
   * not fixed. An unlisted type or an empty model gives an empty string.
   */
  @Override
  public String getAdUnitsForAdType(int adType) {
    Mediation mediationObj = Mediation.getInstance();
    Set<String> adUnitList = new HashSet<>();
    switch (adType) {
      case 4:
        adUnitList = mediationObj.getAppOpenAdModel().getNameToAdUnitMap().keySet();
        break;
      case 3:
        adUnitList = mediationObj.getRewardedAdModel().getNameToAdUnitMap().keySet();
        break;
      case 2:
        adUnitList = mediationObj.getBannerAdModel().getNameToAdUnitMap().keySet();
        break;
      case 1:
        adUnitList = mediationObj.getInterstitialAdModel().getNameToAdUnitMap().keySet();
        break;
    }

    return adUnitList.isEmpty() ? "" : String.join(":", adUnitList);
  }
  /**
   * Fetches the phase of the user for the limited adTypes feature from shared Pref.
   * @return -1 if the feature is not enabled, the stored phase otherwise
   */
  @Override
  public int getUserPhaseLimitedAdTypes() {
    // The stored phase is read only while limited ad types init is enabled. A disabled feature or
    // a thrown exception returns -1.
    try {
      if (Mediation.getInstance().gameSpecificAdmonCallback.getIsLimitedAdTypesInitEnabled()) {
        // The phase is stored as a long and cast to int.
        final int userPhase =
            (int)
                FileManager.getLongDataFromSharedPref(
                    "prefs_mediation", "limited_ads_user_phase");
        Log.d("DTC", "mediation log: current user Phase is: " + userPhase);
        return userPhase;
      }
    } catch (Exception exception) {
      Analytics.logException(exception);
    }
    return -1;
  }

  public JSONObject getSessionData(JSONObject baseParams) {
    return MaxAds.getInstance().getSessionData(baseParams);
  }

  public void onBackPressed() {
    MaxAds.getInstance().onBackPressed();
  }

  public void onCreate() {
    MaxAds.getInstance().onCreate();
  }

  public void onDestroy() {
    MaxAds.getInstance().onDestroy();
  }

  public void onPause() {
    if (Mediation.getInstance().getIsMultiMediationEnabled()) Mediation.getInstance().getMultiMediationDecisionMaker().onPause();
    else MaxAds.getInstance().onPause();
  }

  public void onRestart() {
    MaxAds.getInstance().onRestart();
  }

  public void onResume() {
    if (Mediation.getInstance().getIsMultiMediationEnabled()) Mediation.getInstance().getMultiMediationDecisionMaker().onResume();
    else MaxAds.getInstance().onResume();
  }

  public void setMediationUid(String mediationUid) {
    MaxAds.getInstance().setMediationUid(mediationUid);
  }

  public void onStart() {
    MaxAds.getInstance().onStart();
  }

  public void onStop() {
    MaxAds.getInstance().onStop();
  }

  public boolean handleDartCall(MethodCall call) {
    return MaxAds.getInstance().handleDartCall(call);
  }

  public void addBannerToFlutterView(Activity activity) {
    MaxAds.getInstance().addBannerToFlutterView(activity);
  }

  public void showOrHideFlutterBanner(Activity activity, boolean show) {
    MaxAds.getInstance().showOrHideFlutterBanner(activity, show);
  }

  public boolean hideBanner() {
    if (Mediation.getInstance().getIsMultiMediationEnabled()) return Mediation.getInstance().getMultiMediationDecisionMaker().getBannerController().hideBanner(true);
    // The hidden count and the last hidden time change only when MaxAds reports that the banner
    // was actually hidden.
    boolean isHidden = MaxAds.getInstance().hideBanner();
    if (isHidden) {
      // update necessary shared pref
      Mediation.getInstance().getBannerAdModel().incrementBannerHiddenCount();
      Mediation.getInstance().getBannerAdModel().setLastBannerHiddenTime();
    }
    return isHidden;
  }

  /**
   * Copies the served ad's details onto the unit that other callbacks read when they build
   * tracking. Unknown ids are ignored.
   */
  @Override
  public void updateAdInfo(
      String adUnitId,
      String networkServed,
      String networkPlacement,
      String creativeId,
      String adReviewCreativeId,
      String waterFallName) {
    AdUnit adUnit = getAdUnitForAdUnitName(adUnitId);
    if(adUnit == null){
      return;
    }

    Log.d(
        "DTC",
        "mediation log: updating ad data for adUnit: "
            + adUnit.getName()
            + " network: "
            + networkServed
            + " networkPlacement: "
            + networkPlacement
            + " creativeId: "
            + creativeId);

    // The network and network placement are always overwritten, even with null. The creative ids
    // and waterfall name change only when a non-null value is given, so their earlier values
    // survive otherwise.
    adUnit.setNetworkServed(networkServed);
    adUnit.setNetworkPlacement(networkPlacement);
    if (creativeId != null) {
      adUnit.setCreativeId(creativeId);
    }

    if (adReviewCreativeId != null) {
      adUnit.setAdReviewCreativeId(adReviewCreativeId);
    }

    if (waterFallName != null) {
      adUnit.setWaterFallName(waterFallName);
    }
  }

  public void showMediationDebugger() {
    MaxAds.getInstance().showMediationDebugger();
  }

  @Override
  public void sendDataBeforeAdLoad() {
    Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();
  }

  /**
   * Starts unified tracking, then reports which placement-related features the user is in:
   * selective init, custom ad units, and the audio feature, which counts only when its check
   * returns 1.
   */
  public void sendSessionStartUnifiedTracking(){
    Mediation.getInstance().getUnifiedTracking().initCallback();

    boolean selectiveInitFeatureEligibility = MaxAds.getInstance()
            .getMaxFeatureControllerInstance().getSelectiveInitInstance()
            .getSelectiveInitFeatureEligibility();

    boolean customAdUnitFeatureEligibility = MaxAds.getInstance()
            .getCustomAdUnitInitInstance().getCustomAdUnitEnabledForUser();

    boolean audioExpFeatureEligibility =
            (AudioAdController.isFeatureOnForTheUser() == 1);

    Mediation.getInstance().getUnifiedTracking().
            placementTypeInfo(selectiveInitFeatureEligibility == true,
                    customAdUnitFeatureEligibility == true,
                    audioExpFeatureEligibility == true);

  }
}
