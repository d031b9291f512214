/*
 * Sends app events to several analytics libraries at once: Firebase Analytics, Crashlytics and its
 * Answers event API, Adjust, Tapjoy and the Facebook app events logger. One of the init overloads
 * has to run first. Most methods use the static answers, mFirebaseAnalytics or crashlytics handles
 * without a null check, and only install checks them. The Activity given to init(Activity) is kept
 * as shared state. installEvent and triggerAdjustCustomEvent use it to read their
 * SharedPreferences flags, and purchase uses it for the Facebook logger. Those preference flags
 * make each guarded Adjust event fire once per refId, for as long as the flag stays stored.
 */
package in.crossy.daily_crossword;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.InviteEvent;
import com.crashlytics.android.answers.LevelEndEvent;
import com.crashlytics.android.answers.LevelStartEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tapjoy.Tapjoy;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class Analytics {

    /**
     * Set by either init overload and read by every method that logs to Firebase.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Also acts as the initialised flag: both init overloads skip the library lookups while this
     * is non-null.
     */
    private static Answers answers = null;
    private static Crashlytics crashlytics = null;
    /**
     * Only init(Activity) sets this, and it replaces the value on every such call, even when the
     * library handles already exist.
     */
    private static Activity activity = null;
    /**
     * Fetches the library handles once and swallows any exception. If answers is still null after
     * a failure, the next init call tries the lookups again.
     */
    public static void init(Activity act) {
    	if (answers == null) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(act);
                answers = Answers.getInstance();
                crashlytics = Crashlytics.getInstance();
            } catch (Exception e) {
            }
        }
    	activity = act;
    }
    /**
     * Does the same one-time lookup as the Activity overload but stores no Activity. Methods that
     * read activity still need init(Activity) to have run.
     */
    public static void init(Context context) {
        if (answers == null) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                answers = Answers.getInstance();
                crashlytics = Crashlytics.getInstance();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Logs the Firebase APP_OPEN event with an empty parameter bundle.
     */
    public static void setAppOpen(){
        //Firebase
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
    }
    /**
     * Sets the same id as the Firebase user id and as the Crashlytics key rid, so both tools
     * report under one id.
     */
    public static void setUserId(String id) {
        mFirebaseAnalytics.setUserId(id);
        Crashlytics.setString("rid", id);
    }
    
    /**
     * Each value becomes a Crashlytics key attached to later crash reports. The ""+ concatenations
     * turn a null argument into the text null rather than throwing.
     */
    public static void setDeviceInfo(String cpu_arch, String device_w, String device_h, String device_model, String device_id, String device_country, String is_online) {
        Crashlytics.setString("cpu_arch", cpu_arch);
        Crashlytics.setString("device_width", ""+device_w);
        Crashlytics.setString("device_height", ""+device_h);
        Crashlytics.setString("device_model", device_model);
        Crashlytics.setString("device_id", device_id);
        Crashlytics.setString("country", device_country);
        Crashlytics.setString("online", ""+is_online);
    }

    /**
     * Records the screen three ways: as the Crashlytics screen key, as an Answers content view and
     * as a Firebase VIEW_ITEM event. The Crashlytics key is overwritten on every call, so a crash
     * report carries the last screen shown.
     */
    public static void screenView(String screenName){
        Crashlytics.setString("screen", screenName);
        answers.logContentView(new ContentViewEvent().putContentName(screenName));
        
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }
    
    /**
     * Sends nothing unless success is true. A successful sale then goes to Answers, Tapjoy,
     * Adjust, Firebase and the Facebook logger in that order, so an exception in an earlier call
     * stops the later ones.
     */
    public static void purchase(boolean success, float price, String currency, String itemName, String itemType, String itemId, String orderId, String data, String signature){
    	if(success){
            // Currency.getInstance needs an ISO 4217 code such as USD and throws
            // IllegalArgumentException for anything else, before any event here is logged.
            answers.logPurchase(new PurchaseEvent()
                .putItemPrice(BigDecimal.valueOf(price))
                .putCurrency(Currency.getInstance(currency))
                .putItemName(itemName)
                .putItemType(itemType)
                .putItemId(itemId)
                .putSuccess(success));    
            Tapjoy.trackPurchase(itemId, currency, price, null);

			//Adjust
            String atoken="pdbqqr";
            AdjustEvent event = new AdjustEvent(atoken);
            event.setRevenue(price, currency);
            Adjust.trackEvent(event);
                    

    		Bundle bundle = new Bundle();
    		// The float price is widened to double, so a price of 0.99f is sent as about
    		// 0.9900000095.
    		bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
    		bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
    		// orderId becomes the Firebase transaction id, which only this purchase event carries.
    		bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
    		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

			// Builds the logger from the Activity stored by init(Activity).
			AppEventsLogger logger = AppEventsLogger.newLogger(activity);
			logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));

			int priceCents = Math.round(price*100);
    	}
    }
    /**
     * Logs an Answers add-to-cart event without a price, then an Answers start-checkout event for
     * one item, then a Firebase BEGIN_CHECKOUT event. An unknown currency code throws while the
     * first event is being built, so nothing is logged.
     */
    public static void purchaseBegin(float price, String currency, String itemName, String itemType, String itemId){
        answers.logAddToCart(new AddToCartEvent()
            .putCustomAttribute("name", itemName)
            .putCustomAttribute("type", itemType)
            .putCustomAttribute("itemId", itemId)
            .putCurrency(Currency.getInstance(currency)));
		
		answers.logStartCheckout(new StartCheckoutEvent().putCustomAttribute("name", itemName)
            .putCustomAttribute("type", itemType)
            .putCustomAttribute("itemId", itemId)
            .putTotalPrice(BigDecimal.valueOf(price))
            .putCurrency(Currency.getInstance(currency))
            .putItemCount(1));
		
		Bundle bundle = new Bundle();
		bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
		bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);
    }
    public static void updateVirtualCurrency(String type, int amount, String itemId, String orderId){

        if(amount<0){
            amount = amount * -1;

        }
    }
    /**
     * Answers only; this method sends no Firebase event.
     */
    public static void share(String method, String contentName, String contentType, String contentId){
                answers.logShare(new ShareEvent()
                    .putMethod(method)
                    .putContentName(contentName)
                    .putContentType(contentType)
                    .putContentId(contentId));
    }
    public static void rating(int rating, String contentName){
        answers.logRating(new RatingEvent()
            .putRating(rating)
            .putContentName(contentName));
        
    }
    /**
     * socialId goes in under rid, the same key setUserId uses for Crashlytics.
     */
    public static void signUp(String method, String socialId, boolean success){
                answers.logSignUp(new SignUpEvent()
                    .putMethod(method)
                    .putCustomAttribute("rid", socialId)
                    .putSuccess(success));

        
    }

    /**
     * mode reaches only Answers, as the login method, while screen and success go to both Answers
     * and Firebase LOGIN.
     */
    public static void login(String mode, String screen, boolean success) {
                answers.logLogin(new LoginEvent()
                    .putMethod(mode)
                    .putCustomAttribute("screen", screen)
                    .putSuccess(success)
                );
        Bundle bundle = new Bundle();
        bundle.putString("screen", screen);
        bundle.putBoolean("success", success);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * num is attached as a numeric custom attribute named count, and only Answers receives the
     * invite.
     */
    public static void invite(String method, String screen, int num) {
                answers.logInvite(new InviteEvent()
                    .putMethod(method)
                    .putCustomAttribute("screen", screen)
                    .putCustomAttribute("count", num));


    }
    /**
     * packName is used three times: as the Answers level name, as the Crashlytics level_start key
     * and as the level parameter of a Firebase event named level_start.
     */
    public static void levelStart(String packName, String sec, String boxName) {
                answers.logLevelStart(new LevelStartEvent().putLevelName(packName));
        Crashlytics.setString("level_start", packName);

        Bundle bundle = new Bundle();
        bundle.putString("level", packName);
        mFirebaseAnalytics.logEvent("level_start", bundle);
    }
    /**
     * Works like levelStart with score and success added. Both Crashlytics keys stay set, so a
     * crash report shows the last level started and the last level ended.
     */
    public static void levelEnd(String packName, String sec, String boxName, int score, boolean success) {
                answers.logLevelEnd(new LevelEndEvent()
                    .putLevelName(packName)
                    .putScore(score)
                    .putSuccess(success));
        Crashlytics.setString("level_end", packName);

        Bundle bundle = new Bundle();
        bundle.putString("level", packName);
        bundle.putInt("score", score);
        bundle.putBoolean("success", success);
        mFirebaseAnalytics.logEvent("level_end", bundle);
    }

    /**
     * Sends one Answers custom event named Track with each field as an attribute, then writes the
     * same values as a single Crashlytics log line through sendReport.
     */
    public static void customEvent(String id, String k, String p, String c, String o, String f, String g, String s, int co, String oppId) {
        answers.logCustom(new CustomEvent("Track")
                .putCustomAttribute("k",k)
                .putCustomAttribute("p",p)
                .putCustomAttribute("c",c)
                .putCustomAttribute("o",o)
                .putCustomAttribute("f",f)
                .putCustomAttribute("g",g)
                .putCustomAttribute("s",s)
                .putCustomAttribute("co",co)
                .putCustomAttribute("oppId",oppId));
        // Fields are joined in order with semicolons. For example, id A, k B, co 3 and every other
        // field empty gives A;B;;;;;;;3; and a null field appears as null.
        String breadCrumb = id+";"+k+";"+p+";"+c+";"+o+";"+f+";"+g+";"+s+";"+co+";"+oppId;
        Analytics.sendReport(breadCrumb);
    }
    
    /**
     * Writes the text to the Crashlytics log under the tag DTC, using the crashlytics handle that
     * init stored.
     */
    public static void sendReport(String crumb){
        crashlytics.core.log(1, "DTC", crumb);
    }

    public static void sendBreadcrumb(String breadCrumb) {
    }
    /**
     * k names the event in both Answers and Firebase. The four optional UTM fields default to
     * empty strings, so both libraries always get all five keys. Any exception is caught and
     * printed.
     */
    public static void install(String k, String utm_source, String utm_medium, String utm_term, String utm_content, String utm_campaign) {
        // Without a source nothing is logged, even when the other UTM fields are set.
        if(utm_source == null)
            return;
        
        if(utm_medium == null)
        	utm_medium = "";
        
        if(utm_term == null)
        	utm_term = "";
        
        if(utm_content == null)
        	utm_content = "";
        
        if(utm_campaign == null)
        	utm_campaign = "";
        
        try{
        // Unlike most methods here, this one can be called before init: it logs a line and returns
        // instead of throwing.
        if(answers == null || mFirebaseAnalytics == null){
            Log.i("DTC", "Null objects while tracking installs");
            return;
            }
        answers.logCustom(new CustomEvent(k)
                .putCustomAttribute("source", utm_source)
                .putCustomAttribute("medium", utm_medium)
                .putCustomAttribute("term", utm_term)
                .putCustomAttribute("content", utm_content)
                .putCustomAttribute("campaign", utm_campaign));

        Bundle bundle = new Bundle();
        bundle.putString("source", utm_source);
        bundle.putString("medium", utm_medium);
        bundle.putString("term", utm_term);
        bundle.putString("content", utm_content);
        bundle.putString("campaign", utm_campaign);

        mFirebaseAnalytics.logEvent(k, bundle);
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    /**
     * Answers receives localExists as the text true or false, while Firebase gets it as a boolean
     * under the same hasRefId key.
     */
    public static void userSyncStart(boolean localExists) {
            String custom_log_name = "SyncStartUser";
            String hasRefId = ""+localExists;
            
            answers.logCustom(new CustomEvent(custom_log_name).putCustomAttribute("hasRefId", hasRefId));
            Bundle bundle = new Bundle();
            bundle.putBoolean("hasRefId",localExists);
            mFirebaseAnalytics.logEvent(custom_log_name, bundle);

    }
    /**
     * Uses the same key layout as userSyncStart. actionTaken goes unchanged to both libraries, and
     * uploadSuccess is text in Answers but a boolean in Firebase.
     */
    public static void userSyncEnd(boolean localExists, String actionTaken, boolean uploadSuccess) {
        String custom_log_name = "SyncEndUser";
        
        String hasRefId = ""+localExists;
        String action = actionTaken;
        String success = ""+uploadSuccess;
        answers.logCustom(new CustomEvent(custom_log_name)
            .putCustomAttribute("hasRefId", hasRefId)
            .putCustomAttribute("action", action)
            .putCustomAttribute("success",success));
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasRefId",localExists);
        bundle.putString("action",actionTaken);
        bundle.putBoolean("success",uploadSuccess);
        mFirebaseAnalytics.logEvent(custom_log_name, bundle);
    }
    /**
     * Logs under the event name RefIdMissing in both libraries. The online and ping states are
     * read from Util at the moment of the call.
     */
    public static void refIdMissing(int level) {
        String  refidMissingTimeStamp = "RefIdMissing";
        boolean isOnline = Util.isOnline();
        boolean isPingWorking = Util.isPingWorking();

        answers.logCustom(new CustomEvent(refidMissingTimeStamp)
                .putCustomAttribute("level", level)
                .putCustomAttribute("online", ""+isOnline)
                .putCustomAttribute("ping", ""+isPingWorking));

        Bundle bundle = new Bundle();
        bundle.putInt("level",level);
        bundle.putBoolean("online",isOnline);
        bundle.putBoolean("ping",isPingWorking);
        mFirebaseAnalytics.logEvent("RefIdMissing", bundle);
    }

    /**
     * Sends the Adjust install event once per refId, guarded by the boolean key install_<refId> in
     * CrossPrefs. evty is install unless some stored key contains the event token, in which case
     * it is logout. activity is dereferenced first, so init(Activity) must have run.
     */
    public static void installEvent(String refId) {
        SharedPreferences pref = activity.getSharedPreferences("CrossPrefs", Activity.MODE_PRIVATE);
        String purchasePref = "install_"+refId;
        String trackInfo = "install";
        Map<String,?> spMap = pref.getAll();
        // an earlier install event key means the user logged out and back in
        for ( Map.Entry<String, ?> entry : spMap.entrySet() ) {
            String strKey = entry.getKey();
            if(strKey.contains("c01sz8")){
                trackInfo = "logout";
                break;
            }
        }

        // The flag is set only after the event has been tracked. apply updates the in-memory
        // preferences at once and writes to disk in the background.
        if(pref != null && !pref.getBoolean(purchasePref, false) ) {

            AdjustEvent event = new AdjustEvent("c01sz8");
            event.addPartnerParameter ("refid", refId);
            event.addPartnerParameter ("gid", "8");
            event.addPartnerParameter ("cli", "0");
            // b carries the app version code as text.
            event.addPartnerParameter ("b", ""+Util.getVersionCode());
            event.addPartnerParameter("evty",""+trackInfo);
            Adjust.trackEvent(event);
            Log.i("DTC",("firing custom install event with refid::" + refId));
            
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(purchasePref, true);
            editor.apply();
        }
    }
    /**
     * Goes through the once-per-refId guard, so only the first call for a refId is sent. Later
     * calls, even with a different packName, are dropped.
     */
    public static void incentLevelComplete(String refid, String packName) {
        String atoken = "qrcjl6";
        triggerAdjustCustomEvent(refid, atoken, packName);
    }
    
    /**
     * The guard key is atoken_refId, so each token fires once per refId. For example, token X with
     * refid 42 stores X_42 as true after the first call, and every later call skips the event.
     */
    public static void triggerAdjustCustomEvent(String refId, String atoken, String packName) {
        SharedPreferences pref = activity.getSharedPreferences("CrossPrefs", Activity.MODE_PRIVATE);
        String incentPref = atoken+"_"+refId;
        
        if(pref != null && !pref.getBoolean(incentPref, false) ) {
            triggerAdjustEvent(refId, atoken, packName);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(incentPref, true);
            editor.apply();
        }
    }
    
    /**
     * No guard: an event is sent on every call. packName goes in as ts both as a callback
     * parameter and as a partner parameter.
     */
    public static void triggerAdjustEvent(String refId, String atoken, String packName) {
        
        AdjustEvent event = new AdjustEvent(atoken);
        event.addPartnerParameter("refid", refId );
        event.addPartnerParameter ("gid", "8");
        event.addPartnerParameter ("cli", "0");
        event.addPartnerParameter ("b", ""+Util.getVersionCode());
        event.addCallbackParameter("ts",packName);
        event.addPartnerParameter("ts", packName);
        Adjust.trackEvent(event);
        Log.i("DTC", "firing adjust event with refid::"+refId);
    }

    /**
     * The build number is read from Util on each call and sent as text.
     */
    public static void syncFabricEvent(String type, String status) {
        answers.logCustom(new CustomEvent(type)
            .putCustomAttribute("status",status)
            .putCustomAttribute("buildNum",""+Util.getVersionCode()));
    }

    /**
     * Counts the crash through Track.trackCounter, then logs an Answers crash event in which type
     * is stored under name and name under reason.
     */
    public static void crashEvent(String type, String name, String version) {

        Track.trackCounter("crash",type, name,version,"","","","1","");
        
        answers.logCustom(new CustomEvent("crash")
            .putCustomAttribute("name",type)
            .putCustomAttribute("reason",name)
            .putCustomAttribute("version",version));
    }
    public static void alarmErrorEvent(String type) {
        answers.logCustom(new CustomEvent("alarm_error")
            .putCustomAttribute("type",type));
    }
    public static void alarmEvent(String type) {
        answers.logCustom(new CustomEvent("alarm")
            .putCustomAttribute("type",type));
    }
    /**
     * Uses the same event name as alarmEvent, with slot stored under type and a day attribute
     * added.
     */
    public static void alarmEventFor(String day, String slot) {
        answers.logCustom(new CustomEvent("alarm")
            .putCustomAttribute("day",day)
            .putCustomAttribute("type", slot));
    }
    /**
     * dtcHaveText is sent under the attribute name graphic.
     */
    public static void notifSentEventFor(String day, String slot, String name, String dtcHaveText) {
        answers.logCustom(new CustomEvent("alarm_sent")
            .putCustomAttribute("day",day)
            .putCustomAttribute("type",slot)
            .putCustomAttribute("name",name)
            .putCustomAttribute("graphic",dtcHaveText));
    }
    public static void notifNotSentEventFor(String day, String slot, String reason) {
        answers.logCustom(new CustomEvent("alarm_not_sent")
            .putCustomAttribute("day",day)
            .putCustomAttribute("type",slot)
            .putCustomAttribute("reason",reason));
    }

    /**
     * Each ad method logs a single status attribute under its own event name, and the offerwall
     * method also sends its type.
     */
    public static void bannerEventFor(String status) { 
        answers.logCustom(new CustomEvent("BannerAds")
            .putCustomAttribute("status",status));
    }
    public static void interstitialEventFor(String status) {      
        answers.logCustom(new CustomEvent("interstitialAds")
            .putCustomAttribute("status",status));
    }
    public static void videoEventFor(String status) {
        answers.logCustom(new CustomEvent("videoAds")
            .putCustomAttribute("status",status));
    }
    public static void offerwallEventFor(String status, String type) {
        answers.logCustom(new CustomEvent("offerwallAds")
            .putCustomAttribute("status",status)
            .putCustomAttribute("offerwallType",type));
    }

    /**
     * Sends only an Answers custom event, whatever the name says. cli is sent as the number 0
     * rather than the text used in the Adjust events.
     */
    public static void sendFirebaseCustomEvent(String eventName, String refid) {
        answers.logCustom(new CustomEvent(eventName)
                .putCustomAttribute("refid", refid)
                .putCustomAttribute ("gid", "8")
                .putCustomAttribute ("cli", 0)
                .putCustomAttribute ("b", Util.getVersionCode()));
    }

}
