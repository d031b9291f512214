package in.mellavo.admon.src.interfaces;

import in.mellavo.admon.model.adUnitModel.AdUnit;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

/**
 * What a mediation network answers to the mediation layer: start-up and consent, ad unit ids and
 * session data from Dart, ad unit lookups and shows, tracking, and the activity lifecycle.
 */
public interface MediationInterface {
    void init(boolean fromDartCall);

    void initMediationDefault();

    void grantConsent(boolean fromDart);

    void revokeConsent(boolean fromDart);

    void checkAndInitAdUnits();

    void updateAdUnits(String updatedAdUnits);

    void updateSessionDataReceivedFromDart(MethodCall call);

    boolean handleDartCall(MethodCall call);

    void handleOnLowMemoryWarning();

    JSONObject getSessionData(JSONObject paramObject);

    AdUnit getAdUnitForAdUnitId(String adUnitId);

    AdUnit getAdUnitForAdUnitName(String adUnitName);

    int[] getAdUnitsLoadedForAllAdTypes();

    boolean isAnyFullScreenAdPlaying();

    boolean showAnyAdUnitAvailable(String adUnitName, int callbackId);

    void showMediationDebugger();

    void setMediationUid(String uid);

    void sendAdTrackingWithAdUnitId(AdUnit adUnit, String eventName);

    void sendAdTrackingWithAdUnitId(AdUnit adUnit, String eventName, String param1, String param2);

    void sendDebugAdTrackingWithAdUnitId(AdUnit adUnit, String eventName);

    void onCreate();

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onBackPressed();
}
