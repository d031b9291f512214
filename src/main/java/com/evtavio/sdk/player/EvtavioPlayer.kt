package com.evtavio.sdk.player

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import com.evtavio.sdk.ads.model.AdRequestCustomResults
import com.evtavio.sdk.ads.model.AudioAd
import com.evtavio.sdk.ads.model.EvtavioAd
import com.evtavio.sdk.app.info.EventDevice
import com.evtavio.sdk.app.info.Session
import com.evtavio.sdk.audio.AudioFocusHandler
import com.evtavio.sdk.enums.AdType
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.enums.BooleanOption
import com.evtavio.sdk.enums.PauseReason
import com.evtavio.sdk.enums.PlaybackStatus
import com.evtavio.sdk.events.EventEmitter
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.util.AdListenerRegistry
import com.evtavio.sdk.util.EvtavioUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Singleton, so one ad player and its UI state are shared by every caller; initializePlayer
 * replaces the previous player and ad fields.
 */
object EvtavioPlayer : PlayerControlView.ProgressUpdateListener {
    private var mediaIndex: Int = 0
    lateinit var session: Session
    private var playWhenReady = true
    private var position: Long = 0
    private var audioAd: AudioAd? = null
    private val bannerController = AudioFocusHandler()
    val progressTracker = ProgressTracker()
    val playbackTracker = EvtavioPlugin()
    private var adResponse: EvtavioAd? = null
    private val playerListener = createPlayerListener()
    private var player: ExoPlayer? = null

    // Progress is followed by ProgressTracker, which polls the player itself.
    override fun onProgressUpdate(position: Long, bufferedPosition: Long) {}

    fun showBanner(
        toggle: BooleanOption,
        context: Context? = null,
        bannerSize: BannerSize? = null
    ) {
        // Check if there are any TextViews available
        if (EvtavioUtil.textViews.isEmpty() || EvtavioUtil.textViews.size <= 0) return

        // Handle the case where BannerToggle is TRUE
        if (BooleanOption.TRUE == toggle) {
            if (EvtavioInstance.adType == AdType.REWARDED) {
                try {
                    val duration:Int? =audioAd?.duration?.toInt()
                    // Index 2 must exist. The catch also absorbs an out-of-range list.
                    EvtavioUtil.textViews[2].text = duration.toString()
                } catch (e: Exception) {
                    print(e)
                }
            } else {

                // For example, a minimumPlayTime of 5000 and a timeScale of 1000 show 5.
                val totalSeconds =
                    AdListenerRegistry.minimumPlayTime / AdListenerRegistry.timeScale
                EvtavioUtil.textViews[2].text = totalSeconds.toString()
                // max and progress are set equal, so the bar starts full. A tickInterval of 100
                // with 5000 gives 50 ticks.
                EvtavioUtil.progressBars[0].max =
                    (AdListenerRegistry.minimumPlayTime / EvtavioUtil.tickInterval).toInt()
                EvtavioUtil.progressBars[0].progress =
                    (AdListenerRegistry.minimumPlayTime / EvtavioUtil.tickInterval).toInt()

            }
            // Check if the ad's banner image is empty
            if (adResponse?.ad?.bannerImage.isNullOrEmpty()) {
                EvtavioUtil.textViews[1].visibility = View.VISIBLE
                startPlayerWhenBannerReady(bannerToggle = false)
                return
            }

            // Handle banner size cases
            when (bannerSize) {
                BannerSize.MEDIUM_RECTANGLE -> {
                    // Display medium rectangle banner
                    EvtavioUtil.loadBanner(
                        EvtavioUtil.banners[1],
                        context!!,
                        adResponse?.ad?.bannerImage.toString(),
                        EvtavioUtil.banners[1]
                    )
                    EvtavioUtil.banners[1].visibility = View.VISIBLE
                    startPlayerWhenBannerReady(bannerToggle = false)
                }

                BannerSize.MOBILE_LEADERBOARD -> {
                    // Display mobile leaderboard banner
                    EvtavioUtil.loadBanner(
                        EvtavioUtil.banners[0],
                        context!!,
                        adResponse?.ad?.bannerImage.toString(),
                        EvtavioUtil.banners[0]
                    )
                    EvtavioUtil.banners[0].visibility = View.VISIBLE
                    startPlayerWhenBannerReady(bannerToggle = false)
                }

                else -> {}
            }
        } else {
            // Hide all banners and text
            EvtavioUtil.textViews[1].visibility = View.INVISIBLE
            // Text view 1 keeps its layout space while the other views collapse.
            EvtavioUtil.textViews[2].visibility = View.GONE
            EvtavioUtil.progressBars[0].visibility = View.GONE
            EvtavioUtil.textViews[3].visibility = View.GONE
            EvtavioUtil.banners[0].visibility = View.GONE
            EvtavioUtil.banners[1].visibility = View.GONE
        }
    }

