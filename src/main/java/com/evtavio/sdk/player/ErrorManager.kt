/*
 * Turns an ad request's HTTP status code into two signals: a failure string sent to an
 * EvtavioPlugin, and an AdResultStatus emitted through EventEmitter. Separately, it logs error
 * codes with an optional message. For each matched code, the notification happens at once. The
 * emission runs on a new IO coroutine, so it may finish after handleAdErrors returns.
 */
package com.evtavio.sdk.player

import com.evtavio.sdk.ads.model.AdRequestCustomResults
import com.evtavio.sdk.enums.AdResultStatus
import com.evtavio.sdk.events.EventEmitter
import com.evtavio.sdk.util.EvtavioUtil
import com.evtavio.sdk.util.HttpStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ErrorManager {

    /**
     * This single plugin instance receives every failure notification made by this ErrorManager.
     */
    private val lastError = EvtavioPlugin()

    fun handleAdErrors(code: Int, message: String) {
        // Codes not matched by any branch produce no notification and no emission. Only
        // TOO_MANY_REQUESTS and NO_CONTENT get their own AdResultStatus. UNAUTHORIZED, BAD_REQUEST
        // and NOT_FOUND all emit FAILED and differ only in the notified string.
        if (code == HttpStatus.TOO_MANY_REQUESTS) {
            lastError.notifyAdRequestFailed("FREQUENCY_CAP_REACHED")
            // Each emission uses a fresh scope that is not tied to the caller, so cancelling the
            // caller does not cancel it.
            CoroutineScope(Dispatchers.IO).launch {
                EventEmitter.emitRequestResult(AdRequestCustomResults(requestResult = AdResultStatus.FREQUENCY_CAP_REACHED))
            }
        } else if (code == HttpStatus.NO_CONTENT) {
            lastError.notifyAdRequestFailed("NO_AD_AVAILABLE")
            CoroutineScope(Dispatchers.IO).launch {
                EventEmitter.emitRequestResult(AdRequestCustomResults(requestResult = AdResultStatus.NO_AD_AVAILABLE))
            }
        } else if (code == HttpStatus.UNAUTHORIZED) {
            lastError.notifyAdRequestFailed("INCORRECT_API")
            CoroutineScope(Dispatchers.IO).launch {
                EventEmitter.emitRequestResult(AdRequestCustomResults(requestResult = AdResultStatus.FAILED))
            }
        } else if (code == HttpStatus.BAD_REQUEST) {
            lastError.notifyAdRequestFailed("INVALID_REQUEST_BODY")
            CoroutineScope(Dispatchers.IO).launch {
                EventEmitter.emitRequestResult(AdRequestCustomResults(requestResult = AdResultStatus.FAILED))
            }
        } else if (code == HttpStatus.NOT_FOUND) {
            lastError.notifyAdRequestFailed("AD_NOT_FOUND")
            CoroutineScope(Dispatchers.IO).launch {
                EventEmitter.emitRequestResult(AdRequestCustomResults(requestResult = AdResultStatus.FAILED))
            }
        }

    }

    /**
     * A null or empty message logs only the code. For example, code 500 with no message logs
     * "500", and with "timeout" it logs "500 - timeout".
     */
    fun logError(errorCode: Int, message: String?) {
        if (!message.isNullOrEmpty())
            EvtavioUtil.logError(EvtavioUtil.errorLogTag, "$errorCode - $message")
         else
             EvtavioUtil.logError(EvtavioUtil.errorLogTag, "$errorCode")
    }

}
