package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.DecisionMakerInterFace
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Sends post-bid events ("request", "load", "load_fail", "view_request", "view", "click", "close",
 * "grant", "view_fail", "loss" …) as "ad_tracking_pb" counters: the post-bid ad unit of the ad
 * type, the event, the network, the request id, the CPM in use and all values as JSON.
 */
class PostBidTrackingHandler(private val decisionMaker: DecisionMakerInterFace) {
    fun sendPostBidTracking(trackC: String, adType: Int, data: Map<String, String>) {
        try {
            val adUnitName = decisionMaker.getAdUnitForAdUnitId(
                if (adType == 1) PostBidConstants.PB_INTERSTITIAL_AD_UNIT_ID else PostBidConstants.PB_REWARDED_AD_UNIT_ID
            )?.name ?: ""
            AdmonMediation.instance.admonConfig.trackCounter(
                "ad_tracking_pb", adUnitName, trackC, data["network"] ?: "", data["requestId"] ?: "",
                data["current_used_cpm"] ?: data["average_cpm"] ?: "",
                JsonObject(data.mapValues { JsonPrimitive(it.value) }).toString()
            )
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }
}
