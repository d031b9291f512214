/*
 * Wraps the EvtaVio SDK for the audio ad controller. initialiseEvtaVioSDK creates the plugin,
 * registers the callback object and starts a main-thread loop that polls ad availability every 10
 * seconds. The _isInitialised flag is set only when the SDK reports it has initialised, and every
 * public operation waits on it. showAd inflates the configured banner layout and plays a skippable
 * ad. The playback-status callback then routes to the onAdPlayback* methods, which update the
 * controller's playing placement, fire tracking events and write audio pacing timestamps to shared
 * preferences.
 */
package in.mellavo.admon.src.audio.evtaVio;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evtavio.sdk.EvtavioPlugin;
import com.evtavio.sdk.data.callbacks.AdEcpm;
import com.evtavio.sdk.data.callbacks.AdPlaybackStatus;
import com.evtavio.sdk.data.callbacks.EvtavioAdData;
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm;
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence;
import com.evtavio.sdk.data.enums.FailureReason;
import com.evtavio.sdk.data.enums.InitializationStatus;
import com.evtavio.sdk.data.models.BannerConfiguration;
import com.evtavio.sdk.data.models.CountdownConfiguration;
import com.evtavio.sdk.data.models.Moment;
import com.evtavio.sdk.data.models.ReportAdConfiguration;
import com.evtavio.sdk.data.models.SkippableBannerAdConfiguration;
import com.evtavio.sdk.enums.BannerSize;
import com.evtavio.sdk.enums.PauseReason;
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback;

import java.lang.ref.WeakReference;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.audio.AudioAdController;
import in.mellavo.admon.src.audio.model.EvtaVioUiConfig;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.controller.TrackingHandler;
import in.mellavo.admon.src.model.DeviceInfo;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

public class EvtaVioMediation {

    /**
     * Receives every tracking event and owns retry, destroy-count and playing-placement decisions.
     */
    private final AudioAdController _audioAdController;

    /**
     * Set only in onSDKInitialized, not when the plugin is created, so showAd, isAdAvailable and
     * handleActivityState do nothing between initialize and that callback.
     */
    private boolean _isInitialised = false;

    private boolean _consentGranted = false;

    private EvtavioPlugin _evtaVioPlugin;

    /**
     * Cached result of the most recent isAdAvailable query.
     */
    private boolean _isAdAvailable = false;

    /**
     * Last availability seen by the poll. It starts false, so a first poll that sees an ad fires
     * "load", while a first poll that sees none fires nothing.
     */
    private boolean _isAdAvailableForTracking = false;

    private double _availableCPM = 0.0;

    /**
     * Counts playback starts since the last forced destroy and resets to 0 when it reaches the
     * controller's destroy count.
     */
    private int _numAdShownBackToBack = 0;

    /**
     * Timestamp taken just before playAd. onAdPlaybackStarted subtracts it to report the time to
     * display.
     */
    private long _showAttemptAt = 0;

    private boolean _adAvailabilityChecked = false;

    /// Selects the EvtaVio UI config used when showing an ad.
    private int uiVariant = 0;

    /// The banner layout the last showAd added; the next showAd removes it.
    private WeakReference<View> _overlayView;

    /**
     * Takes effect on the next showAd, which picks the UI config by this value. It is also
     * reported as "logo_position" when playback starts.
     */
    public void updateUiVariant(int uiVariant) {
        this.uiVariant = uiVariant;
    }

    public EvtaVioMediation(final AudioAdController audioAdController) {
        this._audioAdController = audioAdController;
    }

