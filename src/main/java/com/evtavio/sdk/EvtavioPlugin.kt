package com.evtavio.sdk

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evtavio.sdk.ads.model.AdAvailability
import com.evtavio.sdk.ads.model.AdRequestCustomResults
import com.evtavio.sdk.ads.model.AudioAd
import com.evtavio.sdk.ads.model.EvtavioAd
import com.evtavio.sdk.data.callbacks.AdEcpm
import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdData
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.data.models.Moment
import com.evtavio.sdk.data.models.SkippableBannerAdConfiguration
import com.evtavio.sdk.enums.LanguageType
import com.evtavio.sdk.enums.PauseReason
import com.evtavio.sdk.enums.PlaybackStatus
import com.evtavio.sdk.events.EventBus
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback
import com.evtavio.sdk.managers.AdCachingManager
import com.evtavio.sdk.managers.AdManager
import com.evtavio.sdk.managers.AdRequestManager
import com.evtavio.sdk.managers.SessionManager
import com.evtavio.sdk.player.AdEventListener
import com.evtavio.sdk.repositories.SessionRepository
import com.evtavio.sdk.services.AdStorageService
import com.evtavio.sdk.util.AdListenerRegistry
import com.evtavio.sdk.util.EvtavioUtil
import com.evtavio.sdk.utility.AdUnitUtility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The SDK's public face over its player, network and caching parts. initialize opens a session
 * with the server; from then on AdCachingManager keeps the session's ad units cached, and playAd
 * plays a unit's cached ad on the player. What the player reports, to its listeners and on the
 * EventBus, reaches the host's callbacks.
 */
class EvtavioPlugin private constructor(activity: Context, isTestAd: Boolean) : AdEventListener {
    /** The app's context for the session and caching; an ad plays in the context of its views. */
    private val context = activity.applicationContext
    private var adContext = context
    private val player = com.evtavio.sdk.player.EvtavioPlugin()
    private val adStorageService = AdStorageService()
    private val adManager = AdManager()
    private val sessionManager = SessionManager(context)
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var callbacks: IEvtavioCallback? = null
    /** The ad unit asked about last, which failures and statuses are reported for. */
    private var adUnit: String = ""
    private var playing: EvtavioAd? = null

    init {
        AdCachingManager(AdRequestManager(), SessionRepository, adStorageService, context, adManager, sessionManager, isTestAd)
        player.addAdEventListener(this)
        scope.launch { EventBus.sharedEvents.collect { onResult(it) } }
    }

    companion object {
        lateinit var instance: EvtavioPlugin
            private set

        /**
         * Returns at once; onSDKInitialized tells, on the main thread, whether the session opened.
         */
        fun initialize(context: Context, apiKey: String, bundleId: String, isTestAd: Boolean, languageType: LanguageType?): EvtavioPlugin {
            val plugin = EvtavioPlugin(context, isTestAd)
            plugin.player.init(apiKey, bundleId, context, false, languageType ?: LanguageType.KOTLIN)
            plugin.player.requestAdvertisingId(context)
            plugin.scope.launch {
                val opened = withContext(Dispatchers.IO) { plugin.sessionManager.updateSession() }
                plugin.callbacks?.onSDKInitialized(if (opened) InitializationStatus.SUCCESS else InitializationStatus.FAILED)
            }
            instance = plugin
            return plugin
        }
    }

    fun setCallbacks(callbacks: IEvtavioCallback) {
        this.callbacks = callbacks
    }

    fun isAdAvailable(adUnit: String): Boolean {
        this.adUnit = adUnit
        return !adStorageService.getCachedAdSequences()[adUnit].isNullOrEmpty()
    }

    fun getAdEcpm(adUnit: String): AdEcpm =
        AdEcpm(adStorageService.getCachedAdSequences()[adUnit]?.firstOrNull()?.ad?.estimation?.estimatedCpm ?: 0f)

