package com.evtavio.sdk.data.callbacks

/** Where an ad's playback stands; CANCELED is an ad that ended before it started. */
enum class AdPlaybackStatus {
    STARTED,
    PAUSED,
    RESUMED,
    STOPPED,
    SKIPPED,
    FINISHED,
    FAILED,
    CANCELED,
}
