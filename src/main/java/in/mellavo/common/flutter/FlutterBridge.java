/*
 * Routes JSON messages from Java to the main Flutter engine and records whether the Flutter screen
 * should show a banner. init must run first: it builds the engine provider, the main engine
 * operator over the shared critical queue, and the popup bridge. Before that, a send is dropped
 * with a log, unless the three-argument overload asks for it to be queued in mainChannelQueue.
 * FlutterViewActivity reads the banner flag later, when it is created.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

import org.json.JSONObject;

public class FlutterBridge {
    private static Activity activity;
    public static final String TAG = "FlutterBridge";

    /**
     * Static and created eagerly so messages can be queued before init, which then hands this same
     * queue to the main operator.
     */
    private static FlutterChannelCriticalQueue mainChannelQueue = new FlutterChannelCriticalQueue();
    private static FlutterEngineProvider engineProvider;
    private static FlutterEngineOperator mainEngineOperator;

    public static void sendDataToFlutterModule(String jsonString, boolean shouldCloseCompletely) {
        // A closing message clears the banner flag unless the four-argument overload has turned
        // the reset off for its own nested call.
        if (shouldResetBannerStatus && shouldCloseCompletely) {
            shouldShowBanner = false;
        }

        FlutterEngineOperator operator = mainEngineOperator;
        if(operator == null) {
            Log.i(TAG, "Main Engine not yet initialized. Message not sent. Message=" + jsonString);
            return;
        }

        operator.sendData(jsonString, shouldCloseCompletely);
    }

    public static void sendDataToFlutterModule(String jsonString, boolean shouldCloseCompletely, boolean sendToMainEngineIfCacheEngineEmpty) {
        if (shouldResetBannerStatus && shouldCloseCompletely) {
            shouldShowBanner = false;
        }

        // Queue only when the caller opts in and init has not yet created the operator; otherwise
        // fall through to the two-argument overload, which drops the message if the operator is
        // still missing.
        if(sendToMainEngineIfCacheEngineEmpty && mainEngineOperator == null) {
            mainChannelQueue.addToQueue(jsonString, shouldCloseCompletely, false);
            return;
        }

        sendDataToFlutterModule(jsonString, shouldCloseCompletely);
    }

    private static boolean shouldShowBanner = false;
    private static boolean shouldResetBannerStatus = true;

    public static void sendDataToFlutterModule(String jsonString, boolean shouldCloseCompletely, boolean sendToMainEngineIfCacheEngineEmpty, boolean shouldShow) {
        // Sets the flag and turns off the reset so the nested call cannot clear it even when
        // shouldCloseCompletely is true; the reset is turned back on afterwards. Example: (msg,
        // true, false, true) leaves shouldShowBanner true.
        shouldShowBanner = shouldShow;
        shouldResetBannerStatus = false;
        sendDataToFlutterModule(jsonString, shouldCloseCompletely, sendToMainEngineIfCacheEngineEmpty);
        shouldResetBannerStatus = true;
    }

    private  static boolean flutterBannerPositionTop = false;
    public static void setFlutterBannerPositionTop(boolean status) {flutterBannerPositionTop = status;}

    public static boolean getFlutterBannerPositionTop() {return flutterBannerPositionTop;}
    public static boolean getShouldShowBanner() {
        return shouldShowBanner;
    }
    private static boolean isInitialized = false;
    public static void init(Activity activity) {
        // A second call is refused so the engine provider and main operator are never rebuilt.
        if(isInitialized) {
            Log.e(TAG, "Flutter Bridge already initialized. Cannot call init multiple times");
            return;
        }

        FlutterBridge.activity = activity;
        engineProvider = new FlutterEngineProvider(activity);
        Log.i(TAG, "flutter - main engine is initialized from Java");
        mainEngineOperator = new FlutterEngineOperator(activity, engineProvider.getEngineInfo("main"), mainChannelQueue, FlutterViewActivity.class);

        FlutterPopupBridge.init(activity, engineProvider);

        isInitialized = true;
    }

    public static void sendStateToFlutterModule(String route, String action) {
        JSONObject mesage = new JSONObject();
        try {
            mesage.put("route", route);
            mesage.put("action", action);
            // If any put throws, the exception is logged and the message is still sent with
            // whatever keys were already added.
            mesage.put("appActive", PSUtil.isOnAnyAppActivity());
        } catch (Exception e) {
            Analytics.logException(e);
        }

        sendDataToFlutterModule(mesage.toString(), false);
    }
}