    /**
     * Builds a fresh callback object for the plugin. Of the playback statuses, only STARTED,
     * RESUMED, STOPPED, SKIPPED and FINISHED reach the handler methods below; PAUSED, FAILED and
     * CANCELED are only logged.
     */
    private IEvtavioCallback setupCallbacksForAdLifecycle() {
        return new IEvtavioCallback() {
            /**
             * Triggered when the SDK has finished initialising.
             */
            @Override
            public void onSDKInitialized(@NonNull InitializationStatus status) {
                // The flag is set before the tracking events, so the controller may call back into
                // this class from them.
                _isInitialised = true;
                Log.d("DTC", "mediation log: audioAds: evtaVio: initialized");
                _audioAdController.fireAdTracking("audio_mob", "init_callback", "success");
                _audioAdController.fireAdTracking("audio_mob", "request", "");
            }

            /**
             * Triggered when Ad failed to play.
             */
            @Override
            public void onAdFailed(@NonNull String evtavioAdData, @NonNull FailureReason failureReason) {
                Log.d("DTC", "mediation log: audioAds: evtaVio: onAdFailed Reason = : " + failureReason);
                // The device volume goes out as an extra field on "load_fail", and then the
                // controller decides whether to retry.
                int deviceVolumePercentage = DeviceInfo.getDeviceVolumePercentage(Mediation.getInstance().getMActivity());
                _audioAdController.fireAdTracking("audio_mob", "load_fail", "fail", "" + deviceVolumePercentage);
                _audioAdController.checkAndRetryOnViewFail();
            }

            /**
             * Triggered every time an Ad playback status changes eg, Started, Stopped, Paused, etc.
             *
             * @param evtavioAdSequence the ad sequence the status belongs to, may be null.
             * @param adPlaybackStatus   playback status of the ad.
             */
            @Override
            public void onAdPlaybackStatusChanged(@Nullable EvtavioAdSequence evtavioAdSequence, @NonNull AdPlaybackStatus adPlaybackStatus) {
                // PAUSED is only logged here because pause tracking comes through
                // onAdPlaybackPaused instead.
                switch (adPlaybackStatus) {
                    case STARTED:
                        onAdPlaybackStarted();
                        Log.d("DTC", "audioads: evtavio: onAdPlaybackStatusChanged: STARTED");
                        break;
                    case PAUSED:
                        Log.d("DTC", "audioads: evtavio: onAdPlaybackStatusChanged: PAUSED");
                        break;
                    case RESUMED:
                        Log.d("DTC", "audioads: evtavio: onAdPlaybackStatusChanged: RESUMED");
                        onAdPlaybackResumed();
                        break;
                    case STOPPED:
                        Log.d("DTC", "audioads: evtavio: onAdPlaybackStatusChanged: STOPPED");
                        onAdPlaybackStopped();
                        break;
                    case SKIPPED:
                        Log.d("DTC", "audioads: evtavio: onAdPlaybackStatusChanged: SKIPPED");
                        onAdPlaybackSkipped();
                        break;
                    case FINISHED:
                        Log.d("DTC", "audioads: evtavio: onAdPlaybackStatusChanged: FINISHED");
                        onAdPlaybackCompleted();
                        break;
                    case FAILED:
                        Log.d("DTC", "audioads: evtavio: onAdPlaybackStatusChanged: FAILED");
                        break;
                    case CANCELED:
                        Log.d("DTC", "audioads: evtavio: onAdPlaybackStatusChanged: CANCELED");
                        break;
                }
            }

            @Override
            public void onAdClicked(@NonNull String evtavioAdData) {
                Log.d("DTC", "mediation log: audioAds: evtaVio: OnAdClicked");
            }

            /**
             * Triggered when the playback of the Ad is paused.
             *
             * @param evtavioAdData the reason for the pause.
             */
            @Override
            public void onAdPlaybackPaused(@NonNull PauseReason evtavioAdData) {
                Log.d("DTC", "mediation log: audioAds: evtaVio: onAdPlaybackPaused: " + evtavioAdData);
                _audioAdController.fireAdTracking("audio_mob", "pause", evtavioAdData.toString());
            }

            @Override
            public void onAdPaid(@NonNull EvtavioAdEcpm evtavioAdEcpm) {

                // eCPM is revenue per thousand impressions, so dividing by 1000 gives the revenue
                // of this single impression. For example, an eCPM of 2.5 gives 0.0025.
                double revenue = evtavioAdEcpm.getEcpm() / 1000f;

                _audioAdController.fireILRDTracking("audio_mob", "", "", "", revenue);
            }

            /**
             * Triggered when Ad is available for playback and ready to be served by the SDK when requested using PlayAd API.
             */
            @Override
            public void onAdDataAvailable(@NonNull EvtavioAdData evtavioAdData) {
                Log.d("DTC", "audioads: evtavio: onAdDataAvailable: evtavioAdData = " + evtavioAdData);
            }
        };
    }