    /**
     * Plays the unit's oldest cached ad in the given views; the banner container also gets the
     * banner image, the unmute prompt and the "ad playing" notice. Ignored while an ad plays.
     */
    fun playAd(configuration: SkippableBannerAdConfiguration, adUnit: String, moment: Moment) {
        if (AdListenerRegistry.started || player.isAdShowing()) return
        this.adUnit = adUnit
        val ad = adStorageService.takeAd(adUnit)
        if (ad == null) {
            callbacks?.onAdFailed(adUnit, FailureReason.NO_AD_AVAILABLE)
            return
        }
        val (bannerSize, placement) = AdUnitUtility.adUnitToConfig(adUnit)
        EvtavioInstance.adType = placement
        EvtavioInstance.bannerType = bannerSize
        EvtavioUtil.updateThreshold(placement)
        val context = configuration.bannerConfiguration.container.context.also { adContext = it }
        val banner = ImageView(context)
        val prompt = TextView(context).apply { setText(R.string.evtavio_unmute); visibility = View.GONE }
        val notice = TextView(context).apply { setText(R.string.evtavio_ad_playing); visibility = View.INVISIBLE }
        listOf(banner, notice, prompt).forEach { configuration.bannerConfiguration.container.addView(it) }
        EvtavioUtil.textViews.apply {
            clear()
            addAll(listOf(prompt, notice, configuration.countdownConfiguration.timer, configuration.skip))
        }
        EvtavioUtil.banners.apply { clear(); add(banner); add(banner) }
        EvtavioUtil.progressBars.apply { clear(); add(configuration.countdownConfiguration.progressBar) }
        AdListenerRegistry.started = true
        playing = ad
        player.showAd(context, ad, ad.toAudioAd())
    }

    fun stopAd() = player.stopAd()

    fun pauseAd() = player.pauseAd(PauseReason.PauseMethodCalled)

    fun resumePausedAd() = player.resumeAd(adContext)

    fun pauseLifeCycle() = player.onAppBackgrounded()

    fun resumeLifeCycle() = player.onAppForegrounded(adContext)

    /**
     * A playback result on the EventBus becomes a playback status; a started ad is paid at its
     * eCPM, a failed one fails with PLAYBACK_FAILED, and an ended one lets caching go on.
     */
    private fun onResult(result: AdRequestCustomResults) {
        val status = result.playBackResult ?: return
        if (status == PlaybackStatus.UNKNOWN) return
        callbacks?.onAdPlaybackStatusChanged(EvtavioAdSequence(adUnit, playing?.ad?.id), AdPlaybackStatus.valueOf(status.name))
        when (status) {
            PlaybackStatus.STARTED -> playing?.ad?.estimation?.estimatedCpm?.let { callbacks?.onAdPaid(EvtavioAdEcpm(it)) }
            PlaybackStatus.FAILED -> {
                callbacks?.onAdFailed(adUnit, FailureReason.PLAYBACK_FAILED)
                adManager.adCycleCompleted()
            }
            PlaybackStatus.STOPPED, PlaybackStatus.SKIPPED, PlaybackStatus.FINISHED -> adManager.adCycleCompleted()
            else -> {}
        }
    }

    override fun onAdRequestFailed(error: String) {
        callbacks?.onAdFailed(adUnit, FailureReason.values().firstOrNull { it.name == error } ?: FailureReason.REQUEST_FAILED)
    }

    override fun onAdRequestCompleted(context: Context, result: AudioAd) {
        callbacks?.onAdDataAvailable(EvtavioAdData(adUnit, result.estimatedCpm, result.duration))
    }

    override fun onAdPlaybackPaused(pauseReason: PauseReason) {
        callbacks?.onAdPlaybackPaused(pauseReason)
    }

    // Availability, request start, skip, stop and resume reach the host as playback statuses.
    override fun onAdAvailabilityRequestCompleted(result: AdAvailability) {}

    override fun onAdRequestStarted() {}

    override fun onAdPlaybackSkipped() {}

    override fun onAdPlaybackStopped() {}

    override fun onAdPlaybackResumed() {}
}

/** The estimates and timing of an ad that the server sent. */
internal fun EvtavioAd.toAudioAd(): AudioAd =
    AudioAd(ad?.estimation?.estimatedRevenue, ad?.estimation?.estimatedCpm, ad?.expiry, ad?.duration)
