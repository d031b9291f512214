/*
 * Sends AdMob interstitial load and show requests, keyed by ad unit name, to a per-unit holder,
 * and passes that holder's callbacks on to the shared AdmobAds object. Each call asks
 * admobAds.isPreloadAdUnit which path to take. Preload controllers are kept in a synchronized map
 * and loaded on a coroutine. Plain models are kept in an ordinary map and loaded inline. A unit
 * must first go through loadInterstitialAd so that showAd can find its holder. Exceptions in load
 * or show are logged and become false.
 */
package `in`.mellavo.admon.adSources.admob.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.admob.interstitial.preload.AdmobPreloadInterstitialController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.CoroutineManager
import java.util.Collections

class AdmobInterstitialController {
    private val interstitialAds: MutableMap<String, AdmobInterstitialModel> = LinkedHashMap()
    /**
     * This map is wrapped in a synchronized map because onAdClosed walks its keys while loads may
     * add entries. Iterating it still needs the map's own lock.
     */
    private val preloadInterstitialAds: MutableMap<String, AdmobPreloadInterstitialController> = Collections.synchronizedMap(LinkedHashMap())
    private val admobAds:AdmobAds

    constructor(admobAds: AdmobAds) {
        this.admobAds = admobAds
    }

    /**
     * For preload units this returns true as soon as the load is handed to a coroutine, not when
     * the ad arrives. For plain units it returns the model's own load result.
     */
    fun loadInterstitialAd(adUnit: AdUnit, requestReason: String) : Boolean {
        println("mediation log: adsSdk: multiMediation: admob: interstitial: sending load call: " + adUnit.name)
        try {
            if (admobAds.isPreloadAdUnit(adUnit.name)) {
                var preloadInterstitialModel = preloadInterstitialAds[adUnit.name]
                // A holder is created once per unit name and reused for later loads of that name.
                if (preloadInterstitialModel == null)
                    preloadInterstitialModel =
                        AdmobPreloadInterstitialController(this, adUnit.name)
                preloadInterstitialAds[adUnit.name] = preloadInterstitialModel
                CoroutineManager.launchDefault{preloadInterstitialModel.loadInterstitialAd(requestReason)}
                return true
            } else {
                var interstitialModel = interstitialAds[adUnit.name]
                if (interstitialModel == null) {
                    interstitialModel = AdmobInterstitialModel(this, adUnit.name)
                }
                interstitialAds[adUnit.name] = interstitialModel
                return interstitialModel.loadInterstitialAd(adUnit)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    /**
     * Each holder is built with this controller, and these relay methods forward its events to
     * admobAds unchanged.
     */
    fun onAdClicked(adUnitName: String) {
        admobAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        admobAds.onAdClosed(adUnitName)
        // Start the initial load for preload controllers that have not sent one yet
        for (key in synchronized(preloadInterstitialAds) { preloadInterstitialAds.keys.toList() }) {
            val interstitialAd = preloadInterstitialAds[key]
            // Closing any ad starts the first load for every preload controller that has not yet
            // sent one, tagged "initial_request".
            if (interstitialAd != null && !interstitialAd.initialLoadRequestSent) {
                CoroutineManager.launchDefault{interstitialAd.loadInterstitialAd("initial_request")}
            }
        }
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
        println("mediation log: adsSdk: multiMediation: admobInterController: interstitial: onAdLoaded")
        admobAds.onAdLoaded(adUnitName, adData)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        admobAds.onAdOpened(adUnitName, adData)
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        admobAds.onRevenuePaid(adUnitName, revenue, adData)
    }

    fun showAd(adUnit: AdUnit) : Boolean {
        println("mediation log: adsSdk: multiMediation: admob: interstitialController: showAd: " + adUnit.name)
        try {
            // A preload unit whose controller exists but is not loaded does not return here. It
            // falls through to the plain-model lookup below.
            if (admobAds.isPreloadAdUnit(adUnit.name)) {
                // With no preload controller for this name, showAd returns false at once.
                val preloadInterstitialModel = preloadInterstitialAds[adUnit.name] ?: return false
                if (preloadInterstitialModel.isInterstitialLoaded()) {
                    println(
                        "mediation log: adsSdk: multiMediation: admob: interstitialController: sending show call to interstitialModel"
                    )
                    val showAd = preloadInterstitialModel.showAd()
                    println(
                        "mediation log: adsSdk: multiMediation: admob: interstitialController: showAd: " + showAd + ", " + adUnit.name
                    )
                    return showAd
                }
            }
            // This returns false when no plain model was ever created for this unit name.
            val interstitialModel = interstitialAds[adUnit.name]?: return false
            if (interstitialModel.isInterstitialLoaded()) {
                println(
                    "mediation log: adsSdk: multiMediation: admob: interstitialController: sending show call to interstitialModel"
                )
                val showAd = interstitialModel.showInterstitialAd()
                println(
                    "mediation log: adsSdk: multiMediation: admob: interstitialController: showAd: " + showAd + ", " + adUnit.name
                )
                return showAd
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        // This line is reached when no loaded holder was found or when an exception was logged.
        return false
    }
}
