/*
 * Handles an ad being closed: it tracks "close", and for interstitials shown as rewarded video it
 * also tracks a grant with the display duration. Then it notifies the callback, resets the
 * loaded-ad state and display timer, and checks whether to reload.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.util.MediationUtil

internal suspend fun PbAdModel.reportAdHidden(requestId: Int, networkPlacementId: String, adUnitId: String) {
    val pMap = getCommonTrackingValues()
    pMap["requestId"] = requestId.toString()
    pMap["network"] = loadedNetwork
    pMap["networkPlacementID"] = networkPlacementId
    PostBidAds.sendPostBidTracking("close", mediationAdType, pMap)
    val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId)
    // The grant event reuses the same map sent for "close", with adDisplayTime added.
    if (adUnit?.isInterstitialShownAsRewardedVideo() == true) {
        // display time in seconds, empty when the display start was never recorded
        pMap["adDisplayTime"] = if (adDisplayTime == 0L) "" else ((MediationUtil.getCurrentTimestampMs() - adDisplayTime) / 1000).toInt().toString()
        PostBidAds.sendPostBidTracking("grant", mediationAdType, pMap)
        AdmonMediation.instance.featureController.unifiedTracking.grantTracking(adUnit)
    }
    postBidAdsCallback.onAdHidden(adUnitId, networkPlacementId, requestId)
    loadedNetwork = ""
    loadedRevenue = 0.0
    loadedAdUnitDetails = null
    isAdShowCompleted = true
    sendingFreshRequest = true
    // Zeroing the stamp makes a later close without a new start report an empty display time.
    adDisplayTime = 0
    checkReloadRequired()
}
