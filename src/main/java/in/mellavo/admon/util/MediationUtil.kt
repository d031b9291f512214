/*
 * Collects stateless helpers for the mediation layer. Ad unit names are decoded by position and
 * content: the first two letters give the mediation code, which maps to a numeric source id, and
 * two-letter tokens give the numeric ad type. Those ids are then turned into tracking and display
 * names. The time helpers build on getCurrentTimestampMs and getLocalTimeOffsetMs to find day
 * boundaries and shift between UTC and local clocks. The JSON extensions turn
 * kotlinx.serialization trees into typed lists and maps, with toMapList relying on toList for each
 * array.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object MediationUtil {

    /**
     * Maps a two-letter mediation code to its mediation source id, or -1 if unknown
     */
    private fun getMediationSourceForMediationCode(mediationCode: String): Int {


        // The code is uppercased first, so "mx" and "Mx" match like "MX". No code maps to source
        // id 6, so the "PREBID" name in getMediationSourceName cannot be reached through an ad
        // unit name.
        when (mediationCode.uppercase()) {
            "MX" -> {
                return 1
            }

            "OD" -> {
                return 2
            }

            "PB" -> {
                return 3
            }

            "LP" -> {
                return 4
            }

            "AM" -> {
                return 5
            }

            "AU" -> {
                return 7
            }

            else -> {
                return -1
            }
        }
    }

    /**
     * Both null and "" give false, but a whitespace-only string such as " " counts as valid.
     */
    fun isStringValid(str: String?): Boolean {
        return !(str == null || str.isEmpty())
    }

    fun getCurrentTimestamp(): Long {
        // Integer division drops the sub-second part, so 12,345 ms gives 12.
        return getTimestampNativeMs() / 1000
    }

    fun getCurrentTimestampMs(): Long {
        return getTimestampNativeMs()
    }

    fun convertToMilliSeconds(secondsTs: Long): Long {
        // For example, 1,000 becomes 1,000,000, while 20,000,000,000 is returned unchanged.
        if (secondsTs > 10000000000) { // values above this are treated as already in milliseconds
            return secondsTs
        }
        return secondsTs * 1000
    }

    fun localMidnightToUtcMidnight(midnightLocalMs: Long): Long {
        // The offset is added before flooring to a whole day but is not subtracted back, unlike
        // the local branch of getMidNightTimeStampMsUsingUtc. With offset 0, 90,000,000 floors to
        // 86,400,000.
        return ((midnightLocalMs + getLocalTimeOffsetMs()) / 86400000L) * 86400000L
    }

    fun getTodayMidNightTimeStampLocalMs(): Long {
        // The current UTC milliseconds go through the default non-UTC branch, so the result is the
        // local day start expressed as a UTC instant.
        return getMidNightTimeStampMsUsingUtc(getCurrentTimestampMs())
    }

    fun getMidNightTimeStampMsUsingUtc(timeMs: Long, isGiven_utc: Boolean = false): Long {

        if (isGiven_utc) {
            // Truncating Long division floors to the UTC day start only for non-negative inputs.
            return (timeMs / 86400000L) * 86400000L
        } else {
            // Example with an offset of 3,600,000: (90,000,000 + 3,600,000) / 86,400,000 = 1, and
            // 86,400,000 - 3,600,000 = 82,800,000.
            val offsetMs = getLocalTimeOffsetMs()
            // Calculate the offset for local time
            // Adjust the timestamp to local time, find midnight, and adjust back to UTC
            return ((timeMs + offsetMs) / 86400000L) * 86400000L - offsetMs
        }
    }

    fun getDMinusNthDayMidnightTimestampLocalMs(offsetFromToday: Int): Long {

        // The 86400000L literal keeps the multiplication in Long. An offset of 0 returns today's
        // midnight, and a negative offset gives a future midnight.
        return getTodayMidNightTimeStampLocalMs() - offsetFromToday * 86400000L
    }

    fun getMediationSourceForAdUnitName(adUnitName: String): Int {

        try {
            // For "MXIT1", the prefix "MX" maps to 1. Names shorter than two characters yield "",
            // which falls through to -1. Any exception is logged through the config and also ends
            // in -1.
            return getMediationSourceForMediationCode(getMediationCodeForAdUnitName(adUnitName))
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return -1
    }


    fun getMediationCodeForAdUnitName(adUnitName: String): String {
        // Any name of zero or one character returns "", which callers treat as an unknown code.
        if (adUnitName.isEmpty() || adUnitName.length < 2) {
            return ""
        }

        return adUnitName.substring(0, 2)
    }

    fun getAdTypeForAdUnitName(adUnitName: String): Int {
        // The match is case-sensitive and looks anywhere in the name, and the first hit in this
        // order wins. A name containing both "IT" and "RV" gives 1, not 3.
        if (adUnitName.contains("IT")) {
            return 1
        } else if (adUnitName.contains("RV")) {
            return 3
        } else if (adUnitName.contains("BN")) {
            return 2
        } else if (adUnitName.contains("AO")) {
            return 4
        } else if (adUnitName.contains("RA")) {
            return 7
        } else if (adUnitName.contains("SK")) {
            return 8
        }
        return -1
    }


    fun getAdTypeTrackingNameForAdUnit(adUnit: AdUnit): String {

        val adType: Int = adUnit.psAdType
        // These values are the same numeric ad types produced by getAdTypeForAdUnitName. Unknown
        // types produce "".
        val adTypeName: String = when (adType) {
            1 -> "interstitial"
            2 -> "banner"
            3 -> "w2e"
            4 -> "app_open"
            7 -> "audio_rewarded"
            8 -> "audio_skippable"
            else -> ""
        }
        return adTypeName
    }

    fun getMediationSourceName(mediationSource: Int): String {

        var name = ""

        // Ids without a branch, including -1, leave the name as "".
        when (mediationSource) {
            1 -> name = "MAX"
            2 -> name = "OBLATEC"
            3 -> name = "POSTBID"
            4 -> name = "IS"
            5 -> name = "ADMOB"
            6 -> name = "PREBID"
            7 -> name = "EVTAVIO"
        }

        return name
    }

    fun getIlrdTrackK(mediationSource: Int): String {

        // Only sources 1, 3 and 5 have an ILRD key. Every other id, including 2 and 7, returns "".
        return when (mediationSource) {
            1 -> "max_ilrd"
            3 -> "postbid_ilrd"
            5 -> "admob_ilrd"
            else -> ""
        }
    }

    fun getNameForGamePlacement(gamePlacement: Int): String {

        var name = ""

        // Codes 1 to 4 give the same strings as getAdTypeTrackingNameForAdUnit. Codes outside 1 to
        // 7 give "".
        when (gamePlacement) {
            1 -> name = "interstitial"
            2 -> name = "banner"
            3 -> name = "w2e"
            4 -> name = "app_open"
            5 -> name = "mid_interstitial"
            6 -> name = "audio"
            7 -> name = "screen_transition"
        }

        return name
    }

    fun getNetworkNameForKey(networkKey: String): String {

        // Matching is case-sensitive, so "AP" is returned unchanged rather than mapped. Unknown
        // keys pass through as-is.
        when (networkKey) {
            "ap" -> {
                return "applovin"
            }

            "im" -> {
                return "inmobi"
            }

            "bd" -> {
                return "bidmachine"
            }

            else -> {
                return networkKey
            }
        }
    }

    fun getIdentifierForAdType(psAdType: Int): String {

        // This is the reverse of getAdTypeForAdUnitName for types 1, 2, 3, 4, 7 and 8, so
        // appending the result to a name makes it decode back to the same type.
        return when (psAdType) {

            1 -> "IT"
            2 -> "BN"
            3 -> "RV"
            4 -> "AO"
            7 -> "RA"
            8 -> "SK"

            else -> ""
        }
    }

    /**
     * For example, " Home Screen 2 " becomes "homescreen". Letters outside a to z, such as
     * accented ones, are dropped rather than mapped.
     */
    fun sanitizeToLowercaseAlphabets(screen: String): String {
        // Remove leading and trailing whitespaces, convert to lowercase, and filter out non-alphabetic characters
        val sanitized = screen.trim().lowercase().filter { it in 'a'..'z' }
        return sanitized
    }

    fun sanitizeData(data: String): String {
        // Trim spaces and control characters, then keep only ASCII letters
        val trimmedData = data.trim { it <= ' ' }
        // Case is kept, so " Level-1 A " becomes "LevelA".
        return trimmedData.replace("[^a-zA-Z]".toRegex(), "")
    }

    fun getTrackerForMediationSource(mediationSource: Int): String {

        return "ad_tracking_max"
    }

    fun subtractNDays(ts: Long, numOfDays: Int): Long {
        return ts - (numOfDays * 86400000L)
    }

    fun convertLocalToUtcMs(localTs: Long): Long {
        return localTs - getLocalTimeOffsetMs() / 1000
    }

    /**
     * The offset is divided by 1000, so the input is expected in seconds. An offset of 3,600,000
     * ms adds 3,600 seconds.
     */
    fun convertUtcToLocalSeconds(longTs: Long): Long {
        return longTs + getLocalTimeOffsetMs() / 1000
    }

    fun convertLocalToUtcInMs(tsInMs: Long): Long {
        // The input is first normalized by convertToMilliSeconds, so a seconds value is scaled up
        // before the millisecond offset is subtracted.
        return convertToMilliSeconds(tsInMs) - getLocalTimeOffsetMs()
    }

    fun getLocalTimestamp(): Long {
        // The offset is added before dividing, so the local sub-second remainder is dropped only
        // once.
        return (getCurrentTimestampMs() + getLocalTimeOffsetMs()) / 1000
    }

    fun getLocalTimestampMs(): Long {
        return (getCurrentTimestampMs() + getLocalTimeOffsetMs())
    }

    fun toNonScientificString(value: Double): String {
        // Double.toString switches to E notation for magnitudes below 1e-3 or at or above 1e7.
        // Only those strings reach the rewriting branch, and everything else is returned as
        // produced.
        val sanitizeValue = value.toString()

        if (sanitizeValue.lowercase().contains("e")) {
            val parts = sanitizeValue.lowercase().split("e")
            val beforeE = parts[0]
            val afterE = parts[1].toInt()

            // Handle the decimal part before 'e'
            val (intPart, fracPart) = if ("." in beforeE) {
                val splitD = beforeE.split(".")
                splitD[0] to splitD[1]
            } else {
                beforeE to ""
            }
            val sign = if (afterE >= 0) 1 else -1
            // For the positive case, the decimal point moves to intPart.length + afterE digits in.
            // For 1.2345E10, that is 1 + 10 = 11 against the five digits "12345", so six zeros are
            // padded to give "12345000000".
            val decimalPlaces = intPart.length + afterE * sign

            var transformedAdRevenue = intPart + fracPart
            if (sign == 1) {
                if (decimalPlaces >= transformedAdRevenue.length) {
                    // Pad the string with zeros if the decimal is beyond the current length
                    transformedAdRevenue += "0".repeat(decimalPlaces - transformedAdRevenue.length)
                } else if (decimalPlaces == transformedAdRevenue.length) {
                    // No need to add the decimal point at the end
                } else {
                    // Add the decimal point in the correct position
                    transformedAdRevenue =
                        transformedAdRevenue.substring(0, decimalPlaces) + "." + transformedAdRevenue.substring(
                            decimalPlaces
                        )
                }

            } else {
                // For 1.5E-5, intPart "1" has no more than 5 digits, so the result is "0." +
                // "0000" + "15" = "0.000015".
                val newDecimalPlaces = -afterE
                transformedAdRevenue = if (intPart.length > newDecimalPlaces) {
                    intPart.substring(0, intPart.length - newDecimalPlaces) + "." + intPart.substring(
                        intPart.length - newDecimalPlaces
                    ) + fracPart
                } else {
                    "0." + "0".repeat(newDecimalPlaces - intPart.length) + (intPart + fracPart)
                }
            }


            return transformedAdRevenue
        }

        return sanitizeValue
    }

    fun getTrackP(adUnit: AdUnit): String {

        // The checks run in this order, so a unit matching more than one rule takes the earliest
        // placement. If none match, the unit's own trackP is kept.
        var placement = adUnit.trackP

        if (adUnit.isInterstitialShownAsRewardedVideo() || adUnit.isRvBackfillShownAsRewardedVideo()) {
            placement = "w2e"
        } else if (adUnit.isRewardedVideoShownAsInterstitial() || adUnit.isRvBackfillShownAsInterstitial()) {
            placement = "interstitial"
        } else if (adUnit.isInterstitialShownAsAppOpen() || adUnit.isRvBackfillShownAsAppOpen()) {
            placement = "app_open"
        } else if (adUnit.isRvShownAsMidPuzzleAd() || adUnit.isRvBackFillShownAsMidPuzzleAd() || adUnit.isInterstitialShownAsMidPuzzleAd()) {
            placement = "mid_interstitial"
        }

        return placement
    }

    fun log(logLevel: Logger.LogLevel, tag: String, message: String) {
        nativeLog(logLevel, tag, message)
    }

    suspend fun waitForMinMemoryAvailable(timeToInitialize: Int) {
        // Poll available memory until it reaches the minimum
        while (true) {
            // The value is re-read from the config on each pass, so the loop sees changes made
            // elsewhere while it is suspended.
            val availableMemory = AdmonMediation.instance.admonConfig.availableMemory
            println("mediation log: adsSdk: multiMediation: interstitialModel: current available memory is $availableMemory")
            if (availableMemory >= 500L) {
                break // Memory is available
            }
            // With timeToInitialize 2, the value is checked every 2,000 ms. Because delay
            // suspends, the wait can be cancelled with the calling coroutine, and it never ends
            // while memory stays below 500.
            delay(timeToInitialize * 1000L) // Wait timeToInitialize seconds before checking again
        }
    }


    inline fun <reified T> JsonArray.toList(): MutableList<T> {
        // Each element is converted according to the reified T. Any element that yields null, such
        // as "abc" read as Int, makes the trailing ?: throw IllegalArgumentException for the whole
        // list.
        return this.map { element ->
            when (T::class) {
                Int::class -> element.jsonPrimitive.intOrNull as T
                Double::class -> element.jsonPrimitive.doubleOrNull as T
                Float::class -> element.jsonPrimitive.floatOrNull as T
                Long::class -> element.jsonPrimitive.longOrNull as T
                Boolean::class -> element.jsonPrimitive.booleanOrNull as T
                String::class -> element.jsonPrimitive.contentOrNull as T
                JsonObject::class -> element as T
                JsonArray::class -> element as T
                Pair::class -> {
                    val jsonObject = element as? JsonObject
                    // Because Pair's type arguments are erased, every Pair produced here is
                    // Pair<Int, Int>. Objects missing "first" or "second" give null and therefore
                    // throw.
                    if (jsonObject != null && jsonObject.containsKey("first") && jsonObject.containsKey("second")) {
                        // Try to convert both values to Int or Long
                        val firstInt = jsonObject["first"]?.jsonPrimitive?.intOrNull
                        val secondInt = jsonObject["second"]?.jsonPrimitive?.intOrNull

                        val pair = when {
                            firstInt != null && secondInt != null -> {
                                // If both values are Int, return Pair(Int, Int)
                                Pair(firstInt, secondInt) as T
                            }

                            else -> {
                                // If not Int, try converting to Long
                                val firstLong = jsonObject["first"]?.jsonPrimitive?.longOrNull
                                val secondLong = jsonObject["second"]?.jsonPrimitive?.longOrNull
                                // Values that fit only in Long are truncated by toInt, so
                                // 4,294,967,297 becomes 1.
                                if (firstLong != null && secondLong != null) {
                                    // Convert Long to Int and return Pair(Int, Int)
                                    Pair(firstLong.toInt(), secondLong.toInt()) as T
                                } else {
                                    null
                                }
                            }
                        }
                        pair
                    } else {
                        null
                    }
                }

                else -> throw IllegalArgumentException("Unsupported type: ${T::class.simpleName}")
            } ?: throw IllegalArgumentException("Null value found for type: ${T::class.simpleName}")
        }.toMutableList()
    }

    inline fun <reified A, reified B> JsonObject.toMapList(
        keyMap: (String) -> A,
    ): MutableMap<A, MutableList<B>> {


        val map = mutableMapOf<String, MutableList<B>>()

        // Every value is converted before any key is mapped, so a non-array value throws before
        // keyMap is ever called.
        for ((key, value) in this) {
            // Assuming each value in JsonObject is a JsonArray
            val jsonArray = value as? JsonArray
                ?: throw IllegalArgumentException("Expected JsonArray for key: $key")

            // Convert JsonArray to List<B>
            map[key] = jsonArray.toList<B>()
        }

        val modifiedMap = mutableMapOf<A, MutableList<B>>()
        for ((key, value) in map) {
            // If keyMap sends two keys to the same A, the later entry in iteration order
            // overwrites the earlier one.
            val modifiedKey = keyMap(key)
            modifiedMap[modifiedKey] = value
        }

        // Convert to MutableMap and return
        return modifiedMap
    }

    inline fun <reified A, reified B : Any, reified C : Any> JsonObject.toMapPair(
        keyMap: (String) -> A,
        firstMap: (JsonElement) -> B?,  // Conversion function for 'first' field to B?
        secondMap: (JsonElement) -> C?  // Conversion function for 'second' field to C?
    ): MutableMap<A, Pair<B, C>> {

        val map = mutableMapOf<String, Pair<B, C>>()

        // Each entry must be an object with both fields. A converter that returns null is reported
        // as a missing field and throws, like an absent key.
        for ((key, value) in this) {
            // Assuming each value in JsonObject is a JsonObject
            val jsonObjectEntry = value as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: $key")

            // Extract the 'first' and 'second' fields and convert them to the respective types
            val first = jsonObjectEntry["first"]?.let { firstMap(it) }
                ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")
            val second = jsonObjectEntry["second"]?.let { secondMap(it) }
                ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")

            // Convert and insert into the map as Pair<B, C>
            map[key] = Pair(first, second)
        }

        val modifiedMap = mutableMapOf<A, Pair<B, C>>()
        for ((key, value) in map) {
            // Keys are mapped only after every pair is built. Colliding mapped keys keep the value
            // from the entry iterated last.
            val modifiedKey = keyMap(key)
            modifiedMap[modifiedKey] = value
        }

        // Return the map with keys of type A and values of type Pair<B, C>
        return modifiedMap
    }



}
