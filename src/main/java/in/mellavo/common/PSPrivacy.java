/*
 * Passes data-privacy actions between native code and a Flutter module. Each outgoing method
 * builds a JSON object with route "data_privacy" and an action name, adding refId and gid for the
 * login check. It sends the string form through FlutterBridge.sendDataToFlutterModule with false.
 * sendDataPrivacyStatesToGame carries states the other way, to GameSpecific.
 */
package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecific;
import in.mellavo.common.flutter.FlutterBridge;

import org.json.JSONObject;

public class PSPrivacy {

    private static final String FLUTTER_ROUTE_NAME = "data_privacy";

    /**
     * Logs the states string and forwards it unchanged.
     */
    public static void sendDataPrivacyStatesToGame(final String statesData) {
        Log.d("DTC", "Flutter call back to native:" + statesData);
        GameSpecific.updateUserPrivacyDataFromDart(statesData);
    }

    public static void checkAndCancelDeleteRequestOnLogin(final String refId, String gid) {
        JSONObject json = new JSONObject();
        try {
            json.put("route", FLUTTER_ROUTE_NAME);
            json.put("action", "checkAndSendCancelDeletionRequestOnLogin");
            // A null refId or gid makes put drop that key rather than throw, so the message can go
            // out without it.
            json.put("refId", refId);
            json.put("gid", gid);


        } catch (Exception ex) {

        }

        // Sent even if a put threw, carrying only the fields added before the failure.
        FlutterBridge.sendDataToFlutterModule(json.toString(), false);
    }

    public static void triggerCancelDeleteRequestOnDart() {
        JSONObject json = new JSONObject();
        try {
            json.put("route", FLUTTER_ROUTE_NAME);
            json.put("action", "sendCancelDeletionRequest");
        } catch (Exception ex) {

        }
        FlutterBridge.sendDataToFlutterModule(json.toString(), false);
    }

    public static void triggerStatusUpdateForDataPrivacyRequestsOnDart() {
        JSONObject json = new JSONObject();
        try {
            json.put("route", FLUTTER_ROUTE_NAME);
            json.put("action", "updateDataRequestStatus");
        } catch (Exception ex) {

        }
        FlutterBridge.sendDataToFlutterModule(json.toString(), false);
    }
}
