/*
 * Holds at most one MaxRewardedAd for a single ad unit name and runs every SDK call on the UI
 * thread of the Activity in AndroidData.context. Loading destroys any previous ad, then obtains
 * one for the unit's id and attaches the reward and revenue listeners created with this model.
 * Load and show report success once their block is queued, and results arrive later through the
 * listener. The controller destroys the ad after a close or failure.
 */
package `in`.mellavo.admon.adSources.max.rewarded

import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.max.MaxFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit

class MaxRewardedModel(
        private val rewardedController: MaxRewardedController,
        maxAds: MaxAds,
        private val adUnitName: String
) {
    private var rewardedAd: MaxRewardedAd? = null
    /**
     * Created once from the controller and set on each ad this model obtains.
     */
    private var rewardedCallback: MaxRewardedAdListener? = MaxFunctionality.getRewardedAdListener(rewardedController)
    private var revenueListener: MaxAdRevenueListener? = MaxFunctionality.getRevenueListener(maxAds)

    /**
     * Runs on the UI thread. Without an Activity nothing is posted and the current ad is left as
     * is.
     */
    fun destroyRewardedAd() {
        println("mediation log: adsSdk: multiMediation: max: rewarded: destroyRewardedAd")
        try {
            val activity = AndroidData.context
            if (activity != null) {
                activity.runOnUiThread {
                    // Listeners are removed first so the destroyed ad no longer delivers events to
                    // them.
                    if (rewardedAd != null) {
                        rewardedAd?.setListener(null)
                        rewardedAd?.setRevenueListener(null)
                        rewardedAd?.destroy()
                    }
                    rewardedAd = null
                }
            }
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: max: rewarded: Error during destroy, forcing cleanup: ${e.message}")
            try {
                if (rewardedAd != null) {
                    rewardedAd?.setListener(null)
                    rewardedAd?.setRevenueListener(null)
                    rewardedAd?.destroy()
                }
                rewardedAd = null
            } catch (ex: Exception) {
                println("mediation log: adsSdk: multiMediation: max: rewarded: Critical cleanup error: ${ex.message}")
                rewardedAd = null
            }
        }
    }

    /**
     * False with no ad, which includes the gap between a load call and its posted block running.
     */
    fun isRewardedAdLoaded(): Boolean = rewardedAd?.isReady ?: false

    fun loadRewardedAd(adUnit: AdUnit): Boolean {
        return try {
            // Both blocks are queued in call order, or run inline on the UI thread, so the old ad
            // is gone before the new one is set.
            destroyRewardedAd()
            // A null context throws and makes the method return false.
            val activity = AndroidData.context!!
            activity.runOnUiThread {
                try {
                    // The ad comes from the SDK's getInstance factory for this ad unit id.
                    rewardedAd = MaxRewardedAd.getInstance(adUnit.adUnitId)
                    rewardedAd?.setListener(rewardedCallback)
                    // String comparison: only exactly "0.0" skips the floor parameter. "0" would
                    // still be sent.
                    if (adUnit.cpmFloor != "0.0") {
                        println("mediation log: adsSdk: multiMediation: max: loadRewardedAd: assigningFloorValue: ${adUnit.cpmFloor}")
                        rewardedAd?.setExtraParameter("jC7Fp", adUnit.cpmFloor)
                    }
                    rewardedAd?.setRevenueListener(revenueListener)
                    rewardedAd?.loadAd()
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }
            // Means queued, not loaded. Errors inside the block are only logged.
            true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            false
        }
    }

    fun showRewardedAd(): Boolean {
        println("mediation log: adsSdk: multiMediation: max: rewarded: gotShowCall to rewarded: $adUnitName")
        // Returns false without posting when there is no ad or it is not ready.
        if (rewardedAd == null || rewardedAd == null || !rewardedAd!!.isReady) return false
        return try {
            // A missing Activity returns false before anything is posted.
            val activity = AndroidData.context ?: return false
            activity.runOnUiThread {
                try {
                    println("mediation log: adsSdk: multiMediation: max: rewarded: showing rewarded ad")
                    // Passes the ad unit name as the placement.
                    rewardedAd?.showAd(adUnitName, activity)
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
