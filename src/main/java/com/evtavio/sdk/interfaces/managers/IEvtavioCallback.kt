/*
 * Implemented by the host and registered with EvtavioPlugin.setCallbacks; until then each report
 * is lost, because the plugin calls every method through a nullable reference.
 */
package com.evtavio.sdk.interfaces.managers

import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdData
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.enums.PauseReason

/** What the SDK tells its host. */
interface IEvtavioCallback {
    fun onSDKInitialized(status: InitializationStatus)
    fun onAdFailed(adUnitId: String, failureReason: FailureReason)
    /**
     * The sequence names the ad unit asked about last and the id of the ad taken to play, or null
     * before any.
     */
    fun onAdPlaybackStatusChanged(sequence: EvtavioAdSequence?, status: AdPlaybackStatus)
    fun onAdClicked(adUnitId: String)
    fun onAdPlaybackPaused(pauseReason: PauseReason)
    fun onAdPaid(evtavioAdEcpm: EvtavioAdEcpm)
    fun onAdDataAvailable(adData: EvtavioAdData)
}
