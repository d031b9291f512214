/*
 * Routes ad requests from the game, its JS and Dart to the per-format controllers, keeps the init
 * and consent flags in step with the ads SDK init delay, and reports state back to Dart as JSON
 * messages whose route is "mediation". Ad units are computed once, either from defaults in
 * initMediationSdkDefault or from the Dart unitsComputed action, and both paths end in
 * DecisionMaker.checkAndInitAdUnits, while initMediation starts the provider separately. Dart
 * reaches this code through handleDartCall, which switches on the "a" argument and passes unknown
 * actions to DecisionMaker. Activity lifecycle callbacks forward to DecisionMaker and
 * FeatureController, and keep the pause flags and foreground times in shared preferences.
 */
package in.mellavo.admon.src.controller;

import android.app.Activity;
import android.util.Log;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.UnifiedTracking;
import in.mellavo.admon.model.adTypeModel.AppOpenAdModel;
import in.mellavo.admon.model.adTypeModel.BannerAdModel;
import in.mellavo.admon.model.adTypeModel.InterstitialAdModel;
import in.mellavo.admon.model.adTypeModel.RewardedAdModel;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.multiMediation.MultiMediationEligibility;
import in.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.model.interstitials.singleAdUnit.MaxMediationInterstitials;
import in.mellavo.admon.src.audio.AudioAdController;
import in.mellavo.admon.src.feature.FeatureController;
import in.mellavo.admon.src.feature.itImprovement.ItImprovement;
import in.mellavo.admon.src.model.DecisionMaker;
import in.mellavo.admon.src.model.DeviceInfo;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.model.MonitorAdUnit;
import in.mellavo.admon.src.offerwall.Offerwall;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterBaseActivity;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.flutter.FlutterViewActivity;

import io.flutter.plugin.common.MethodCall;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Entry point of the Java mediation for the game, JS and Dart. It holds the shared state and hands
 * each ad format to its handler, the ad lifecycle to DecisionMaker and MaxAds, and features to the
 * FeatureController. Most methods act on the shared static instance rather than on this, so state
 * set through any reference ends up on that one object.
 */
public class Mediation extends Mediator {

    /**
     * Public and assigned when the class loads. The static entry points and most instance methods
     * work on this object, so every call routed through here reads and writes this one, whatever
     * reference it was made on.
     */
    public static Mediation mediation = new Mediation();

    /**
     * Set by setGameSpecificCallbacks. getIsMultiMediationEnabled, updateSessionInfo,
     * updateAdSurfacingValues and showAdBreakScreen dereference it without a null check, so it
     * must be set before any of them runs.
     */
    public GameSpecificAdmonCallback gameSpecificAdmonCallback;

    /**
     * Built on first use, not in the constructor: their constructors read Mediation.getInstance(),
     * which is null until this instance is assigned.
     */
    private FeatureController featureController;
    private InterstitialController mediationItHandler;
    private MediationRvHandler mediationRvHandler;
    private AppOpenController mediationAoHandler;
    private BannerController mediationBannerHandler;
    private MidPuzzleController mediationMidPuzzleHandler;
    private MediationStaHandler mediationStaHandler;
    /**
     * The ad models are built lazily like the handlers; only the interstitial model is handed the
     * DecisionMaker singleton.
     */
    private InterstitialAdModel interstitialAdModel;
    private RewardedAdModel rewardedAdModel;
    private BannerAdModel bannerAdModel;
    private AppOpenAdModel appOpenAdModel;

    /**
     * Init state. An init or Dart config call made while the ads SDK init delay holds is only
     * recorded as pending; AdsSdkInitDelay runs it once the delay ends.
     */
    private boolean mediationInitAttempted = false;
    /**
     * True while the most recent initMediation call found the ads SDK init delay in effect. It is
     * recomputed on every call, so the rerun after the delay clears it.
     */
    private boolean mediationInitPending = false;
    private boolean mediationInitDone = false;
    /**
     * Set only on the first initMediation call and kept across reruns, so it marks the first
     * attempt rather than the run that finished; 0 before any attempt.
     */
    private long mediationInitAttemptTimestamp = 0;
    /**
     * dartConfigLoadedAttempted and dartConfigLoadedPending mirror the init pair for the Dart
     * configLoaded action.
     */
    private boolean dartConfigLoadedAttempted = false;
    private boolean dartConfigLoadedPending = false;
    /**
     * The consent last chosen (true grants), applied to the ad SDKs once init may run.
     */
    private Boolean consentStatusFlag = false;
    /**
     * Filled from updateSessionInfo; false until the first session info arrives.
     */
    private boolean firstSessionOfDay = false;
    /**
     * Only read and written through its getter and setter in this class.
     */
    private boolean shouldAdjustTrackRevenue = false;

    /* Getter and setters */
    public static Mediation getMediationInstance() {
        return mediation;
    }

    public static Mediation getInstance() {
        return mediation;
    }

    /**
     * Not cached: each call fetches the DecisionMaker singleton afresh.
     */
    public DecisionMaker getDecisionMaker() {
        return DecisionMaker.getInstance();
    }

    public FeatureController getFeatureController() {
        // Built on the first call and reused afterwards; the consent, init, resume and pause paths
        // all reach their features through this getter.
        if (featureController == null) featureController = new FeatureController();
        return featureController;
    }

    public InterstitialController getMediationItHandler() {
        if (mediationItHandler == null) mediationItHandler = new InterstitialController();
        return mediationItHandler;
    }

    public MediationRvHandler getMediationRvHandler() {
        // MediationRvHandler and MediationStaHandler are given the object this getter runs on,
        // which is the shared instance when it is reached through mediation.
        if (mediationRvHandler == null) mediationRvHandler = new MediationRvHandler(this);
        return mediationRvHandler;
    }

    public AppOpenController getMediationAoHandler() {
        if (mediationAoHandler == null) mediationAoHandler = new AppOpenController();
        return mediationAoHandler;
    }

    public BannerController getMediationBannerHandler() {
        if (mediationBannerHandler == null) mediationBannerHandler = new BannerController();
        return mediationBannerHandler;
    }

    public MidPuzzleController getMediationMidPuzzleHandler() {
        if (mediationMidPuzzleHandler == null) mediationMidPuzzleHandler = new MidPuzzleController();
        return mediationMidPuzzleHandler;
    }

    public MediationStaHandler getMediationStaHandler() {
        if (mediationStaHandler == null) mediationStaHandler = new MediationStaHandler(this);
        return mediationStaHandler;
    }

    public InterstitialAdModel getInterstitialAdModel() {
        if (interstitialAdModel == null) interstitialAdModel = new InterstitialAdModel(getDecisionMaker());
        return interstitialAdModel;
    }

