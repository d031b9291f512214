/*
 * Bridges cross-promotion ads between native code, a Flutter module and script callbacks. Native
 * code sends init, placement and resume messages to Flutter as JSON carrying the "PSXpromoAds"
 * route and an action. Flutter answers through handleDartCall, which forwards store redirects,
 * reward and close events to script callbacks and records whether creatives are available. Ads may
 * show only once that report and the separately set eligibility flag are both true, and the phylum
 * string set alongside eligibility goes into each placement request.
 */
package in.mellavo.common;

import android.net.Uri;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public class PSXpromoAds {

    public static String PS_XPROMO_ADS_FLUTTER_CONTROLLER = "PSXpromoAds";
    public static String PS_XPROMO_ADS_FLUTTER_ACTION_INIT = "init";
    public static String PS_XPROMO_ADS_FLUTTER_ACTION_ON_APP_RESUME = "onAppResume";
    public static String PS_XPROMO_ADS_FLUTTER_ACTION_SHOW_PLACEMENT = "showPlacement";
    public static String PS_XPROMO_ADS_TRACKING_VIDEO_PLAYER = "pspn_video_player";
    public static String PS_XPROMO_ADS_TRACKING_X_AD_TRACKING = "X_ad_tracking";

    /**
     * Shared static state written by handleDartCall and setEligibleForPSXpromoAdsVariables and
     * read by canShowPSXpromoAds and showPlacement; both flags start false, so nothing shows until
     * each has been set.
     */
    public static boolean arePSXpromoAdsCreativesAvailable = false;
    public static boolean eligibleForPSXpromoAds = false;
    public static String phylumForTracking = "";

    public static boolean canShowPSXpromoAds() {
        return eligibleForPSXpromoAds && arePSXpromoAdsCreativesAvailable;
    }

    /**
     * Sends the view counter only when every requested placement is a rewarded video.
     */
    public static void checkAndSendRewardedVideoTracking(String[] placementId, String placementName, String placementType) {
        boolean r = checkIfOnlyRewardedVideosReq(placementId);
        if (r) {
            Track.trackCounter(PS_XPROMO_ADS_TRACKING_X_AD_TRACKING, "" , "view", PS_XPROMO_ADS_TRACKING_VIDEO_PLAYER, "", placementName, placementType, "", "");
        }
    }

    /**
     * Stops at the first placement whose ad unit is missing or not type 3, so a rewarded id plus
     * any other type gives false. An empty array gives true because the loop never runs.
     */
    public static boolean checkIfOnlyRewardedVideosReq(String[] placementId) {
        boolean onlyRewardedVideoReq = true;
        for (int i = 0; i < placementId.length; i++) {
            String pid = placementId[i];
            AdUnit adUnit = Mediation.getMediationInstance().getAdUnitForPlacementName(pid);
            if (adUnit != null) {
                int psadType = adUnit.getPsAdType();
                // 3 is the rewarded video ad type
                if (psadType != 3) {
                    onlyRewardedVideoReq = false;
                    break;
                }
            } else {
                onlyRewardedVideoReq = false;
                break;
            }
        }
        return onlyRewardedVideoReq;
    }

    /**
     * Notifies the mediation script object first, then the xpromo script object.
     */
    public static void grantVideoReward() {
        Util.sendJSCallBack("mediationObj.afterSuccessfulViewOfPSXpromoAds", "");
        Util.sendJSCallBack("psXpromoAdsObj.grantVideoReward", "");
    }
    public static void handleDartCall(MethodCall call) {
        // A missing "method" gives an empty action that matches no case, so the call is ignored;
        // "args" is URI-decoded before parsing, and bad JSON leaves argsObject null.
        String action = call.hasArgument("method") ? (String) call.argument("method") : "";
        JSONObject argsObject = null;
        if (call.hasArgument("args")) {
            String stringArgs = (String) call.argument("args");
            stringArgs = Uri.decode(stringArgs);
            try{
                argsObject = new JSONObject(stringArgs);                                                                                
            }catch(Exception e) {
            }
        }
        switch(action) {
            case "redirectToStore":
                // Without a readable gameIdToRedirectTo the callback still fires, with an empty
                // id.
                String gameIdToGoTo = "";
                if (argsObject != null && argsObject.has("gameIdToRedirectTo")) {
                    try {
                        gameIdToGoTo = argsObject.getString("gameIdToRedirectTo");
                    } catch(Exception e) {
                    }
                }
                GameSpecific.sendCallBack("psXpromoAdsObj.redirectToStoreUsingGameId", gameIdToGoTo);
                break;
            case "closeRewardedVideo":
                rewardedVideoClosed();
                break;
            case "grantVideoReward":
                grantVideoReward();
                break;
            case "initComplete":
                // A missing key keeps the old flag, while a value that can't be read as a boolean
                // forces it to false.
                if (argsObject != null && argsObject.has("creativesAvailable")) {
                    try {
                        arePSXpromoAdsCreativesAvailable = argsObject.getBoolean("creativesAvailable");
                    } catch(Exception e) {
                        arePSXpromoAdsCreativesAvailable = false;
                    }
                }
                break;
        }
    }

    public static void showPlacement(String[] placementId, String placementName) {
        JSONObject finalObject = new JSONObject();
        try {
            finalObject.put("route", PS_XPROMO_ADS_FLUTTER_CONTROLLER);
            finalObject.put("action", PS_XPROMO_ADS_FLUTTER_ACTION_SHOW_PLACEMENT);
            finalObject.put("phylumString", phylumForTracking);
            // Tracking runs inside the same try as the puts, so an exception from it is swallowed
            // and the placement message is still sent.
            checkAndSendRewardedVideoTracking(placementId, placementName, "VP");
        } catch(Exception e) {
            
        }
        FlutterBridge.sendDataToFlutterModule(finalObject.toString(), false, false);

    }


    /**
     * Sends the same message as the other overload but without the rewarded-video tracking.
     */
    public static void showPlacement() {
        JSONObject finalObject = new JSONObject();
        try {
            finalObject.put("route", PS_XPROMO_ADS_FLUTTER_CONTROLLER);
            finalObject.put("action", PS_XPROMO_ADS_FLUTTER_ACTION_SHOW_PLACEMENT);
            finalObject.put("phylumString", phylumForTracking);
        } catch(Exception e) {
            
        }
        FlutterBridge.sendDataToFlutterModule(finalObject.toString(), false, false);

    }


    public static void onAppResume() {
        JSONObject finalObject = new JSONObject();
        try {
            finalObject.put("route", PS_XPROMO_ADS_FLUTTER_CONTROLLER);
            finalObject.put("action", PS_XPROMO_ADS_FLUTTER_ACTION_ON_APP_RESUME);
            
        } catch(Exception e) {
            
        }
        FlutterBridge.sendDataToFlutterModule(finalObject.toString(), false, false);

    }
    public static void initialisePSXpromoAds(String argsString) {
        JSONObject configsObject = new JSONObject();
        try {
            JSONObject configsSO = new JSONObject(argsString);                                                                                
            // All three settings are read before any field is put, so if one is missing the catch
            // leaves configsObject empty and "{}" is sent.
            boolean isStag = configsSO.getBoolean("isStaging");
            boolean isLAT = configsSO.getBoolean("isLAT");
            String adId = configsSO.getString("adId"); 
            
            configsObject.put("route", PS_XPROMO_ADS_FLUTTER_CONTROLLER);
            configsObject.put("action", PS_XPROMO_ADS_FLUTTER_ACTION_INIT);
            configsObject.put("platform", 0);
            configsObject.put("isTablet", Util.isTablet());
            configsObject.put("hostGameId", String.valueOf(8));
            configsObject.put("isStaging", isStag);   
            configsObject.put("isLAT", isLAT);
            configsObject.put("adId", adId);
        } catch(Exception e) {
            
        } 
        FlutterBridge.sendDataToFlutterModule(configsObject.toString(), false); 
    }

    public static void setEligibleForPSXpromoAdsVariables(String booleanString) {
        try {
            JSONObject object = new JSONObject(booleanString);
            // Eligibility is assigned before the phylum is read, so input lacking
            // phylumForTracking still updates eligibility and keeps the old phylum.
            eligibleForPSXpromoAds = object.getBoolean("eligibleForPSXpromoAds");
            phylumForTracking = object.getString("phylumForTracking");
        } 
        catch(Exception e) {
            
        }
    }

    public static void rewardedVideoClosed() {
        Util.sendJSCallBack("psXpromoAdsObj.rewardedVideoClosed", "");
    }
}
