/*
 * Relays profile-screen traffic between Flutter, script callbacks and native sign-in.
 * handleDartCall copies the optional fields of a Flutter call into one JSON object and routes it
 * by pathName to a script callback, first starting Facebook or Google sign-in for the login paths.
 * sendDataToFlutter and handleRedirectionToFlutter push an "openProfile" message carrying an info
 * string the other way.
 */
package in.mellavo.common;

import in.mellavo.Util;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public class Profile {
    public final static String ROUTE = "Profile";
    public final static String ACTION_OPEN_PROFILE = "openProfile";

    /**
     * The "a" argument must be present, since a switch on a null string throws; any action other
     * than handleFlutterToCocosCall is ignored, and true is returned whenever no exception is
     * thrown.
     */
    public static boolean handleDartCall(MethodCall call) {
        String action = (String) call.argument("a");
        JSONObject finalObject = new JSONObject();
            // Only arguments actually present are copied, so the receiving callback sees just the
            // keys Flutter sent.
            try {
                if (call.hasArgument("pathName")) {
                    finalObject.put("pathName", call.argument("pathName"));
                }
                if (call.hasArgument("name")) {
                    finalObject.put("name", call.argument("name"));
                }
                if (call.hasArgument("index")) {
                    finalObject.put("index", call.argument("index"));
                }
                if (call.hasArgument("sectionIndex")) {
                    finalObject.put("sectionIndex", call.argument("sectionIndex"));
                }
                if (call.hasArgument("badgeState")) {
                    finalObject.put("badgeState", call.argument("badgeState"));
                }
            } catch (Exception e) {

            }
        switch (action) {
            case "handleFlutterToCocosCall":
                if (call.hasArgument("pathName")) {
                    String pathName = (String) call.argument("pathName");
                    // Profile updates go to sendDataToCocos; logins start native sign-in and then
                    // forward the same object; any other pathName, or none, falls back to
                    // handleRedirection.
                    switch(pathName) {
                        case "updateAvatarIndex":
                        case "editProfileName":
                        case "updateBadgeState":
                            sendDataToCocos(finalObject);
                            break;
                        case "fbLogin":
                        case "googleLogin":
                            handleFlutterToNativeCall(pathName);
                            sendDataToCocos(finalObject);
                            break;
                        default:
                            handleFlutterToCocosCall(finalObject);
                            break;
                    }
                } else {
                    handleFlutterToCocosCall(finalObject);
                }
                break;
        }
        return true;
    }

    public static void handleFlutterToNativeCall(String pathName) {
        switch (pathName) {
            case "fbLogin":
                // Passes the public_profile and email permissions as one comma-separated string.
                FacebookWrapper.login("public_profile,email");
                break;
            case "googleLogin" :
                PSLogin.signInWithGoogle();
                break;
        }
    }

    public static void sendDataToFlutter(String info) {
        JSONObject finalObject = new JSONObject();
            try {
                finalObject.put("route", ROUTE);
                finalObject.put("action", ACTION_OPEN_PROFILE);
                finalObject.put("info", info);
            } catch (Exception e) {

            }
        boolean hasHeader = false;
        FlutterBridge.sendDataToFlutterModule(finalObject.toString(), hasHeader);
    } 

    public static void handleFlutterToCocosCall(JSONObject object) {
        Util.sendJSCallBack("profileObj.handleRedirection", object.toString());
    }

    public static void sendDataToCocos(JSONObject object) {
        Util.sendJSCallBack("profileObj.sendDataToCocos", object.toString());
    }
 
    public static void handleRedirectionToFlutter(String info) {
        JSONObject finalObject = new JSONObject();
            try {
                finalObject.put("route", ROUTE);
                finalObject.put("action", ACTION_OPEN_PROFILE);
                finalObject.put("info", info);
            } catch (Exception e) {

            }
        // Sends the same payload as sendDataToFlutter but with extra flags, including whether
        // mediation currently wants the Flutter banner.
        boolean isBottomNeeded = Mediation.getMediationInstance().getShouldShowFlutterBanner();
        FlutterBridge.sendDataToFlutterModule(finalObject.toString(), true, false, isBottomNeeded);
    }

}
