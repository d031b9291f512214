/*
 * Connects the ad mediation SDK's rewarded video, interstitial and offerwall events to the app's
 * tracking and JavaScript callbacks. init creates the one shared instance and stores the Activity.
 * It then passes that instance to m.a three times, cast once to each implemented interface, calls
 * m.h and turns on client-side callbacks in SupersonicConfig. showVideo sets screenName, and the
 * video handlers read it back together with puzzleInfo to label tracking events. The interstitial
 * and offerwall handlers read Ads.screen and Ads.puzzleInfo instead.
 */
package in.crossy.daily_crossword;

import android.app.Activity;
import android.util.Log;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.c.e.k;
import com.ironsource.c.m;

import org.json.JSONObject;

public class SupersonicContent implements com.ironsource.c.f.i, com.ironsource.c.f.n, com.ironsource.c.f.r {

    /**
     * When true, the next interstitial close makes one m.c() call and resets this flag to false,
     * so each set acts only once.
     */
    private static boolean loadStaticInterstitialOnClose = false;
    private String mUserId;    //User bestIdentifier
    private String TRACK_CLASS = "SupersonicContent";
    /**
     * Shared instance. Each init call replaces it, and get returns null until init has run.
     */
    static SupersonicContent supersonicContent;
    public static String screenName = "",puzzleInfo="";
    private String lastPlacementName;
    public static boolean completelyWatchedVideo = false;
    private Activity activity;

    /**
     * The static field must be assigned before setupMediationAgent runs, because that method reads
     * supersonicContent rather than taking a parameter.
     */
    public static SupersonicContent init(Activity activity0){
        supersonicContent = new SupersonicContent();
        supersonicContent.activity = activity0;
        supersonicContent.setupMediationAgent();
        return supersonicContent;
    }

    public static SupersonicContent get(){
        return supersonicContent;
    }

    public static void setupMediationAgent() {
        m.a((com.ironsource.c.f.r) supersonicContent);
        m.a((com.ironsource.c.f.i) supersonicContent);
        m.a((com.ironsource.c.f.n) supersonicContent);
        m.h();
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
    }

    public static boolean isVideoAvailable(){
        Log.d("DTC","checking video availability");
        return m.b();
    }

    /**
     * Clears completelyWatchedVideo before the availability check so an earlier reward never
     * carries over. If no video is available it returns false without calling m.a(), but
     * screenName stays updated.
     */
    public static boolean showVideo(String screenName0){
        Log.d("DTC","showing video");
        screenName = screenName0;

        completelyWatchedVideo = false;
        if (isVideoAvailable()) {
            Analytics.sendReport("Showing rewarded video");

            Log.i("DTC", "Showing rewarded video");
            m.a();
            return true;
        }
        return false;
    }

    /**
     * Both lifecycle methods pass the Activity stored by init, so they must run only after init.
     */
    public void onResumeSupersonic() {
        m.a(activity);
    }

    public void onPauseSupersonic() {
        m.b(activity);
    }

    public void onRewardedVideoAdOpened() {
        Log.d("DTC","Video add details"+screenName+puzzleInfo);
        // Counts the view as "video" on level_outro and as "w2e" on any other screen. Nothing is
        // recorded on home.
        if (screenName.equals("level_outro"))
            Track.trackCounter("ad_tracking", "video", "view", screenName, Util.isOnline()+"", "ironsource", puzzleInfo, "", "");
        else if(!screenName.equals("home"))
            Track.trackCounter("ad_tracking", "w2e", "view", screenName, Util.isOnline()+"", "ironsource", puzzleInfo, "", "");

    }


    public void onRewardedVideoAdClosed() {
    }

    public void onRewardedVideoAdStarted() {
    }

    public void onRewardedVideoAdEnded() {
        Log.d("DTC","Video has ended");
    }

    public void onRewardedVideoAdRewarded(k placement) {
        Log.d("DTC","screen name = "+screenName);

        // Set to true only here, and showVideo resets it, so reading it after the ad tells whether
        // that show earned the reward.
        completelyWatchedVideo = true;
        Util.sendJSCallBack("adsObj.grantVideoReward","");
    }

