package in.mellavo.admon.src.controller;

import android.app.Activity;
import android.util.Log;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.admon.src.audio.AudioAdController;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.admon.src.model.DeviceInfo;
import in.mellavo.admon.src.model.MediationInstanceHandler;
import in.mellavo.admon.src.model.MonitorAdUnit;
import in.mellavo.admon.src.offerwall.Offerwall;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.flutter.FlutterViewActivity;

import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Facade over MediationInstanceHandler.mediationProvider. Most methods act on the shared static
 * instance rather than on this, so state set through any reference ends up on that one object.
 */
public class Mediation extends Mediator {

    /**
     * The single shared instance. Static methods and the retry paths read and write their state
     * here.
     */
    public static Mediation mediation = new Mediation();

    public GameSpecificAdmonCallback gameSpecificAdmonCallback;

    /* Getter and setters */
    public static Mediation getMediationInstance() {
        return mediation;
    }

    public AdUnit getAdUnitForPlacementName(String PlacementName){
        return MediationInstanceHandler.mediationProvider.getAdUnitForPlacementName(PlacementName);
    }

    private AdUnit getAdUnitForAdUnitId(String mAdUnitId) {
        return MediationInstanceHandler.mediationProvider.getAdUnitForAdUnitId(mAdUnitId);
    }

    /**
     * Used by the IT-available tracking. False while the current-impression flag is off; otherwise
     * true only when impsDau is strictly above the cooldown value. Example: with cooldown 5,
     * impsDau 5 gives false and 6 gives true.
     */
    private static boolean canShowITForITImpsPerDau(int impsDau) {
            if (!mediation.getItImprovementCurrentImpression()) {
                return false;
            }
            return (impsDau > mediation.getItImprovementsCoolDownTime());
    }

    /**
     * Same threshold as canShowITForITImpsPerDau, but gated by the impression flag instead of the
     * current-impression flag.
     */
    public static boolean shouldShowITImpsDauImprovement(int impsDau) {
        if (!mediation.getItImprovementImpression()) {
            return false;
        }
        return (impsDau > mediation.getItImprovementsCoolDownTime());
    }

    /* ******************************** Sending Tracking for Admon *****************************/

