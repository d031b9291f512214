/*
 * Holds session consent values that anyone can read but only setSession writes, setting testMode
 * and sessionId together.
 */
package com.evtavio.sdk.state

object AdSessionState {
    var ready: Boolean = false
        private set
    var sessionId: String = ""
        private set
    var testMode: Boolean = false
        private set
    var adId: String = ""
        private set

    fun setSession(isTest: Boolean, value: String) {
        testMode = isTest
        sessionId = value
    }
}
