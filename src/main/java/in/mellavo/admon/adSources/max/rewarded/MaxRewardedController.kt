/*
 * Routes rewarded-ad requests and events between MaxAds and one MaxRewardedModel per ad unit name.
 * A model is created on the first load for a name and kept for later loads and shows. A close, a
 * display failure or a load failure destroys the model's ad before the event goes on to MaxAds. A
 * reward is forwarded without touching the ad.
 */
package `in`.mellavo.admon.adSources.max.rewarded

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.model.adUnitModel.AdUnit

class MaxRewardedController(private val maxAds: MaxAds) {
    /**
     * Lookups use AdUnit.name, so load and show reach the same model only when both pass units
     * with the same name.
     */
    private val rewardedAds: MutableMap<String, MaxRewardedModel> = mutableMapOf()

    /**
     * Any exception is logged, so the callers still notify MaxAds afterwards.
     */
    private fun destroyRewardedAd(adUnitName: String) {
        try {
            rewardedAds[adUnitName]?.destroyRewardedAd()
            println("mediation log: adsSdk: multiMediation: max: rewardedController: destroyed rewarded ad: $adUnitName")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * The result is the model's: true when its load block was posted, false if that or the lookup
     * here throws.
     */
    fun loadRewardedAd(adUnit: AdUnit): Boolean {
        return try {
            println("mediation log: adsSdk: multiMediation: max: rewarded: sending load call: ${adUnit.name}")
            var rewardedModel = rewardedAds[adUnit.name]
            if (rewardedModel == null) {
                rewardedModel = MaxRewardedModel(this, maxAds, adUnit.name)
            }
            // Storing on every call keeps a newly created model and is harmless for an existing
            // one.
            rewardedAds[adUnit.name] = rewardedModel
            rewardedModel.loadRewardedAd(adUnit)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            false
        }
    }

    fun onAdClicked(adUnitName: String) { maxAds.onAdClicked(adUnitName) }
    fun onAdClosed(adUnitName: String) {
        // With the ad destroyed first, a ready check after the close finds no ad until the next
        // load completes.
        destroyRewardedAd(adUnitName)
        maxAds.onAdClosed(adUnitName)
    }
    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        destroyRewardedAd(adUnitName)
        maxAds.onAdDisplayFailed(adUnitName, errorString)
    }
    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        destroyRewardedAd(adUnitName)
        maxAds.onAdFailedToLoad(adUnitName, errorString)
    }
    fun onAdImpression(adUnitName: String, adData: AdData, revenue: Double) { maxAds.onAdImpression(adUnitName, adData, revenue) }
    fun onAdLoaded(adUnitName: String, adData: AdData, revenue: Double) {
        println("mediation log: adsSdk: multiMediation: maxRewardedController: rewarded: onAdLoaded")
        maxAds.onAdLoaded(adUnitName, adData, revenue)
    }
    /**
     * Unlike close and failure events, this does not destroy the ad.
     */
    fun onUserEarnedReward(adUnitName: String) { maxAds.onUserEarnedReward(adUnitName) }

    /**
     * False when no model exists for the name or its ad is not ready. True only means the show was
     * posted to the UI thread.
     */
    fun showAd(adUnit: AdUnit): Boolean {
        return try {
            println("mediation log: adsSdk: multiMediation: max: rewarded: showAd: ${adUnit.name}")
            val rewardedModel = rewardedAds[adUnit.name] ?: return false
            if (rewardedModel.isRewardedAdLoaded()) {
                println("mediation log: adsSdk: multiMediation: admob: rewardedController: sending show call to rewardedModel")
                val status = rewardedModel.showRewardedAd()
                println("mediation log: adsSdk: multiMediation: admob: rewardedController: showAd: $status, ${adUnit.name}")
                status
            } else {
                false
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            false
        }
    }
}
