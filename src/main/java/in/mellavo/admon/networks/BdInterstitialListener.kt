/*
 * Relays one BidMachine interstitial's events to whichever NetworkCallbackInterface was set last.
 * The loaded revenue is kept on the shared BidmachineNet, so the impression reports the same value
 * the load did. That value is zeroed when showing fails or the ad closes, so it does not carry
 * over to the next ad.
 */
package `in`.mellavo.admon.networks

import io.bidmachine.BMError
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener

/**
 * Forwards BidMachine interstitial events to the post-bid callbacks, tagged with the placement id and
 * the adapter's current request id. Revenue is the auction price (CPM) / 1000. Events are dropped
 * while no callbacks are set.
 */
internal class BdInterstitialListener(
    private val bidmachineNet: BidmachineNet,
    private val networkPlacementId: String
) : InterstitialListener {

    private var networkCallbacks: NetworkCallbackInterface? = null

    fun setCallbacks(networkCallbacks: NetworkCallbackInterface?) {
        this.networkCallbacks = networkCallbacks
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        // A missing auction result counts as zero; a price of 2.5 CPM gives 0.0025.
        bidmachineNet.itLoadedRevenue = (ad.auctionResult?.price ?: 0.0) / 1000
        networkCallbacks?.onAdLoaded(networkPlacementId, bidmachineNet.itLoadedRevenue, "bd", null)
    }

    override fun onAdLoadFailed(ad: InterstitialAd, error: BMError) {
        networkCallbacks?.onAdLoadFailed(networkPlacementId, "bd", error.message ?: "request_failed", bidmachineNet.instanceRequestId)
    }

    override fun onAdImpression(ad: InterstitialAd) {
        // Reports the revenue stored at load, with the source tag bidmachine rather than bd.
        networkCallbacks?.onAdDisplayed(networkPlacementId, bidmachineNet.itLoadedRevenue, "bidmachine", bidmachineNet.instanceRequestId)
    }

    override fun onAdShowFailed(ad: InterstitialAd, error: BMError) {
        bidmachineNet.itLoadedRevenue = 0.0
        networkCallbacks?.onAdDisplayFailed(networkPlacementId, bidmachineNet.instanceRequestId, error.message ?: "error_unspecified")
    }

    override fun onAdClicked(ad: InterstitialAd) {
        networkCallbacks?.onAdClicked(networkPlacementId, bidmachineNet.instanceRequestId)
    }

    override fun onAdClosed(ad: InterstitialAd, finished: Boolean) {
        bidmachineNet.itLoadedRevenue = 0.0
        networkCallbacks?.onAdHidden(networkPlacementId, bidmachineNet.instanceRequestId)
    }
}
