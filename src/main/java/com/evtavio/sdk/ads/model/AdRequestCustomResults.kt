/*
 * Bundles an ad request's status, playback status, ad, pause reason and failure text; every field
 * defaults to null.
 */
package com.evtavio.sdk.ads.model

import com.evtavio.sdk.enums.AdResultStatus
import com.evtavio.sdk.enums.PauseReason
import com.evtavio.sdk.enums.PlaybackStatus

data class AdRequestCustomResults(
    val requestResult: AdResultStatus? = null,
    val playBackResult: PlaybackStatus? = null,
    val evtavioAd: AudioAd? = null,
    val pausedReason: PauseReason? = null,
    val failureReason:String?=null
)
