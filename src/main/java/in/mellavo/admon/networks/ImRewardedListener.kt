/*
 * Adapts InMobi interstitial events, for an ad shown as rewarded, into calls on a
 * NetworkCallbackInterface tagged with the fixed network placement id and the request id held by
 * the InmobiNet. Nothing is forwarded until setCallbacks supplies a non-null target; until then
 * each event only logs and returns. The InmobiNet's rvLoadedRevenue is shared state: load and
 * display set it from the bid, while dismissal and display failure reset it to zero. A reward is
 * not sent when InMobi unlocks it but is held in a flag and delivered on dismissal, just before
 * the hidden callback.
 */
package `in`.mellavo.admon.networks

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import `in`.mellavo.admon.AdmonMediation

class ImRewardedListener (private val inmobiNet: InmobiNet, private val networkPlacementId: String): InterstitialAdEventListener() {

    /**
     * Stays null until setCallbacks is called; every event handler checks it first and drops the
     * event while it is null.
     */
    private var networkCallbacks: NetworkCallbackInterface? = null
    /**
     * Set by onRewardsUnlocked and cleared when the reward is sent on dismissal, so one unlock
     * leads to at most one onUserRewarded call.
     */
    private var shouldGrantReward = false

    override fun onAdClicked(ad: InMobiInterstitial, map: MutableMap<Any, Any>?) {
        try {
            if (networkCallbacks==null){
                println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdClicked, pbNetworkCallbacks is null, returning")
                return
            }

            // Log the ad as clicked
            println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdClicked.")

            // The request id is read from the InmobiNet at the moment of the click, not taken from
            // the ad object passed in.
            networkCallbacks?.onAdClicked(networkPlacementId, inmobiNet.instanceRequestId)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdDismissed(ad: InMobiInterstitial) {
        if (networkCallbacks==null){
            println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdHidden, pbNetworkCallbacks is null, returning")
            return
        }

        // Log the ad as hidden (dismissed)
        println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdHidden.")

        // Clearing the stored revenue on close means this ad's value is not reused; it is set
        // again only by the next load or display.
        inmobiNet.rvLoadedRevenue = 0.0
        // The reward is sent before onAdHidden, so a listener sees the reward first and the hidden
        // event second; if no unlock happened, only onAdHidden is sent.
        if(shouldGrantReward){
            shouldGrantReward = false
            networkCallbacks?.onUserRewarded(networkPlacementId, inmobiNet.instanceRequestId)
        }

        networkCallbacks?.onAdHidden(networkPlacementId, inmobiNet.instanceRequestId)
    }

    override fun onAdDisplayFailed(ad: InMobiInterstitial) {
        try {
            if (networkCallbacks==null){
                println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
                return
            }

            // Log the ad display failure
            println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdDisplayFailed.")

            inmobiNet.rvLoadedRevenue = 0.0
            // InMobi gives no reason for this failure, so a fixed reason string is passed.
            networkCallbacks?.onAdDisplayFailed(networkPlacementId, inmobiNet.instanceRequestId, "error_unspecified")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdDisplayed(ad: InMobiInterstitial, adinfo: AdMetaInfo) {
        try {
            if (networkCallbacks==null){
                println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdDisplayed, pbNetworkCallbacks is null, returning")
                return
            }

            // Log the ad as shown
            println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdDisplayed.")

            // Revenue is recomputed from the bid of the ad shown by dividing it by 1000, so a bid
            // of 2.5 gives 0.0025, and the result is stored on the InmobiNet before it is
            // reported.
            inmobiNet.rvLoadedRevenue = adinfo.bid / 1000
            networkCallbacks?.onAdDisplayed(networkPlacementId, inmobiNet.rvLoadedRevenue, "inmobi", inmobiNet.instanceRequestId)

        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdLoadFailed(
        inMobiInterstitial: InMobiInterstitial,
        inMobiAdRequestStatus: InMobiAdRequestStatus
    ) {
        try {
            if (networkCallbacks==null){
                println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdLoadFail, pbNetworkCallbacks is null, returning")
                return
            }

            println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdLoadFail. Error: ${inMobiAdRequestStatus.message}")

            // Log and record the ad load failure
            var inmobiFailError: String = inMobiAdRequestStatus.message ?: "request_failed"

            // adsmonPlacementId: String, networkName: String, reason: String, networkPosId: String
            networkCallbacks?.onAdLoadFailed(networkPlacementId, "im", inmobiFailError, inmobiNet.instanceRequestId)

        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdLoadSucceeded(
        inMobiInterstitial: InMobiInterstitial,
        adMetaInfo: AdMetaInfo
    ) {
        try {
            if (networkCallbacks==null){
                println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdLoaded, pbNetworkCallbacks is null, returning")
                return
            }

            // Log and record the ad loaded event
            println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdLoaded.")

            // Same bid division as on display, so a bid of 4.0 gives 0.004; the value stays on the
            // InmobiNet until display overwrites it or dismissal or display failure reset it to
            // zero.
            inmobiNet.rvLoadedRevenue = adMetaInfo.bid / 1000
            println("mediation log: adsSdk: postBid: Inmobi: rewarded: onAdLoaded Revenue: ${inmobiNet.rvLoadedRevenue}")
            // revenue return in dollar
            networkCallbacks?.onAdLoaded(networkPlacementId, inmobiNet.rvLoadedRevenue , "im", adMetaInfo.creativeID)

        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: MutableMap<Any, Any>?) {
        if (networkCallbacks==null) {
            println("mediation log: adsSdk: postBid: Inmobi: rewarded: onRewardsUnlocked, pbNetworkCallbacks is null, returning")
            return
        } else {
            println("mediation log: adsSdk: postBid: Inmobi: rewarded: onRewardsUnlocked.")
            // Only records the unlock, and the onUserRewarded call waits for onAdDismissed. An
            // unlock that arrives while callbacks are null is dropped and does not set the flag.
            shouldGrantReward = true
        }
    }

    /**
     * Passing null detaches the listener, after which all events are ignored.
     */
    fun setCallbacks(newPbNetworkCallbacks: NetworkCallbackInterface?) {
        networkCallbacks = newPbNetworkCallbacks
    }
}
