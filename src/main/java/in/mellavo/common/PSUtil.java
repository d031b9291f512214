/*
 * Acts as the static hub between the host activity, the Flutter module, ad mediation and the
 * game-specific layer. init stores the activity and context and hands them to the analytics,
 * tracking, login, notification, server-time and mediation helpers, then starts the offerwall,
 * Flutter bridge and Facebook wrapper after a short timer. Each lifecycle callback forwards its
 * event to Flutter, mediation and GameSpecific in a fixed order. The in-app update flow lives in
 * forceUpdate, and onResume re-runs it while its pending flags are set. The device, version,
 * network, Adjust and file helpers all read the activity or context stored here, so init or
 * setContext must run before them.
 */
package in.mellavo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.tapjoy.Tapjoy;

import in.mellavo.AdsGameSpecific;
import in.mellavo.Constants;
import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.offerwall.Offerwall;
import in.mellavo.common.experimental.AdIntelligence;
import in.mellavo.common.experimental.Speak;
import in.mellavo.common.flutter.FlutterBaseActivity;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * All state is static, so one copy is shared across the process. Many getters use activity or
 * context directly, so they depend on init having stored one first.
 */
public class PSUtil {
    public static final String FLUTTER_ROUTE_NAME = "psUtil";
    /**
     * Assigned only by init. Used for system services, display metrics, dialogs, toasts and as the
     * host for update flows.
     */
    private static Activity activity;
    /**
     * Held apart from activity, which stays the one given to init. Written only through
     * setCurrentActivity, which also passes it on to GameSpecific.
     */
    private static Activity currentActivity;
    /**
     * Set by init to the same activity, or replaced later by setContext. Some helpers check it for
     * null and return a fallback; others use it as is.
     */
    private static Context context = null;
    /**
     * True from onPause until the next onResume.
     */
    private static boolean appPaused = false;
    /**
     * Created on first use by getmRequestQueue and reused after that.
     */
    private static RequestQueue mRequestQueue = null;

    /**
     * Set true at the start of onResume and false in onStop. It is combined with
     * FlutterBaseActivity's moving flag in isActualAppResume and isOnAnyAppActivity.
     */
    private static boolean isMovingToGame = false;

    /**
     * Replaced with a fresh manager each time forceUpdate or checkForPendingInstall runs. The
     * install-state listener and the install dialog read it through getAppUpdateManager, so they
     * act on whichever manager was created most recently.
     */
    private static AppUpdateManager appUpdateManager = null;
    /**
     * The install-state listener most recently registered by forceUpdate, and the manager it was
     * registered on, so it can be unregistered before another one is added.
     */
    private static AppUpdateManager registeredUpdateManager = null;
    private static InstallStateUpdatedListener registeredInstallListener = null;
    /**
     * Filled from availableVersionCode when forceUpdate finds an update.
     */
    private static int versionNumberToUpdate = 0;
    /**
     * Delay in milliseconds before init runs its deferred startup work; default 1500.
     * setDelayedInitTime only has an effect if it is called before init.
     */
    private static int delayedInitTime = 1500;
    /**
     * Set when the immediate (hard) flow starts and cleared once the download finishes. While it
     * is true, every onResume starts the hard update again.
     */
    private static boolean isForcedUpdatePending = false;
    /**
     * Set when a flexible (soft) flow starts with restartGame true and cleared on download. While
     * it is true and no hard update is pending, each resume retries the soft update.
     */
    private static boolean shouldForceSoftUpdate = false;
    /**
     * Keeps the update_click event to one per process. This class sets it to true and never back
     * to false.
     */
    private static boolean updateStartTrackingFired = false;

    /**
     * Set when Dart reports configInitSuccess. Public, so other code may read it directly as well
     * as through getFlutterConfigInitDone.
     */
    public static boolean initConfigDone= false;
    public static HashMap<String, Activity> activityMap = new HashMap<>();
    /**
     * Receives the activity and game callbacks in init, and every lifecycle event afterwards.
     */
    private static final Mediation mediation = Mediation.getInstance();
    private static final AdsGameSpecific adsGameSpecific = new AdsGameSpecific();
    /**
     * Time of the last real connectivity query, in seconds. It starts at 0, so the first call to
     * hasNetworkConnectivity always queries.
     */
    private static long lastNetworkCheck = 0;
    /**
     * Cached result of that query. It defaults to true until a real query says otherwise.
     */
    private static boolean userIsNetworkConnected = true;
    /**
     * Filled asynchronously by the Adjust adid listener. Empty until then.
     */
    private static String cachedAdjustId = "";
    /**
     * Filled asynchronously with the attribution JSON. Null until the listener delivers it.
     */
    private static String adjustAttributionCache = null;



