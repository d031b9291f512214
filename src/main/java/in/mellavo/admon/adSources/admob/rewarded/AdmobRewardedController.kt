/*
 * Keeps one AdmobRewardedModel per ad unit name, sends load and show requests for rewarded ads to
 * it, and passes every ad event the model reports on to the AdmobAds instance given at
 * construction. loadRewardedAd must create a unit's model before showAd can find it, so showAd
 * returns false for a unit that was never loaded. Exceptions in either call are logged through the
 * mediation config and returned as false instead of propagating.
 */
package `in`.mellavo.admon.adSources.admob.rewarded

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.model.adUnitModel.AdUnit

class AdmobRewardedController(private val admobAds: AdmobAds) {
    /**
     * Keyed by AdUnit.name, and a model is reused across loads of the same name, so loading one
     * unit again never creates a second model.
     */
    private val rewardedAds: MutableMap<String, AdmobRewardedModel> = mutableMapOf()

    fun loadRewardedAd(adUnit: AdUnit): Boolean {
        println("mediation log: adsSdk: multiMediation: admob: rewarded: sending load call: ${adUnit.name}")

        return try {
            var admobRewardedModel = rewardedAds[adUnit.name]

            if (admobRewardedModel == null) {
                admobRewardedModel = AdmobRewardedModel(this, adUnit.name)
            }

            rewardedAds[adUnit.name] = admobRewardedModel
            // The result only says whether the load was dispatched. The real outcome arrives later
            // through onAdLoaded or onAdFailedToLoad.
            admobRewardedModel.loadRewardedAd(adUnit)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            false
        }
    }

    fun onAdClicked(adUnitName: String) {
        admobAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        admobAds.onAdClosed(adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        admobAds.onAdDisplayFailed(adUnitName, errorString)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        admobAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        admobAds.onAdImpression(adUnitName, adData)
    }

    fun onAdLoaded(adUnitName: String, adData: AdData) {
        println("mediation log: adsSdk: multiMediation: admobRewardedController: rewarded: onAdLoaded")
        admobAds.onAdLoaded(adUnitName, adData)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        admobAds.onAdOpened(adUnitName, adData)
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        admobAds.onRevenuePaid(adUnitName, revenue, adData)
    }

    fun onUserEarnedReward(adUnitName: String, amount: Int, rewardType: String) {
        // The reward amount is widened to Double for AdmobAds, so 10 becomes 10.0.
        admobAds.onUserEarnedReward(adUnitName, amount.toDouble(), rewardType)
    }

    fun showAd(adUnit: AdUnit): Boolean {
        println("mediation log: adsSdk: multiMediation: admob: rewardedController: showAd: ${adUnit.name}")

        return try {
            rewardedAds[adUnit.name]?.let { admobRewardedModel ->
                if (admobRewardedModel.isRewardedAdLoaded) {
                    println("mediation log: adsSdk: multiMediation: admob: rewardedController: sending show call to rewardedModel")
                    admobRewardedModel.showRewardedAd().also { result ->
                        println("mediation log: adsSdk: multiMediation: admob: rewardedController: showAd: $result, ${adUnit.name}")
                    }
                } else false
            } ?: false
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            false
        }
    }
}
