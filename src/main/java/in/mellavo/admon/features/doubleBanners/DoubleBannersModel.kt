/*
 * Holds the double-banner runtime settings and passes every banner operation to a
 * DoubleBannersInterface implementation. setDoubleBannerNative must run before any forwarding
 * method. loadRuntimes parses a config string and fills minDiff, the two extra intervals and
 * runtimeId. Only this class can write those four fields.
 */
package `in`.mellavo.admon.features.doubleBanners

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class DoubleBannersModel {
    /**
     * Accessing this before setDoubleBannerNative throws UninitializedPropertyAccessException.
     */
    private lateinit var doubleBannersNative: DoubleBannersInterface
    /**
     * minDiff and runtimeId stay at -1, and the intervals at 0, until a runtime config is applied.
     */
    var minDiff: Int = -1
        private set
    var additionalRefreshInterval: Int = 0
        private set
    var additionalReloadInterval: Int = 0
        private set
    var runtimeId: Int = -1
        private set

    /**
     * Stops at the first invalid part; an empty list counts as valid.
     */
    private fun areRuntimeStringsValid(runtimeData: List<String>): Boolean {
        runtimeData.forEach {
            if (!MediationUtil.isStringValid(it)) return false
        }
        return true
    }

    fun bannerCreateAdView(adUnit: AdUnitBanner) {
        doubleBannersNative.bannerCreateAdView(adUnit)
    }

    fun bannerHide(adUnit: AdUnitBanner) {
        doubleBannersNative.hideBanner(adUnit)
    }

    fun bannerShow(adUnit: AdUnitBanner, disableAutoRefresh: Boolean, position: String) {
        doubleBannersNative.showBanner(adUnit, disableAutoRefresh, position)
    }


    fun checkAndVerifyAdUnitBasedOnSelectiveInit(adUnitId: String): Boolean {
        return doubleBannersNative.checkAndVerifyAdUnitBasedOnSelectiveInit(adUnitId)
    }

    fun createBannerAdUnit(
        name: String,
        adUnitIdentifier: String?
    ): AdUnitBanner {
        return doubleBannersNative.createBannerAdUnit(name, adUnitIdentifier)
    }

    fun load(adUnit: AdUnitBanner): Boolean {
        return doubleBannersNative.load(adUnit)
    }

    fun getAdUnitForAdUnitId(
        adUnitId: String
    ): AdUnitBanner? {
        return doubleBannersNative.getAdUnitForAdUnitId(adUnitId)
    }

    fun getAdUnitForName(name: String): AdUnitBanner? {
        return doubleBannersNative.getAdUnitForName(name)
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        doubleBannersNative.updateAdUnitIdToNameMap(adUnitId, name)
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner?) {
        doubleBannersNative.updateNameToAdUnitMap(name, adUnit)
    }

    fun getAdUnitWithNullAdView(): AdUnitBanner? {
        return doubleBannersNative.getAdUnitWithNullAdView()
    }

    fun getAllAdUnits(): List<AdUnitBanner> {
        return doubleBannersNative.getAllAdUnits()
    }

    fun getNumberOfAdUnitsInitialised(): Long {
        return doubleBannersNative.getNumberOfAdUnitsInitialised()
    }

    fun getNumberOfAdUnitsLoaded(): Int {
        return doubleBannersNative.getNumberOfAdUnitsLoaded()
    }

    fun setDynamicBids(adUnit: AdUnitBanner, cpmCeil: String, cpmFloor: String, disablePrecache: Boolean): Boolean {
        return doubleBannersNative.setDynamicBids(adUnit, cpmCeil, cpmFloor, disablePrecache)
    }

    // Runtime configs are separated by "##"; each is "variants:minDiffs:refresh@reload",
    // the first one listing the current banner variant is applied.
    fun loadRuntimes(runtimeString: String): Boolean {
        if (!MediationUtil.isStringValid(runtimeString)) {
            return false
        }
        try {
            runtimeString.split("##")
                .forEachIndexed { configIndex, runtimeConfig ->
                    runtimeConfig.split(":").apply {
                        // A config with fewer than three parts ends the whole load with false,
                        // even if a later config would match.
                        if (this.size < 3) return false
                        if (!areRuntimeStringsValid(this)) {
                            return false
                        }

                        // A variant that is not a number throws NumberFormatException, which the
                        // catch below turns into false.
                        val bannerVariants = this[0].split("_").map { it.toInt() }
                        if (!bannerVariants.contains(
                                AdmonMediation.instance.admonConfig.bannerVariant)) {
                            // Skips to the next config if this one does not list the current
                            // banner variant.
                            return@forEachIndexed
                        }

                        // Records which "##"-separated config was used, counting from 0.
                        runtimeId = configIndex

                        val payerStatus = AdmonMediation.instance.payerStatus
                        // The minDiff list holds the payer value first and the non-payer value
                        // second. For example, with "1_2:30_60:5@10", banner variant 2 and a
                        // non-payer, minDiff is 60, the refresh interval is 5 and the reload
                        // interval is 10.
                        val index = if (!payerStatus) 1 else 0

                        // A list with too few values throws IndexOutOfBoundsException, which is
                        // caught below. By then runtimeId is already set.
                        minDiff = this[1].split("_").map { it.toInt() }[index]

                        this[2].let {
                            val arr = it.split("@").map { intVar -> intVar.toInt() }
                            // With fewer than two "@" values, both intervals keep their earlier
                            // values.
                            if (arr.size >= 2) {
                                additionalRefreshInterval = arr[0]
                                additionalReloadInterval = arr[1]
                            }
                        }


                        Logger.d("mediation log: max: double banners: minDiff: $minDiff")
                        Logger.d("mediation log: max: double banners: additionalRefreshInterval: $additionalRefreshInterval")
                        Logger.d("mediation log: max: double banners: additionalReloadInterval: $additionalReloadInterval")
                        // This return leaves the lambda and makes loadRuntimes return true, so the
                        // first matching config wins.
                        return true
                    }
                }

            // No config matched the variant, so every field keeps its earlier value.
            return true
        } catch (e: Exception) {
            // Any parse error is logged and the method returns false.
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    fun setDoubleBannerNative(doubleBannersNative: DoubleBannersInterface) {
        // Must be called before any method that forwards to the implementation.
        this.doubleBannersNative = doubleBannersNative
    }
}
