package in.mellavo.common.flutter;

/**
 * Both methods have empty bodies, so calling them has no effect.
 */
public class FlutterPopupBridge {

  public static void sendDataToPopupModule(String params, Boolean isActivity, Boolean addToCriticalQueue) {
  }

  public static void initializePopupEngine() {
  }

}
