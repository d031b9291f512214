/*
 * The audio ad units of one kind by name, rewarded (RA) or skippable (SK): initAdUnit makes a name's unit once,
 * with its id from AudioInfra and its source from the name's prefix, and tells whether it was made; AM, which
 * names AdMob elsewhere, is EvtaVio ("audio mob", source 7) among audio units. The audio network then loads
 * for it and reports under the name.
 */
package `in`.mellavo.admon.model.adTypeModel

import `in`.mellavo.admon.audio.audioAdsCaching.AudioInfra
import `in`.mellavo.admon.model.adUnitModel.AdUnitAudio
import `in`.mellavo.admon.util.MediationUtil

open class AudioAdModel(private val psAdType: Int, private val trackG: String) : AdModelBase() {
    private val nameToAdUnitMap = HashMap<String, AdUnitAudio>()

    fun getAdUnitForName(name: String): AdUnitAudio? = nameToAdUnitMap[name]

    fun initAdUnit(adUnitName: String, timeToInitialize: Int): Boolean {
        val adUnitId = AudioInfra.getAdUnitIdForAdUnitName(adUnitName)
        if (nameToAdUnitMap.containsKey(adUnitName) || !MediationUtil.isStringValid(adUnitId)) return false
        nameToAdUnitMap[adUnitName] = AdUnitAudio(
            nameToAdUnitMap.size, adUnitName, 6, adUnitId, "audio", trackG, psAdType,
            if (adUnitName.startsWith("AM")) 7 else MediationUtil.getMediationSourceForAdUnitName(adUnitName)
        )
        return true
    }
}

class AudioAdRewardedModel : AudioAdModel(7, "audio_rewarded")

class AudioAdSkippableModel : AudioAdModel(8, "audio_skippable")