    public RewardedAdModel getRewardedAdModel() {
        if (rewardedAdModel == null) rewardedAdModel = new RewardedAdModel();
        return rewardedAdModel;
    }

    public BannerAdModel getBannerAdModel() {
        if (bannerAdModel == null) bannerAdModel = new BannerAdModel();
        return bannerAdModel;
    }

    public AppOpenAdModel getAppOpenAdModel() {
        if (appOpenAdModel == null) appOpenAdModel = new AppOpenAdModel();
        return appOpenAdModel;
    }

    public UnifiedTracking getUnifiedTracking() {
        // Goes through the feature controller's ads SDK, building the feature controller first if
        // needed.
        return getFeatureController().getAdsSdk().getUnifiedTracking();
    }

    /**
     * On when the game turns multi-mediation on and the user is eligible. Eligibility is read once
     * AdsSdk has given the ads library its config and historic client, and kept; until then the Java
     * mediation serves.
     */
    public boolean getIsMultiMediationEnabled() {
        // The game callback is asked first, so when the game has the feature off, neither the
        // historic client nor eligibility is consulted. A missing callback throws a
        // NullPointerException here.
        return gameSpecificAdmonCallback.getIsMultiMediationEnabled()
                && AdmonMediation.Companion.getInstance().getFeatureController().getHistoricClient().isInitialized()
                && MultiMediationEligibility.Companion.getInstance().checkIsMultiMediationEnabled();
    }

    public MultiMediationDecisionMaker getMultiMediationDecisionMaker() {
        // Companion singleton shared with the multi-mediation placement code; it is not held in a
        // field.
        return MultiMediationDecisionMaker.Companion.getInstance();
    }

    public boolean getMediationInitAttempted() {
        return mediationInitAttempted;
    }

    public void setMediationInitAttempted(boolean attempted) {
        mediationInitAttempted = attempted;
    }

    public boolean getMediationInitPending() {
        return mediationInitPending;
    }

    public boolean getMediationInitDone() {
        return mediationInitDone;
    }

    /**
     * Zero until initMediation is first called.
     */
    public long getMediationInitAttemptTimestamp() {
        return mediationInitAttemptTimestamp;
    }

    /**
     * True while the last configLoaded call was held back by the init delay.
     */
    public boolean getDartConfigLoadedPending() {
        return dartConfigLoadedPending;
    }

    public void setDartConfigLoadedAttempted(boolean attempted) {
        dartConfigLoadedAttempted = attempted;
    }

    /**
     * Boxed, but only ever assigned primitive values in this class, so it starts false and is not
     * null.
     */
    public Boolean getConsentStatusFlag() {
        return consentStatusFlag;
    }

    public boolean getFirstSessionOfDay() {
        return firstSessionOfDay;
    }

    public AdUnit getAdUnitForPlacementName(String PlacementName){
        // Placement names are resolved through DecisionMaker's name lookup, the same one
        // loadAdForPlacementNative uses.
        return getDecisionMaker().getAdUnitForAdUnitName(PlacementName);
    }

    private AdUnit getAdUnitForAdUnitId(String mAdUnitId) {
        return getDecisionMaker().getAdUnitForAdUnitId(mAdUnitId);
    }

    public static boolean shouldShowITImpsDauImprovement(int impsDau) {
        // Static shortcut for callers without an instance; it goes through the shared instance's
        // ItImprovement feature.
        return mediation.getFeatureController().getItImprovement().shouldShowITImpsDauImprovement(impsDau);
    }

    /* ******************************** Sending Tracking for Admon *****************************/

