/*
 * Wraps one AdMob interstitial ad unit and relays its load, display and revenue events to the
 * controller, keyed by adUnitName. loadInterstitialAd clears any previous ad on the UI thread,
 * then starts InterstitialAd.load with a lazily built load callback. On success that callback
 * stores the ad, attaches the lazily built display and paid-event callbacks, and marks it loaded.
 * showInterstitialAd only proceeds while an ad is held and marked loaded. destroyInterstitialAd is
 * the shared reset that runs after dismissal, failed show and failed load: it drops the ad on the
 * UI thread and clears the cached callbacks and flags at once.
 */
package `in`.mellavo.admon.adSources.admob.interstitial

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.CoroutineManager

class AdmobInterstitialModel(
    internal val interstitialController: AdmobInterstitialController,
    internal val adUnitName: String
) {

    /**
     * Volatile because the ad is written from SDK callbacks and UI-thread blocks but also read
     * from the coroutine launched on dismissal, so each thread sees the latest reference.
     */
    @Volatile
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set only by onAdLoaded and cleared only by destroyInterstitialAd; showInterstitialAd needs
     * it together with a non-null ad.
     */
    private var isLoaded = false
    private var isCurrentlyBeingShown = false

    /**
     * Cached callback objects, built on first use by their getters and set back to null by
     * destroyInterstitialAd, so the next getter call builds a fresh object.
     */
    private var loadCallbacks: InterstitialAdLoadCallback? = null
    private var displayCallbacks: FullScreenContentCallback? = null
    private var revenueCallbacks: OnPaidEventListener? = null

    private fun getDisplayCallbacks(): FullScreenContentCallback {
        if (displayCallbacks == null) {
            displayCallbacks = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // destroyInterstitialAd runs before onAdClosed, and it clears isLoaded
                    // synchronously, so the controller already sees this unit as not loaded when
                    // it is told the ad closed.
                    CoroutineManager.launchDefault {
                        println("mediation log: adsSdk: multiMediation: admob: interstitial: onAdDismissedFullScreenContent")
                        destroyInterstitialAd()
                        interstitialController.onAdClosed(adUnitName)
                    }
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    println("mediation log: adsSdk: multiMediation: admob: interstitial: onAdFailedToShowFullScreenContent: ${adError.message}")
                    // A failed show is final for this ad: it is discarded and the SDK message is
                    // forwarded, so a new load is needed before the next show.
                    destroyInterstitialAd()
                    interstitialController.onAdDisplayFailed(adUnitName, adError.message)

                }

                override fun onAdImpression() {
                    println("mediation log: adsSdk: multiMediation: admob: interstitial: onAdImpression")
                    // Metadata comes from the ad currently held in interstitialAd, so it reflects
                    // whichever ad the last successful load stored.
                    val adInfo: AdData = AdmobFunctionality.getAdInfoFromAdObj(
                        interstitialAd?.responseInfo
                    )
                    interstitialController.onAdImpression(adUnitName, adInfo)
                }

                override fun onAdShowedFullScreenContent() {
                    println("mediation log: adsSdk: multiMediation: admob: interstitial: onAdShowedFullScreenContent")
                    isCurrentlyBeingShown = true
                    val adInfo: AdData = AdmobFunctionality.getAdInfoFromAdObj(
                        interstitialAd?.responseInfo
                    )
                    interstitialController.onAdOpened(adUnitName, adInfo)
                }

                override fun onAdClicked() {
                    println("mediation log: adsSdk: multiMediation: admob: interstitial: onAdClicked")
                    interstitialController.onAdClicked(adUnitName)
                }
            }
        }
        return displayCallbacks as FullScreenContentCallback
    }

    private fun getLoadCallbacks(): InterstitialAdLoadCallback {
        if (loadCallbacks == null) {
            loadCallbacks = object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interAd: InterstitialAd) {
                    println("mediation log: adsSdk: multiMediation: admob: interstitial: onAdLoaded")
                    // The ad is stored first so that getAdInfoFromAdObj below reads its
                    // responseInfo. Display and revenue callbacks are attached before the
                    // controller hears onAdLoaded, so a show started from that notification
                    // already reports its events.
                    interstitialAd = interAd
                    isLoaded = true
                    isCurrentlyBeingShown = false
                    interstitialAd?.fullScreenContentCallback = getDisplayCallbacks()
                    val aInfo = AdmobFunctionality.getAdInfoFromAdObj(
                        interstitialAd?.responseInfo
                    )
                    interstitialAd?.onPaidEventListener = getRevenueCallbacks()
                    interstitialController.onAdLoaded(adUnitName, aInfo)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    println("mediation log: adsSdk: multiMediation: admob: interstitial: onAdFailedToLoad: $adUnitName error: ${loadAdError.message}")
                    // Resetting here also drops the cached load callback, so the next
                    // loadInterstitialAd gets a new one.
                    destroyInterstitialAd()
                    interstitialController.onAdFailedToLoad(
                        adUnitName,
                        loadAdError.message
                    )
                }
            }
        }

        return loadCallbacks as InterstitialAdLoadCallback
    }

    private fun getRevenueCallbacks(): OnPaidEventListener {
        if (revenueCallbacks == null) {
            revenueCallbacks = OnPaidEventListener { adValue ->
                println("mediation log: adsSdk: multiMediation: adRevenueReceived for interstitial")
                val adInfo = AdmobFunctionality.getAdInfoFromAdObj(
                    interstitialAd?.responseInfo
                )
                println("mediation log: adsSdk: multiMediation: adRevenueReceived value:${adValue.getValueMicros()} ${adValue.getCurrencyCode()} ${adValue.getPrecisionType()}")
                interstitialController.onRevenuePaid(
                    adUnitName,
                    adValue.getValueMicros() / (1000000 * 1.0),
                    adInfo
                )
            }
        }
        return revenueCallbacks as OnPaidEventListener
    }

    fun destroyInterstitialAd() {
        println("mediation log: adsSdk: multiMediation: admob: interstitial: destroyInterstitialAd")
        try {
            // The clearing is posted to the UI thread, or runs at once if already on it. When
            // AndroidData.context is null the block is skipped and the ad reference stays set,
            // although the fields below are still cleared.
            AndroidData.context?.runOnUiThread {
                interstitialAd?.apply {
                    fullScreenContentCallback = null
                    onPaidEventListener = null
                }
                interstitialAd = null
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            println("mediation log: adsSdk: multiMediation: admob: interstitial: Error during destroy, forcing cleanup: ${e.message}")
            try {
                interstitialAd?.fullScreenContentCallback = null
                interstitialAd?.onPaidEventListener = null
                interstitialAd = null
            } catch (cleanupError: Exception) {
                println("mediation log: adsSdk: multiMediation: admob: interstitial: Critical cleanup error: ${cleanupError.message}")
            }
        }
        // These resets run on the calling thread straight away, so isLoaded can become false
        // before the posted block nulls the ad.
        loadCallbacks = null
        displayCallbacks = null
        revenueCallbacks = null
        isLoaded = false
        isCurrentlyBeingShown = false
    }

    fun isInterstitialLoaded(): Boolean {
        return isLoaded
    }

    /**
     * Returning true means only that the load was scheduled on the UI thread; the result arrives
     * later through the controller's onAdLoaded or onAdFailedToLoad. It returns false when there
     * is no activity, when adUnitData is null, or when scheduling throws.
     */
    fun loadInterstitialAd(adUnitData: AdUnit?): Boolean {
        try {
            val activity = AndroidData.context
                ?: return false
            if (adUnitData == null) {
                println("mediation log: adsSdk: multiMediation: admob: interstitial: adUnitId is empty, returning. : $adUnitName")
                return false
            }

            activity.runOnUiThread {
                // The request carries this unit's cpmFloor and name through the shared
                // AdmobFunctionality builder.
                val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(
                    adUnitData.cpmFloor,
                    adUnitName
                ).build()
                // The previous ad and the cached callbacks are dropped before the request, so
                // getLoadCallbacks hands this load a newly built callback.
                destroyInterstitialAd()
                InterstitialAd.load(
                    activity,
                    adUnitData.adUnitId,
                    adRequest,
                    getLoadCallbacks()
                )
            }
            return true
        } catch (e: Exception) {
            destroyInterstitialAd()
            println("mediation log: adsSdk: multiMediation: admob: interstitial: error - ${e.message}")
            return false
        }
    }

    /**
     * Returns true once the show is posted to the UI thread. An exception inside that posted block
     * destroys the ad, but the caller has already received true.
     */
    fun showInterstitialAd(): Boolean {
        println("mediation log: adsSdk: multiMediation: admob: interstitial: gotShowCall to interstitial: $adUnitName")
        if (interstitialAd != null && isLoaded) {
            try {
                val activity = AndroidData.context ?: return false

                activity.runOnUiThread {
                    try {
                        println("mediation log: adsSdk: multiMediation: admob: interstitial: showing interstitial ad")
                        // Safe call, because the ad may have been destroyed between the check
                        // above and the moment this posted block runs.
                        interstitialAd?.show(activity)
                        isCurrentlyBeingShown = true
                    } catch (e: Exception) {
                        println("mediation log: adsSdk: multiMediation: admob: interstitial: gotShowCall to interstitial: exception: $e")
                        destroyInterstitialAd()
                    }
                }
                return true
            } catch (e: Exception) {
                println("mediation log: adsSdk: multiMediation: admob: interstitial: gotShowCall to interstitial: exception $e")
                destroyInterstitialAd()
                return false
            }
        } else {
            return false
        }
    }
}
