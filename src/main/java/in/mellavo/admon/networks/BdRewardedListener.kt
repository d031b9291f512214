/*
 * Turns one BidMachine rewarded ad's events into the network callback events, reading and writing
 * the rewarded revenue held on the BidmachineNet adapter. A load sets that revenue and an
 * impression reports it. A failed show or a close clears it, so the adapter's value reflects only
 * an ad that is loaded and not yet finished.
 */
package `in`.mellavo.admon.networks

import io.bidmachine.BMError
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener

/**
 * Forwards BidMachine rewarded events to the post-bid callbacks, tagged with the placement id and
 * the adapter's current request id. Revenue is the auction price (CPM) / 1000. Events are dropped
 * while no callbacks are set.
 */
internal class BdRewardedListener(
    private val bidmachineNet: BidmachineNet,
    private val networkPlacementId: String
) : RewardedListener {

    /**
     * Null until setCallbacks is called; setting null again detaches this listener, so later SDK
     * events go nowhere.
     */
    private var networkCallbacks: NetworkCallbackInterface? = null

    fun setCallbacks(networkCallbacks: NetworkCallbackInterface?) {
        this.networkCallbacks = networkCallbacks
    }

    override fun onAdLoaded(ad: RewardedAd) {
        // A missing auction result counts as price 0; a price of 2.5 CPM gives 0.0025 per
        // impression.
        bidmachineNet.rvLoadedRevenue = (ad.auctionResult?.price ?: 0.0) / 1000
        networkCallbacks?.onAdLoaded(networkPlacementId, bidmachineNet.rvLoadedRevenue, "bd", null)
    }

    override fun onAdLoadFailed(ad: RewardedAd, error: BMError) {
        networkCallbacks?.onAdLoadFailed(networkPlacementId, "bd", error.message ?: "request_failed", bidmachineNet.instanceRequestId)
    }

    override fun onAdImpression(ad: RewardedAd) {
        // Reports the revenue stored at load time rather than reading the ad again.
        networkCallbacks?.onAdDisplayed(networkPlacementId, bidmachineNet.rvLoadedRevenue, "bidmachine", bidmachineNet.instanceRequestId)
    }

    override fun onAdShowFailed(ad: RewardedAd, error: BMError) {
        bidmachineNet.rvLoadedRevenue = 0.0
        networkCallbacks?.onAdDisplayFailed(networkPlacementId, bidmachineNet.instanceRequestId, error.message ?: "error_unspecified")
    }

    override fun onAdClicked(ad: RewardedAd) {
        networkCallbacks?.onAdClicked(networkPlacementId, bidmachineNet.instanceRequestId)
    }

    override fun onAdRewarded(ad: RewardedAd) {
        networkCallbacks?.onUserRewarded(networkPlacementId, bidmachineNet.instanceRequestId)
    }

    override fun onAdClosed(ad: RewardedAd, finished: Boolean) {
        bidmachineNet.rvLoadedRevenue = 0.0
        networkCallbacks?.onAdHidden(networkPlacementId, bidmachineNet.instanceRequestId)
    }
}