    public void sendDebugAdTrackingWithAdUnitId(AdUnit adUnit, String trackingValue) {
        // Debug tracking goes through MaxAds, while the two overloads below use TrackingHandler.
        MaxAds.getInstance().sendDebugAdTrackingWithAdUnitId(adUnit, trackingValue);
    }

    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String trackingValue) {
        TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(adUnit, trackingValue);
    }

    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String trackingValue, String extraParam,
                                           String extraParamValue) {
        // Same event as the two-argument form, with one extra key and value attached.
        TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(adUnit, trackingValue, extraParam, extraParamValue);
    }

    /* ****************************** Consents *****************************************/

    /**
     * While the ads SDK init delay holds, consent is only recorded; AdsSdkInitDelay applies it when
     * the delay ends.
     */
    public static void revokeConsents() {
        applyConsent(false, false);
    }

    public static void grantConsents() {
        Log.i("DTC", "mediation log: grant consent call mediation");
        // grantConsents and revokeConsents pass withSDKInit as false; only the Dart consent path
        // passes true.
        applyConsent(true, false);
    }

    private static void applyConsent(boolean granted, boolean withSDKInit) {
        // The flag is stored before the delay check, so a choice made during the delay is the one
        // applied when the delay ends.
        mediation.consentStatusFlag = granted;
        if (mediation.getFeatureController().getAdsSdkInitDelay().shouldDelayAdsInit()) return;
        // Consent reaches DecisionMaker before initConsentDependentFeatures runs, on both the
        // grant branch and the revoke branch.
        if (granted) mediation.getDecisionMaker().grantConsent(withSDKInit);
        else mediation.getDecisionMaker().revokeConsent(withSDKInit);
        mediation.getFeatureController().initConsentDependentFeatures();
    }

    /* ****************************** Flutter Calls Handler and Data sending for methods  *****************************/

    public void updateCurrentConsentStatus(boolean optedOut) {
        // The game is told before Dart, and both are told on every call, whether or not the status
        // changed.
        GameSpecific.updateCurrentConsentStatusToGame(optedOut);

        JSONObject args = new JSONObject();
        try {
            args.put("route", "mediation");
            args.put("action", "updateConsentStatus");
            // The key carries the opted-out value, not the granted one, as text: optedOut true is
            // sent as "true".
            args.put("status", "" + optedOut);
        } catch (Exception e) {
            // A put failure is logged, and whatever was put before it is still sent below.
            Analytics.logException(e);
        }

        FlutterBridge.sendDataToFlutterModule(args.toString(), false);
    }

    public void addBannerToFlutterView() {
        // Delegates through the shared instance rather than this, like the other instance methods
        // here.
        mediation.getMediationBannerHandler().addBannerToFlutterView();
    }

    public void showOrHideFlutterScreenBanner(boolean showBanner) {
        mediation.getMediationBannerHandler().showOrHideFlutterBanner(showBanner);
    }

    /* ************************************** Setters ****************************************************/
    public void setActivity(Activity mActivity) {
        // Stored through the Mediator setter on the shared instance. The same activity is later
        // read for the audio controller, the device info and the User context.
        mediation.setMActivity(mActivity);
    }

    public void setFlutterActivity(Activity mActivity) {
        mediation.setMFlutterActivity(mActivity);
    }

    public void updateConsentStatus() {

        // The game's privacy policy status picks the branch: accepted grants, otherwise revokes.
        // Both go through applyConsent, so the init delay still applies.
        boolean privacyPolicy = AdsGameSpecific.getGamePrivacyPolicyStatus();
        Log.d("DTC", "mediation log: consent: " + "going to call grant/revoke consent: " + privacyPolicy);

        if (privacyPolicy) {
            grantConsents();
        } else {
            revokeConsents();
        }
    }

    public void setGameSpecificCallbacks(GameSpecificAdmonCallback gameSpecificAdmonCallback) {
        // Stored on the shared instance even when called on another reference.
        mediation.gameSpecificAdmonCallback = gameSpecificAdmonCallback;
    }

    public void updateForAdView(AdUnit adUnit) {
        AdsGameSpecific.afterView(adUnit);
    }

    public void updateForAdViewFail(int psPlacementType) {
        AdsGameSpecific.afterViewFail(psPlacementType);
    }

    public void updateForAdClick(AdUnit adUnit) {
        // Banner clicks: remember the unit and mark the coming pause as caused by an ad
        if(adUnit.getPsAdType() == PS_AD_TYPE_BANNER){
            MonitorAdUnit.getMonitorAdUnitObj().setLastAdUnitUsed(adUnit);
            Mediation.mediation.setIsAdAppPause(true, "BANNER");
        }

        // Every ad type, banner or not, is reported to the game after the banner bookkeeping.
        AdsGameSpecific.afterClick(adUnit);
    }

    public void updateAdUnitLoadStatus(boolean status, AdUnit adUnit) {
        if (adUnit == null) {
            // A null unit is counted as a debug event but is still reported to the game below,
            // with isBackFilled false.
            Track.trackCounter("debug", "ad_tracking", "placement_load_status", "" + status, "ad_unit_null", "", "", "", "");
        }

        // Only names already present in adLoadForced are reset, so units that were never forced
        // are not added to the map.
        if (adUnit != null && adUnit.getName() != null && AdsGameSpecific.adLoadForced.containsKey(adUnit.getName())) {
            AdsGameSpecific.adLoadForced.put(adUnit.getName(), false);
        }

        boolean isBackFilled = false;
        // Backfill is worked out only for successful loads while the RV button fill feature is on
        // for the user; otherwise it stays false.
        if (adUnit != null && status && Mediation.mediation.isRVButtonFillEnabledForUser()) {
            // Example: with RV caching on, a loaded unit named as the first interstitial counts as
            // backfill. A unit named "RV_BACKFILL" counts regardless of caching. Any other loaded
            // unit counts only when its mediation type is rewarded, so a plain interstitial stays
            // false.
            if ((Mediation.mediation.getMediationRvHandler().isRvCachingEnabledForUser() &&
                    adUnit.getName().equals(mediation.getInterstitialAdModel().getFirstInterstitialName())) ||
                    adUnit.getName().equals("RV_BACKFILL")) {
                isBackFilled = true;
            }

            if (!isBackFilled && adUnit.getMediationAdType() == MEDIATION_AD_TYPE_REWARDED) {
                isBackFilled = true;
            }
        }

        AdsGameSpecific.updatePlacementLoadStatus(status, adUnit, isBackFilled);
    }

    public static boolean isAnyAppOpenPlacementAvailableNative(String screen) {
        // The screen is stored before asking, so the app-open handler and its tracking see it; the
        // check is passed as not user-triggered.
        mediation.setScreen(screen);

        return mediation.getMediationAoHandler().isAnyAdAvailable(false);
    }

    public static boolean isAnyRVPlacementAvailableNative(String colonSeparatedPlacementNames) {
        // The rewarded handler builds the candidate list itself, caching units included.
        return mediation.getMediationRvHandler().isAnyAdAvailable(false);
    }

    public static boolean isPlacementAvailableNative(String placementName) {
        return mediation.getDecisionMaker().isAnyAdUnitAvailable(placementName, -1);
    }

    public static boolean showPlacementNative(String placementName, String screen, String puzzleInfo) {
        // Goes through the type-2 banner route of showAnyAdAvailableNative, which stores the
        // screen and puzzle info and returns that route's result.
        return showAnyAdAvailableNative(2, screen, puzzleInfo);
    }

    public static boolean hidePlacementNative(String placementName, String screen, String puzzleInfo) {
        // Hiding is handled wholly by the banner handler, and its result is returned as is.
        return mediation.getMediationBannerHandler().hideBanner();
    }

    // Only MAX units (source 1) are loaded on request; unknown names are ignored.
    public static void loadAdForPlacementNative(String placementName) {
        AdUnit adUnit = mediation.getDecisionMaker().getAdUnitForAdUnitName(placementName);
        if (adUnit != null && adUnit.getMediationSource() == 1) {
            MaxAds.getInstance().checkAndLoad(adUnit, "game_request");
        }
    }

    public static void loadAdForPlacementsNative(String colonSeparatedPlacementNames) {
        // Example: "A:B" loads A, then B, each through the MAX-only check; a null list throws
        // before any load.
        for (String placementName : colonSeparatedPlacementNames.split(":")) {
            loadAdForPlacementNative(placementName);
        }
    }

    // Loads every unit of the mediation ad type whose ps ad type matches; true if there was one.
    public static boolean loadMediationAdTypeNative(int mediationAdType, int psAdType) {
        boolean found = false;
        // Example: if the ad type lists "A:B:C" and only B and C have the requested ps ad type,
        // both count as found and both are passed to loadAdForPlacementNative, which loads only
        // the units from source 1. found is true even when neither is a MAX unit.
        for (String adUnitName : mediation.getDecisionMaker().getAdUnitsForAdType(mediationAdType).split(":")) {
            AdUnit adUnit = mediation.getDecisionMaker().getAdUnitForAdUnitName(adUnitName);
            if (adUnit != null && adUnit.getPsAdType() == psAdType) {
                found = true;
                loadAdForPlacementNative(adUnitName);
            }
        }
        return found;
    }

    public static void setUidNative(String uid) {
        // The uid is kept both on the shared Mediator state, where getUid reads it, and in
        // DecisionMaker.
        mediation.setUid(uid);
        mediation.getDecisionMaker().setMediationUid(uid);
    }

    public static void setTimeForNextInterstitialNative(String forcedNextRv) {
        // Passes the string unchanged to the static MAX interstitial object.
        MaxMediationInterstitials.maxITObj.setTimeForNextInterstitial(forcedNextRv);
    }

    public static void updateLastPurchaseTimestamp() {
        // A Dart message with only route, action and isTablet, because no ad unit is passed.
        FlutterBridge.sendDataToFlutterModule(mediation.getBaseParamsForDartCall("updateLastPurchaseTimestamp",
                null).toString(), false);
    }

    private static void sendITGameViewRequestTrackingNative(String colonSeparatedPlacementNames, String puzzleType) {
        // Only the first entry is tracked: the interstitial that a show would try first.
        String[] placementsToTrack = mediation.getMediationItHandler().getItAdUnitsToSurface(false);
        // With nothing to surface there is nothing to track, and no event is sent.
        if(placementsToTrack.length == 0) {
            return;
        }

        String selectedPlacement = placementsToTrack[0];
        // The event is labelled "interstitial" with a count of 1.
        TrackingHandler.getInstance().sendGameViewRequestTracking(selectedPlacement,
                "interstitial", puzzleType, 1);
    }

    public static boolean isAnyITPlacementAvailableNative(String colonSeparatedPlacementNames) {
        return mediation.getMediationItHandler().isAnyAdAvailable(false);
    }

    public static void showRewardedVideoRetry() {
        mediation.getMediationRvHandler().showRewardedVideoRetry();
    }

    public static void showInterstitialRetry() {
        mediation.getMediationItHandler().showInterstitialRetry();
    }

    /**
     * JS and game bridges by placement type: 1 interstitial, 2 banner, 3 rewarded, 4 app open,
     * 5 mid-puzzle and 7 screen transition; under multi-mediation its decision maker serves types 1
     * to 3. The screen is stored first, so tracking and the shown ad see it. Any other type is never
     * available.
     */
    public static boolean isAnyAdAvailableNative(int placementType, String screen, boolean isUserTriggered) {
        mediation.setScreen(screen);
        // Types 4, 5 and 7 always use the Java handlers. For types 1 to 3, multi-mediation is
        // consulted first and, when it is on, its answer is final.
        if (placementType <= 3 && mediation.getIsMultiMediationEnabled()) {
            return mediation.getMultiMediationDecisionMaker().isAnyAdAvailable(placementType, isUserTriggered);
        }
        switch (placementType) {
            case 1:
                return mediation.getMediationItHandler().isAnyAdAvailable(isUserTriggered);
            case 2:
                return mediation.getMediationBannerHandler().isAnyAdAvailable(isUserTriggered);
            case 3:
                return mediation.getMediationRvHandler().isAnyAdAvailable(isUserTriggered);
            case 4:
                return mediation.getMediationAoHandler().isAnyAdAvailable(isUserTriggered);
            case 5:
                return mediation.getMediationMidPuzzleHandler().isAnyAdAvailable(isUserTriggered);
            case 7:
                return mediation.getMediationStaHandler().isAnyAdAvailable(isUserTriggered);
        }
        return false;
    }

    public static boolean showAnyAdAvailableNative(int placementType, String screen, String puzzleInfo) {
        // Screen and puzzle info are stored before the dispatch, as in isAnyAdAvailableNative, so
        // the chosen handler and its tracking read them. Any type without a case returns false
        // without showing anything.
        mediation.setScreen(screen);
        mediation.setPuzzleInfo(puzzleInfo);
        if (placementType <= 3 && mediation.getIsMultiMediationEnabled()) {
            return mediation.getMultiMediationDecisionMaker().showAnyAdAvailable(placementType);
        }
        switch (placementType) {
            case 1:
                return mediation.getMediationItHandler().showAnyAdAvailable();
            case 2:
                return mediation.getMediationBannerHandler().showAnyAdAvailable();
            case 3:
                return mediation.getMediationRvHandler().showAnyAdAvailable();
            case 4:
                return mediation.getMediationAoHandler().showAnyAdAvailable();
            case 5:
                return mediation.getMediationMidPuzzleHandler().showAnyAdAvailable();
            case 7:
                return mediation.getMediationStaHandler().showAnyAdAvailable();
        }
        return false;
    }

    // After an interstitial or rewarded close (or a game decision), the next timed interstitial is scheduled.
    public static void checkAndScheduleNextItCallNative(boolean sendTracking) {
        mediation.getFeatureController().getItAdOnTime().checkAndScheduleNextItCall(sendTracking);
    }

    public boolean getShouldShowFlutterBanner() {
        return mediation.getMediationBannerHandler().getShouldShowFlutterBanner();
    }

    public void mediationOnCreate() {
        // Each activity lifecycle call is forwarded to DecisionMaker; resume, pause and restart do
        // more below.
        mediation.getDecisionMaker().onCreate();
    }

    public void mediationOnStart()
    {
        mediation.getDecisionMaker().onStart();
    }

    public void mediationOnRestart()
    {
        // On restart, MonitorAdUnit reports crash-bounce tracking and refreshes its ad unit state
        // before DecisionMaker sees the restart.
        MonitorAdUnit.getMonitorAdUnitObj().sendCrashBounceTracking(false);

        MonitorAdUnit.getMonitorAdUnitObj().updateAdUnitOnMediationResume();

        mediation.getDecisionMaker().onRestart();
    }

    public void mediationOnResume() {
        // The timed interstitial resumes only after a pause that no ad caused.
        boolean wasAdAppPause = Mediation.mediation.getIsAdAppPause();

        // Back in the app, so the pause is no longer caused by an ad or the game.
        Mediation.mediation.setIsAdAppPause(false, "-1");
        // The ad-pause flag must be read above, before this reset; read afterwards, the feature
        // controller would always be told the pause was not caused by an ad.
        Mediation.mediation.setIsGamePause(false);

        // The resume time is what saveForegroundTime subtracts on the next pause to measure this
        // foreground session.
        FileManager.saveLongDataInSharedPref("prefs_mediation", "last_app_resume_time", MediationUtil.getCurrentTimestamp());
        mediation.getDecisionMaker().onResume();
        // Passes true when the pause was not caused by an ad.
        mediation.getFeatureController().onAppResume(!wasAdAppPause);

        // Re-enable ANR tracking for the current session.
        MonitorAdUnit.setAnrFlagValue(true);

        // The audio ad controller is told the activity is active again; mediationOnPause sends
        // false.
        AudioAdController.getAudioAdControllerInstance().handleActivityState(Mediation.mediation.getMActivity(), true);
    }

    public void mediationOnStop()
    {
        mediation.getDecisionMaker().onStop();
    }

    public void mediationOnPause()
    {
        mediation.getDecisionMaker().onPause();
        // The feature controller is told whether an ad caused the pause; saveForegroundTime then
        // closes the foreground session that started at the last resume.
        mediation.getFeatureController().onAppPause(!Mediation.mediation.getIsAdAppPause(), true);
        saveForegroundTime();

        // A pending Flutter activity start means this pause comes from switching to the Flutter
        // view rather than from leaving the app.
        boolean isFlutterTryingToStart = FlutterViewActivity.getIsFlutterActivityStartPending();

        // Only a real minimize, with no Flutter start and no ad, marks that no app-open ad should
        // show on resume.
        if(!isFlutterTryingToStart && !Mediation.mediation.getIsAdAppPause()) {
            AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("actual_minimize");
        }

        // The game counts as paused in every case but one: a Flutter start is pending and no ad
        // caused the pause.
        if(!isFlutterTryingToStart || Mediation.mediation.getIsAdAppPause()) {
            // The user is not interacting with the game while it is minimized or an ad is shown.
            Mediation.mediation.setIsGamePause(true);
        }


        // Disable the ANR tracking until the resume call enables it again.
        MonitorAdUnit.setAnrFlagValue(false);

        // The monitor object is saved only when crash tracking is on and no session crash flag is
        // set.
        if(MonitorAdUnit.isCrashTrackingEnabled && !MonitorAdUnit.getMonitorAdUnitObj().getIsSessionCrashFlagEnabled())
            MonitorAdUnit.saveMonitorAdUnitObj();

        AudioAdController.getAudioAdControllerInstance().handleActivityState(Mediation.mediation.getMActivity(), false);
    }

    /**
     * Each time_since_last_* key gains the foreground time of the session that ends here, and the
     * pause time is kept for the resume rules.
     */
    private void saveForegroundTime() {
        long now = MediationUtil.getCurrentTimestamp();
        long lastAppResumeTime = FileManager.getLongDataFromSharedPref("prefs_mediation", "last_app_resume_time");
        // -1 is treated as no resume recorded; then no counter changes, and only the pause time is
        // saved.
        if (lastAppResumeTime != -1) {
            for (String adType : new String[]{"it", "rv", "ao", "mp", "sta"}) {
                long timeSinceLast = FileManager.getLongDataFromSharedPref("prefs_mediation", "time_since_last_" + adType);
                // A stored negative value counts as 0. Example: a resume at 1000 and a pause at
                // 1600 (getCurrentTimestamp units) turn a time_since_last_it of 200 into 800, and
                // a negative one into 600.
                FileManager.saveLongDataInSharedPref("prefs_mediation", "time_since_last_" + adType, Math.max(timeSinceLast, 0) + now - lastAppResumeTime);
            }
        }
        FileManager.saveLongDataInSharedPref("prefs_mediation", "last_app_pause_time", now);
    }

    public void lowMemory() {
        Log.d("DTC", "mediation log: onLowMemory - system call");
        mediation.getDecisionMaker().handleOnLowMemoryWarning();
    }

    public boolean isPlacementPlaying(int placementType) {
        return mediation.getDecisionMaker().isAnyFullScreenAdPlaying();
    }

    public void mediationOnDestroy()
    {
        mediation.getDecisionMaker().onDestroy();
    }

    public void mediationOnBackPressed() {
        mediation.getDecisionMaker().onBackPressed();
    }

    public void showMediationDebugger() {
        mediation.getDecisionMaker().showMediationDebugger();
    }

    public static void initMediationSdkDefault() {
        // Units are computed by this path or by the Dart unitsComputed action, whichever runs
        // first while the flag is unset; the other one returns here.
        if(mediation.isDartUnitsComputed()) return;

        try{
            // Limited ad types init is turned off before the maps are built with the default flag.
            // An exception is logged, and the flags, tracking and init below still run.
            mediation.getFeatureController().getLimitedAdTypesInit().setLimitedAdTypesInitEnabled(false);
            mediation.getDecisionMaker().initAdUnitMaps(true);
        }catch (Exception e){
            Analytics.logException(e);
        }


        // Counted as "default", against "from_dart" in mediationDartUnitsComputed, with the
        // privacy policy and MAX consent status.
        Track.trackCounter("ad_tracking", "adUnits_computed", "default", "" + AdsGameSpecific.getGamePrivacyPolicyStatus(),
                "" + MaxAds.getInstance().getConsentStatus(), "", "", "", "");

        mediation.setDartUnitsComputed(true);
        // This path also marks session data as received; on the Dart path that comes with the
        // separate sessionData action.
        mediation.setIsSessionDataReceived(true);

        mediation.getDecisionMaker().initMediationDefault();
        // Ad units start only after the privacy policy is accepted or consent was already checked
        // (MaxAds checks both). Otherwise they wait for a later consent path.
        mediation.getDecisionMaker().checkAndInitAdUnits();
    }

    public static void sendITAvailableTrackingNative(String colonSeparatedPlacementNames, String puzzleType, String userInCoolDownInString, String puzzleClearTime) {
        String[] placementsToTrack = mediation.getMediationItHandler().getItAdUnitsToSurface(false);
        if(placementsToTrack.length == 0) {
            return;
        }

        String selectedPlacement = placementsToTrack[0];
        int impsPerDau = -1;

        try{
            // The userInCooldown argument carries imps per DAU as text; null or non-numeric input
            // leaves the value at -1.
            impsPerDau = Integer.parseInt(userInCoolDownInString);
        }catch(Exception e) {
            Log.d("DTC", "mediation log: sendITAvailableTrackingNative - exception occurred " + e.getMessage());
        }

        boolean userInCoolDown = true;

        // Condition logic to check if user has to treated in cooldown or not.
        // 1. If impsPerDau value is not correct for a user, then user has to be treated in cooldown.
        // 2. If feature is turned on, then we will check if feature cooldown condition set & user eligibility
        // 3. If feature is turned off, then user doesn't have to be treated in cooldown.
        ItImprovement itImprovement = mediation.getFeatureController().getItImprovement();
        // Example: impsPerDau 3 with the feature on and canShowITForITImpsPerDau false gives
        // cooldown. The same value with the feature off gives no cooldown, and -1 gives cooldown
        // regardless.
        if(impsPerDau == -1 || (itImprovement.getIsITImpsPerDauOn() && !itImprovement.canShowITForITImpsPerDau(impsPerDau))) {
            userInCoolDown = true;
        } else {
            userInCoolDown = false;
        }

        TrackingHandler.getInstance().sendAdAvailableTracking("interstitial", selectedPlacement, puzzleClearTime, userInCoolDown, puzzleType);

        if(impsPerDau != -1 && userInCoolDown) {
            // Only a parsed value in cooldown updates the handler. Example: a cooldown time of 5
            // and impsPerDau 3 send "2".
            mediation.getMediationItHandler().updateUserCoolDownTimeNative(String.valueOf(itImprovement.getItImprovementsCoolDownTime() - impsPerDau));
        }
    }

    /**
     * Starts the ads SDK and MAX, then the features that talk to the game, unless the ads SDK init
     * delay holds: then the init stays pending until AdsSdkInitDelay calls this again.
     */
    public static void initMediation() {
        Log.i("DTC", "mediation log: mediation init");
        // The timestamp is taken only on the first attempt, so a rerun after the delay keeps the
        // original time.
        if (!mediation.mediationInitAttempted) {
            mediation.mediationInitAttemptTimestamp = MediationUtil.getCurrentTimestamp();
        }
        mediation.mediationInitAttempted = true;
        // Pending is recomputed on every call, so the rerun after the delay ends clears it and
        // carries on.
        mediation.mediationInitPending = mediation.getFeatureController().getAdsSdkInitDelay().shouldDelayAdsInit();
        if (mediation.mediationInitPending) return;
        mediation.mediationInitDone = true;
        // mediationInitDone is set just before the provider starts, which is called with false.
        mediation.getDecisionMaker().initProvider(false);
        // The game's JS makes this call, so its bridge is up; the ads SDK's thread starts the
        // features that talk to it after the ad features.
        mediation.getFeatureController().initBridgeDependentFeatures();
    }

    public static void shouldShowFlutterBanner(boolean shouldShowFlutterBanner) {
        mediation.getMediationBannerHandler().setShouldShowFlutterBanner(shouldShowFlutterBanner);
    }

    /*
     * Builds the base params for a dart call: route, action and isTablet, plus the ad unit
     * when one is passed. Errors are logged instead of thrown.
     */
    public JSONObject getBaseParamsForDartCall(String method, AdUnit au) {
        JSONObject jo = new JSONObject();

        try {
            jo.put("route", "mediation");
            jo.put("action", method);
            jo.put("isTablet", PSUtil.isTablet());

            if (au != null) {
                // The ad unit is nested as its own JSON object under "adUnit".
                jo.put("adUnit", au.getJSONObject());
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return jo;
    }

    public static void updateRvUsersPerDauPopupShownDayNum(){
        // Same Dart message shape as updateLastPurchaseTimestamp; only the action differs.
        FlutterBridge.sendDataToFlutterModule(getMediationInstance().getBaseParamsForDartCall("updateRvUsersPerDauPopupShownDayNum",
                null).toString(), false);
    }

    public static String getAnyRVPlacementAvailableCpm(String colonSeparatedPlacementNames){
        // MaxAds adds the RV caching unit names to the caller's list before the search.
        colonSeparatedPlacementNames = MaxAds.getInstance().appendRvCachingAdUnitNames(colonSeparatedPlacementNames);


        String[] placementNames = colonSeparatedPlacementNames.split(":");

        double cpm = 0.0d;
        for (String placement : placementNames) {
            AdUnit au = Mediation.getMediationInstance().getAdUnitForPlacementName(placement);
            // Units that are unknown or have a cpm of 0 are skipped.
            if (au != null && au.getCpm() != 0.0d) {
                // Example: for "A:B" with cpm 1.5 and 2.0, caching off returns "1.5", the first
                // nonzero value, and caching on returns "2.0", the highest. With none found, the
                // result is "0.0".
                if(!Mediation.mediation.getMediationRvHandler().isRvCachingEnabledForUser()) {
                    return au.getCpm() + "";
                }
                cpm = Double.max(cpm, au.getCpm());
            }
        }
        return  cpm + "";
    }

    public boolean handleDartCall(MethodCall call) {
        // Actions that return nothing leave success true; only a null action returns false, before
        // any work is done.
        boolean success = true;
        // The action name comes from the "a" argument of the method call.
        String action = call.argument("a");
        if(action == null){
            return false;
        }

        Log.i("DTC", "mediation log: handleDartCall " + action);
        // Actions not handled here are passed on to the mediation provider.
        switch (action)
        {
            case "initMediationSdkDefault":
                initMediationSdkDefault();
                break;
            case "setUid":
                setUid(call.argument("uid"));
                break;
            case "updateMediationConsentStatus":
                // Both values arrive as strings, and this branch reports true once the call
                // returns.
                success = updateCurrentConsentStatusFromDart(call.argument("optedOut"), call.argument("optReason"));
                break;
            case "grantAllConsents":
                grantConsents();
                break;
            case "revokeAllConsents":
                revokeConsents();
                break;
            case "isPlacementAvailable":
                success = isPlacementAvailableNative(call.argument("placementName"));
                break;
            case "isAnyITPlacementAvailable":
                success = isAnyITPlacementAvailableNative(call.argument("colonSeparatedPlacementNames"));
                break;
            case "isAnyRVPlacementAvailable":
                success = isAnyRVPlacementAvailableNative(call.argument("colonSeparatedPlacementNames"));
                break;
            case "showPlacement":
                success = showPlacementNative(call.argument("placementName"), call.argument("screen"), call.argument("puzzleInfo"));
                break;
            case "hidePlacement":
                success = hidePlacementNative(call.argument("placementName"), call.argument("screen"), call.argument("puzzleInfo"));
                break;
            case "showMediationDebugger":
                showMediationDebugger();
                break;
            case "showOrHideFlutterBanner":
                // The argument is cast to String, so Dart must send showBanner as text.
                success = getMediationBannerHandler().showOrHideFlutterBanner((String) call.argument("showBanner"));
                break;
            case "configLoaded":
                mediationDartConfigLoaded();
                break;
            case "unitsComputed":
                // Ad units, tracking and offerwall config all come from this one call, and only
                // the first such call counts.
                mediationDartUnitsComputed(call);
                break;
            case "sessionData":
                updateSessionDataReceivedFromDart(call);
                break;
            case "loadAdForPlacement":
                loadAdForPlacementNative(call.argument("placementName"));
                break;
            case "loadAdForPlacements":
                loadAdForPlacementsNative(call.argument("colonSeparatedPlacementNames"));
                break;
            case "sendITAvailableTracking":
                sendITAvailableTrackingNative(call.argument("placementName"), call.argument("puzzleType"),
                        call.argument("userInCooldown"), call.argument("puzzleClearTime"));
                break;
            case "sendITGameViewRequestTracking":
                sendITGameViewRequestTrackingNative(call.argument("placementName"), call.argument("puzzleType"));
                break;
            case "retryAdLoadForPlacementType":
                // The two type arguments are unboxed into ints, so both must be sent as integers.
                success = loadMediationAdTypeNative(call.argument("mediationPlacementType"), call.argument("psPlacementType"));
                break;
            case "onPuzzleClearSendData":
                onPuzzleClearSendData(call.argument("puzzleType"), call.argument("puzzleClearTime"));
                break;
            case "crashTracking":
                MonitorAdUnit.enableCrashTracking();
                break;
            case "updateUserCoolDownTime":
                updateUserCoolDownTimeNative(call.argument("userCoolDownTime"));
                break;
            case "showAnyITPlacementAvailable":
                success = showAnyITPlacementAvailableNative(call.argument("placementNames"), call.argument("screen"), call.argument("puzzleInfo"));
                break;
            case "showAnyRVPlacementAvailable":
                success = showAnyRVPlacementAvailableNative(call.argument("placementNames"), call.argument("screen"), call.argument("puzzleInfo"));
                break;
            case "viewFailRetry":
                getFeatureController().getViewFailRetry().setViewFailRetryParameters(call);
                break;
            case "rvAfterReward":
                setRVAfterRewardParameters();
                break;
            case "memoryTracking":
                setMemoryTrackingFeatures(call);
                break;
            case "rvCaching":
                getMediationRvHandler().setRvCachingParameters(call);
                break;
            case "itCaching":
                getMediationItHandler().setItCachingParameters(call);
                break;
            case "rvButtonFill":
                setRVButtonFillParameters();
                break;
            case "rvUsersPerDau":
                setRVUsersPerDauParameters();
                break;
            case "rvCoolDownPayers":
                AdsGameSpecific.setRvCoolDownPayersParams(call.argument("rvCoolDownPayers"));
                break;
            case "itImpsDauImprovement":
                getFeatureController().getItImprovement().setItImprovementParameters(call);
                break;
            case "loadHistoricCpmData":
                getFeatureController().getHistoricDataNative().loadHistoricCpmData(call);
                break;
            case "setLimitedAdTypesInitData":
                getFeatureController().getLimitedAdTypesInit().setLimitedAdTypesInitData(call);
                break;
            default:
                // Anything not matched goes to DecisionMaker, and its result becomes the return
                // value.
                success = getDecisionMaker().handleDartCall(call);
        }

        return success;
    }

    private void setRVButtonFillParameters() {
        // The Dart rvButtonFill action only switches the feature on; nothing here turns it off.
        mediation.setRVButtonFillEnabledForUser(true);
    }

    private void setRVUsersPerDauParameters() {

        AdsGameSpecific.sendRvUsersPerDauStatusToGame();
    }

    private void setMemoryTrackingFeatures(MethodCall call) {
        // A non-numeric or missing undersampling rate throws out of handleDartCall before the view
        // switch is set.
        mediation.setMemoryTrackingUnderSamplingRate(Integer.parseInt(call.argument("undersamplingRate")));
        // The view switch is on only for the exact string "1".
        mediation.setMemoryTrackingViewSwitch(Objects.equals(call.argument("viewSwitch"), "1"));
    }

    private void setRVAfterRewardParameters() {
        AdsGameSpecific.sendRvAfterRewardStatusToGame();
    }

    public static boolean showAnyRVPlacementAvailableNative(String colonSeparatedPlacementNames, String screen, String puzzleInfo) {
        // The caller's list is kept; the rewarded handler picks and orders the units to show.
        mediation.setRvColonSeparatedPlacementNames(colonSeparatedPlacementNames);
        return showAnyAdAvailableNative(3, screen, puzzleInfo);
    }

    public static boolean showAnyITPlacementAvailableNative(String colonSeparatedPlacementNames, String screen, String puzzleInfo) {
        // The interstitial list is stored for the interstitial handler, then the ad is shown
        // through type 1.
        mediation.setItColonSeparatedPlacementNames(colonSeparatedPlacementNames);
        return showAnyAdAvailableNative(1, screen, puzzleInfo);
    }

    public static boolean setFlagsForAppOpenAds(final String finalBackFillFlag, final String finalItFlag, final String finalRvMultiplierValue) {
        // The three flags are passed as strings to the app-open handler, and its result is
        // returned.
        return mediation.getMediationAoHandler().setFlagsForAppOpenAds(finalBackFillFlag, finalItFlag, finalRvMultiplierValue);
    }

    public static boolean showAnyAppOpenPlacementAvailableNative(String screen, String puzzleInfo) {
        // The type-4 route, with the screen and puzzle info stored first.
        return showAnyAdAvailableNative(4, screen, puzzleInfo);
    }

    public static void onPuzzleClearSendData(String puzzleType, String puzzleClearTime) {
        // Sent to Dart with the mediation type and the cleared puzzle's type and time.
        JSONObject args = mediation.getBaseParamsForDartCall("onPuzzleClear", null);

        try {
            args.put("mediationType", AdsGameSpecific.getAdMediationType());
            args.put("puzzleClearedType", puzzleType);
            args.put("puzzleClearTime", puzzleClearTime);
        } catch (Exception e) {
            Analytics.logException(e);
        }

        FlutterBridge.sendDataToFlutterModule(args.toString(), false);
    }

    public static void updateSessionInfo(String maxVariantsStr, int ironSourceVariant, boolean isFirstSession, int calendarDateDayNum, String userHashParams) {

        Log.i("DTC", "mediation log: updateSessionInfo - max " + maxVariantsStr + " ironsource - " + ironSourceVariant +
                " isFirstSession - " + isFirstSession + " calendarDay - " + calendarDateDayNum + " userHashParams - " + userHashParams);

        // The first-session flag is stored here and in the ads SDK before the JSON is built, so it
        // holds even when building fails.
        mediation.firstSessionOfDay = isFirstSession;
        mediation.getFeatureController().getAdsSdk().setFirstSessionOfTheDay(isFirstSession);

        JSONObject args = mediation.getBaseParamsForDartCall("updateSessionInfo", null);

        try {
            args.put("mediationType", AdsGameSpecific.getAdMediationType());
            // maxVariantsStr must be JSON object text. If parsing fails, the keys after this one
            // are skipped, but the message below is still sent.
            args.put("maxVariants", new JSONObject(maxVariantsStr));
            args.put("ironsourceVariant", ironSourceVariant);
            args.put("isFirstSession", isFirstSession);
            args.put("calendarDay", calendarDateDayNum);
            args.put("buildNum", GameSpecific.getBuildNum());

            String sId = AdsGameSpecific.getUserSyncId();
            String tId = mediation.gameSpecificAdmonCallback.getTrackingId();
            // Only the exact string "1" counts as a payer.
            boolean isPayer = Objects.equals(mediation.gameSpecificAdmonCallback.getIsPayer(), "1");
            args.put("syncId", sId);
            args.put("trackingId", tId);
            args.put("isPayer", isPayer);

            args.put("osVersion", DeviceInfo.getAndroidVersion());
            args.put("availableMemory", DeviceInfo.getAvailableMemory(mediation.getMActivity()));
            args.put("isTablet", DeviceInfo.isTablet(mediation.getMActivity()));

            args.put("userHashParams", userHashParams);
            args.put("lastPurchaseTime", mediation.gameSpecificAdmonCallback.getLastPurchaseTime());
            args.put("country", mediation.gameSpecificAdmonCallback.getCountry());

            // DecisionMaker, the audio ad controller and the offerwall each take the args and
            // return the object to carry on with, in that order.
            args = mediation.getDecisionMaker().getSessionData(args);

            // Audio ad session data
            args = AudioAdController.getAudioAdControllerInstance().getSessionData(args);

            // Offerwall session data
            args = Offerwall.getInstance().getSessionData(args);

        } catch (Exception e) {
            Log.i("DTC", "mediation log: updateSessionInfo - exception occurred " + e.getMessage());
            Analytics.logException(e);
        }

        // Sent even after an exception, with whatever was put before it.
        FlutterBridge.sendDataToFlutterModule(args.toString(), false);
    }

    public static void updateUserCoolDownTimeNative(String userCoolDownTimeString) {
        mediation.getMediationItHandler().updateUserCoolDownTimeNative(userCoolDownTimeString);
    }

    public boolean getShouldAdjustTrackRevenue() {
        return shouldAdjustTrackRevenue;
    }

    public void setShouldAdjustTrackRevenue(boolean shouldAdjustTrackRevenue) {
        this.shouldAdjustTrackRevenue = shouldAdjustTrackRevenue;
    }

    public String getUid() {
        // The cached uid is returned when present; otherwise it is fetched from User, with the
        // activity set as context first if none is set.
        String uid = mediation._getUid();
        if (uid == null) {
            // Getting the User details
            try {
                if (!User.isContextSet())
                    User.setContext(mediation.getMActivity());

                User u = User.get();
                // The fetched sync id is cached, so later calls skip User.
                mediation.setUid(u.getSyncId());
                return mediation._getUid();
            } catch (Exception e) {
                Log.e("DTC", "mediation log: sync id: exception fetching from native " + e.getMessage());
                // On any failure the empty string is returned and nothing is cached.
                return "";
            }
        } else {
            return uid;
        }
    }

    //<editor-fold desc="Consents and init Related">
    /* ****************************** Consents and init related methods  *****************************/

    private boolean updateCurrentConsentStatusFromDart(String optedOut, String optReason) {
        Log.d("DTC", "mediation log: consent: got call from dart to native: " + optedOut + ":" + optReason);
        // Only the exact string "true" counts as opted out; any other value grants consent, and a
        // null value throws.
        boolean optedOutBool = optedOut.equals("true");

        // As with grantConsents, the ad SDKs get the consent only once the init delay is over.
        applyConsent(!optedOutBool, true);

        // The game receives the opt-out and its reason whether or not the delay held the consent
        // back, and the call reports true.
        GameSpecific.updateUserChosenConsentStatusToGame(optedOutBool, optReason);
        return true;
    }

    private void updateSessionDataReceivedFromDart(MethodCall call) {
        // The received flag is set before DecisionMaker reads the session data.
        mediation.setIsSessionDataReceived(true);
        getDecisionMaker().updateSessionDataReceivedFromDart(call);
    }

    /**
     * While the ads SDK init delay holds, the game is not told yet; AdsSdkInitDelay calls this
     * again when the delay ends.
     */
    public void mediationDartConfigLoaded() {
        Log.i("DTC", "mediation log: mediationDartConfigLoaded");
        // Attempted is set on every call and pending is recomputed, so the rerun when the delay
        // ends clears pending.
        dartConfigLoadedAttempted = true;
        dartConfigLoadedPending = getFeatureController().getAdsSdkInitDelay().shouldDelayAdsInit();
        if (dartConfigLoadedPending) return;
        AdsGameSpecific.mediationDartConfigLoaded();
    }

    private void mediationDartUnitsComputed(MethodCall call) {
        // Shares the once-only flag with initMediationSdkDefault; a second call, or one after the
        // default path, does nothing.
        if (mediation.isDartUnitsComputed()) return;

        updateAdUnits(call.argument("adUnits"));

        // The flag is set after the units are updated and before checkAndInitAdUnits runs.
        mediation.setDartUnitsComputed(true);

        Track.trackCounter("ad_tracking", "adUnits_computed", "from_dart", "" + AdsGameSpecific.getGamePrivacyPolicyStatus(),
                "" + MaxAds.getInstance().getConsentStatus(), "", "", "", "");

        getDecisionMaker().checkAndInitAdUnits();

        // The offerwall config arrives in the same call and is applied after checkAndInitAdUnits.
        Offerwall.getInstance().updateOfferwallConfig(call.argument("offerwallConfig"));
    }

    private void updateAdUnits(String adUnits) {
        getDecisionMaker().updateAdUnits(adUnits);
    }
    //</editor-fold>

    /* ********************************************* General Methods ************************************/
    // The game reads the banner, interstitial and video surfacing values from this JSON.
    public void updateAdSurfacingValues(String adSurfacingJson) {
        // The game receives the JSON unchanged through its "mediationObj" target.
        gameSpecificAdmonCallback.makeGameCall("mediationObj", "updateAdSurfacingValues", adSurfacingJson);
    }

    // Asks the game for its ad-break screen, shown for the delay before a rewarded screen-transition ad.
    public void showAdBreakScreen(int delaySeconds, int rewardValue, String adType) {
        // Delay, reward and ad type go to the game as one JSON string; a put failure is logged and
        // the rest is still sent.
        JSONObject data = new JSONObject();
        try {
            data.put("delay", delaySeconds);
            data.put("reward", rewardValue);
            data.put("adType", adType);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        gameSpecificAdmonCallback.makeGameCall("mediationObj", "showAdBreakScreen", data.toString());
    }

    public boolean isGameOnFlutterActivity() {
        // True while the game is moving to the Flutter activity, as FlutterBaseActivity reports.
        return FlutterBaseActivity.getIsMovingToFlutter();
    }

    // Seconds since the last close of the placement type (1, 3, 4, 5 or 7); 0 for any other type.
    public long getTimeSinceLastClose(int adType) {
        // Type 2, banners, has no close time and falls through to 0.
        switch (adType) {
            case 1:
                return getMediationItHandler().getTimeSinceLastIT();
            case 3:
                return getMediationRvHandler().getTimeSinceLastRv();
            case 4:
                return getMediationAoHandler().getTimeSinceLastAo();
            case 5:
                return getMediationMidPuzzleHandler().getTimeSinceLastMp();
            case 7:
                return getMediationStaHandler().getTimeSinceLastSta();
        }
        return 0;
    }

    private void updateAdUnitAfterImpression(int adType, AdUnit adUnit) {
        AdsGameSpecific.afterImpression(adUnit);
    }

}
