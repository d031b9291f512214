/*
 * Connects the Oblatec audio ad SDK to the game's audio ad controller. Eligibility and consent
 * updates lead to a single SDK initialization, and its success callback sets the uid and user sync
 * attributes, builds the shared logo ad through OblatecLogo and reports tracking. The AdListener
 * built in initAdListener forwards load, show, close, impression and other events to
 * AudioAdController and to shared preferences. The public show, availability, close and UI methods
 * do nothing until this object and the static logo object both report initialized.
 * updateConsentStatus must be called before updateOblatecAdsEligibility, because initialization only
 * runs once consent has been checked.
 */
package in.mellavo.admon.src.audio.oblatec;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.audio.AudioAdController;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.controller.TrackingHandler;
import in.mellavo.admon.src.model.DeviceInfo;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.model.UidIntegration;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

import io.oblatec.sdk.AdListener;
import io.oblatec.sdk.AdUnit;
import io.oblatec.sdk.OblatecSDK;
import io.oblatec.sdk.callbackData.AdData;
import io.oblatec.sdk.callbackData.ImpressionData;
import io.oblatec.sdk.common.SdkInitializationListener;

public class OblatecMediation {
    /**
     * Static, so every OblatecMediation instance and the package-level getOblatecLogo share one logo
     * ad and its stored eCPM.
     */
    private static final OblatecLogo oblatecLogoObj = new OblatecLogo();

    /**
     * _isInitialized is set only by the SDK success callback (or setInitialized) and is cleared on
     * failure or lost eligibility; _consentChecked stays false until updateConsentStatus is first
     * called.
     */
    private boolean _isInitialized, _isEligible, _consentChecked, _consentGranted;
    private double _cpmMultiplier, _historicCPMAverage;
    private int _uiVariant;
    private AdListener _listener;
    /**
     * Timestamp of the latest showAd call, which onShow subtracts to report how long the ad took
     * to appear.
     */
    private long _showAttemptAt;
    private final AudioAdController _audioAdController;
    /**
     * When true, getExpectedCpm returns the live eCPM from the logo; otherwise it returns the
     * historic average times the multiplier.
     */
    private boolean _mediationLogicSwitch;

    public OblatecMediation(AudioAdController audioAdController) {
        _isInitialized = false;
        _isEligible = false;
        _consentChecked = false;
        _consentGranted = false;
        _uiVariant = 0;
        _showAttemptAt = 0L;
        _historicCPMAverage = 0;
        this._audioAdController = audioAdController;
    }

    /**
     * Returns early when not eligible or already initialized. The init listener and _listener are
     * installed before OblatecSDK.initialize, so the success callback always has a non-null listener
     * to pass to initLogoAds. If consent is unchecked or the app key is invalid, only the
     * listeners are replaced and nothing is initialized.
     */
    private void initializePlayOnSDK(Activity activity)
    {
        Log.i("DTC", "mediation log: audioAds: Oblatec initialize call: " + _isEligible + " " + _isInitialized);
        if(!_isEligible || _isInitialized) return;

        OblatecSDK.setOnInitializationListener(new SdkInitializationListener() {
            @Override
            public void onInitializationFailed(int code, String error)
            {
                Log.i("DTC", "mediation log: audioAds: Oblatec initialized failed");
                // Leaving the flag false lets a later eligibility update retry, since grantConsent
                // and revokeConsent only reinitialize while it is false.
                _isInitialized = false;
                _audioAdController.fireAdTracking("oblatec", "init_callback", "fail");
            }

            @Override
            public void onInitializationSucceed()
            {
                //setting uid token and user sync id after initialization
                {
                    // The uid token and user sync id are set only after initialization succeeds,
                    // and each is skipped when empty or invalid.
                    String uidToken = UidIntegration.getUidIntegrationObj().getUidToken("od");
                    if(!uidToken.isEmpty())
                    {
                        Log.d("DTC", "mediation log: audioAds: oblatec: uid: setting uid token after oblatec init");
                        OblatecSDK.addCustomAttribute("uidapi.com", uidToken);
                    }

                    String userSyncId = AdsGameSpecific.getUserSyncId();
                    if(MediationUtil.isStringValid(userSyncId))
                    {
                        Log.i("DTC", "mediation log: audioAds: oblatec: sending user sync id to oblatec after init " + userSyncId);
                        OblatecSDK.setPublisherUserID(userSyncId);
                    }
                }

                Log.i("DTC", "mediation log: audioAds: Oblatec initialized successfully");
                // Set before initLogoAds so that showAd and isAdAvailable pass their first check
                // once the logo also reports initialized.
                _isInitialized = true;

                int gameId = Mediation.getInstance().gameSpecificAdmonCallback.getGameId();
                // Uses the activity captured when initializePlayOnSDK was called and the
                // _uiVariant current at callback time.
                oblatecLogoObj.initLogoAds(activity, _listener, gameId, _uiVariant);
                _audioAdController.fireAdTracking("oblatec", "init_callback", "success");
                _audioAdController.fireAdTracking("oblatec", "request","");
            }
        });

        // Rebuilds _listener on every initialization attempt; the logo keeps whichever instance it
        // was given in initLogoAds.
        initAdListener();

        String oblatecAppKey = Mediation.getInstance().gameSpecificAdmonCallback.getOblatecAppKey();
        if(_consentChecked && MediationUtil.isStringValid(oblatecAppKey))
        {
            // Initialization errors are logged and swallowed, so _isInitialized stays false and no
            // init_callback tracking is fired.
            try {
                OblatecSDK.initialize(activity, oblatecAppKey);
            }
            catch(Exception e) {
                Analytics.logException(e);
                Log.i("DTC", "mediation log: audioAds: Oblatec SDK exception occurred while initialization " + e.getMessage());
            }
        }
    }

