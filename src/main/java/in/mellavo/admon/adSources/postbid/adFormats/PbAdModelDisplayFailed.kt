/*
 * Reports a failed ad display: it sends a "view_fail" tracking event with the CPM, notifies the
 * callback and clears the loaded-ad state before checking for a reload.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.util.MediationUtil

internal suspend fun PbAdModel.reportDisplayFailed(requestId: Int, networkPlacementId: String, adUnitId: String) {
    val pMap = getCommonTrackingValues()
    pMap["requestId"] = requestId.toString()
    pMap["network"] = loadedNetwork
    // Revenue is scaled by 1000 into CPM, so 0.0025 becomes 2.5, then written as a plain decimal
    // string.
    pMap["current_used_cpm"] = MediationUtil.toNonScientificString(loadedRevenue * 1000)
    pMap["networkPlacementID"] = networkPlacementId
    PostBidAds.sendPostBidTracking("view_fail", mediationAdType, pMap)
    postBidAdsCallback.onAdDisplayFailed(adUnitId, networkPlacementId, requestId)
    // Same reset as reportAdHidden, so a failed display frees the slot just like a closed one.
    loadedNetwork = ""
    loadedRevenue = 0.0
    loadedAdUnitDetails = null
    isAdShowCompleted = true
    sendingFreshRequest = true
    checkReloadRequired()
}
