/*
 * Bridges the AppLovin MAX SDK into the mediation layer. It starts the SDK, passes consent to it,
 * and builds the listeners that turn MAX ad events into calls on the interstitial, rewarded and
 * revenue handlers. Every event handler first maps the MAX ad unit id to a mediation ad unit
 * through MultiMediationDecisionMaker and forwards only that unit's name, dropping the event when
 * no unit matches. Ad details reach the controllers through getAdInfoFromAdObj.
 * getInitializationStatus reports whether the SDK's completion callback has fired yet.
 */
package `in`.mellavo.admon.adSources.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.interstitial.MaxInterstitialController
import `in`.mellavo.admon.adSources.max.rewarded.MaxRewardedController
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.MediationUtil

class MaxFunctionality {
    /**
     * Set only inside the SDK's initialization callback, so it stays false from the start of
     * initializeMaxSdk until the SDK finishes, and nothing in this class sets it back to false.
     */
    private var isMaxInitialized = false

    //initializing Max sdk
    fun initializeMaxSdk(maxInitCallback: MaxInitCallback, userId: String): Boolean {
        // Without an Android context nothing is configured and false is returned. A true result
        // later means only that initialization was started, not that it finished.
        val context = AndroidData.context ?: return false
        val initConfigBuilder = AppLovinSdkInitializationConfiguration.builder("YOUR_APPLOVIN_SDK_KEY")
        initConfigBuilder.setMediationProvider("max")
        val initConfig = initConfigBuilder.build()
        // Settings are applied on the SDK instance before initialize is launched below, so they
        // are in effect when the SDK starts.
        val appLovinSdkSettings = AppLovinSdk.getInstance(context).settings
        // An empty userId leaves the SDK's user identifier unset rather than assigning a blank
        // one.
        if (userId.isNotEmpty()) appLovinSdkSettings.userIdentifier = userId
        appLovinSdkSettings.setCreativeDebuggerEnabled(false)

        // Verbose SDK logging is switched on only for staging builds; otherwise the SDK's own
        // setting is left as it is.
        if (AdmonMediation.instance.admonConfig.isStagingBuild) appLovinSdkSettings.setVerboseLogging(true)
        // Initialization runs on an IO coroutine and this method returns without waiting. The
        // lambda runs when the SDK finishes, first setting the flag and then notifying
        // maxInitCallback, so a caller that checks getInitializationStatus inside onInitialized
        // sees true.
        CoroutineManager.launchIO {
            AppLovinSdk.getInstance(context).initialize(initConfig) { sdkConfig ->
                isMaxInitialized = true
                println("mediation log: adsSdk: multiMediation: AppLovin Max SDK Init complete, sending Init complete callback")
                println("mediation log: adsSdk: multiMediation: AppLovin Max SDK Init complete, sdkConfig: $sdkConfig")
                maxInitCallback.onInitialized()
            }
        }
        return true

    }

    fun getInitializationStatus(): Boolean {
        return isMaxInitialized
    }

    /**
     * Maps one flag onto two privacy settings: true gives user consent and clears do-not-sell,
     * while false withholds consent and sets do-not-sell. Any exception from the SDK is logged,
     * not thrown.
     */
    fun setConsentStatus(hasConsent: Boolean){
        try {
            println( "mediation log: adsSdk: multiMediation: maxFunctionality: setting user consent status to max. ")
            AppLovinPrivacySettings.setHasUserConsent(hasConsent)
            AppLovinPrivacySettings.setDoNotSell(!hasConsent)
        }catch (e:Exception){ AdmonMediation.instance.admonConfig.logException(e) }
    }

