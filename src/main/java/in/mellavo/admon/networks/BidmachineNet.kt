/*
 * Adapts the BidMachine SDK to the mediation layer's NetworkInterface for interstitial and
 * rewarded ads, while the banner methods just return false. initialize starts the SDK, and every
 * load or show first checks BidMachine.isInitialized(), so initialization must finish before loads
 * can succeed. A load applies consent, builds a request with a price floor and custom params, and
 * creates the ad with a new listener wired to the caller's callbacks. Ad, listener and request are
 * stored per format. The stored request later takes the win notice at show time or the loss notice
 * from sendLossNotif, and destroy clears that format's fields and resets the request id.
 */
package `in`.mellavo.admon.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.adSources.postbid.PostBidConstants

import io.bidmachine.BidMachine
import io.bidmachine.CustomParams
import io.bidmachine.InitializationCallback
import io.bidmachine.PriceFloorParams
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.rewarded.RewardedRequest

internal class BidmachineNet : NetworkInterface {
    /**
     * Non-null from the start of a load until destroy(1); isAdActive reports only this presence,
     * while isAdLoaded and the show path also ask the SDK whether the ad can show.
     */
    var interstitialAd: InterstitialAd? = null
    var rewardedAd: RewardedAd? = null
    /**
     * Kept so destroy can detach the caller's callbacks with setCallbacks(null) before the
     * reference is dropped; each load replaces it.
     */
    private var interstitialListener: BdInterstitialListener?=null
    private var rewardedListener: BdRewardedListener? = null

    /**
     * Requests are kept after load because the same object later receives notifyMediationWin on
     * show and notifyMediationLoss in sendLossNotif; once destroy nulls them, neither notice is
     * sent.
     */
    private var rewardedRequest: RewardedRequest?=null
    private var interstitialRequest: InterstitialRequest?=null

    /**
     * One field serves both formats: an interstitial load followed by a rewarded load leaves the
     * rewarded id here, and destroy of either format resets it to -1.
     */
    var instanceRequestId = -1    // this changes on every load.

    /**
     * getRevenue returns these for adType 1 and 3; this class only reads them and does not reset
     * them, not even in destroy.
     */
    var itLoadedRevenue = 0.0
    var rvLoadedRevenue = 0.0

    override val requestId: Int
        get() = instanceRequestId

    /**
     * Creates a new listener for each load, bound to this network and the placement, stores it for
     * destroy and then attaches the callbacks; the !! cannot fail because the field was assigned
     * just above.
     */
    private fun getInterstitialAdListener(
        placementId: String,
        networkCallbacks: NetworkCallbackInterface
    ): InterstitialListener {
        interstitialListener = BdInterstitialListener(this, placementId)
        interstitialListener?.setCallbacks(networkCallbacks)
        return interstitialListener!!
    }

    /**
     * Rewarded counterpart of getInterstitialAdListener, with the same create, store and attach
     * order.
     */
    private fun getRewardedAdListener(
        placementId: String,
        networkCallbacks: NetworkCallbackInterface
    ): RewardedListener {
        rewardedListener = BdRewardedListener(this, placementId)
        rewardedListener?.setCallbacks(networkCallbacks)
        return rewardedListener!!
    }

    /**
     * Reads the consent flag from the shared config on every init and load, so a change reaches
     * BidMachine with the next request; the flag goes to setConsentConfig with a null consent
     * string, and true and false each select one fixed US privacy string.
     */
    private fun updateConsentSettings() {
        val consent: Boolean = AdmonMediation.instance.admonConfig.userConsentStatus
        BidMachine.setConsentConfig(consent, null)
        BidMachine.setUSPrivacyString(if (consent) "1YN-" else "1YY-")
    }