    private void revokeConsent(Activity activity)
    {
        // The do-not-sell flag is set before any initialization, so the SDK starts with the user's
        // opt-out already applied.
        OblatecSDK.setDoNotSell(true);
        if(_isEligible && !_isInitialized)
            initializePlayOnSDK(activity);
    }

    private void grantConsent(Activity activity)
    {
        OblatecSDK.setDoNotSell(false);
        if(_isEligible && !_isInitialized)
            initializePlayOnSDK(activity);
    }

    private void initAdListener()
    {
        _listener = new AdListener() {
            @Override
            public void onAvailabilityChanged(boolean isAvailable, @NonNull AdData adData)
            {
                Log.i("DTC", "mediation log: audioAds: Oblatec: onAvailabilityChanged " + isAvailable + " " + adData.getECPM());

                // The current device volume is sent as the extra value of the load_status or
                // load_fail event.
                int currentVolumePercent = DeviceInfo.getDeviceVolumePercentage(Mediation.getInstance().getMActivity());
                // When the mediation switch is on, this reports the eCPM stored before this
                // callback, because the new value is only stored below.
                _audioAdController.fireAdTracking("oblatec", "load", "", "" + getExpectedCpm());
                _audioAdController.fireAdTracking("oblatec", isAvailable ? "load_status" : "load_fail", isAvailable ? "success" : "fail", "" + currentVolumePercent);

                //storing the latest eCPM
                getOblatecLogo().setECpm(adData.getECPM());
            }

            @Override
            public void onClick()
            {
                Log.i("DTC", "mediation log: audioAds: Oblatec: onClick");
                _audioAdController.fireAdTracking("oblatec", "click", "");
            }

            @Override
            public void onClose(@NonNull AdUnit.CloseReason closeReason)
            {
                Log.i("DTC", "mediation log: audioAds: Oblatec: onClose");
                // Restores the game's state after playback, clears the playing placement and fires
                // a new request event for the next ad.
                TrackingHandler.getInstance().trackDeviceVolumePercentage("audio","end");
                AdsGameSpecific.afterAudioAdClose();
                _audioAdController.setPlacementNamePlaying("");
                _audioAdController.fireAdTracking("oblatec", "close", "success");
                _audioAdController.fireAdTracking("oblatec", "request", "");

                //reset time since last audio
                FileManager.saveLongDataInSharedPref("prefs_mediation", "time_since_last_audio", 0L);

                // Resets the time since the last audio ad and records the close time, matching
                // what forceCloseAd writes.
                long currentTimestamp = MediationUtil.getCurrentTimestamp();
                FileManager.saveLongDataInSharedPref("prefs_mediation", "last_audio_close_timestamp", currentTimestamp);
            }

            @Override
            public void onImpression(@NonNull ImpressionData impressionData)
            {
                Log.i("DTC", "mediation log: audioAds: Oblatec: onImpression " + impressionData.getPlacementType() +  " " + impressionData.getCountry()
                        +  " " + impressionData.getPlacementID() +  " " + impressionData.getPayableAmount() +  " " + impressionData.getSessionID());

                // The payable amount feeds the controller's historic CPM data and its
                // impression-level revenue tracking.
                _audioAdController.makeDartCallToUpdateCPMInHistoricData("oblatec", impressionData.getPayableAmount());
                _audioAdController.fireILRDTracking("oblatec", impressionData.getPlacementID(), impressionData.getPlacementType().toString(), impressionData.getSessionID(), impressionData.getPayableAmount());
            }

            @Override
            public void onMute(boolean isMuted)
            {
                Log.i("DTC", "mediation log: audioAds: Oblatec: onMute " + isMuted);
                // The mute state is sent as the string "true" or "false".
                _audioAdController.fireAdTracking("oblatec", "mute", isMuted + "");
            }

            @Override
            public void onPause(@NonNull AdUnit.StateChangeReason stateChangeReason)
            {
                Log.i("DTC", "mediation log: audioAds: Oblatec: onPause " + stateChangeReason);
                _audioAdController.fireAdTracking("oblatec", "pause", stateChangeReason + "");
            }

            @Override
            public void onResume(@NonNull AdUnit.StateChangeReason stateChangeReason)
            {
                Log.i("DTC", "mediation log: audioAds: Oblatec: onResume " + stateChangeReason);
                _audioAdController.fireAdTracking("oblatec", "resume", "");
            }

            // Reward and popup events are only logged and send no tracking.
            @Override
            public void onReward(float rewardValue) {
                Log.i("DTC", "mediation log: audioAds: Oblatec: onReward");
            }

            @Override
            public void onRewardedPopupAppear() {
                Log.i("DTC", "mediation log: audioAds: Oblatec: onRewardedPopupAppear");
            }

            @Override
            public void onRewardedPopupClosed(@NonNull AdUnit.CloseReason closeReason) {
                Log.i("DTC", "mediation log: audioAds: Oblatec: onRewardedPopupClosed");
            }

            @Override
            public void onShow()
            {
                Log.i("DTC", "mediation log: audioAds: Oblatec: onShow");
                TrackingHandler.getInstance().trackDeviceVolumePercentage("audio","start");
                AdsGameSpecific.afterAudioAdView();
                _audioAdController.setPlacementNamePlaying("oblatec");

                long currentTimestamp = MediationUtil.getCurrentTimestamp();
                // For example, showAd at 1000 and onShow at 1350 give the string "350", in
                // whatever unit getCurrentTimestamp uses.
                String _viewDuration = "" + (currentTimestamp - _showAttemptAt);
                _audioAdController.fireAdTracking("oblatec", "view", "", _viewDuration);
                // Reports the controller's UI variant, which can differ from this object's
                // _uiVariant.
                _audioAdController.fireAdTracking("oblatec", "logo_position", String.valueOf(_audioAdController.getUiVariant()));
            }

            @Override
            public void onShowFailed(@NonNull String placementName, @NonNull AdUnit.ErrorShowReason showReason, @Nullable String errorMessage) {
                Log.i("DTC", "mediation log: audioAds: Oblatec: onShowFailed");
                // A failed show is reported right away with a delay of 0, unlike the delay of 10
                // that showAd passes.
                int afterTime = 0;
                boolean isDevDev = true;
                Mediation.getInstance().gameSpecificAdmonCallback.afterAudioAdViewFail(afterTime, "oblatec", "normal", isDevDev);
            }
        };
    }

