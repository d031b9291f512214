/*
 * Builds JSON messages for the Flutter mini-game module and relays calls coming back from Dart to
 * the JS layer. Each outbound method creates a JSONObject with a "route" naming the game and an
 * "action". It parses colon- or dash-separated input strings into typed fields and hands the text
 * to FlutterBridge, mostly through passMinigamesDataToFlutter. For inbound calls, handleDartCall
 * copies the known arguments into one JSONObject and dispatches on argument "a" to small methods
 * that forward to named psMiniGamesObj or miniEventsAdvancedOptsObj callbacks. The class holds no
 * mutable state, and every method is static.
 */
package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;

public class PSMiniGames { 
    /**
     * Route names identify the game in every outgoing message and are matched in
     * setFlutterBannerPosition, playGame, configData and getContentNameFromGameName. The lowercase
     * content names are the keys that initPSContent writes.
     */
    public final static String LETTER_RUSH = "LetterRush";
    public static final String WORD_SEARCH = "WordSearch";
    public static final String XWORD_SEARCH = "XWordSearch";
    public static final String XWORD_SEARCH_CONTENT = "XWordSearch";
    public static final String LETTER_HUNT = "LetterHunt";
    public static final String WORD_SEARCH_FOR_CONTENT = "word_search";
    public static final String BOGGLE = "Boggle";
    public static final String BOGGLE_FOR_CONTENT = "boggle";
    public final static String ANAGRAM = "anagram";
    public final static String PSCONTENT = "PSContent";
    public final static String UPDATE_USER_VARIANT = "updateUserVariant";
    public final static String LB_LITE = "lbLite";
    public final static String SHOW_TOASTER = "showToaster";
    /**
     * These three actions are sent only with the LETTER_RUSH route, by the
     * sendRequestDataToFlutterFor* methods.
     */
    public final static String ACTION_FETCH_REQUEST = "fetchRequest";
    public final static String ACTION_REFRESH_REQUEST = "refreshRequest";
    public final static String ACTION_SYNC_USER_SCORE = "syncUserScore";

    /**
     * Sends one init message per colon-separated route, so "LetterRush:Boggle" produces two
     * messages. An empty string splits to a single empty element and still yields one message,
     * with an empty route.
     */
    public static void initMiniGames(String routes){
        Log.d("DTC", "PSMiniGames -> control reached on Native side and calling initMiniGames");
        String[] routesArray=routes.split(":");
        for(int i=0 ; i < routesArray.length;i++){
            JSONObject obj=new JSONObject();
            try {
                obj.put("route", routesArray[i]);
                obj.put("action", "init");
            } catch (Exception e) {
                Log.d("DTC", "PSMiniGames -> control reached on Native side and calling initMiniGames catch");
            }
            PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
        }
    }

    /**
     * Unlike the other senders, the send here is inside the try and the catch neither logs nor
     * rethrows, so a failure means no message at all. The config string is passed through
     * unparsed.
     */
    public static void initLetterHunt(String data) {
        try{
            JSONObject obj = new JSONObject();
            obj.put("route", LETTER_HUNT);
            obj.put("action", "init");
            obj.put("config", data);
            Log.d("DTC", "initLetterHunt init call ");
            PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
        } catch (Exception e) {

        }
    }

    /**
     * The banner goes on top for LetterRush, WordSearch, Boggle and XWordSearch. Every other
     * route, LetterHunt included, gets false. A null route throws NullPointerException from the
     * string switch.
     */
    public static void setFlutterBannerPosition(String route) {
        boolean isTop;
        switch (route){
            case LETTER_RUSH:
            case WORD_SEARCH:
            case BOGGLE:
            case XWORD_SEARCH:
                isTop = true;
                break;
            default:
                isTop = false;
        }
        FlutterBridge.setFlutterBannerPositionTop(isTop);
    }