    /**
     * Listener state lives in the companion, so it is shared by every MaxFunctionality instance.
     */
    companion object {
        private var interstitialListener: MaxAdListener? = null
        private var rewardedListener: MaxRewardedAdListener? = null
        private var revenueListener: MaxAdRevenueListener? = null

        /**
         * Copies only the network name, placement, creative id and waterfall name, and only when
         * each is non-null and non-blank; any other field keeps whatever AdData sets by default.
         * For example, an ad with a blank creativeId and no waterfall fills in only networkName
         * and networkPlacement.
         */
        fun getAdInfoFromAdObj(ad: MaxAd): AdData {
            val adData = AdData()
            if (ad.networkName?.isNotBlank() == true) {
                adData.networkName = ad.networkName
            }
            if (ad.networkPlacement?.isNotBlank() == true) {
                adData.networkPlacement = ad.networkPlacement
            }
            if (ad.creativeId?.isNotBlank() == true) {
                adData.creativeId = ad.creativeId
            }

            if (ad.waterfall != null) {
                if (ad.waterfall?.name?.isNotBlank() == true) {
                    adData.waterfallName = ad.waterfall.name
                }
            }
            return adData
        }

        fun getInterstitialAdListener(interstitialController: MaxInterstitialController): MaxAdListener {
            // The listener is built once and cached. Later calls return the same object, which
            // keeps forwarding to the controller passed on the first call.
            if (interstitialListener == null) {
                interstitialListener = object : MaxAdListener {
                    override fun onAdLoaded(ad: MaxAd) {
                        try {
                            println("mediation log: adsSdk: multiMediation: max: interstitial: onAdLoaded")
                            val adData = getAdInfoFromAdObj(ad)
                            // Events whose adUnitId is unknown to MultiMediationDecisionMaker are
                            // dropped without any call to the controller. Each callback below uses
                            // the same lookup-and-return pattern.
                            val name = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId)?.name ?: return
                            interstitialController.onAdLoaded(name, adData, ad.revenue)
                            println("mediation log: adsSdk: multiMediation: max: interstitial: onAdLoaded3: $adData")
                        }catch (e:Exception){
                            AdmonMediation.instance.admonConfig.logException(e)
                        }
                    }

                    // A load failure carries no MaxAd, so the unit is looked up from the raw
                    // adUnitId and only the error message is passed on.
                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        try {
                            val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(adUnitId) ?: return
                            println("mediation log: adsSdk: multiMediation: max: interstitial: onAdFailedToLoad: ${adUnit.name} error: ${error.message}")
                            interstitialController.onAdFailedToLoad(
                                adUnit.name,
                                error.message
                            )
                        }catch (e:Exception){
                            AdmonMediation.instance.admonConfig.logException(e)
                        }
                    }

                    override fun onAdDisplayed(ad: MaxAd) {
                        try {
                            println("mediation log: adsSdk: multiMediation: max: interstitial: onAdDisplayed")
                            val adData = getAdInfoFromAdObj(ad)
                            val name = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId)?.name ?: return
                            // The displayed callback reaches the controller as an impression,
                            // carrying the extracted ad details and the ad's revenue.
                            interstitialController.onAdImpression(name, adData, ad.revenue)
                        }catch (e:Exception){
                            AdmonMediation.instance.admonConfig.logException(e)
                        }
                    }

                    override fun onAdHidden(ad: MaxAd) {
                        try {
                            println("mediation log: adsSdk: multiMediation: max: interstitial: onAdHidden")
                            val name = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId)?.name ?: return
                            // Hiding the full-screen ad is what the controller receives as a
                            // close.
                            interstitialController.onAdClosed(name)
                        }catch (e:Exception){
                            AdmonMediation.instance.admonConfig.logException(e)
                        }
                    }

