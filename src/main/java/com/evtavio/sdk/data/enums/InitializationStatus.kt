package com.evtavio.sdk.data.enums

/** SUCCESS once the server opened a session. */
enum class InitializationStatus {
    SUCCESS,
    FAILED,
}
