package com.evtavio.sdk.data.callbacks

/** The expected eCPM of an ad unit's next ad; 0 when none is cached. */
data class AdEcpm(val value: Float)

/** The eCPM that an ad earned once it started. */
data class EvtavioAdEcpm(val ecpm: Float)

/** An ad that arrived for an ad unit. */
data class EvtavioAdData(val adUnit: String, val estimatedCpm: Float?, val duration: Float?)

/** The ad that plays, or played last, and its ad unit. */
data class EvtavioAdSequence(val adUnit: String, val adId: String?)
