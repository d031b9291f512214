package in.mellavo.common.flutter;

import android.app.Activity;
import android.util.Log;

/**
 * Routes JSON messages to the "popup" engine that FlutterEngineProvider makes. init (from
 * FlutterBridge.init) keeps the activity and provider; the engine and its operator are made only
 * when initializePopupEngine is called. Until then a message is queued when addToCriticalQueue asks
 * for it, and dropped otherwise.
 */
public class FlutterPopupBridge {
  private static final String TAG = "FlutterBridge";
  private static Activity activity;
  private static FlutterEngineProvider engineProvider;
  private static FlutterChannelCriticalQueue popupChannelQueue = new FlutterChannelCriticalQueue();
  private static FlutterEngineOperator popupEngineOperator;

  public static void init(Activity activity, FlutterEngineProvider provider) {
    FlutterPopupBridge.activity = activity;
    engineProvider = provider;
  }

  public static void sendDataToPopupModule(String params, Boolean isActivity, Boolean addToCriticalQueue) {
    FlutterEngineOperator operator = popupEngineOperator;
    if (operator == null) {
      if (addToCriticalQueue) {
        popupChannelQueue.addToQueue(params, isActivity, false);
      } else {
        Log.i(TAG, "Popup Engine not yet initialized. Message not sent. Message=" + params);
      }
      return;
    }

    operator.sendData(params, isActivity);
  }

  public static void initializePopupEngine() {
    if (popupEngineOperator != null) {
      return;
    }
    if (engineProvider == null) {
      Log.e(TAG, "Flutter Bridge not initialized. Popup engine not started");
      return;
    }

    popupEngineOperator = new FlutterEngineOperator(activity, engineProvider.getEngineInfo(FlutterEngineProvider.POPUP_ENGINE), popupChannelQueue, FlutterViewActivity.class);
  }

}
