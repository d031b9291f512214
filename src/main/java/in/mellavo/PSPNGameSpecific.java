/*
 * Thin static facade used by shared cross-promotion code to reach this game. It forwards Flutter
 * messages to FlutterBridge, app checks and shared data to XPromoUtil, and tracking to Track.
 * Key-value storage goes through GameSpecific and JS callbacks through Util, so both see the same
 * Cocos2d-x storage and the same JS bridge as the rest of the game.
 */
package in.mellavo;

import android.content.Context;

import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.pspn.XPromoUtil;

public class PSPNGameSpecific {
    public static final int GAME_ID = 8;
    public static final String TAG = "DTC";
    public static final String QUESTS_DATA = "wc_quests.json";
    public static final String QUESTS_NOTIF_DATA = "notif_wc_quests.json";
    public static final String QUESTS_COME_BACK_NOTIF = "come_back_notif_wc_quests.json";

    public static void sendDataToFlutterModule(String dataString, boolean isPrivate) {
        FlutterBridge.sendDataToFlutterModule(dataString, isPrivate);
    }
    
    /**
     * Adds isSharingAllowed to the two-argument form; both are passed straight through to
     * FlutterBridge.
     */
    public static void sendDataToFlutterModule(String dataString, boolean isPrivate, boolean isSharingAllowed) {
        FlutterBridge.sendDataToFlutterModule(dataString, isPrivate, isSharingAllowed);
    }

    public static boolean areAnyOfTheAppsAvailable(String dataString) {
        return (XPromoUtil.areAnyOfTheAppsInstalled(dataString));
    }

    public static long getCurrentServerTime() {
        return (PSUtil.getCurrentServerTime());
    }

    public static void gettingSharedData(String saveKey, String data) {
        XPromoUtil.gettingSharedData(saveKey, data);
    }

    public static String loadFromLocalStorage(String key) {
        return (GameSpecific.loadFromLocalStorage(key));
    }

    public static void logException(Exception e) {
        Analytics.logException(e);
    }

    public static void saveFileAs(String outputFileName, byte[] filePieces) {
        Util.saveFileAs(outputFileName, filePieces);
    }

    /**
     * Intentionally empty here, so callers get no notification data saved.
     */
    public static void saveNotifData(int alarmCnt, boolean isBigText, boolean resetNotif) {
        // No implementation in PSPN.
    }

    public static boolean saveToLocalStorage(String key, String value) {
        return (GameSpecific.saveToLocalStorage(key, value));
    }

    /**
     * The first argument is passed as the JS function name and the second as its parameter string,
     * whatever the parameter names say.
     */
    public static void sendJSCallBack(String purchaseOrderId, String productId) {
        Util.sendJSCallBack(purchaseOrderId, productId);
    }

    /**
     * Only Track receives the context here; the other facades rely on GameSpecific.setContext or
     * setActivity.
     */
    public static void setContext(Context context) {
        Track.setContext(context);
    }

    public static void shareDataBetweenGames(String key, String value) {
        XPromoUtil.shareDataBetweenGames(key, value);
    }

    public static void showMessage(String message) {
        Util.showMessage(message);
    }

    public static void trackCounter(String type, String campaign, String subType, String tag, String counter, String value2, String category, final String input, final String score) {
        Track.trackCounter(type, campaign, subType, tag, counter, value2, category, input, score);
    }
}