                    override fun onAdClicked(ad: MaxAd) {
                        println("mediation log: adsSdk: multiMediation: max: interstitial: onAdClicked")
                        val name = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId)?.name ?: return
                        interstitialController.onAdClicked(name)

                    }

                    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                        try {
                            println("mediation log: adsSdk: multiMediation: max: interstitial: onAdFailedToShowFullScreenContent: ${error.message}")
                            val name = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId)?.name ?: return
                            // The display failure is forwarded with the unit name and the SDK's
                            // error message only.
                            interstitialController.onAdDisplayFailed(name, error.message)

                        }catch (e:Exception){
                            AdmonMediation.instance.admonConfig.logException(e)
                        }

                    }
                }

            }
            return interstitialListener!!
        }
        fun getRewardedAdListener(rewardedController: MaxRewardedController): MaxRewardedAdListener {
            // Unlike the interstitial and revenue listeners, a fresh listener is created on every
            // call, each one bound to the controller passed in.
            return object : MaxRewardedAdListener {

                override fun onAdLoaded(ad: MaxAd) {
                    try {
                        println("mediation log: adsSdk: multiMediation: max: rewarded: onAdLoaded")
                        val adData = getAdInfoFromAdObj(ad)
                        val name = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId)?.name ?: return
                        rewardedController.onAdLoaded(name, adData, ad.revenue)

                    }catch (e:Exception){
                        AdmonMediation.instance.admonConfig.logException(e)
                    }
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    try {
                        val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(adUnitId) ?: return
                        println("mediation log: adsSdk: multiMediation: max: rewarded: onAdFailedToLoad: ${adUnit.name} error: ${error.message}")
                        rewardedController.onAdFailedToLoad(
                            adUnit.name,
                            error.message
                        )
                    } catch (e:Exception){
                        AdmonMediation.instance.admonConfig.logException(e)
                    }
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    try {
                        println("mediation log: adsSdk: multiMediation: max: rewarded: onAdDisplayed")
                        val adData = getAdInfoFromAdObj(ad)
                        val name = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId)?.name ?: return
                        rewardedController.onAdImpression(name, adData, ad.revenue)
                    }catch (e:Exception){
                        AdmonMediation.instance.admonConfig.logException(e)
                    }
                }

                override fun onAdHidden(ad: MaxAd) {
                    try {
                        println("mediation log: adsSdk: multiMediation: max: rewarded: onAdHidden")
                        val name = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId)?.name ?: return
                        rewardedController.onAdClosed(name)
                    }catch (e:Exception){
                        AdmonMediation.instance.admonConfig.logException(e)
                    }
                }

                override fun onAdClicked(ad: MaxAd) {
                    println("mediation log: adsSdk: multiMediation: max: rewarded: onAdClicked")
                    val name = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId)?.name ?: return
                    rewardedController.onAdClicked(name)
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    try {
                        println("mediation log: adsSdk: multiMediation: max: rewarded: onAdFailedToShowFullScreenContent: ${error.message}")
                        val name = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId)?.name ?: return
                        rewardedController.onAdDisplayFailed(name, error.message)

                    }catch (e:Exception){
                        AdmonMediation.instance.admonConfig.logException(e)
                    }

                }



                //Rewarded ad listener overrides
                override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                    // Only the unit name reaches the controller; the MaxReward amount and label
                    // are not forwarded.
                    println("mediation log: adsSdk: multiMediation: max: rewarded: onUserRewarded")
                    val name = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId)?.name ?: return
                    rewardedController.onUserEarnedReward(
                        name
                    )
                }
            }
        }


        /**
         * Cached like the interstitial listener, so the MaxAds passed on the first call receives
         * the revenue events for every later caller.
         */
        fun getRevenueListener(ads: MaxAds): MaxAdRevenueListener {
            if (revenueListener == null) {
                revenueListener = object : MaxAdRevenueListener {
                    override fun onAdRevenuePaid(ad: MaxAd) {
                        var revenueData = ""
                        var isRevenueNonEncrypted = false
                        // A failing "encrypted_cpm" lookup is swallowed and leaves revenueData
                        // empty, which triggers the revenue fallback below.
                        try {
                            revenueData = ad.getAdValue("encrypted_cpm", "")
                            isRevenueNonEncrypted = false
                        }catch (e:Exception){}
                        // A non-empty encrypted_cpm string is sent as-is with the flag false.
                        // Otherwise the plain revenue double is formatted by
                        // MediationUtil.toNonScientificString and the flag is true. For example,
                        // an ad with no encrypted_cpm value sends its formatted revenue with
                        // isRevenueNonEncrypted = true.
                        if(revenueData.isNotEmpty()) isRevenueNonEncrypted = false else {
                            revenueData = MediationUtil.toNonScientificString(ad.revenue)
                            isRevenueNonEncrypted = true
                        }
                        // The name lookup happens after the revenue string is built, and an
                        // unknown ad unit drops the event.
                        val name = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId)?.name ?: return
                        // ad.revenue is always passed as the raw number next to revenueData,
                        // together with the ad format label and network name.
                        ads.onRevenuePaid(
                            name,
                            ad.revenue,
                            isRevenueNonEncrypted,
                            revenueData,
                            ad.format.label,
                            ad.networkName
                        )
                    }

                }
            }
            return revenueListener!!
        }
    }

    fun showMediationDebugger() {
        // Without a context the debugger is not shown and the caller is not told.
        val context = AndroidData.context ?: return
        AppLovinSdk.getInstance(context).showMediationDebugger()
    }
}
