/*
 * Wraps one network SDK behind create, which builds the network object and registers this model as
 * its callback before handing the model out. Requests go out by ad type (1 or 3) and are turned
 * into the network's placement id for the current game id. Answers come back by placement id and
 * are turned back into an ad type and a post-bid ad unit id. liveRequests marks which ad types
 * have a load in flight: a key is added when the network accepts a load, and removed on load, load
 * failure, termination or a lost bid. Termination and a lost bid both also destroy the network's
 * ad of that type.
 */
package `in`.mellavo.admon.adSources.postbid.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.adSources.postbid.adFormats.PbAdModel
import `in`.mellavo.admon.networks.BidmachineNet
import `in`.mellavo.admon.networks.InmobiNet
import `in`.mellavo.admon.networks.NetworkCallbackInterface
import `in`.mellavo.admon.networks.NetworkInterface
import `in`.mellavo.admon.util.MediationUtil

/**
 * One post-bid network ("bd" BidMachine, "im" InMobi) for a post-bid format. It sends the
 * format's requests to the network's placement for this game and hands the network's events,
 * keyed by placement, on to the format keyed by the post-bid ad unit id (1 → "pb_it_adUnit",
 * 3 → "pb_rv_adUnit").
 */
class PbNetworkModel private constructor(
    private val callbacks: PbAdModel.NetworkCallbacks,
    private val networkKey: String,
    private val network: NetworkInterface
) : NetworkCallbackInterface {
    // adType → id of the request sent and not answered yet
    private val liveRequests = mutableMapOf<Int, Int>()

    companion object {
        // Any key other than "bd" builds the InMobi network. initialize runs only after the model
        // exists, because the model itself is the network's callback.
        fun create(callbacks: PbAdModel.NetworkCallbacks, networkKey: String): PbNetworkModel {
            val network: NetworkInterface = if (networkKey == "bd") BidmachineNet() else InmobiNet()
            val model = PbNetworkModel(callbacks, networkKey, network)
            network.initialize(model)
            return model
        }
    }

    /**
     * The placement is looked up first by game id and then by ad type. A missing game or ad type
     * gives "".
     */
    private fun placementId(adType: Int): String {
        val placements = if (networkKey == "bd") PostBidConstants.PB_BIDMACHINE_PLACEMENT_ID else PostBidConstants.PB_INMOBI_PLACEMENT_ID
        return placements[AdmonMediation.instance.admonConfig.gid]?.get(adType) ?: ""
    }

    /**
     * Any placement other than the interstitial one maps to 3, including "". If neither placement
     * is configured, both are "" and every answer maps to 1.
     */
    private fun adTypeFor(placementId: String): Int = if (placementId == placementId(1)) 1 else 3

    private fun adUnitId(placementId: String): String =
        if (adTypeFor(placementId) == 1) PostBidConstants.PB_INTERSTITIAL_AD_UNIT_ID else PostBidConstants.PB_REWARDED_AD_UNIT_ID

    fun sendInterLoadRequest(floor: Double, requestId: Int): Boolean = sendLoadRequest(1, floor, requestId)

    fun sendRewardedLoadRequest(floor: Double, requestId: Int): Boolean = sendLoadRequest(3, floor, requestId)

    /**
     * The request id is recorded only when the network accepts the load. A later accepted load for
     * the same type overwrites the recorded id.
     */
    private fun sendLoadRequest(adType: Int, floor: Double, requestId: Int): Boolean {
        val placementId = placementId(adType)
        val sent = if (adType == 1) network.loadInterstitialAd(placementId, floor, requestId, this)
        else network.loadRewardedAd(placementId, floor, requestId, this)
        if (sent) liveRequests[adType] = requestId
        return sent
    }

    fun sendInterShowRequest(): Boolean = sendShowRequest(1)

    fun sendRewardedShowRequest(): Boolean = sendShowRequest(3)

    /**
     * The view request is tracked with the network's current request id before the show call, so
     * it is sent even when the show returns false.
     */
    private fun sendShowRequest(adType: Int): Boolean {
        val placementId = placementId(adType)
        callbacks.sendViewRequestTracking(network.requestId, adType, placementId)
        return if (adType == 1) network.showInterstitialAd(placementId) else network.showRewardedAd(placementId)
    }

    fun isAdLoaded(adType: Int): Boolean = network.isAdLoaded(adType)

    /**
     * This reflects only liveRequests and does not ask the network.
     */
    fun isRequestActive(adType: Int): Boolean = liveRequests.containsKey(adType)

    /**
     * Drops the unanswered request: its ad is destroyed, so a late answer never arrives.
     */
    fun terminateRequest(adType: Int, requestId: Int) {
        // The request id is only logged. Removal is keyed by ad type, so whatever request is
        // recorded for that type is dropped.
        println("mediation log: adsSdk: postBid: $adType: terminating request $requestId on $networkKey")
        liveRequests.remove(adType)
        network.destroy(adType)
    }

    /**
     * Tells the network its ad lost to winnerNetwork at bid (per impression), tracks it, and
     * destroys the ad. False when the network held no ad.
     */
    fun sendLossNotifAndDestroy(adType: Int, winnerNetwork: String, bid: Double, map: MutableMap<String, String>): Boolean {
        // With no active ad it returns at once: no loss notice, no tracking, and liveRequests
        // stays as it was.
        if (!network.isAdActive(adType)) return false
        network.sendLossNotif(adType, MediationUtil.getNetworkNameForKey(winnerNetwork), bid)
        map["requestId"] = network.requestId.toString()
        map["network"] = networkKey
        map["winner"] = winnerNetwork
        // The bid is per impression, so multiplying by 1000 gives a CPM, for example 0.0025
        // becomes "2.5".
        map["winner_cpm"] = MediationUtil.toNonScientificString(bid * 1000)
        // The caller's map is filled in place and sent with the event name "loss".
        PostBidAds.sendPostBidTracking("loss", adType, map)
        liveRequests.remove(adType)
        network.destroy(adType)
        return true
    }

    override fun onSdkInitialized(networkKey: String) {
        callbacks.onSdkInitialized(networkKey)
    }

    override fun onAdLoaded(networkPlacementId: String, revenue: Double, networkKey: String, creativeId: String?) {
        // The request is cleared before the callback runs, so the format already sees
        // isRequestActive false when it handles the load.
        liveRequests.remove(adTypeFor(networkPlacementId))
        callbacks.onAdLoaded(adUnitId(networkPlacementId), revenue, networkKey, networkPlacementId, creativeId)
    }

    override fun onAdLoadFailed(networkPlacementId: String, networkKey: String, error: String, requestId: Int) {
        // As with a load, the live request is cleared before the format is told of the failure.
        liveRequests.remove(adTypeFor(networkPlacementId))
        callbacks.onAdLoadFailed(adUnitId(networkPlacementId), networkKey, error)
    }

    /**
     * Display and later events leave liveRequests untouched, because the request already ended
     * when the ad loaded.
     */
    override fun onAdDisplayed(networkPlacementId: String, revenue: Double, networkName: String, requestId: Int) {
        callbacks.onAdDisplayed(adUnitId(networkPlacementId), revenue, networkName, networkPlacementId, requestId)
    }

    override fun onAdDisplayFailed(networkPlacementId: String, requestId: Int, error: String) {
        callbacks.onAdDisplayFailed(adUnitId(networkPlacementId), networkPlacementId, requestId)
    }

    override fun onAdClicked(networkPlacementId: String, requestId: Int) {
        callbacks.onAdClicked(adUnitId(networkPlacementId), networkPlacementId, requestId)
    }

    override fun onAdHidden(networkPlacementId: String, requestId: Int) {
        callbacks.onAdHidden(adUnitId(networkPlacementId), networkPlacementId, requestId)
    }

    override fun onUserRewarded(networkPlacementId: String, requestId: Int) {
        callbacks.onUserRewarded(adUnitId(networkPlacementId), networkPlacementId, requestId)
    }
}
