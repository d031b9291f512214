/*
 * Routes audio ads between two networks from Flutter method calls, using settings Dart pushes in
 * first. handleDartCall dispatches by method name: a status call parses the sdk switches, volume
 * limit, CPM multiplier and destroy count and turns mediation on, a CPM call sets the historic
 * average, and show and availability calls then weigh device volume and CPM against those values.
 * Screen name and puzzle number stored by a show call tag every later tracking event. A single
 * eagerly created instance serves the static handlers, and the switch field gating most methods is
 * static.
 */
package in.mellavo.admon.src.audio;

import android.app.Activity;
import android.util.Log;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.audio.evtaVio.EvtaVioMediation;
import in.mellavo.admon.src.audio.oblatec.OblatecMediation;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.DeviceInfo;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Picks between EvtaVio and Oblatec audio ads using device volume and CPM, driven by method calls
 * from Dart. When the static _customAudioAdSwitch is off, most entry points do nothing; consent
 * and activity-state handling still run.
 */
public class AudioAdController {
    /**
     * Created at class load; the static Dart handlers read this field directly instead of going
     * through the getter.
     */
    private static AudioAdController audioAdController = new AudioAdController();
    /**
     * Set only from the Dart historicCPMAverage call and scaled by _cpmMultiplier to form the
     * threshold EvtaVio's CPM must beat in showAd.
     */
    private double _historicCPMAverage = 0.0d;
    private double _cpmMultiplier;
    /**
     * _soundCheckLimit is the volume percentage that must be exceeded before EvtaVio is
     * considered; _destroyCount is only stored here and read back through its getter.
     */
    private int _destroyCount, _soundCheckLimit;
    private boolean _isAudioMediationOn = false;
    /**
     * Stays null until a status call carries at least three '_'-separated values; while null,
     * eligibility updates take the Oblatec-only branch.
     */
    private HashMap<String, String> _sdkInitSwitch;
    /**
     * Starts empty, which matches no case in forceCloseAd and routes activity-state changes to
     * Oblatec.
     */
    private String _placementNamePlaying = "";
    private boolean _isEligible = false;
    private int uiVariant = 0;
    private String _screenName = "";
    private int _puzzleNum = 0;

    public static final String OBLATEC_MEDIATION = "oblatec";
    public static final String EVTAVIO_MEDIATION = "evtavio";
    public static final String INMOBI_MEDIATION = "inmobi";
    /**
     * Static, so one call to setCustomInitAudioAdsUserEligibility affects the shared instance and
     * every static handler.
     */
    private static boolean _customAudioAdSwitch = true;

    private final EvtaVioMediation evtaVioMediation = new EvtaVioMediation(this);
    private final OblatecMediation oblatecMediation = new OblatecMediation(this);

    /**
     * The null branch is reached only if the eagerly created field was cleared, since it is set at
     * class load.
     */
    public static AudioAdController getAudioAdControllerInstance() {
        if(audioAdController == null) audioAdController = new AudioAdController();
        return audioAdController;
    }

    /**
     * Closes the ad on whichever network was last recorded as playing; the InMobi case does
     * nothing.
     */
    private void forceCloseAd() {
        if(!_customAudioAdSwitch) return;
        switch (_placementNamePlaying) {
            case OBLATEC_MEDIATION:
                oblatecMediation.forceCloseAd();
                break;
            case EVTAVIO_MEDIATION:
                evtaVioMediation.forceCloseAd(Mediation.mediation.getMActivity());
                break;
            case INMOBI_MEDIATION:
                break;
            default:
                Log.d("DTC", "mediation log: audioAds: forceCloseAd: no case match found: " + _placementNamePlaying);
                break;
        }
    }

