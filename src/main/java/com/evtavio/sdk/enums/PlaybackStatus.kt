/*
 * Playback states emitted as playBackResult, such as STOPPED and RESUMED.
 */
package com.evtavio.sdk.enums

enum class PlaybackStatus {
    STARTED,
    UNKNOWN,
    FINISHED,
    STOPPED,
    SKIPPED,
    FAILED,
    PAUSED,
    RESUMED,
}