    /**
     * LetterHunt receives gameInfo unchanged under "info". Other routes need eight dash-separated
     * fields in this order: tickets, end timestamp, event id, theme, screen name, max tickets,
     * profile data and meOpts data. For example, "3-900-defaultID-gold-home-10-p-m" gives
     * currentTickets 3, endTimeStamp 900, miniEventID -1, puzzleTheme "gold", screenName "home"
     * and maxTicketsAllowed 10. Because the split is on "-", no field may contain a dash or a
     * minus sign without shifting the fields after it.
     */
    public static void playGame(String route, String gameInfo){
        Log.d("DTC", "PSMiniGames -> control reached on Native side and calling playGame "+route +gameInfo);
        JSONObject obj=new JSONObject();
        String[] gameInfoArray=gameInfo.split("-");
        try {
            obj.put("route", route);
            obj.put("action", "open");
            if(route.equals(LETTER_HUNT)){
                obj.put("info", gameInfo);
            }
            else {
                // If there are fewer than eight fields or a number fails to parse, the exception
                // is caught. Keys already put stay in the object, and the open message is still
                // sent.
                obj.put("currentTickets", Integer.parseInt(gameInfoArray[0]));
                obj.put("endTimeStamp", Integer.parseInt(gameInfoArray[1]));
                String eventID = gameInfoArray[2];
                // The literal "defaultID" becomes the integer -1. Any other id is kept as a
                // string.
                if (eventID.equals("defaultID"))
                    obj.put("miniEventID", -1);
                else
                    obj.put("miniEventID", eventID);
                obj.put("puzzleTheme", gameInfoArray[3]);
                obj.put("screenName", gameInfoArray[4]);
                obj.put("maxTicketsAllowed", Integer.parseInt(gameInfoArray[5]));
                obj.put("profileData", gameInfoArray[6]);
                obj.put("meOptsData", gameInfoArray[7]);
            }
        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling playGame catch");
        }
        // Unlike every other sender, this message uses the four-argument send, with true as the
        // second argument and the Mediation banner flag as the fourth.
        boolean shouldShowFlutterBanner = Mediation.getMediationInstance().getShouldShowFlutterBanner();
        // The banner position is set from the route before the open message goes out.
        setFlutterBannerPosition(route);
        FlutterBridge.sendDataToFlutterModule(obj.toString(), true, false ,shouldShowFlutterBanner);

    }

