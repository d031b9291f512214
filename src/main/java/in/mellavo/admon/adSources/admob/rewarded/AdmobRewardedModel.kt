/*
 * Wraps the rewarded ad of one unit: it loads the ad on the UI thread, holds the received ad
 * object, shows it, and relays load, display, reward and revenue events to the owning
 * AdmobRewardedController. Listener objects are built lazily, cached, and attached to the ad when
 * it loads. Every load first calls destroyRewardedAd, which also runs after dismissal, display
 * failure or load failure. It clears the ad, the cached listeners and both flags, so the next load
 * starts fresh. showRewardedAd only proceeds after a load callback has set isRewardedAdLoaded.
 */
package `in`.mellavo.admon.adSources.admob.rewarded

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit

class AdmobRewardedModel(private val rewardedController: AdmobRewardedController, private val adUnitName: String) {
    /**
     * Assigned by the load callback on the UI thread but checked in showRewardedAd on the caller's
     * thread. Volatile makes those writes visible there.
     */
    @Volatile
    private var rewardedAd: RewardedAd? = null
    private var loadCallbacks: RewardedAdLoadCallback? = null
    private var displayCallbacks: FullScreenContentCallback? = null
    private var revenueCallbacks: OnPaidEventListener? = null
    /**
     * Set only by the load callback and cleared by destroyRewardedAd. The controller reads it
     * before trying to show.
     */
    var isRewardedAdLoaded: Boolean = false
        private set
    // True while an ad of this unit is on screen.
    private var isCurrentlyBeingShown: Boolean = false

    /**
     * loadRewardedAd calls destroyRewardedAd, which nulls the cache, before calling this, so each
     * load gets a newly created callback object.
     */
    private fun getLoadCallbacks(): RewardedAdLoadCallback {
        if (loadCallbacks == null) {
            loadCallbacks = object : RewardedAdLoadCallback() {
                override fun onAdLoaded(adObj : RewardedAd) {
                    println("mediation log: adsSdk: multiMediation: admob: rewarded: onAdLoaded")
                    rewardedAd = adObj
                    isRewardedAdLoaded = true
                    isCurrentlyBeingShown = false

                    // The display and revenue listeners are attached only here, so those events
                    // reach the controller only for an ad that actually loaded.
                    rewardedAd?.fullScreenContentCallback = getDisplayCallbacks()
                    val adData = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                    rewardedAd?.onPaidEventListener = getRevenueCallbacks()
                    rewardedController.onAdLoaded(adUnitName, adData)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    println("mediation log: adsSdk: multiMediation: admob: rewarded: onAdFailedToLoad: $adUnitName error: ${adError.message}")
                    // Flags and listeners are reset before the controller hears of the failure.
                    destroyRewardedAd()
                    rewardedController.onAdFailedToLoad(adUnitName, adError.message)
                }
            }
        }
        return loadCallbacks!!
    }

