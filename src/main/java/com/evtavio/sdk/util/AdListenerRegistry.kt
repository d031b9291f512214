package com.evtavio.sdk.util

import android.view.View
import com.evtavio.sdk.player.AdEventListener

/**
 * The SDK's shared playback state: the registered listeners, the playback-starting flag, the
 * unmute prompt's visibility, the skip timing and the names of the tracked events.
 */
object AdListenerRegistry {
    private val listeners: MutableList<AdEventListener> = mutableListOf()

    /** Set when a playback starts; cleared when its request fails or the player is released. */
    var started: Boolean = false
    var inBackground: Boolean = false

    /** Shows or hides the unmute prompt, slot 0 of EvtavioUtil.textViews. */
    var visibility: Int = View.GONE
        set(value) {
            field = value
            if (EvtavioUtil.textViews.isNotEmpty()) EvtavioUtil.textViews[0].visibility = value
        }

    /** Milliseconds a skippable ad plays before it may be skipped. */
    val minimumPlayTime: Long = 5000
    val timeScale: Long = 1000
    val startEvent: String = "start"
    val midEvent: String = "impression"
    val pauseEvent: String = "pause"
    /** Sent when a paused ad plays on. */
    val completeEvent: String = "resume"
    val skipEvent: String = "skip"
    var lastEvent: String? = null

    fun getListeners(): MutableList<AdEventListener> = listeners

    fun skipOffset(): Long = minimumPlayTime

    fun secondDivisor(): Long = timeScale

    /** The longest ad, in seconds, that a request asks for. */
    fun endCountdown(): Int? = 30
}
