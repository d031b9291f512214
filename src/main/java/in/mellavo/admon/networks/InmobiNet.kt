/*
 * Drives InMobi interstitial and rewarded ads for the post-bid layer. initialize starts the SDK,
 * and loadAd builds a fresh ad and listener wired to the caller's callbacks. The show and status
 * checks read whichever ad is stored, and destroy detaches and clears one type. The two ad types
 * keep separate ad, listener and revenue slots but share one request id, which each load
 * overwrites and destroy resets to -1. Loads need an initialized SDK and an Android context, and
 * exceptions in initialize, load and show are logged and turned into a false return.
 */
package `in`.mellavo.admon.networks

import com.inmobi.ads.InMobiInterstitial
import com.inmobi.sdk.InMobiSdk
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.util.MediationUtil
import org.json.JSONObject

/**
 * Adapter for InMobi post-bid interstitial and rewarded ads, as BidmachineNet is for BidMachine:
 * one ad and listener per type, replaced by each load. adType 1 is interstitial and 3 is rewarded.
 * The request floor goes to InMobi as the "floor" extra in CPM.
 */
class InmobiNet : NetworkInterface {
    private var interstitialAd: InMobiInterstitial? = null
    private var rewardedAd: InMobiInterstitial? = null
    private var interstitialListener: ImInterstitialListener? = null
    private var rewardedListener: ImRewardedListener? = null

    /**
     * Shared by both ad types and exposed as requestId; -1 means no load is current.
     */
    var instanceRequestId = -1    // this changes on every load.

    /**
     * Per-impression revenue of the current ad of each type; destroy resets the matching one to 0.
     */
    var itLoadedRevenue = 0.0
    var rvLoadedRevenue = 0.0

    override val requestId: Int
        get() = instanceRequestId

    override fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean {
        try {
            // When the SDK is already up, it reports initialized at once and skips init.
            if (InMobiSdk.isSDKInitialized()) {
                networkCallbacks.onSdkInitialized("im")
                return true
            }
            val context = AndroidData.context ?: return false
            val consent = JSONObject().put("partner_gdpr_consent_available", AdmonMediation.instance.admonConfig.userConsentStatus)
            println("mediation log: adsSdk: postBid: Inmobi: initializing now.")
            // Returns true as soon as init is started; onSdkInitialized fires later only on
            // success, and a failure is only logged.
            InMobiSdk.init(context, PostBidConstants.ADMON_INMOBI_ACCOUNT_ID, consent) { error ->
                if (error == null) {
                    println("mediation log: adsSdk: postBid: Inmobi: Initializing success")
                    networkCallbacks.onSdkInitialized("im")
                } else {
                    println("mediation log: adsSdk: postBid: Inmobi: Initializing failed: ${error.message}")
                }
            }
            return true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    private fun loadAd(adType: Int, networkPlacementId: String, priceFloor: Double, instanceRequestId: Int,
                       networkCallbacks: NetworkCallbackInterface): Boolean {
        try {
            if (!InMobiSdk.isSDKInitialized()) {
                println("mediation log: adsSdk: postBid: Inmobi: $adType: load: SDK not initialized, returning.")
                return false
            }
            val context = AndroidData.context ?: return false
            // Every load replaces the shared id, whichever ad type it is for.
            this.instanceRequestId = instanceRequestId
            // Any adType other than 1 takes the rewarded branch. A placement id that is not a
            // number makes toLong throw, and the catch turns that into false.
            val ad = if (adType == 1) {
                // A new listener is made for each load, so the previous one of this type is no
                // longer referenced here. Its callbacks are attached before the ad object is
                // constructed.
                val listener = ImInterstitialListener(this, networkPlacementId).also { it.setCallbacks(networkCallbacks) }
                interstitialListener = listener
                InMobiInterstitial(context, networkPlacementId.toLong(), listener).also { interstitialAd = it }
            } else {
                val listener = ImRewardedListener(this, networkPlacementId).also { it.setCallbacks(networkCallbacks) }
                rewardedListener = listener
                InMobiInterstitial(context, networkPlacementId.toLong(), listener).also { rewardedAd = it }
            }
            // The floor arrives per impression and is scaled to CPM, so 0.0025 becomes 2.5.
            ad.setExtras(mapOf("floor" to MediationUtil.toNonScientificString(priceFloor * 1000)))
            println("mediation log: adsSdk: postBid: Inmobi: $adType: load: sending load call.")
            ad.load()
            return true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    override fun loadBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    override fun loadInterstitialAd(
        networkPlacementId: String, priceFloor: Double, instanceRequestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean = loadAd(1, networkPlacementId, priceFloor, instanceRequestId, networkCallbacks)

    override fun loadRewardedAd(
        networkPlacementId: String, priceFloor: Double, instanceRequestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean = loadAd(3, networkPlacementId, priceFloor, instanceRequestId, networkCallbacks)

    override fun showBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    private fun showAd(ad: InMobiInterstitial?): Boolean {
        try {
            if (ad == null || !ad.isReady()) {
                println("mediation log: adsSdk: postBid: Inmobi: show: no ready ad, returning")
                return false
            }
            ad.show()
            return true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    override fun showInterstitialAd(networkPlacementId: String): Boolean = showAd(interstitialAd)

    override fun showRewardedAd(networkPlacementId: String): Boolean = showAd(rewardedAd)

    override fun isAdActive(adType: Int): Boolean {
        // Active means only that an ad object exists for the type, from a load until destroy, even
        // if it has not finished loading; isAdLoaded asks whether it is ready.
        return if (adType == 1) interstitialAd != null else if (adType == 3) rewardedAd != null else false
    }

    override fun isAdLoaded(adType: Int): Boolean {
        return if (adType == 1) interstitialAd?.isReady() == true else if (adType == 3) rewardedAd?.isReady() == true else false
    }

    override fun getRevenue(adType: Int): Double {
        return if (adType == 1) itLoadedRevenue else if (adType == 3) rvLoadedRevenue else 0.0
    }

    /**
     * InMobi takes no loss notice; the lost ad is only dropped by the destroy that follows.
     */
    override fun sendLossNotif(adType: Int, winnerNetwork: String, priceFloor: Double) {
        // priceFloor is logged as CPM, multiplied by 1000 as at load.
        println("mediation log: adsSdk: postBid: Inmobi: lost adType: $adType to winnerNetwork: $winnerNetwork at ${priceFloor * 1000}")
    }

    override fun destroy(adType: Int) {
        if (adType == 1) {
            // Callbacks are detached from the old listener before it is dropped, then the ad and
            // its revenue are cleared.
            interstitialListener?.setCallbacks(null)
            interstitialListener = null
            interstitialAd = null
            itLoadedRevenue = 0.0
        } else if (adType == 3) {
            rewardedListener?.setCallbacks(null)
            rewardedListener = null
            rewardedAd = null
            rvLoadedRevenue = 0.0
        }
        // Reset for any adType, so requestId reads -1 until the next load of either type.
        instanceRequestId = -1
    }
}
