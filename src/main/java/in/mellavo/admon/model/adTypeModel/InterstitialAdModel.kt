/*
 * Holds interstitial ad units by name and by ad unit id, and reports which names are default
 * units, how many are loaded and the highest loaded cpm. Counting and cpm share one filter: a unit
 * must be loaded, must not have psAdType 3, and must have mediation source 1 unless
 * setOtherSourcesBucketChangeEligible(true) was called. The decision maker's multiple-interstitial
 * caching flag changes naming, and both getFirstInterstitialName and updateNameToAdUnitMap consult
 * it.
 */
package `in`.mellavo.admon.model.adTypeModel

import `in`.mellavo.admon.AdsSdkConstants
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.DecisionMakerInterFace
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import java.util.Locale
import kotlin.math.max

class InterstitialAdModel(private val decisionMaker: DecisionMakerInterFace) : AdModelBase() {
    private val _adUnitIdToNameMap = HashMap<String, String>()
    private val _nameToAdUnitMap = HashMap<String, AdUnitIt>()
    private var otherSourcesBucketChangeEligible = false

    fun getNameToAdUnitMap(): HashMap<String, AdUnitIt> {
        return _nameToAdUnitMap
    }
    fun getNameToAdUnitMap(mediationSource: Int): HashMap<String, AdUnitIt> {
        val nameToAdUnitMap = HashMap<String, AdUnitIt>()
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
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitIt? {
        try {
            val name = getNameForAdUnitId(adUnitId)
            if (name != null) return getAdUnitForName(name)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return null
    }

    fun getAdUnitForName(name: String?): AdUnitIt? {
        return if (name == null || !_nameToAdUnitMap.containsKey(name)) null else _nameToAdUnitMap[name]
    }
    /**
     * Joins the names of all units whose psAdType is not 3 with colons; two such units named a and
     * b give "a:b", in the hash map's iteration order.
     */
    fun getDefaultInterstitialAdUnitNames(): String {
        val list: MutableList<String?> = ArrayList()
        val it: MutableIterator<Map.Entry<String, AdUnitIt>> = getNameToAdUnitMap().entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            val name = entry.key
            val adUnit = entry.value
            if (adUnit.psAdType == AdsSdkConstants.AD_TYPE_REWARDED) {
                continue
            }
            list.add(name)
        }
        return list.joinToString(separator = ":")
    }
    /**
     * Returns "INTERSTITIAL" normally and "interstitial_0" when multiple caching is on, the mode
     * in which updateNameToAdUnitMap refuses the name "INTERSTITIAL".
     */
    fun getFirstInterstitialName():String {
        var firstInterstitialName = "INTERSTITIAL"
        if (decisionMaker.isCachingMultipleItEnabledForUser()) {
            firstInterstitialName = "INTERSTITIAL".lowercase(Locale.ROOT)
            firstInterstitialName = "${firstInterstitialName}_0"
        }
        return firstInterstitialName
    }
    /**
     * Starts at 0.0, so the result is 0.0 when no unit passes the filter; loaded units with cpm
     * 1.5 and 2.0 give 2.0.
     */
    fun getMaxLoadedCpmForInterstitial(): Double {
        var maxCpm = 0.0
        for (entry in getNameToAdUnitMap().entries) {
            val adUnit: AdUnit = entry.value as AdUnit
            if (adUnit.loaded) {
                // Units from other mediation sources count only while
                // otherSourcesBucketChangeEligible is true.
                if (otherSourcesBucketChangeEligible || adUnit.mediationSource == AdsSdkConstants.MEDIATION_SOURCE_MAX) {
                    if (adUnit.psAdType != AdsSdkConstants.AD_TYPE_REWARDED) {
                        val cpm = adUnit.cpm
                        maxCpm = max(maxCpm, cpm)
                    }
                }
            }
        }
        return maxCpm
    }
    fun getNameForAdUnitId(adUnitId: String?): String? {
        return if (adUnitId == null || !_adUnitIdToNameMap.containsKey(adUnitId)) null else _adUnitIdToNameMap[adUnitId]
    }
    /**
     * Applies the same three checks as getMaxLoadedCpmForInterstitial, so the count and the max
     * cpm always describe the same set of units.
     */
    fun getNumberOfLoadedAdUnits(): Int {
        var loadedAdUnitCounter = 0
        for (entry in getNameToAdUnitMap().entries) {
            val adUnit: AdUnit = entry.value as AdUnit
            if (adUnit.loaded) {
                if (otherSourcesBucketChangeEligible || adUnit.mediationSource == AdsSdkConstants.MEDIATION_SOURCE_MAX) {
                    if (adUnit.psAdType != AdsSdkConstants.AD_TYPE_REWARDED) {
                        loadedAdUnitCounter++
                    }
                }
            }
        }
        return loadedAdUnitCounter
    }

    /**
     * Runs only when getPosBidAds enables it for the user; the fixed name and id are written to
     * both maps, replacing any unit already stored there, before init tracking is sent, and any
     * exception is logged instead of thrown.
     */
    fun initPostBidAdUnits() {
        try {
            if (AdmonMediation.instance.posBidAds.isItEnabledForUser) {
                val pbItAdUnit = AdUnitIt(6, "INTERSTITIAL_PB", 1, "pb_it_adUnit", "interstitial", "postBid_vi", 1, 3)
                this._nameToAdUnitMap["INTERSTITIAL_PB"] = pbItAdUnit
                this._adUnitIdToNameMap["pb_it_adUnit"] = "INTERSTITIAL_PB"
                AdmonMediation.instance.featureController.unifiedTracking.sendAdUnitInitTracking(pbItAdUnit)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Drops only the name entry; the id still maps to that name, so getAdUnitForAdUnitId returns
     * null for it afterwards.
     */
    fun removeAdUnitData(adUnitName: String) {
        _nameToAdUnitMap.remove(adUnitName)
    }
    fun setOtherSourcesBucketChangeEligible(isEligible: Boolean) {
        otherSourcesBucketChangeEligible = isEligible
    }
    fun updateAdUnitIdToNameMap(adUnitId: String?, name: String?) {
        if (name != null && adUnitId != null) {
            _adUnitIdToNameMap[adUnitId] = name
            val adUnitIdToNameMap = "mediation log: max: multiple interstitials: updateAdUnitIdToNameMap: $_adUnitIdToNameMap"
            println(adUnitIdToNameMap)
        }
    }
    /**
     * With multiple caching on, a call for the name "INTERSTITIAL" is ignored entirely, including
     * the log line, so that name is never added in that mode.
     */
    fun updateNameToAdUnitMap(name:String, adunit: AdUnitIt?) {
        if (name == "INTERSTITIAL" && decisionMaker.isCachingMultipleItEnabledForUser())
            return

        if (adunit != null) {
            _nameToAdUnitMap[name] = adunit
        }
        val adUnit = _nameToAdUnitMap[name]
        if (adUnit != null) {
            val nameToStringMap = "mediation log: max: multiple interstitials: updateNameToAdUnitMap: " + adUnit.getJSONObject()
            println(nameToStringMap)
        }
    }
}
