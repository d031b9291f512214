/*
 * Keeps a map from audio ad unit names to ad unit ids, filled from a JSON array that holds one
 * entry per experiment variant. loadJsonAdUnits first restores the JSON last saved in settings
 * under "audio_json_adunits", then starts a download of a fresh copy with this object as the
 * DownloadManager callback. onSuccess applies the downloaded JSON to the map and writes it back to
 * settings, so the next start has it before the network answers. getAdUnitIdForAdUnitName answers
 * lookups from the map, with fixed ids used only while the map is still empty.
 */
package `in`.mellavo.admon.audio.audioAdsCaching

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.features.DataBaseHelper
import `in`.mellavo.admon.platform
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object AudioInfra : DownloadManagerCallback {

    // adUnitName (like ODSK1, ODSK2, ODRA1,ODRA2) to adUnitId mapping
    private val audioAdUnitMap = mutableMapOf<String, String>()

    // Fetches AdUnit for a given AdUnitName from audioAdUnitMap, with built-in defaults while it is empty.
    fun getAdUnitIdForAdUnitName(adUnitName: String): String = when {
        (adUnitName == "AMSK1" || adUnitName == "AUSK1") -> "evtavioSkippable"
        // AMSK1 and AUSK1 are matched before this branch, so they resolve to "evtavioSkippable"
        // even after a parse has stored an AMSK1 entry. Once the map holds any entry, the fixed
        // defaults below stop applying, and a name missing from the map gets "" instead.
        audioAdUnitMap.isEmpty() -> {
            when (adUnitName) {
                "ODSK1" -> "333188070"
                "ODRA1" -> "388559875"
                else -> {
                    println("mediation log: adsSdk: audioads: " + " audioInfra: returning empty adUnitId")
                    ""
                }
            }
        }

        else -> audioAdUnitMap[adUnitName] ?: ""
    }

    /**
     * The host comes from the crossy.server system property, with a built-in fallback; the path
     * carries the config gid and "staging" or "prod" depending on isStagingBuild.
     */
    fun getAudioJsonUrl(): String {
        val mode = if (AdmonMediation.instance.admonConfig.isStagingBuild)  "staging" else  "prod"
        return  System.getProperty("crossy.server", "https://config.example") + "/ps_core_web/runtime/${AdmonMediation.instance.admonConfig.gid}/${mode}/audio_ads.json"
    }

    /**
     * Reads back the string that onSuccess stored; a null or empty value leaves the map unchanged.
     */
    fun loadDownloadedAdUnits() {
        println("mediation log: adsSdk: audioads: " + " audioInfra: adUnitData")
        val adUnitData = DataBaseHelper.getFromSettings("audio_json_adunits")
        if (adUnitData != null && adUnitData != "") {
            println("mediation log: adsSdk: audioads: " + " audioInfra: adUnitData =  " + adUnitData)
            updateAdUnitMap(Json.parseToJsonElement(adUnitData))
        }else println("mediation log: adsSdk: audioads: " + " audioInfra: adUnitData is nulllllll")
    }

    fun loadJsonAdUnits() {
        println("mediation log: adsSdk: audioads: " + " audioInfra: starter")

        // A new scope is made on each call; SupervisorJob keeps one failed child from cancelling
        // the scope, and nothing here cancels it later.
        val scope = CoroutineScope(platform.coroutineDispatcher + SupervisorJob())

        // The stored copy is applied before the download starts, so lookups have ids while the
        // request runs; the downloaded data later overwrites the same keys.
        loadDownloadedAdUnits()

        println("mediation log: adsSdk: audioads: " + " audioInfra: downloadManager")

        DownloadManager.downloadJson(
            scope = scope,
            url = getAudioJsonUrl(),
            callback = this
        )
    }

    override fun onFailure(error: String?) {
        println("mediation log: adsSdk: audioads: AudioInfra: failure to download the json error = $error")
    }

    override fun onSuccess(data: JsonElement) {
        println("mediation log: adsSdk: audioads: " + " audioInfra: onSuccess data = " + data)

        updateAdUnitMap(data)

        println("mediation log: adsSdk: audioads: " + " audioInfra: onSuccess data 2 = " + data)
        println("mediation log: adsSdk: audioads: " + " audioInfra: onSuccess Json.encodeToString. = " + Json.encodeToString(
            JsonElement.serializer(),
            data
        ))
        // The raw data is saved even when updateAdUnitMap rejected it (for example, not an array),
        // so the next loadDownloadedAdUnits parses the same content again.
        DataBaseHelper.saveToSettings(
            "audio_json_adunits",
            Json.encodeToString(JsonElement.serializer(), data)
        )
    }

    /**
     * Entries are only added or overwritten, never cleared, so keys from an earlier parse stay
     * until a later one sets them again.
     */
    fun updateAdUnitMap(data: JsonElement) {
        try {
            if (data !is JsonArray || data.isEmpty()) {
                println("mediation log: adsSdk: audioads: " + " audioInfra: updateAdUnitMap " + " JsonElement is either null or not jsonArray")
                return
            }

            // each entry of the array holds the ad units of one experiment variant
            val currentVariant =
                AdmonMediation.instance.admonConfig.getExperimentVariant("admon_audio_psg")
            println("mediation log: adsSdk: audioads: " + " audioInfra: updateAdUnitMap " + " JsonElement =  " + JsonElement)

            val jsonArray = data.jsonArray
            println("mediation log: adsSdk: audioads: " + " audioInfra: updateAdUnitMap " + " jsonArray =  " + jsonArray)
            if (jsonArray.isEmpty()) {
                println("mediation log: adsSdk: audioads: " + " audioInfra: " + "jsonArray is empty returning")
                return
            }
            // The variant number picks the array element directly: variant 1 with a two-element
            // array uses the second object, while variant 2 leaves the map unchanged.
            if (currentVariant >= jsonArray.size) {
                println("mediation log: adsSdk: audioads: " + "Invalid variant index: $currentVariant")
                return
            }

            // jsonObject throws if the element is not an object; the catch below turns that into a
            // log line.
            val variantObject = jsonArray[currentVariant].jsonObject
            if (variantObject.isEmpty()) {
                println("mediation log: adsSdk: audioads: " + " audioInfra: no data is present in current variant of json hence returning")
                return
            }
            println("mediation log: adsSdk: audioads: " + " audioInfra: updateAdUnitMap " + " variantObject =  " + variantObject)

            // Ids are stored under 1-based names, so od ["a","b"] gives ODSK1=a and ODSK2=b. Empty
            // od ids are stored as given. Empty am ids are skipped without renumbering, so am
            // ["","x"] sets only AMSK2=x.
            variantObject["skippable"]?.let { skippableElement ->
                skippableElement.jsonObject?.let { skippableObj ->
                    skippableObj["od"]?.jsonArray?.let { odArray ->
                        odArray.forEachIndexed { index, element ->
                            audioAdUnitMap["ODSK${index + 1}"] = element.jsonPrimitive.content
                        }
                    }

                    skippableObj["am"]?.jsonArray?.let { amArray ->
                        amArray.forEachIndexed { index, element ->
                            val adUnitId = element.jsonPrimitive.content
                            if (adUnitId.isNotEmpty()) {
                                audioAdUnitMap["AMSK${index + 1}"] = element.jsonPrimitive.content
                            }
                        }
                    }
                }
            }


            // Same layout as the skippable block, producing ODRA and AMRA keys.
            variantObject["rewarded"]?.let { rewardedElement ->
                rewardedElement.jsonObject?.let { rewardObj ->
                    rewardObj["od"]?.jsonArray?.let { odArray ->
                        odArray.forEachIndexed { index, element ->
                            audioAdUnitMap["ODRA${index + 1}"] = element.jsonPrimitive.content
                        }
                    }

                    rewardObj["am"]?.jsonArray?.let { amArray ->
                        amArray.forEachIndexed { index, element ->
                            val adUnitId = element.jsonPrimitive.content
                            if (adUnitId.isNotEmpty()) {
                                audioAdUnitMap["AMRA${index + 1}"] = element.jsonPrimitive.content
                            }
                        }
                    }
                }
            }

            println("mediation log: adsSdk: audioads: Audioinfra: Parsed Ad Units: $audioAdUnitMap")
            println("mediation log: adsSdk: audioads: Audioinfra: updateAdUnitMap finished")

        } catch (e: Exception) {
            // This catches wrong shapes (jsonArray, jsonObject or jsonPrimitive on another element
            // type) and anything thrown while reading the variant. Entries written before the
            // failure stay in the map.
            println("mediation log: adsSdk: audioads: Error parsing JSON variant: ${e.message}")
        }
    }
}
