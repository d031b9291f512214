/*
 * Seven suspend wrappers that each forward an AdRequestCustomResults unchanged to EventBus.emit;
 * they differ only in name, so each one suspends or drops the event exactly as the bus does.
 */
package com.evtavio.sdk.events

import com.evtavio.sdk.ads.model.AdRequestCustomResults

object EventEmitter {
    suspend fun emitResult(data: AdRequestCustomResults) = EventBus.emit(data)
    suspend fun emitRequestResult(data: AdRequestCustomResults) = EventBus.emit(data)
    suspend fun emitCustomResult(data: AdRequestCustomResults) = EventBus.emit(data)
    suspend fun sendResult(data: AdRequestCustomResults) = EventBus.emit(data)
    suspend fun postResult(data: AdRequestCustomResults) = EventBus.emit(data)
    suspend fun publishResult(data: AdRequestCustomResults) = EventBus.emit(data)
    suspend fun dispatchResult(data: AdRequestCustomResults) = EventBus.emit(data)
}
