/*
 * Native side of a cross-promotion install flow driven from Dart. handleDartCall dispatches method
 * names with comma-separated arguments. startInstall either opens the store, launches a
 * blacklisted game or starts an install, and progress arrives later through updateInstallState.
 * Messages to the Flutter popup engine go through FlutterPopupBridge as route/controller/action
 * JSON. A view request made before the popup reports a successful init is held and replayed by
 * handleInitStatus. All state is static: the active-install set, the last phase per package and
 * the blacklist are written here and read by startInstall.
 */
package in.mellavo.pspn;

import in.mellavo.PSPNGameSpecific;
import in.mellavo.common.PSDTXPromoInstalls;
import in.mellavo.common.PSUtil;
import in.mellavo.common.flutter.FlutterPopupBridge;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class XPromoIgniteHandler {
  private static final String FLUTTER_ROUTE = "pspn";
  private static final String FLUTTER_CONTROLLER = "dtignite";
  private static final String FLUTTER_ACTION_INIT = "init";
  private static final String FLUTTER_ACTION_VIEW = "view";
  private static final String FLUTTER_ACTION_UPDATE = "update";

  /**
   * Codes Dart sends with "initStatus"; only INIT_STATUS_SUCCESS changes any state.
   */
  public static final int INIT_STATUS_UNKNOWN = -1;
  public static final int INIT_STATUS_FAIL = 0;
  public static final int INIT_STATUS_SUCCESS = 1;

  public static final int DEFAULT_AUTO_CLOSE_DURATION = 0;
  public static final String MSG_OFFLINE_ERROR = "Looks like you’re not connected to the internet. Please try again when you’re online.";
  public static final String MSG_DOWNLOAD_AWAITED = "Another download in progress";
  public static final String MSG_DOWNLOAD_QUEUED = "Download already queued";

  private static boolean isModalInitialized = false;
  private static boolean isIgniteConnected = false;
  private static String packagesEncoded = "";

  private static JSONObject pendingViewParams = null;
  /**
   * Packages whose install has started and that have had no installed or failed update yet.
   */
  private static Set<String> activeInstallations = new HashSet<>();
  /**
   * Maps a package name to a tag that is appended to the tracked action name, e.g. "gp_installed_"
   * plus the tag.
   */
  private static Map<String, String> blacklistedPackages = new HashMap<String, String>();
  /**
   * Holds only downloading or installing; a missing entry is reported as PHASE_SCHEDULED.
   */
  private static Map<String, Integer> lastProgressPhase = new HashMap<String, Integer>();

  public static final String TRACK_XPROMO = "Xpromo";
  public static final String TRACK_STI_V2 = "sti_v2";
  public static final int PROGRESS_UNKNOWN = -1;
  /**
   * PHASE_* values are the state codes passed to updateInstallState and forwarded to Dart as
   * "phase".
   */
  public static final int PHASE_SCHEDULED = -1;
  public static final int PHASE_DOWNLOADING = 0;
  public static final int PHASE_INSTALLING = 1;
  public static final int PHASE_INSTALLED = 2;
  public static final int PHASE_FAILED = 3;

  public static String getAvailablePackages() {
    return packagesEncoded;
  }

  public static boolean getIgniteConnectionStatus() {
    return isIgniteConnected;
  }

  public static Integer getLastProgressPhase(String packageName) {
    if (lastProgressPhase.containsKey(packageName)) {
      return lastProgressPhase.get(packageName);
    }

    return PHASE_SCHEDULED;
  }

  public static void handleDartCall(MethodCall call, MethodChannel.Result result) {
    final String method = call.argument("method");
    final String args = call.argument("args");
    int code = -1;
    // Limit -1 keeps trailing empty fields, so "a,b," splits into three items.
    final String[] argsSplit = args.split(",", -1);

    switch (method) {
      case "initModalView":
        initModalView(argsSplit[0]);
        result.success(null);
        break;
      case "packagesAvailable":
        result.success(getAvailablePackages());
        break;
      case "connectionStatus":
        result.success(getIgniteConnectionStatus());
        break;
      case "startInstall":
        if (argsSplit.length >= 5) {
          boolean showModal = true;
          boolean singleTap = false;
          // These defaults survive parse failures. The parses run in order, so with five fields,
          // e.g. "pkg,task,50,true,false", both flags are set, reading a sixth field then throws,
          // and closeDelay stays 0.
          int closeDelay = 0;

          try {
            showModal = Boolean.parseBoolean(argsSplit[3]);
            singleTap = Boolean.parseBoolean(argsSplit[4]);
            closeDelay = Integer.parseInt(argsSplit[5]);
          } catch (Exception e) {}

          startInstall(argsSplit[0], argsSplit[1], argsSplit[2], showModal, singleTap, closeDelay);
        }
        // Success is returned even when too few fields arrived and nothing was started.
        result.success(true);
        break;
      case "cancelTask":
        if (argsSplit.length >= 2) {
          cancelTask(argsSplit[0], argsSplit[1]);
        }
        result.success(true);
        break;
      case "initStatus":
        try {
          // An unparsable code leaves -1, which is INIT_STATUS_UNKNOWN and is ignored by
          // handleInitStatus.
          code = Integer.parseInt(argsSplit[0]);
        } catch (Exception e) {}

        handleInitStatus(code);
        result.success(null);
        break;
      case "updateBlacklist":
        updateBlacklistedPackages(args);
        result.success(null);
        break;
    }
  }

  public static void initModalView(String env) {
    // The popup engine is started before the init message is sent.
    FlutterPopupBridge.initializePopupEngine();

    try {
      JSONObject mesage = new JSONObject();
      mesage.put("route", FLUTTER_ROUTE);
      mesage.put("controller", FLUTTER_CONTROLLER);
      mesage.put("action", FLUTTER_ACTION_INIT);

      JSONObject initParams = new JSONObject();
      initParams.put("isTablet", PSUtil.isTablet());
      initParams.put("env", env);
      initParams.put("gameId", 8);
      mesage.put("initParams", initParams);

      FlutterPopupBridge.sendDataToPopupModule(mesage.toString(), false, true);
    } catch (Exception e) {}
  }

  public static void setAvailablePackages(List<String> data) {
    // Stored as one comma-joined string and returned unchanged to Dart for "packagesAvailable".
    String encoded = String.join(",", data);
    packagesEncoded = encoded;
  }

  public static void setIgniteConnectionStatus(boolean data) {
    isIgniteConnected = data;
  }

  private static void handleInitStatus(int code) {
    if (code == INIT_STATUS_SUCCESS) {
      isModalInitialized = true;

      // Replays the single held request and clears it so it is sent only once.
      if (pendingViewParams != null) {
        showModalPopup(pendingViewParams);
        pendingViewParams = null;
      }
    }
  }

  private static void showModalPopup(JSONObject viewParams) {
    try {
      // Until the popup engine reports a successful init, keep the first request to show later
      if (!isModalInitialized) {
        // Only the first request is kept while waiting; later ones are dropped, not queued.
        if (pendingViewParams == null) pendingViewParams = viewParams;
        return;
      }

      JSONObject mesage = new JSONObject();
      mesage.put("route", FLUTTER_ROUTE);
      mesage.put("controller", FLUTTER_CONTROLLER);
      mesage.put("action", FLUTTER_ACTION_VIEW);
      mesage.put("viewParams", viewParams);

      FlutterPopupBridge.sendDataToPopupModule(mesage.toString(), false, true);
    } catch (Exception e) {}
  }

  public static void startInstall(
      String packageName,
      String taskId,
      String reward,
      boolean showModal,
      boolean singleTap,
      int closeDelay
  ) {
    // Blacklisted packages skip the install flow entirely: the game is launched if installed,
    // otherwise its store page opens through the market scheme.
    if (blacklistedPackages.containsKey(packageName)) {
      if (PSUtil.isAppInstalled(packageName)) {
        trackStiActions("gp_installed_" + blacklistedPackages.get(packageName), taskId, showModal ? "modal" : "other", singleTap ? "1" : "2", packageName);
        PSUtil.launchAnotherGame(packageName);
      } else {
        trackStiActions("gp_fallback_" + blacklistedPackages.get(packageName), taskId, showModal ? "modal" : "other", singleTap ? "1" : "2", packageName);
        PSUtil.openUrl("market://details?id=" + packageName);
      }

      return;
    }

    if (!PSUtil.isOnline()) {
      PSUtil.showMessage(MSG_OFFLINE_ERROR);
      return;
    }

    // When any install is active, the user is told and the tap is tracked, but the method goes on.
    // A different package still starts its own install below, and the popup is still shown.
    if (activeInstallations.size() > 0) {
      if (activeInstallations.contains(packageName)) {
        PSUtil.showMessage(MSG_DOWNLOAD_QUEUED);
      } else {
        PSUtil.showMessage(MSG_DOWNLOAD_AWAITED);
      }

      trackStiActions("download_queue", taskId, showModal ? "modal" : "other", singleTap ? "1" : "2", packageName);
    }

    // An install starts at most once per package until updateInstallState ends it, and only for
    // modal or single-tap requests.
    if (!activeInstallations.contains(packageName) && (showModal || singleTap)) {
      activeInstallations.add(packageName);
      PSDTXPromoInstalls.attemptInstall(packageName);
    }

    try {
      JSONObject taskData = new JSONObject();
      taskData.put("packageName", packageName);
      taskData.put("source", taskId);
      // reward must be an integer string; otherwise the exception is swallowed and no popup is
      // shown, though an install may already have started above.
      taskData.put("reward", Integer.parseInt(reward));
      taskData.put("fromModal", showModal);
      taskData.put("singleTap", singleTap);
      taskData.put("duration", closeDelay);

      showModalPopup(taskData);
    } catch (Exception e) {}
  }

  public static void trackStiActions(String action, String taskId, String source, String tapCount, String pkgName) {
    PSPNGameSpecific.trackCounter(
        TRACK_XPROMO,
        TRACK_STI_V2,
        action,
        taskId,
        source,
        tapCount,
        pkgName,
        "",
        ""
    );
  }

  public static void cancelTask(String packageName, String taskId) {
    PSDTXPromoInstalls.cancelTask(packageName);
  }

  public static void updateBlacklistedPackages(String data) {
    // Empty input keeps the current blacklist; otherwise the map is replaced, so packages missing
    // from the new list are dropped. Example: "a.b:x,c.d" keeps only a.b→x, because c.d has no
    // colon, and "e:f:g" would be skipped for having three parts.
    if (!data.equals("")) {
      blacklistedPackages = new HashMap<String, String>();
      String[] entries = data.split(",", -1);

      for (String entry : entries) {
        String[] entrySplit = entry.split(":", -1);

        if (entrySplit.length == 2) {
          blacklistedPackages.put(entrySplit[0], entrySplit[1]);
        }
      }
    }
  }

  public static void updateInstallState(String taskId, String packageName, int state, int percent) {
    try {
      JSONObject taskData = new JSONObject();
      taskData.put("taskId", taskId);
      taskData.put("packageName", packageName);
      taskData.put("phase", state);
      taskData.put("progress", percent);

      JSONObject mesage = new JSONObject();
      mesage.put("route", FLUTTER_ROUTE);
      mesage.put("controller", FLUTTER_CONTROLLER);
      mesage.put("action", FLUTTER_ACTION_UPDATE);
      mesage.put("stateInfo", taskData);

      FlutterPopupBridge.sendDataToPopupModule(mesage.toString(), false, true);
    } catch (Exception e) {}

    // Only in-progress phases are remembered. Installed or failed removes the package from both
    // collections, so a later startInstall for it can begin a new install.
    if (state == PHASE_DOWNLOADING || state == PHASE_INSTALLING) {
      lastProgressPhase.put(packageName, state);
    }

    if (state == PHASE_INSTALLED || state == PHASE_FAILED) {
      activeInstallations.remove(packageName);
      lastProgressPhase.remove(packageName);
    }
  }
}