    /**
     * EvtaVio is considered only when mediation is on and the volume is strictly above
     * _soundCheckLimit. Otherwise, and after any exception, only Oblatec's availability counts.
     */
    private boolean isAdAvailable() {
        if(!_customAudioAdSwitch) return false;
        try {
            if(_isAudioMediationOn) {
                Activity activity = Mediation.mediation.getMActivity();
                int deviceVolumePercentage = DeviceInfo.getDeviceVolumePercentage(activity);
                Log.d("DTC", "mediation log: audioAds: isAdAvailable device volume comparison: " + deviceVolumePercentage + " " + _soundCheckLimit);
                // The comparison is strict, so with a limit of 30 a volume of exactly 30 falls to
                // the Oblatec-only check.
                if (deviceVolumePercentage > _soundCheckLimit) {
                    return evtaVioMediation.isAdAvailable() || oblatecMediation.isAdAvailable();
                } else {
                    return oblatecMediation.isAdAvailable();
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        // Reached when mediation is off or when reading the activity or volume throws.
        return oblatecMediation.isAdAvailable();
    }

    /**
     * Falls through to an unconditional Oblatec show when mediation is off, when the volume is at or
     * below the limit, or when an exception is thrown.
     */
    private void showAd() {
        if(!_customAudioAdSwitch) return;
        try {
            if(_isAudioMediationOn) {
                Activity activity = Mediation.mediation.getMActivity();
                int deviceVolumePercentage = DeviceInfo.getDeviceVolumePercentage(activity);
                try {
                    // Tracking has its own try so a failure while building the event does not stop
                    // the show logic below; the fields carry both availabilities, the volume, and
                    // the scaled threshold paired with EvtaVio's CPM.
                    Track.trackCounter("ad_tracking_audio", "audio", "show_audio_cpm",
                            evtaVioMediation.isAdAvailable() + "@" + oblatecMediation.isAdAvailable(), deviceVolumePercentage + "", "oblatec@audio_mob",
                            _historicCPMAverage*_cpmMultiplier + "@" + evtaVioMediation.getAvailableCPM(), "", "");
                } catch (Exception e) {
                    Analytics.logException(e);
                }
                if (deviceVolumePercentage > _soundCheckLimit) {
                    double evtavioCpm = evtaVioMediation.getAvailableCPM();
                    Log.d("DTC", "mediation log: audioAds: showAd cpm comparison: " + evtavioCpm + " " + _historicCPMAverage + " " + _cpmMultiplier);
                    // EvtaVio is preferred only if its CPM beats the scaled historic average. For
                    // example, average 2.0 with multiplier 1.5 gives a threshold of 3.0, so an
                    // EvtaVio CPM of 3.2 goes first and 3.0 does not. Either network is the
                    // fallback for the other.
                    if (evtavioCpm > _historicCPMAverage * _cpmMultiplier) {
                        if(evtaVioMediation.isAdAvailable()) {
                            evtaVioMediation.showAd(activity);
                        } else if (oblatecMediation.isAdAvailable()) {
                            oblatecMediation.showAd();
                        }
                    } else {
                        if (oblatecMediation.isAdAvailable()) {
                            oblatecMediation.showAd();
                        } else if(evtaVioMediation.isAdAvailable()) {
                            evtaVioMediation.showAd(activity);
                        }
                    }
                    // Returning here skips the Oblatec-only show below, even if neither network had
                    // an ad.
                    return;
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        oblatecMediation.showAd();
    }

    private void updateAdsEligibility(boolean isEligible, int uiVariant){
        if(!_customAudioAdSwitch) return;
        // Only a switch value of exactly "1" triggers its network; EvtaVio gets an SDK
        // initialisation rather than the eligibility and UI variant, which only Oblatec receives.
        if(_isAudioMediationOn && _sdkInitSwitch != null) {
            if(_sdkInitSwitch.containsKey(OBLATEC_MEDIATION) && Objects.equals(_sdkInitSwitch.get(OBLATEC_MEDIATION), "1")) {
                oblatecMediation.updateOblatecAdsEligibility(isEligible, uiVariant);
            }
            if(_sdkInitSwitch.containsKey(EVTAVIO_MEDIATION) && Objects.equals(_sdkInitSwitch.get(EVTAVIO_MEDIATION), "1")) {
                Activity activity = Mediation.mediation.getMActivity();
                evtaVioMediation.initialiseEvtaVioSDK(activity);
            }
        } else {
            // Without mediation or a switch map, Oblatec eligibility is always updated, whatever the switches say.
            oblatecMediation.updateOblatecAdsEligibility(isEligible, uiVariant);
        }
    }

    /**
     * Applies the stored eligibility and UI variant to the SDKs.
     */
    public void updateAdsEligibility() {
        updateAdsEligibility(_isEligible, uiVariant);
    }

    /*
     * Dart Handlers
     * */
    public static boolean isAdAvailableNative() {
        return audioAdController.isAdAvailable();
    }

    public static void forceCloseAdNative() {
        audioAdController.forceCloseAd();
    }

    public static void showAdNative(String screenName, int puzzleNum) {
        audioAdController._screenName = screenName;
        audioAdController._puzzleNum = puzzleNum;
        audioAdController.showAd();
    }

    /**
     * Only stores the values; they reach the SDKs later through updateAdsEligibility() or a
     * mediation status call.
     */
    public static void updateAdsEligibilityNative(boolean isEligible, int uiVariant){
        if(!_customAudioAdSwitch) return;
        audioAdController._isEligible = isEligible;
        audioAdController.uiVariant = uiVariant;
    }

    /**
     * Reports the stored eligibility as 1 or 0 and, unlike the other handlers, ignores the custom
     * switch.
     */
    public static int isFeatureOnForTheUser(){
        return audioAdController._isEligible ? 1 : 0;
    }

    private void updateHistoricCPMAverage(MethodCall call) {
        if(!_customAudioAdSwitch) return;
        try {
            if (call.hasArgument("cpmAverage")) {
                String cpmAverage = call.argument("cpmAverage");
                if (cpmAverage != null) {
                    // A value that fails to parse is logged and the previous average is kept.
                    _historicCPMAverage = Double.parseDouble(cpmAverage);
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    private void updateMediationStatus(MethodCall call) {
        if(call == null || !_customAudioAdSwitch) return;
        try {
            // Mediation is switched off first and turned on only at the end, so a parse failure in
            // any field leaves it off while fields parsed before the failure keep their new
            // values.
            _isAudioMediationOn = false;
            if (call.hasArgument("sdkInitSwitch")) {
                String sdkInitSwitch = call.argument("sdkInitSwitch");
                if (sdkInitSwitch != null) {
                    // Expects three '_'-separated values in the order oblatec, evtavio, inmobi. For
                    // example, "1_0_1" gives oblatec "1", evtavio "0" and inmobi "1". Fewer than
                    // three parts returns with mediation off and the switch map unchanged.
                    String[] sdkInitSwitchArr = sdkInitSwitch.split("_");
                    if(sdkInitSwitchArr.length < 3) return;
                    _sdkInitSwitch = new HashMap<>();
                    _sdkInitSwitch.put(OBLATEC_MEDIATION, sdkInitSwitchArr[0]);
                    _sdkInitSwitch.put(EVTAVIO_MEDIATION, sdkInitSwitchArr[1]);
                    _sdkInitSwitch.put(INMOBI_MEDIATION, sdkInitSwitchArr[2]);
                }
            }
            // Each setting is optional; an absent argument keeps the value from an earlier call,
            // or the field's default of zero.
            if (call.hasArgument("soundCheckLimit")) {
                String soundCheckLimit = call.argument("soundCheckLimit");
                if (soundCheckLimit != null) {
                    _soundCheckLimit = Integer.parseInt(soundCheckLimit);
                }
            }
            if (call.hasArgument("cpmMultiplier")) {
                String cpmMultiplier = call.argument("cpmMultiplier");
                if (cpmMultiplier != null) {
                    _cpmMultiplier = Double.parseDouble(cpmMultiplier);
                }
            }
            if (call.hasArgument("destroyCount")) {
                String destroyCount = call.argument("destroyCount");
                if (destroyCount != null) {
                    _destroyCount = Integer.parseInt(destroyCount);
                }
            }
            // Reached even without an sdkInitSwitch argument, so mediation can be on with an
            // earlier switch map or none.
            _isAudioMediationOn = true;
            audioAdController.updateAdsEligibility(_isEligible, uiVariant);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public boolean handleDartCall(MethodCall call) {
        // The result is true for every method except isAdAvailable, which returns its own answer;
        // a missing methodName gives false, and an unknown name or a logged exception still gives
        // true.
        boolean output = true;
        try {
            String methodName = call.argument("methodName");
            if (methodName == null) return false;
            switch (methodName) {
                case "updateMediationStatus":
                    updateMediationStatus(call);
                    break;
                case "sendNoMediationStatus":
                    // Turns mediation off without touching the stored switches, then reapplies
                    // eligibility, which now takes the Oblatec-only branch.
                    _isAudioMediationOn = false;
                    audioAdController.updateAdsEligibility(_isEligible, uiVariant);
                    break;
                case "historicCPMAverage":
                    updateHistoricCPMAverage(call);
                    break;
                case "updateOblatecAdsEligibilityNative":
                    // These locals shadow the fields of the same names; absent or null arguments
                    // leave them at false and 0.
                    boolean isEligible = false;
                    int uiVariant = 0;
                    if (call.hasArgument("isEligible")) {
                        String isEligibleString = call.argument("isEligible");
                        if (isEligibleString != null) {
                            isEligible = Boolean.parseBoolean(isEligibleString);
                        }
                    }
                    if (call.hasArgument("uiVariant")) {
                        String uiVariantString = call.argument("uiVariant");
                        if (uiVariantString != null) {
                            uiVariant = Integer.parseInt(uiVariantString);
                        }
                    }
                    updateAdsEligibilityNative(isEligible, uiVariant);
                    break;
                case "showAd":
                    String screenName = "";
                    // A missing puzzle number is stored as -1; a value that is not an integer
                    // throws, so no ad is shown and the call still returns true.
                    int puzzleNum = -1;
                    if (call.hasArgument("screenName")) {
                        String screenNameString = call.argument("screenName");
                        if (screenNameString != null) {
                            screenName = screenNameString;
                        }
                    }
                    if (call.hasArgument("puzzleNum")) {
                        String puzzleNumString = call.argument("puzzleNum");
                        if (puzzleNumString != null) {
                            puzzleNum = Integer.parseInt(puzzleNumString);
                        }
                    }
                    showAdNative(screenName, puzzleNum);
                    break;
                case "isAdAvailable":
                    output = isAdAvailableNative();
                    break;
                case "forceCloseAudioAd":
                    forceCloseAdNative();
                    break;
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return output;
    }

    /**
     * Only Oblatec has a destroy action here; the EvtaVio and InMobi cases do nothing.
     */
    public void forceDestroyAds(String placementType) {
        Activity activity = Mediation.mediation.getMActivity();
        switch (placementType) {
            case EVTAVIO_MEDIATION:
                break;
            case OBLATEC_MEDIATION:
                oblatecMediation.destroyAd(activity, true);
                break;
            case INMOBI_MEDIATION:
                break;
            default:
                Log.d("DTC", "mediation log: audioAds: forceDestroyAds: no case match found: " + placementType);
                break;
        }
    }

    /*
     * Dart Call
     * */
    public void makeDartCallToUpdateCPMInHistoricData(String placementType, double revenue){
        try{
            JSONObject json = new JSONObject();
            json.put("placementType", placementType);
            json.put("revenue", revenue);

            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "onImpressionReceived");
            // The impression details are sent as a JSON string inside the outer object, not as a
            // nested object.
            obj.put("impressionInfo", json.toString());
            FlutterBridge.sendDataToFlutterModule(obj.toString(), false);
        } catch(Exception ex){
            Analytics.logException(ex);
        }
    }

    /**
     * Called with placement type, network, country, precision and revenue; the revenue is sent as
     * a string.
     */
    public void fireILRDTracking(String placementType, String adNetwork, String countryCode, String revenuePrecision, double revenue){
        // For example, placement "oblatec", screen "home" and puzzle 12 give "oblatec@home@12".
        String param1 = placementType + "@" + _screenName + "@" + _puzzleNum;
        Track.trackCounter("audio_ilrd", adNetwork, "audio", countryCode + "", param1, revenuePrecision, revenue + "", "", "");
    }

    /**
     * Both overloads send the same event shape, tagged with screen and puzzle; this one leaves the
     * field the other fills with param3 empty.
     */
    public void fireAdTracking(String placement, String event, String param1) {
        Track.trackCounter("ad_tracking_audio", "audio", event,
                _screenName + "@" + _puzzleNum, param1, placement, "", "", "");
    }

    public void fireAdTracking(String placement, String event, String param1, String param3) {
        Track.trackCounter("ad_tracking_audio", "audio", event,
                _screenName + "@" + _puzzleNum, param1, placement,
                param3, "", "");

    }

    public int getUiVariant() {
        return uiVariant;
    }
    public void handleActivityState(Activity activity, boolean isActivityActive) {
        // The game-specific handler is told of every state change before either network.
        AdsGameSpecific.handleActivityStateForAudio(isActivityActive);
        // EvtaVio gets the state change only when mediation is on and EvtaVio is the placement
        // playing. In every other case it goes to Oblatec.
        if(_isAudioMediationOn && _placementNamePlaying.equals(EVTAVIO_MEDIATION)) {
            evtaVioMediation.handleActivityState(isActivityActive, activity);
        } else {
            oblatecMediation.handleActivityState(isActivityActive);
        }
    }

    /**
     * After an EvtaVio ad failed while none plays, the game hears at once that the audio ad view
     * failed, and may show another.
     */
    public void checkAndRetryOnViewFail() {
        // The game is notified only when EvtaVio is not the placement recorded as playing.
        if (!_placementNamePlaying.equals(EVTAVIO_MEDIATION)) {
            Mediation.getInstance().gameSpecificAdmonCallback.afterAudioAdViewFail(0, EVTAVIO_MEDIATION, "normal", true);
        }
    }

    public int getDestroyCount() {
        return _destroyCount;
    }

    public void setPlacementNamePlaying(String placementNamePlaying) {
        this._placementNamePlaying = placementNamePlaying;
    }

    /**
     * Both flags must be nonzero, so (1, 0) gives false and (2, 1) gives true.
     */
    public boolean isExpEligibleForAudioAdMediation(int abTest, int audioAdsEnabled) {
        return abTest != 0 && audioAdsEnabled != 0;
    }

    public void revokeConsent() {
        Log.d("DTC", "mediation log: audioAds: revokeConsent");
        // Oblatec always gets the consent change. EvtaVio gets it only while mediation is on.
        if(_isAudioMediationOn) {
            evtaVioMediation.updateConsentStatus(false);
        }
        oblatecMediation.updateConsentStatus(false);
    }

    public void grantConsent() {
        Log.d("DTC", "mediation log: audioAds: grantConsent");
        if(_isAudioMediationOn) {
            evtaVioMediation.updateConsentStatus(true);
        }
        oblatecMediation.updateConsentStatus(true);
    }

    public void setCustomInitAudioAdsUserEligibility(boolean isAudioAdsOn) {
        _customAudioAdSwitch = isAudioAdsOn;
    }

    public String getScreenName() {
        return _screenName;
    }

    public int getPuzzleNum() {
        return _puzzleNum;
    }

    /**
     * Adds the audio mediation flags to the given object as a JSON string under one key and
     * returns the same object; after a logged exception it is returned without that key.
     */
    public JSONObject getSessionData(JSONObject st) {
        try {
            JSONObject audioAdsSessionData = new JSONObject();
            audioAdsSessionData.put("audioMediationInit", AdsGameSpecific.getIsAudioAdsMediationEnabled());
            audioAdsSessionData.put("audioMediationRuntime", AdsGameSpecific.loadAudioAdMediationRuntime());
            st.put("audioMediationInfo", audioAdsSessionData.toString());
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return st;
    }
}
