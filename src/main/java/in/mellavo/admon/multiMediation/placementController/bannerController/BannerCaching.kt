package `in`.mellavo.admon.multiMediation.placementController.bannerController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner

/**
 * Banner caching experiment: several banner units, each with its own refresh and reload interval,
 * and the price ceil/floor from history (PCB) once the user is old enough.
 */
class BannerCaching {

    var bannerCachingEnabled = false
    var isPcbEligible = false
        private set
    val bannerCachingRuntimes: BannerCachingRuntimes = BannerCachingRuntimes()

    val adUnitsToInit: List<String>
        get() = bannerCachingRuntimes.adUnitsToInit
    val timeToInitialize: Int
        get() = bannerCachingRuntimes.timeToInitialize
    val earliestLoadedShowFlag: Boolean
        get() = bannerCachingRuntimes.showEarliestLoadedFlag

    private fun checkEligibility(): Boolean {
        val isPayer = AdmonMediation.instance.featureController.historicClient.userPayerStatus
        val calenderDay = AdmonMediation.instance.featureController.historicClient.calenderDayForUser
        // a min diff of -1 disables caching for that user group
        val minDiff = if (isPayer) bannerCachingRuntimes.payerMinDiff else bannerCachingRuntimes.nonPayerMinDiff
        return minDiff != -1 && calenderDay >= minDiff
    }

    fun loadBannerCaching(variant: Int): Boolean {
        println("mediation log: adsSdk: multiMediation: bannerCaching: loading runtimes")
        val set1 = AdmonMediation.instance.admonConfig.getRuntime("admon_multi_banner_set1")
        val set2 = AdmonMediation.instance.admonConfig.getRuntime("admon_multi_banner_set2")
        val set3 = AdmonMediation.instance.admonConfig.getRuntime("admon_multi_banner_set3")

        if (bannerCachingRuntimes.loadRuntimes("${set1}#${set2}#${set3}", variant)) {
            if (checkEligibility()) {
                bannerCachingEnabled = true
                isPcbEligible = AdmonMediation.instance.featureController.historicClient.calenderDayForUser >=
                        bannerCachingRuntimes.pcbRuntimes.minDiff
                println("mediation log: adsSdk: multiMediation: bannerCaching: userEligible, pcb: $isPcbEligible")
                return true
            }
            println("mediation log: adsSdk: multiMediation: bannerCaching: user not eligible")
        }
        return false
    }

    /**
     * (refresh, reload) in seconds for the unit: the entries at the unit's index in adUnitsToInit,
     * replaced by the limits of the network that served it when that network is listed. -1 where
     * nothing applies.
     */
    fun getRefreshReloadForAdUnit(adUnit: AdUnitBanner): Pair<Int, Int> {
        var refreshReload = Pair(-1, -1)
        val index = adUnitsToInit.indexOf(adUnit.name)
        if (index != -1) {
            refreshReload = Pair(
                bannerCachingRuntimes.refreshInterval.getOrNull(index)?.toIntOrNull() ?: -1,
                bannerCachingRuntimes.reloadInterval.getOrNull(index)?.toIntOrNull() ?: -1
            )
        }
        bannerCachingRuntimes.networksToConsider[adUnit.networkServed]?.let {
            refreshReload = Pair(it.refreshInterval, it.reloadInterval)
        }
        return refreshReload
    }
}