    private fun getDisplayCallbacks(): FullScreenContentCallback {
        if (displayCallbacks == null) {
            displayCallbacks = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    println("mediation log: adsSdk: multiMediation: admob: rewarded: onAdClicked")
                    rewardedController.onAdClicked(adUnitName)
                }

                override fun onAdDismissedFullScreenContent() {
                    println("mediation log: adsSdk: multiMediation: admob: rewarded: onAdDismissedFullScreenContent")
                    // An AdMob rewarded ad can be shown only once, so it is dropped on dismissal
                    // and a new load is needed before the next show.
                    destroyRewardedAd()
                    rewardedController.onAdClosed(adUnitName)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    println("mediation log: adsSdk: multiMediation: admob: rewarded: onAdFailedToShowFullScreenContent: ${adError.message}")
                    destroyRewardedAd()
                    rewardedController.onAdDisplayFailed(adUnitName, adError.message)
                }

                override fun onAdImpression() {
                    println("mediation log: adsSdk: multiMediation: admob: rewarded: onAdImpression")
                    val adData = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                    rewardedController.onAdImpression(adUnitName, adData)
                }

                override fun onAdShowedFullScreenContent() {
                    println("mediation log: adsSdk: multiMediation: admob: rewarded: onAdShowedFullScreenContent")
                    isCurrentlyBeingShown = true
                    val adData = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                    rewardedController.onAdOpened(adUnitName, adData)
                }
            }
        }
        return displayCallbacks!!
    }

    private fun getRevenueCallbacks(): OnPaidEventListener {
        if (revenueCallbacks == null) {
            revenueCallbacks = OnPaidEventListener { adValue ->
                println("mediation log: adsSdk: multiMediation: adRevenueReceived for rewarded")
                val adData = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                println("mediation log: adsSdk: multiMediation: adRevenueReceived value:${adValue.valueMicros} ${adValue.currencyCode} ${adValue.precisionType}")
                // valueMicros is in millionths of the currency unit, so 25000 micros becomes
                // 0.025.
                rewardedController.onRevenuePaid(adUnitName, adValue.valueMicros.toDouble() / 1000000, adData)
            }
        }
        return revenueCallbacks!!
    }

    fun destroyRewardedAd() {
        println("mediation log: adsSdk: multiMediation: admob: rewarded: destroyRewardedAd")
        try {
            // The ad reference is cleared on the UI thread, but the listeners and flags below are
            // reset at once on the calling thread. The flags can therefore read false before the
            // ad is nulled. With no context set, the ad reference is left as it is.
            AndroidData.context?.runOnUiThread {
                rewardedAd?.apply {
                    fullScreenContentCallback = null
                    onPaidEventListener = null
                }
                rewardedAd = null
            }

        }catch (e: Exception){
            AdmonMediation.instance.admonConfig.logException(e)
            println("mediation log: adsSdk: multiMediation: admob: rewarded: Error during destroy, forcing cleanup: ${e.message}")
            // Fallback for when posting to the UI thread throws: listeners are detached and the ad
            // dropped on the current thread.
            try {
                rewardedAd?.apply {
                    fullScreenContentCallback = null
                    onPaidEventListener = null
                }
                rewardedAd = null
            } catch (cleanupException: Exception) {
                println("mediation log: adsSdk: multiMediation: admob: rewarded: Critical cleanup error: ${cleanupException.message}")
            }
        }

        loadCallbacks = null
        displayCallbacks = null
        revenueCallbacks = null

        isRewardedAdLoaded = false
        isCurrentlyBeingShown = false
    }

    fun loadRewardedAd(adUnit: AdUnit?): Boolean {
        return try {
            // Without a host context nothing can load, so this returns false and leaves existing
            // state untouched.
            val context = AndroidData.context ?: return false

            if (adUnit == null) {
                println("mediation log: adsSdk: multiMediation: admob: rewarded: adUnitId is empty, returning. : $adUnitName")
                return false
            }

            // Building the request, tearing down the previous ad and starting the load run in that
            // order on the UI thread. True is returned once this work is posted, not when the ad
            // arrives.
            context.runOnUiThread {
                val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build()
                destroyRewardedAd()
                RewardedAd.load(context, adUnit.adUnitId, adRequest, getLoadCallbacks())
            }
            true
        } catch (e: Exception) {
            destroyRewardedAd()
            println("mediation log: adsSdk: multiMediation: admob: rewarded: error - ${e.message}")
            false
        }
    }

    fun showRewardedAd(): Boolean {
        println("mediation log: adsSdk: multiMediation: admob: rewarded: gotShowCall to rewarded: $adUnitName")

        // Refuses to show unless a load has completed and the ad has not since been destroyed.
        if (rewardedAd == null || !isRewardedAdLoaded) {
            return false
        }

        return try {
            val context = AndroidData.context ?: return false
            context.runOnUiThread {
                try {
                    println("mediation log: adsSdk: multiMediation: admob: rewarded: showing rewarded ad")
                    // The reward lambda is separate from the display callbacks and forwards the
                    // amount and type the SDK reports.
                    rewardedAd?.show(context) { rewardItem ->
                        println("mediation log: adsSdk: multiMediation: admob: rewarded: user earned reward: ${rewardItem.amount} ${rewardItem.type}")
                        rewardedController.onUserEarnedReward(adUnitName, rewardItem.amount, rewardItem.type)
                    }
                    // Set right after the show call. onAdShowedFullScreenContent sets the same
                    // flag again when the SDK confirms.
                    isCurrentlyBeingShown = true
                } catch (ex: Exception) {
                    println("mediation log: adsSdk: multiMediation: admob: rewarded: gotShowCall to rewarded: exception: $ex")
                    destroyRewardedAd()
                }
            }
            // True only means the show was posted. An exception inside the UI block triggers
            // destroyRewardedAd but does not change this result.
            true
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: admob: rewarded: gotShowCall to rewarded: exception $e")
            destroyRewardedAd()
            false
        }
    }
}
