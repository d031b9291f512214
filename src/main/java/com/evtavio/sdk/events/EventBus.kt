package com.evtavio.sdk.events

import com.evtavio.sdk.ads.model.AdRequestCustomResults
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object EventBus {
    /**
     * With no replay or buffer, events emitted while no one collects are dropped; otherwise emit
     * suspends until every subscriber receives it. The public plugin collects sharedEvents.
     */
    private val eventFlow = MutableSharedFlow<AdRequestCustomResults>()
    val sharedEvents: SharedFlow<AdRequestCustomResults> = eventFlow.asSharedFlow()

    suspend fun emit(event: AdRequestCustomResults) {
        eventFlow.emit(event)
    }
}