    public void sendDebugAdTrackingWithAdUnitId(AdUnit adUnit, String trackingValue) {
        MediationInstanceHandler.mediationProvider.sendDebugAdTrackingWithAdUnitId(adUnit, trackingValue);
    }

    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String trackingValue) {
        MediationInstanceHandler.mediationProvider.sendAdTrackingWithAdUnitId(adUnit, trackingValue);
    }

    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String trackingValue, String extraParam,
                                           String extraParamValue) {
        MediationInstanceHandler.mediationProvider.sendAdTrackingWithAdUnitId(adUnit, trackingValue, extraParam, extraParamValue);
    }

    /* ****************************** Consents *****************************************/

    private static void revokeConsents() {
       MediationInstanceHandler.mediationProvider.revokeConsent(false);
    }

    public static void grantConsents() {
        Log.i("DTC", "mediation log: grant consent call mediation");
        MediationInstanceHandler.mediationProvider.grantConsent(false);
    }

    /* ****************************** Flutter Calls Handler and Data sending for methods  *****************************/

    public void updateCurrentConsentStatus(boolean optedOut) {
        // The game is told first; Dart then receives the status as the string "true" or "false",
        // not as a JSON boolean.
        GameSpecific.updateCurrentConsentStatusToGame(optedOut);

        JSONObject args = new JSONObject();
        try {
            args.put("route", "mediation");
            args.put("action", "updateConsentStatus");
            args.put("status", "" + optedOut);
        } catch (Exception e) {
            Analytics.logException(e);
        }

        FlutterBridge.sendDataToFlutterModule(args.toString(), false);
    }

    public void addBannerToFlutterView() {
        MediationInstanceHandler.mediationProvider.addBannerToFlutterView(mediation.getMActivity(true));
    }

    public void showOrHideFlutterScreenBanner(boolean showBanner) {
        MediationInstanceHandler.mediationProvider.showOrHideFlutterBanner(mediation.getMActivity(true), showBanner);
    }

    /* ************************************** Setters ****************************************************/
    public void setActivity(Activity mActivity) {
        mediation.setMActivity(mActivity);
    }

    public void setFlutterActivity(Activity mActivity) {
        mediation.setMFlutterActivity(mActivity);
    }

    public void updateConsentStatus() {

        // Consent follows the game's privacy policy status: accepted grants all consents, anything
        // else revokes them.
        boolean privacyPolicy = AdsGameSpecific.getGamePrivacyPolicyStatus();
        Log.d("DTC", "mediation log: consent: " + "going to call grant/revoke consent: " + privacyPolicy);

        if (privacyPolicy) {
            grantConsents();
        } else {
            revokeConsents();
        }
    }

    public void setGameSpecificCallbacks(GameSpecificAdmonCallback gameSpecificAdmonCallback) {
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
        if(adUnit.getPsAdType() == 2){
            MonitorAdUnit.getMonitorAdUnitObj().setLastAdUnitUsed(adUnit);
            Mediation.mediation.setIsAdAppPause(true, "BANNER");
        }

        AdsGameSpecific.afterClick(adUnit);
    }

    /**
     * A null unit is only counted in debug tracking. It is still forwarded, with isBackFilled
     * false.
     */
    public void updatePlacementLoadStatus(boolean status, AdUnit adUnit) {
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "placement_load_status", "" + status, "ad_unit_null", "", "", "", "");
        }

        // Resets the forced-load flag only for names already in the map, so the map never gains
        // new keys here.
        if (adUnit != null && adUnit.getName() != null && AdsGameSpecific.adLoadForced.containsKey(adUnit.getName())) {
            AdsGameSpecific.adLoadForced.put(adUnit.getName(), false);
        }

        boolean isBackFilled = false;
        // Backfill is only judged for successful loads when RV button fill is on. A failed load is
        // never reported as backfilled.
        if (adUnit != null && status && Mediation.mediation.isRVButtonFillEnabledForUser()) {
            if ((Mediation.mediation.isRvCachingEnabledForUser() &&
                    adUnit.getName().equals(MediationInstanceHandler.mediationProvider.getFirstInterstitialPlacementName())) ||
                    adUnit.getName().equals("RV_BACKFILL")) {
                isBackFilled = true;
            }

            // Type 3 is the same type code that the RV calls in this class pass to the provider.
            if (!isBackFilled && adUnit.getMediationAdType() == 3) {
                isBackFilled = true;
            }
        }

        AdsGameSpecific.updatePlacementLoadStatus(status, adUnit, isBackFilled);
    }

    public static boolean isAnyAppOpenPlacementAvailableNative(String screen) {
        // The screen is stored before the check, so a later app open show and its tracking see it
        // even when nothing is available.
        mediation.setScreen(screen);

        return MediationInstanceHandler.mediationProvider.isAnyPlacementAvailable(mediation.getAppOpenPlacementNames(), 4);
    }

    public static boolean isAnyRVPlacementAvailableNative(String colonSeparatedPlacementNames) {
        // Caching placements are appended first, so a cached unit also counts as an available RV.
        colonSeparatedPlacementNames = MediationInstanceHandler.mediationProvider.appendRvCachingPlacements(colonSeparatedPlacementNames);

        return MediationInstanceHandler.mediationProvider.isAnyPlacementAvailable(colonSeparatedPlacementNames, 3);
    }

    public static boolean isPlacementAvailableNative(String placementName) {
        return MediationInstanceHandler.mediationProvider.isPlacementAvailable(placementName);
    }

    public static boolean showPlacementNative(String placementName, String screen, String puzzleInfo) {
        return MediationInstanceHandler.mediationProvider.showPlacement(placementName, screen, puzzleInfo, 2);
    }

    public static boolean hidePlacementNative(String placementName, String screen, String puzzleInfo) {
        return MediationInstanceHandler.mediationProvider.hidePlacement(placementName, screen, puzzleInfo);
    }

    public static void loadAdForPlacementNative(String placementName) {
        MediationInstanceHandler.mediationProvider.loadAdForPlacement(placementName);
    }

    public static void loadAdForPlacementsNative(String colonSeparatedPlacementNames) {
        MediationInstanceHandler.mediationProvider.loadAdForPlacements(colonSeparatedPlacementNames);
    }

    public static boolean loadMediationAdTypeNative(int mediationAdType, int psAdType) {
        return MediationInstanceHandler.mediationProvider.loadMediationAdType(mediationAdType, psAdType);
    }

    public static void setUidNative(String uid) {
        mediation.setUid(uid);
        MediationInstanceHandler.mediationProvider.setMediationUid(uid);
    }

    public static void setTimeForNextInterstitialNative(String forcedNextRv) {
        MediationInstanceHandler.mediationProvider.setTimeForNextInterstitial(forcedNextRv);
    }

    public static void updateLastPurchaseTimestamp() {
        FlutterBridge.sendDataToFlutterModule(mediation.getBaseParamsForDartCall("updateLastPurchaseTimestamp",
                null).toString(), false);
    }

    private static void sendITGameViewRequestTrackingNative(String colonSeparatedPlacementNames, String puzzleType) {
        // Only the first entry is tracked. It goes through the same ordering as
        // showAnyITPlacementAvailableNative, so the tracked placement is the one a show would try
        // first.
        String[] placementsToTrack = getITPlacementToSurface(MediationInstanceHandler.mediationProvider.appendItCachingPlacements(colonSeparatedPlacementNames));
        // split drops trailing empty entries. A string of only colons gives an empty array, while
        // an empty string still gives one empty name.
        if(placementsToTrack.length == 0) {
            return;
        }

        String selectedPlacement = placementsToTrack[0];
        MediationInstanceHandler.mediationProvider.sendGameViewRequestTracking(selectedPlacement ,
                "interstitial", puzzleType);
    }

    public static boolean isAnyITPlacementAvailableNative(String colonSeparatedPlacementNames) {
        colonSeparatedPlacementNames = MediationInstanceHandler.mediationProvider.appendItCachingPlacements(colonSeparatedPlacementNames);

        return MediationInstanceHandler.mediationProvider.isAnyPlacementAvailable(colonSeparatedPlacementNames, 1);
    }

    /**
     * At most one retry per failure streak. The count goes 0 to 1 on the retry; the next failure
     * reports the view fail with type 3 and resets it to 0. The retry reuses the names, screen and
     * puzzle info saved by the last show call.
     */
    public static void showRewardedVideoRetry() {
        Log.d("DTC", "mediation log: vfr: view fail retry for rewarded video");
        if (mediation.getViewFailRvRetrySwitch() && mediation.getRvRetryCount() <= 0) {
            mediation.setRvRetryCount(mediation.getRvRetryCount() + 1);
            showAnyRVPlacementAvailableNative(mediation.getRvColonSeparatedPlacementNames(), mediation.getScreen(), mediation.getPuzzleInfo());
        } else {
            mediation.updateForAdViewFail(3);
            mediation.setRvRetryCount(0);
        }
    }

    /**
     * Same single-retry rule as the RV path, reporting a view fail with type 1 once the retry is
     * used.
     */
    public static void showInterstitialRetry() {
        Log.d("DTC", "mediation log: vfr: view fail retry for interstitial");
        if(mediation.getViewFailItRetrySwitch() && mediation.getItRetryCount() <= 0) {
            mediation.setItRetryCount(mediation.getItRetryCount() + 1);
            showAnyITPlacementAvailableNative(mediation.getItColonSeparatedPlacementNames(), mediation.getScreen(), mediation.getPuzzleInfo());
        } else {
            mediation.updateForAdViewFail(1);
            mediation.setItRetryCount(0);
        }
    }

    /**
     * Returns the names in list order unless the provider asks for highest CPM first. Then it
     * sorts descending by CPM, with VIDEO_1/VIDEO_2 scaled by the RV multiplier and RV_BACKFILL by
     * the RVB multiplier. Example: an interstitial at 10 and VIDEO_1 at 8 with multiplier 1.5 (12)
     * put VIDEO_1 first.
     */
    private static String[] getITPlacementToSurface(String colonSeparatedPlacementNames) {

        String[] placementsToTrack = colonSeparatedPlacementNames.split(":");
        try {
            if(MediationInstanceHandler.mediationProvider.shouldShowHighestCpmPlacement()) {
                // Arrays.sort on objects is stable, so placements with equal scaled CPM keep their
                // input order. If the comparator throws, the exception is logged and the array
                // comes back with no guaranteed order.
                Arrays.sort(placementsToTrack, (a, b) -> {
                    double cpmA = mediation.getAdUnitForPlacementName(a).getCpm();
                    double cpmB = mediation.getAdUnitForPlacementName(b).getCpm();
                    if(a.equals("VIDEO_1") || a.equals("VIDEO_2")) {
                        cpmA *= mediation.getRvMultiplierValue();
                    }
                    if(b.equals("VIDEO_1") || b.equals("VIDEO_2")) {
                        cpmB *= mediation.getRvMultiplierValue();
                    }
                    if(a.equals("RV_BACKFILL")) {
                        cpmA *= mediation.getRvbMultiplierValue();
                    }
                    if(b.equals("RV_BACKFILL")) {
                        cpmB *= mediation.getRvbMultiplierValue();
                    }
                    return Double.compare(cpmB, cpmA);
                });
            }
        } catch (Exception e) {
            Log.d("DTC", "mediation log: getITPlacementToSurface exception " + e.getMessage());
            Analytics.logException(e);
        }
        return placementsToTrack;
    }

    public boolean getShouldShowFlutterBanner() {
        return MediationInstanceHandler.mediationProvider.getShouldShowFlutterBanner();
    }

    public void mediationOnCreate() {
        MediationInstanceHandler.mediationProvider.onCreate();
    }

    public void mediationOnStart()
    {
        MediationInstanceHandler.mediationProvider.onStart();
    }

    /**
     * Crash bounce tracking is sent before the monitored ad unit is updated for resume, and both
     * happen before the provider's own restart handling.
     */
    public void mediationOnRestart()
    {
        MonitorAdUnit.getMonitorAdUnitObj().sendCrashBounceTracking(false);

        MonitorAdUnit.getMonitorAdUnitObj().updateAdUnitOnMediationResume();

        MediationInstanceHandler.mediationProvider.onRestart();
    }

    public void mediationOnResume() {

        // Back in the app, so the pause is no longer caused by an ad or the game.
        Mediation.mediation.setIsAdAppPause(false, "-1");
        Mediation.mediation.setIsGamePause(false);

        MediationInstanceHandler.mediationProvider.onResume();

        // Re-enable ANR tracking for the current session.
        MonitorAdUnit.setAnrFlagValue(true);

        AudioAdController.getAudioAdControllerInstance().handleActivityState(Mediation.mediation.getMActivity(), true);
    }

    public void mediationOnStop()
    {
        MediationInstanceHandler.mediationProvider.onStop();
    }

    public void mediationOnPause()
    {
        MediationInstanceHandler.mediationProvider.onPause();

        // A pending Flutter activity start means this pause is a switch between app screens, not a
        // minimize.
        boolean isFlutterTryingToStart = FlutterViewActivity.getIsFlutterActivityStartPending();

        // Only a pause with no Flutter start pending and no ad being shown sets the
        // "actual_minimize" flag for app open on resume.
        if(!isFlutterTryingToStart && !Mediation.mediation.getIsAdAppPause()) {
            AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("actual_minimize");
        }

        // An ad-caused pause counts as a game pause even while a Flutter start is pending. A
        // Flutter start alone does not.
        if(!isFlutterTryingToStart || Mediation.mediation.getIsAdAppPause()) {
            // The user is not interacting with the game while it is minimized or an ad is shown.
            Mediation.mediation.setIsGamePause(true);
        }


        // Disable the ANR tracking until the resume call enables it again.
        MonitorAdUnit.setAnrFlagValue(false);

        // The monitor object is saved only with crash tracking on and the session crash flag not
        // set.
        if(MonitorAdUnit.isCrashTrackingEnabled && !MonitorAdUnit.getMonitorAdUnitObj().getIsSessionCrashFlagEnabled())
            MonitorAdUnit.saveMonitorAdUnitObj();

        AudioAdController.getAudioAdControllerInstance().handleActivityState(Mediation.mediation.getMActivity(), false);
    }

    public void lowMemory() {
        Log.d("DTC", "mediation log: onLowMemory - system call");
        MediationInstanceHandler.mediationProvider.handleOnLowMemoryWarning();
    }

    public boolean isPlacementPlaying(int placementType) {
        return MediationInstanceHandler.mediationProvider.isPlacementPlaying(placementType);
    }

    public void mediationOnDestroy()
    {
        MediationInstanceHandler.mediationProvider.onDestroy();
    }

    public void mediationOnBackPressed() {
        MediationInstanceHandler.mediationProvider.onBackPressed();
    }

    public void showMediationDebugger() {
        MediationInstanceHandler.mediationProvider.showMediationDebugger();
    }

    /**
     * One-shot default init, sharing the units-computed guard with mediationDartUnitsComputed.
     * Whichever runs first wins and the other returns early.
     */
    public static void initMediationSdkDefault() {
        if(mediation.isDartUnitsComputed()) return;

        try{
            // Turns off limited ad type init and rebuilds the ad unit maps before the default
            // units are used.
            if(MaxMediationProvider.maxMediationProvider.getLimitedAdTypesInitInstance() != null) {
                MaxMediationProvider.maxMediationProvider.getLimitedAdTypesInitInstance().setLimitedAdTypesInitEnabled(false);
                AdsGameSpecific.initAdUnitMaps(true);
            }
        }catch (Exception e){
            Analytics.logException(e);
        }


        Track.trackCounter("ad_tracking", "adUnits_computed", "default", "" + AdsGameSpecific.getGamePrivacyPolicyStatus(),
                "" + MediationInstanceHandler.mediationProvider.checkIfConsentChecked(), "", "", "", "");

        mediation.setDartUnitsComputed(true);
        // Unlike the Dart path, this default path also marks session data as received.
        mediation.setIsSessionDataReceived(true);

        // Ad units start only after the privacy policy is accepted or consent was already checked.
        // Otherwise they wait for a later consent path.
        if (AdsGameSpecific.getGamePrivacyPolicyStatus() || MediationInstanceHandler.mediationProvider.checkIfConsentChecked()) {
            MediationInstanceHandler.mediationProvider.checkAndInitAdUnits();
        }
    }

    public static void sendITAvailableTrackingNative(String colonSeparatedPlacementNames, String puzzleType, String userInCoolDownInString, String puzzleClearTime) {
        String[] placementsToTrack = getITPlacementToSurface(MediationInstanceHandler.mediationProvider.appendItCachingPlacements(colonSeparatedPlacementNames));
        if(placementsToTrack.length == 0) {
            return;
        }

        String selectedPlacement = placementsToTrack[0];
        // -1 marks a value that did not parse. A literal "-1" from Dart is treated the same way.
        int impsPerDau = -1;

        try{
            impsPerDau = Integer.parseInt(userInCoolDownInString);
        }catch(Exception e) {
            Log.d("DTC", "mediation log: sendITAvailableTrackingNative - exception occurred " + e.getMessage());
        }

        // Overwritten by the check below; the initial value is never used.
        boolean userInCoolDown = true;

        // Condition logic to check if user has to treated in cooldown or not.
        // 1. If impsPerDau value is not correct for a user, then user has to be treated in cooldown.
        // 2. If feature is turned on, then we will check if feature cooldown condition set & user eligibility
        // 3. If feature is turned off, then user doesn't have to be treated in cooldown.
        if(impsPerDau == -1 || (mediation.getIsITImpsPerDauOn() && !canShowITForITImpsPerDau(impsPerDau))) {
            userInCoolDown = true;
        } else {
            userInCoolDown = false;
        }

        MediationInstanceHandler.mediationProvider.sendITAvailableTracking(selectedPlacement, puzzleType, userInCoolDown, puzzleClearTime);

        // Sends the remaining cooldown as cooldown minus impsPerDau. Example: cooldown 5 and
        // impsPerDau 3 send 2. With the current-impression flag off, impsPerDau above the cooldown
        // sends zero or a negative value.
        if(impsPerDau != -1 && userInCoolDown) {
            MediationInstanceHandler.mediationProvider.updateUserCoolDownTime(mediation.getItImprovementsCoolDownTime() - impsPerDau);
        }
    }

    public static void initMediation() {
        Log.i("DTC", "mediation log: mediation init");
        MediationInstanceHandler.mediationProvider.init(false);
    }

    public static void shouldShowFlutterBanner(boolean shouldShowFlutterBanner) {
        MediationInstanceHandler.mediationProvider.setShouldShowFlutterBanner(shouldShowFlutterBanner);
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
                jo.put("adUnit", au.getJSONObject());
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return jo;
    }

    public static void updateRvUsersPerDauPopupShownDayNum(){
        FlutterBridge.sendDataToFlutterModule(getMediationInstance().getBaseParamsForDartCall("updateRvUsersPerDauPopupShownDayNum",
                null).toString(), false);
    }

    /**
     * Without RV caching, returns the first nonzero CPM in list order. With caching, returns the
     * highest. Returns "0.0" when no listed unit has a nonzero CPM.
     */
    public static String getAnyRVPlacementAvailableCpm(String colonSeparatedPlacementNames){
        colonSeparatedPlacementNames = MediationInstanceHandler.mediationProvider.appendRvCachingPlacements(colonSeparatedPlacementNames);


        String[] placementNames = colonSeparatedPlacementNames.split(":");

        double cpm = 0.0d;
        for (String placement : placementNames) {
            AdUnit au = Mediation.getMediationInstance().getAdUnitForPlacementName(placement);
            if (au != null && au.getCpm() != 0.0d) {
                if(!Mediation.mediation.isRvCachingEnabledForUser()) {
                    return au.getCpm() + "";
                }
                cpm = Double.max(cpm, au.getCpm());
            }
        }
        return  cpm + "";
    }

    /**
     * The action is read from the "a" argument, and a missing action returns false. Actions that
     * return nothing report true.
     */
    public boolean handleDartCall(MethodCall call) {
        boolean success = true;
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
                // Goes through setUid rather than setUidNative, which is the path that also calls
                // setMediationUid on the provider.
                setUid(call.argument("uid"));
                break;
            case "updateMediationConsentStatus":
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
                success = showOrHideFlutterBanner(call.argument("showBanner"));
                break;
            case "configLoaded":
                mediationDartConfigLoaded();
                break;
            case "unitsComputed":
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
                // Both arguments are unboxed into int parameters, so they must arrive from Dart as
                // integers.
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
                setViewFailRetryParameters(call);
                break;
            case "rvAfterReward":
                setRVAfterRewardParameters();
                break;
            case "memoryTracking":
                setMemoryTrackingFeatures(call);
                break;
            case "rvCaching":
                setRvCachingParameters(call);
                break;
            case "itCaching":
                setItCachingParameters(call);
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
                setItImprovementParameters(call);
                break;
            default:
                success = MediationInstanceHandler.mediationProvider.handleDartCall(call);
        }

        return success;
    }

    /**
     * The arguments are read as strings. Missing flags become false and a missing minTime becomes
     * 0, but a non-numeric minTime throws out of handleDartCall.
     */
    private void setItImprovementParameters(MethodCall call) {
        boolean isImpsOn = (call.argument("toShowImpression") != null) && Boolean.parseBoolean(call.argument("toShowImpression"));
        boolean isCurrentImpsOn = (call.argument("toShowCurrentImpression") != null) && Boolean.parseBoolean(call.argument("toShowCurrentImpression"));
        int coolDownValue = (call.argument("minTime") != null) ? Integer.parseInt(call.argument("minTime")) : 0;

        // All values are stored before the game is notified, so the game reads the new settings.
        // gameSpecificAdmonCallback must already be set through setGameSpecificCallbacks.
        mediation.setIsItImpsPerDauOn();
        mediation.setItImprovementImpression(isImpsOn);
        mediation.setItImprovementCurrentImpression(isCurrentImpsOn);
        mediation.setItImprovementsCoolDownTime(coolDownValue);

        mediation.gameSpecificAdmonCallback.makeGameCall("mediationObj", "setIsITImpsPerDauFeatureOnForUser", "");
    }

    private void setRVButtonFillParameters() {
        mediation.setRVButtonFillEnabledForUser(true);
    }

    private void setRVUsersPerDauParameters() {

        AdsGameSpecific.sendRvUsersPerDauStatusToGame();
    }

    /**
     * Flags are on only for the exact string "1". Both multipliers are required; a missing or
     * non-numeric one throws after the flags before it were already set.
     */
    private void setItCachingParameters(MethodCall call) {
        mediation.setItCachingEnabledForUser(true);

        mediation.setRvAsItEnabled(Objects.equals(call.argument("rvEnabled"), "1"));
        mediation.setRvbAsItEnabled(Objects.equals(call.argument("rvbEnabled"), "1"));
        mediation.setRvMultiplierValue(Double.parseDouble(call.argument("rvMultiplier")));
        mediation.setRvbMultiplierValue(Double.parseDouble(call.argument("rvbMultiplier")));
        mediation.setInterstitialReloadSwitch(Objects.equals(call.argument("itReloadSwitch"), "1"));


    }

    private void setRvCachingParameters(MethodCall call) {
        mediation.setRvCachingEnabledForUser(true);

        mediation.setRewardedVideoReloadSwitch(call);
    }

    private void setMemoryTrackingFeatures(MethodCall call) {
        // undersamplingRate must be a numeric string, or the call throws.
        mediation.setMemoryTrackingUnderSamplingRate(Integer.parseInt(call.argument("undersamplingRate")));
        mediation.setMemoryTrackingViewSwitch(Objects.equals(call.argument("viewSwitch"), "1"));
    }

    private void setRVAfterRewardParameters() {
        AdsGameSpecific.sendRvAfterRewardStatusToGame();
    }

    private void setViewFailRetryParameters(MethodCall call) {
        mediation.setViewFailItRetrySwitch(Objects.equals(call.argument("itRetrySwitch"), "1"));
        mediation.setViewFailRvRetrySwitch(Objects.equals(call.argument("rvRetrySwitch"), "1"));
    }

    public static boolean showAnyRVPlacementAvailableNative(String colonSeparatedPlacementNames, String screen, String puzzleInfo) {
        // The caller's list is saved before caching placements are appended. A retry passes it
        // back through this method, which appends them again, so they are not doubled.
        mediation.setRvColonSeparatedPlacementNames(colonSeparatedPlacementNames);

        colonSeparatedPlacementNames = MediationInstanceHandler.mediationProvider.appendRvCachingPlacements(colonSeparatedPlacementNames);


        String[] placementNames = colonSeparatedPlacementNames.split(":");
        try {
            // Sorting happens only with RV caching on, and it is descending by raw CPM with no
            // multipliers. Otherwise the caller's order is kept, with appended placements last.
            if (mediation.isRvCachingEnabledForUser()) {
                for (String placement : placementNames) {
                    Log.d("DTC", "mediation log: showAnyPlacementAvailable: " + placement + " -> " + mediation.getAdUnitForPlacementName(placement).getCpm());
                }
                // Highest CPM first
                Arrays.sort(placementNames, (a, b) -> {
                    return Double.compare(mediation.getAdUnitForPlacementName(b).getCpm(), mediation.getAdUnitForPlacementName(a).getCpm());
                });
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }

        Log.d("DTC", "mediation log: showAnyRVPlacementAvailable: " + Arrays.toString(placementNames));

        boolean shown = MediationInstanceHandler.mediationProvider.showAnyPlacementAvailable(placementNames, screen, puzzleInfo, 3);
        if(shown) {
            Log.d("DTC", "mediation log: appOpen setting flag for showing RV: ");
            // Marks the coming activity pause as ad-caused, so mediationOnPause neither sets the
            // minimize flag nor depends on a Flutter start.
            mediation.setIsAdAppPause(true, "REWARDED");
        }

        return shown;
    }

    public static boolean showAnyITPlacementAvailableNative(String colonSeparatedPlacementNames, String screen, String puzzleInfo) {
        // Saved unappended for the same retry reason as the RV path.
        mediation.setItColonSeparatedPlacementNames(colonSeparatedPlacementNames);

        String[] placementsToTrack = getITPlacementToSurface(MediationInstanceHandler.mediationProvider.appendItCachingPlacements(colonSeparatedPlacementNames));
        if(placementsToTrack.length == 0) {
            return false;
        }

        // Entries are joined with no separator. Example: A available and B not gives
        // "A@trueB@false".
        StringBuilder sb = new StringBuilder();
        for(String placement: placementsToTrack) {
            sb.append(placement);
            if(MediationInstanceHandler.mediationProvider.isPlacementAvailable(placement)) {
                sb.append("@true");
            } else {
                sb.append("@false");
            }
        }

        Track.trackCounter("debug", "interstitial", "view_request",
                (MediationInstanceHandler.mediationProvider.shouldShowHighestCpmPlacement() ? "true" : "false"),
                sb.toString(), "", "", "", "");

        Log.d("DTC", "mediation log: showAnyITPlacementAvailable: " + Arrays.toString(placementsToTrack));
        boolean shown = MediationInstanceHandler.mediationProvider.showAnyPlacementAvailable(placementsToTrack, screen, puzzleInfo, 1);
        if(shown) {
            mediation.setIsAdAppPause(true, "INTERSTITIAL");
        }

        return shown;
    }

    /**
     * Flags are on only for "1". The multiplier is parsed only when the backfill flag is "1", and
     * it throws if not numeric. Eligibility is set and app open init runs whatever the flags are,
     * and the method always returns true.
     */
    public static boolean setFlagsForAppOpenAds(final String finalBackFillFlag, final String finalItFlag, final String finalRvMultiplierValue) {

        if(finalItFlag.equals("1") || finalBackFillFlag.equals("1")){
            mediation.setIsItAdUnitsEnabledForAppOpen(true);

            if(finalBackFillFlag.equals("1")){
                mediation.setItAsAppOpenBackFillEnabledForUser(true);
                mediation.setItAsAppOpenMultiplierValue(Double.parseDouble(finalRvMultiplierValue));
            }
        }

        mediation.setAppOpenExpEligible(true);
        MediationInstanceHandler.mediationProvider.checkAndInitAppOpenAds();

        return true;
    }

    public static boolean showAnyAppOpenPlacementAvailableNative(String screen, String puzzleInfo) {
        String[] placementsToTrack = mediation.getAppOpenPlacementNames().split(":");

        Log.d("DTC", "mediation log: appOpenAds: is IT compare available: " + mediation.isItAsAppOpenBackFillEnabledForUser());
        // Names containing "interstitial" in any case, or exactly RV_BACKFILL, are scaled before
        // the descending sort. Example: an interstitial at 6 with multiplier 1.5 (9) beats an app
        // open unit at 8. This sort has no try, so a comparator exception reaches the caller.
        if(mediation.isItAsAppOpenBackFillEnabledForUser()) {
            // Highest CPM first; interstitial and RV_BACKFILL CPMs are scaled by the app open multiplier.
            Arrays.sort(placementsToTrack, (a, b) -> {
                double cpmA = mediation.getAdUnitForPlacementName(a).getCpm();
                double cpmB = mediation.getAdUnitForPlacementName(b).getCpm();

                if(a.toLowerCase().contains("INTERSTITIAL".toLowerCase()) ||
                        a.equals("RV_BACKFILL")) {
                    cpmA = cpmA * mediation.getItAsAppOpenMultiplierValue();
                }

                if(b.toLowerCase().contains("INTERSTITIAL".toLowerCase()) ||
                        b.equals("RV_BACKFILL")) {
                    cpmB = cpmB * mediation.getItAsAppOpenMultiplierValue();
                }

                return Double.compare(cpmB, cpmA);
            });
        }

        boolean shown = MediationInstanceHandler.mediationProvider.showAnyPlacementAvailable(placementsToTrack, screen, puzzleInfo, 4);
        if(shown) {
            mediation.setIsAdAppPause(true, "APP_OPEN");
        }

        return shown;
    }

    public static void onPuzzleClearSendData(String puzzleType, String puzzleClearTime) {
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

    /**
     * maxVariantsStr must be JSON object text. Any exception stops adding keys, but args is still
     * sent with whatever was already put. gameSpecificAdmonCallback must be set before this runs.
     */
    public static void updateSessionInfo(String maxVariantsStr, int ironSourceVariant, boolean isFirstSession, int calendarDateDayNum, String userHashParams) {

        Log.i("DTC", "mediation log: updateSessionInfo - max " + maxVariantsStr + " ironsource - " + ironSourceVariant +
                " isFirstSession - " + isFirstSession + " calendarDay - " + calendarDateDayNum + " userHashParams - " + userHashParams);

        JSONObject args = mediation.getBaseParamsForDartCall("updateSessionInfo", null);

        try {
            args.put("mediationType", AdsGameSpecific.getAdMediationType());
            args.put("maxVariants", new JSONObject(maxVariantsStr));
            args.put("ironsourceVariant", ironSourceVariant);
            args.put("isFirstSession", isFirstSession);
            args.put("calendarDay", calendarDateDayNum);
            args.put("buildNum", GameSpecific.getBuildNum());

            String sId = AdsGameSpecific.getUserSyncId();
            String tId = mediation.gameSpecificAdmonCallback.getTrackingId();
            boolean isPayer = mediation.gameSpecificAdmonCallback.getIsPayer();
            args.put("syncId", sId);
            args.put("trackingId", tId);
            args.put("isPayer", isPayer);

            args.put("osVersion", DeviceInfo.getAndroidVersion());
            args.put("availableMemory", DeviceInfo.getAvailableMemory(mediation.getMActivity()));
            args.put("isTablet", DeviceInfo.isTablet(mediation.getMActivity()));

            args.put("userHashParams", userHashParams);
            args.put("lastPurchaseTime", mediation.gameSpecificAdmonCallback.getLastPurchaseTime());
            args.put("country", mediation.gameSpecificAdmonCallback.getCountry());

            // Provider, audio and offerwall each receive args and may return a replaced object, so
            // the result must be reassigned in this order.
            args = MediationInstanceHandler.mediationProvider.getSessionData(args);

            // Audio ad session data
            args = AudioAdController.getAudioAdControllerInstance().getSessionData(args);

            // Offerwall session data
            args = Offerwall.getInstance().getSessionData(args);

        } catch (Exception e) {
            Log.i("DTC", "mediation log: updateSessionInfo - exception occurred " + e.getMessage());
            Analytics.logException(e);
        }

        FlutterBridge.sendDataToFlutterModule(args.toString(), false);
    }

    public static void updateUserCoolDownTimeNative(String userCoolDownTimeString) {
        // A missing or unparsable value sends a cooldown of 0.
        int userCoolDownTime = 0;
        try {
            userCoolDownTime = Integer.parseInt(userCoolDownTimeString);
        } catch (Exception e) {
            Log.i("DTC", "mediation log: updateUserCoolDownTimeNative - exception occurred " + e.getMessage());
        }
        MediationInstanceHandler.mediationProvider.updateUserCoolDownTime(userCoolDownTime);
    }

    public boolean getShouldAdjustTrackRevenue() {
        return MediationInstanceHandler.mediationProvider.getShouldAdjustTrackRevenue();
    }

    public void setShouldAdjustTrackRevenue(boolean shouldAdjustTrackRevenue) {
        MediationInstanceHandler.mediationProvider.setShouldAdjustTrackRevenue(shouldAdjustTrackRevenue);
    }

    /**
     * The uid is cached after the first fetch from the user's sync id. On an exception, "" is
     * returned without caching, so the next call tries again.
     */
    public String getUid() {
        String uid = mediation._getUid();
        if (uid == null) {
            // Getting the User details
            try {
                if (!User.isContextSet())
                    User.setContext(mediation.getMActivity());

                User u = User.get();
                mediation.setUid(u.getSyncId());
                return mediation._getUid();
            } catch (Exception e) {
                Log.e("DTC", "mediation log: sync id: exception fetching from native " + e.getMessage());
                return "";
            }
        } else {
            return uid;
        }
    }

    //<editor-fold desc="Consents and init Related">
    /* ****************************** Consents and init related methods  *****************************/

    private boolean showOrHideFlutterBanner(String showOrHide) {
        // Only the exact string "true" shows the banner; any other value hides it.
        FlutterViewActivity.showOrHideBanner(showOrHide.equals("true"));
        return true;
    }

    private boolean updateCurrentConsentStatusFromDart(String optedOut, String optReason) {
        Log.d("DTC", "mediation log: consent: got call from dart to native: " + optedOut + ":" + optReason);
        // Only the exact string "true" counts as opted out. These consent calls pass true, while
        // grantConsents and revokeConsents pass false.
        boolean optedOutBool = optedOut.equals("true");

        if (optedOutBool) {
            MediationInstanceHandler.mediationProvider.revokeConsent(true);

        } else {
            MediationInstanceHandler.mediationProvider.grantConsent(true);
        }

        GameSpecific.updateUserChosenConsentStatusToGame(optedOutBool, optReason);
        return true;
    }

    private void updateSessionDataReceivedFromDart(MethodCall call) {
        mediation.setIsSessionDataReceived(true);
        MediationInstanceHandler.mediationProvider.updateSessionDataReceivedFromDart(call);
    }

    private void mediationDartConfigLoaded() {
        Log.i("DTC", "mediation log: mediationDartConfigLoaded");
        AdsGameSpecific.mediationDartConfigLoaded();
    }

    private void mediationDartUnitsComputed(MethodCall call) {
        // One-shot, guarded together with initMediationSdkDefault. Because of the early return,
        // the offerwall config is only applied on the first computation.
        if (mediation.isDartUnitsComputed()) return;

        updateAdUnits(call.argument("adUnits"));

        mediation.setDartUnitsComputed(true);

        Track.trackCounter("ad_tracking", "adUnits_computed", "from_dart", "" + AdsGameSpecific.getGamePrivacyPolicyStatus(),
                "" + MediationInstanceHandler.mediationProvider.checkIfConsentChecked(), "", "", "", "");

        // The same consent gate as the default init path decides whether ad units start now.
        if (AdsGameSpecific.getGamePrivacyPolicyStatus() || MediationInstanceHandler.mediationProvider.checkIfConsentChecked()) {
            MediationInstanceHandler.mediationProvider.checkAndInitAdUnits();
        }

        Offerwall.getInstance().updateOfferwallConfig(call.argument("offerwallConfig"));
    }

    private void updateAdUnits(String adUnits) {
        MediationInstanceHandler.mediationProvider.updateAdUnits(adUnits);
    }
    //</editor-fold>

    /* ********************************************* General Methods ************************************/
    private void updateAdUnitAfterImpression(int adType, AdUnit adUnit) {
        AdsGameSpecific.afterImpression(adUnit);
    }

}
