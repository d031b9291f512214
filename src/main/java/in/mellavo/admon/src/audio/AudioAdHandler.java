/*
 * Routes audio ad calls from Dart and native code to one of two paths: the older
 * AudioAdController, or the decision maker's audio controller when audio ad caching is active. One
 * eagerly created static instance holds the eligibility flag and UI variant used by the caching
 * path, and the static entry points read that instance directly. Eligibility must be stored
 * through updateAdsEligibilityNative before updateAdsEligibility can start caching-path
 * initialization. showAdNative pushes the current UI variant to both Oblatec and EvtaVio before
 * asking for any cached ad.
 */
package in.mellavo.admon.src.audio;

import android.util.Log;

import in.mellavo.admon.AndroidAudioPlatform;
import in.mellavo.admon.audio.audioAdsCaching.AudioAdsCaching;
import in.mellavo.admon.audio.evtaVioAds.EvtaVioAds;
import in.mellavo.admon.audio.oblatec.OblatecAds;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.UidIntegration;
import in.mellavo.common.Analytics;

import io.flutter.plugin.common.MethodCall;

public class AudioAdHandler {

  /**
   * Static and true by default; when false, updateAdsEligibilityNative drops every update on both
   * paths.
   */
  private static boolean customAudioAdSwitch = true;
  /**
   * Written only on the caching path, then read by updateAdsEligibility and isFeatureOnForTheUser.
   */
  private boolean isEligible = false;
  private int uiVariant = 0;

  /**
   * Created at class load so the static methods below can use the field without going through
   * getAudioAdHandler.
   */
  private static AudioAdHandler audioAdHandler = new AudioAdHandler();

  public static AudioAdHandler getAudioAdHandler() {
    if (audioAdHandler == null) {
      audioAdHandler = new AudioAdHandler();
    }
    return audioAdHandler;
  }

  public static boolean isAdAvailableNative() {
    Log.d("DTC", "mediation log: audioads: AudioAdHandler: is ad available call at java");

    // Caching is re-checked on every call, so a change in the feature flag or phase limit switches
    // paths between calls.
    if (!audioAdHandler.isAudioAdsCachingEnabled()) {
      return AudioAdController.isAdAvailableNative();
    } else {
      return (Mediation.getInstance().getDecisionMaker().getAudioController().isAnyAdAvailable());
    }
  }

  public static void forceCloseAdNative() {
    Log.d("DTC", "mediation log: audioAds: AudioAdHandler: forceCloseAd");

    if (!audioAdHandler.isAudioAdsCachingEnabled()) {
      AudioAdController.forceCloseAdNative();
    } else {
      Mediation.getInstance().getDecisionMaker().getAudioController().forceCloseAd();
    }
  }

  public static void showAdNative(String screenTitleName, int puzzleNumber, int overrideUiVariant) {

    Log.d("DTC", "mediation log: audioAds: AudioAdHandler: show call for audio ads overrideUiVaraint = " + overrideUiVariant);

    if (!audioAdHandler.isAudioAdsCachingEnabled()) {
      AudioAdController.showAdNative(screenTitleName, puzzleNumber);
    } else {
      // -1 is what handleDartCall passes when no uiSwitch is given. With caching on, such a call
      // keeps the stored uiVariant.
      if (overrideUiVariant == -1) overrideUiVariant = audioAdHandler.uiVariant;
      // Example: stored variant 2 and override -1 give 2, so no update happens; the two lines
      // below still push 2 to both SDKs on every show.
      if (overrideUiVariant != audioAdHandler.uiVariant) audioAdHandler.updateUiVariant(overrideUiVariant);
      OblatecAds.INSTANCE.updateUiVariant(audioAdHandler.uiVariant);
      EvtaVioAds.INSTANCE.updateUiVariant(audioAdHandler.uiVariant);

      boolean isAnyAdAvailable = Mediation.getInstance().getDecisionMaker().getAudioController().showAnyAdAvailable();
      // When no cached ad could be shown, the game callback gets a view failure with code 0 and
      // empty strings.
      if (!isAnyAdAvailable) {
        Mediation.getInstance().gameSpecificAdmonCallback.afterAudioAdViewFail(0, "", "", false);
      }

    }
  }

  public static void updateAdsEligibilityNative(boolean isEligible, int uiVariant) {
    Log.d("DTC", "mediation log: audioads: AudioAdHandler: updateAdsEligibilityNative isEligible = " + isEligible + " uiVariant = " + uiVariant);


    // Nothing is stored or forwarded while the switch is off, so later calls still use the older
    // eligibility.
    if (!customAudioAdSwitch) {
      return;
    }

    if (!audioAdHandler.isAudioAdsCachingEnabled()) {
      AudioAdController.updateAdsEligibilityNative(isEligible, uiVariant);
    } else {
      audioAdHandler.isEligible = isEligible;
      audioAdHandler.uiVariant = uiVariant;
    }
  }

  public static int isFeatureOnForTheUser() {
    // Reports 1 if either path considers the user eligible, whichever path is currently active.
    if (audioAdHandler.isEligible || AudioAdController.isFeatureOnForTheUser() == 1) return 1;
    return 0;
  }

