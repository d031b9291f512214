/*
 * Keeps rewarded ad units in a name-to-unit map and an ad unit id-to-name map, and lookups by id
 * go through the name. Units come in through the two update methods, or through
 * initPostBidAdUnits, which fills both maps at once. Removal clears both maps, either by unit
 * through deInitAdUnit or by name through removeAdUnitData.
 */
package `in`.mellavo.admon.model.adTypeModel

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv

class RewardedAdModel : AdModelBase() {
    private val _nameToAdUnitMap = HashMap<String, AdUnitRv>() //name to AdUnit
    private val _adUnitIdToNameMap = HashMap<String, String>() //adUnitId to Name

    fun getNameToAdUnitMap(): HashMap<String, AdUnitRv> {
        return _nameToAdUnitMap
    }
    /**
     * Builds a new map containing only the units whose mediation source equals the argument.
     */
    fun getNameToAdUnitMap(mediationSource: Int): HashMap<String, AdUnitRv> {
        val nameToAdUnitMap = HashMap<String, AdUnitRv>()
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
    fun deInitAdUnit(adUnit: AdUnit) {
        val adUnitId = adUnit.adUnitId
        val name = adUnit.name
        _adUnitIdToNameMap.remove(adUnitId)
        _nameToAdUnitMap.remove(name)
    }
    /**
     * Returns null when the id is null or unknown, or when its name has no unit; exceptions are
     * logged and also yield null.
     */
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitRv? {
        try {
            val name = getNameForAdUnitId(adUnitId)
            if (name != null) return getAdUnitForName(name)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return null
    }
    fun getAdUnitForName(name: String?): AdUnitRv? {
        return if (name == null || !_nameToAdUnitMap.containsKey(name)) null else _nameToAdUnitMap[name]
    }
    fun getNameForAdUnitId(adUnitId: String?): String? {
        return if (adUnitId == null || !_adUnitIdToNameMap.containsKey(adUnitId)) null else _adUnitIdToNameMap[adUnitId]
    }

    fun initPostBidAdUnits() {
        try {
            // Runs only when getPosBidAds enables it for the user; the fixed name and id are
            // written to both maps, replacing any unit already there, before init tracking is
            // sent.
            if (AdmonMediation.instance.posBidAds.isRvEnabledForUser) {
                val pbRvAdUnit = AdUnitRv(7, "REWARDED_PB", 3, "pb_rv_adUnit", "w2e", "postBid_rv", 3, 3)
                this._nameToAdUnitMap["REWARDED_PB"] = pbRvAdUnit
                this._adUnitIdToNameMap["pb_rv_adUnit"] = "REWARDED_PB"
                AdmonMediation.instance.featureController.unifiedTracking.sendAdUnitInitTracking(pbRvAdUnit)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Reads the unit before removing it so that its ad unit id can be used to clear the id-to-name
     * entry as well.
     */
    fun removeAdUnitData(adUnitName: String) {
        if (_nameToAdUnitMap.containsKey(adUnitName)) {
            val adUnit = _nameToAdUnitMap[adUnitName]
            _nameToAdUnitMap.remove(adUnitName)

            if (adUnit != null) {
                _adUnitIdToNameMap.remove(adUnit.adUnitId)
            }
        }
    }
    /**
     * Prints the full id-to-name map even when a null argument meant the call changed nothing.
     */
    fun updateAdUnitIdToNameMap(adUnitId: String?, name: String?) {
        if (adUnitId != null && name!=null) {
            _adUnitIdToNameMap[adUnitId] = name
        }
        val adUnitIdToNameMap = "mediation log: max: rewarded: updateAdUnitIdToNameMap: $_adUnitIdToNameMap"
        println(adUnitIdToNameMap)
    }
    fun updateNameToAdUnitMap(name: String?, adUnitRv: AdUnitRv?) {
        if (adUnitRv != null && name != null) {
            _nameToAdUnitMap[name] = adUnitRv
        }
        val adUnitRv1 = if (name != null) _nameToAdUnitMap[name] else null
        if (adUnitRv1 != null) {
            val nameToStringMap = "mediation log: max: rewarded: updateNameToAdUnitMap: " + adUnitRv1.getJSONObject()
            println(nameToStringMap)
        }
    }
}