    public void onRewardedVideoAdShowFailed(com.ironsource.c.d.b_2 error) {
        Log.d("DTC","Video add failed "+error.toString());
        // The failure is counted as "w2e" whatever the screen, unlike the view count, which uses
        // "video" on level_outro.
        Track.trackCounter("ad_tracking", "w2e", "fail", screenName, Util.isOnline()+"", "ironsource", puzzleInfo, "", "");

            // On level_outro the JavaScript side receives
            // {"success":false,"adProvider":2,"type":1}; on any other screen type is 0.
            JSONObject retObj = new JSONObject();
            // type 1 marks a failure on the level outro screen
            int type=0;
            if(screenName.equals("level_outro"))
                type=1;
            try {
                retObj.put("success", false);
                retObj.put("adProvider", 2);
                retObj.put("type",type);
            } catch (Exception ex) {

            }
            Util.sendJSCallBack("mediationStackObj.adFailedToLoad", retObj.toString());

    }

    ////////////////////interstitial/////////////////////////////////////////////////////////////


    public static void setLoadStaticInterstitialOnClose(boolean value) {
        loadStaticInterstitialOnClose = value;
    }

    public void onInterstitialAdReady() {
        Log.d("DTC", "Interstitial Ready");
        // Reports a successful interstitial load with the values 2 and 2. The load-failure handler
        // sends the same values with false.
        MediationStack.sendLoadStatusCb(true, 2, 2);
    }

    public void onInterstitialAdLoadFailed(com.ironsource.c.d.b_2 error) {
        Log.d("DTC", "Interstitial failed");
        MediationStack.sendLoadStatusCb(false, 2, 2);
    }

    public void onInterstitialAdOpened() {
        Track.trackCounter("ad_tracking", "interstitial", "view", Ads.screen, Util.isOnline() + "", "ironsource", Ads.puzzleInfo, "", "");
    }

    public void onInterstitialAdClosed() {
        Track.trackCounter("ad_tracking", "interstitial", "closed", Ads.screen, Util.isOnline() + "", "ironsource", Ads.puzzleInfo, "", "");
        // Marks the static interstitial as no longer loaded before checking whether to call m.c().
        MediationStack.setIronsourceStaticInterstitialLoaded(false);
        if (loadStaticInterstitialOnClose) {
            // Cleared before m.c(), so one setLoadStaticInterstitialOnClose(true) leads to at most
            // one call.
            loadStaticInterstitialOnClose = false;
            m.c();

        }

    }

    public void onInterstitialAdShowSucceeded() {

    }

    public void onInterstitialAdShowFailed(com.ironsource.c.d.b_2 error) {
        Track.trackCounter("ad_tracking", "interstitial", "fail", Ads.screen, Util.isOnline() + "", "ironsource", Ads.puzzleInfo, "", "");
    }

    public void onInterstitialAdClicked() {
        Track.trackCounter("ad_tracking", "interstitial", "click", Ads.screen, Util.isOnline() + "", "ironsource", Ads.puzzleInfo, "", "");
        // Each click adds 1 to the MediationStack action count.
        MediationStack.incActionsForML(1);
    }
    //////////////////////////////offer wall//////////////////////////////////////
    public void onOfferwallAvailable(boolean b) {
    }

    public void onOfferwallOpened() {
        m.h();
        Log.d("DTC","Opened offer");
    }

    public void onOfferwallShowFailed(com.ironsource.c.d.b_2 error) {
        m.h();
        Track.trackCounter("ad_tracking", "offerwall", "fail", Ads.screen, Util.isOnline() + "", "ironsource", Ads.puzzleInfo, "", "");
    }

    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        Log.d("Credits for offerwall",totalCredits+" "+credits+" "+totalCreditsFlag);
        // Forwards only the running total as a string, not the credits from this event. The method
        // always returns true to its caller.
        Util.sendJSCallBack("adsObj.updateIronsourceCash", "" + totalCredits);
        return true;
    }

    public void onGetOfferwallCreditsFailed(com.ironsource.c.d.b_2 error) {
    }

    public void onOfferwallClosed() {
        Track.trackCounter("ad_tracking", "offerwall", "close", Ads.screen, Util.isOnline() + "", "ironsource", Ads.puzzleInfo, "", "");
        JSONObject retObj =  new JSONObject();
    }

    public void showOfferwall()
    {
        m.f();
    }
    public static boolean isOfferwallAvailable()
    {
        return m.g();
    }


    public void onRewardedVideoAvailabilityChanged(boolean b) {

    }

    public void onRewardedVideoAdClicked(k placement) {

    }


}
