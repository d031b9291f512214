package `in`.mellavo.admon.networks

/**
 * Events of a post-bid network, keyed by the network placement id and the request id they answer.
 * Revenue is per impression (the network's CPM / 1000).
 */
interface NetworkCallbackInterface {
    fun onSdkInitialized(networkKey: String)
    fun onAdLoaded(networkPlacementId: String, revenue: Double, networkKey: String, creativeId: String?)
    fun onAdLoadFailed(networkPlacementId: String, networkKey: String, error: String, requestId: Int)
    fun onAdDisplayed(networkPlacementId: String, revenue: Double, networkName: String, requestId: Int)
    fun onAdDisplayFailed(networkPlacementId: String, requestId: Int, error: String)
    fun onAdClicked(networkPlacementId: String, requestId: Int)
    fun onAdHidden(networkPlacementId: String, requestId: Int)
    fun onUserRewarded(networkPlacementId: String, requestId: Int)
}