    /**
     * Runs from onResume. A pending hard update wins over a soft one: with both flags set, only
     * forceUpdate("2", false) runs. The soft retry passes restartGame true, so
     * shouldForceSoftUpdate is set again if the flexible flow restarts.
     */
    public static void checkAndTriggerPendingUpdateFlow() {
         if (isForcedUpdatePending) {
             forceUpdate("2", false);
         } else if (shouldForceSoftUpdate) {
             forceUpdate("1", true);
         }
    }

    /**
     * Creates a new manager and checks for an update that is already under way rather than
     * starting a new one.
     */
    public static void checkForPendingInstall() {
        appUpdateManager = AppUpdateManagerFactory.create(context);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // A flexible update whose download finished earlier is installed now. completeUpdate
            // hands control to Play to install and restart the app.
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                appUpdateManager.completeUpdate();
            }

            // An update this app started is still running, for example an immediate flow that was
            // left. The flow is resumed as an immediate update with request code 1, the same
            // request code forceUpdate uses.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    // Any failure to resume the flow is swallowed, so the success listener never
                    // throws back to Play services.
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 1);
                } catch (Exception ignored) {
                }
            }
        });

    }
    /**
     * Collects user, device and tracking details into a JSON object with route helpCenter and
     * passes it to the Flutter module with the flag true. The caller supplies theme, reason,
     * issue, pnp, puzzle count and gsConfig; extra is not written.
     */
    public static void contactUs(String reason, String issue, String extra, String theme, String pnp, String puzzlesSolved, String gsConfig) {
        User user = null;
        String trackingRefId = "";
        // If User.get or getTrackingRefId throws, the tracking ref falls back to an empty string.
        try {
            user = User.get();
            trackingRefId = user.getTrackingRefId();
        } catch (Exception err) {
            trackingRefId = "";
        }

        JSONObject sendData = new JSONObject();
        // Fields are added in order inside one try. The first exception stops further fields from
        // being added, but the partly filled object is still sent below.
        try {
            sendData.put("route", "helpCenter");
            sendData.put("theme", theme);
            sendData.put("r", reason);
            sendData.put("pi", user.getPsId());
            sendData.put("tr", trackingRefId);
            sendData.put("g", "8");
            sendData.put("c", "0");
            sendData.put("v", "" + getVersionCode());
            sendData.put("o", "" + getOsVersion());
            sendData.put("a", "");
            sendData.put("cc", getCountry());
            sendData.put("m", getDeviceModel());
            sendData.put("cn", user.getChosenName());
            sendData.put("ce", user.getChosenEmail());
            sendData.put("issue", issue);
            sendData.put("t", Track.getLastNJsTracking());
            sendData.put("gi", user.getGameUserInfoHash());
            sendData.put("createdAt", user.getCreated());
            sendData.put("email", user.getEmail());
            sendData.put("pnp", pnp);
            // Prefixes the count with a label, e.g. puzzlesSolved "42" gives "PuzzlesSolved^42".
            sendData.put("p", "PuzzlesSolved^" + puzzlesSolved);
            sendData.put("gsConfig", gsConfig);
        } catch (Exception err) {
        }

        // Runs whether or not filling the object succeeded.
        FlutterBridge.sendDataToFlutterModule(sendData.toString(), true);
    }

    /**
     * The path is resolved under the app's internal files directory, and the folder itself is
     * removed along with its contents. It returns false when there is no context, when the path is
     * missing or is not a directory, or when any deletion fails.
     */
    public static boolean deleteFolder(String path_inside_files) {
        try {
            if (context == null) {
                return false;
            }
            File folder = new File(context.getFilesDir(), path_inside_files);
            if (!folder.exists() || !folder.isDirectory()) {
                return false;
            }
            return deleteRecursively(folder, 0);
        } catch (Exception err) {
            Analytics.logException(err);
        }
        return false;
    }

    /**
     * Deletes depth first and stops at the first failure, so entries already removed stay gone.
     * Depth counts from the top folder at 0, and any entry deeper than 20 returns false. For
     * example, a file at depth 21 fails, and that false travels up and aborts every parent call.
     */
    private static boolean deleteRecursively(File file, int depth) {
        if (depth > 20) {
            return false;
        }
        try {
            if (file == null || !file.exists()) {
                return false;
            }
            if (file.isDirectory()) {
                // listFiles can return null, for example on an I/O error. In that case the
                // directory is still attempted as if empty.
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (!deleteRecursively(child, depth + 1)) {
                            return false;
                        }
                    }
                }
            }
            // File.delete removes a directory only when it is empty, which is why the children are
            // deleted first.
            return file.delete();
        } catch (Exception err) {
            Analytics.logException(err);
            return false;
        }
    }

    /**
     * Package-private access used by the delayed init timer and the alert runnable. Both read the
     * activity at the time they run.
     */
    static Activity getActivityRef() {
        return activity;
    }

    /**
     * The code is a string: "0" does nothing, "1" is the soft (flexible) update and "2" the hard
     * (immediate) one. Any other value is logged as hard but starts no flow. For example, "3" with
     * an update available falls through to checkAndResumeGameFlow. Every path that does not start
     * a flow hands control back to GameSpecific.checkAndResumeGameFlow with the same arguments.
     */
    public static void forceUpdate(String forceUpdate, boolean restartGame) {
        if (forceUpdate.equals("0")) {
            return;
        }
        String forceLog = forceUpdate.equals("1") ? "soft" : "hard";
        // A new manager is created and stored before the listener is registered, so the listener's
        // getAppUpdateManager calls hit this manager until another call replaces it.
        appUpdateManager = AppUpdateManagerFactory.create(context);
        InstallStateUpdatedListener stateUpdatedListener =
                new InstallStateUpdatedListener() {
                    @Override
                    public void onStateUpdate(InstallState state) {
                        getAppUpdateManager().getAppUpdateInfo();
                        Log.i("DTC", "force update install start");
                        // The pending flag is cleared before completeUpdate so that a later resume
                        // does not start the same update again. Then the install is triggered and
                        // install_success is tracked with the soft or hard label.
                        if (state.installStatus() == InstallStatus.DOWNLOADED) {
                            if (!forceUpdate.equals("0")) {
                                try {
                                    if (forceUpdate.equals("1")) {
                                        setShouldForceSoftUpdate(false);
                                        getAppUpdateManager().completeUpdate();
                                        Track.trackCounterNative("dialog", "", "", "force_update", "install_success", "soft", "", "", "");
                                    } else {
                                        setForcedUpdatePending(false);
                                        getAppUpdateManager().completeUpdate();
                                        Track.trackCounterNative("dialog", "", "", "force_update", "install_success", "hard", "", "", "");
                                    }
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }

                        } else if (state.installStatus() == InstallStatus.DOWNLOADING) {
                            // DOWNLOADING is reported many times while bytes arrive. The flag
                            // limits update_click to the first report.
                            if (!isUpdateStartTrackingFired()) {
                                Track.trackCounterNative("dialog", "", "", "force_update", "update_click", forceLog, "", "", "");
                                setUpdateStartTrackingFired(true);
                            }

                        } else if (state.installStatus() == InstallStatus.FAILED) {
                            Track.trackCounterNative("dialog", "", "", "force_update", "fail", forceLog, "", "", "");
                        } else if (state.installStatus() == InstallStatus.CANCELED) {
                            Track.trackCounterNative("dialog", "", "", "force_update", "cancel", forceLog, "", "", "");
                        }
                    }
                };
        Log.i("DTC", "this is force update v " + forceUpdate);
        if (registeredUpdateManager != null && registeredInstallListener != null) {
            registeredUpdateManager.unregisterListener(registeredInstallListener);
        }
        registeredUpdateManager = appUpdateManager;
        registeredInstallListener = stateUpdatedListener;
        appUpdateManager.registerListener(stateUpdatedListener);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            try {
                Log.i("DTC", "force update start " + appUpdateInfo.updateAvailability());
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    Log.i("DTC", "force update available");
                    versionNumberToUpdate = appUpdateInfo.availableVersionCode();
                    if (!forceUpdate.equals("0")) {
                        // Soft needs both Play allowing a flexible update and the "1" code. If
                        // Play disallows it, the code falls to the final else and the game flow
                        // resumes without an update.
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && forceUpdate.equals("1")) {
                            Log.i("DTC", "force update flexible");
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, 1);
                            // Only when restartGame is true does onResume keep retrying the soft
                            // update.
                            if (restartGame) {
                                shouldForceSoftUpdate = true;
                            }
                            Track.trackCounterNative("dialog", "", "", "force_update", "view", "soft", "", "", "");
                        } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) && forceUpdate.equals("2")) {
                            Log.i("DTC", "force update immediate");
                            // Set before the flow starts, so a resume that happens while or after
                            // the immediate screen is shown re-enters the hard update.
                            isForcedUpdatePending = true;

                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 1);
                            Track.trackCounterNative("dialog", "", "", "force_update", "view", "hard", "", "", "");
                        } else {
                            // Reached when the requested type is not allowed by Play or the code
                            // is neither "1" nor "2".
                            GameSpecific.checkAndResumeGameFlow(forceUpdate, restartGame);
                        }
                    } else {
                        Log.i("DTC", "force update not starting:" + forceUpdate);
                        GameSpecific.checkAndResumeGameFlow(forceUpdate, restartGame);
                    }
                } else {
                    Log.i("DTC", "force update no update available:" + forceUpdate);
                    GameSpecific.checkAndResumeGameFlow(forceUpdate, restartGame);
                }
            } catch (Exception err) {
                err.printStackTrace();
                GameSpecific.checkAndResumeGameFlow(forceUpdate, restartGame);
            }

        }).addOnFailureListener(err -> {
            Log.i("DTC", "force update failed");
            err.printStackTrace();
            GameSpecific.checkAndResumeGameFlow(forceUpdate, restartGame);
        });
    }

    static AppUpdateManager getAppUpdateManager() {
        return appUpdateManager;
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Returns the cached id when it is set. Otherwise it asks Adjust, whose listener stores the id
     * through setCachedAdjustId for later calls. The value returned is whatever the cache holds
     * when the finally block runs, so the first call may return an empty string.
     */
    public static String getAdjustId() {
        if (cachedAdjustId != null && cachedAdjustId != "") {
            return cachedAdjustId;
        }
        try {
            Adjust.getAdid(
                    new OnAdidReadListener() {
                        @Override
                        public void onAdidRead(String adid) {
                            setCachedAdjustId(adid);
                        }
                    });
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            // Because this return sits inside finally, it also decides the result when getAdid
            // throws.
            if (cachedAdjustId != null) {
                return cachedAdjustId;
            }
            return "";
        }
    }

    /**
     * Receives the attribution JSON asynchronously, or an empty string when there is no
     * attribution or the JSON could not be built.
     */
    public interface AttributionJsonCallback {
        void onAttributionJsonReady(String jsonString);
    }

    /**
     * Uses the same pattern as getAdjustId. The attribution is read asynchronously and turned into
     * JSON, then stored by the listener, and this call returns the current cache or an empty
     * string.
     */
    public static String getAdjustUserAttribution() {
        if (adjustAttributionCache != null && adjustAttributionCache != "") {
            return adjustAttributionCache;
        }
        try {
            Adjust.getAttribution(
                    new OnAttributionReadListener() {
                        @Override
                        public void onAttributionRead(final AdjustAttribution attribution) {
                            if (attribution != null) {
                                getAdjustUserAttributionInJsonString(
                                        attribution,
                                        new AttributionJsonCallback() {
                                            @Override
                                            public void onAttributionJsonReady(String jsonString) {
                                                setAdjustAttributionCache(jsonString);
                                            }
                                        });
                            }
                        }
                    });
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (adjustAttributionCache != null) {
                return adjustAttributionCache;
            } else {
                return "";
            }
        }
    }

    /**
     * Calls back with an empty string right away for a null attribution. Otherwise it waits for
     * the Adjust adid and then builds the JSON, so the callback always runs from the adid
     * listener.
     */
    public static void getAdjustUserAttributionInJsonString(
            final AdjustAttribution userAttribution, AttributionJsonCallback attributionJsonCallback) {
        if (userAttribution == null) {
            attributionJsonCallback.onAttributionJsonReady("");
        } else {
            Adjust.getAdid(
                    new OnAdidReadListener() {
                        @Override
                        public void onAdidRead(String adid) {
                            JSONObject sendData = new JSONObject();
                            try {
                                // org.json drops a key whose value is null, so attribution fields
                                // Adjust left unset are left out of the string.
                                sendData.put("trackerToken", userAttribution.trackerToken);
                                sendData.put("trackerName", userAttribution.trackerName);
                                sendData.put("network", userAttribution.network);
                                sendData.put("campaign", userAttribution.campaign);
                                sendData.put("adgroup", userAttribution.adgroup);
                                sendData.put("creative", userAttribution.creative);
                                sendData.put("clickLabel", userAttribution.clickLabel);
                                sendData.put("adid", adid);
                                String sendDataString = sendData.toString();

                                // The callback runs inside the try, so an exception thrown by the
                                // callback itself leads to a second callback with an empty string.
                                attributionJsonCallback.onAttributionJsonReady(sendDataString);
                            } catch (Exception err) {
                                err.printStackTrace();
                                attributionJsonCallback.onAttributionJsonReady("");
                            }
                        }
                    });
        }
    }

    /**
     * Uses the Google Play services advertising id. Any failure, including a call from the main
     * thread, which that library rejects, gives an empty string.
     */
    public static String getAdvertiserId() {
        String advertiserId = "";
        AdvertisingIdClient.Info adInfo;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertiserId = adInfo.getId();
        } catch (Exception err) {
        }
        return advertiserId;
    }

    /**
     * Reads the same ANDROID_ID as getDeviceId, but through activity and with no null check.
     */
    public static String getAndroidId() {
        String android_id =
                Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i("DTC", "Android id for user:" + android_id);
        return android_id;
    }

    public static boolean getAppPaused() {
        return appPaused;
    }

    /**
     * Returns the parent of the cache directory, which is the app's private data directory, e.g.
     * .../files and .../cache both sit under it.
     */
    public static String getBaseDirPath() {
        return context.getCacheDir().getParent();
    }

    /**
     * Returns the charge as a percentage from BatteryManager.
     */
    public static int getBatteryLevel() {
        BatteryManager bm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Returns versionName, or "0" when there is no activity or the package lookup fails.
     */
    public static String getBuildVersion() {
        if (activity == null) {
            Log.i("DTC", "Activity not set in contactUs");
            return "0";
        }
        String androidAppVersion = "0";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            androidAppVersion = pInfo.versionName;
        } catch (Exception err) {
        }
        return androidAppVersion;
    }

    public static String getCacheDirPath() {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * Returns the ISO country code of the SIM provider. It is an empty string when there is no
     * activity or when the lookup throws.
     */
    public static String getCountry() {
        if (activity == null) {
            Log.i("DTC", "Activity not set in getCountry");
            return "";
        }
        String country = "";
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            country = tm.getSimCountryIso();
        } catch (Exception err) {
            Analytics.logException(err);
        }
        return country;
    }

    public static String getCpuArch() {
        return Build.CPU_ABI;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static long getCurrentServerTime() {
        return PSServerTime.getCurrentTime();
    }

    /**
     * Converts to whole seconds by integer division, e.g. 12999 ms gives 12.
     */
    public static long getCurrentTimestamp() {
        return getCurrentTimestampMs() / 1000;
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the height in pixels of the default display, or 0 when there is no activity.
     */
    public static int getDeviceHeight() {
        if (activity == null) {
            Log.i("DTC", "Activity not set in getDeviceHeight");
            return 0;
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int deviceHeight = displaymetrics.heightPixels;
        return deviceHeight;
    }

    public static String getDeviceId() {
        if (context == null) {
            Log.i("DTC", "Context not set in getDeviceId");
            return "";
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns the width in pixels, measured the same way as getDeviceHeight.
     */
    public static int getDeviceWidth() {
        if (activity == null) {
            Log.i("DTC", "Activity not set in getDeviceWidth");
            return 0;
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int deviceWidth = displaymetrics.widthPixels;
        return deviceWidth;
    }

    /**
     * Returns null when external storage is unavailable, because getExternalCacheDir then returns
     * null and the exception is caught.
     */
    public static String getExternalBaseDirPath() {
        String extFileDir = null;
        try {
            extFileDir = context.getExternalCacheDir().getParent();
        } catch (Exception e) {
            // No external files dir
        }
        return extFileDir;
    }

    public static String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean getFlutterConfigInitDone() {
        return initConfigDone;
    }

    public static int getOsCode() {
        return Build.VERSION.SDK_INT;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * min is included and max excluded. For example, min 3 and max 7 gives random() * 4 in [0, 4),
     * truncated to 0..3, so the result is 3..6. When min equals max the result is always min.
     */
    public static int getRandomIntInRange(int min, int max) {
        return min + (int) (Math.random() * (max - min));
    }

    /**
     * Returns seconds since boot, including time asleep, truncated to int.
     */
    public static int getSystemUpTime() {
        return (int) (SystemClock.elapsedRealtime() / 1000);
    }

    /**
     * Returns the integer versionCode, or 0 when there is no context or the lookup fails.
     */
    public static int getVersionCode() {
        if (context == null) {
            Log.i("DTC", "Context not set in getVersionCode");
            return 0;
        }
        int androidAppVersion = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            androidAppVersion = pInfo.versionCode;
        } catch (Exception err) {
        }
        return androidAppVersion;
    }

    /**
     * The queue is built once from the activity's application context, so activity must be set
     * before the first call.
     */
    public static RequestQueue getmRequestQueue() {
        return getmRequestQueue(activity);
    }

    /**
     * The app's one request queue, which Controller's requests share too. The first caller's
     * context builds it.
     */
    static RequestQueue getmRequestQueue(Context ctx) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(ctx.getApplicationContext(), new HurlStack());
        }
        return mRequestQueue;
    }

    static boolean isUpdateStartTrackingFired() {
        return updateStartTrackingFired;
    }

    /**
     * Dispatches on the Dart argument "a" and reports whether the call was recognized. For
     * "isOnline" the return value is the connectivity result itself, not the handled flag.
     */
    public static boolean handleDartCall(MethodCall call) {
        boolean isHandled = true;

        switch ((String) call.argument("a")) {
            case "configInitSuccess":
                setFlutterConfigInitDone();
                Track.trackCounterNative("debug", "flutter_retry", "config_init_retry", "success", "","","","","");
                break;

            case "isOnline":
                return isOnline();
            default:
                isHandled = false;
                break;
        }
        return isHandled;
    }


    /**
     * Hands the intent's data URI to Adjust as a deeplink, using the stored context.
     */
    public static void handleNewIntent(Intent intent) {
        Uri data = intent.getData();
        Log.d("DTC", "Adjust log: the deeplinkg parameters: " + data);
        AdjustDeeplink adjustDeeplink = new AdjustDeeplink(data);
        Adjust.processDeeplink(adjustDeeplink, context);
    }

    public static void handleNotifClick(Bundle notifInfo) {
        GameSpecific.handleNotifClick(notifInfo);
    }

    /**
     * Queries the system at most once every 5 seconds. For example, after a check at t=100, a call
     * at t=104 returns the cached value, and one at t=105 queries again. The timestamp moves only
     * when a real query happens, so a missing context does not reset the window. A null active
     * network counts as offline.
     */
    public static boolean hasNetworkConnectivity() {
        long now = getCurrentTimestamp();
        long timeElapsedSinceCheck = now - lastNetworkCheck;
        if (timeElapsedSinceCheck < 5) {
            return userIsNetworkConnected;
        }
        if (context == null) {
            Log.i("DTC", "Context not set in hasNetworkConnectivity");
            return false;
        }
        lastNetworkCheck = now;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity.getActiveNetworkInfo() == null)
            userIsNetworkConnected = false;
        else
            userIsNetworkConnected = true;
        return userIsNetworkConnected;
    }

    /**
     * Written by the attribution listener in getAdjustUserAttribution.
     */
    static void setAdjustAttributionCache(String adjustUserAttribution) {
        adjustAttributionCache = adjustUserAttribution;
    }

    /**
     * The order matters. activity and context are stored first because every helper below and
     * every getter used in setDeviceInfo read them. Experiment.get and Track.get run after their
     * setContext calls.
     */
    public static void init(Activity act) {
        activity = act;
        context = act;
        AdIntelligence.init(activity);
        Analytics.init(activity);
        Controller.setContext(activity);
        FacebookWrapper.setActivity(activity);
        Experiment.setContext(activity);
        Track.setContext(activity);
        User.setContext(activity);
        Speak.setActivity(activity);
        PSNotifs.init(activity);
        PSServerTime.init(activity);
        PSLogin.init(activity);
        PSRuntime.init(activity);
        new InstallReferrer().startConnection(activity);
        AdsGameSpecific.setAdMediationType();
        PSNotifPermAndroid.init();
        mediation.setActivity(act);
        mediation.setGameSpecificCallbacks(adsGameSpecific);
        // Interval and duration are equal, so onTick does nothing and onFinish fires once after
        // delayedInitTime ms. It starts the offerwall, Flutter bridge and Facebook wrapper after
        // the main init.
        new CountDownTimer(delayedInitTime, delayedInitTime) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Offerwall.getInstance().initOfferwall();
                FlutterBridge.init(getActivityRef());
                FacebookWrapper.get();
            }
        }.start();
        // Failures here are printed and init carries on to the device info.
        try {
            Experiment.get();
            Track.get();
        } catch (Exception err) {
            err.printStackTrace();
        }

        // Device info is reported once, at the end of init. It includes the connectivity result,
        // which this call also stores in the 5-second cache.
        Analytics.setDeviceInfo(getCpuArch(), "" + getDeviceWidth(), "" + getDeviceHeight(),
                getDeviceModel(), getDeviceId(), getCountry(), "" + isOnline());

    }

    /**
     * False only when both flags are true. onResume sets isMovingToGame just before calling this,
     * so in that case the result is simply the inverse of Flutter's moving flag.
     */
    public static boolean isActualAppResume() {
        return !isMovingToGame || !FlutterBaseActivity.getIsMovingToFlutter();
    }

    /**
     * A missing package makes getApplicationInfo throw, which is reported as not installed.
     */
    public static boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares the installer package name with Constants.DT_BUILD_INSTALLER_PACKAGE_NAMES. No
     * context, a null installer or any lookup error gives false.
     */
    public static boolean isInstalledViaDT() {
        if (context == null) {
            Log.d("DTC", "ignite: Context not set in isInstalledViaDT");
            return false;
        }

        try {
            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            
            Log.d("DTC", "ignite: Installer package name: " + installerPackageName);
            
            if (installerPackageName != null) {
                return Constants.DT_BUILD_INSTALLER_PACKAGE_NAMES.contains(installerPackageName);
            }
            
            return false;
        } catch (Exception e) {
            Analytics.logException(e);
            Log.d("DTC", "ignite: Error checking STI build status", e);
            return false;
        }
    }
    
    /**
     * True if either flag is set. This is not the negation of isActualAppResume, which needs both
     * flags.
     */
    public static boolean isOnAnyAppActivity() {
        return isMovingToGame || FlutterBaseActivity.getIsMovingToFlutter();
    }

    /**
     * Delegates to hasNetworkConnectivity, so it shares that method's 5-second cache.
     */
    public static boolean isOnline() {
        if (!hasNetworkConnectivity()) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when the ringer is silent or vibrate. It defaults to true if the audio service
     * cannot be read.
     */
    public static boolean isSoundPlayable() {
        boolean soundPlayable = true;
        try {
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audio.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                soundPlayable = false;
            }
        } catch (Exception err) {
            Analytics.logException(err);
        }

        return soundPlayable;
    }

    /**
     * Estimates the diagonal from pixel size and densityDpi, and counts a result of 5.7 or more as
     * a tablet. activity must already be set.
     */
    public static boolean isTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow((double) dm.widthPixels / dm.densityDpi, 2);
        double y = Math.pow((double) dm.heightPixels / dm.densityDpi, 2);
        double screenInches = Math.sqrt(x + y);
        if (screenInches >= 5.7) {
            return true;
        } else {
            return false;
        }
    }

    static void setCachedAdjustId(String adjustId) {
        cachedAdjustId = adjustId;
    }

    static void setForcedUpdatePending(boolean pending) {
        isForcedUpdatePending = pending;
    }

    static void setShouldForceSoftUpdate(boolean forceSoftUpdate) {
        shouldForceSoftUpdate = forceSoftUpdate;
    }
    
    /**
     * Returns false when the package has no launch intent. Otherwise it starts the package's
     * launcher activity from the stored context.
     */
    public static boolean launchAnotherGame(String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    static void setUpdateStartTrackingFired(boolean trackingFired) {
        updateStartTrackingFired = trackingFired;
    }

    /**
     * Each layer gets a chance in turn. GameSpecific first; then, if it declined, the Facebook
     * callback manager. A result with request code 100, RESULT_OK and data is then treated as
     * speech input. Every result GameSpecific declines that is not speech goes to PSLogin,
     * including one Facebook already consumed.
     */
    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        boolean isHandledByGameSpecific = GameSpecific.onActivityResult(requestCode, resultCode, data);
        CallbackManager callbackManager = FacebookWrapper.getCallbackManager();

        if (!isHandledByGameSpecific && callbackManager != null
                && !callbackManager.onActivityResult(requestCode, resultCode, data)
                && requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            // The speech input was successful
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Takes the first recognition candidate, which is only logged.
            String recognizedText = result.get(0);
            Log.i("DTC", "Result of speech input:" + recognizedText);
        } else if (!isHandledByGameSpecific) {
            PSLogin.handleSignInResult(requestCode, resultCode, data);
        }
    }

    /**
     * Flutter is told first, then mediation, then the game.
     */
    public static void onBackPressed() {
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onBackPressed");
        mediation.mediationOnBackPressed();
        GameSpecific.onBackPressed();
    }

    public static void onCreate(Bundle savedInstanceState) {
        mediation.mediationOnCreate();
        GameSpecific.onCreate();
    }

    /**
     * Forwards destruction in the same order as the other callbacks. The static references to
     * activity and context stay set.
     */
    public static void onDestroy() {
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onDestroy");
        mediation.mediationOnDestroy();
        GameSpecific.onDestroy();
    }

    /**
     * appPaused is set before any forwarding, so code reached from the callbacks already sees the
     * app as paused.
     */
    public static void onPause() {
        appPaused = true;
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onPause");
        mediation.mediationOnPause();
        GameSpecific.onPause(false);
        Analytics.sendReport("App paused");
    }

    /**
     * Either restarts the game through GameSpecific or resets the stored background time to 0.
     * Flutter, mediation and GameSpecific.onRestart are notified in both cases.
     */
    public static void onRestart(Context ctx) {
        Log.d("DTC", "activity re-starting");
        if (GameSpecific.shouldGameRestart()) {
            GameSpecific.restartGame(ctx);
        } else {
            GameSpecific.setActivityBackgroundTime(0L);
        }
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onRestart");
        mediation.mediationOnRestart();
        GameSpecific.onRestart(ctx);
    }

    /**
     * Session work (app-open analytics, server time, game resume) runs only when isActualAppResume
     * is true. The pending-update retry, login and Facebook re-init run on every resume, using the
     * activity stored by init.
     */
    public static void onResume() {
        Log.d("DTC", "activity resuming");
        appPaused = false;
        isMovingToGame = true;
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onResume");
        mediation.mediationOnResume();
        if (isActualAppResume()) {
            Analytics.setAppOpen();
            PSServerTime.fetchServerTime();
            GameSpecific.onResume(false);
        }
        Analytics.sendReport("App resumed");
        checkAndTriggerPendingUpdateFlow();
        PSLogin.init(activity);
        FacebookWrapper.setActivity(activity);
    }

    /**
     * Opens the Tapjoy session for the stored activity before the game is told.
     */
    public static void onStart() {
        Log.d("DTC", "activity starting");
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onStart");
        mediation.mediationOnStart();
        Tapjoy.onActivityStart(getActivity());
        GameSpecific.onStart(false);
    }

    /**
     * Clears the flag set in onResume and closes the Tapjoy session opened in onStart.
     */
    public static void onStop() {
        isMovingToGame = false;
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onStop");
        Tapjoy.onActivityStop(getActivity());
        mediation.mediationOnStop();
        GameSpecific.onStop(false);
    }

    /**
     * Opens the URL with an ACTION_VIEW intent. Failures such as a malformed URL or no app to
     * handle it are only printed.
     */
    public static void openUrl(String siteUrl) {
        try {
            Uri uriUrl = Uri.parse(siteUrl);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            context.startActivity(launchBrowser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows the dialog on the UI thread. Install calls completeUpdate on the most
     * recent manager and does nothing if none was created. The dialog has no other button.
     */
    public static void popupSnackbarForCompleteUpdate() {
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("New update is ready!").setTitle("Download Completed");
            builder.setPositiveButton(
                    "Install",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (getAppUpdateManager() != null) {
                                getAppUpdateManager().completeUpdate();
                            }
                        }
                    });
            AlertDialog dialog = builder.create();

            dialog.show();
        });
    }

    /**
     * Sends the config route with user identity fields to Flutter with the flag false. Each value
     * is concatenated with an empty string, so a null becomes the text "null". If User.get or a
     * put throws, nothing is sent and the failure is tracked instead.
     */
    public static void sendConfigDataToFlutterModule() {
        JSONObject sendData = new JSONObject();
        try {
            User user = User.get();

            sendData.put("route", "config");
            sendData.put("g", "8");
            sendData.put("c", "0");
            sendData.put("pi", "" + user.getPsId());
            sendData.put("email", "" + user.getEmail());
            sendData.put("createdAt", "" + user.getCreated());
            sendData.put("tr", "" + user.getTrackingRefId());
            sendData.put("gi", "" + user.getGameUserInfoHash());
            FlutterBridge.sendDataToFlutterModule(sendData.toString(), false);
            Track.trackCounterNative("debug", "flutter_retry", "sending_config_data", "success", "", "", "", "",
                    "");
        } catch (Exception err) {
            Track.trackCounterNative("debug", "flutter_retry", "sending_config_data", "failed", "", "", "", "", "");
        }
    }

    /**
     * Builds the same JSON as getAdjustUserAttribution and sends it to the JS callback
     * psUtilObj.setAdjustUserAttribution. It leaves adjustAttributionCache untouched; a null
     * attribution is ignored.
     */
    public static void setAdjustUserAttribution(final AdjustAttribution userAttribution) {
        if (userAttribution == null) {
            return;
        }
        try {
            getAdjustUserAttributionInJsonString(
                    userAttribution,
                    new AttributionJsonCallback() {
                        @Override
                        public void onAttributionJsonReady(String jsonString) {
                            Util.sendJSCallBack("psUtilObj.setAdjustUserAttribution", jsonString);
                        }
                    });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Replaces only context, so the helpers that use activity keep using the one from init.
     */
    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Stores the activity here and passes it on to GameSpecific.
     */
    public static void setCurrentActivity(Activity act) {
        currentActivity = act;
        GameSpecific.setCurrentActivity(act);
    }

    public static void setDelayedInitTime(int time){
        delayedInitTime = time;
    }

    public static void setFlutterConfigInitDone() {
        initConfigDone = true;
    }

    /**
     * Skipped when there is no activity or it is finishing, since a dialog cannot be attached to a
     * window that is closing. The builder reads the activity through getActivityRef when the
     * runnable runs on the UI thread.
     */
    public static void showAlert(String title, final String msg) {
        if (activity == null || activity.isFinishing()) {
            Log.i("DTC", "Activity not set in showAlert");
            return;
        }
        Log.i("DTC", "Showing Alert " + title + msg);
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivityRef());

                        alertDialogBuilder
                                .setMessage(msg)
                                .setTitle(title)
                                .setCancelable(true)
                                .setPositiveButton("OK", (dialog, id) -> dialog.dismiss());

                        // create alert dialog
                        Dialog alertDialog = alertDialogBuilder.create();
                        // Touching outside does not close the dialog, but because it is cancelable
                        // the back key still dismisses it.
                        alertDialog.setCanceledOnTouchOutside(false);

                        // show it
                        alertDialog.show();
                    }
                });
    }

    /**
     * Shows a short, centered toast on the UI thread. It uses the same activity guard as
     * showAlert.
     */
    public static void showMessage(final String message) {
        if (activity == null || activity.isFinishing()) {
            Log.i("DTC", "Activity not set in showMessage");
            return;
        }
        activity.runOnUiThread(
                () -> {
                    Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                });
    }


}