    public void setCpmMultiplierValue(double multiplier) {
        this._cpmMultiplier = multiplier;
    }

    public void setHistoricCpmAverage(double dp) {
        this._historicCPMAverage = dp;
        Log.i("DTC", "mediation log: audioAds: oblatec: _historicCPMAverage " + _historicCPMAverage);
    }

    public void setMediationLogicSwitch(boolean _mediationLogicSwitch){
        this._mediationLogicSwitch = _mediationLogicSwitch;
    }

    /**
     * Does nothing unless both the SDK and the logo are initialized. Records the attempt time for
     * onShow, then always schedules a view-fail callback with a delay of 10, whether or not the
     * show goes on to succeed.
     */
    public void showAd(){
        if(!_isInitialized || !oblatecLogoObj.getIsInitialized())
            return;

        Log.i("DTC", "mediation log: audioAds: Oblatec: showAd");
        _audioAdController.fireAdTracking("oblatec", "view_request", "");

        _showAttemptAt = MediationUtil.getCurrentTimestamp();
        oblatecLogoObj.showAd();

        int afterTime = 10;         //fallback callback delay
        boolean isDevDev = true;
        Mediation.getInstance().gameSpecificAdmonCallback.afterAudioAdViewFail(afterTime, "oblatec", "normal", isDevDev);
    }

    /**
     * Returns false until both the SDK and the logo are initialized; after that it returns the
     * logo's own availability.
     */
    public boolean isAdAvailable(){
        if(!_isInitialized || !oblatecLogoObj.getIsInitialized())
            return false;
        boolean status = oblatecLogoObj.isAdAvailable();
        Log.i("DTC", "mediation log: audioAds: Oblatec: isAdAvailable: " + status);
        return status;
    }

