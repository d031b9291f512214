package com.evtavio.sdk.data.enums

/**
 * Why an ad failed: the server's answer to the ad request (204, 429, 401, 400, 404), a request that
 * failed otherwise, or playback that failed.
 */
enum class FailureReason {
    NO_AD_AVAILABLE,
    FREQUENCY_CAP_REACHED,
    INCORRECT_API,
    INVALID_REQUEST_BODY,
    AD_NOT_FOUND,
    REQUEST_FAILED,
    PLAYBACK_FAILED,
}
