/*
 * Bridges the Android host activity and the Cocos2d-x JavaScript game layer. Lifecycle hooks track
 * whether the JS activity is running and whether the app is paused. Notification clicks are
 * recorded for tracking and for redirection. Purchase, subscription, consent and token events are
 * forwarded to named JS functions through Util.sendJSCallBack, or Util.sendJSCallbackBeforeJSInit
 * when JS may not be ready yet. setActivity and setContext must run before anything that reads the
 * activity or context, such as getPushNotifChannelName or setFlutterBannerBackgroundColor.
 * Key-value storage goes through Cocos2dxLocalStorage.
 */
package in.mellavo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.applovin.mediation.ads.MaxAdView;
import com.google.firebase.messaging.RemoteMessage;
import com.safedk.android.utils.Logger;

import in.crossy.daily_crossword.R;
import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;
import in.mellavo.common.Experiment;
import in.mellavo.common.GameApplication;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.payments.Payments;
import in.mellavo.crux.Crux;
import in.mellavo.pspn.Quests;
import in.mellavo.pspn.XPromoUtil;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSpecific {
    /**
     * Dotted names of JS functions that the payment callbacks below invoke by string, so renaming
     * the JS side means changing them here too.
     */
    private static final String CALLBACK_FUNCTION = "paymentsObj.grantItem", PURCHASE_RETRY_CALLBACK = "paymentsSFObj.init", PURCHASE_FAIL_CALLBACK_FUNCTION = "paymentsObj.purchaseFailed";
    private static final String SUBSCRIPTION_PURCHASE_MADE_CALLBACK = "paymentsObj.subscriptionPurchaseMade";
    private static final String SUBSCRIPTIONS_CALLBACK_FUNCTION = "subscriptionsObj.checkAndGrantItems";
    private static final String SUBSCRIPTIONS_MISSING_CALLBACK = "subscriptionsObj.clientSubscriptionInactive";
    private static final String PURCHASE_MADE_CALLBACK = "paymentsObj.purchaseMade";
    private static final String PURCHASE_VERIFICATION_CALLBACK = "paymentsObj.sendPurchaseVerificationTracking", SKU_INITIALIZATION_CALLBACK = "paymentsObj.setIsSkuInitialized";
    private static final String GOOGLE_OAUTH_CLIENT_ID = "YOUR_GOOGLE_OAUTH_CLIENT_ID.apps.googleusercontent.com";
    private static AppActivity activity;
    /**
     * Colon-separated product records, each starting with its store product id; entries are parsed
     * by whoever reads this public array, so keep the field order when adding products.
     */
    public static final String[] pkgInfo = {"1700_11:0:1:1700:9.99:$", "800_11:0:1:800:4.99:$", "440_11:0:1:440:2.99:$", "300_11:0:1:300:2.99:$", "550_11:0:1:550:4.99:$", "1150_11:0:1:1150:9.99:$", "2400_11:0:1:2400:19.99:$", "6250_11:0:1:6250:49.99:$", "250_11:0:1:250:2.99:$", "460_11:0:1:460:4.99:$", "950_11:0:1:950:9.99:$", "2000_11:0:1:2000:19.99:$", "5200_11:0:1:5200:49.99:$", "spins_50:0:2:50:1.99:$", "booster_pack4:0:1:540:3.99:$", "noads_week:0:5:1:1.95:$", "noads2_monthly:0:5:1:8.49:$", "noads2_halfyearly:0:5:1:24.95:$", "noads2_yearly:0:5:1:49.99:$", "ftbd_1:0:1:60:0.99:$", "piap_1:0:6:1:1.99:$", "piap_2:0:6:1:4.99:$", "piap_3:0:6:1:6.99:$", "piap_4:0:6:1:9.99:$", "timeddeal_1:0:7:1:1.99:$", "timeddeal_2:0:7:1:2.99:$", "timeddeal_3:0:7:1:5.99:$", "timeddeal_4:0:7:1:7.99:$", "timeddeal_5:0:7:1:11.99:$", "timeddeal_6:0:7:1:14.99:$", "timeddeal_7:0:7:1:24.99:$", "timeddeal_8:0:7:1:29.99:$", "timeddeal_9:0:7:1:39.99:$", "timeddeal_10:0:7:1:49.99:$"};
    /**
     * Colon-separated records that start with the full subscription product id.
     */
    public static final String[] subscriptionsInfo = {"in.crossy.daily_crossword.subscription.coindrip1:4.99:$", "in.crossy.daily_crossword.subscription.coindrip2:11.99:$", "in.crossy.daily_crossword.subscription.freearchive3:7.99:$", "in.crossy.daily_crossword.subscription.freearchive2:49.99:$"};
    private static Context context = null;
    private static Payments payments = null;
    /**
     * Null means no dynamic link has been received; getDynamicLinkData turns that into an empty
     * string.
     */
    private static Uri dynamicLinkData = null;
    /**
     * Starts true; onPause and onStart/onResume flip it only when keep-alive is off, and onStop
     * reads it to decide whether to mark alarms as paused.
     */
    private static boolean jsActivityRunning = true;

    /**
     * Picks the granted or denied string and hands it to the JS permission handler. A null
     * permissionGranted throws inside the try, so it is logged and no callback is sent.
     */
    public static void callBackOnRequestPermissionResult(Boolean permissionGranted, String granted, String denied) {
        try {
            String callbackValue = "";
            if (permissionGranted.equals(true)) {
                callbackValue = granted;
            } else {
                callbackValue = denied;
            }
            Util.sendJSCallbackBeforeJSInit("notifPermAndroidObj.callBackOnRequestPermissionResult", callbackValue);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void callJSGameSpecificOnResume() {
        Util.sendJSCallBack("gameSpecificObj.onResume", "");
    }

    /**
     * Sets up local storage, utilities, tracking, user data and analytics when no context has been
     * stored yet. setupLocalBuildUpdateNotification calls it before it raises the build-update
     * notification.
     */
    private static void checkAndInitContext(Context context) {
        if (GameSpecific.context == null) {
            Cocos2dxLocalStorage.setContext(context);
            Cocos2dxLocalStorage.init("jsb.sqlite", "data");
            Util.setContext(context);
            Track.setContext(context);
            User.setContext(context);
            Analytics.init(context);
        }
    }

    /**
     * Neither argument may be null, because equals and Boolean unboxing would throw. The main
     * scene resumes on a game launch or when versionStatus is exactly "2".
     */
    public static void checkAndResumeGameFlow(String versionStatus, Boolean isGameLaunch) {
        if (versionStatus.equals("2") || isGameLaunch) {
            Util.sendJSCallbackBeforeJSInit("psUpdateInfraObj.resumeMainSceneFlow", "");
        }
    }

    /**
     * Only bundles whose "from" is "local" are handled. The tracking detail is built as ":" +
     * notifName + ":" + day, so notifName "daily" and day "3" give ":daily:3".
     */
    public static void checkAndSetLocalNotifClickStates(Bundle bundle) {
        if (bundle != null) {
            if (bundle.getString("from", "").equals("local")) {
                String day = bundle.getString("day", "");
                String notifName = bundle.getString("notifName", "");
                String alarmNo = bundle.getString("alarmNo", "");
                String textOrImage = bundle.getString("textOrImage", "");
                int notifType = bundle.getInt("notifType", 0);
                Util.setNotifClickTrackingDetails(":" + notifName + ":" + day);

                try {
                    if (notifType != 0) {
                        Util.addUserNotifClickInfo(notifType);
                    }
                    if (Util.getIsNotifWithRedirection(notifName)) {
                        // Redirection is to be handled
                        Util.isNotifClickedBeforeJSInit = true;
                        // A notifType of 0 keeps whatever type was stored before, so only a
                        // nonzero type overwrites Util.notifClickedTypeBeforeInit.
                        if (notifType == 0) {
                            // No need to replace the last notif category.
                        } else {
                            // Save the clicked notif type for future use.
                            Util.notifClickedTypeBeforeInit = notifType;
                        }
                    }
                    // Runs whether or not the notification redirects, but it is skipped if the
                    // redirection lookup throws.
                    Util.resetLastNotifSendUserType(0);
                } catch (Exception e) {
                    Analytics.logException(e);
                }
            }
        }
    }

    public static void downloadFile(String url, String name, String checksum, String bgDownload, String callbackLabel) {
        Util.downloadFile(url, name, checksum, bgDownload, callbackLabel);
    }

    public static AppActivity getActivity() {
        return activity;
    }

    public static long getActivityBackgroundTime() {
        return AppActivity.getBackGroundTime();
    }

    public static int getBuildNum() {
        return PSUtil.getVersionCode();
    }

    public static String getDynamicLinkData() {
        if (dynamicLinkData == null) return "";
        return dynamicLinkData.toString();
    }

    public static JSONObject getForceUpdateString() {
        return new JSONObject();
    }

    public static String getGoogleSignInClient() {
        return GOOGLE_OAUTH_CLIENT_ID;
    }

    public static boolean getJsActivityRunning() {
        return jsActivityRunning;
    }

    /**
     * Parses the chosen "screen_dim" variant as an int. A non-numeric variant throws
     * NumberFormatException to the caller.
     */
    public static int getLockScreenExp() {
        String experimentVariant = Experiment.getChosenVariant("screen_dim");
        return Integer.parseInt(experimentVariant);
    }

    public static String getPushNotifChannelName() {
        // context is set only by setContext, so this must not be called before it.
        return
                context.getResources().getString(R.string.default_channel_name);
    }

    public static int getPushNotifIcon() {
        return R.mipmap.icon_notif;
    }

    /**
     * Returns the view id of the image inside the layout that getPushNotifLayout gives for the
     * same isSmall value.
     */
    public static int getPushNotifImage(boolean isSmall) {
        int value;
        if (isSmall == true) {
            value = R.id.push_img_small;
        } else {
            value = R.id.push_img;
        }
        return (value);
    }

    public static int getPushNotifLayout(boolean isSmall) {
        int value;
        if (isSmall == true) {
            value = R.layout.push_notif_small;
        } else {
            value = R.layout.push_notif_format;
        }
        return (value);
    }

    public static Map<String, Object> getRemoteConfigsMapDefaults() {
        return new HashMap<>();
    }

    public static int getRemoteConfigsXMLDefaults() {
        return -1;
    }

    public static void handleFirebasePropertyNotif(RemoteMessage remoteMessage) {
    }

    /**
     * Reads the click details now but delays tracking until JS init is complete. If "from" is
     * missing, nothing is tracked and the clicked flag is left alone.
     */
    public static void handleNotifClick(final Bundle extras) {
        if (extras == null) {
            return;
        }
        final String from = extras.getString("from");
        final String day = extras.getString("day");
        final String notifName = extras.getString("notifName");
        final String alarmNo = extras.getString("alarmNo");
        final String textOrImage = extras.getString("textOrImage");
        final String rewardDay = extras.getString("dayType");
        if (from != null) {
            // Retry tracking the click until JS init is complete, for up to 30 seconds.
            new CountDownTimer(30000, 10000) {
                boolean trackingDone = false;

                private void tryToTrack() {
                    if (!trackingDone) {
                        if (Util.initJSComplete) {
                            Log.i("DTC", "Tracking notif click:" + notifName);
                            Track.trackCounter(from, "click", day, notifName, alarmNo, textOrImage, rewardDay, "1", "");
                            trackingDone = true;
                            Util.setIsNotifClicked(true);
                        }
                    }
                }

                public void onFinish() {
                    tryToTrack();
                }

                public void onTick(long millisUntilFinished) {
                    tryToTrack();
                }
            }.start();
            // Set immediately, before tracking succeeds, so the clicked state is visible to code
            // that runs before JS init.
            Util.setIsNotifClicked(true);
        }
    }

    public static void handlePurchaseFailCallback(String productId) {
        Util.sendJSCallBack(PURCHASE_FAIL_CALLBACK_FUNCTION, productId);
    }

    /**
     * Returns Cocos2dxLocalStorage.init's own result. It uses the same database and table names as
     * checkAndInitContext.
     */
    public static boolean initLocalStorage(Context currentContext) {
        Cocos2dxLocalStorage.setContext(currentContext);
        return (Cocos2dxLocalStorage.init("jsb.sqlite", "data"));
    }

    public static void initializePubnativeSDK(GameApplication obj) {
    }

    public static boolean isAdjustPurchaseVerificationEnabled() {
        return true;
    }

    /**
     * True only when the "screen_dim" variant parses to 1. Any other number gives false.
     */
    public static boolean isInLockScreenVar() {
        return (getLockScreenExp() == 1);
    }

    public static String loadFromLocalStorage(String key) {
        return (Cocos2dxLocalStorage.getItem(key));
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static void onBackPressed() {
    }

    public static void onCreate() {
    }

    /**
     * The activity is gone, so alarms no longer count the app as live.
     */
    public static void onDestroy() {
        AlarmReceiver.setAppLive(false);
    }

    /**
     * Game.onPause always runs. Without keep-alive, alarms are told the app is paused and the JS
     * activity is marked stopped; with keep-alive, that decision moves to onStop.
     */
    public static void onPause(boolean useKeepAlive) {
        Game.onPause();
        if (!useKeepAlive) {
            AlarmReceiver.setAppPaused(true);
            setJsActivityRunning(false);
        }
    }

    public static void onRestart(Context context) {
        AlarmReceiver.setAppPaused(false);
        setJsActivityRunning(true);
    }

    /**
     * Marks the app unpaused, refreshes advertiser details and notifies JS. Ten seconds later it
     * retries consuming pending purchases. The timer's equal total and interval mean only onFinish
     * does work.
     */
    public static void onResume(boolean useKeepAlive) {
        AlarmReceiver.setAppPaused(false);
        if (!useKeepAlive) {
            setJsActivityRunning(true);
        }
        Util.fetchAdvertiserDetails();
        callJSGameSpecificOnResume();
        new CountDownTimer(10000, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Payments.tryToConsume();
            }
        }.start();
    }

    public static void onStart(boolean useKeepAlive) {
        AlarmReceiver.setAppPaused(false);
        if (!useKeepAlive) {
            setJsActivityRunning(true);
        }
    }

    /**
     * With keep-alive, alarms see the app as paused only if the JS activity has already been
     * marked not running. Without keep-alive, onPause has already done this.
     */
    public static void onStop(boolean useKeepAlive) {
        if (useKeepAlive) {
            if (!getJsActivityRunning()) {
                AlarmReceiver.setAppPaused(true);
            }
        }
    }

    public static boolean platformInitCompleted() {
        return (Util.initJSComplete);
    }

    /**
     * Requires the fields "s", "c", "a" and "d"; any missing field, or malformed JSON, ends in the
     * catch and is logged. Only the "track" controller passes quietly; others are just logged and
     * no further action is taken.
     */
    public static void processResponse(String response) {
        try {
            Log.i("DTC", "Got response:" + response);
            JSONObject rootEl = new JSONObject(response);
            // Read the required fields; a missing one throws.
            rootEl.getBoolean("s");
            String controllerVal = rootEl.getString("c");
            rootEl.getString("a");
            rootEl.getJSONObject("d");
            if (!controllerVal.equals("track")) {
                Log.i("DTC", "Unknown controller received from server:" + response);
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void remoteConfigFetchOnFailure() {
    }

    public static void remoteConfigFetchOnSuccess() {
    }

    /**
     * On API 33 and above, it records the last notification click and relaunches the launcher
     * activity as a fresh task, then exits the process. Below 33, or if any step throws, it falls
     * back to the alarm-based restartGameOld.
     */
    public static void restartGame(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                Intent i = context.getPackageManager().
                        getLaunchIntentForPackage(context.getPackageName());
                if (AlarmReceiver.lastNotifBundle != null) {
                    final String from = AlarmReceiver.lastNotifBundle.getString("from");
                    final String day = AlarmReceiver.lastNotifBundle.getString("day");
                    final String notifName = AlarmReceiver.lastNotifBundle.getString("notifName");
                    final String alarmNo = AlarmReceiver.lastNotifBundle.getString("alarmNo");
                    final String textOrImage = AlarmReceiver.lastNotifBundle.getString("textOrImage");
                    Log.i("DTC", "Click tracking:" + notifName);
                    Track.trackCounter(from, "click", day, notifName, "var1_" + alarmNo, textOrImage, "", "1", "");
                }
                // Intent.makeRestartActivityTask clears the existing task so the relaunch starts
                // from the root activity. A missing launch intent throws here and takes the
                // fallback path.
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, Intent.makeRestartActivityTask(i.getComponent()));
                System.exit(2);
            } else {
                restartGameOld(context);
            }
        } catch (Exception e) {
            Analytics.logException(e);
            restartGameOld(context);
            Track.trackCounterImmediate("debug", "error", "app_restart", "", "", Util.getOsVersion(), "", "", "");
        }
    }

    /**
     * Schedules the launch intent through AlarmManager 100 ms in the future and exits the process,
     * so the alarm brings the app back up. FLAG_IMMUTABLE is required for PendingIntents on
     * Android 12 and later.
     */
    public static void restartGameOld(Context context) {
        Intent i = context.getPackageManager().
                getLaunchIntentForPackage(context.getPackageName());
        if (AlarmReceiver.lastNotifBundle != null) {
            final String from = AlarmReceiver.lastNotifBundle.getString("from");
            final String day = AlarmReceiver.lastNotifBundle.getString("day");
            final String notifName = AlarmReceiver.lastNotifBundle.getString("notifName");
            final String alarmNo = AlarmReceiver.lastNotifBundle.getString("alarmNo");
            final String textOrImage = AlarmReceiver.lastNotifBundle.getString("textOrImage");
            Log.i("DTC", "Click tracking:" + notifName);
            Track.trackCounter(from, "click", day, notifName, "var1_" + alarmNo, textOrImage, "", "1", "");
        }
        PendingIntent intent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, Util.getCurrentTimestampMs() + 100, intent);
        System.exit(2);
    }

    /**
     * Offline, it only records a debug counter and does not call JS; online, it asks JS to restart
     * the purchase flow.
     */
    public static void retryPurchaseFlow() {
        if (!Util.isOnline()) {
            Track.trackCounter("debug", "store_check", "handlePurchase_SF_Flow_1_offline", "", "", "", "", "1", "");
        } else {
            Util.sendJSCallBack(PURCHASE_RETRY_CALLBACK, "");
        }
    }

    /**
     * Writes a log line through Logger and starts the activity. A null intent is ignored instead
     * of being passed to startActivity.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");

        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }

    public static JSONObject sanitizeForCashPackages(String strPkgInfo) {
        return new JSONObject();
    }

    /**
     * Always reports true, whatever setItem did.
     */
    public static boolean saveToLocalStorage(String key, String value) {
        Cocos2dxLocalStorage.setItem(key, value);
        return (true);
    }

    /**
     * Sends {"token": token} as a JSON string. If building the JSON fails, an empty string is sent
     * instead.
     */
    public static void saveUpdatedFirebaseToken(String token) {
        String tokenStr = "";
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("token", token);
            tokenStr = dataObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Util.sendJSCallBack("gameObj.setParseId", tokenStr);
    }

    public static boolean sendCallBack(String function, String params) {
        return Util.sendJSCallBack(function, params);
    }

    public static void sendPurchaseCallback(String response) {
        Util.sendJSCallBack(CALLBACK_FUNCTION, response);
    }

    public static void sendPurchaseMadeCallback() {
        Util.sendJSCallBack(PURCHASE_MADE_CALLBACK, "");
    }

    public static void sendPurchaseSubscriptionCallback(String response) {
        Util.sendJSCallBack(SUBSCRIPTIONS_CALLBACK_FUNCTION, response);
    }

    public static void sendPurchaseVerificationTracking(String skuId) {
        Util.sendJSCallBack(PURCHASE_VERIFICATION_CALLBACK, skuId);
    }

    public static void sendSubscriptionMissingCallback(String productList) {
        Util.sendJSCallBack(SUBSCRIPTIONS_MISSING_CALLBACK, productList);
    }

    public static void sendSubscriptionPurchaseMadeCallback() {
        Util.sendJSCallBack(SUBSCRIPTION_PURCHASE_MADE_CALLBACK, "");
    }

    /**
     * Every component gets the activity before the loaders run, because they may read it. Load
     * failures are only printed, so Game.init and the app start time still run even if loading
     * partly failed.
     */
    public static void setActivity(AppActivity currentActivity) {
        activity = currentActivity;
        XPromoUtil.setActivity(currentActivity);
        Quests.setContext(currentActivity);
        Flags.setContext(currentActivity);
        Game.setContext(currentActivity);
        User.setContext(currentActivity);
        Track.setContext(currentActivity);
        Payments.setActivity(currentActivity);
        Util.setActivity(currentActivity);
        Controller.setContext(currentActivity);
        Util.isPingWorking();
        AlarmReceiver.setAppLive(true);
        Crux.setActivity(currentActivity);
        Crux.setContext(currentActivity);
        try {
            User.get();
            Game.get();
            payments = Payments.get();
            Flags.get();
            Util.getFileList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Game.init();
        Util.setAppStartTime();
    }

    public static void setActivityBackgroundTime(long time) {
        AppActivity.setBackGroundTime(time);
    }

    public static void setAdjustThirdPartySharingFlag(boolean flag) {
        try {
            AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(flag);
            Adjust.trackThirdPartySharing(adjustThirdPartySharing);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Stores the context that getPushNotifChannelName later reads.
     */
    public static void setContext(Context currentContext) {
        Game.setContext(currentContext);
        Util.setContext(currentContext);
        context = currentContext;
    }

    public static void setCurrentActivity(Activity activity) {
    }

    public static void setDynamicLinkData(Uri dlData) {
        dynamicLinkData = dlData;
    }

    /**
     * Uses the stored activity's resources, so setActivity must have run first.
     */
    public static void setFlutterBannerBackgroundColor(MaxAdView flutterBannerView) {
        flutterBannerView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
    }

    /**
     * Sends {"val": toggle} through the before-init path, so JS gets it even if it is not yet
     * initialised.
     */
    public static void setInitilizationOfSku(boolean toggle) {
        JSONObject paramsObj = new JSONObject();
        try {
            paramsObj.put("val", toggle);
        } catch (Exception e) {
        }
        Util.sendJSCallbackBeforeJSInit(SKU_INITIALIZATION_CALLBACK, paramsObj.toString());
    }

    public static void setJsActivityRunning(boolean jsActivityRunning) {
        GameSpecific.jsActivityRunning = jsActivityRunning;
    }

    public static void setupDailyAlarm() {
        Util.setupDailyAlarm();
    }

    /**
     * Exceptions from the context setup or from the alarm receiver are logged rather than thrown.
     */
    public static void setupLocalBuildUpdateNotification(Context cont) {
        try {
            checkAndInitContext(cont);
            new AlarmReceiver().handleBuildUpdateNotif(cont);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Restarts only if a background time was recorded (nonzero) and more than 24 * 60 = 1440 units
     * have passed. For example, current 5000 and background 3000 give a difference of 2000, which
     * is more than 1440, so it returns true.
     */
    public static boolean shouldGameRestart() {
        long serverTime = Util.getCurrentTimestamp();
        long activityTime = GameSpecific.getActivityBackgroundTime();
        // Restart if the app has been in the background for more than 24 * 60 time units
        if (activityTime != 0 && (serverTime - activityTime) > (24 * 60)) {
            return true;
        }
        return false;
    }

    public static void showVideo() {
    }

    public static void storeInitDone() {
        Util.sendJSCallBack("psUtilObj.storeViewInitDone", "" + 1);
    }

    /**
     * JS receives "1" or "0" as a string.
     */
    public static void updateCurrentConsentStatusToGame(boolean hasConsentFromUser) {
        Log.d("DTC", "CCPA: DATA_PRIVACY: CONSENT: sending consent status to game" + hasConsentFromUser);
        Util.sendJSCallBack("psPrivacyObj.setCurrentConsentStatus", (hasConsentFromUser ? 1 : 0) + "");
    }

    /**
     * JS receives "1:" or "0:" followed by the email, so it must split on the first colon.
     */
    public static void updateUserChosenConsentStatusToGame(boolean hasConsent, String email) {
        Log.d("DTC", "CCPA: DATA_PRIVACY: CONSENT: sending consent data to game " + hasConsent + ":" + email);
        Util.sendJSCallBack("psPrivacyObj.updateUserChosenConsentStatusToGame", (hasConsent ? 1 : 0) + ":" + email);
    }

    public static void updateUserPrivacyDataFromDart(String data) {
        Util.sendJSCallBack("psPrivacyObj.updateUserPrivacyDataFromDart", data);
    }
}
