/*
 * Wraps the Google Mobile Ads InterstitialAdPreloader for one ad unit name and forwards its load,
 * display, click and revenue events to AdmobPreloadInterstitialController. loadInterstitialAd
 * tears down any earlier preload, uses the ad unit id as the preload id and starts buffering ads;
 * showInterstitialAd later takes one ad from that buffer, attaches the display and revenue
 * listeners and shows it. Both post their SDK work to the activity from AndroidData.context
 * through runOnUiThread. Their Boolean results only say whether that work was scheduled, and later
 * failures reach the controller instead. preloadId, currentInterstitialAd and the three lazily
 * built listeners are shared state, and destroyPreloadInterstitialAd resets all of it except
 * preloadId.
 */
package `in`.mellavo.admon.adSources.admob.interstitial.preload

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit

/**
 * Every controller call made from this instance passes adUnitName, whichever SDK event triggered
 * it.
 */
class AdmobPreloadInterstitialModel(
    private val preloadInterstitialController: AdmobPreloadInterstitialController,
    private val adUnitName: String
) {
    @Volatile
    private var currentInterstitialAd: InterstitialAd? = null

    // Callback management
    private var displayCallbacks: FullScreenContentCallback? = null
    private var preloadCallback: PreloadCallbackV2? = null
    private var revenueCallbacks: OnPaidEventListener? = null

    /**
     * Empty until loadInterstitialAd stores the ad unit id here. The availability checks and
     * showInterstitialAd treat empty as nothing loaded, and destroyPreloadInterstitialAd leaves
     * the value in place.
     */
    private var preloadId = ""

    /**
     * Builds the preload listener on first use and caches it; destroyPreloadInterstitialAd drops
     * the cache, so the next load gets a fresh instance.
     */
    private fun getPreloadCallback(): PreloadCallbackV2 {
        if (preloadCallback == null) {
            preloadCallback = object : PreloadCallbackV2() {
                override fun onAdPreloaded(
                    preloadId: String,
                    responseInfo: ResponseInfo?
                ) {
                    println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: onAdPreloaded - $preloadId")
                    // The buffered-ad count is only logged here and has no effect on what the
                    // controller receives.
                    val availableAds = InterstitialAdPreloader.getNumAdsAvailable(preloadId)
                    println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: available ads count: $availableAds")
                    println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: available ads count: ${responseInfo?.responseId}")
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(responseInfo)
                    // Runs once for every ad the SDK reports as preloaded, so refills of the
                    // buffer also reach the controller as onAdLoaded.
                    preloadInterstitialController.onAdLoaded(adUnitName, adInfo)
                }

                // An empty buffer is only logged; the controller is not told, and it learns of it
                // through isInterstitialLoaded or a failed show.
                override fun onAdsExhausted(preloadId: String) {
                    println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: onAdsExhausted - $preloadId")
                }

                override fun onAdFailedToPreload(
                    preloadId: String,
                    adError: AdError
                ) {
                    println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: onAdFailedToPreload - $preloadId, error:${adError.message} ")
                    preloadInterstitialController.onAdFailedToLoad(adUnitName, adError.message)
                }
            }
        }
        return preloadCallback!!
    }

    /**
     * Builds and caches the listener that showInterstitialAd attaches to each polled ad, so every
     * shown ad reports through the same instance.
     */
    private fun getDisplayCallbacks(): FullScreenContentCallback {
        if (displayCallbacks == null) {
            displayCallbacks = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: onAdDismissedFullScreenContent")
                    // Don't reuse the ad.
                    currentInterstitialAd = null
                    // The ad reference is cleared before the controller hears of the close, so
                    // anything it does in response sees no current ad.
                    preloadInterstitialController.onAdClosed(adUnitName)
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    // Called when fullscreen content failed to show.
                    println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: onAdFailedToShowFullScreenContent: ${error.message}")
                    currentInterstitialAd = null
                    preloadInterstitialController.onAdDisplayFailed(adUnitName, error.message)
                }

                override fun onAdImpression() {
                    // Called when an impression is recorded for an ad.
                    println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: onAdImpression")
                    // Reads responseInfo from the stored ad rather than from a parameter; if
                    // dismissal or a failed show already cleared it, null is passed on.
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(currentInterstitialAd?.responseInfo)
                    preloadInterstitialController.onAdImpression(adUnitName, adInfo)
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: onAdShowedFullScreenContent")
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(currentInterstitialAd?.responseInfo)
                    preloadInterstitialController.onAdOpened(adUnitName, adInfo)
                }

                override fun onAdClicked() {
                    // Called when a click is recorded for an ad.
                    println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: onAdClicked")
                    preloadInterstitialController.onAdClicked(adUnitName)
                }
            }
        }
        return displayCallbacks!!
    }

    /**
     * Revenue is attributed to whichever ad currentInterstitialAd holds when the SDK fires, not to
     * a captured ad object.
     */
    private fun getRevenueCallbacks(): OnPaidEventListener {
        if (revenueCallbacks == null) {
            revenueCallbacks = OnPaidEventListener { adValue ->
                println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: adRevenueReceived")
                val adInfo = AdmobFunctionality.getAdInfoFromAdObj(currentInterstitialAd?.responseInfo)
                println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: adRevenueReceived responseId: ${currentInterstitialAd?.responseInfo?.responseId}")
                println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: revenue - value:${adValue.valueMicros} ${adValue.currencyCode} ${adValue.precisionType}")
                // Converts micros to whole currency units, e.g. 1,500,000 micros becomes 1.5; the
                // currency code is only logged and not sent to the controller.
                val revenue = adValue.valueMicros.toDouble() / 1000000
                preloadInterstitialController.onRevenuePaid(adUnitName, revenue, adInfo)
            }
        }
        return revenueCallbacks!!
    }

    /**
     * Returns 0 before any load has set preloadId; otherwise it asks the SDK for the current
     * buffer count.
     */
    fun getNumAdsAvailable(): Int {
        return if (preloadId.isNotEmpty()) {
            InterstitialAdPreloader.getNumAdsAvailable(preloadId)
        } else 0
    }

    fun isInterstitialLoaded(): Boolean {
        return preloadId.isNotEmpty() && InterstitialAdPreloader.isAdAvailable(preloadId)
    }

    /**
     * Returns false without a controller call when there is no activity or adUnit is null.
     * Otherwise it returns true as soon as the work is posted, and a failure inside the posted
     * block is reported through onAdFailedToLoad.
     */
    fun loadInterstitialAd(
        adUnit: AdUnit?,
        bufferSize: Int
    ): Boolean {
        return try {
            val activity = AndroidData.context
            if (activity == null) {
                false
            } else if (adUnit == null) {
                println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: adUnitId is empty, returning: ${adUnitName}")
                false
            } else {
                activity.runOnUiThread {
                    try {
                        // Clean up any existing ad and preloader
                        destroyPreloadInterstitialAd()

                        // This block already runs on the UI thread, so the runOnUiThread inside
                        // destroyPreloadInterstitialAd executes at once. The old preload id is
                        // therefore destroyed before it is overwritten here.
                        preloadId = adUnit.adUnitId

                        // The request carries the unit's cpmFloor and the consent parameters that
                        // AdmobFunctionality adds.
                        val adRequest =
                            AdmobFunctionality.createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build()

                        // Create the preload configuration
                        val preloadConfig = PreloadConfiguration.Builder(preloadId)
                            .setAdRequest(adRequest)
                            .setBufferSize(bufferSize)
                            .build()

                        println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: starting preload for: $preloadId")
                        // getPreloadCallback builds a new listener here because the destroy call
                        // above cleared the cached one.
                        InterstitialAdPreloader.start(preloadId, preloadConfig, getPreloadCallback())
                    } catch (e: Exception) {
                        println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: error during preload start: ${e.message}")
                        // Tears down whatever the failed start left behind before the controller
                        // is told about the failure.
                        destroyPreloadInterstitialAd()
                        preloadInterstitialController.onAdFailedToLoad(adUnitName, e.message ?: "Unknown error")
                    }
                }
                true
            }
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: error: ${e.message}")
            destroyPreloadInterstitialAd()
            false
        }
    }

    /**
     * Returns true once the show is posted, not once it has been displayed; later problems come
     * back as onAdDisplayFailed or the display listener's events.
     */
    fun showInterstitialAd(): Boolean {
        println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: gotShowCall for: $adUnitName")

        // This check runs on the calling thread, before any work is posted, so a missing ad makes
        // the method return false synchronously.
        if (preloadId.isEmpty() || !InterstitialAdPreloader.isAdAvailable(preloadId)) {
            println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: no preloaded ad available")
            return false
        }

        return try {
            val activity = AndroidData.context
            if (activity == null) {
                false
            } else {
                activity.runOnUiThread {
                    try {
                        // Pop the ad from the preloader.
                        val ad = InterstitialAdPreloader.pollAd(preloadId)

                        // The buffer can empty between the availability check and this poll on the
                        // UI thread, so null is still possible here.
                        if (ad == null) {
                            println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: pollAd returned null")
                            preloadInterstitialController.onAdDisplayFailed(adUnitName, "No preloaded ad available")
                        } else {
                            // Stored so the display and revenue listeners can read this ad's
                            // responseInfo.
                            currentInterstitialAd = ad

                            // Set callbacks
                            ad.fullScreenContentCallback = getDisplayCallbacks()
                            // Both listeners are attached before show so that no impression, open
                            // or paid event is missed.
                            ad.onPaidEventListener = getRevenueCallbacks()

                            // Show the ad
                            println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: showing preloaded ad")
                            ad.show(activity)
                        }
                    } catch (e: Exception) {
                        println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: error showing ad: ${e.message}")
                        preloadInterstitialController.onAdDisplayFailed(adUnitName, e.message ?: "Unknown error")
                    }
                }
                true
            }
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: show exception: $e")
            preloadInterstitialController.onAdDisplayFailed(adUnitName, e.message ?: "Unknown error")
            false
        }
    }

    /**
     * Runs its cleanup on the UI thread when an activity exists, and falls back to the calling
     * thread only if posting throws.
     */
    fun destroyPreloadInterstitialAd() {
        println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: destroyPreloadInterstitialAd")

        try {
            val context = AndroidData.context
            // With a null context nothing is posted, so the preloader is not destroyed, yet the
            // cached listeners below are still cleared.
            context?.runOnUiThread {
                println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: destroyPreloadInterstitialAd: preloadId: $preloadId")
                if (preloadId.isNotEmpty()) {
                    try {
                        InterstitialAdPreloader.destroy(preloadId)
                        println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: destroyPreloadInterstitialAd: DESTROY COMPLETE")
                    } catch (e: Exception) {
                        AdmonMediation.instance.admonConfig.logException(e)
                    }
                }

                // Clean up current ad callbacks
                val ad = currentInterstitialAd
                // Detaching the listeners stops a still-showing ad from sending further events to
                // the controller.
                ad?.apply {
                    fullScreenContentCallback = null
                    onPaidEventListener = null
                }
                currentInterstitialAd = null
            }
        } catch (e: Exception) {
            // Repeats the destroy and detach steps directly on the calling thread after posting
            // has failed.
            AdmonMediation.instance.admonConfig.logException(e)
            // Fallback cleanup without UI thread
            try {
                if (preloadId.isNotEmpty()) {
                    InterstitialAdPreloader.destroy(preloadId)
                    println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: destroyPreloadInterstitialAd: DESTROY COMPLETE")
                }

                // Clean up current ad callbacks
                val ad = currentInterstitialAd
                ad?.apply {
                    fullScreenContentCallback = null
                    onPaidEventListener = null
                }
                currentInterstitialAd = null

            } catch (e: Exception) {
                println("mediation log: adsSdk: multiMediation: admob: preload-interstitial: Critical cleanup error: ${e.message}")
            }
        }

        // Clear callbacks
        preloadCallback = null
        // This runs on the calling thread, so off the UI thread it can happen before the posted
        // block. The getters rebuild any cleared listener the next time it is needed.
        displayCallbacks = null
        revenueCallbacks = null
    }
}
