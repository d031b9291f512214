/*
 * The records the historic client keeps: one impression (or click), a day's crash count, a puzzle clear, and the
 * per-day request counters by ad unit, ad type and game placement, all stored as JSON in the settings.
 */
package `in`.mellavo.admon.features.historicClient

import kotlinx.serialization.Serializable

/** timeStamp is in ms. */
@Serializable
data class ImpressionData(
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val revenue: Double,
    val clicks: Long,
    val timeStamp: Long,
    val multiplier: Double
)

/** midNightTimeStamp is the UTC midnight of the DAU day in ms. */
@Serializable
data class CrashesData(val midNightTimeStamp: Long, var crashesCount: Int)

@Serializable
data class PuzzleClearData(val puzzleType: String, val clearTime: Int, var interstitialShown: Boolean)

@Serializable
data class AdInfo(var requestCount: Int)

@Serializable
data class AdUnitDayData(val dayDataMap: MutableMap<String, AdInfo>)

@Serializable
data class AdTypeDayRequest(val dayDataMap: MutableMap<Int, AdInfo>)

@Serializable
data class GameRequestDayData(val dayDataMap: MutableMap<Int, AdInfo>)
