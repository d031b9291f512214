/*
 * Keeps one MaxInterstitialModel per ad unit name, sends load and show requests to it, and passes
 * its ad events on to MaxAds. loadInterstitialAd creates the model for a name on first use and
 * reuses it on later loads. showAd acts only when that model's ad reports ready. A close, a failed
 * display or a failed load destroys the model's ad but keeps the model in the map. So the next
 * load for that name reuses the model, and showAd returns false until that load completes.
 */
package `in`.mellavo.admon.adSources.max.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.model.adUnitModel.AdUnit

class MaxInterstitialController(private val maxAds: MaxAds) {
    /**
     * Keyed by AdUnit.name, not by the ad unit id, so two units with the same name share one
     * model.
     */
    private val interstitialAds: MutableMap<String, MaxInterstitialModel> = mutableMapOf()

    /**
     * Exceptions are logged and not rethrown, so the event methods that call this still go on to
     * notify MaxAds.
     */
    private fun destroyInterstitialAd(adUnitName: String) {
        try {
            interstitialAds[adUnitName]?.destroyInterstitialAd()
            println("mediation log: adsSdk: multiMediation: max: interstitialController: destroyed interstitial ad: $adUnitName")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Returns the model's result, which is true once the load block was handed to the UI thread,
     * not once an ad has loaded. It is false when anything here throws.
     */
    fun loadInterstitialAd(adUnit: AdUnit): Boolean {
        return try {
            println("mediation log: adsSdk: multiMediation: max: interstitialController: sending load call: ${adUnit.name}")
            var interstitialModel = interstitialAds[adUnit.name]
            if (interstitialModel == null) {
                interstitialModel = MaxInterstitialModel(this, maxAds, adUnit.name)
            }
            // Writing back on every call stores a newly created model and does nothing harmful for
            // an existing one.
            interstitialAds[adUnit.name] = interstitialModel
            interstitialModel.loadInterstitialAd(adUnit)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            false
        }
    }

    fun onAdClicked(adUnitName: String) { maxAds.onAdClicked(adUnitName) }
    /**
     * The spent ad is released before MaxAds hears of the close, and any later load for this name
     * reuses the same model.
     */
    fun onAdClosed(adUnitName: String) {
        destroyInterstitialAd(adUnitName)
        maxAds.onAdClosed(adUnitName)
    }
    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        destroyInterstitialAd(adUnitName)
        maxAds.onAdDisplayFailed(adUnitName, errorString)
    }
    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        destroyInterstitialAd(adUnitName)
        maxAds.onAdFailedToLoad(adUnitName, errorString)
    }
    fun onAdImpression(adUnitName: String, adData: AdData, revenue: Double) { maxAds.onAdImpression(adUnitName, adData, revenue) }
    fun onAdLoaded(adUnitName: String, adData: AdData, revenue: Double) {
        println("mediation log: adsSdk: multiMediation: maxInterController: interstitial: onAdLoaded")
        maxAds.onAdLoaded(adUnitName, adData, revenue)
    }

    /**
     * Returns false for an unknown name or an ad that is not ready. True only means the show was
     * posted, and a later display failure comes in through onAdDisplayFailed.
     */
    fun showAd(adUnit: AdUnit): Boolean {
        return try {
            println("mediation log: adsSdk: multiMediation: max: interstitialController: showAd: ${adUnit.name}")
            val interstitialModel = interstitialAds[adUnit.name] ?: return false
            if (interstitialModel.isInterstitialLoaded()) {
                println("mediation log: adsSdk: multiMediation: max: interstitialController: sending show call to interstitialModel")
                val status = interstitialModel.showInterstitialAd()
                println("mediation log: adsSdk: multiMediation: max: interstitialController: showAd: $status, ${adUnit.name}")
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
