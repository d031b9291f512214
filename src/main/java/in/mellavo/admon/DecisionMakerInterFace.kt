/*
 * Defines the callbacks the ad library uses to consult the host's ad-unit decision logic and to
 * report ad lifecycle events. It also provides default helpers built on getSortedCpmArray. The
 * helpers parse entries of the form name:value, skip malformed ones, and treat a value above zero
 * as loaded. Any exception, such as a non-numeric value, is passed to the config's logException,
 * and the helper then falls back to an empty string or zero.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.model.adTypeModel.BannerAdModel
import `in`.mellavo.admon.model.adTypeModel.InterstitialAdModel
import `in`.mellavo.admon.model.adTypeModel.RewardedAdModel
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv

interface DecisionMakerInterFace {

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun getAdUnitForAdUnitName(adUnitName: String): AdUnit?
    fun getCpmComparisonMultiplier(adUnit: AdUnit): Double
    fun getSortedCpmArray(placementType: Int, useAdjusted: Boolean): Array<String>?
    fun getInitStatusOfSource(adSource: Int): Boolean
    fun getMaxLoadedRevenueForGamePlacement(adType: Int): Double
    fun getAdUnitsForAdType(adType: Int): String
    fun getAdUnitUsedForFloorLogic(mediationAdType: Int): AdUnit? = null
    fun onAdLoaded(mediationSource: Int, adUnitId: String, revenue: Double)
    fun onAdLoadFailed(mediationSource: Int, adUnitId: String, error: String)

    fun onAdDisplayed(mediationSource: Int, adUnitId: String, revenue: Double)
    fun onAdDisplayFailed(mediationSource: Int, adUnitId: String?, error: String)
    fun onAdHidden(mediationSource: Int, adUnitId: String)
    fun onAdClicked(mediationSource: Int, adUnitId: String)
    fun sendDataBeforeAdLoad()
    fun onRevenuePaid(
        mediationSource: Int,
        adUnitId: String,
        adRevenue: Double,
        isRevenueNonEncrypted: Boolean,
        revenueData: String?,
        customAdapterNetwork: String?,
        adLabel: String?,
        networkName: String
    )

    fun onUserRewarded(adUnitId: String)
    fun getEligibleAdUnitNamesForPlacement(adSource: Int): String

    fun updateAdInfo(
        adUnitId: String?,
        networkServed: String?,
        networkPlacementId: String?,
        creativeId: String?,
        creativeReviewId: String?,
        waterfallName: String?
    )

    /**
     * Finds the one-based position of the named unit in the adjusted sorted list. For
     * ["a:0.5","b:0.0","c:1.2"], unit a gives "1" and c gives "3", because skipped or zero entries
     * still count toward the index. Unit b gives "" because its value is not above zero. An
     * unknown name, an empty list or no match also gives "".
     */
    fun getAdUnitRankForPlacement(placementType: Int, adUnitName: String): String {
        try {
            val targetAdUnit = getAdUnitForAdUnitName(adUnitName) ?: return ""

            val sortedFloorPriceArray = getSortedCpmArray(placementType, true)
            if (sortedFloorPriceArray.isNullOrEmpty()) {
                return ""
            }

            sortedFloorPriceArray.forEachIndexed { index, element ->
                val elementSplit = element.split(":")
                if (elementSplit.size != 2) {
                    return@forEachIndexed
                }
                val elementAdUnit = elementSplit[0]
                if (elementAdUnit == targetAdUnit.name) {
                    // This return exits the whole function from inside the inline forEachIndexed
                    // lambda, so the first matching entry decides the result.
                    return if (elementSplit[1].toDouble() > 0.0) (index + 1).toString() else ""
                }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return ""
    }

    /**
     * Counts entries whose value is above zero. For ["a:0.5","b:0.0","bad"] the result is 1,
     * because b is zero and bad has no colon, so it is skipped.
     */
    fun getTotalLoadedAdUnits(placementType: Int): Int {
        try {
            var totalLoadedAdUnits = 0
            val sortedFloorPriceArray = getSortedCpmArray(placementType, true)
            if (sortedFloorPriceArray.isNullOrEmpty()) {
                return totalLoadedAdUnits
            }

            sortedFloorPriceArray.forEachIndexed { _, element ->
                val elementSplit = element.split(":")
                if (elementSplit.size != 2) {
                    return@forEachIndexed
                }
                if (elementSplit[1].toDouble() > 0.0) {
                    totalLoadedAdUnits += 1
                }
            }
            return totalLoadedAdUnits
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        // Reached only after an exception, since the try block otherwise returns.
        return 0
    }


    fun getRewardedAdModel(): RewardedAdModel
    fun getInterstitialAdModel(): InterstitialAdModel
    fun getBannerAdModel(): BannerAdModel

    fun getUserPhaseLimitedAdTypes() : Int

    fun postBidInitComplete()

    fun isCachingMultipleItEnabledForUser() : Boolean

    fun checkAndInitAppOpenAds()

    fun isAnyFullScreenAdPlaying(): Boolean

    fun showAnyAdUnitAvailable(adUnitNames: Array<String?>, shownAs: Int): Boolean

    /**
     * Registers the unit under the name in the model of its placement: interstitial (1), rewarded
     * (3) or banner (2). A null unit or another placement changes nothing.
     */
    fun updateNameToAdUnitMap(gamePlacement: Int, adUnitName: String, adUnit: AdUnit?) {
        when (adUnit) {
            is AdUnitIt -> if (gamePlacement == 1) getInterstitialAdModel().updateNameToAdUnitMap(adUnitName, adUnit)
            is AdUnitRv -> if (gamePlacement == 3) getRewardedAdModel().updateNameToAdUnitMap(adUnitName, adUnit)
            is AdUnitBanner -> if (gamePlacement == 2) getBannerAdModel().updateNameToAdUnitMap(adUnitName, adUnit)
            else -> {}
        }
    }

    fun getBannerHiddenCount(): Int = getBannerAdModel().bannerHiddenCount

    fun getLastBannerLoadTime(): Long = getBannerAdModel().getLastBannerLoadTime()

    fun getTimeFromLastBannerHide(): Long = getBannerAdModel().getTimeFromLastBannerHide()

    fun getTimeFromLastBannerViewRequest(): Long = getBannerAdModel().getTimeFromLastGameViewRequest()
}
