/*
 * Reacts to music-stream volume changes and manages transient audio focus for ad playback.
 * initialize fetches the AudioManager, registers a VolumeObserver on all system settings and
 * creates the focus listener. Each settings change then reaches handleVolumeChange, which compares
 * the old and new volume ratios kept in EvtavioUtil against activeThreshold and tells
 * EvtavioPlayer to reload, pause or handle the change. requestFocus and abandonFocus use an
 * AudioFocusRequest from API 26 on and the listener-based calls before it.
 */
package com.evtavio.sdk.audio

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.view.View
import com.evtavio.sdk.enums.AdType
import com.evtavio.sdk.enums.PauseReason
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.player.EvtavioPlayer
import com.evtavio.sdk.util.EvtavioUtil

class AudioFocusHandler {

    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var audioManager: AudioManager? = null
    private val logTag: String = "AdSdk"
    private val volumeChangedAction: String = "VolumeChanged"
    private val focusLostAction: String = "AudioFocusLost"
    /**
     * Built from focusListener on first access and then cached, so initialize must set the
     * listener first, and a later initialize that replaces focusListener leaves the built request
     * unchanged.
     */
    private val focusRequestLazy = kotlin.lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setOnAudioFocusChangeListener(focusListener!!).build()
        else focusRequest
    }
    private var listenerRegistered: Boolean = false
    /**
     * True between requestFocus and abandonFocus; onFocusChange logs a focus loss only while it is
     * set.
     */
    private var focusRequested: Boolean = false
    private var volumeObserver: VolumeObserver? = null

    fun abandonFocus() {
        focusRequested = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            audioManager!!.abandonAudioFocusRequest(focusRequest!!)
        } else if (focusListener != null) {
            audioManager!!.abandonAudioFocus(focusListener)
        }
    }

    fun handleVolumeChange(context: Context) {
        // VolumeObserver calls this on a fresh AudioFocusHandler every time, so the AudioManager
        // has to be fetched here before updateVolumeRatio reads it.
        if (audioManager == null) {
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
        // Read before updateVolumeRatio overwrites EvtavioUtil.volumeRatio; reading it afterwards
        // would make both values equal and skip every branch below.
        val previousVolume = EvtavioUtil.volumeRatio
        val currentVolume = updateVolumeRatio()
        val player = EvtavioPlayer.playbackTracker
        val adType = EvtavioInstance.adType
        // Skippable ads reload here when the volume moves while still under the threshold and the
        // branch below does not already reload.
        if (adType == AdType.SKIPPABLE && currentVolume < EvtavioUtil.activeThreshold &&
            previousVolume != currentVolume && EvtavioUtil.textViews[0].visibility != View.GONE) {
            player.reloadAd()
        }
        EvtavioUtil.lastVolume = currentVolume
        // With activeThreshold 0.3, a move from 0.5 to 0.2 while textViews[0] is GONE pauses a
        // rewarded ad or reloads a skippable one, a move from 0.2 to 0.4 hands over to
        // player.handleVolumeChange, and an unchanged ratio does nothing.
        if (previousVolume != currentVolume) {
            if (currentVolume < EvtavioUtil.activeThreshold && EvtavioUtil.textViews[0].visibility == View.GONE) {
                if (EvtavioInstance.adType == AdType.SKIPPABLE) {
                    player.reloadAd()
                } else {
                    player.pauseAd(PauseReason.PhoneVolumeLowered)
                }
            } else if ((previousVolume < EvtavioUtil.activeThreshold || EvtavioUtil.textViews[0].visibility == View.VISIBLE) && currentVolume >= EvtavioUtil.activeThreshold) {
                player.handleVolumeChange(context)
            }
        }
    }

    fun getMaxVolume(): Int = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    /**
     * Stores the current music volume over the maximum, for example 6 / 15 = 0.4, in
     * EvtavioUtil.volumeRatio; if either read throws, the previous ratio is kept and returned.
     */
    fun updateVolumeRatio(): Float {
        try {
            EvtavioUtil.volumeRatio = getCurrentVolume().toFloat() / getMaxVolume().toFloat()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return EvtavioUtil.volumeRatio
    }

    fun requestFocus() {
        focusRequested = true
        // From API 26 the cached AudioFocusRequest is used; older releases pass the listener
        // directly with the same transient gain on STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager!!.requestAudioFocus(focusRequest!!)
        } else {
            audioManager!!.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    /**
     * Must run before requestFocus or abandonFocus: it sets audioManager and the listener the
     * focus request is built from. Handler() binds to the calling thread's looper, and each call
     * replaces the previously registered observer on all system settings.
     */
    fun initialize(context: Context) {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volumeObserver?.let { context.contentResolver.unregisterContentObserver(it) }
        volumeObserver = VolumeObserver(context, Handler())
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            volumeObserver!!
        )
        // Saved for EvtavioUtil.restoreVolume, which sets the stream to a fraction of this
        // maximum.
        EvtavioUtil.streamMaxVolume = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        focusListener = AudioManager.OnAudioFocusChangeListener { focusChange -> onFocusChange(focusChange) }
        listenerRegistered = true
    }

    private fun getCurrentVolume(): Int = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)

    private val focusRequest: android.media.AudioFocusRequest
        get() = focusRequestLazy.value

    /**
     * Takes no playback action; both branches only pass a message to EvtavioUtil.logError.
     */
    private fun onFocusChange(focusChange: Int) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            EvtavioUtil.logError("AudioManager", "Audio focus gain")
        }
        if (focusRequested && (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
            EvtavioUtil.logError("AudioManager", "Audio focus changed")
        }
    }
}
