/*
 * Declares the banner operations that DoubleBannersModel hands off to one implementation:
 * creating, showing and hiding ad views, loading, setting bid limits, and looking up and counting
 * banner ad units by id or name.
 */
package `in`.mellavo.admon.features.doubleBanners

import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner

interface DoubleBannersInterface {
    fun bannerCreateAdView(adUnit: AdUnitBanner)
    fun hideBanner(adUnit: AdUnitBanner)
    fun showBanner(adUnit: AdUnitBanner, disableAutoRefresh: Boolean, position: String)
    fun checkAndVerifyAdUnitBasedOnSelectiveInit(adUnitId: String): Boolean
    fun createBannerAdUnit(
        name: String,
        adUnitIdentifier: String?
    ): AdUnitBanner

    fun load(adUnit: AdUnitBanner): Boolean
    fun getAdUnitForAdUnitId(
        adUnitId: String
    ): AdUnitBanner?

    fun getAdUnitForName(name: String): AdUnitBanner?
    fun updateAdUnitIdToNameMap(adUnitId: String, name: String)
    /**
     * The ad unit is nullable, so a name can be mapped to null.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner?)
    fun getAdUnitWithNullAdView(): AdUnitBanner?
    fun getAllAdUnits(): List<AdUnitBanner>
    fun getNumberOfAdUnitsInitialised(): Long
    fun getNumberOfAdUnitsLoaded(): Int
    /**
     * Returns a Boolean, which the model passes straight back to its caller.
     */
    fun setDynamicBids(adUnit: AdUnitBanner, cpmCeil: String, cpmFloor: String, disablePrecache: Boolean): Boolean
}
