/*
 * Wraps at most one MaxInterstitialAd for a single ad unit name and does all SDK work on the UI
 * thread of the Activity held in AndroidData.context. Each load first destroys any previous ad,
 * then builds a fresh one and attaches the shared ad and revenue listeners. The load and show
 * methods return as soon as their block is queued, and the outcome reaches the controller through
 * the ad listener. The controller calls destroyInterstitialAd when an ad closes or fails.
 */
package `in`.mellavo.admon.adSources.max.interstitial

import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.ads.MaxInterstitialAd
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.max.MaxFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit

class MaxInterstitialModel(
        private val interstitialController: MaxInterstitialController,
        maxAds: MaxAds,
        private val adUnitName: String
) {
    private var interstitialAd: MaxInterstitialAd? = null
    /**
     * Created once from the controller and reattached to every new ad this model builds. The
     * revenue listener below works the same way with MaxAds.
     */
    private var interstitialAdListener: MaxAdListener? = MaxFunctionality.getInterstitialAdListener(interstitialController)
    private var revenueListener: MaxAdRevenueListener? = MaxFunctionality.getRevenueListener(maxAds)

    /**
     * Cleanup is posted to the UI thread. With no Activity nothing is posted and the old ad stays
     * referenced.
     */
    fun destroyInterstitialAd() {
        println("mediation log: adsSdk: multiMediation: max: interstitial: destroyInterstitialAd")
        try {
            val activity = AndroidData.context
            if (activity != null) {
                activity.runOnUiThread {
                    // Listeners are detached before destroy so events from the discarded ad no
                    // longer reach them.
                    if (interstitialAd != null) {
                        interstitialAd?.setListener(null)
                        interstitialAd?.setRevenueListener(null)
                        interstitialAd?.destroy()
                    }
                    interstitialAd = null
                }
            }
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: max: interstitial: Error during destroy, forcing cleanup: ${e.message}")
            try {
                if (interstitialAd != null) {
                    interstitialAd?.setListener(null)
                    interstitialAd?.setRevenueListener(null)
                    interstitialAd?.destroy()
                }
                interstitialAd = null
            } catch (ex: Exception) {
                println("mediation log: adsSdk: multiMediation: max: interstitial: Critical cleanup error: ${ex.message}")
                interstitialAd = null
            }
        }
    }

    /**
     * False when no ad exists, for example after destroy or before the posted load block has run.
     */
    fun isInterstitialLoaded(): Boolean = interstitialAd?.isReady ?: false

    fun loadInterstitialAd(adUnit: AdUnit): Boolean {
        return try {
            // runOnUiThread runs inline on the UI thread and otherwise queues blocks in order, so
            // this destroy block runs before the creation block below.
            destroyInterstitialAd()
            // A null context throws here, and the method returns false.
            val activity = AndroidData.context!!
            activity.runOnUiThread {
                try {
                    interstitialAd = MaxInterstitialAd(adUnit.adUnitId)
                    interstitialAd?.setListener(interstitialAdListener)
                    // This is a plain string comparison. "0.0" skips the floor, while "0" or "1.5"
                    // are passed to the SDK as an extra parameter.
                    if (adUnit.cpmFloor != "0.0") {
                        println("mediation log: adsSdk: multiMediation: max: loadInterstitialAd: assigningFloorValue: ${adUnit.cpmFloor}")
                        interstitialAd?.setExtraParameter("jC7Fp", adUnit.cpmFloor)
                    }
                    interstitialAd?.setRevenueListener(revenueListener)
                    interstitialAd?.loadAd()
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }
            // True only means the block was queued. Exceptions inside the block are logged and do
            // not change this result.
            true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            false
        }
    }

    fun showInterstitialAd(): Boolean {
        println("mediation log: adsSdk: multiMediation: max: interstitial: gotShowCall to interstitial: $adUnitName")
        // No show is posted without a ready ad. A missing Activity also returns false.
        if (interstitialAd == null || !interstitialAd!!.isReady) return false
        return try {
            val activity = AndroidData.context ?: return false
            activity.runOnUiThread {
                try {
                    println("mediation log: adsSdk: multiMediation: max: interstitial: showing interstitial ad")
                    // The ad unit name is passed as the placement argument.
                    interstitialAd?.showAd(adUnitName, activity)
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }
            true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            false
        }
    }
}
