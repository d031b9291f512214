/*
 * Bridges ironSource's rewarded video, interstitial and offerwall callbacks to the game's tracking
 * and JavaScript layer. get builds a fresh instance, stores it in the static field and registers
 * it with y under each of its three listener interfaces; the static helpers then call y without an
 * instance. Video events take the screen name and puzzle details from this class's static fields,
 * while interstitial and offerwall events take them from Ads. Rewards and offerwall credits reach
 * the game through Util.sendJSCallBack.
 */
package in.mellavo;

import android.app.Activity;
import android.util.Log;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.c.d.b_2;
import com.ironsource.c.e.l;
import com.ironsource.c.f.k;
import com.ironsource.c.f.p;
import com.ironsource.c.f.t;
import com.ironsource.c.y;

import in.mellavo.common.Ads;
import in.mellavo.common.Analytics;

import org.json.JSONObject;

public class SupersonicContent  implements k, p, t {
    static SupersonicContent supersonicContent;
    private Activity activity;
    public static String puzzleInfo = "";
    public static String screenName = "";
    public static boolean completelyWatchedVideo = false;
    private String lastPlacementName;
    private String TRACK_CLASS = "SupersonicContent";
    private String mUserId;

    /**
     * Every call replaces the stored instance and registers the new one again.
     */
    public static SupersonicContent get(Activity activity){
        supersonicContent = new SupersonicContent();
        supersonicContent.activity = activity;
        setupMediationAgent();
        return supersonicContent;
    }

    /**
     * This reads the static field, so it must run after the assignment in get. The same object is
     * passed under each interface cast.
     */
    public static void setupMediationAgent(){
        y.a((t) supersonicContent);
        y.a((k) supersonicContent);
        y.a((p) supersonicContent);
        y.h();
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
    }

    public static boolean isVideoAvailable(){
        Log.d("DTC","checking video availability");
        return y.b();
    }

    /**
     * The screen name is stored and the watched flag is cleared even when no video is available
     * and false is returned.
     */
    public static boolean showVideo(String screenName){
        Log.d("DTC","showing video");
        SupersonicContent.screenName = screenName;
        completelyWatchedVideo = false;
        if(isVideoAvailable()){
            Analytics.sendReport("Showing rewarded video");
            Log.i("DTC", "Showing rewarded video");
            y.a();
            return true;
        }
        return false;
    }

    public void onResumeSupersonic(){
        y.a(activity);
    }

    public void onPauseSupersonic(){
        y.b(activity);
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("DTC","Video add details"+screenName+puzzleInfo);
        // Only the two outro screens count as "video" views; every other screen is tracked under
        // "w2e".
        if(screenName.equals("level_outro") || screenName.equals("transOutroLayer")){
            Track.trackCounter("ad_tracking","video","view", screenName,""+Util.isOnline(),"ironsource",puzzleInfo,"","");
        }
        else{
            Track.trackCounter("ad_tracking","w2e","view", screenName,""+Util.isOnline(),"ironsource",puzzleInfo,"","");
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdStarted() {

    }

    @Override
    public void onRewardedVideoAdEnded() {
        Log.d("DTC","Video has ended");
        completelyWatchedVideo = true;
        JSONObject rewardObject = new JSONObject();
    }
    @Override
    public void onRewardedVideoAdRewarded(l placement) {
        Log.d("DTC","screen name = "+screenName);
        completelyWatchedVideo = true;
        JSONObject rewardObject = new JSONObject();
        // The game is told to grant the reward with an empty JSON object as its payload, so no
        // placement details reach it.
        Util.sendJSCallBack("adsObj.grantVideoReward",rewardObject.toString());
    }

    @Override
    public void onRewardedVideoAdShowFailed(b_2 error) {
        Log.d("DTC","Video add failed "+error.toString());
        // Show failures are tracked under "w2e" for every screen, including the outro screens that
        // count as "video" on open.
        Track.trackCounter("ad_tracking","w2e","fail",screenName,""+Util.isOnline(),"ironsource",puzzleInfo,"","");
    }

    @Override
    public void onRewardedVideoAdClicked(l placement) {

    }

    @Override
    public void onInterstitialAdReady() {
        Log.d("DTC","Interstitial Ready");
    }

    @Override
    public void onInterstitialAdLoadFailed(b_2 error) {
        Log.d("DTC","Interstitial failed");
        y.c();
    }

    @Override
    public void onInterstitialAdOpened() {
    }

    @Override
    public void onInterstitialAdClosed() {
        y.c();
        Track.trackCounter("ad_tracking","interstitial","closed", Ads.screen,""+Util.isOnline(),"ironsource",Ads.puzzleInfo,"","");
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
    }

    @Override
    public void onInterstitialAdShowFailed(b_2 error) {
        Track.trackCounter("ad_tracking","interstitial","fail", Ads.screen,""+Util.isOnline(),"ironsource",Ads.puzzleInfo,"","");
    }

    @Override
    public void onInterstitialAdClicked() {
        Track.trackCounter("ad_tracking","interstitial","click", Ads.screen,""+Util.isOnline(),"ironsource",Ads.puzzleInfo,"","");
    }

    //offerwall from here


    @Override
    public void onOfferwallOpened() {
        y.h();
        Log.d("DTC","Opened offer");
    }
    @Override
    public void onOfferwallShowFailed(b_2 error) {
        y.h();
        Track.trackCounter("ad_tracking","offerwall","fail", Ads.screen,""+Util.isOnline(),"ironsource",Ads.puzzleInfo,"","");
    }

    @Override
    public void onOfferwallAvailable(boolean available) {

    }

    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        Log.d("Credits for offerwall",totalCredits+" "+credits+" "+totalCreditsFlag);
        // The running total is forwarded to the game as a string, rather than the credits from
        // this event, and the method returns true for every credit event.
        Util.sendJSCallBack("adsObj.updateIronsourceCash",""+totalCredits);
        return true;
    }

    @Override
    public void onGetOfferwallCreditsFailed(b_2 error) {
    }

    @Override
    public void onOfferwallClosed() {
        Track.trackCounter("ad_tracking","offerwall","close", Ads.screen,""+Util.isOnline(),"ironsource",Ads.puzzleInfo,"","");
        JSONObject rewardObject = new JSONObject();
    }

    public void showOfferwall(){
        y.f();
    }

    public static boolean isOfferwallAvailable(){
        return y.g();
    }

}
