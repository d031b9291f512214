/*
 * Tracks banner ad units by name and by ad unit id, along with when the game last asked to hide or
 * view banners and how many hides occurred. Lookups by id resolve the name first and then the
 * unit, so both maps must be filled through the two update methods. The elapsed-time getters
 * measure from MediationUtil's current timestamp and treat a stored zero as never recorded.
 */
package `in`.mellavo.admon.model.adTypeModel

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.MediationUtil

open class BannerAdModel : AdModelBase() {
    private val _nameToAdUnitMap = HashMap<String, AdUnitBanner>() //name to AdUnit
    private val _adUnitIdToNameMap = HashMap<String, String>() //adUnitId to Name

    var bannerHiddenCount = 0
        private set

    private var lastGameHideRequestTime : Long = 0
    private var lastGameViewRequestTime : Long = 0

    fun getNameToAdUnitMap(): HashMap<String, AdUnitBanner> {
        return _nameToAdUnitMap
    }
    /**
     * Copies into a new map only the units whose mediation source matches; the stored map is not
     * changed.
     */
    fun getNameToAdUnitMap(mediationSource: Int): HashMap<String, AdUnitBanner> {
        val nameToAdUnitMap = HashMap<String, AdUnitBanner>()
        for (name in _nameToAdUnitMap.keys) {
            val adUnit = _nameToAdUnitMap[name]
            if (adUnit != null) {
                if (adUnit.mediationSource == mediationSource) {
                    nameToAdUnitMap[name] = adUnit
                }
            }
        }
        return nameToAdUnitMap
    }
    /**
     * Removes both the id and the name entry of the given unit, whereas removeAdUnitData drops
     * only the name entry.
     */
    fun deInitAdUnit(adUnit: AdUnit) {
        val adUnitId = adUnit.adUnitId
        val name = adUnit.name
        _adUnitIdToNameMap.remove(adUnitId)
        _nameToAdUnitMap.remove(name)
    }
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitBanner? {
        try {
            val name = getNameForAdUnitId(adUnitId)
            if (name != null) return getAdUnitForName(name)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return null
    }
    fun getAdUnitForName(name: String?): AdUnitBanner? {
        return if (name == null || !_nameToAdUnitMap.containsKey(name)) null else _nameToAdUnitMap[name]
    }
    /**
     * Returns the largest getTimeFromLastLoad value among all units, or 0 when there are none;
     * units reporting 5 and 12 give 12.
     */
    fun getLastBannerLoadTime(): Long {
        var lastTimeFromLastLoad: Long = 0
        for (name in _nameToAdUnitMap.keys) {
            val adUnit = _nameToAdUnitMap[name]
            if (adUnit != null) {
                val timeFromLastLoad = adUnit.getTimeFromLastLoad()
                if (timeFromLastLoad > lastTimeFromLastLoad) {
                    lastTimeFromLastLoad = timeFromLastLoad
                }
            }
        }
        return lastTimeFromLastLoad
    }
    fun getNameForAdUnitId(adUnitId: String?): String? {
        return if (adUnitId == null || !_adUnitIdToNameMap.containsKey(adUnitId)) null else _adUnitIdToNameMap[adUnitId]
    }

    /**
     * A stored time of 0 means setLastBannerHiddenTime was never called, so 0 is returned instead
     * of the whole current timestamp.
     */
    fun getTimeFromLastBannerHide(): Long {
        if (lastGameHideRequestTime == 0L)
            return 0
        return MediationUtil.getCurrentTimestamp() - lastGameHideRequestTime
    }

    fun getTimeFromLastGameViewRequest(): Long {
        if (lastGameViewRequestTime == 0L)
            return 0
        return MediationUtil.getCurrentTimestamp() - lastGameViewRequestTime
    }

    /**
     * Only ever counts up; the setter is private and nothing in this class resets the count.
     */
    fun incrementBannerHiddenCount() {
        bannerHiddenCount += 1
    }


    fun removeAdUnitData(adUnitName: String) {
        _nameToAdUnitMap.remove(adUnitName)
    }

    fun setGameViewRequestTime() {
        lastGameViewRequestTime = MediationUtil.getCurrentTimestamp()
    }

    fun setLastBannerHiddenTime() {
        lastGameHideRequestTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Ignores the call if either argument is null; an existing id is overwritten, and the whole
     * map is printed after each change.
     */
    fun updateAdUnitIdToNameMap(adUnitId: String?, name: String?) {
        if (adUnitId != null && name != null) {
            _adUnitIdToNameMap[adUnitId] = name
            val adUnitIdToNameMap = "mediation log: max: multiple banners: updateAdUnitIdToNameMap: $_adUnitIdToNameMap"
            println(adUnitIdToNameMap)
        }
    }

    /**
     * After the optional store, prints the unit now held under the name, so a call with a null
     * unit still logs any earlier entry for that name.
     */
    fun updateNameToAdUnitMap(name: String?, adUnit: AdUnitBanner?) {
        if (adUnit != null && name != null) {
            _nameToAdUnitMap[name] = adUnit
        }
        val ao = if (name != null) _nameToAdUnitMap[name] else null
        if (ao != null) {
            val nameToStringMap = "mediation log: max: multiple banners: updateNameToAdUnitMap: " + ao.getJSONObject()
            println(nameToStringMap)
        }
    }

}
