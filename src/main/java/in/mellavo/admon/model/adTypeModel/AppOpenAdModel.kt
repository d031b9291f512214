/*
 * Stores app-open ad units in a name-to-unit map and an ad unit id-to-name map, so a lookup by id
 * goes from id to name to unit. Each update method fills only one of the maps, so a unit can be
 * found by id only after both have run for it. The unfiltered getter and the public fields expose
 * the live maps rather than copies.
 */
package `in`.mellavo.admon.model.adTypeModel

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo

class AppOpenAdModel : AdModelBase() {
    val _nameToAdUnitMap = HashMap<String, AdUnitAo>() //name to AdUnit
    val _adUnitIdToNameMap = HashMap<String, String>() //adUnitId to Name
    fun getNameToAdUnitMap(): HashMap<String, AdUnitAo> {
        return _nameToAdUnitMap
    }
    /**
     * Builds a new map holding only the units with the given mediation source, so edits to the
     * result leave the stored map unchanged.
     */
    fun getNameToAdUnitMap(mediationSource: Int): HashMap<String, AdUnitAo> {
        val nameToAdUnitMap = HashMap<String, AdUnitAo>()
        for (name in _nameToAdUnitMap.keys) {
            val ad = _nameToAdUnitMap[name]
            if (ad != null) {
                if (ad.mediationSource == mediationSource) {
                    nameToAdUnitMap[name] = ad
                }
            }
        }
        return nameToAdUnitMap
    }
    /**
     * Returns null when the id is null or unknown, or when its name has no unit; any exception in
     * the two-step lookup is logged and also yields null.
     */
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitAo? {
        try {
            val name = getNameForAdUnitId(adUnitId)
            if (name != null)
                return getAdUnitForName(name)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return null
    }
    fun getAdUnitForName(name: String?): AdUnitAo? {
        return if (name == null || !_nameToAdUnitMap.containsKey(name)) null else _nameToAdUnitMap[name]
    }
    fun getNameForAdUnitId(adUnitId: String?): String? {
        return if (adUnitId == null || !_adUnitIdToNameMap.containsKey(adUnitId)) null else _adUnitIdToNameMap[adUnitId]
    }

    /**
     * Clears only the name entry; the id still maps to that name, so getAdUnitForAdUnitId returns
     * null for it afterwards.
     */
    fun removeAdUnitData(adUnitName: String) {
        _nameToAdUnitMap.remove(adUnitName)
    }
    fun updateAdUnitIdToNameMap(adUnitId: String?, name: String?) {
        if (adUnitId != null && name != null) {
            _adUnitIdToNameMap[adUnitId] = name
        }
    }
    /**
     * Stores only when both arguments are non-null; afterwards the unit held under the name,
     * whether old or new, is printed.
     */
    fun updateNameToAdUnitMap(name: String?, adunit: AdUnitAo?) {
        if (adunit != null && name != null) {
            _nameToAdUnitMap[name] = adunit
        }
        val ao = if (name != null) _nameToAdUnitMap[name] else null
        if (ao != null) {
            val nameToStringMap = "mediation log: max: rewarded: updateNameToAdUnitMap: " + ao.getJSONObject()
            println(nameToStringMap)
        }
    }
}