  private void updateUiVariant(int uiVariant) {
    Log.d("DTC", "mediation log: audioAds: AudioAdHandler: update Ui variant");

    audioAdHandler.uiVariant = uiVariant;
    OblatecAds.INSTANCE.updateUiVariant(uiVariant);
    EvtaVioAds.INSTANCE.updateUiVariant(uiVariant);
  }

  public void setCustomInitAudioAdsUserEligibility(boolean customAudioAdSwitch) {
    Log.d("DTC", "mediation log: audioads: AudioAdHandler: setting CustomAudioAdsSwitch = " + customAudioAdSwitch);


    // The field is static, so this write affects every caller; the value is also forwarded to the
    // older controller.
    this.customAudioAdSwitch = customAudioAdSwitch;
    AudioAdController.getAudioAdControllerInstance().setCustomInitAudioAdsUserEligibility(customAudioAdSwitch);
  }

  public void updateAdsEligibility() {
    Log.d("DTC", "mediation log: audioAds: AudioAdHandler: customAudioAdSwitch = " + customAudioAdSwitch + " isEligible = " + isEligible);

    // On the caching path, initialization needs both the custom switch and the stored eligibility
    // to be true.
    if (!audioAdHandler.isAudioAdsCachingEnabled()) {
      AudioAdController.getAudioAdControllerInstance().updateAdsEligibility();
    }
    else if (customAudioAdSwitch && isEligible) {
      Log.d("DTC", "mediation log: audioads: AudioAdHandler: calling from java to initialize oblatec and evtavio");

      // The cached EvtaVio units (mediation source 7) show through the Kotlin EvtaVio layer.
      new AndroidAudioPlatform().evtaVioInitialize(Mediation.getInstance().gameSpecificAdmonCallback.getEvtaVioApiKey(), false);
      // EvtaVio is initialized synchronously just above; the audio controller initializes on a new
      // thread, so this method returns before that finishes.
      new Thread(() -> {
        Mediation.getInstance().getDecisionMaker().getAudioController().initialize();
      }).start();
    } else {
      Log.d("DTC", "mediation log: audioads: AudioAdHandler: returning from here because audio ads is in eligible");
    }
  }

  public boolean isAudioAdsCachingEnabled() {
    // Caching counts as active only when the feature is on and getUserPhaseLimitedAdTypes()
    // returns 0 or less.
    return AudioAdsCaching.INSTANCE.getIsFeatureEnabled() && Mediation.getInstance().getDecisionMaker().getUserPhaseLimitedAdTypes() < 1;
  }

  public boolean handleDartCall(MethodCall call) {
    // Only the feature flag is checked here; the static methods called below re-check the phase
    // limit, so a phase-limited user still reaches the older controller through them.
    if (!AudioAdsCaching.INSTANCE.getIsFeatureEnabled()) {
      return AudioAdController.getAudioAdControllerInstance().handleDartCall(call);
    }

    // Only "isAdAvailable" can make this true; other and unknown method names return false.
    boolean isAdAvailable = false;
    try {
      String method = call.argument("methodName");
      if (method == null) return false;

      switch (method) {

        // Arguments arrive as strings; Boolean.parseBoolean gives true only for "true" in any
        // case, and a missing value leaves false.
        case "updateOblatecAdsEligibilityNative":
          boolean isEligible = false;
          if (call.hasArgument("isEligible")) {
            String isEligibleString = call.argument("isEligible");
            if (isEligibleString != null)
              isEligible = Boolean.parseBoolean(isEligibleString);
          }

          int uiVariant = 0;
          if (call.hasArgument("uiVariant")) {
            String uiVariantString = call.argument("uiVariant");
            if (uiVariantString != null)
              uiVariant = Integer.parseInt(uiVariantString);
          }
          updateAdsEligibilityNative(isEligible, uiVariant);
          break;

        case "updateMediationStatus":
        case "sendNoMediationStatus":
          // While the UID token is awaited, initialization is deferred by marking the Oblatec SDK
          // init as pending instead of running now.
          if (UidIntegration.getUidIntegrationObj().shouldWaitForUidToken()) {
            Mediation.getInstance().getFeatureController().setIsOblatecSdkInitPending(true);
          } else {
            updateAdsEligibility();
          }
          break;

        case "forceCloseAudioAd":
          forceCloseAdNative();
          break;

        case "showAd":
          String screenName = "";
          if(call.hasArgument("screenName")) {
            String value = call.argument("screenName");
            screenName = value != null ? value : screenName;
          }

          int puzzleNum = -1;
          if(call.hasArgument("puzzleNum")) {
            String value = call.argument("puzzleNum");
            puzzleNum = value != null ? Integer.parseInt(value) : puzzleNum;
          }

          // -1 tells showAdNative to keep the stored UI variant.
          int uiSwitch = -1;
          if(call.hasArgument("uiSwitch")) {
            String value = call.argument("uiSwitch");
            uiSwitch = value != null ? Integer.parseInt(value) : uiSwitch;
          }
          showAdNative(screenName, puzzleNum, uiSwitch);
          break;

        case "isAdAvailable":
          isAdAvailable = isAdAvailableNative();
          break;
      }
    } catch(Exception e) {
      Analytics.logException(e);
    }
    return isAdAvailable;
  }
}