    // adType 1 is interstitial, 3 is rewarded
    override fun destroy(adType: Int) {
        // Exceptions are logged and swallowed, so callers get no signal that teardown failed.
        try {
            if (adType == 1) {
                println("mediation log: adsSdk: postBid: Bidmachine: interstitial: Destroying Ad.")
                if (interstitialAd != null) interstitialAd?.destroy()
                // Callbacks are detached before the references are dropped, so the listener no
                // longer holds the caller's callbacks.
                interstitialListener?.setCallbacks(null)
                interstitialAd = null
                interstitialListener = null
                interstitialRequest = null
            } else if (adType == 3) {
                println("mediation log: adsSdk: postBid: Bidmachine: rewarded: Destroying Ad.")
                if (rewardedAd != null) rewardedAd?.destroy()
                rewardedListener?.setCallbacks(null)
                rewardedAd = null
                rewardedListener = null
                rewardedRequest = null
            }

            // Runs for any adType, including values other than 1 and 3 that clear nothing else.
            instanceRequestId = -1
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Any adType other than 1 or 3 yields 0.0.
     */
    override fun getRevenue(adType: Int): Double {
        if (adType == 1) {
            return itLoadedRevenue
        } else if (adType == 3) {
            return rvLoadedRevenue
        }
        return 0.0
    }

    override fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean {
        try {
            // If the SDK is already started, the callback fires synchronously with the "bd" tag
            // and initialize is not called a second time.
            if (BidMachine.isInitialized()) {
                networkCallbacks.onSdkInitialized("bd")
                return true
            }

            // With no Android context, false is returned and no callback fires.
            val context = AndroidData.context ?: return false

            // Consent is applied before the SDK starts.
            updateConsentSettings()

            println("mediation log: adsSdk: postBid: Bidmachine: initializing now.")
            // Initialization finishes asynchronously: true below means only that it was started,
            // and onSdkInitialized("bd") arrives later from onInitialized.
            BidMachine.initialize(context, PostBidConstants.ADMON_BIDMACHINE_SOURCE_ID,
                object : InitializationCallback {
                    override fun onInitialized() {
                        println("mediation log: adsSdk: postBid: Bidmachine: Initializing success")
                        networkCallbacks.onSdkInitialized("bd")
                    }
                })
            return true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    override fun isAdActive(adType: Int): Boolean {
        if (adType == 1) {
            return interstitialAd != null
        } else if (adType == 3) {
            return rewardedAd != null
        }
        return false
    }

    override fun isAdLoaded(adType: Int): Boolean {
        try {
            if (adType == 1) {
                // Loaded means the ad object exists, the SDK reports canShow and an auction result
                // is present; unlike the show path, expiry is not checked here.
                return interstitialAd != null && interstitialAd!!.canShow() && interstitialAd!!.getAuctionResult() != null
            } else if (adType == 3) {
                return rewardedAd != null && rewardedAd!!.canShow()
                        && rewardedAd!!.getAuctionResult() != null
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    /**
     * Both banner methods return false for this network.
     */
    override fun loadBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    override fun loadInterstitialAd(
        networkPlacementId: String, priceFloor: Double, instanceRequestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                println("mediation log: adsSdk: postBid: Bidmachine: interstitial: load: SDK not initialized, returning.")
                return false
            }

            val context = AndroidData.context ?: return false

            updateConsentSettings()

            println("mediation log: adsSdk: postBid: Bidmachine: Interstitial: load: sending load call.")


            // The floor is scaled by 1000 and raised by 0.01, so priceFloor 0.0025 is sent as
            // 2.51, just above the scaled value.
            val priceFloorParams = PriceFloorParams().addPriceFloor(priceFloor * 1000+0.01)

            val customParams = CustomParams()
            // Every request carries the same fixed mediation_mode param.
            customParams.addParam("mediation_mode", "pdb_psg")

            // Stored before the ad is created and loaded, so the new id is in place for anything
            // that reads it once load runs.
            this.instanceRequestId = instanceRequestId

            val requestBuilder = InterstitialRequest.Builder()
            requestBuilder.setPriceFloorParams(priceFloorParams)
            requestBuilder.setCustomParams(customParams)

            // The listener is set on the ad before load is called, so it is attached for every
            // load event.
            interstitialAd = InterstitialAd(context)
                .setListener(getInterstitialAdListener(networkPlacementId, networkCallbacks))
            interstitialRequest = requestBuilder.build()
            interstitialAd!!.load(interstitialRequest)
            return true
        } catch (e: java.lang.Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    override fun loadRewardedAd(
        networkPlacementId: String, priceFloor: Double, instanceRequestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                println("mediation log: adsSdk: postBid: Bidmachine: rewarded: load: SDK not initialized, returning")
                return false
            }

            val context = AndroidData.context ?: return false

            updateConsentSettings()

            println("mediation log: adsSdk: postBid: Bidmachine: rewarded: load: sending load call.")

            this.instanceRequestId = instanceRequestId

            // Same scaling as the interstitial floor: 0.004 is sent as 4.01.
            val priceFloorParams = PriceFloorParams().addPriceFloor(priceFloor * 1000+0.01)

            val customParams = CustomParams()
            customParams.addParam("mediation_mode", "pdb_psg")

            val requestBuilder = RewardedRequest.Builder()
            requestBuilder.setPriceFloorParams(priceFloorParams)
            requestBuilder.setCustomParams(customParams)

            // As in the interstitial path, the listener is attached before load, and ad and
            // request stay stored for show and for the win and loss notices.
            rewardedAd = RewardedAd(context)
                .setListener(getRewardedAdListener(networkPlacementId, networkCallbacks))
            rewardedRequest = requestBuilder.build()
            rewardedAd!!.load(rewardedRequest)
            return true
        } catch (e: java.lang.Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }

        return false
    }

    /**
     * Sends the loss to the stored request of the given format with priceFloor scaled by 1000 but
     * without the 0.01 added at load, so 0.0025 becomes 2.5; if destroy already cleared the
     * request, nothing is sent.
     */
    override fun sendLossNotif(adType: Int, winnerNetwork: String, priceFloor: Double) {
        try {
            println("mediation log: adsSdk: postBid: Bidmachine: sending loss notification for adType: $adType winnerNetwork: $winnerNetwork")
            if(adType == 1) {
                if(interstitialRequest != null) interstitialRequest!!.notifyMediationLoss(winnerNetwork, priceFloor*1000)
            } else if(adType == 3) {
                if(rewardedRequest != null) rewardedRequest!!.notifyMediationLoss(winnerNetwork, priceFloor*1000)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun showBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    override fun showInterstitialAd(networkPlacementId: String): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                println("mediation log: adsSdk: postBid: Bidmachine: interstitial: show: SDK not initialized, returning")
                return false
            }

            if (interstitialAd == null) {
                println("mediation log: adsSdk: postBid: Bidmachine: interstitial: show: interstitialAdInstance is null, returning")
                return false
            }

            println("mediation log: adsSdk: postBid: Bidmachine: interstitial: show: sending show call.")

            // The win notice goes out before the readiness check below, so it is sent even when
            // those checks fail and false is returned.
            if(interstitialRequest != null) interstitialRequest!!.notifyMediationWin()

            // Unlike isAdLoaded, this also rejects an expired ad; the null check repeats the one
            // above.
            if (interstitialAd != null && interstitialAd!!.canShow()
                && interstitialAd!!.getAuctionResult() != null && !interstitialAd!!.isExpired()
            ) {
                interstitialAd!!.show()
                return true
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    /**
     * Follows the same steps as showInterstitialAd: SDK check, null check, win notice, then the
     * canShow, auction result and expiry checks before show.
     */
    override fun showRewardedAd(networkPlacementId: String): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                println("mediation log: adsSdk: postBid: Bidmachine: rewarded: show: SDK not initialized, returning")
                return false
            }

            if (rewardedAd == null) {
                println("mediation log: adsSdk: postBid: Bidmachine: rewarded: show: rewardedAd is null, returning")
                return false
            }

            println("mediation log: adsSdk: postBid: Bidmachine: rewarded: show: sending show call.")

            if(rewardedRequest != null) rewardedRequest!!.notifyMediationWin()

            if (rewardedAd != null && rewardedAd!!.canShow()
                && rewardedAd!!.getAuctionResult() != null && !rewardedAd!!.isExpired()
            ) {
                rewardedAd!!.show()
                return true
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    /**
     * Lets callers check SDK state without an instance; it reads the global SDK flag, so
     * initialization from any instance counts.
     */
    companion object {
        fun isInitialized(): Boolean {
            return BidMachine.isInitialized()
        }
    }
}
