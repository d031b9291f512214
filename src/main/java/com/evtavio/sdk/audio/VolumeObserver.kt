package com.evtavio.sdk.audio

import android.content.Context
import android.database.ContentObserver
import android.os.Handler

class VolumeObserver(private val context: Context, handler: Handler?) : ContentObserver(handler) {
    override fun deliverSelfNotifications(): Boolean = false

    /**
     * Each change gets a new AudioFocusHandler; shared volume state lives in EvtavioUtil, not in
     * the handler.
     */
    override fun onChange(selfChange: Boolean) {
        val handler = AudioFocusHandler()
        handler.handleVolumeChange(context)
    }
}
