/*
 * Serves as the host app's entry point to the ad SDK. The app calls init, registers listeners,
 * then loadAd or startAdPlayback, and forwards lifecycle events such as backgrounding,
 * foregrounding and volume changes. Requests go through a new EvtavioPluginController each time,
 * and playback goes through the EvtavioPlayer singleton. Outcomes fan out two ways: the notify
 * methods call every registered AdEventListener, and EventEmitter receives result objects from a
 * launched coroutine. Pause causes are recorded in PauseReasonRegistry, and the foreground and
 * volume checks add, remove or clear them before deciding whether to resume.
 */
package com.evtavio.sdk.player

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.evtavio.sdk.ads.model.AdAvailability
import com.evtavio.sdk.ads.model.AdRequestCustomResults
import com.evtavio.sdk.ads.model.EvtavioAd
import com.evtavio.sdk.ads.model.AudioAd
import com.evtavio.sdk.enums.AdResultStatus
import com.evtavio.sdk.enums.AdType
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.enums.LanguageType
import com.evtavio.sdk.enums.PauseReason
import com.evtavio.sdk.enums.PlaybackStatus
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.events.EventEmitter
import com.evtavio.sdk.state.AdSessionState
import com.evtavio.sdk.util.AdListenerRegistry
import com.evtavio.sdk.util.EvtavioUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * All state lives in the EvtavioPlayer, AdListenerRegistry, EvtavioUtil and PauseReasonRegistry
 * singletons, so every instance shares it.
 */
class EvtavioPlugin : AdEventListener {
    private var enabled: Boolean = true
    /**
     * Touches only textViews[0], the unmute prompt stored by startAdPlayback. It does nothing
     * before any views are registered or when the visibility already matches.
     */
    private fun setUnMutePromptVisibility(visibility: Int) {
        if (EvtavioUtil.textViews.size > 0 && EvtavioUtil.textViews[0].visibility != visibility) {
            EvtavioUtil.textViews[0].visibility = visibility
        }
    }

    /**
     * A new PlayerView is built on every showAd call.
     */
    private fun createPlayerView(context: Context): PlayerView {
        return PlayerView(context)
    }

    /**
     * Delegates to EvtavioPlayer.isPlaying; reloadAd passes this as the third argument to skipAd.
     */
    fun isAdActive(): Boolean = EvtavioPlayer.isPlaying()

    private fun addAdEventListeners(listener: AdEventListener) {
        AdListenerRegistry.getListeners().add(listener)
    }

    fun setStoredValue(available: Boolean, value: String) {
        // An empty value is stored as "default_evtavio_value" instead.
        if (value.isEmpty()) AdSessionState.setSession(
            available,
            "default_evtavio_value"
        ) else AdSessionState.setSession(available, value)
    }

    /**
     * Hands the current position, the stored ad type and whether playback is active to
     * EvtavioPlayer.skipAd. The foreground and volume checks call this for SKIPPABLE ads when the
     * volume is too low.
     */
    fun reloadAd() {
        val player = EvtavioPlayer
        player.skipAd(player.getPosition(), EvtavioInstance.adType, isAdActive())
    }

    /**
     * Hides the ad through AdListenerRegistry.visibility first and releases the player on every
     * call. Listeners and the STOPPED emission are reached only if an ad was showing, because that
     * check runs before the release.
     */
    fun stopAd() {
        AdListenerRegistry.visibility = View.GONE
        if (isAdShowing()) {
            notifyAdPlaybackStopped()
            // The emission runs on an IO coroutine, so it can reach EventEmitter after
            // releasePlayer has already run.
            CoroutineScope(Dispatchers.IO).launch {
                EventEmitter.emitResult(
                    AdRequestCustomResults(
                        playBackResult = PlaybackStatus.STOPPED
                    )
                )
            }
        }
        EvtavioPlayer.releasePlayer()
    }

    /**
     * Starts a new fetcher thread and returns at once, without waiting for the ID.
     */
    fun requestAdvertisingId(context: Context) {
        val adsIdFetcher = AdvertisingIdFetcher(context)
        adsIdFetcher.start()
    }

