/*
 * Restores ad and puzzle history that an older client stored as JSON into the mutable fields of
 * HistoricClientMigration. readFlutterJson fetches the stored string for the configured gid, stops
 * if it is empty, parses it to a JsonObject and passes it to parseJson. parseJson fills each field
 * through private helpers. A missing CPM array keeps the field's current list and a missing CPM
 * map resets that field to empty, while the clear-count map, crash data and last-100 lists throw
 * NullPointerException when absent. Conversion errors throw IllegalArgumentException, so a failure
 * partway leaves the earlier fields already replaced.
 */
package `in`.mellavo.admon.features.historicClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class HistoricClientMigration {
    var bannerCPMs: MutableList<Double> = mutableListOf()
    var interstitialCPMs: MutableList<Double> = mutableListOf()
    var rewardedVideoCPMs: MutableList<Double> = mutableListOf()
    var appOpenCPMs: MutableList<Double> = mutableListOf()
    var audioCPMs: MutableList<Double> = mutableListOf()
    var crashesPerDauData: MutableList<Pair<Int, Int>> = mutableListOf()
    /**
     * Each key is a JSON object key converted to Long, and each value pairs a Double with an Int
     * taken from that entry's "first" and "second" fields.
     */
    var timeToCPMnImpsBN: MutableMap<Long, Pair<Double, Int>> = hashMapOf()
    var timeToCPMnImpsIT: MutableMap<Long, Pair<Double, Int>> = hashMapOf()
    var timeToCPMnImpsRV: MutableMap<Long, Pair<Double, Int>> = hashMapOf()
    var timeToCPMnImpsAO: MutableMap<Long, Pair<Double, Int>> = hashMapOf()
    var timeToPuzzleClearNCount: MutableMap<Long, Pair<Int, Int>> = hashMapOf()
    var last100PuzzleType: MutableList<String> = mutableListOf()
    var last100PuzzleClearTime: MutableList<Int> = mutableListOf()
    var last100PuzzleClearInterstitialRelation: MutableList<Int> = mutableListOf()

    @Throws(NullPointerException::class)
    fun parseJson(data: JsonObject) {
        // When the key is absent the list keeps whatever it held before, unlike the four maps
        // below, which fall back to an empty map.
        data["bannerCPMs"]?.jsonArray?.let { bannerCPMs = parseDoubles(it) }
        data["interstitialCPMs"]?.jsonArray?.let { interstitialCPMs = parseDoubles(it) }
        data["rewardedVideoCPMs"]?.jsonArray?.let { rewardedVideoCPMs = parseDoubles(it) }
        data["appOpenCPMs"]?.jsonArray?.let { appOpenCPMs = parseDoubles(it) }
        data["audioCPMs"]?.jsonArray?.let { audioCPMs = parseDoubles(it) }

        timeToCPMnImpsBN = data["timeToCPMnImpsBN"]?.jsonObject?.let { parseCpmImpsMap(it) }
            ?: hashMapOf()
        timeToCPMnImpsIT = data["timeToCPMnImpsIT"]?.jsonObject?.let { parseCpmImpsMap(it) }
            ?: hashMapOf()
        timeToCPMnImpsRV = data["timeToCPMnImpsRV"]?.jsonObject?.let { parseCpmImpsMap(it) }
            ?: hashMapOf()
        // The JSON key here is "timeToCPMnImpsAppOpen", not the AO suffix used by the field name.
        timeToCPMnImpsAO = data["timeToCPMnImpsAppOpen"]?.jsonObject?.let { parseCpmImpsMap(it) }
            ?: hashMapOf()
        // Unlike the CPM maps, a missing key here throws NullPointerException, which the @Throws
        // annotation declares.
        timeToPuzzleClearNCount = data["timeToPuzzleClearNCount"]?.jsonObject?.let { parseClearCountMap(it) }
            ?: throw NullPointerException()

        // parseT2 returns null for any element that is not an object with integer first/second,
        // and mapOrThrow turns that null into IllegalArgumentException.
        crashesPerDauData = data["crashesDataPerDauDay"]?.jsonArray?.mapOrThrow { v -> parseT2(v) }
            ?: throw NullPointerException()

        // contentOrNull is null only for a JSON null element, so numbers and booleans are kept as
        // their text content.
        last100PuzzleType = data["last100PuzzleType"]?.jsonArray?.mapOrThrow { (it).jsonPrimitive.contentOrNull }
            ?: throw NullPointerException()

        // intOrNull rejects non-integer values, so an array like [12, 3.5] throws on the second
        // element.
        last100PuzzleClearTime = data["last100PuzzleClearTime"]?.jsonArray?.mapOrThrow { it.jsonPrimitive.intOrNull }
            ?: throw NullPointerException()

        last100PuzzleClearInterstitialRelation = data["last100PuzzleClearInterstitialRelation"]
            ?.jsonArray
            ?.mapOrThrow { it.jsonPrimitive.intOrNull }
            ?: throw NullPointerException()
    }

    // Converts every element; an element that yields null fails the whole array
    private inline fun <reified T : Any> JsonArray.mapOrThrow(transform: (JsonElement) -> T?): MutableList<T> {
        // For example, [1, null] parsed with intOrNull throws "Null value found for type: Int" on
        // the second element, and nothing is returned.
        return map {
            transform(it)
                ?: throw IllegalArgumentException("Null value found for type: ${T::class.simpleName}")
        }.toMutableList()
    }

    private fun parseDoubles(array: JsonArray): MutableList<Double> {
        return array.mapOrThrow { it.jsonPrimitive.doubleOrNull }
    }

    private fun parseT2(element: JsonElement): Pair<Int, Int>? {
        if (element !is JsonObject) return null
        // Both keys must be present, otherwise the element counts as null and mapOrThrow fails the
        // array.
        if (!element.containsKey("first") || !element.containsKey("second")) return null

        // The Int reading is tried first; if either value does not fit Int, the Long reading is
        // used and narrowed with toInt, so 4294967297 becomes 1.
        return element["first"]?.jsonPrimitive?.intOrNull?.let { first ->
            element["second"]?.jsonPrimitive?.intOrNull?.let { second ->
                Pair(
                    first,
                    second
                )
            }
        }
            ?: element["first"]?.jsonPrimitive?.longOrNull?.let { first ->
                element["second"]?.jsonPrimitive?.longOrNull?.let { second ->
                    Pair(
                        first.toInt(),
                        second.toInt()
                    )
                }
            }
    }

    private fun parseCpmImpsMap(json: JsonObject): MutableMap<Long, Pair<Double, Int>> {
        // The double and int accessors throw on non-numeric content, and the elvis branches only
        // cover absent fields. Keys are converted with toLong, so "1700" becomes 1700L and a
        // non-numeric key throws NumberFormatException.
        return json.mapValues { (key, value) ->
            val innerJsonObject = value as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: $key")

            // Attempt to extract "first" and "second"
            val first = innerJsonObject["first"]?.jsonPrimitive?.double
                ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")
            val second = innerJsonObject["second"]?.jsonPrimitive?.int
                ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")

            first to second
        }.mapKeys { it.key.toLong() }.toMutableMap()
    }

    /**
     * Same shape as parseCpmImpsMap, but both halves of each pair must be Int.
     */
    private fun parseClearCountMap(json: JsonObject): MutableMap<Long, Pair<Int, Int>> {
        return json.mapValues { (key, value) ->
            val innerJsonObject = value as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: $key")

            // Attempt to extract "first" and "second"
            val first = innerJsonObject["first"]?.jsonPrimitive?.int
                ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")
            val second = innerJsonObject["second"]?.jsonPrimitive?.int
                ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")

            first to second
        }.mapKeys { it.key.toLong() }.toMutableMap()
    }

    fun readFlutterJson() {
        val jsonStr =
            getOldHistoricClientJsonString(AdmonMediation.instance.admonConfig.gid)
        Logger.d("mediation log: adsSdk: historic json string is: $jsonStr")
        // An empty string means there is nothing to restore, and every field keeps its current
        // value.
        if (jsonStr.isEmpty()) {
            return
        }
        // Malformed JSON or a top-level value that is not an object throws here, and nothing in
        // this method catches it.
        val jsonObj = Json.parseToJsonElement(jsonStr).jsonObject
        Logger.d("mediation log: adsSdk: historic json parsed data: $jsonObj")

        //Parse old client data attributes from json
        parseJson(jsonObj)
    }
}