    /**
     * Returns early if already initialised or if the API key is invalid. In the latter case no
     * plugin exists and no poll starts, so isAdAvailable keeps returning false.
     */
    public void initialiseEvtaVioSDK(final Activity activity) {

        if (_isInitialised) {
            return;
        }

        final String appToken = Mediation.getInstance().gameSpecificAdmonCallback.getEvtaVioApiKey();
        if (!MediationUtil.isStringValid(appToken)) {
            return;
        }

        Log.d("DTC", "mediation log: audioAds: evtaVio: initialiseEvtaVioSDK");

        _evtaVioPlugin = EvtavioPlugin.Companion.initialize(activity, appToken, AdsGameSpecific.getApplicationId(), false, null);

        IEvtavioCallback e = setupCallbacksForAdLifecycle();
        // Callbacks are attached right after creation; only their onSDKInitialized unlocks the
        // rest of this class.
        _evtaVioPlugin.setCallbacks(e);
        // The plugin is assigned above, so the poll can use it without a null check.
        startAdAvailableCheck();
    }

    /**
     * Schedules the first poll 10000 ms from now. The runnable then reposts itself.
     */
    public void startAdAvailableCheck() {
        handler.postDelayed(pollRunnable, 10000);
    }


    private boolean isPolling = false;
    /**
     * Bound to the main looper, so every poll runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Polls ad availability every 10 seconds and tracks changes in it.
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Tracking fires only on transitions. A change from false to true sends "load" with
            // the placement's eCPM, and a change from true to false sends "load_fail" with the
            // volume. Polls that see the same state as before send nothing.
            boolean isAvailable = _evtaVioPlugin.isAdAvailable("skippable_320x50");
            if (isAvailable != _isAdAvailableForTracking) {
                if (isAvailable) {
                    _audioAdController.fireAdTracking("audio_mob", "load", "", "" + _evtaVioPlugin.getAdEcpm("skippable_320x50").getValue());
                } else {
                    int deviceVolumePercentage = DeviceInfo.getDeviceVolumePercentage(Mediation.getInstance().getMActivity());
                    _audioAdController.fireAdTracking("audio_mob", "load_fail", "fail", "" + deviceVolumePercentage);
                }
                _isAdAvailableForTracking = isAvailable;
            }

            // Reposts on every run without a stop condition, so the loop lasts as long as the
            // handler's looper.
            handler.postDelayed(this, 10000);
        }
    };

    /**
     * When shouldStart is true, resumes the SDK lifecycle and any ad paused by the opposite call;
     * when false, pauses both. It has no effect before initialisation finishes.
     */
    public void handleActivityState(boolean shouldStart, Activity activity) {
        Log.d("DTC", "mediation log: audioAds: evtaVio: handleActivityState: " + shouldStart + " " + _isInitialised);

        if (!_isInitialised)
            return;

        if (shouldStart) {
            _evtaVioPlugin.resumeLifeCycle();
            _evtaVioPlugin.resumePausedAd();
        } else {
            _evtaVioPlugin.pauseLifeCycle();
            _evtaVioPlugin.pauseAd();
        }
    }

