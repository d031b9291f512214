/*
 * Tracks the state of one cross-promotion rewarded video ad whose actual initialization, loading
 * and showing are delegated to an XpromoVideosListeners implementation. setCallbacks must come
 * before init, which asks the listener to initialize and then requests the first load.
 * onInitSuccess and onAdLoaded set the two flags that isAvailable requires, while show hands off
 * to the listener and clears the loaded flag. Load failures schedule retries with a growing delay.
 * On close, the reward decision depends on display time and whether a reward callback came.
 */
package in.mellavo.admon.src.xpromo;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.concurrent.TimeUnit;

public class XpromoVideos {

    /**
     * Lazily created single instance shared by every caller of getInstance.
     */
    private static XpromoVideos xpromoVideos;
    private boolean isInitialized = false;
    private boolean isLoaded = false;
    private XpromoVideosListeners xpromoVideosListeners;

    /**
     * Set by onRewardGranted and read in onAdClose together with videoStartedTime to decide on the
     * reward.
     */
    private boolean videoSeenCompletely = false;
    private long videoStartedTime;
    /**
     * Consecutive load failures since the last successful load; drives the retry delay.
     */
    private int retryAttempt = 0;
    /**
     * lastRequestTime and lastLoadTime are the starting points for the elapsed values reported
     * with load, load_fail, view and view_fail events.
     */
    private long lastRequestTime = 0;
    private long lastLoadTime = 0;


    private XpromoVideos() {
        videoStartedTime = MediationUtil.getCurrentTimestamp();
    }

    public static XpromoVideos getInstance(){
        if(xpromoVideos == null){
            xpromoVideos =  new XpromoVideos();
        }
        return xpromoVideos;
    }

    private void load(){
        Log.d("DTC", "mediation log: xpromo: load");
        // Skips a request while an ad is already loaded; the flag is cleared by show and by a load
        // failure.
        if(isLoaded) return;
        xpromoVideosListeners.loadPspnAd();
        lastRequestTime = MediationUtil.getCurrentTimestamp();
        sendAdTracking("request", "", "", "");

    }

    /**
     * Every event goes to the same counter with two fixed labels and the current screen name, and
     * the last two fields are always empty.
     */
    private void sendAdTracking(String event, String value1, String value2, String value3){
        Track.trackCounter("ad_tracking_max",
                "ads_sdk_init",
                event,
                Mediation.getInstance().getScreen(),
                value1,
                value2,
                value3,
                "",
                "");
    }

    public void init(String appKey, String config, boolean debug) {
        Log.d("DTC", "mediation log: xpromo: init");
        // Without listeners nothing is initialized or loaded, so setCallbacks has to be called
        // first.
        if (xpromoVideosListeners == null) {
            Log.d("DTC", "mediation log: xpromo: XpromoVideoListeners not implemented");
            return;
        }
        xpromoVideosListeners.initPspnAd(appKey, config, debug);
        load();
    }

    public boolean isAvailable(boolean sendAnalytics){
        Log.d("DTC", "mediation log: xpromo: isAvailable: " + isInitialized + " " + isLoaded);
        boolean isAvailable = isInitialized && isLoaded;
        // Only the unavailable case is tracked, with the device's online state as its value.
        if(sendAnalytics && !isAvailable){
            sendAdTracking("not_available", "" + PSUtil.isOnline(), "", "");

        }
        return isAvailable;
    }

    public boolean isInitialized(){
        return isInitialized;
    }

    public void onAdClicked(String details, String appName){
        Log.d("DTC", "mediation log: xpromo: clicked callback");
        sendAdTracking("click", appName, "", "");
    }

    public void onAdClose(String appName){
        Log.d("DTC", "mediation log: xpromo: close callback");
        long currentTimestamp = MediationUtil.getCurrentTimestamp();
        long diff = (currentTimestamp - videoStartedTime);
        // reward if the video was completed and watched long enough, or watched long enough regardless
        if((videoSeenCompletely && diff >= 5) || (diff > 15)){
            // Restarting the timer and clearing the completion flag keeps an immediate second
            // close from granting again.
            videoStartedTime = MediationUtil.getCurrentTimestamp();
            videoSeenCompletely = false;
            AdsGameSpecific.grantVideoReward();
            sendAdTracking("grant", appName, "", "");
        }
        else{
            AdsGameSpecific.rewardedVideoClosed("");
        }
        // The close event is sent in both branches, after any grant event.
        sendAdTracking("close", appName, "", "");
    }

    public void onAdDisplayFailed(String reason){
        Log.d("DTC", "mediation log: xpromo: view failed callback");
        sendAdTracking("view_fail", MediationUtil.getCurrentTimestamp() - lastLoadTime + "", "", "");
    }

    public void onAdDisplayed(String appName){
        Log.d("DTC", "mediation log: xpromo: view callback");
        videoStartedTime = MediationUtil.getCurrentTimestamp();
        AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("RV");
        sendAdTracking("view", MediationUtil.getCurrentTimestamp() - lastLoadTime + "", "", "");
    }

    public void onAdLoadFailed(String[] args){
        Log.d("DTC", "mediation log: xpromo: load failed callback");
        isLoaded = false;
        retryAttempt++;
        // exponential backoff, capped at 2^6 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        // The first failure waits 2 s, the third 8 s, and the sixth and later ones 64 s; the retry
        // runs load on the main looper, which does nothing if an ad has loaded in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(this::load, delayMillis);

        sendAdTracking("load_fail", MediationUtil.getCurrentTimestamp() - lastRequestTime + "", "", "");
        sendAdTracking("retry", retryAttempt + "", "", "");
    }

    public void onAdLoaded(String[] args){
        Log.d("DTC", "mediation log: xpromo: loaded callback");
        isLoaded = true;
        // A success resets the backoff, so the next failure starts again at 2 s.
        retryAttempt = 0;
        lastLoadTime = MediationUtil.getCurrentTimestamp();
        AdsGameSpecific.updatePlacementLoadStatus(true, null, true);
        sendAdTracking("load", MediationUtil.getCurrentTimestamp() - lastRequestTime + "", "", "");
    }

    public void onAdRequested(String[] args){
        Log.d("DTC", "mediation log: xpromo: request sent callback");
    }

    public void onInitFailed(String reason){
        Log.d("DTC", "mediation log: xpromo: initialisation failed callback");
    }

    public void onInitSuccess(){
        Log.d("DTC", "mediation log: xpromo: initialisation successful callback");
        // Only this callback sets the flag; onInitFailed leaves it unchanged.
        isInitialized = true;
    }

    public void onRewardGranted(String info){
        Log.d("DTC", "mediation log: xpromo: reward granted callback");
        videoSeenCompletely = true;

        sendAdTracking("grant_approved", info, "", "");
        sendAdTracking("video_completed", info, "", "");
    }

    public void setCallbacks(XpromoVideosListeners xpromoVideosListeners){
        this.xpromoVideosListeners = xpromoVideosListeners;
    }

    public void show(){
        Log.d("DTC", "mediation log: xpromo: show");
        // Returns without showing when not both initialized and loaded, and without sending a
        // not_available event.
        if(isAvailable(false) == false) return;
        xpromoVideosListeners.showPspnAd();
        // Clearing the flag keeps isAvailable false until another onAdLoaded; in this class a new
        // load is requested only from init and from the retry after a failed load.
        isLoaded = false;
    }
}
