/*
 * Sends game and app events to Firebase Analytics, Firebase Crashlytics, Adjust, the Facebook app
 * events logger and Tapjoy through static methods, and reads Firebase Remote Config values. All
 * state sits in static fields that init fills: the analytics and crashlytics handles, the remote
 * config instance and the activity used for shared preferences, Facebook loggers and listener
 * scoping. init should run before the other methods, because most of them use these handles
 * directly. Adjust events that must fire only once are guarded by boolean flags kept in the
 * "GamePrefs" shared preferences.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.tapjoy.Tapjoy;

import in.mellavo.GameSpecific;
import in.mellavo.Util;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class Analytics {
    /**
     * Set by either init overload; it receives custom keys, which are attached to crash reports,
     * and free-text log lines from sendReport.
     */
    private static FirebaseCrashlytics crashlytics;
    /**
     * Stays null until initializeRemoteConfig creates it. The getters below test for null and then
     * return false, 0 or "" instead of reading it.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig = null;
    /**
     * Only init(Activity) assigns this. It is the source of the "GamePrefs" preferences, the
     * context for Facebook loggers, and the lifecycle scope for task listeners.
     */
    private static Activity activity = null;
    /**
     * Empty until fetchFirebaseAppInstanceId completes and setFirebaseAppInstanceId stores the id.
     */
    public static String firebaseAppInstanceId = "";
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The device id becomes the Crashlytics user id, and refId is kept separately under the custom
     * key tracking_id.
     */
    public static void setUserId(String refId, String deviceId){
        crashlytics.setUserId(deviceId);
        crashlytics.setCustomKey("tracking_id", refId);
    }

    /**
     * Because of the ""+ concatenation, a null width, height or online value is stored as the text
     * "null" rather than failing.
     */
    public static void setDeviceInfo(String arch, String width, String height, String model,String os_platform, String locality, String online){
        crashlytics.setCustomKey("cpu_arch", arch);
        crashlytics.setCustomKey("device_width", ""+width);
        crashlytics.setCustomKey("device_height", ""+height);
        crashlytics.setCustomKey("device_model", model);
        crashlytics.setCustomKey("country", locality);
        crashlytics.setCustomKey("online", ""+online);
    }


    /**
     * The level is also kept as a Crashlytics key, so a later crash report carries the last level
     * started. Only the level is sent to Firebase.
     */
    public static void levelStart(String level, String type, String challengeType){
        crashlytics.setCustomKey("level_start", level);

        Bundle param = new Bundle();
        param.putString("level", level);
        mFirebaseAnalytics.logEvent("level_start", param);
    }
    /**
     * level_end carries the level, the score and the pass flag under the name success. The key
     * level_end is overwritten by each call.
     */
    public static void levelEnd(String level, String type, String challengeType, int score,boolean pass) {
        crashlytics.setCustomKey("level_end", level);

        Bundle param = new Bundle();
        param.putString("level", level);
        param.putInt("score", score);
        param.putBoolean("success", pass);

        mFirebaseAnalytics.logEvent("level_end", param);
    }

    /**
     * The screen is sent as Firebase's view_item event, with the screen name under item_name.
     */
    public static void screenView(String screen){
        crashlytics.setCustomKey("screen", screen);

        //Fire firebase event screen

        Bundle param = new Bundle();
        param.putString("item_name",screen);
        mFirebaseAnalytics.logEvent("view_item", param);
    }
    /**
     * Only the screen and the test flag, under the name success, are put into the login event.
     */
    public static void login(String method, String screen, boolean test){
        // Firebase event
        Bundle param = new Bundle();
        param.putString("screen",screen);
        param.putBoolean("success",test);
        mFirebaseAnalytics.logEvent("login", param);
    }
    public static void signUp(String method, String refId, boolean test){
        // Firebase Event
        Bundle param = new Bundle();
        param.putString("method",method);
        param.putString("rid",refId);
        param.putBoolean("success",test);
        mFirebaseAnalytics.logEvent("sign_up", param);

    }
    public static void invite(String method, String screen, int count) {
        // Firebase Event
        Bundle param = new Bundle();
        param.putString("method",method);
        param.putString("screen",screen);
        param.putInt("count",count);
        mFirebaseAnalytics.logEvent("invite", param);

    }
    public static void share(String method, String itemName, String contentType, String itemId) {
    //Firebase Event
        Bundle param = new Bundle();
        param.putString("method",method);
        param.putString("item_name",itemName);
        param.putString("content_type",contentType);
        param.putString("item_id",itemId);
        mFirebaseAnalytics.logEvent("share", param);
    }
    /**
     * The float value is widened to double for the bundle. Only value and currency go into
     * begin_checkout.
     */
    public static void purchaseBegin(float value, String currency, String items, String inputType, String origin){
        //Firebase Event
        Bundle param = new Bundle();
        param.putDouble("value",value);
        param.putString("currency",currency);
        mFirebaseAnalytics.logEvent("begin_checkout", param);

    }

    /**
     * Nothing is sent unless complete is true. Then the same amount goes to Tapjoy, to Firebase as
     * purchase and to Facebook as logPurchase, in that order. Currency.getInstance throws
     * IllegalArgumentException for an unknown code, and only after the first two have been sent.
     * Because the float is widened to double, 0.99f reaches BigDecimal.valueOf as
     * 0.9900000095367432.
     */
    public static void purchase(boolean complete, float value, String currency, String items, String inputType, String productId, String orderId, String paymentType, String origin){
        if(complete){
            double bannervalue = value;
	    Tapjoy.trackPurchase(productId, currency, bannervalue, null);
            // Firebase Event
            Bundle param = new Bundle();
            param.putDouble("value", value);
            param.putString("currency", currency);
            param.putString("transaction_id", orderId);
            mFirebaseAnalytics.logEvent("purchase", param);
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            BigDecimal purchaseAmount = BigDecimal.valueOf(value);
            logger.logPurchase(purchaseAmount,
                    Currency.getInstance(currency));
        }
    }
    public static void rating(int rate, String screen){
        // Fire Firebase Event
        Bundle param = new Bundle();
        param.putInt("rate",rate);
        param.putString("item_name", screen);
        mFirebaseAnalytics.logEvent("rating", param);

    }
    /**
     * purchaseEvent is the Adjust event token. Revenue is attached only when isRevenue is true, so
     * the same call can record a plain event.
     */
    public static void sendPurchaseVerificationEvents(String purchaseEvent, boolean isRevenue, double amount, String currency)
    {

        AdjustEvent event = new AdjustEvent(purchaseEvent);
        if(isRevenue) {
            event.setRevenue(amount, currency);
        }

        Adjust.trackEvent(event);


    }
    public static void setFirebaseAnalyticsUserId(String userId){

        mFirebaseAnalytics.setUserId(userId);
    }
    /**
     * Every event from this method carries the same fixed partner parameters gid=8, cli=0 and
     * b=version code. The timestamp is sent both as a callback parameter and as a partner
     * parameter.
     */
    public static void triggerAdjustEvent(String referId, String eventToken, String timeStamp)
    {
        AdjustEvent eventAdjust = new AdjustEvent(eventToken);
        eventAdjust.addPartnerParameter("refid", referId);
        eventAdjust.addPartnerParameter("gid", 8+"");
        eventAdjust.addPartnerParameter("cli", 0+"");
        eventAdjust.addPartnerParameter("b", PSUtil.getVersionCode()+"");

        eventAdjust.addCallbackParameter("ts",timeStamp);
        eventAdjust.addPartnerParameter("ts",timeStamp);

        Adjust.trackEvent(eventAdjust);
        Log.i("DTC", "firing adjust event with refid::"+referId);

    }
    /**
     * value must be numeric text. Double.parseDouble throws NumberFormatException otherwise, and
     * NullPointerException on null, before anything is logged. The currency is always fixed to
     * USD.
     */
    public static void triggerFacebookEvent(String value)
    {
        Log.d("DTC","adrevClient: facebook call received java side with val "+value);
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);

        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
        logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, Double.parseDouble(value), parameters);
    }
    /**
     * This has the same parsing and USD currency as triggerFacebookEvent, under the event name
     * AdImpression.
     */
    public static void triggerFacebookEventForIAA(String value)
    {

        AppEventsLogger logger = AppEventsLogger.newLogger(activity);

        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
        logger.logEvent("AdImpression", Double.parseDouble(value), parameters);
    }
    /**
     * Here value is the event name itself, logged with no amount or parameters.
     */
    public static void triggerFBEventForEventName(String value)
    {
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        logger.logEvent(value);

    }
    /**
     * The level stands in the referId slot of triggerAdjustCustomEvent, so each level fires at
     * most once. For example, level "5" sets the flag key "qrcjl6_5".
     */
    public static void incentLevelComplete(String level,String ts)
    {
        triggerAdjustCustomEvent(level,"qrcjl6",ts);
    }
    public static void refIdMissing(int level){
        boolean isonline = PSUtil.isOnline();
        Bundle param = new Bundle();
        param.putInt("level", level);
        param.putBoolean("online",isonline);
        mFirebaseAnalytics.logEvent("RefIdMissing", param);

    }
    /**
     * evty says "logout" if any stored preference key contains the token c01sz8, and "install"
     * otherwise. This method's own flag is named install_<gameCode>, so such keys come from
     * triggerAdjustCustomEvent calls that use that token.
     */
    public static void installEvent(String refId, String gameCode) {
        String eventType;
        SharedPreferences pref = activity.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);
        String key = "install_"+gameCode;
        Map<String,?> keys = pref.getAll();

        // an earlier install event on this device means the user logged out and back in
        boolean eventcheck=false;
        for(Map.Entry<String,?> entry : keys.entrySet()){
            if(entry.getKey().contains("c01sz8")){
                eventcheck=true;
                break;
            }
        }
        if(eventcheck){
            eventType = "logout";
        }
        else{
            eventType = "install";
        }
        // The event fires once per gameCode. The flag is written only after trackEvent, and apply
        // makes it visible to later reads at once while it is saved to disk in the background.
        if(!pref.getBoolean(key, false)) {
            AdjustEvent eventAdjust = new AdjustEvent("c01sz8");
            eventAdjust.addPartnerParameter("refid", refId);
            eventAdjust.addPartnerParameter("gid", 8+"");
            eventAdjust.addPartnerParameter("cli", 0+"");
            eventAdjust.addPartnerParameter("b", PSUtil.getVersionCode()+"");
            eventAdjust.addPartnerParameter("evty",  eventType+"");
            eventAdjust.addPartnerParameter("syncid", gameCode);

            Adjust.trackEvent(eventAdjust);
            Log.i("DTC", "firing custom install event with refid::" + refId);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean(key, true);
            edit.apply();
	    }


        
    }
    /**
     * Needs init(Activity) to have stored the activity. The flag key is token_refId; for example,
     * token "abc" and refId "r1" give "abc_r1".
     */
    public static void triggerAdjustCustomEvent(String referId, String eventToken, String timeStamp) {

        SharedPreferences pref = activity.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);
        String key = eventToken+ "_" + referId;

        // fire each event only once per refid
        if(pref == null || pref.getBoolean(key, false))
        {
            return;
        }

        // The flag is set only after the event is handed to Adjust, so if this call throws, a
        // later attempt can fire again.
        triggerAdjustEvent(referId,eventToken,timeStamp);

        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, true);
        edit.apply();
    }
    /**
     * This sends the same fixed gid, cli and b partner parameters as triggerAdjustEvent, with no
     * refid or timestamp.
     */
    public static void triggerAdsAdjustEvents(String eventtag){
        AdjustEvent eventAdjust = new AdjustEvent(eventtag);
        eventAdjust.addPartnerParameter("gid", 8+"");
        eventAdjust.addPartnerParameter("cli", 0+"");
        eventAdjust.addPartnerParameter("b", PSUtil.getVersionCode()+"");
        Adjust.trackEvent(eventAdjust);
    }
    /**
     * event is passed through unchanged as status. The interstitial and banner methods below have
     * the same shape and differ only in the Firebase event name.
     */
    public static void videoEventFor(String event){
        Bundle param = new Bundle();
        param.putString("status", event);
        mFirebaseAnalytics.logEvent("videoAds", param);
    }
    public static void interstitialEventFor(String event){
        Bundle param = new Bundle();
        param.putString("status", event);
        mFirebaseAnalytics.logEvent("interstitialAds", param);
    }
    public static void bannerEventFor(String event){
        Bundle param = new Bundle();
        param.putString("status", event);
        mFirebaseAnalytics.logEvent("BannerAds", param);
    }
    /**
     * This shares the event name alarm with alarmEvent. The two are told apart by their
     * parameters: day plus type here, type alone there.
     */
    public static void alarmEventFor(String day, String type){
        Bundle param = new Bundle();
        param.putString("day", day);
        param.putString("type",type);
        mFirebaseAnalytics.logEvent("alarm", param);
    }
    public static void offerwallEventFor(String event, String network){
        Bundle param = new Bundle();
        param.putString("status", event);
        param.putString("offerwallType", network);
        mFirebaseAnalytics.logEvent("offerwallAds", param);
    }
    /**
     * Arguments are renamed on the way: event becomes day, data becomes type and not becomes
     * reason. notifSentEventFor maps them the same way, with name and graphic in place of reason.
     */
    public static void notifNotSentEventFor(String event, String data, String not){
        Bundle param = new Bundle();
        param.putString("day", event);
        param.putString("type",data);
        param.putString("reason",not);
        mFirebaseAnalytics.logEvent("alarm_not_sent_", param);
    }
    public static void notifSentEventFor(String event, String data, String not, String arg){
        Bundle param = new Bundle();
        param.putString("day", event);
        param.putString("type",data);
        param.putString("name",not);
        param.putString("graphic",arg);
        mFirebaseAnalytics.logEvent("alarm_sent_",param);
    }
    public static void alarmEvent(String event){
        Bundle param = new Bundle();
        param.putString("type", event);
        mFirebaseAnalytics.logEvent("alarm", param);
    }
    public static void alarmErrorEvent(String event){
        Bundle param = new Bundle();
        param.putString("type", event);
        mFirebaseAnalytics.logEvent("alarm_error", param);
    }
    /**
     * key is used as the Firebase event name, and the status is paired with the build version from
     * PSUtil.
     */
    public static void syncFirebaseEvent(String key, String status){
        Bundle param = new Bundle();
        param.putString("status", status);
        String buildVersion="";

        buildVersion=PSUtil.getBuildVersion();
        param.putString("buildNum", buildVersion);
        mFirebaseAnalytics.logEvent(key,param);
    }
    public static void userSyncStart(boolean isReq){
        Bundle param = new Bundle();
        param.putBoolean("hasRefId", isReq);
        mFirebaseAnalytics.logEvent("SyncStartUser",param);
    }
    public static void userSyncEnd(boolean isReq,String org, boolean isSuccess){
        Bundle param = new Bundle();
        param.putBoolean("hasRefId", isReq);
        param.putString("action", org);
        param.putBoolean("success", isSuccess);
        mFirebaseAnalytics.logEvent("SyncEndUser",param);
    }

    /**
     * Only the ad fields and the parsed value are sent, under the fixed event name ad_impression.
     * adEvent and referId do not reach the bundle. A non-numeric value throws before logging.
     */
    public static void sendFirebaseAdImpressionData(String adEvent, String referId, String value, String ad_source, String ad_format, String ad_unit_name)
    {


        Bundle bundle = new Bundle();
        bundle.putString("ad_platform", "appLovin");
        bundle.putString("ad_source", ad_source);
        bundle.putString("ad_format", ad_format);
        bundle.putString("ad_unit_name", ad_unit_name);
        bundle.putDouble("value", Double.parseDouble(value));
        bundle.putString("currency", "USD");

        mFirebaseAnalytics.logEvent("ad_impression", bundle);
    }

    /**
     * This sends the same refid, gid, cli and b fields as the Adjust events, but as Firebase int
     * parameters, under the name given by the caller.
     */
    public static void sendFirebaseCustomEvent(String eventType,String referId)
    {

        Bundle params = new Bundle();

        params.putString("refid", referId);
        params.putInt("gid", 8);
        params.putInt("cli", 0);
        params.putInt("b", PSUtil.getVersionCode());


        mFirebaseAnalytics.logEvent(eventType, params);

    }

    public static void sendFirebasePositionEvents(String positionEvent, String screenName){

        Bundle params = new Bundle();
        params.putString("ScreenName",screenName);
        mFirebaseAnalytics.logEvent(positionEvent,params);
    }
    /**
     * The second argument is stored under the key SpriteName.
     */
    public static void sendFirebaseErrorEvents(String errorEvent, String screenName){
        Bundle params = new Bundle();
        params.putString("SpriteName",screenName);
        mFirebaseAnalytics.logEvent(errorEvent,params);
    }
    public static void sendFirebaseScreenErrorEvent(String errorEvent){
        Bundle params = new Bundle();
        params.putString("Updating",errorEvent);
        mFirebaseAnalytics.logEvent("ScreenUpdateError",params);
    }
    /**
     * Firebase failures are swallowed. The activity is assigned outside the try, so it is stored
     * even when Firebase setup throws.
     */
    public static void init(Activity activity) {

        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

            // update crashlytics
            crashlytics = FirebaseCrashlytics.getInstance();

            initializeRemoteConfig();

        }
        catch (Exception e){
        }
            Analytics.activity = activity;
    }
    /**
     * This sets up the same Firebase handles as init(Activity) but leaves the static activity as
     * it was. Methods that need preferences or listener scope still depend on an earlier
     * init(Activity).
     */
    public static void init(Context context) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // update crashlytics
            crashlytics = FirebaseCrashlytics.getInstance();

            initializeRemoteConfig();

        }
        catch (Exception e){
        }

    }
    public static void updateVirtualCurrency(String currencyName, int changeAmount, String reason, String value){
    }
    /**
     * Forwards to Track.trackCounter with the fixed kind "crash" and the count "1" in the eighth
     * position.
     */
    public static void crashEvent(String message, String stackTrace, String name){
        Track.trackCounter("crash", message, stackTrace, name, "", "", "", "1", "");
    }

    public static void syncFabricEvent(String key, String status){

    }

    /**
     * The text is added to the Crashlytics log that goes with the next report. If crashlytics is
     * still null, the exception is caught and a debug counter is sent immediately instead.
     */
    public static void sendReport(String reportMCC){
        try {
            crashlytics.log(reportMCC);

        }
        catch (Exception e){
            Track.trackCounterImmediate("debug", "analytics_error_sendReport", "", "", "", "", "", "", "");
        }
    }
    /**
     * The ten fields are joined with ";" in argument order, and null fields appear as "null". For
     * example, all empty strings with direction 3 and age "10" give ";;;;;;;;3;10".
     */
    public static void customEvent(String message, String stackTrace, String name, String line, String task, String screen, String event,String event_data, int direction, String age){
        String  custom_event = "";
        custom_event+=message;
        custom_event+=";"+stackTrace;
        custom_event+=";"+name;
        custom_event+=";"+line;
        custom_event+=";"+task;
        custom_event+=";"+screen;
        custom_event+=";"+event;
        custom_event+=";"+event_data;
        custom_event+=";"+direction;
        custom_event+=";"+age;
        Analytics.sendReport(custom_event);
    }
    /**
     * Unlike most methods here, this checks the analytics handle and returns quietly before init.
     */
    public static void setUserProperty(String x,String y){
        if(Analytics.mFirebaseAnalytics==null){
            Log.i("DTC", "setUserProperty: firebase analytics not initialized");
            return;
        }
        mFirebaseAnalytics.setUserProperty(x,y);
    }
    /**
     * The id is stored and also passed to the JS side through the callback
     * userObj.setFirebaseAppInstanceId.
     */
    public static void setFirebaseAppInstanceId(String id) {
        Analytics.firebaseAppInstanceId = id;
        Util.sendJSCallBack("userObj.setFirebaseAppInstanceId", id);
        Log.d("DTC", "Checking Firebase id setted -" + Analytics.firebaseAppInstanceId);

    }
    /**
     * The lookup is asynchronous, and the listener is tied to the stored activity, so it is
     * dropped if that activity stops first. getResult throws on a failed task; the exception is
     * only printed, and firebaseAppInstanceId keeps its previous value.
     */
    public static void fetchFirebaseAppInstanceId() {
        OnCompleteListener<String> completeListener = new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                try {
                    String id = task.getResult();
                    Analytics.setFirebaseAppInstanceId(id);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }};

        try {
            mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(Analytics.activity, completeListener);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    public static void getFirebaseAppInstanceId() {
        Analytics.fetchFirebaseAppInstanceId();
    }
    /**
     * t is required: a null t returns without logging. Other null fields become "". e is the
     * Firebase event name, and the values go under the campaign keys source, medium, term, content
     * and campaign.
     */
    public static void install(String e,String t, String s, String k, String l, String o){
        if(t==null){
            return;
        }
        if(s==null){
            s="";
        }
        if(k==null){
            k="";
        }
        if(l==null){
            l="";
        }
        if(o==null){
            o="";
        }

        try {
        if(mFirebaseAnalytics ==null){
            Log.i("DTC", "Null objects while tracking installs");
            return;
        }

        Bundle param = new Bundle();
        param.putString("source", t);
        param.putString("medium", s);
        param.putString("term", k);
        param.putString("content", l);
        param.putString("campaign", o);
        mFirebaseAnalytics.logEvent(e, param);

    }
        catch (Exception ex){
            ex.printStackTrace();
        }
}

    /**
     * isSuccessful is true whenever the fetch finished without error, even if the Boolean result
     * says no new values were activated. Either outcome is handed to GameSpecific.
     */
    public static void fetchAndActivateRemoteConfig(){
        if(Analytics.mFirebaseRemoteConfig ==null){
            Log.i("DTC", "REMOTE CONFIG fetchAndActivateRemoteConfig: remote config not initialized");
            return;
        }
        try{
            Analytics.mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        GameSpecific.remoteConfigFetchOnSuccess();
                    } else {
                        GameSpecific.remoteConfigFetchOnFailure();
                    }
                }
            });
        }catch(Exception e){
            logException(e);
        }
    }

    /**
     * This goes through FirebaseCrashlytics.getInstance() instead of the static field, so it does
     * not need init to have run. Any failure while recording is swallowed.
     */
    public static void logException(Exception e){
        try {
            FirebaseCrashlytics.getInstance().recordException(e);

        }catch(Exception ex){

        }
    }

    /**
     * The event is sent with an empty bundle. A failure is recorded in Crashlytics instead of
     * being thrown to the caller.
     */
    public static void firebaseRTTracking(String eventName){
        try{
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }catch(Exception e){
            Analytics.logException(e);
        }
    }

    public static void setAppOpen(){

        try { mFirebaseAnalytics.logEvent("app_open", new Bundle()); } catch (Exception e){
            Track.trackCounterImmediate("debug", "analytics_error", "", "", "", "", "", "", "");
        }

    }

    /**
     * The instance is created only once across both init overloads. The 3600-second minimum fetch
     * interval means a fetch within an hour of the last one reuses cached values. Defaults come
     * from GameSpecific.getRemoteConfigsMapDefaults.
     */
    private static void initializeRemoteConfig(){
        try{

            if(Analytics.mFirebaseRemoteConfig == null){
                Analytics.mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings builtConfig = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build();
                Analytics.mFirebaseRemoteConfig.setConfigSettingsAsync(builtConfig);
                Analytics.mFirebaseRemoteConfig.setDefaultsAsync(GameSpecific.getRemoteConfigsMapDefaults());
            }



        }catch(Exception e){
            logException(e);
        }
    }//end initializeRemoteConfig

    /**
     * After init, a key that has neither a fetched value nor a default reads as false, the
     * Firebase static default.
     */
    public static boolean getRemoteConfigBooleanValue(String key){
        if(Analytics.mFirebaseRemoteConfig ==null){
            Log.i("DTC", "REMOTE CONFIG getRemoteConfigBooleanValue: remote config not initialized");
            return false;
        }
        return Analytics.mFirebaseRemoteConfig.getBoolean(key);
    }//end getBooleanValue

    public static double getRemoteConfigDoubleValue(String key){
        if(Analytics.mFirebaseRemoteConfig ==null){
            Log.i("DTC", "REMOTE CONFIG getRemoteConfigDoubleValue: remote config not initialized");
            return 0;
        }
        return Analytics.mFirebaseRemoteConfig.getDouble(key);
    }

    public static long getRemoteConfigLongValue(String key){
        if(Analytics.mFirebaseRemoteConfig ==null){
            Log.i("DTC", "REMOTE CONFIG getRemoteConfigLongValue: remote config not initialized");
            return 0;
        }
        return Analytics.mFirebaseRemoteConfig.getLong(key);
    }

    public static String getRemoteConfigStringValue(String key){
        if(Analytics.mFirebaseRemoteConfig ==null){
            Log.i("DTC", "REMOTE CONFIG getRemoteConfigStringValue: remote config not initialized");
            return "";
        }
        return Analytics.mFirebaseRemoteConfig.getString(key);
    }

    /**
     * This reuses the sendFirebaseCustomEvent fields and adds the parsed revenue as value, in USD,
     * under the name adEvent. Non-numeric revenue throws NumberFormatException.
     */
    public static void sendFirebaseClientRevenueData(String adEvent, String referId,String revenue) {
        Bundle params = new Bundle();
        params.putString("refid", referId);
        params.putInt("gid", 8);
        params.putInt("cli", 0);
        params.putInt("b", PSUtil.getVersionCode());
        params.putDouble("value", Double.parseDouble(revenue));
        params.putString("currency", "USD");
        Analytics.mFirebaseAnalytics.logEvent(adEvent, params);

    }
}
