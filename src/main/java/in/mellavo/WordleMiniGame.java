/*
 * Relays Wordle mini game messages in both directions. The String-taking methods build JSON
 * objects with route "WordleGame" and an action and hand them to FlutterBridge. handleDartCall
 * receives Flutter method calls and forwards them through Util.sendJSCallBack as callbacks named
 * "wordleObj." plus an action. No state is kept, and each call builds its own JSON object.
 */
package in.mellavo;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public class WordleMiniGame {
    /**
     * Route value of outgoing Flutter messages; the other builders repeat the same literal instead
     * of using this constant.
     */
    public static final String WORDLE = "WordleGame";
    public static final String CONTENT = "Content";
    /**
     * Splits the colon-separated config and sends positions 0, 1, 2 and 4 as strings, so a full
     * string needs at least five segments.
     */
    public static void configData(String data) {
        Log.d("DTC", "Wordle -> control reached on Native side and calling configData " + data);
        String[] config = data.split(":");
        JSONObject objData = new JSONObject();
        try {
            objData.put("route", WORDLE);
            objData.put("action", "config");
            objData.put("minCoinBalanceForRetry", config[0]);
            objData.put("noOfRetryAvailable", config[1]);
            objData.put("coinForRetry", config[2]);
            objData.put("coinForRetryInW2e", config[4]);
        } catch (Exception e) {
            Log.d("DTC", "Wordle -> control reached on Native side and calling configData catch" + e.toString());
        }
        // Sent even after a failure: for "50:3:20", index 4 throws and Flutter still receives the
        // three keys put before it.
        FlutterBridge.sendDataToFlutterModule(objData.toString(), false);
    }

    /**
     * Forwards the payload unchanged to the JS callback. handleDartCall also sends its
     * initComplete action here, passing the gameName argument.
     */
    public static void initComplete(String data) {
        Log.d("DTC", "Wordle -> control reached on Native side and calling init Done");
        Util.sendJSCallBack("wordleObj.wordleGameInitComplete", data);
    }

    /**
     * Reads the banner flag from Mediation and pins the Flutter banner to the top before sending
     * the open message.
     */
    public static void playGame(String data) {
        Log.d("DTC", "WordleMiniGame -> control reached on Native side and calling playGame " + data);
        JSONObject objData = new JSONObject();
        try {
            objData.put("route", "WordleGame");
            objData.put("action", "open");
        } catch (Exception e) {
            Log.d("DTC", "WordleMiniGame -> control reached on Native side and calling initContent catch");
        }
        boolean flag = Mediation.getMediationInstance().getShouldShowFlutterBanner();
        FlutterBridge.setFlutterBannerPositionTop(true);
        FlutterBridge.sendDataToFlutterModule(objData.toString(), true,false, flag);
    }

    /**
     * Asks Flutter to initialise the game with only route and action in the message.
     */
    public static void initWordleGame(String data) {
        Log.d("DTC", "WordleMiniGame -> control reached on Native side init");
        JSONObject objData = new JSONObject();
        try {
            objData.put("route", "WordleGame");
            objData.put("action", "init");
        } catch (Exception e) {
            Log.d("DTC", "WordleMiniGame -> control reached on Native side and calling initContent catch");
        }
        FlutterBridge.sendDataToFlutterModule(objData.toString(),false);
    }

    /**
     * Only the first colon segment is forwarded, as a string; "true:x" sends "true".
     */
    public static void updateVideoAvailable(String data) {
        Log.d("DTC", "Wordle -> control reached on Native side and calling video Available or not " + data);
        String[] videoAvailable = data.split(":");
        JSONObject objData = new JSONObject();
        try {
            objData.put("route", "WordleGame");
            objData.put("action", "videoAvailableOrNot");
            objData.put("updateVideoAvailable", videoAvailable[0]);
        } catch (Exception e) {
            Log.d("DTC", "Wordle -> control reached on Native side and calling configData catch" + e.toString());
        }
        FlutterBridge.sendDataToFlutterModule(objData.toString(),false);
    }

    /**
     * Passes the raw string as walletBalance without parsing or checking it.
     */
    public static void updateWalletBalance(String data) {
        Log.d("DTC", "Wordle -> control calling updated wallet balance " + data);
        JSONObject objData = new JSONObject();
        try {
            objData.put("route", "WordleGame");
            objData.put("action", "update_data");
            objData.put("walletBalance", data);
        } catch (Exception e) {
            Log.d("DTC", "Wordle -> control calling updated wallet balance catch" + e.toString());
        }
        FlutterBridge.sendDataToFlutterModule(objData.toString(), false);
    }

    /**
     * Copies the optional Wordle keys that the call has into objData, then dispatches on
     * the "a" value. A failure while copying keeps the keys added so far, and the dispatch still
     * runs. Only update_wallet_bal and closeGame forward objData. Unknown actions are ignored, and
     * true is returned for every action.
     */
    public static boolean handleDartCall(MethodCall call) {
        String route_action = (String) call.argument("a");
        JSONObject objData = new JSONObject();
        try {
            // Each key is copied only when present, so objData holds only the keys the Dart side
            // sent, with their values as given.
            if(call.hasArgument("uncompleteWordle")){
                objData.put("uncompleteWordle",  call.argument("uncompleteWordle"));
            }
            if(call.hasArgument("completeWordle")){
                objData.put("completeWordle",  call.argument("completeWordle"));
            }
            if(call.hasArgument("expiredWordle")){
                objData.put("expiredWordle",  call.argument("expiredWordle"));
            }
            if(call.hasArgument("updateCoinVal")){
                objData.put("updateCoinVal",  call.argument("updateCoinVal"));
            }
            if(call.hasArgument("currentWordleLevel")){
                objData.put("currentWordleLevel",  call.argument("currentWordleLevel"));
            }
        } catch (Exception e) {
        }
        switch (route_action) {
            case "startRewardedVideo":
                // The payload is the channel method name, not a keyed lookup.
                startRewardedVideo(call.method);
                break;
            case "playInterstitial":
                playInterstitial();
                break;
            case "videoAvailableOrNot":
                checkVideoAvailable();
                break;
            case "update_wallet_bal":
                updateCoinBalance(objData);
                break;
            case "openStore":
                openStore();
                break;
            case "closeGame":
                closeGame(objData);
                break;
            case "initComplete":
                // Uses the gameName argument, not the "a" value, as the JS callback data.
                initComplete((String) call.argument("gameName"));
                break;
            case "eocUser":
                eocUser();
                break;
            default:
                break;
        }
        return true;
    }



    /**
     * Forwards its argument as the callback payload; when called from handleDartCall, this is the
     * channel method name.
     */
    public static void startRewardedVideo(String data) {
        Log.i("DTC", "wordle -> control reached on Native side and calling startRewardedVideo");
        Util.sendJSCallBack("wordleObj.startRewardedVideo", data);

    }

    /**
     * Callbacks with no data send an empty string as payload.
     */
    public static void playInterstitial() {
        Util.sendJSCallBack("wordleObj.playInterstitial", "");
    }

    /**
     * Sends objData as a JSON string, so JS receives every Wordle key copied from the Dart call.
     */
    public static void updateCoinBalance(JSONObject data) {
        Log.i("DTC", "wordle -> control reached on Native side and calling updating reduced wallet balance");
        Util.sendJSCallBack("wordleObj.deductCoins", data.toString());
    }

    public static void checkVideoAvailable() {
        Log.i("DTC", "wordle -> control reached on Native side and checking for video available or not");
        Util.sendJSCallBack("wordleObj.checkVideoAvailable", "");
    }

    public static void openStore() {
        Log.i("DTC", "wordle -> control reached on Native side and checking for video available or not");
        Util.sendJSCallBack("wordleObj.openStore", "");
    }

    /**
     * Receives the same key set as update_wallet_bal, serialised the same way.
     */
    public static void closeGame(JSONObject data) {
        Log.i("DTC", "wordle -> control reached on Native side and calling closeGame");
        Util.sendJSCallBack("wordleObj.closeGame", data.toString());
    }

    public static void eocUser() {
        Log.i("DTC", "wordle -> control reached on Native side and set user as eoc");
        Util.sendJSCallBack("wordleObj.eocUser", "");
    }
}
