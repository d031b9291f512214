/*
 * Wraps a MaxFunctionality object and one controller per ad format behind a single entry point
 * used by a MultiMediationDecisionMaker. Load and show requests are routed by the ad unit's
 * mediationAdType to the banner, interstitial or rewarded controller, and are refused with false
 * until the SDK reports that it is initialized. The controllers receive this instance and report
 * ad events back through the on-methods, which log each event and forward it to the decision
 * maker, tagged with the constant 1. setUserId has to run before initialize for the id to reach
 * the SDK.
 */
package `in`.mellavo.admon.adSources.max

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.banner.MaxBannerController
import `in`.mellavo.admon.adSources.max.interstitial.MaxInterstitialController
import `in`.mellavo.admon.adSources.max.rewarded.MaxRewardedController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker

class MaxAds(decisionMaker: MultiMediationDecisionMaker) {

    /**
     * The same decision maker is given to the banner controller directly and to each new init
     * callback, so all of them report to one place.
     */
    private val decisionMaker = decisionMaker
    private var maxFunctionality = MaxFunctionality()
    private var maxBannerController = MaxBannerController(this, decisionMaker)
    private var maxInterstitialController = MaxInterstitialController(this)
    private var maxRewardedController = MaxRewardedController(this)
    /**
     * Read only by initialize, which passes the current value, so a later setUserId call does not
     * reach an SDK that is already initialized.
     */
    private var userId = ""

    fun getSdkInitStatus(): Boolean {
        return maxFunctionality.getInitializationStatus()
    }

    fun hideBanner(adUnitName: String): Boolean {
        // Returns false, without touching the banner controller, while initialization is
        // incomplete; requestAdUnit and showAd use the same guard.
        if(!maxFunctionality.getInitializationStatus())
            return false

        return maxBannerController.hideBannerAd(adUnitName)
    }

    fun initialize(): Boolean {
        try {
            // A new callback is built on every call, so repeated initialize calls each hand the
            // SDK a fresh callback tied to the same decision maker.
            val maxInitCallback = MaxInitCallback(decisionMaker)
            return maxFunctionality.initializeMaxSdk(maxInitCallback, userId)
        }
        catch (e: Exception) {
            // Setup failures are logged through the global AdmonMediation config and reported as
            // false instead of being thrown.
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }

    fun onAdClicked(adUnitName: String) {
        println("mediation log: adsSdk: multiMediation: maxAds: onAdClicked: "+adUnitName)
        decisionMaker.onAdClicked(1, adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        println("mediation log: adsSdk: multiMediation: maxAds: onAdClosed: "+adUnitName)
        decisionMaker.onAdHidden(1, adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        println("mediation log: adsSdk: multiMediation: maxAds: onAdDisplayFailed: "+adUnitName)
        decisionMaker.onAdDisplayFailed(1, adUnitName, errorString)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        println("mediation log: adsSdk: multiMediation: maxAds: onAdLoadFailed: "+adUnitName)
        decisionMaker.onAdLoadFailed(1, adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData, revenue: Double) {
        println("mediation log: adsSdk: multiMediation: maxAds: onAdImpression: "+adUnitName + ", revenue: "+revenue)
        // The ad's network and creative details are sent to the decision maker before the
        // displayed event is raised.
        decisionMaker.updateAdInfo(adUnitName, adData.networkName, adData.networkPlacement, adData.creativeId, adData.creativeId, null)
        decisionMaker.onAdDisplayed(1, adUnitName, revenue)
    }

    fun onAdLoaded(adUnitName: String, adInfo: AdData, revenue: Double) {
        println("mediation log: adsSdk: multiMediation: maxAds: onAdLoaded: "+adUnitName + ", revenue:"+ revenue)
        // Load events follow the same order: first the ad details, then the loaded event with its
        // revenue.
        decisionMaker.updateAdInfo(adUnitName, adInfo.networkName, adInfo.networkPlacement, adInfo.creativeId, adInfo.creativeId, null)
        decisionMaker.onAdLoaded(1, adUnitName, revenue)
    }

    fun onAdOpened(adUnitName: String) {
        //not implemented
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, isRevenueNonEncrypted: Boolean, revenueData: String, adLabel: String, networkName: String) {
        println("mediation log: adsSdk: multiMediation: maxAds: onRevenuePaid: "+adUnitName + ", revenue:"+ revenue + " isRevenueNonEncrypted: " + isRevenueNonEncrypted)
        decisionMaker.onRevenuePaid(1, adUnitName, revenue, isRevenueNonEncrypted, revenueData, "", adLabel, networkName)
    }

    fun onUserEarnedReward(adUnitName: String) {
        println("mediation log: adsSdk: multiMediation: maxAds: onUserEarnedReward: "+adUnitName)
        // Rewards are forwarded without the source tag 1, unlike the other events.
        decisionMaker.onUserRewarded(adUnitName)
    }

    fun requestAdUnit(adUnit: AdUnit): Boolean {
        if(!maxFunctionality.getInitializationStatus()) return false
        // 1 = interstitial, 2 = banner, 3 = rewarded
        return when(adUnit.mediationAdType) {
            2 -> {
                maxBannerController.loadBannerAd(adUnit)
            }
            1 -> {
                maxInterstitialController. loadInterstitialAd(adUnit)
            }
            3 -> {
                maxRewardedController. loadRewardedAd(adUnit)
            }
            else -> {
                false
            }
        }
    }

    fun setUserConsentStatus(consentStatus: Boolean) {
        maxFunctionality.setConsentStatus(consentStatus)
    }

    fun setUserId(userId: String?) {
        // A null id is ignored, so the previous value stays in place.
        if(userId != null)
            this.userId = userId
    }

    fun showAd(adUnit: AdUnit): Boolean {
        if(!maxFunctionality.getInitializationStatus()) return false
        // 1 = interstitial, 2 = banner, 3 = rewarded
        return when(adUnit.mediationAdType) {
            2 -> {
                maxBannerController.showAd(adUnit)
            }
            1 -> {
                maxInterstitialController.showAd(adUnit)
            }
            3 -> {
                maxRewardedController.showAd(adUnit)
            }
            else -> {
                false
            }
        }
    }

    fun showMediationDebugger() {
        // Does nothing before initialization, so the debugger cannot open on an uninitialized SDK.
        if(!maxFunctionality.getInitializationStatus()) return
        maxFunctionality.showMediationDebugger()
    }
}
