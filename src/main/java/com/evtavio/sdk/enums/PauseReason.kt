/*
 * Causes of a pause, kept without duplicates in PauseReasonRegistry.
 */
package com.evtavio.sdk.enums

enum class PauseReason {
    PhoneVolumeLowered,
    PauseMethodCalled,
    AppInBackground,
    AudioFocusLost,
}