    /**
     * The progress bar and UI config are built on the calling thread, while inflation and playAd
     * run on the UI thread. Failures there are only logged, so the caller gets no signal beyond
     * the "view_request" event fired first.
     */
    public void showAd(final Activity activity) {
        Log.d("DTC", "mediation log: audioAds: evtaVio: showAd");

        if (!_isInitialised)
            return;

        ProgressBar progressBar = new ProgressBar(activity);
        BannerSize bannerSize = BannerSize.MOBILE_LEADERBOARD;

        EvtaVioUiConfig config = AdsGameSpecific.getEvtaVioUiConfig(uiVariant);

        _audioAdController.fireAdTracking("audio_mob", "view_request", "");

        activity.runOnUiThread(() -> {
            try {
                // The banner layout is added over the whole content area. The IDs below are looked
                // up afterwards because findViewById searches the activity's full view hierarchy,
                // which now includes the inflated layout.
                View previousOverlay = _overlayView == null ? null : _overlayView.get();
                if (previousOverlay != null && previousOverlay.getParent() instanceof ViewGroup) ((ViewGroup) previousOverlay.getParent()).removeView(previousOverlay);
                View overlay = activity.getLayoutInflater().inflate(config.getEvtaVioBannerUi(), null);
                _overlayView = new WeakReference<>(overlay);
                activity.addContentView(overlay, (new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)));

                /// Skip text.
                TextView adSkip = activity.findViewById(config.getAdSkip());

                /// Countdown timer text.
                TextView adTimerRectangle = activity.findViewById(config.getAdTimerRectangle());

                /// Banner Rectangle.
                ViewGroup adRectangle = activity.findViewById(config.getAdRectangle());

                /// Image view for the report config.
                ImageView adClose = new ImageView(activity);

                /// Report Button.
                Button adReport = new Button(activity);

                /// Banner config.
                BannerConfiguration bannerConfiguration = new BannerConfiguration(bannerSize, adRectangle);

                /// Countdown config.
                CountdownConfiguration countdownConfiguration = new CountdownConfiguration(adTimerRectangle, progressBar);

                /// Report config.
                ReportAdConfiguration reportAdConfiguration = new ReportAdConfiguration(adClose, adReport);

                /// The skippable banner config.
                SkippableBannerAdConfiguration skippableBannerAdConfiguration = new SkippableBannerAdConfiguration(bannerConfiguration, countdownConfiguration, reportAdConfiguration, adSkip);

                // Taken after the views are built, so the reported time to display covers playAd
                // until the STARTED status.
                _showAttemptAt = MediationUtil.getCurrentTimestamp();

                // The placement name must match the one used by isAdAvailable, getAdEcpm and the
                // poll, or availability and eCPM would describe a different slot.
                _evtaVioPlugin.playAd(skippableBannerAdConfiguration, "skippable_320x50", new Moment("0-1-0", null));
            } catch (Exception e) {
                Log.d("DTC", "mediation log: audioAds: evtaVio: exception in showAd: " + e);
                Analytics.logException(e);
            }
        });


    }

    /**
     * Stops the ad on the UI thread and writes the same pacing preferences that skip and
     * completion write. It resets "time_since_last_audio" to 0 and stamps the close time.
     */
    public void forceCloseAd(Activity activity) {
        if (!_isInitialised)
            return;

        activity.runOnUiThread(() -> {
            try {
                Log.d("DTC", "mediation log: audioAds: evtaVio: forceCloseAd: " + _isInitialised);
                _evtaVioPlugin.stopAd();
                FileManager.saveLongDataInSharedPref("prefs_mediation", "time_since_last_audio", 0);
                FileManager.saveLongDataInSharedPref("prefs_mediation", "last_audio_close_timestamp", MediationUtil.getCurrentTimestamp());

            } catch (Exception e) {
                Log.d("DTC", "mediation log: audioAds: evtaVio: forceCloseAd: " + e);
                Analytics.logException(e);
            }
        });
    }

    /**
     * Queries the SDK on every call. It returns false until the plugin exists and the init
     * callback has run.
     */
    public boolean isAdAvailable() {
        if (_evtaVioPlugin == null || (!_isInitialised)) {
            return false;
        }

        _isAdAvailable = _evtaVioPlugin.isAdAvailable("skippable_320x50");
        Log.d("DTC", "mediation log: audioAds: evtaVio: isAdAvailable: " + _isAdAvailable);
        return _isAdAvailable;
    }

    /**
     * Returns 0.0 whenever no ad is available. Otherwise it returns the SDK's eCPM value for the
     * placement. The availability check goes through isAdAvailable, so it also refreshes the
     * cached flag.
     */
    public double getAvailableCPM() {
        if (!_isInitialised || (!isAdAvailable())) {
            return 0.0;
        }

        AdEcpm adEcpm = _evtaVioPlugin.getAdEcpm("skippable_320x50");
        Log.d("DTC", "mediation log: audioAds: evtaVio: getAvailableCPM: " + adEcpm.getValue());

        return adEcpm.getValue();
    }

    /**
     * If the app is already paused when playback begins, the ad is paused at once through
     * handleActivityState so audio does not play in the background.
     */
    public void onAdPlaybackStarted() {
        _audioAdController.setPlacementNamePlaying("evtavio");
        Activity activity = Mediation.getInstance().getMActivity();
        if (PSUtil.getAppPaused()) {
            handleActivityState(false, activity);
        }

        _numAdShownBackToBack += 1;
        _availableCPM = 0;
        // For example, with a destroy count of 3, the third consecutive start resets the counter
        // and forces the controller to destroy ads. A destroy count of 1 or less does this on
        // every start.
        if (_numAdShownBackToBack >= _audioAdController.getDestroyCount()) {
            _numAdShownBackToBack = 0;
            _audioAdController.forceDestroyAds("evtavio");
        }
        TrackingHandler.getInstance().trackDeviceVolumePercentage("audio", "start");
        AdsGameSpecific.afterAudioAdView();

        // This is in the units of getCurrentTimestamp. If showAd never ran, _showAttemptAt is 0
        // and the value equals the raw current timestamp.
        String time_to_display = "" + (MediationUtil.getCurrentTimestamp() - _showAttemptAt);
        _audioAdController.fireAdTracking("audio_mob", "view", "", time_to_display);

        _audioAdController.fireAdTracking("audio_mob", "logo_position", String.valueOf(uiVariant));
    }

    /**
     * Clears the playing placement and tells the game the ad closed. It writes the same pacing
     * preferences as completion but records no end volume and fires no new "request".
     */
    public void onAdPlaybackSkipped() {
        Log.d("DTC", "mediation log: audioAds: evtaVio: onAdPlaybackSkipped");
        _audioAdController.setPlacementNamePlaying("");
        _adAvailabilityChecked = false;
        AdsGameSpecific.afterAudioAdClose();
        _audioAdController.fireAdTracking("audio_mob", "skipped", "");
        FileManager.saveLongDataInSharedPref("prefs_mediation", "time_since_last_audio", 0);
        FileManager.saveLongDataInSharedPref("prefs_mediation", "last_audio_close_timestamp", MediationUtil.getCurrentTimestamp());

    }

    /**
     * Also records the device volume at the end, and fires "request" after the close so tracking
     * marks the start of the next load cycle.
     */
    public void onAdPlaybackCompleted() {
        Log.d("DTC", "mediation log: audioAds: evtaVio: onAdPlaybackCompleted");
        _audioAdController.setPlacementNamePlaying("");
        _adAvailabilityChecked = false;
        TrackingHandler.getInstance().trackDeviceVolumePercentage("audio", "end");
        AdsGameSpecific.afterAudioAdClose();
        _audioAdController.fireAdTracking("audio_mob", "close", "success");
        FileManager.saveLongDataInSharedPref("prefs_mediation", "time_since_last_audio", 0);
        FileManager.saveLongDataInSharedPref("prefs_mediation", "last_audio_close_timestamp", MediationUtil.getCurrentTimestamp());
        _audioAdController.fireAdTracking("audio_mob", "request", "");
    }

    /**
     * Fired for the RESUMED status; it only tracks, and leaves the playing placement unchanged.
     */
    public void onAdPlaybackResumed() {
        Log.d("DTC", "mediation log: audioAds: evtaVio: onAdPlaybackResumed");
        _audioAdController.fireAdTracking("audio_mob", "resume", "");
    }

    /**
     * Clears the placement and notifies the game like a skip, but writes no pacing preferences;
     * forceCloseAd writes those itself when it stops an ad.
     */
    public void onAdPlaybackStopped() {
        Log.d("DTC", "mediation log: audioAds: evtaVio: onAdPlaybackStopped");
        _audioAdController.setPlacementNamePlaying("");
        _adAvailabilityChecked = false;
        AdsGameSpecific.afterAudioAdClose();
        _audioAdController.fireAdTracking("audio_mob", "stopped", "");
    }


    public void updateConsentStatus(boolean isConsentGranted) {
        _consentGranted = isConsentGranted;
    }


}
