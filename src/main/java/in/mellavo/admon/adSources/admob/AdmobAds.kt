/*
 * Connects AdMob to the mediation layer. Load and show requests are routed by the ad unit's
 * mediationAdType to a banner, interstitial or rewarded controller. Their callbacks come back
 * through the on* methods and are forwarded to the shared MultiMediationDecisionMaker, most of
 * them with the constant 5 as the first argument. Loads, shows, banner hiding and the debugger are
 * refused until admobFunctionality reports initialization, so initialize has to run first. Prices
 * sent on load and impression are divided by 1000 before they reach the decision maker.
 */
package `in`.mellavo.admon.adSources.admob

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.banners.AdmobBannerController
import `in`.mellavo.admon.adSources.admob.interstitial.AdmobInterstitialController
import `in`.mellavo.admon.adSources.admob.rewarded.AdmobRewardedController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.MediationUtil

class AdmobAds(private val decisionMaker : MultiMediationDecisionMaker){
    /**
     * This is the only source of the initialization flag that guards requestAdUnit, showAd,
     * hideBanner and showMediationDebugger.
     */
    private var admobFunctionality = AdmobFunctionality()
    /**
     * Only the banner controller also receives the decision maker; the interstitial and rewarded
     * controllers get just this adapter.
     */
    private var admobBannerController = AdmobBannerController(this, decisionMaker)
    private var admobInterstitialController = AdmobInterstitialController(this)
    private var admobRewardedController = AdmobRewardedController(this)

    /**
     * The flag is re-read on every access, so it follows whatever admobFunctionality currently
     * reports rather than a value captured when initialize ran.
     */
    val sdkInitStatus: Boolean
        get() {
           return admobFunctionality.initializationStatus
        }

    fun hideBanner(adUnitName: String): Boolean {
        // Before initialization no banner is touched and false is returned, the same result as a
        // failed hide.
        if(!admobFunctionality.initializationStatus)
            return false
        println("mediation log: adsSdk: multiMediation: admobAds: hideBanner: $adUnitName")
        return admobBannerController.hideBannerAd(adUnitName)
    }

    /**
     * True only means initializeGoogleSdk returned without throwing, while readiness is read
     * through sdkInitStatus. Any exception is logged through the app config and turned into false.
     */
    fun initialize(): Boolean {
        return try {
            val initCallback = AdmobInitCallback(decisionMaker)
            admobFunctionality.initializeGoogleSdk(initCallback)
            true
        } catch (ex: Exception){
            AdmonMediation.instance.admonConfig.logException(ex)
            false
        }
    }


    fun isPreloadAdUnit(adUnitName : String): Boolean {
        // This is a case-insensitive substring match, so "Inter_pre_1" and "INTERPRE" both count
        // as preload units.
        return adUnitName.uppercase().contains("PRE")
    }


    fun onAdClicked(adUnitName: String){
        println("mediation log: adsSdk: multiMediation: admobAds: onAdClicked: $adUnitName")
        decisionMaker.onAdClicked(5, adUnitName)
    }

