package `in`.mellavo.admon.networks

/**
 * One post-bid network. adType 1 is interstitial and 3 is rewarded. requestId is the id of the
 * request the network is answering now.
 */
interface NetworkInterface {
    val requestId: Int

    fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean
    fun loadBannerAd(networkPlacementId: String): Boolean
    fun loadInterstitialAd(
        networkPlacementId: String, priceFloor: Double, instanceRequestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean
    fun loadRewardedAd(
        networkPlacementId: String, priceFloor: Double, instanceRequestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean
    fun showBannerAd(networkPlacementId: String): Boolean
    fun showInterstitialAd(networkPlacementId: String): Boolean
    fun showRewardedAd(networkPlacementId: String): Boolean
    fun isAdActive(adType: Int): Boolean
    fun isAdLoaded(adType: Int): Boolean
    fun getRevenue(adType: Int): Double
    fun sendLossNotif(adType: Int, winnerNetwork: String, priceFloor: Double)
    fun destroy(adType: Int)
}
