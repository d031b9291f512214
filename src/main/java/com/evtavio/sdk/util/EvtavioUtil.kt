/*
 * Shared state and helpers for the ad flow: the volume ratio and thresholds, registered countdown
 * views, request building, banner loading and session-id storage. AudioFocusHandler writes
 * volumeRatio, lastVolume and streamMaxVolume and reads activeThreshold, which updateThreshold
 * sets per ad type. resolveTrackingEvent turns a position into a quartile label and, through
 * trackProgress and updateProgress, refreshes the countdown text and bar. buildRequest and
 * buildBaseRequest assemble request bodies from EvtavioInstance, AdSessionState and resources, and
 * the session id they send lives in private SharedPreferences.
 */
package com.evtavio.sdk.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.evtavio.sdk.R
import com.evtavio.sdk.app.info.Ad
import com.evtavio.sdk.app.info.AdvertisingId
import com.evtavio.sdk.app.info.App
import com.evtavio.sdk.app.info.EvtavioAdRequest
import com.evtavio.sdk.app.info.EvtavioSessionRequest
import com.evtavio.sdk.app.info.Banner
import com.evtavio.sdk.app.info.Consent
import com.evtavio.sdk.app.info.Device
import com.evtavio.sdk.app.info.Gdpr
import com.evtavio.sdk.app.info.Platform
import com.evtavio.sdk.app.info.Sdk
import com.evtavio.sdk.app.info.Session
import com.evtavio.sdk.enums.AdType
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.player.EvtavioPlayer
import com.evtavio.sdk.state.AdSessionState
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object EvtavioUtil {
    var volumeRatio: Float = 0.0f
    var lastVolume: Float = 0.0f
    var streamMaxVolume: Int = 0
    /**
     * Looked up by index: textViews[2] holds the countdown text, textViews[3] is made visible when
     * the skippable countdown ends, and textViews[0]'s visibility steers AudioFocusHandler;
     * progressBars[0] is the countdown bar.
     */
    val textViews: MutableList<TextView> = mutableListOf()
    val banners: MutableList<ImageView> = mutableListOf()
    val progressBars: MutableList<ProgressBar> = mutableListOf()
    var activeThreshold: Float = 0.3f
        get() = field
        private set
    private val volumeFraction: Float = 0.35f
    val tickInterval: Int = 60
    val skippableThreshold: Float = 0.1f
    private val rewardedThreshold: Float = 0.3f
    val errorLogTag: String = "ERROR_LOG"
    /**
     * Re-read on every access: the crossy.server system property, or the built-in default when it
     * is unset, followed by the api path segment.
     */
    val baseUrl: String
        get() = System.getProperty("crossy.server", "https://api.example") + "/api/"
    private val fallbackSessionId: String = "SESSION_ID_NOT_AVAILABLE"

    private fun elapsed(totalTicks: Long?, currentTick: Long): Long =
        if (totalTicks != null) currentTick - totalTicks else 0L

    private fun updateProgress(totalTicks: Long, currentTick: Long, type: AdType) {
        if (textViews.isEmpty()) return
        val playedTicks = elapsed(totalTicks, currentTick)
        if (type == AdType.SKIPPABLE) {
            val skipTicks = AdListenerRegistry.skipOffset()
            // Reduces to skipOffset() minus totalTicks; for example, skipOffset 6000 and
            // totalTicks 1800 leave 4200, and with tickInterval 60 the bar gets max 100 and
            // progress 70, counting down.
            val remainingTicks = playedTicks - (currentTick - skipTicks)
            val seconds = (remainingTicks + 900) / AdListenerRegistry.secondDivisor()
            textViews[2].text = seconds.toString()
            progressBars[0].max = (AdListenerRegistry.skipOffset() / tickInterval).toInt()
            progressBars[0].progress = (AdListenerRegistry.skipOffset() / tickInterval - totalTicks / tickInterval).toInt()
        } else {
            // Counts the ticks left until currentTick; for example, currentTick 30000 and
            // totalTicks 6000 leave 24000 for the text, and the bar gets max 500 and progress 400.
            val seconds = ((playedTicks + 900) / AdListenerRegistry.secondDivisor()).toInt()
            textViews[2].text = seconds.toString()
            progressBars[0].max = (currentTick / tickInterval).toInt()
            progressBars[0].progress = (currentTick / tickInterval - totalTicks / tickInterval).toInt()
        }
    }

    /**
     * Quartile marks are fractions of currentTick in tickInterval units, compared with totalTicks
     * / tickInterval. Each window is 6 units wide, so every call inside it returns the same label.
     * For example, currentTick 24000 gives marks 100, 200 and 300, so totalTicks 6100 (delta 101)
     * yields first_quartile and 23990 yields complete. A non-null position refreshes the views
     * first, and a null one returns no_action without touching them.
     */
    fun resolveTrackingEvent(totalTicks: Long?, currentTick: Long): String {
        val firstQuartile = currentTick / 4 / tickInterval
        val midpoint = currentTick / 2 / tickInterval
        val thirdQuartile = 3 * currentTick / 4 / tickInterval
        return if (totalTicks != null) {
            trackProgress(totalTicks, currentTick, EvtavioInstance.adType)
            val delta = totalTicks / tickInterval
            when {
                firstQuartile <= delta && delta < firstQuartile + 6 -> "first_quartile"
                midpoint <= delta && delta < midpoint + 6 -> "midpoint"
                thirdQuartile <= delta && delta < thirdQuartile + 6 -> "third_quartile"
                totalTicks >= currentTick - 11 && totalTicks != 0L -> "complete"
                else -> "no_action"
            }
        } else {
            "no_action"
        }
    }

    /**
     * Also stores placement and banner size on EvtavioInstance, which progress and volume
     * handling later read.
     */
    fun buildRequest(context: Context, placement: AdType, bannerSize: BannerSize): EvtavioAdRequest {
        val app = App(EvtavioInstance.bundleId, context.resources.getString(R.string.app_platform))
        val sdk = Sdk(context.resources.getString(R.string.platform_name), EvtavioInstance.sdkVersion)
        val platform = Platform(context.resources.getString(R.string.platform_name), EvtavioInstance.deviceAndroidVersion)
        val advertising = if (EvtavioInstance.advertising_id.length > 0) {
            AdvertisingId(type = "gaid", id = EvtavioInstance.advertising_id)
        } else null
        val device = Device(EvtavioInstance.deviceID, platform, EvtavioInstance.deviceType, advertising, EvtavioInstance.language, EvtavioInstance.getDeviceVolume(context))
        var startCountdown = context.resources.getString(R.string.ad_rewarded)
        if (placement == AdType.SKIPPABLE) {
            startCountdown = context.resources.getString(R.string.ad_skippable)
        }
        EvtavioInstance.adType = placement
        EvtavioInstance.bannerType = bannerSize
        var width = 0
        var height = 0
        // Only these two sizes produce a Banner; any other size leaves width at 0 and sends no
        // banner.
        if (bannerSize == BannerSize.MOBILE_LEADERBOARD) {
            width = 320
            height = 50
        } else if (bannerSize == BannerSize.MEDIUM_RECTANGLE) {
            width = 300
            height = 250
        }
        val bannerProps = if (width > 0) Banner(width = width, height = height) else null
        val ad = Ad(
            test = EvtavioInstance.isTestAds,
            placement = startCountdown,
            maxDuration = AdListenerRegistry.endCountdown(),
            banner = bannerProps
        )
        val coppaApplied = AdSessionState.ready
        var gdpr: Gdpr? = null
        // GDPR data is sent only when AdSessionState holds a non-empty sessionId, with testMode
        // passed as the consent flag.
        if (AdSessionState.sessionId.length > 0) {
            // The placeholder value sends the GDPR flag without a consent string
            gdpr = if (AdSessionState.sessionId.equals("default_evtavio_value", ignoreCase = true)) {
                Gdpr(consent = AdSessionState.testMode)
            } else {
                Gdpr(value = AdSessionState.sessionId, consent = AdSessionState.testMode)
            }
        }
        // Consent combines whatever is present: adId alone gives ifa, gdpr alone gives gdpr, both
        // give both, and neither leaves consent null.
        val consent = if (gdpr == null && AdSessionState.adId.length > 0) {
            Consent(ifa = AdSessionState.adId)
        } else if (gdpr != null && AdSessionState.adId.length == 0) {
            Consent(gdpr = gdpr)
        } else if (gdpr != null && AdSessionState.adId.length > 0) {
            Consent(ifa = AdSessionState.adId, gdpr = gdpr)
        } else null
        // The id is read from preferences, so it is the one last saved by saveSessionId or else
        // the resource default.
        val session = Session(id = getSessionId(context))
        return EvtavioAdRequest(app, sdk, device, ad, coppaApplied, consent, session)
    }

    fun buildBaseRequest(context: Context): EvtavioSessionRequest {
        val app = App(EvtavioInstance.bundleId, context.resources.getString(R.string.app_platform))
        val sdk = Sdk(context.resources.getString(R.string.platform_name), EvtavioInstance.sdkVersion)
        val platform = Platform(context.resources.getString(R.string.platform_name), EvtavioInstance.deviceAndroidVersion)
        val advertising = if (EvtavioInstance.advertising_id.length > 0) {
            AdvertisingId(type = "gaid", id = EvtavioInstance.advertising_id)
        } else null
        // A destroyed activity or a failing volume read sends volume 0 instead of aborting the
        // request.
        val volume = if (context is Activity && context.isDestroyed) 0.0f else {
            try {
                EvtavioInstance.getDeviceVolume(context)
            } catch (ex: Exception) {
                ex.printStackTrace()
                0.0f
            }
        }
        val device = Device(EvtavioInstance.deviceID, platform, EvtavioInstance.deviceType, advertising, EvtavioInstance.language, volume)
        return EvtavioSessionRequest(app, sdk, device)
    }

    fun trackProgress(totalTicks: Long?, currentTick: Long, placement: AdType) {
        if (totalTicks != null) {
            val playedTicks = elapsed(totalTicks, currentTick)
            if (placement == AdType.SKIPPABLE) {
                val skipTicks = AdListenerRegistry.skipOffset()
                val remainingTicks = playedTicks - (currentTick - skipTicks)
                // remainingTicks equals skipOffset() minus totalTicks, as in updateProgress. Once
                // it reaches 0, the countdown text and bar are hidden and textViews[3] is shown,
                // and the GONE check makes that swap happen only once.
                if (remainingTicks > 0L) {
                    updateProgress(totalTicks, currentTick, AdType.SKIPPABLE)
                } else if (textViews.isNotEmpty() && textViews[3].visibility == View.GONE) {
                    textViews[3].visibility = View.VISIBLE
                    textViews[2].visibility = View.GONE
                    progressBars[0].visibility = View.GONE
                }
            } else {
                updateProgress(totalTicks, currentTick, AdType.REWARDED)
            }
        }
    }

    fun loadBanner(imageView: ImageView, context: Context, url: String, banner: ImageView) {
        // Glide.with throws for a destroyed activity, so this returns before calling it.
        if (context is Activity && context.isDestroyed) return
        Glide.with(context).load(url).listener(BannerLoadListener()).into(imageView)
        // The banner_view event is sent on the main thread as soon as the load starts, not when
        // the image is ready.
        CoroutineScope(Dispatchers.Main).launch {
            EvtavioPlayer.trackEvent("banner_view")
        }
    }

    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("EVTAVIO_PREFERENCES", Context.MODE_PRIVATE)
    }

    /**
     * Falls back to the default_session_id resource when nothing is stored, and to
     * fallbackSessionId if reading preferences throws.
     */
    fun getSessionId(context: Context): String? {
        return try {
            getPreferences(context).getString("sessionID", context.getString(R.string.default_session_id))
        } catch (ex: Exception) {
            fallbackSessionId
        }
    }

    fun saveSessionId(sessionId: String?, context: Context) {
        if (context is Activity && context.isDestroyed) return
        // commit writes synchronously on the calling thread; a null sessionId removes the stored
        // key, since putString with null acts as remove.
        try {
            getPreferences(context).edit().apply {
                putString("sessionID", sessionId)
            }.commit()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun restoreVolume(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Sets the stream to 35% of the maximum saved by AudioFocusHandler.initialize, truncated,
        // so a maximum of 15 gives 5; before initialize streamMaxVolume is 0, so the volume goes
        // to 0.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (volumeFraction * streamMaxVolume).toInt(), 0)
    }

    /**
     * Skippable ads use 0.1 and all others 0.3 as the ratio below which handleVolumeChange reacts.
     */
    fun updateThreshold(placement: AdType) {
        activeThreshold = if (placement == AdType.SKIPPABLE) skippableThreshold else rewardedThreshold
    }

    fun logError(tag: String, value: String) {
        // No-op logger.
    }
}