    fun onAdClosed(adUnitName: String){
        println("mediation log: adsSdk: multiMediation: admobAds: onAdClosed: $adUnitName")
        decisionMaker.onAdHidden(5, adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String){
        println("mediation log: adsSdk: multiMediation: admobAds: onAdDisplayFailed: $adUnitName")
        decisionMaker.onAdDisplayFailed(5, adUnitName, errorString)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String){
        println("mediation log: adsSdk: multiMediation: admobAds: onAdLoadFailed: $adUnitName")
        decisionMaker.onAdLoadFailed(5, adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData){
        println("mediation log: adsSdk: multiMediation: admobAds: onAdImpression: $adUnitName")
        decisionMaker.updateAdInfo(adUnitName, adData.networkName, adData.networkPlacement,
            adData.creativeId, adData.creativeId, null)
        val adUnitModel = decisionMaker.getAdUnitForAdUnitName(adUnitName)
        // A missing ad unit or cpm falls back to 0.0. The cpm is divided by 1000, so a cpm of 2.0
        // is reported as 0.002.
        val cpm = adUnitModel?.cpm?:0.0
        decisionMaker.onAdDisplayed(5, adUnitName, cpm/1000)
    }

    fun onAdOpened(adUnitName: String, adData: AdData){
    }

    fun onAdLoaded(adUnitName: String, adData: AdData){
        println("mediation log: adsSdk: multiMediation: admobAds: onAdLoaded: $adUnitName")
        // Unknown ad unit names are dropped silently, and no load event is forwarded.
        val adUnitModel = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        // The price starts from the configured floor, not a realised price, and a load bucket
        // index of -1 skips any adjustment.
        var cpm  = adUnitModel.cpmFloor.toDouble()
        val isPreload = isPreloadAdUnit(adUnitName)
        if(adUnitModel.loadBucketIndex != -1){
            // Type 2, which requestAdUnit routes to banners, keeps the raw floor. Interstitials
            // pass the preload flag to their multiplier, while rewarded units do not.
            when(adUnitModel.mediationAdType){
                2->{
                    // not used yet
                }
                1->{
                    cpm *= decisionMaker.interstitialController.getAdmobFloorFixMultiplier(
                        adUnitModel.loadBucketIndex, isPreload)
                }
                3->{
                    cpm *= decisionMaker.rewardedController.getAdmobFloorFixMultiplier(
                        adUnitModel.loadBucketIndex)
                }
            }
        }
        decisionMaker.updateAdInfo(adUnitName, adData.networkName, adData.networkPlacement,
            adData.creativeId, adData.creativeId, null)
        // For example, a floor of 5 with a multiplier of 1.2 gives 6.0, which is reported as
        // 0.006.
        decisionMaker.onAdLoaded(5, adUnitName, cpm/1000)
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData){
        println("mediation log: adsSdk: multiMediation: admobAds: onRevenuePaid: $adUnitName revenue:$revenue ")
        decisionMaker.updateAdInfo(adUnitName, adData.networkName, adData.networkPlacement,
            adData.creativeId, adData.creativeId, null)
        // Unlike the load and impression paths, revenue is passed through without dividing by
        // 1000.
        decisionMaker.onRevenuePaid(5, adUnitName, revenue, true,
            MediationUtil.toNonScientificString(revenue), "", "", "")
    }

    fun onUserEarnedReward(adUnitName: String, rewardAmount: Double, rewardType: String){
        println("mediation log: adsSdk: multiMediation: admobAds: onUserEarnedReward: $adUnitName")
        // The reward amount and type are not forwarded; only the ad unit name reaches the decision
        // maker.
        decisionMaker.onUserRewarded(adUnitName)
    }

    fun requestAdUnit(adUnit: AdUnit, loadReason: String): Boolean {
        if(!admobFunctionality.initializationStatus)
            return false
        println("mediation log: adsSdk: multiMediation: admobAds: loadAdUnit: ${adUnit.name}")

        // Mapping by mediationAdType: 2 goes to banners, 1 to interstitials and 3 to rewarded, and
        // only interstitials receive loadReason. Any other value is refused with false.
        when(adUnit.mediationAdType){
            2->{
                return admobBannerController.loadBannerAd(adUnit)
            }
            1->{
                return admobInterstitialController.loadInterstitialAd(adUnit, loadReason)
            }
            3->{
                return admobRewardedController.loadRewardedAd(adUnit)
            }
            else->{
                return false
            }
        }
    }

    fun setUserConsentStatus(status: Boolean){
        // This is called on the AdmobFunctionality type rather than the held instance and, unlike
        // the load and show paths, is not gated on initialization.
        AdmobFunctionality.setConsentStatus(status)
    }

    fun showAd(adUnit: AdUnit): Boolean {
        if(!admobFunctionality.initializationStatus)
            return false
        println("mediation log: adsSdk: multiMediation: admobAds: showAdUnit: ${adUnit.name}")
        // Uses the same type mapping as requestAdUnit, and the result is whatever the chosen
        // controller returns.
        when(adUnit.mediationAdType){
            2->{
                return admobBannerController.showAd(adUnit)
            }
            1->{
                return admobInterstitialController.showAd(adUnit)
            }
            3->{
                return admobRewardedController.showAd(adUnit)
            }
            else->{
                return false
            }
        }
    }

    fun showMediationDebugger(){
        // Before initialization this silently does nothing.
        if(!admobFunctionality.initializationStatus)
            return
        println("mediation log: adsSdk: multiMediation: admobAds: showMediationDebugger")
        admobFunctionality.showMediationDebugger()
    }
}