    fun onAppResumed(context: Context) {
        // Resumes only while the process is at least STARTED, so a callback arriving in the
        // background does nothing.
        if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            EvtavioUtil.textViews[0].visibility = View.GONE


            // An explicit pause from the caller blocks auto-resume when the app returns. Any other
            // reasons are all cleared before resuming.
            if (!PauseReasonRegistry.reasons.contains(PauseReason.PauseMethodCalled)) {
                PauseReasonRegistry.reasons.clear()
                resumePlayer(context)
                // The event bus is resumed only if playback had already moved past the start.
                if (getPosition() > 0) {
                    EvtavioPlayer.playbackTracker.resumeAdEventBus()

                }

            }

        }
    }



    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun initializePlayer(
        context: Context,
        adResponse: EvtavioAd,
        playerView: PlayerView,
        audioAd: AudioAd
    ) {
        bannerController.initialize(context)
        this.audioAd = audioAd
        this.adResponse = adResponse
        session = Session(EvtavioUtil.getSessionId(context))

        // Initialize ExoPlayer
        player?.release()
        val exoPlayer = ExoPlayer.Builder(context).build().apply {
            playerView.player = this
            val mediaItem = MediaItem.fromUri(adResponse.ad?.audioClip.toString())
            setMediaItem(mediaItem)
            playWhenReady = this@EvtavioPlayer.playWhenReady
            // Restores the saved item index and position. Both start at 0 for a first load.
            seekTo(mediaIndex, position)
            // The listener is attached before prepare() so it sees the first state changes.
            addListener(playerListener)
            prepare()
        }
        player = exoPlayer

        // Set up click listeners for various components
        EvtavioUtil.textViews[0].setOnClickListener {
            onBannerClick(context, it)
        }
        EvtavioUtil.textViews[3].setOnClickListener {
            onSkipClick(it)
        }
        EvtavioUtil.banners[0].setOnClickListener {
            onVideoClick(context, it)
        }
        EvtavioUtil.banners[1].setOnClickListener {
            onCompanionClick(context, it)
        }

        val volume: Float =EvtavioInstance.getDeviceVolume(context)

        // At low volume a skippable ad is reloaded. Any other type is paused with
        // PhoneVolumeLowered, and audio focus is requested only if a pause reason is recorded.
        if (volume < EvtavioUtil.activeThreshold) {
            if (EvtavioInstance.adType == AdType.SKIPPABLE) {
                playbackTracker.reloadAd()
            } else {
                AdListenerRegistry.visibility = View.VISIBLE
                playbackTracker.pauseAd(pauseReason = PauseReason.PhoneVolumeLowered)

                if (playbackTracker.isAdActive()) {
                    if (PauseReasonRegistry.reasonCount > 0) {
                        resetBanner()
                    }
                }
            }

        } else if (getPosition() == 0L) {
            player?.playWhenReady = false
            showBanner(context = context, toggle = BooleanOption.TRUE, bannerSize = EvtavioInstance.bannerType)
            resetBanner()
            // Both events run in one coroutine, so the start event is sent before the mid event.
            CoroutineScope(Dispatchers.Main).launch {
                trackEvent(eventName = AdListenerRegistry.startEvent)
                trackEvent(eventName = AdListenerRegistry.midEvent)
            }

            if (EvtavioInstance.getDeviceVolume(context) < EvtavioUtil.activeThreshold) {
                if (EvtavioInstance.adType == AdType.SKIPPABLE) {
                    playbackTracker.reloadAd()
                }
            }
        }
        AudioFocusHandler().handleVolumeChange(context)
    }

    private fun onBannerClick(context: Context, view: View?) {
        EvtavioUtil.restoreVolume(context)


    }

    private fun onSkipClick(view: View?) {
        playbackTracker.reloadAd()

    }

    private fun onVideoClick(context: Context, view: View?) {
        clickThrough(context)
    }

    private fun onCompanionClick(context: Context, view: View?) {
        clickThrough(context)
    }

    // Function to create the player listener
    // Progress tracking starts once a fresh ad is ready. At the end of the audio "complete" is
    // sent, FINISHED is emitted and the player released.
    private fun createPlayerListener() = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_READY && getPosition() == 0L) progressTracker.startTracking()
            if (playbackState != Player.STATE_ENDED) return
            CoroutineScope(Dispatchers.Main).launch {
                trackEvent(eventName = "complete")
                EventEmitter.emitResult(AdRequestCustomResults(playBackResult = PlaybackStatus.FINISHED))
                releasePlayer()
            }
        }

        // A clip that can't be played fails the ad: FAILED is emitted and the player released.
        override fun onPlayerError(error: PlaybackException) {
            CoroutineScope(Dispatchers.Main).launch {
                EventEmitter.emitResult(AdRequestCustomResults(playBackResult = PlaybackStatus.FAILED, failureReason = error.errorCodeName))
                releasePlayer()
            }
        }
    }

    suspend fun trackEvent(eventName: String) {

       if(player != null){
           // Drops an event equal to the last one sent, ignoring case. lastEvent is updated before
           // sending, so a failed send is not retried. Events are dropped once the player is
           // released.
           if (!eventName.equals(AdListenerRegistry.lastEvent, ignoreCase = true)) {
               AdListenerRegistry.lastEvent = eventName
               EvtavioUtil.logError("events_to_view", "$eventName is and ${AdListenerRegistry.lastEvent}")
               val eventDevice = EventDevice(false, player!!.volume)
               val networkCloud = ControllerInternalNetwork()
               networkCloud.sendEvents(
                   eventDevice,
                   eventName,
                   adResponse?.ad?.id.toString(),
                   session
               ) // Track the event
           }
       }
    }

    fun skipAd(reloadCount: Long, adType: AdType, pauseToggle: Boolean) {
        // A skip before minimumPlayTime is ignored unless the last known volume is below the
        // threshold.
        if (reloadCount < AdListenerRegistry.minimumPlayTime && !(EvtavioUtil.lastVolume < EvtavioUtil.activeThreshold)) {
            return
        }

        // Check if the ad is skippable and the pause toggle is true or the ad is paused
        if (adType == AdType.SKIPPABLE && (pauseToggle || isPaused())) {
            playbackTracker.notifyAdPlaybackSkipped()


            CoroutineScope(Dispatchers.Main).launch {
                trackEvent(eventName = AdListenerRegistry.skipEvent)

                // Notify the SDK consumer of the ad state
                EventEmitter.emitResult(
                    AdRequestCustomResults(playBackResult = PlaybackStatus.SKIPPED),
                )

                // Released after the skip event, because trackEvent sends nothing once player is
                // null.
                releasePlayer()
            }
        }
    }

    // Function to resume playback and track events
    fun resumePlayer(context: Context) {
        // No-op without a player or when it is already set to play.
        if (player == null || player?.playWhenReady == true) return

        // Hide the first text view and display the banner
        if (EvtavioUtil.textViews.size > 0 && player != null) {
            EvtavioUtil.textViews[0].visibility = View.GONE
            showBanner(
                context = context,
                toggle = BooleanOption.TRUE,
                bannerSize = EvtavioInstance.bannerType
            )
        }

        // Position is read before playback is re-enabled, so 0 still means the ad has not started.
        val currentPosition = getPosition()
        resetBanner()

        // Play the ad if it is not already playing
        if (player?.playWhenReady == false) {
            player?.playWhenReady = true
        }

        // Start tracking events
        if (currentPosition == 0L) {
            CoroutineScope(Dispatchers.Main).launch {
                trackEvent(eventName = AdListenerRegistry.startEvent)
                trackEvent(eventName = AdListenerRegistry.midEvent)
            }

        } else {
            progressTracker.startTracking()
            CoroutineScope(Dispatchers.Main).launch {

                trackEvent(eventName = AdListenerRegistry.completeEvent)
            }

        }
    }

    // Function to get the current playback position
    fun getPosition(): Long {
        return player?.currentPosition ?: 0
    }

    // Function to check if an ad is currently showing
    fun isAdShowing(): Boolean {
        if (player == null) return false
        // Also true while the countdown text is visible, even at position 0.
        return (player!!.currentPosition > 0 && (isPaused() || isPlaying())) ||
                (EvtavioUtil.textViews[2].visibility == View.VISIBLE)
    }
       private  fun startPlayerWhenBannerReady(bannerToggle : Boolean) {
           if (getPosition() == 0L) {
               // The current instance is captured before launching, so the coroutine acts on that
               // player even if the field changes.
               val exoPlayer = player
               CoroutineScope(Dispatchers.Main).launch {
                   startPlayback(exoPlayer, playbackStarted = bannerToggle)
               }
           }
       }

        private fun startPlayback(playerInstance: ExoPlayer?, playbackStarted: Boolean) {
            // Show progress if the ad's playback time is less than the minimum required time
            val currentPosition = getPosition()
            val minimumPlayTime = AdListenerRegistry.minimumPlayTime
            // The countdown and progress bar appear only while the position is below
            // minimumPlayTime.
            if (currentPosition < minimumPlayTime) {
                EvtavioUtil.textViews[2].visibility = View.VISIBLE // Show the total ad time text view
                EvtavioUtil.progressBars[0].visibility = View.VISIBLE // Show the progress bar
            }

            // Start playback if it hasn't started already, and tell STARTED
            if (playerInstance?.playWhenReady == false) {
                playerInstance?.playWhenReady = true // Start playing the ad
                CoroutineScope(Dispatchers.Main).launch {
                    EventEmitter.emitResult(AdRequestCustomResults(playBackResult = PlaybackStatus.STARTED))
                }
            }

        }

    // Function to check if the ad playback is paused
    fun isPaused(): Boolean {
        return if (player != null) {
            // Reflects the requested state, not actual playback, so a buffering player with
            // playWhenReady set counts as not paused. Returns false without a player.
            !player!!.playWhenReady
        } else {
            false
        }
    }

    // Function to check if the ad playback is currently playing
    fun isPlaying(): Boolean {
        return if (player != null) {
            player!!.isPlaying
        } else {
            false
        }
    }

    fun pausePlayer(useEventBus: Boolean, reason: PauseReason) {
        player?.let { exoPlayer ->
            exoPlayer.playWhenReady = false
            // Reasons accumulate. The check below runs later on the main thread and sees the count
            // at that time.
            PauseReasonRegistry.addReason(reason)

            CoroutineScope(Dispatchers.Main).launch {
                // Only the first pause reason stops tracking and sends the pause event, and not at
                // position 0. The consumer is notified of every pause.
                if (PauseReasonRegistry.reasonCount == 1) {
                    if (player?.currentPosition != 0L) {
                        progressTracker.stopTracking() // Track the pause event if not at the beginning
                        trackEvent(eventName = AdListenerRegistry.pauseEvent)

                    }

                }
            }

            // Notify the ad playback paused result
            playbackTracker.notifyAdPlaybackPaused(pauseReason = reason)

            CoroutineScope(Dispatchers.Main).launch {

                // Notify the SDK consumer of the ad state
                EventEmitter.emitResult(
                    AdRequestCustomResults(playBackResult = PlaybackStatus.PAUSED, pausedReason = reason)
                )
            }
            if (useEventBus) {
                // Audio focus is given up only when going to the background.
                if (reason == PauseReason.AppInBackground) {
                    bannerController.abandonFocus()
                }
                // When the overlay is hidden and volume is low, a skippable ad reloads and other
                // types show the overlay.
                if (EvtavioUtil.textViews[0].visibility == View.GONE && isPaused() && EvtavioUtil.lastVolume < EvtavioUtil.activeThreshold) {
                    if (EvtavioInstance.adType == AdType.SKIPPABLE) {
                        playbackTracker.reloadAd()
                    } else {
                        AdListenerRegistry.visibility = View.VISIBLE
                    }
                }
            } else if (playbackTracker.isAdActive()) {
                resetBanner()
            }
        }
    }

    fun releasePlayer() {
        // Shared state is reset even when no player exists, so calling this twice is harmless.
        AdListenerRegistry.visibility = View.GONE
        EvtavioPlayer.showBanner(toggle = BooleanOption.FALSE, bannerSize = EvtavioInstance.bannerType)
        PauseReasonRegistry.reasons.clear()
        AdListenerRegistry.started = false
        // A sentinel value, so the next ad's first event is not taken as a repeat unless it is
        // itself named "previous".
        AdListenerRegistry.lastEvent = "previous"
        player?.let { exoPlayer ->
            progressTracker.stopTracking()
            exoPlayer.release()
            bannerController.abandonFocus()
            player = null
        }
    }


    fun clickThrough(context: Context) {
        // Use a coroutine scope to handle the click-through action
        CoroutineScope(Dispatchers.Main).launch {
            // Check if the player is not null
            if (player != null) {
                // Create a network controller instance
                val networkController = ControllerInternalNetwork()

                // Open the click-through URL using the network controller
                networkController.getRedirectTokenResponse(
                    context = context, // The context in which the click-through action is initiated
                    id = adResponse?.ad?.id.toString() // The ad ID obtained from the ad response
                )
            }
        }
    }
    // Function to request audio focus through the banner controller
    fun resetBanner() {
        bannerController.requestFocus()
    }


    // ProgressTracker class implementing Runnable to track progress and trigger events
    class ProgressTracker : Runnable {
        /**
         * Bound to the main Looper, so run() executes on the main thread with the views.
         */
        private val handler = Handler(Looper.getMainLooper()) // Handler for scheduling the progress checks

        // Function to start tracking progress
        fun startTracking() {

            // Each call queues another run. stopTracking removes all pending runs at once.
            handler.post(this)
        }

        // Function to stop tracking progress
        fun stopTracking() {
            handler.removeCallbacks(this)
        }

        // Run method that gets called repeatedly for tracking progress
        override fun run() {
            // Reload the ad if it is skippable and the device volume is below the threshold

            if (EvtavioInstance.adType == AdType.SKIPPABLE && EvtavioUtil.lastVolume < EvtavioUtil.activeThreshold) {
                // Uses a fresh EvtavioPlugin rather than playbackTracker. Returning here does not
                // reschedule, which ends polling.
                EvtavioPlugin().reloadAd()
                return

            }
            val currentPosition = player?.currentPosition // Get current playback position
            // Requires a live player. releasePlayer stops tracking before clearing it.
            val contentDuration = player!!.contentDuration // Get content duration

            // Resolve the current event based on position and duration
            val eventName = EvtavioUtil.resolveTrackingEvent(currentPosition, contentDuration)

            // Track the event if it is different from "no_action"
            if (!eventName.equals("no_action", ignoreCase = true)) {
                CoroutineScope(Dispatchers.Main).launch {

                    trackEvent(eventName = eventName)
                }

            }

            // Stop tracking if the event is "complete"
            if (eventName.equals("complete", ignoreCase = true)) {
                stopTracking()
                return
            }


            // Polls about every millisecond. Repeated results are filtered out by trackEvent.
            handler.postDelayed(this, 1)
        }
    }
}