    // Notifies listeners of the failed request and emits a FAILED request result.
    fun error(error: String) {
        notifyAdRequestFailed(error)
        // Unlike stopAd, this goes through emitRequestResult on the Main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            EventEmitter.emitRequestResult(
                AdRequestCustomResults(requestResult = AdResultStatus.FAILED)
            )
        }
    }

    /**
     * Builds a fresh controller and asks it for geos; unlike startAdPlayback, no views are
     * captured here.
     */
    fun loadAd(context: Context) {
        val pluginController = EvtavioPluginController(context)
        pluginController.requestGeos()
    }

    fun startAdPlayback(
        context: Context,
        unMutePrompt: TextView,
        adPlayingNotice: TextView,
        adTimer: TextView,
        adTimerBar: ProgressBar,
        adSkip: TextView,
        adLeaderboard: ImageView,
        adRectangle: ImageView,
        placement: AdType,
        bannerSize: BannerSize,
    ) {
        // A SKIPPABLE placement is checked against skippableThreshold before anything else. For
        // example, with a threshold of 5 and a device volume of 3, listeners get
        // onAdPlaybackSkipped and no request is made.
        if (placement == AdType.SKIPPABLE && EvtavioInstance.getDeviceVolume(context) < EvtavioUtil.skippableThreshold) {
            notifyAdPlaybackSkipped()
        } else if (!isAdShowing()) {
            if (!AdListenerRegistry.started) {
                // The threshold is updated for this placement before the views are captured and
                // the request is launched.
                EvtavioUtil.updateThreshold(placement)
                AdListenerRegistry.started = true
                // The lists are cleared and then filled at fixed indices. textViews holds 0 unmute
                // prompt, 1 playing notice, 2 timer and 3 skip; banners holds 0 leaderboard and 1
                // rectangle; progressBars holds 0 timer bar. Other methods read these positions,
                // for example textViews[0] for the prompt.
                EvtavioUtil.textViews.clear()
                EvtavioUtil.banners.clear()
                EvtavioUtil.progressBars.clear()
                EvtavioUtil.textViews.add(0, unMutePrompt)
                EvtavioUtil.textViews.add(1, adPlayingNotice)
                EvtavioUtil.textViews.add(2, adTimer)
                EvtavioUtil.textViews.add(3, adSkip)
                EvtavioUtil.banners.add(0, adLeaderboard)
                EvtavioUtil.banners.add(1, adRectangle)
                EvtavioUtil.progressBars.add(0, adTimerBar)
                val pluginController = EvtavioPluginController(context)
                pluginController.launchAdsRequest(placement, bannerSize)
            }
        }
    }

    fun isAdShowing(): Boolean {
        return EvtavioPlayer.isAdShowing()
    }

    fun init(
        apiKey: String,
        bundleId: String,
        context: Context,
        enableLogs: Boolean,
        languageType: LanguageType,
    ) {
        // Initialize EvtavioInstance with user inputs
        EvtavioInstance.init(apiKey, bundleId, context, enableLogs, languageType)
    }

    fun addAdEventListener(callback: AdEventListener) {
        addAdEventListeners(callback)
    }

    /**
     * Each notify method calls one callback on every listener in registry order. A listener that
     * throws stops delivery to the listeners after it.
     */
    fun notifyAdAvailabilityRequestCompleted(result: AdAvailability) {
        for (listener in AdListenerRegistry.getListeners()) {
            listener.onAdAvailabilityRequestCompleted(result)
        }
    }

    fun notifyAdPlaybackPaused(pauseReason: PauseReason) {
        for (listener in AdListenerRegistry.getListeners()) {
            listener.onAdPlaybackPaused(pauseReason)
        }
    }

    fun notifyAdPlaybackResumed() {
        for (listener in AdListenerRegistry.getListeners()) {
            listener.onAdPlaybackResumed()
        }
    }

    fun notifyAdPlaybackSkipped() {
        for (listener in AdListenerRegistry.getListeners()) {
            listener.onAdPlaybackSkipped()
        }
    }

    fun notifyAdPlaybackStopped() {
        for (listener in AdListenerRegistry.getListeners()) {
            listener.onAdPlaybackStopped()
        }
    }

    fun notifyAdRequestCompleted(context: Context, audioAd: AudioAd) {
        for (listener in AdListenerRegistry.getListeners()) {
            listener.onAdRequestCompleted(context, audioAd)
        }
    }

    fun notifyAdRequestFailed(errorMessage: String) {
        for (listener in AdListenerRegistry.getListeners()) {
            listener.onAdRequestFailed(errorMessage)
        }
    }

    fun notifyAdRequestStarted() {
        for (listener in AdListenerRegistry.getListeners()) {
            listener.onAdRequestStarted()
        }
    }


    /**
     * Errors from player setup are printed and swallowed, so neither callers nor listeners get a
     * failure signal from here.
     */
    fun showAd(context: Context, adResponse: EvtavioAd, audioAd: AudioAd) {
        try {
            val player = EvtavioPlayer
            player.initializePlayer(context, adResponse, createPlayerView(context), audioAd)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun resumeAd(context: Context) {
        val player = EvtavioPlayer
        // Drops the explicit pause and plays on, only while an ad is showing.
        if (player.isAdShowing()) {
            PauseReasonRegistry.removeReason(PauseReason.PauseMethodCalled)
            player.resumePlayer(context)
            // Listeners and EventEmitter hear RESUMED only on this branch.
            resumeAdEventBus()
        }
    }

    /**
     * If the player already reports paused, the unmute prompt at textViews[0] is shown.
     * pausePlayer is then called in every case with the given reason.
     */
    fun pauseAd(pauseReason: PauseReason) {
        val player = EvtavioPlayer
        if (player.isPaused()) {
            if (EvtavioUtil.textViews != null && EvtavioUtil.textViews.isNotEmpty()) {
                EvtavioUtil.textViews[0].visibility = View.VISIBLE
            }
        }
        player.pausePlayer(true, pauseReason)
    }

    /**
     * Marks the app as backgrounded before pausing with AppInBackground; onAppForegrounded
     * reverses both.
     */
    fun onAppBackgrounded() {
        AdListenerRegistry.inBackground = true
        EvtavioPlayer.pausePlayer(true, PauseReason.AppInBackground)
    }

    fun resumeAdEventBus() {
        // Notify listeners of resumed playback
        notifyAdPlaybackResumed()
        CoroutineScope(Dispatchers.Main).launch {
            EventEmitter.emitResult(
                AdRequestCustomResults(playBackResult = PlaybackStatus.RESUMED)
            )
        }
    }

    /**
     * Volume changes are handed straight to EvtavioPlayer.onAppResumed.
     */
    fun handleVolumeChange(context: Context) {
        EvtavioPlayer.onAppResumed(context)
    }

    /**
     * lastVolume is refreshed first. Without an explicit pause, evaluateVolume decides what
     * happens. When PauseMethodCalled is present, the ad stays paused, and only the volume reason
     * and the prompt are adjusted, or a SKIPPABLE ad is reloaded.
     */
    fun onAppForegrounded(context: Context) {
        AdListenerRegistry.inBackground = false
        EvtavioUtil.lastVolume = EvtavioInstance.getDeviceVolume(context)
        if (!PauseReasonRegistry.reasons.contains(PauseReason.PauseMethodCalled)) {
            evaluateVolume(context)
        } else {
            val player = EvtavioPlayer
            player.resetBanner()
            // At or above activeThreshold, the volume reason is dropped and the prompt is hidden.
            // Below it, SKIPPABLE ads reload and other ads show the prompt.
            if (EvtavioInstance.getDeviceVolume(context) >= EvtavioUtil.activeThreshold) {
                PauseReasonRegistry.removeReason(PauseReason.PhoneVolumeLowered)
                setUnMutePromptVisibility(View.GONE)
            } else {
                if (EvtavioInstance.adType == AdType.SKIPPABLE){
                    reloadAd()
                }else{
                    setUnMutePromptVisibility(View.VISIBLE)
                }

            }
        }
        // AppInBackground is removed on every path, and only after the volume handling.
        PauseReasonRegistry.removeReason(PauseReason.AppInBackground)
    }

    /**
     * With an ad showing, low volume reloads SKIPPABLE ads or pauses other ads with
     * PhoneVolumeLowered, while enough volume clears every reason and resumes. With no ad showing,
     * it resumes only when the unmute prompt is visible and the volume is high enough.
     */
    fun evaluateVolume(context: Context) {
        if (isAdShowing()) {
            val player = EvtavioPlayer
            player.resetBanner()
            val volume = EvtavioInstance.getDeviceVolume(context)
            if (volume < EvtavioUtil.activeThreshold) {
                if (EvtavioInstance.adType == AdType.SKIPPABLE) {
                    reloadAd()
                } else {
                    // Each low-volume pause lowers volumeRatio by 0.07, so 1.0 becomes 0.93 and
                    // then 0.86.
                    EvtavioUtil.volumeRatio = EvtavioUtil.volumeRatio - 0.07f
                    PauseReasonRegistry.addReason(PauseReason.PhoneVolumeLowered)
                    player.playbackTracker.pauseAd(PauseReason.PhoneVolumeLowered)
                    // Dropping the explicit-pause reason sends the next foreground check through
                    // evaluateVolume instead of the PauseMethodCalled branch.
                    PauseReasonRegistry.removeReason(PauseReason.PauseMethodCalled)
                }
            } else {
                // Clearing removes every reason, including PauseMethodCalled and AppInBackground,
                // before resuming.
                PauseReasonRegistry.reasons.clear()
                player.resumePlayer(context)
                resumeAdEventBus()
            }
        } else {
            // A visible unmute prompt is taken as the sign of a volume-related pause when no ad is
            // showing.
            if (EvtavioUtil.textViews.size > 0 && EvtavioUtil.textViews[0].visibility == View.VISIBLE) {
                if (EvtavioInstance.getDeviceVolume(context) >= EvtavioUtil.activeThreshold) {
                    PauseReasonRegistry.reasons.clear()
                    EvtavioPlayer.resumePlayer(context)
                    resumeAdEventBus()
                }
            }
        }
    }

    /**
     * These overrides have empty bodies, and the plugin is not registered here, so they run only
     * if a caller adds it as a listener.
     */
    override fun onAdAvailabilityRequestCompleted(result: AdAvailability) {
    }

    override fun onAdPlaybackPaused(pauseReason: PauseReason) {
    }

    override fun onAdPlaybackResumed() {
    }

    override fun onAdPlaybackSkipped() {
    }

    override fun onAdPlaybackStopped() {
    }

    override fun onAdRequestCompleted(context: Context, result: AudioAd) {
    }

    override fun onAdRequestFailed(error: String) {
    }

    override fun onAdRequestStarted() {
    }
}
