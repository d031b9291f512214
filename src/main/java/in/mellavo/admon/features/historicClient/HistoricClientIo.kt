/*
 * The historic client's writes, run on IO coroutines: clicks, impressions, puzzle clears and ad unit counters go
 * into today's rows and the lifetime rows of the database, and the old Flutter client's data (kept in the Flutter
 * app's shared preferences) is imported once. A full-screen impression (interstitial, rewarded, app open) waits
 * under FULL_SCREEN_IMPRESSION_DATA_STORE until the ad is hidden (checkAndUpdatePendingImpression), so that one
 * cut short by the app's end is still stored at the next start.
 */
package `in`.mellavo.admon.features.historicClient

import android.content.Context
import `in`.mellavo.admon.AdsSdkConstants
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json

internal suspend fun onAdClickWork(
    adType: Int, gamePlacement: Int, mediationSource: Int, adUnitName: String, client: HistoricClient
) {
    val click = ImpressionData(
        adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), 0.0, 1, MediationUtil.getCurrentTimestampMs(), 1.0
    )
    client.historicClientModel!!.updateAggregatedValuesForImpression(click, 0.0, 1, 0)
}

internal suspend fun onImpressionReceivedWork(
    adType: Int, gamePlacement: Int, mediationSource: Int, revenue: Double, adUnitName: String,
    multiplier: Double, client: HistoricClient
) {
    val impression = ImpressionData(
        adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), revenue, 0, MediationUtil.getCurrentTimestampMs(), multiplier
    )
    client.placementImpsCurrSession[gamePlacement] = client.getImpsCountForPlacement(gamePlacement) + 1
    if (adType == 1 || adType == 3 || adType == 4) {
        client.settings!!.putString(
            AdsSdkConstants.FULL_SCREEN_IMPRESSION_DATA_STORE, Json.encodeToString(ImpressionData.serializer(), impression)
        )
    } else {
        client.historicClientModel!!.updateForAdImpression(impression)
    }
}

internal suspend fun onPuzzleClearWork(clearTime: String, puzzleType: String, client: HistoricClient, puzzleNum: Int) {
    client.historicClientModel!!.setPuzzleNumber(puzzleNum)
    client.historicClientModel!!.upsertPuzzleClearData(PuzzleClearData(puzzleType, clearTime.toIntOrNull() ?: 0, false))
}

internal fun upsertDayLevelDataIo(impData: ImpressionData, model: HistoricClientModel) =
    upsertAggregated(model, MediationUtil.getMidNightTimeStampMsUsingUtc(impData.timeStamp), impData, impData.revenue, 1, impData.clicks)

internal fun updateAggregatedValuesIo(
    impData: ImpressionData, model: HistoricClientModel, revenue: Double, clicks: Long, count: Long
) {
    upsertAggregated(model, MediationUtil.getMidNightTimeStampMsUsingUtc(impData.timeStamp), impData, revenue, count, clicks)
    upsertAggregated(model, AdsSdkConstants.LIFETIME_DATA_TIMESTAMP, impData, revenue, count, clicks)
}

private fun upsertAggregated(
    model: HistoricClientModel, timeStamp: Long, imp: ImpressionData, revenue: Double, count: Long, clicks: Long
) {
    val queries = model.database.aggregatedImpressionDataQueries
    if (queries.getData(timeStamp, imp.adType, imp.gamePlacement, imp.mediationSource).executeAsOneOrNull() == null) {
        queries.insert(timeStamp, imp.adType, imp.gamePlacement, imp.mediationSource, revenue, count, clicks)
    } else {
        queries.incrementData(revenue, count, clicks, timeStamp, imp.adType, imp.gamePlacement, imp.mediationSource)
    }
}

internal fun upsertAdUnitDataIo(model: HistoricClientModel, adUnitName: String, requestCount: Long, loadCount: Long, loadFailCount: Long) {
    val queries = model.database.aggregatedAdUnitDataQueries
    val today = MediationUtil.getTodayMidNightTimeStampLocalMs()
    if (queries.getData(today, adUnitName).executeAsOneOrNull() == null) {
        queries.insert(today, adUnitName, requestCount, loadCount, loadFailCount)
    } else {
        queries.incrementData(requestCount, loadCount, loadFailCount, today, adUnitName)
    }
}

internal fun upsertPuzzleClearDataIo(model: HistoricClientModel, dayTimeStamp: Long, clearData: PuzzleClearData) =
    upsertGameData(model, dayTimeStamp, clearData.puzzleType, 1, clearData.clearTime.toLong())

private fun upsertGameData(model: HistoricClientModel, dayTimeStamp: Long, puzzleType: String, count: Long, clearTime: Long) {
    val queries = model.database.aggregatedGameDataQueries
    if (queries.getData(dayTimeStamp, puzzleType).executeAsOneOrNull() == null) {
        queries.insert(dayTimeStamp, puzzleType, count, clearTime, 0)
    } else {
        queries.incrementData(count, clearTime, 0, dayTimeStamp, puzzleType)
    }
}

/**
 * values maps a day (seconds or ms) to the CPM sum and the impression count of that day; the old client kept
 * MAX impressions only, under the ad type as their placement.
 */
internal fun migrateAggregatedImpressionDataIo(values: Map<Long, Pair<Number, Number>>, model: HistoricClientModel, adType: Long) {
    values.forEach { (day, cpmAndImps) ->
        val revenue = cpmAndImps.first.toDouble() / 1000
        val dayData = ImpressionData(adType, adType, 1, revenue, 0, MediationUtil.convertToMilliSeconds(day), 1.0)
        updateAggregatedValuesIo(dayData, model, revenue, 0, cpmAndImps.second.toLong())
    }
}

/** The old client's clears per day, (clear time, count), count as main puzzles. */
internal fun migrateAggregatedPuzzleDataIo(migration: HistoricClientMigration, model: HistoricClientModel) {
    migration.timeToPuzzleClearNCount.forEach { (day, clearTimeAndCount) ->
        val dayTimeStamp = MediationUtil.getMidNightTimeStampMsUsingUtc(MediationUtil.convertToMilliSeconds(day))
        upsertGameData(model, dayTimeStamp, AdsSdkConstants.MAIN_PUZZLE, clearTimeAndCount.second.toLong(), clearTimeAndCount.first.toLong())
    }
}

/** The old client's CPMs, newest first, become impressions a millisecond apart, newest now. */
internal fun migrateImpsDataIo(impsData: List<Double>, model: HistoricClientModel, type: Long) {
    val now = MediationUtil.getCurrentTimestampMs()
    impsData.forEachIndexed { index, cpm ->
        model.database.impressionLevelDataQueries.insert(type, type, 1, cpm / 1000, now - index, 1.0)
    }
}

/** The old Flutter client's historic data: a JSON string in the Flutter app's shared preferences, or "". */
fun getOldHistoricClientJsonString(gid: Int): String =
    AndroidData.context?.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        ?.getString("flutter.historic_client_data_$gid", "") ?: ""
