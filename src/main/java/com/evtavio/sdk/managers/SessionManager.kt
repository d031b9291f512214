package com.evtavio.sdk.managers

import android.content.Context
import com.evtavio.sdk.player.EvtavioPluginController
import com.evtavio.sdk.repositories.SessionRepository

/**
 * Opens the session with the server and tells whoever waits for it once the session is stored.
 */
class SessionManager(private val context: Context) {
    val onSessionUpdateSuccess: MutableList<() -> Unit> = mutableListOf()

    /** True once the server gave a session id. */
    suspend fun updateSession(): Boolean {
        EvtavioPluginController(context).awaitSessionResponse()
        if (SessionRepository.session?.sessionId == null) return false
        onSessionUpdateSuccess.forEach { it() }
        return true
    }
}
