/*
 * Waits for the configured delay, restores or resets the saved request counter, and initializes
 * the networks. Then it schedules the session's first request five seconds later.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.features.DataBaseHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun PbAdModel.initializeAfterDelay(scope: CoroutineScope) {
    // initDelay is in seconds; runtimes must already be set or the non-null assertion throws.
    delay(runtimes!!.initDelay * 1000L)
    // restore the stored request id for this ad type
    val adRID = DataBaseHelper.getFromSettings("PB_RID_" + mediationAdType)
    if (!adRID.isNullOrEmpty()) {
        // toInt throws NumberFormatException if the stored value is not numeric.
        requestId = adRID.toInt()
    }

    // the first session of the day starts counting again
    if (historicClient.userCurrDaySessionCount == 1) {
        requestId = 1
    }

    initializeNetworks()
    networkInitCompleted = true
    println("mediation log: adsSdk: postBid: $mediationAdType: Network Initialization complete.")

    // The request is sent only if isSessionFirstRequest is still true when the five seconds end.
    initialRequestWaitJob = scope.launch {
        delay(5000L)
        if (isSessionFirstRequest) {
            sendingFreshRequest = true
            checkAndSendPostBidRequest()
            println("mediation log: adsSdk: postBid: $mediationAdType: Initial request sending to network complete.")
        }
    }
}
