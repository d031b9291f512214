/*
 * Keeps a user's historical ad, puzzle, purchase and crash data, split between JSON strings in a
 * Settings store and SQL tables reached through the query objects of MainAppDatabase. The
 * constructor decodes the stored lists, the user record and three per-day request maps. It clears
 * the per-day maps when the stored day marker differs from today's value, then writes the user
 * record and the day marker back at once. Later calls change the in-memory copies, which reach
 * Settings only when saveData runs, while impression, puzzle, wallet and ad-unit figures go to the
 * database on the IO dispatcher. Most readers aggregate rows over timestamp ranges and, after
 * logging an exception, return sentinel values such as -1, 0 or an empty result.
 */
package `in`.mellavo.admon.features.historicClient

import com.russhwolf.settings.Settings
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.features.DataBaseHelper
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.math.min

/**
 * database is public and each of the ...Io helpers is handed this instance, so they work on the
 * same query objects; settings holds the JSON strings that init reads and that init and saveData
 * write.
 */
internal class HistoricClientModel(
    val database: MainAppDatabase,
    private val settings: Settings
) {

    /**
     * Per-day entries of a midnight timestamp and a crash count. createNewDauData inserts new days
     * at index 0, so readers that take the first n entries get the newest days, while
     * migrateCrashesData appends at the end instead.
     */
    private var crashesData: MutableList<CrashesData>
    /**
     * Readable from outside but replaced only here; its fields are changed in place by the setters
     * and purchase methods, and the whole record is encoded to USER_DATA_STORE by init and
     * saveData.
     */
    var userData: UserData
        private set
    /**
     * Puzzle clears, newest first when added through upsertPuzzleClearData; guarded by
     * saveDataLock there and in saveData, so a clear is not added while the list is being encoded.
     */
    private var puzzleClearDetails: MutableList<PuzzleClearData>
    /**
     * Request counts for the current day, keyed by ad unit name, by ad type and by game placement;
     * init replaces all three with empty maps when the day marker changes.
     */
    private var adUnitDayData: AdUnitDayData
    private var adTypeDayData: AdTypeDayRequest
    private var gameRequestDayData: GameRequestDayData

    /**
     * Each mutex serializes one kind of read-modify-write: ad-unit upserts, day-level upserts,
     * lifetime upserts, and changes to puzzleClearDetails together with saveData. None of them is
     * held by the plain in-memory counters.
     */
    private val adUnitDataLock = Mutex()
    private val dayLevelDataLock = Mutex()
    private val lifetimeDataLock = Mutex()
    private val saveDataLock = Mutex()

    /**
     * Order matters: userData must be assigned before checkAndUpdateUserInstallTime and
     * getCalenderDayForUser read it, and the per-day maps must be loaded before the day-change
     * check may replace them.
     */
    init {

        //Load the stored data
        //Puzzle clear data
        val puzzleClearDataStored =
            settings.getStringOrNull("PUZZLE_CLEARS_DATA_STORE")
        // An absent key leaves an empty list; a string that is not valid JSON for the list makes
        // decodeFromString throw, and nothing here catches it, so construction fails.
        puzzleClearDetails = mutableListOf()
        if (puzzleClearDataStored != null)
            puzzleClearDetails = Json.decodeFromString(
                ListSerializer(PuzzleClearData.serializer()),
                puzzleClearDataStored
            ).toMutableList()

        val uiclientDataStored =
            settings.getStringOrNull("CRASHES_DATA_STORE")
        crashesData = mutableListOf()
        if (uiclientDataStored != null)
            crashesData = Json.decodeFromString(
                ListSerializer(CrashesData.serializer()),
                uiclientDataStored
            ).toMutableList()

        //user data
        val userDataStored =
            settings.getStringOrNull("USER_DATA_STORE")
        // The default record uses -1 for the install and purchase timestamps, and
        // checkAndUpdateUserInstallTime treats -1 as an install day that is not known yet.
        userData = if (userDataStored != null) {
            Json.decodeFromString(
                UserData.serializer(),
                userDataStored
            )
        } else {
            UserData(-1L, false, false, 0.0, mutableMapOf(), false, -1, lastPurchaseTimeStamp = -1L)
        }

        checkAndUpdateUserInstallTime()

        // Reports this object's calendar day next to the value held by the feature controller; any
        // exception, including one from reaching AdmonMediation.instance, is logged and
        // construction goes on.
        try {
            val historicClientCalenderDay: Int =
                AdmonMediation.instance.featureController.historicClient.calenderDayForUser
            AdmonMediation.instance.admonConfig.trackCounter(
                "ad_tracking_debug",
                "calendar_day",
                getCalenderDayForUser().toString(),
                historicClientCalenderDay.toString(), "", "", ""
            )
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }

        //ad unit day data
        val adUnitDayDataStored = settings.getStringOrNull("AD_UNIT_DAY_DATA")
        // A missing key gives an empty map, the same state the day-change reset below produces.
        adUnitDayData = if (adUnitDayDataStored !== null) {
            Json.decodeFromString(
                AdUnitDayData.serializer(),
                adUnitDayDataStored
            )
        } else {
            AdUnitDayData(mutableMapOf())
        }

        //ad type day data
        val adTypeDayDataStored = settings.getStringOrNull("AD_TYPE_DAY_DATA")
        adTypeDayData = if (adTypeDayDataStored !== null) {
            Json.decodeFromString(
                AdTypeDayRequest.serializer(),
                adTypeDayDataStored
            )
        } else {
            AdTypeDayRequest(mutableMapOf())
        }

        //game placement request data
        val gameRequestDayDataStored = settings.getStringOrNull("GAME_REQUEST_DAY_DATA")
        gameRequestDayData = if (gameRequestDayDataStored !== null) {
            Json.decodeFromString(
                GameRequestDayData.serializer(),
                gameRequestDayDataStored
            )
        } else {
            GameRequestDayData(mutableMapOf())
        }

        // This key, the day reset and userData are written straight to Settings here, unlike the
        // other stored values, which wait for saveData.
        val lastDauDayTimeStamp = settings.getStringOrNull("LAST_DAU_MIDNIGHT_TIME_STORE")
        // On the first run there is no stored marker, so nothing is reset. A stored value that is
        // not a number makes toLong throw, which is not caught here.
        if (lastDauDayTimeStamp !== null) {
            // For example, a marker saved on an earlier day differs from today's value, so the
            // session count and all three request maps start over and their stored keys are
            // removed; a marker from today leaves everything as loaded.
            if (lastDauDayTimeStamp.toLong() != MediationUtil.getTodayMidNightTimeStampLocalMs()) {
                userData.currentDaySessionCount = 0
                adUnitDayData = AdUnitDayData(mutableMapOf())
                adTypeDayData = AdTypeDayRequest(mutableMapOf())
                gameRequestDayData = GameRequestDayData(mutableMapOf())
                settings.remove("AD_UNIT_DAY_DATA")
                settings.remove("AD_TYPE_DAY_DATA")
                settings.remove("GAME_REQUEST_DAY_DATA")
            }
        }
        // Counts this construction as a session, after any reset: a count of 4 from yesterday
        // becomes 0 and then 1, while 4 from today becomes 5.
        userData.currentDaySessionCount++
        settings.putString(
            "USER_DATA_STORE",
            Json.encodeToString(UserData.serializer(), userData)
        )
        // Storing today's value means a second construction on the same day finds a matching
        // marker and keeps the day maps.
        settings.putString(
            "LAST_DAU_MIDNIGHT_TIME_STORE",
            MediationUtil.getTodayMidNightTimeStampLocalMs().toString()
        )
    }

    /**
     * This function compares the user install time stored in SDK and the user install time sent from the app and update it accordingly.
     */
    private fun checkAndUpdateUserInstallTime() {
        // The app's value goes through convertToMilliSeconds and then
        // getMidNightTimeStampMsUsingUtc with false before it is compared, so both sides are the
        // same kind of midnight value. Any exception is logged and userData keeps what it had.
        try {
            val administrativeUserInstallTime =
                AdmonMediation.instance.admonConfig.userInstallTime

            val administrativeUserInstallTimeInLoc: Long =
                MediationUtil.getMidNightTimeStampMsUsingUtc(
                    MediationUtil.convertToMilliSeconds(
                        administrativeUserInstallTime
                    ), false
                )


            // The check uses the raw app value, so an app that sends 0 never overwrites what is
            // stored.
            if (administrativeUserInstallTime != 0L) {
                if (userData.gameInstallTimeStamp != administrativeUserInstallTimeInLoc) {
                    userData.gameInstallTimeStamp = administrativeUserInstallTimeInLoc
                }
            }

            // With no value from the app and none stored, today's midnight from the current time
            // becomes the install day, and the calendar day then starts at 0.
            if (userData.gameInstallTimeStamp == -1L) {
                userData.gameInstallTimeStamp = MediationUtil.getMidNightTimeStampMsUsingUtc(
                    MediationUtil.getCurrentTimestampMs(),
                    false
                )
            }
            println("mediation log: adsSdk: multiMediation: userCalenderDay: ${getCalenderDayForUser()}")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Ad type 2 may keep 500 impression rows per type, placement and source, every other type 100;
     * updateImpressionLevelData uses this to decide when to prune.
     */
    private fun getImpressionLimitForAdType(adType: Int): Int {
        if (adType == 2) return 500
        else return 100
    }

    private suspend fun upsertDayLevelData(impData: ImpressionData) {
        // The lock spans the whole IO call, so two impressions cannot interleave their day-level
        // upserts. Exceptions are logged inside the lock and never reach the caller.
        this.dayLevelDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    upsertDayLevelDataIo(
                        impData,
                        this@HistoricClientModel
                    )
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(Exception("mediation log: adsSdk: historic client: upsertDayLevelData: ${impData} ::Exception: $e", e))
            }
        }
    }

    private suspend fun upsertLifetimeData(impData: ImpressionData) {
        try {
            // Holding the lock across the read and the insert or update keeps two concurrent
            // impressions for the same key from both finding no row and both inserting.
            lifetimeDataLock.withLock {
            withContext(Dispatchers.IO) {
                val currentDayData =
                    database.aggregatedImpressionDataQueries.getLifetime(
                        impData.adType, impData.gamePlacement,
                        impData.mediationSource
                    )
                        .executeAsOneOrNull()

                // No row, or a row with a null revenue sum, leads to an insert of this
                // impression's revenue with a count of 1 and its clicks; otherwise the same three
                // values are passed to updateLifetime for the existing row.
                if (currentDayData?.revenueSum == null) {
                    database.aggregatedImpressionDataQueries.insertLifetime(
                        impData.revenue,
                        1L,
                        impData.clicks,
                        impData.adType,
                        impData.gamePlacement,
                        impData.mediationSource
                    )
                } else {
                    database.aggregatedImpressionDataQueries.updateLifetime(
                        impData.revenue,
                        1L,
                        impData.clicks,
                        impData.adType,
                        impData.gamePlacement,
                        impData.mediationSource
                    )
                }
            }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Deletes old rows from three aggregate tables using one cut-off taken from
     * getDMinusNthDayMidnightTimestampLocalMs(28); exceptions are not caught here and reach the
     * caller.
     */
    suspend fun clearPreviousData() {
        withContext(Dispatchers.IO) {
            val startTimeStamp =
                MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(
                    28
                )

            database.aggregatedImpressionDataQueries.deletePreviousData(
                startTimeStamp
            )
            database.aggregatedGameDataQueries.deletePreviousData(startTimeStamp)
            database.aggregatedAdUnitDataQueries.deletePreviousData(startTimeStamp)
        }
    }

    fun createNewDauData() {
        // Adds a new day only when the list is empty or its first entry is not today's midnight
        // from the current time with true, so repeated calls on one day add one entry.
        if (crashesData.size == 0 || crashesData[0].midNightTimeStamp != MediationUtil.getMidNightTimeStampMsUsingUtc(
                MediationUtil.getCurrentTimestampMs(),
                true
            )
        ) {
            val item =
                CrashesData(
                    MediationUtil.getMidNightTimeStampMsUsingUtc(
                        MediationUtil.getCurrentTimestampMs(),
                        true
                    ), 0
                )
            crashesData.add(0, item)
            // The cap is checked after the insert: 99 entries plus the new one make 100, the
            // oldest is removed, and the list stays at 99.
            if (crashesData.size >= 100)
                crashesData.removeLastOrNull()
        }
    }


    /**
     * Returns null when no request of this type has been counted since the last day reset.
     */
    fun getAdTypeDayData(type: Int): AdInfo? {
        return adTypeDayData.dayDataMap[type]
    }

    /**
     * Returns null when this ad unit has no request counted since the last day reset.
     */
    fun getAdUnitDayData(adUnitName: String): AdInfo? {
        return adUnitDayData.dayDataMap[adUnitName]
    }

    /**
     * Returns the aggregated sum of the days between the given timestamps.
     * @Return a map containing the information for the sum of revenue, impression count and clicks for these days.
     */
    suspend fun getAggregatedDataLastNDays(
        adType: Long, gamePlacement: Long,
        mediationSource: Long, startTimeStamp: Long, endTimeStamp: Long
    ): Map<String, String> {
        // Stays empty if the query throws, so callers get an empty map instead of zeros.
        var result = mapOf<String, String>()

        try {
            withContext(Dispatchers.IO) {

                val latestNDaysData =
                    database.aggregatedImpressionDataQueries.getLatestNDaysData(
                        adType, gamePlacement, mediationSource, startTimeStamp,
                        endTimeStamp
                    ).executeAsList()

                var totalRevenue: Double = 0.0
                var totalCountOfImp = 0
                var sumClicks = 0
                // Each row adds its revenue, impression count and clicks; rows for 2 days with
                // revenue 0.5 and 0.25 give a revenue_sum of 0.75.
                latestNDaysData.forEach { x ->
                    totalRevenue += x.revenueSum
                    totalCountOfImp += x.countOfImpressions.toInt()
                    sumClicks += x.clicks.toInt()
                }

                result = mapOf(
                    Pair("revenue_sum", totalRevenue.toString()),
                    Pair("clicks", sumClicks.toString()),
                    Pair("imps", totalCountOfImp.toString())
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: adsSdk: historicClient: getAdRevenueSumLastNDays: exception: $e", e))
        }

        return result
    }

    /**
     * This function returns the average revenue of last n impression of a particular impression type.
     */
    suspend fun getAverageRevenueNImps(
        adType: Long, placementType: Long, mediationSource: Long,
        countImps: Long
    ): Double {
        try {
            return withContext(Dispatchers.IO) {
                // -1.0 stands for no result: no row, a null average or an exception all return it.
                return@withContext database.impressionLevelDataQueries.getNImpressionRevenueAverage(
                    adType, placementType, mediationSource,
                    countImps
                ).executeAsOneOrNull()?.average_revenue ?: -1.0
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return -1.0
        }
    }

    suspend fun getAvgRevenue(
        adType: Long, gamePlacement: Long,
        mediationSource: Long, minImps: Long, maxImps: Long, useMultiplier: Long,
    ): Double {
        try {
            // Every argument, including useMultiplier, goes straight to
            // getParameterizedAverageRevenue, and a null result or an exception gives -1.0.
            return withContext(Dispatchers.IO) {
                val avgRevenue =
                    database.impressionLevelDataQueries.getParameterizedAverageRevenue(
                        adType,
                        gamePlacement,
                        mediationSource,
                        maxImps,
                        minImps,
                        useMultiplier
                    ).executeAsOneOrNull()
                return@withContext avgRevenue ?: -1.0
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return -1.0
        }
    }

    //Number of days since the user's install day.
    fun getCalenderDayForUser(): Long {
        try {
            // -1 means the install day is not known yet, and an exception also returns -1.
            if (userData.gameInstallTimeStamp == -1L)
                return -1L
            val currentTime =
                MediationUtil.getMidNightTimeStampMsUsingUtc(
                    MediationUtil.getCurrentTimestampMs(),
                    false
                )
            val installTimeInLocalTime =
                MediationUtil.convertToMilliSeconds(userData.gameInstallTimeStamp)

            return if (currentTime == installTimeInLocalTime)
                0
            else {
                // Whole days by integer division: a difference of 259,200,000 ms gives 3, and 2.5
                // days gives 2.
                val daysSinceInstall = (currentTime - installTimeInLocalTime) / (24 * 3600 * 1000L)
                daysSinceInstall
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return -1L
        }
    }

    /**
     * This function returns the number of days within the range on which the user played the game.
     */
    fun getDauDaysLastNDays(startTimeStampLocal: Long, endTimeStampLocal: Long): Int {
        // Both bounds are converted with localMidnightToUtcMidnight because crashesData entries
        // are stored as midnight values computed with true in createNewDauData.
        val startTimeStampUtc = MediationUtil.localMidnightToUtcMidnight(
            startTimeStampLocal
        )
        val endTimeStampUtc = MediationUtil.localMidnightToUtcMidnight(
            endTimeStampLocal
        )

        var count = 0
        crashesData.forEach {
            // Both bounds are inclusive, and each entry counts once, so a range of 7 days with
            // entries for 3 of them returns 3.
            if (startTimeStampUtc <= it.midNightTimeStamp && it.midNightTimeStamp <= endTimeStampUtc) {
                count += 1
            }
        }
        return count
    }

    fun getGameRequestCountForPlacement(placementType: Int): AdInfo? {
        return gameRequestDayData.dayDataMap[placementType]
    }

    fun getIapSumLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        try {
            var iapDataSum = 0.0
            // Keys are the day values written by updateUserPurchase; both bounds are inclusive,
            // and an exception is logged and gives 0.0.
            for (timeStampEntry in userData.dayLevelIapSum.keys) {
                if (startTimeStamp <= timeStampEntry && timeStampEntry <= endTimeStamp) {
                    iapDataSum += userData.dayLevelIapSum[timeStampEntry]!!
                }
            }
            return iapDataSum
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: adsSdk: historicClient: getIapSumLastNDays: exception: $e", e))
        }
        return 0.0
    }

    /**
     * This function returns the total impressions of a particular type for which the data has already been saved.
     */
    suspend fun getImpressionCount(
        adType: Long, placementType: Long,
        mediationSource: Long
    ): Int {
        var count = 0
        try {
            withContext(Dispatchers.IO) {
                val totalCount = database.impressionLevelDataQueries.getRecordCount(
                    adType, placementType, mediationSource
                ).executeAsOneOrNull()
                // A missing count gives -1, the same value an exception returns, so callers cannot
                // tell the two apart.
                count = totalCount?.toInt() ?: -1
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return -1
        }
        return count
    }

    suspend fun getImpsSinceTimeStamp(
        adType: Long,
        gamePlacement: Long,
        mediationSource: Long,
        timeStamp: Long
    ): Int {
        try {
            return withContext(Dispatchers.IO) {
                val count = database.impressionLevelDataQueries.getImpsCountSinceTimeStamp(
                    adType, gamePlacement,
                    mediationSource, timeStamp
                ).executeAsOneOrNull()

                // -1 when the query returns no row or throws.
                return@withContext count?.toInt() ?: -1
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return -1;
        }
    }

    suspend fun getLastDauMidNightTimeStamp(): Long {
        try {
            return withContext(Dispatchers.IO) {
                // Passes today's value to the query and reads its MAX column; no row, a null
                // maximum or an exception all give 0.
                val maxTimeStamp =
                    database.aggregatedGameDataQueries.getLastDauDayTimeStamp(MediationUtil.getTodayMidNightTimeStampLocalMs())
                        .executeAsOneOrNull()?.MAX
                return@withContext maxTimeStamp ?: 0L
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return 0L
    }

    suspend fun getLastNImpsRevenueSum(
        adType: Long, placementType: Long,
        mediationSource: Long, nImps: Int
    ): Pair<Int, Double> {
        try {
            return withContext(Dispatchers.IO) {
                var totalRevenue = 0.0
                var impressionsDetails =
                    database.impressionLevelDataQueries.getNImpressionsOfType(
                        adType, placementType,
                        mediationSource, nImps.toLong()
                    )
                        .executeAsList()
                var countImps = 0
                // The count is the number of rows returned, at most nImps; three rows of 0.1, 0.2
                // and 0.3 give (3, 0.6).
                for (x in 0..(impressionsDetails.size - 1)) {
                    countImps++
                    totalRevenue += impressionsDetails[x].revenue
                }
                return@withContext Pair(countImps, totalRevenue)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return Pair(0, 0.0)

    }

    /**
     * This function returns the life time data based on the params passed as input
     */
    suspend fun getLifetimeData(
        adType: Long,
        gamePlacement: Long,
        mediationSource: Long
    ): Map<String, String>? {
        // Zeros are the answer when the query throws; a query that runs but finds no row returns
        // null instead.
        val result: MutableMap<String, String> = mutableMapOf()
        result["revenue_sum"] = "0";
        result["clicks"] = "0";
        result["imps"] = "0";

        try {
            return withContext(Dispatchers.IO) {
                val lifetimeData =
                    database.aggregatedImpressionDataQueries.getLifetime(
                        adType,
                        gamePlacement,
                        mediationSource
                    ).executeAsOneOrNull() ?: return@withContext null

                // Each null column in the row is reported as 0.
                result["revenue_sum"] = (lifetimeData.revenueSum ?: 0L).toString()
                result["clicks"] = (lifetimeData.clicks ?: 0L).toString()
                result["imps"] = (lifetimeData.countOfImpressions ?: 0L).toString()
                result
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return result
    }

    /**
     * This function returns the puzzle completion Count and aggregated puzzle clear time between a time range
     */
    suspend fun getPuzzleClearCount(
        puzzleType: String,
        startTimeStamp: Long,
        endTimeStamp: Long
    ): Pair<Long, Long> {
        try {
            return withContext(Dispatchers.IO) {
                // Rows are read for all types and filtered here by exact equality, unlike
                // getPuzzleClearDetailsLastNDays, which matches by substring.
                val allPuzzleData =
                    database.aggregatedGameDataQueries.getLatestNDaysData(
                        startTimeStamp, endTimeStamp
                    )
                        .executeAsList()
                var totalClearTime: Long = 0
                var totalClearCount: Long = 0
                allPuzzleData.forEach {
                    if (it.puzzleType == puzzleType) {
                        totalClearTime += it.puzzleClearTime
                        totalClearCount += it.puzzleCount
                    }
                }
                // Count comes first in the pair and time second; an exception gives (0, 0).
                return@withContext Pair(totalClearCount, totalClearTime)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return Pair(0L, 0L)

    }

    /**
     * This function would return the pair of total puzzle clear count and puzzle clear time between a time range
     * The data can also be filtered on the basis of puzzle type
     */
    suspend fun getPuzzleClearDetailsLastNDays(
        startTimeStamp: Long, endTimeStamp: Long, puzzleType: String
    ): Pair<Long, Long> {
        try {
            return withContext(Dispatchers.IO) {
                val lastNDays =
                    database.aggregatedGameDataQueries.getLatestNDaysData(startTimeStamp, endTimeStamp)
                        .executeAsList()
                var totalPuzzleTime = 0L
                var totalPuzzleCount = 0L
                lastNDays.forEach {
                    // "-1" takes every row; any other value matches by substring, so "main" also
                    // matches a type such as "main_daily".
                    if (puzzleType == "-1" || it.puzzleType.contains(puzzleType)) {
                        totalPuzzleTime += it.puzzleClearTime
                        totalPuzzleCount += it.puzzleCount
                    }
                }
                return@withContext Pair(totalPuzzleCount, totalPuzzleTime)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return Pair(0L, 0L)
    }

    /**
     * This function returns the stored puzzle number of the user.
     */
    fun getPuzzleNumber(): Int {
        return userData.puzzleNumber
    }

    /**
     * Function returns a list of last n revenue data on the basis of params passed in
     */
    suspend fun getRevenueLatestNImps(
        adType: Long, placementType: Long, mediationSource: Long,
        totalImps: Long
    ): List<Double> {
        try {
            return withContext(Dispatchers.IO) {
                // Revenues are returned in the order the query gives the rows; an exception gives
                // an empty list.
                val latestNImps =
                    database.impressionLevelDataQueries.getNImpressionsOfType(
                        adType, placementType,
                        mediationSource, totalImps
                    ).executeAsList()
                val revenueData = mutableListOf<Double>()
                latestNImps.forEach {
                    revenueData.add(it.revenue)
                }
                return@withContext revenueData
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return mutableListOf()
    }

    fun getTotalCrashesForDauDays(n: Int): Int {
        // Takes the first n entries, the newest ones when they came from createNewDauData; n of 7
        // with 3 entries sums all 3, and n of 0 or less sums nothing.
        val size = min(n, crashesData.size)

        var totalCrashes: Int = 0
        for (x in 0..(size - 1)) {
            totalCrashes += crashesData[x].crashesCount
        }
        return totalCrashes
    }

    fun getTotalImpressionsLastNDays(
        adType: Long, gamePlacement: Long,
        mediationSource: Long, startTimeStamp: Long, endTimeStamp: Long
    ) {
        val d3d7AdData =
            database.aggregatedImpressionDataQueries.getLatestNDaysData(
                adType, gamePlacement, mediationSource, startTimeStamp,
                endTimeStamp
            )
                .executeAsList()

    }

    /**
     * @Returns userNoAdsPayer status.
     */
    fun getUserNoAdsPayerStatus(): Boolean {
        return userData.isNoAdsPackageBuyer;
    }

    suspend fun getWalletBalanceSumLastNDays(startTimeStamp: Long, endTimeStamp: Long): Long {
        try {
            return withContext(Dispatchers.IO) {
                val latestNDaysData =
                    database.aggregatedGameDataQueries.getLatestNDaysData(startTimeStamp, endTimeStamp)
                        .executeAsList()
                var totalWalletBalance = 0L
                latestNDaysData.forEach {
                    // Only rows of the "main" type are summed, the type upsertUserWalletBalance
                    // writes.
                    if (it.puzzleType == "main")
                        totalWalletBalance += it.walletBalance
                }
                return@withContext totalWalletBalance
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return 0L
    }

    fun incGameRequestCountForPlacement(placementType: Int) {
        // The first request for a placement on a day creates its entry with AdInfo(1); each later
        // request increments its requestCount. The change reaches Settings only through saveData.
        if (gameRequestDayData.dayDataMap.containsKey(placementType)) {
            gameRequestDayData.dayDataMap[placementType]!!.requestCount++
        } else {
            val adInfo = AdInfo(1)
            gameRequestDayData.dayDataMap[placementType] = adInfo
        }
    }

    fun incRequestCount(adUnitName: String, adType: Int) {
        // Counts one request twice, once under the ad unit name and once under its ad type, so
        // each map is updated on every call.
        if (adUnitDayData.dayDataMap.containsKey(adUnitName)) {
            adUnitDayData.dayDataMap[adUnitName]!!.requestCount++
        } else {
            val adInfo = AdInfo(1)
            adUnitDayData.dayDataMap[adUnitName] = adInfo
        }

        if (adTypeDayData.dayDataMap.containsKey(adType)) {
            adTypeDayData.dayDataMap[adType]!!.requestCount++
        } else {
            val adInfo = AdInfo(1)
            adTypeDayData.dayDataMap[adType] = adInfo
        }
    }

    /**
     * Runs the migration helper on the IO dispatcher; any exception is logged and the caller goes
     * on.
     */
    suspend fun migrateAggregatedImpressionData(
        values: Map<Long, Pair<Number, Number>>,
        adType: Long
    ) {
        try {
            withContext(Dispatchers.IO) {
                migrateAggregatedImpressionDataIo(
                    values,
                    this@HistoricClientModel,
                    adType
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    suspend fun migrateAggregatedPuzzleData(
        migrationData: HistoricClientMigration
    ) {
        try {
            withContext(Dispatchers.IO) {
                // Runs on the IO dispatcher; a failure is logged together with the migrated
                // clear-time data.
                migrateAggregatedPuzzleDataIo(
                    migrationData,
                    this@HistoricClientModel
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: adsSdk: historic client: migrateAggregatedPuzzleData:${migrationData.timeToPuzzleClearNCount} :: Exception: $e ", e))
        }
    }

    /**
     * Appends days in the given order after any existing ones, converting each first value with
     * convertToMilliSeconds and each second value with toInt.
     */
    fun migrateCrashesData(historicCrashesData: List<Pair<Number, Number>>) {
        try {
            historicCrashesData.forEach {
                val item =
                    CrashesData(
                        MediationUtil.convertToMilliSeconds(it.first.toLong()),
                        it.second.toInt()
                    )
                crashesData.add(item)
                // Once an append makes the list reach 100, that entry is removed again and the
                // rest of the input is skipped, so the list ends at 99.
                if (crashesData.size >= 100) {
                    crashesData.removeLastOrNull()
                    return
                }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * This function adds the imps data migrated from the client app to the database.
     */
    suspend fun migrateImpsData(
        impsData: List<Double>,
        impsType: Long,
    ) {
        try {
            withContext(Dispatchers.IO) {
                // Runs the helper on the IO dispatcher; any exception is logged and the caller
                // goes on.
                migrateImpsDataIo(
                    impsData,
                    this@HistoricClientModel,
                    impsType
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    fun migratePuzzleData(migrationData: HistoricClientMigration) {
        try {
            var count = 0
            migrationData.last100PuzzleType.forEach {
                // The three lists are read by the same index; once count passes the end of the
                // shortest one, count stops growing and every remaining element is skipped.
                if (count >= migrationData.last100PuzzleType.size || count >= migrationData.last100PuzzleClearTime.size || count >= migrationData.last100PuzzleClearInterstitialRelation.size) {
                    return@forEach
                }
                // An element that is not a String makes the cast throw, which ends the migration
                // and is logged. Only a value of 1 marks the clear as shown with an interstitial.
                val item =
                    PuzzleClearData(
                        (migrationData.last100PuzzleType[count] as String),
                        migrationData.last100PuzzleClearTime[count].toInt(),
                        migrationData.last100PuzzleClearInterstitialRelation[count].toInt() == 1
                    )
                puzzleClearDetails.add(item)
                // As in migrateCrashesData, the item that makes the list reach 100 is removed and
                // the rest are skipped.
                if (puzzleClearDetails.size >= 100) {
                    puzzleClearDetails.removeLastOrNull()
                    return
                }
                count++
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Clears only the in-memory list; the stored copy changes at the next saveData.
     */
    fun resetCrashesDataForUser() {
        crashesData.clear()
    }

    suspend fun resetHistoricData() {
        // Empties the database and both in-memory lists, then saves, so the cleared lists replace
        // their stored copies. userData and the day maps are left as they are.
        DataBaseHelper.truncateDatabase()
        puzzleClearDetails.clear()
        crashesData.clear()
        saveData()
    }

    suspend fun saveData() {
        try {
            // Writes all six keys under the lock; a failure part way through leaves the earlier
            // keys written and is logged along with the current crashesData.
            saveDataLock.withLock {
                settings.putString(
                    "PUZZLE_CLEARS_DATA_STORE",
                    Json.encodeToString(
                        ListSerializer(PuzzleClearData.serializer()),
                        puzzleClearDetails
                    )
                )
                settings.putString(
                    "USER_DATA_STORE",
                    Json.encodeToString(
                        UserData.serializer(),
                        userData
                    )
                )
                settings.putString(
                    "CRASHES_DATA_STORE",
                    Json.encodeToString(
                        ListSerializer(CrashesData.serializer()),
                        crashesData
                    )
                )

                settings.putString(
                    "AD_UNIT_DAY_DATA",
                    Json.encodeToString(
                        AdUnitDayData.serializer(),
                        adUnitDayData
                    )
                )

                settings.putString(
                    "AD_TYPE_DAY_DATA",
                    Json.encodeToString(
                        AdTypeDayRequest.serializer(),
                        adTypeDayData
                    )
                )

                settings.putString(
                    "GAME_REQUEST_DAY_DATA",
                    Json.encodeToString(
                        GameRequestDayData.serializer(),
                        gameRequestDayData
                    )
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception(
                "mediation log: adsSdk: historicClient: saveData getting null in crashes: ${crashesData}",
                e
            )
            )
        }
    }

    fun setPuzzleNumber(puzzleNumber: Int) {
        // Changes only the in-memory record; it reaches Settings at the next saveData.
        userData.puzzleNumber = puzzleNumber
    }

    fun setUserData(
        isBuyer: Boolean, totalPurchaseAmount: Double, lastPurchaseTimeStampLocal: Long,
        isSubscriber: Boolean, noAdsBuyer: Boolean, puzzleNumber: Int
    ) {
        // Flags, puzzle number and last purchase time are overwritten with the app's values, while
        // the lifetime sum keeps the larger of the two.
        userData.isUserPayer = isBuyer
        userData.isUserSubscriber = isSubscriber
        userData.isNoAdsPackageBuyer = noAdsBuyer
        userData.puzzleNumber = puzzleNumber
        userData.lastPurchaseTimeStamp = lastPurchaseTimeStampLocal
        // the stored sum is only ever raised here, never lowered
        if (totalPurchaseAmount > userData.lifetimeIapRevenueSum)
            userData.lifetimeIapRevenueSum =
                totalPurchaseAmount
        println("mediation log: adsSdk: purchase: sessionStart: LastUserPurchase time: ${userData.lastPurchaseTimeStamp} totalIapAmt: ${userData.lifetimeIapRevenueSum}")
    }

    suspend fun showAllImpressionData() {
        try {
            withContext(Dispatchers.IO) {
                // Passes 100 to each table's get query and logs the rows together with the
                // in-memory user record and puzzle clears; exceptions are logged.
                val impressionData =
                    database.impressionLevelDataQueries.get(100L).executeAsList()

                val aggregatedImpressionData =
                    database.aggregatedImpressionDataQueries.get(100L).executeAsList()

                val puzzleData =
                    database.aggregatedGameDataQueries.get(100L).executeAsList()

                val adUnitData = database.aggregatedAdUnitDataQueries.get(100L).executeAsList()

                Logger.d("mediation log: adsSdk: impression Historical data: $impressionData")
                Logger.d("mediation log: adsSdk: aggregate Historical data: $aggregatedImpressionData")
                Logger.d("mediation log: adsSdk: aggregate puzzle data: $puzzleData")
                Logger.d("mediation log: adsSdk: aggregate adUnit data: $adUnitData")
                Logger.d("mediation log: adsSdk: user data: ${userData.toString()}")
                Logger.d("mediation log: adsSdk: aggregate puzzleClearData: ${puzzleClearDetails.toString()}")

            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    suspend fun updateAggregatedValuesForImpression(
        impData: ImpressionData, revenueToAdd: Double,
        clicksToAdd: Long, countImpsToAdd: Long
    ) {
        try {
            withContext(Dispatchers.IO) {
                // Hands the given increments to the IO helper on the IO dispatcher; any exception
                // is logged.
                updateAggregatedValuesIo(
                    impData,
                    this@HistoricClientModel,
                    revenueToAdd,
                    clicksToAdd,
                    countImpsToAdd
                )

            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    fun updateCrashesData(startTime: Int, count: Int) {
        // Only a day already added by createNewDauData or migrateCrashesData can be updated.
        if (crashesData.size == 0)
            return

        for (x in 0..(crashesData.size - 1)) {
            // startTime is converted to milliseconds and compared with the stored midnight values.
            // Only the first matching day is updated. The count replaces the old value rather than
            // adding to it. A day with no entry is ignored.
            if (crashesData[x].midNightTimeStamp == MediationUtil.convertToMilliSeconds(startTime.toLong())) {
                crashesData[x].crashesCount = count
                return
            }
        }
    }

    /**
     * Impression-level, day-level and lifetime updates run in this order. Each catches and logs
     * its own exceptions, so a failure in one does not stop the next.
     */
    suspend fun updateForAdImpression(impData: ImpressionData) {
        //Update the impression data
        updateImpressionLevelData(impData)

        upsertDayLevelData(impData)

        upsertLifetimeData(impData)

    }

    suspend fun updateImpressionLevelData(
        impData: ImpressionData
    ) {
        try {
            withContext(Dispatchers.IO) {
                // The limit is chosen per ad type, and the row count is taken per type, placement
                // and source before the new row is added.
                val entitiesLimit: Int = getImpressionLimitForAdType(impData.adType.toInt())

                val numberOfRows: Long? =
                    database.impressionLevelDataQueries.getRecordCount(
                        impData.adType,
                        impData.gamePlacement,
                        impData.mediationSource
                    )
                        .executeAsOneOrNull()
                // Pruning runs only when the count is already above the limit, for example 501
                // rows for ad type 2 or 101 for any other type.
                if (numberOfRows != null && numberOfRows > entitiesLimit) {
                    database.impressionLevelDataQueries.checkImpressionLimit(
                        impData.adType,
                        impData.gamePlacement,
                        impData.mediationSource
                    )
                }

                // An impression counts as already recorded when a row with the same type,
                // placement, source and timestamp exists.
                val impressionRecord =
                    database.impressionLevelDataQueries.getImpression(
                        impData.adType,
                        impData.gamePlacement,
                        impData.mediationSource,
                        impData.timeStamp
                    ).executeAsOneOrNull()

                if (impressionRecord == null) {    //i.e. impression with this timestamp is not recorded earlier
                    database.impressionLevelDataQueries.insert(
                        impData.adType,
                        impData.gamePlacement,
                        impData.mediationSource,
                        impData.revenue,
                        impData.timeStamp,
                        impData.multiplier
                    )

                } else {
                    // A duplicate is not inserted again; it is reported as a debug counter with
                    // the impression's text.
                    AdmonMediation.instance.admonConfig.trackCounter(
                        "ad_tracking_debug",
                        "historic_debug",
                        "impression_already_present",
                        impData.toString(), "", "", ""
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure in the count, prune, lookup or insert is logged with the impression
            // data.
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: adsSdk: historic client: updateImpressionLevelData: Data: $impData Exception: $e"))
        }
    }

    suspend fun updateInterstitialSeenOnPuzzleClear() {
        saveDataLock.withLock {
            // Marks the entry at index 0, the newest clear when it was added through
            // upsertPuzzleClearData; an empty list is left unchanged.
            if (puzzleClearDetails.size >= 1)
                puzzleClearDetails[0].interstitialShown = true
        }
    }

    fun updateUserPurchase(amount: Double, isSubscriber: Boolean, noAdsBuyer: Boolean) {
        // The purchase time comes from getLocalTimestampMs, and the amount is added to the
        // lifetime sum without the larger-of check used in setUserData.
        userData.lastPurchaseTimeStamp = MediationUtil.getLocalTimestampMs()
        userData.isUserPayer = true
        userData.lifetimeIapRevenueSum += amount

        val purchaseDayMidNight = MediationUtil.getTodayMidNightTimeStampLocalMs()
        // Adds to today's bucket: 2.0 already stored plus an amount of 1.5 gives 3.5, and the
        // first purchase of a day starts from 0.0.
        val purchaseRevenue = userData.dayLevelIapSum[purchaseDayMidNight] ?: 0.0
        userData.dayLevelIapSum[purchaseDayMidNight] = purchaseRevenue + amount

        // Subscriber and no-ads flags are only set to true here, never cleared.
        if (isSubscriber) {
            userData.isUserSubscriber = true
        }
        if (noAdsBuyer) {
            userData.isNoAdsPackageBuyer = true
        }
        println("mediation log: adsSdk: purchase: currentPurchase: LastUserPurchase time: ${userData.lastPurchaseTimeStamp} totalIapAmt: ${userData.lifetimeIapRevenueSum} currentPurchaseAmt: $amount")
    }

    suspend fun upsertAdUnitData(
        adUnitName: String, requestCount: Long, loadCount: Long, loadFailCount: Long
    ) {
        // The lock covers the whole IO call, so ad-unit upserts run one at a time; exceptions are
        // logged with the four values.
        this.adUnitDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    upsertAdUnitDataIo(
                        this@HistoricClientModel, adUnitName, requestCount,
                        loadCount, loadFailCount
                    )
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(Exception("mediation log: adsSdk: historic Client : upsertAdUnitData: $adUnitName:$requestCount:$loadCount:$loadFailCount Exception: $e", e))
            }
        }
    }

    suspend fun upsertPuzzleClearData(clearData: PuzzleClearData) {
        // latest puzzle clear first, capped at 100 entries
        saveDataLock.withLock {
            puzzleClearDetails.add(0, clearData)
            if (puzzleClearDetails.size >= 100)
                puzzleClearDetails.removeLastOrNull()
        }
        // The database aggregation runs outside saveDataLock under today's day value, and its
        // failure is logged without undoing the in-memory insert.
        val dayTimeStamp = MediationUtil.getTodayMidNightTimeStampLocalMs()
        try {
            withContext(Dispatchers.IO) {
                upsertPuzzleClearDataIo(
                    this@HistoricClientModel,
                    dayTimeStamp,
                    clearData
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    suspend fun upsertUserWalletBalance(walletBalance: Long, currentTime: Long) {
        try {
            withContext(Dispatchers.IO) {
                // Wallet rows are keyed by currentTime and the "main" type.
                val data = database.aggregatedGameDataQueries.getData(currentTime, "main")
                    .executeAsOneOrNull()
                // With no row yet, a row starts with zero puzzle figures and the given balance.
                if (data == null) {
                    database.aggregatedGameDataQueries.insert(
                        currentTime,
                        "main",
                        0,
                        0,
                        walletBalance
                    )
                } else {
                    // Passes the difference from the stored balance: stored 120 and new 150 pass
                    // 30, and a lower new balance passes a negative amount.
                    database.aggregatedGameDataQueries.incrementData(
                        0, 0, walletBalance - data.walletBalance, currentTime,
                        "main"
                    )
                }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }
}
