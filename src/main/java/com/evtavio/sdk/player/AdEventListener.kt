/*
 * Callbacks covering the ad lifecycle: the availability check, request start, failure and
 * completion, then playback skip, stop, pause with its reason, and resume.
 */
package com.evtavio.sdk.player

import android.content.Context
import com.evtavio.sdk.ads.model.AdAvailability
import com.evtavio.sdk.ads.model.AudioAd
import com.evtavio.sdk.enums.PauseReason

/**
 * EvtavioPlugin calls these on every listener held in AdListenerRegistry.
 */
interface AdEventListener {
    fun onAdAvailabilityRequestCompleted(result: AdAvailability)
    fun onAdRequestStarted()
    fun onAdRequestFailed(error: String)
    fun onAdRequestCompleted(context: Context, result: AudioAd)
    fun onAdPlaybackSkipped()
    fun onAdPlaybackStopped()
    fun onAdPlaybackPaused(pauseReason: PauseReason)
    fun onAdPlaybackResumed()
}