    /**
     * Fires ad_destroy only when the logo reports a successful destroy. With rebuildLogo set, it
     * rebuilds the logo using the same listener and the current UI variant.
     */
    public void destroyAd(Activity activity, boolean rebuildLogo) {
        if(!_isInitialized) return;

        if(oblatecLogoObj.getIsInitialized()) {
            boolean status = oblatecLogoObj.destroyAd();

            Log.i("DTC", "mediation log: audioAds: Oblatec: destroyAd; " + status);

            if(status)
                _audioAdController.fireAdTracking("oblatec", "ad_destroy", "");

            if(status && rebuildLogo)
            {
                int gameId = Mediation.getInstance().gameSpecificAdmonCallback.getGameId();
                oblatecLogoObj.initLogoAds(activity, _listener, gameId, _uiVariant);
            }
        }
    }

    /**
     * Closes the logo ad and writes the same time-since-last-audio and close-timestamp preferences
     * that onClose writes.
     */
    public void forceCloseAd(){
        if(!_isInitialized || !oblatecLogoObj.getIsInitialized())
            return;

        Log.i("DTC", "mediation log: audioAds: Oblatec: forceCloseAd");
        oblatecLogoObj.forceCloseAd();

        //reset time since last audio
        FileManager.saveLongDataInSharedPref("prefs_mediation", "time_since_last_audio", 0L);

        long currentTimestamp = MediationUtil.getCurrentTimestamp();
        FileManager.saveLongDataInSharedPref("prefs_mediation", "last_audio_close_timestamp", currentTimestamp);
    }

    /**
     * For example, with the switch off, a historic average of 2.0 and a multiplier of 1.5 give
     * 3.0. The multiplier defaults to 0, so the result is 0 until setCpmMultiplierValue is called.
     */
    public double getExpectedCpm(){
        if(_mediationLogicSwitch)
            return oblatecLogoObj.getECpm();

        //using "historicCPMAverage"
        return (_historicCPMAverage*_cpmMultiplier);
    }

    public void updateOblatecAdsEligibility(boolean eligibility, int uiVariant)
    {
        // The activity is taken here and passed down to initialization, and the success callback
        // later uses it to build the logo.
        Activity activity = PSUtil.getCurrentActivity();

        _isEligible = eligibility; //update eligibility
        _uiVariant = uiVariant; // update ui variant

        // Clears only the flag and does not shut down the SDK, so a later true eligibility goes
        // back through initialization.
        if(!eligibility) { // if eligibility is to false then mark _isInitialized to false
            _isInitialized = false;
            return;
        }

        // Nothing is initialized while consent is unchecked; the do-not-sell flag follows the
        // granted or revoked state.
        if(_consentChecked && _consentGranted)
            grantConsent(activity);
        else if(_consentChecked)
            revokeConsent(activity);
    }

    /**
     * Only records consent and does not start initialization; a later updateOblatecAdsEligibility
     * call applies it.
     */
    public void updateConsentStatus(boolean consentGranted) {
        this._consentChecked = true;
        this._consentGranted = consentGranted;
    }

    /**
     * Forwards the activity's resume or pause to the SDK, and only once it is initialized.
     */
    public void handleActivityState(boolean isResumed)
    {
        Log.i("DTC", "mediation log: audioAds: Oblatec: handleActivityState: " + isResumed + " " + _isInitialized);

        if(!_isInitialized)
            return;

        if(isResumed)
            OblatecSDK.onResume();
        else
            OblatecSDK.onPause();
    }

    /**
     * Ignored before initialization, so the first logo build uses the variant set by
     * updateOblatecAdsEligibility.
     */
    public void updateUiVariant(int _uiVariant) {
        if(!_isInitialized)
            return;

        this._uiVariant = _uiVariant;
        oblatecLogoObj.updateLogoPosition(Mediation.getInstance().gameSpecificAdmonCallback.getGameId(), _uiVariant);
    }

    // helper methods
    static OblatecLogo getOblatecLogo() {
        return oblatecLogoObj;
    }

    // static accessors for the instance state
    static AudioAdController getAudioAdController(OblatecMediation obj){ return obj._audioAdController; }
    /**
     * Package-level static accessors to the instance state; setInitialized changes the flag
     * directly without going through any SDK callback.
     */
    static AdListener getListener(OblatecMediation obj){ return obj._listener; }
    static long getShowAttemptAt(OblatecMediation obj){ return obj._showAttemptAt; }
    static int getUiVariant2(OblatecMediation obj){ return obj._uiVariant; }
    static void setInitialized(OblatecMediation obj, boolean _isInitialized) { obj._isInitialized = _isInitialized; }
}
