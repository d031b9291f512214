/*
 * Declares the game-side settings and callbacks that the ad library needs. Abstract members, such
 * as user country, consent and feature flags, must be supplied by the host. Open hooks default to
 * doing nothing or to returning false or zero. A subclass is stored on AdmonMediation during
 * initialize, and other code reads it from there, for example to log exceptions.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.model.adUnitModel.AdUnit

abstract class AdmonConfig {
    abstract val isTabletOrIPad: Boolean
    abstract val gid: Int
    abstract val limitedAdTypesInitBannerRefreshInterval: Int
    abstract val bannerVariant: Int
    abstract val forceCloseTime: Long
    abstract val userCountry: String
    abstract val userInstallSource: String
    abstract val calenderDayForUser: Int
    abstract val screen: String
    abstract val deviceAvailableMemory: String
    abstract val userConsentStatus: Boolean
    abstract val featureFlags: Map<String, Boolean>
    abstract val buildNo: String
    abstract val applicationBundleId: String
    abstract val isStagingBuild: Boolean
    abstract val isBannerAtTop: Boolean
    abstract val availableMemory: Long
    abstract val deviceVolumePercentage: String
    abstract val userInstallTime: Long
    abstract val audioAdsStatus: Boolean
    abstract val uidToken: String
    abstract val userSyncId: String
    abstract fun isAndroid(): Boolean
    abstract fun getIsDtBuild(): Boolean
    abstract fun getIsTablet(): Boolean
    abstract fun getIsMultiMediationEnabled(): Boolean
    abstract fun getDeviceWidth(): Int
    abstract fun getDeviceHeight(): Int
    abstract fun setEvtaVioUiConfig(position: Int)
    abstract fun setFlagNotShowAppOpenAdOnResume(source: String)
    abstract fun setAdAppPauseStatus(status: Boolean, screen: String)
    abstract fun getIsScreenValidForW2eVariableGrant(screenName: String, blockedScreens: List<String>): Boolean

    // Force-close ads feature of the host
    abstract fun didForceCloseAd(): Boolean
    abstract fun updateForceCloseAdDisplayed(adUnit: AdUnit)
    abstract fun updateForceCloseAdClick()
    abstract fun updateForceCloseAdHidden()
    abstract fun updateForceCloseGrantApproved()

    // Game callbacks on ad events, and the ad revenue the host stores
    abstract fun updateForAdView(adUnit: AdUnit)
    abstract fun rvClosedCallback()
    abstract fun rvGrantRewardCallback()
    abstract fun sendInterstitialAdDismissCallback()
    abstract fun sendDataBeforeAdLoad()
    abstract fun calculateAndStoreAdRevenueOnClientForMax(
        adUnitId: String,
        adFormat: String,
        sourceNetworkName: String,
        sourceUnitId: String,
        adRevenue: String,
        placementId: String
    )

    // Ads of the game's own (pspn) shown in place of rewarded ads
    abstract fun canShowPspnAds(lessThanHalfLevelFlag: Boolean): Boolean
    abstract fun checkAndShowPspnAd(): Boolean
    abstract fun turnOffPspnRewardedFlow()

    /// Memory usage fields
    open val memoryTrackingViewSwitch: Boolean
        get() = false
    /**
     * Defaults to zero, so memory tracking stays inactive unless a subclass overrides both this
     * and the view switch.
     */
    open val memoryTrackingUnderSamplingRate: Int
        get() = 0

    abstract fun setUidTokenToNetworks()
    open fun createRvAdObj(adUnitId: String) {
    }
    abstract fun getExperimentVariant(key: String): Int
    abstract fun trackCounter(
        k: String,
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    )

    abstract fun getRuntime(key: String): String
    abstract fun makeGameCall(className: String, methodName: String, data: String)
    open fun isAnyAdAvailableNative(
        placementType: Int,
        screen: String,
        isUserTriggered: Boolean
    ): Boolean {
        return false
    }

    open fun showAnyAdAvailableNative(
        placementType: Int,
        screen: String,
        puzzleInfo: String
    ): Boolean = false

    open fun checkAndVerifyAdUnitBasedOnSelectiveInit(adUnitId: String): Boolean {
        return false
    }

    open fun updateAdUnitLoadStatus(isLoaded: Boolean, adUnit: AdUnit) {
    }

    open fun trackMemoryForUser(adUnit: AdUnit, type: String) {
    }

    open fun checkAndLoad(adUnit: AdUnit, requestReason: String) {

    }

    open fun checkAndInitAppOpenAds() {

    }

    /**
     * By default every placement type reports zero time since its last close.
     */
    open fun getTimeSinceLastClose(placementType: Int) = 0L
    abstract fun sendHistoricalClientDataToNative(data: List<List<Double>>)
    /**
     * The default swallows the exception, and the helper methods in DecisionMakerInterFace send
     * their caught exceptions here.
     */
    open fun logException(e: Exception) {}

    // This function is used to get if any ad is playing as value
    open val isAnyFullScreenAdPlaying: Boolean
        get() = false
}
