/*
 * Routes MAX banner loads, shows and hides by ad unit name to one MaxBannerModel per name. It
 * forwards every banner event from those models to MaxAds. When a banner finishes loading, it
 * consults the decision maker to decide whether to show it at once. Load and show must use the
 * same AdUnit name, because showAd only finds models that an earlier loadBannerAd stored.
 */
package `in`.mellavo.admon.adSources.max.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import java.util.LinkedHashMap

class MaxBannerController(
    private val maxAds: MaxAds,
    private val decisionMaker: MultiMediationDecisionMaker
) {
    /**
     * Keyed by ad unit name. A model is created on the first load for a name and reused for every
     * later load, so its view and listeners persist.
     */
    private val bannerAds: MutableMap<String, MaxBannerModel> = LinkedHashMap()

    /**
     * Returns false when no model has been loaded for this name or hiding throws; true means only
     * that the hide was queued.
     */
    fun hideBannerAd(adUnitName: String): Boolean {
        try {
            val maxBannerModel = bannerAds[adUnitName] ?: return false
            maxBannerModel.hideBannerAd()
            return true

        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    /**
     * Returns the model's own result, which is true once the load is queued on the UI thread, or
     * false if anything throws.
     */
    fun loadBannerAd(adUnit: AdUnit): Boolean {
        println(
            "mediation log: adsSdk: multiMediation: max: banner: sending load call: ${adUnit.name}"
        )
        try {
            var maxBannerModel = bannerAds[adUnit.name]
            if (maxBannerModel == null) {
                maxBannerModel = MaxBannerModel(this, maxAds, adUnit.name)
            }
            bannerAds[adUnit.name] = maxBannerModel

            return maxBannerModel.loadBannerAd(adUnit)

        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    fun onAdClicked(adUnitName: String) {
        maxAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        maxAds.onAdClosed(adUnitName)

    }

    fun onAdDisplayFailed(adUnitName: String, error: String) {
        maxAds.onAdDisplayFailed(adUnitName, error)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        maxAds.onAdFailedToLoad(adUnitName, errorString)

    }

    fun onAdImpression(adUnitName: String, adData: AdData, revenue: Double) {
        maxAds.onAdImpression(adUnitName, adData, revenue)
    }

    /**
     * A freshly loaded banner stays hidden unless auto-refresh is on and this unit is the one the
     * banner controller has in view; in that case it is shown immediately.
     */
    fun onAdLoaded(adUnitName: String, adData: AdData, revenue: Double) {
        maxAds.onAdLoaded(adUnitName, adData, revenue)
        if (decisionMaker.bannerAdModel.shouldAutoRefreshBanners()) {
            if (decisionMaker.bannerController.adUnitNameInView == adUnitName) {
                // An unknown name ends the callback quietly without showing anything.
                val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
                showAd(adUnit)
            }
        }
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        maxAds.onAdOpened(adUnitName)
    }

    /**
     * Returns true only when a model exists for the name, it reports loaded, and its showBannerAd
     * call returns true; every other path, including exceptions, yields false.
     */
    fun showAd(adUnit: AdUnit): Boolean {
        try {
            println("mediation log: adsSdk: multiMediation: max: banner: showAd: ${adUnit.name}")
            val adUnitName = adUnit.name
            val maxBannerModel = bannerAds[adUnitName] ?: return false
            if (maxBannerModel.isBannerLoaded()) {
                val showAdStatus = maxBannerModel.showBannerAd(
                    decisionMaker.bannerAdModel.shouldAutoRefreshBanners()
                )
                println("mediation log: adsSdk: multiMediation: banner: maxBannerController: showAdStatus: $showAdStatus, $adUnitName")
                return showAdStatus
            }
        } catch (ignore: Exception) {
            AdmonMediation.instance.admonConfig.logException(ignore)
        }
        return false
    }
}