    /**
     * Wraps configData in a config action for the given route.
     */
    public static void configData(String route, String configData){
        Log.d("DTC", "PSMiniGames -> control reached on Native side and calling configData "+configData);
        JSONObject obj=new JSONObject();
        try {
            obj.put("route", route);
            obj.put("action", "config");
            // LetterHunt gets the config split on colons. Other routes get the raw string.
            if(route.equals(LETTER_HUNT)){
                obj.put("config", new JSONArray(configData.split(":")));
            }
            else{
                obj.put("config", configData);
            }
        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling configData catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }

    /**
     * Variants pair with routes by position. With routes "A:B:C" and variant "2:1", A gets 2, B
     * gets 1 and C gets 0.
     */
    public static void updateUserVariant(String routes, String variant){
        Log.d("DTC", "PSMiniGames -> control reached on Native side and calling updateUserVariant "+variant);
        String[] routesArray=routes.split(":");
        String[] userVariant=variant.split(":");
        for(int i=0; i<routesArray.length;i++){
            JSONObject obj=new JSONObject();
            try {
                obj.put("route", routesArray[i]);
                obj.put("action", "updateUserVariant");  
                // A non-numeric variant throws NumberFormatException inside the try, so that
                // route's message is sent without updatedUserVariant.
                obj.put("updatedUserVariant", userVariant.length > i ? Integer.parseInt(userVariant[i]) : 0);
            } catch (Exception e) {
                Log.d("DTC", "PSMiniGames -> control reached on Native side and calling updateUserVariant catch");
            }
            PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
        }
    }

    /**
     * Expects "route:icon:coins:tickets". For example, "Boggle:2:150:3" sends icon 2, curCoins 150
     * and currentTickets 3 to the Boggle route.
     */
    public static void sendIconForOutro(String data) {
        Log.d("DTC", "PSMiniGames -> control reached on Native side and calling sendIconForOutro "+data);
        String[] gameInfoArray=data.split(":");
        JSONObject obj=new JSONObject();
        try {
            obj.put("route", gameInfoArray[0]);
            obj.put("action", "update_data");
            obj.put("icon", Integer.parseInt(gameInfoArray[1]));
            obj.put("curCoins", Integer.parseInt(gameInfoArray[2]));
            obj.put("currentTickets", Integer.parseInt(gameInfoArray[3]));
        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling sendIconForOutro catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }

    /**
     * Tells the game on this route that a rewarded video finished. The message carries no other
     * data.
     */
    public static void onRewardVideoComplete(String route) {
        Log.d("DTC", "PSMiniGames -> control reached on Native side and calling onRewardVideoComplete");
        JSONObject obj=new JSONObject();
        try {
            obj.put("route", route);
            obj.put("action", "onreward_complete");
        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling onRewardVideoComplete catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }

    /**
     * Single exit for every outbound message except playGame's. Every caller in this class passes
     * false for openAppOnHold.
     */
    public static void passMinigamesDataToFlutter(String dataToFlutter, boolean openAppOnHold){
        FlutterBridge.sendDataToFlutterModule(dataToFlutter, openAppOnHold);
    }
   
    /**
     * Passes args through unchanged as the callback argument. When reached from handleDartCall, it
     * receives call.method.
     */
    public static void startRewardedVideo(String args) {
        Log.i("DTC", "PSMiniGames -> control reached on Native side and calling startRewardedVideo");
        Util.sendJSCallBack("psMiniGamesObj.startRewardedVideo", args);
    }

    public static void playInterstitial(JSONObject args) {
        Util.sendJSCallBack("psMiniGamesObj.playInterstitial", args.toString());
    }

    /**
     * scoreMul is sent as an int under the updateBoosterReward action.
     */
    public static void updateBoosterReward(String route, int scoreMul) {
        JSONObject obj=new JSONObject();
        try {
            obj.put("route", route);
            obj.put("action", "updateBoosterReward");
            obj.put("scoreMul", scoreMul);
        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling updateBoosterReward catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }

    public static void redirectToLbScreen(JSONObject args) {
        Util.sendJSCallBack("miniEventsAdvancedOptsObj.handleRedirection", args.toString());
    }

    /**
     * hintType is sent as an int under the updateRVHintReward action.
     */
    public static void updateRVHintReward(String route, int hintType) {
        JSONObject obj=new JSONObject();
        try {
            obj.put("route", route);
            obj.put("action", "updateRVHintReward");
            obj.put("hintType", hintType);
        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling updateRVHintReward catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }

    public static void onPlayAnotherAction() {
        Util.sendJSCallBack("psMiniGamesObj.onPlayAnotherAction", "");
    }

    /**
     * Only the first colon field is read. Boolean.parseBoolean is true only for "true", ignoring
     * case, so "TRUE:x" enables and "1:x" disables.
     */
    public static void updatePlayAnotherStatus(String route, String args) {
        Log.d("DTC", "PSMiniGames -> control reached on Native side and calling updatePlayAnotherStatus");
        JSONObject obj=new JSONObject();
        String[] argsArray=args.split(":");
        try {
            obj.put("route", route);
            obj.put("action", "updatePlayAnotherStatus");  
            obj.put("enablePlayAnother", Boolean.parseBoolean(argsArray[0]));  

        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling updatePlayAnotherStatus catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }

    /**
     * The action literal matches SHOW_TOASTER, and data is sent as an opaque string.
     */
    public static void showTicketGrantToasterOnFlutter(String route, String data) {
        Log.d("DTC", "PSMiniGames -> control reached on Native side and showTicketGrantToasterOnFlutter"+data);
        JSONObject obj=new JSONObject();
        try {
            obj.put("route", route);
            obj.put("action", "showToaster");  
            obj.put("data", data);  
        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling showTicketGrantToasterOnFlutter catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }
    /**
     * Same shape as the toaster message, but the action is LB_LITE.
     */
    public static void checkAndShowLBLiteOnFlutter(String route, String data) {
        Log.d("DTC", "PSMiniGames -> control reached on Native side and checkAndShowLBLiteOnFlutter"+data);
        JSONObject obj=new JSONObject();
        try {
            obj.put("route", route);
            obj.put("action", LB_LITE);  
            obj.put("data", data);  
        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling checkAndShowLBLiteOnFlutter catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }

    public static void updateContentAllocation(JSONObject args) {
        Log.i("DTC", "PSMiniGames -> control reached on Native side and calling updateContentAllocation");
        Util.sendJSCallBack("psMiniGamesObj.updateContentAllocation", args.toString());
    }

    /**
     * Sends one init message on the PSContent route with a key set to 1 for each listed game. For
     * example, "WordSearch:LetterRush" yields word_search:1 and anagram:1. A repeated game
     * collapses into one key.
     */
    public static void initPSContent(String data) {
        Log.d("DTC", "PSMiniGames -> control reached on Native side initPSContent");

        String[] games = data.split(":");
        JSONObject obj=new JSONObject();
        try {
            obj.put("route", PSCONTENT);
            obj.put("action", "init");
            for(int i = 0; i < games.length;i++){
                obj.put(getContentNameFromGameName(games[i]), 1);
            }
        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling initPSContent catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }

    public static void handleMiniGamesData(JSONObject args) {
        Log.i("DTC", "PSMiniGames -> control reached on Native side and calling handleMiniGamesData");
        Util.sendJSCallBack("psMiniGamesObj.handleMiniGamesData", args.toString());
    }
    
    public static void handleDataFromXWord(JSONObject args) {
        Util.sendJSCallBack("psMiniGamesObj.handleDataFromXWord", args.toString());
    }

    /**
     * The whole data string is sent unchanged under "data".
     */
    public static void updateDataAfterLogin(String route, String data) {
        Log.d("DTC", "PSMiniGames -> control reached on Native side and calling updateDataAfterLogin");
        String[] routesArray=data.split(":");
        JSONObject obj=new JSONObject();
        try {
            obj.put("route", route);
            obj.put("action", "updateDataAfterLogin");
            obj.put("data", data);
        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling updateDataAfterLogin catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }

    public static void updatePSContentCheckAndDownloadStatus() {
        Util.sendJSCallBack("psMiniGamesObj.updatePSContentCheckAndDownloadStatus", "");
    }

    public static void closeGame(JSONObject args) {
        Log.i("DTC", "PSMiniGames -> control reached on Native side and calling closeGame");
        Util.sendJSCallBack("psMiniGamesObj.closeGame", args.toString());
    }

    /**
     * The boolean parameter goes out under the key "isStaging". The route is always LETTER_RUSH.
     */
    public static void sendRequestDataToFlutterForFetch(String header, boolean shouldShowFlutterBanner) {
        Log.d("DTC", "PSMiniGames -> control reached on Native side and sendRequestDataToFlutterForFetch"+header);
        JSONObject obj=new JSONObject();
        try {
            obj.put("route", LETTER_RUSH);
            obj.put("action", ACTION_FETCH_REQUEST);
            obj.put("data", header);
            obj.put("isStaging",shouldShowFlutterBanner);

        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling sendRequestDataToFlutterForFetch catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }

    /**
     * Same as the fetch request, plus event under "refreshEndPoint".
     */
    public static void sendRequestDataToFlutterForRefresh(String header, String event, boolean shouldShowFlutterBanner) {
        Log.d("DTC", "PSMiniGames -> control reached on Native side and sendRequestDataToFlutterForRefresh"+header);
        JSONObject obj=new JSONObject();
        try {
            obj.put("route", LETTER_RUSH);
            obj.put("action", ACTION_REFRESH_REQUEST);
            obj.put("data", header);
            obj.put("refreshEndPoint", event);
            obj.put("isStaging",shouldShowFlutterBanner);

        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling sendRequestDataToFlutterForRefresh catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }

    /**
     * Same shape as the fetch request, with the syncUserScore action and no log line.
     */
    public static void sendRequestDataToFlutterForSyncScore(String header, boolean shouldShowFlutterBanner) {
        JSONObject obj=new JSONObject();
        try {
            obj.put("route", LETTER_RUSH);
            obj.put("action", ACTION_SYNC_USER_SCORE);
            obj.put("data", header);
            obj.put("isStaging",shouldShowFlutterBanner);

        } catch (Exception e) {
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling sendRequestDataToFlutterForSyncScore catch");
        }
        PSMiniGames.passMinigamesDataToFlutter(obj.toString(), false);
    }

    /**
     * Builds one payload from the Dart call and routes it by argument "a". Each listed key is
     * copied only if present, so absent keys are omitted rather than set to null. Values are
     * stored exactly as the method channel decoded them.
     */
    public static boolean handleDartCall(MethodCall call) {
        // The switch below needs a non-null "a". A null value throws NullPointerException there.
        String action = call.argument("a");
        JSONObject data = new JSONObject();
        try{
            if(call.hasArgument("eventType")) {
                data.put("eventType", call.argument("eventType"));
            }
            if(call.hasArgument("ticketsLeft")) {
                data.put("ticketsLeft", call.argument("ticketsLeft"));
            }
            if(call.hasArgument("score")) {
                data.put("score", call.argument("score"));
            }
            if(call.hasArgument("wordsSolved")) {
                data.put("wordsSolved", call.argument("wordsSolved"));
            }
            if(call.hasArgument("longestWordFound")){
                data.put("longestWordFound", call.argument("longestWordFound"));
            }
            if(call.hasArgument("invalidWordsCount")) {
                data.put("invalidWordsCount", call.argument("invalidWordsCount"));
            }
            if(call.hasArgument("completedPuzzle")) {
                data.put("completedPuzzle", call.argument("completedPuzzle"));
            }
            if(call.hasArgument("trackS")) {
                data.put("trackS", call.argument("trackS"));
            }
            if(call.hasArgument("objectIndex")) {
                data.put("objectIndex", call.argument("objectIndex"));
            }
            if(call.hasArgument("objectsRevealedInSceneCount")) {
                data.put("objectsRevealedInSceneCount", call.argument("objectsRevealedInSceneCount"));
            }
            if(call.hasArgument("objectsRevealedInStageCount")) {
                data.put("objectsRevealedInStageCount", call.argument("objectsRevealedInStageCount"));
            }
            if(call.hasArgument("contentVariant")) {
                data.put("contentVariant", call.argument("contentVariant"));
            }
            if(call.hasArgument("showSkipPopup")) {
                data.put("showSkipPopup", call.argument("showSkipPopup"));
            }

            if(call.hasArgument("showExitPopup")) {
                data.put("showExitPopup", call.argument("showExitPopup"));
            }

            if(call.hasArgument("showSkipCheckMark")) {
                data.put("showSkipCheckMark", call.argument("showSkipCheckMark"));
            }

            if(call.hasArgument("showExitCheckMark")) {
                data.put("showExitCheckMark", call.argument("showExitCheckMark"));
            }
            if(call.hasArgument("action")) {
                data.put("action", call.argument("action"));
            }
            if(call.hasArgument("cost")) {
                data.put("cost", call.argument("cost"));
            }
            if(call.hasArgument("type")) {
                data.put("type", call.argument("type"));
            }
            if(call.hasArgument("pc")) {
                data.put("pc", call.argument("pc"));
            }
            if(call.hasArgument("rpc")) {
                data.put("rpc", call.argument("rpc"));
            }
            if(call.hasArgument("rf")) {
                data.put("rf", call.argument("rf"));
            }
            if(call.hasArgument("ps")) {
                data.put("ps", call.argument("ps"));
            }
            if(call.hasArgument("isFTUEShown")) {
                data.put("isFTUEShown", call.argument("isFTUEShown"));
            }

        } catch (Exception e) {

        }
        switch (action){
            case "handleMiniGamesData" :
                handleMiniGamesData(data);
                break;
            case "handleDataFromXWord" :
                handleDataFromXWord(data);
                break;
            case "updatePopupStatus" :
                updatePopupStatus(data);
                break;
            case "closeGame":
                closeGame(data);
                break;
            case "setIsEligibleForLbLiteFtueToFalse":
                setIsEligibleForLbLiteFtueToFalse();
                break;
            // This handler receives the channel method name, not the collected data.
            case "startRewardedVideo":
                startRewardedVideo(call.method);
                break;
            case "playInterstitial":
                playInterstitial(data);
                break;
            case "onPlayAnotherAction":
                onPlayAnotherAction();
                break;
            case "contentAllocationDone":
                updateContentAllocation(data);
                break;
            case "fetchLB":
                fetchLBOnFirstWordClear(data);
                break;
            case "redirectToLbScreen":
                redirectToLbScreen(data);
                break;
            case "updatePSContentCheckAndDownloadStatus":
                updatePSContentCheckAndDownloadStatus();
                break;
            // The two LetterHunt events go through GameSpecific.sendCallBack instead of
            // Util.sendJSCallBack, carrying the collected data as JSON text.
            case "objectRevealed":
                GameSpecific.sendCallBack("psMiniGamesObj.letterHuntObjectRevealed", data.toString());
                break;
            case "assetsDownloaded":
                GameSpecific.sendCallBack("psMiniGamesObj.letterHuntAssetsDownloaded", data.toString());
                break;
            // respHandler, startRVForBooster and initComplete read their own arguments straight
            // from the call and ignore the collected data.
            case "respHandler":
                respHandler(call.argument("resp"));
                break;
            case "startRVForBooster":
                startRVForBooster(call.argument("gameName"));
                break;
            case "initComplete":
                initComplete(call.argument("gameName"));
                break;
            case "setShouldShowInGameFtueToFalse":
                setShouldShowInGameFtueToFalse(data);
                break;
            // Unknown actions are ignored.
            default:
                break;
        }

        // Always true, so the caller cannot tell a handled action from an ignored one.
        return true;
    }

    public static void setShouldShowInGameFtueToFalse(JSONObject data) {
        Util.sendJSCallBack("miniEventsAdvancedOptsObj.setShouldShowInGameFtueToFalse", data.toString());
    }

    public static void initComplete(String gameName) {
        Util.sendJSCallBack("psMiniGamesObj.miniGameInitComplete", gameName);
    }

    /**
     * Every backslash is doubled before sending, so input a\b arrives as a\\b.
     */
    public static void respHandler(String data) {
        String data1 = data.replace("\\", "\\\\");
        Log.d("DTC", "PSMiniGames -> control reached on Native side and calling respHandler "+data1);
        try{
            Util.sendJSCallBack("psMiniGamesObj.respHandler", data1);
        }catch (Exception e){
            Log.d("DTC", "PSMiniGames -> control reached on Native side and calling respHandler catch "+e.toString());
        }
    }

    public static void startRVForBooster(String args) {
        Util.sendJSCallBack("psMiniGamesObj.startRVForBooster", args);
    }

    public static void setIsEligibleForLbLiteFtueToFalse() {
        Util.sendJSCallBack("miniEventsAdvancedOptsObj.setIsEligibleForLbLiteFtueToFalse", "");
    }

    public static void fetchLBOnFirstWordClear(JSONObject args) {
        Util.sendJSCallBack("psMiniGamesObj.fetchLBOnFirstWordClear", args.toString());
    }

    public static void updatePopupStatus(JSONObject args) {
        Util.sendJSCallBack("psMiniGamesObj.updatePopupStatus", args.toString());
    }

    /**
     * Returns the second dash-separated field as an int, for example "gold-4" gives 4. Input
     * without a dash throws ArrayIndexOutOfBoundsException, and a non-number throws
     * NumberFormatException. Both reach the caller.
     */
    public static int getRequiredTicketCount(String entryFee) {
        return Integer.parseInt(entryFee.split("-")[1]);
    }

    /**
     * Maps a route to its content key: WordSearch to word_search, LetterRush to anagram, Boggle to
     * boggle. XWordSearch keeps its name. Unmapped names such as LetterHunt are returned
     * unchanged.
     */
    public static String getContentNameFromGameName(String gameRoute) {
        switch (gameRoute) {
            case WORD_SEARCH:
                return "word_search";
            case "LetterRush":
                return "anagram";
            case "XWordSearch":
                return "XWordSearch";
            case "Boggle":
                return "boggle";
            default:
                return gameRoute;
        }
    }

}
