/*
 * Keeps a device-side history of ad impressions, clicks, requests, purchases, puzzle clears,
 * wallet balances and crashes, and answers revenue and count queries from it. HistoricClient is a
 * facade over HistoricClientModel, which holds the stored data, and nearly every public method
 * returns a fixed default until initialize has set isInitialized. Event callbacks hand their
 * writes to coroutines on Dispatchers.IO, while queries block the caller with runBlocking until
 * the model answers. initialize must run first: it imports old data once, prepares today's record,
 * replays a saved full-screen impression and pushes full-screen revenue to the native side.
 */
package `in`.mellavo.admon.features.historicClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import com.russhwolf.settings.Settings
import kotlin.random.Random

class HistoricClient {

    /**
     * Gate read by almost every public method; it becomes true only after the model is built,
     * migrated and today's record created, so an exception during those steps leaves the client
     * answering defaults.
     */
    var isInitialized = false

    /**
     * Per-placement impression counts held only in memory, so they start empty for each instance;
     * getImpsCountForPlacement returns 0 for a placement with no entry.
     */
    internal var placementImpsCurrSession: MutableMap<Int, Int> = mutableMapOf()

    internal var historicClientModel: HistoricClientModel? = null

    internal var settings: Settings? = null

    private var fullScreenImpressionData: ImpressionData? = null

    /**
     * Runs the one-time import and returns at once when the stored status equals "1". Otherwise it
     * clears historic data first so the import does not add to rows already present, then marks
     * the status before copying, so an exception partway still leaves it set and a later start
     * skips the import. It copies aggregated and per-impression CPM lists under ad type codes 2,
     * 1, 3, 4 (and 6 for the audio list), then puzzle and crash data, and saves once at the end.
     */
    private suspend fun checkAndMigrateFlutterData() {
        try {
            val jsonMigrationStatus: String? =
                settings!!.getStringOrNull("FLUTTER_MIGRATION_STATUS_v2")
            if (jsonMigrationStatus == "1") {
                return
            }
            Logger.d("mediation log: adsSdk: historic client: Starting Migration.")

            historicClientModel!!.resetHistoricData()

            settings!!.putString("FLUTTER_MIGRATION_STATUS_v2", "1")

            val historicClientMigration = HistoricClientMigration()
            historicClientMigration.readFlutterJson()

            historicClientModel!!.migrateAggregatedImpressionData(
                historicClientMigration.timeToCPMnImpsBN, 2
            )
            historicClientModel!!.migrateAggregatedImpressionData(
                historicClientMigration.timeToCPMnImpsIT, 1
            )
            historicClientModel!!.migrateAggregatedImpressionData(
                historicClientMigration.timeToCPMnImpsRV, 3
            )
            historicClientModel!!.migrateAggregatedImpressionData(
                historicClientMigration.timeToCPMnImpsAO, 4
            )
            historicClientModel!!.migrateImpsData(historicClientMigration.bannerCPMs, 2)
            historicClientModel!!.migrateImpsData(historicClientMigration.interstitialCPMs, 1)
            historicClientModel!!.migrateImpsData(historicClientMigration.rewardedVideoCPMs, 3)
            historicClientModel!!.migrateImpsData(historicClientMigration.appOpenCPMs, 4)
            historicClientModel!!.migrateImpsData(historicClientMigration.audioCPMs, 6)
            historicClientModel!!.migrateAggregatedPuzzleData(historicClientMigration)
            historicClientModel!!.migratePuzzleData(historicClientMigration)
            historicClientModel!!.migrateCrashesData(historicClientMigration.crashesPerDauData)

            historicClientModel!!.saveData()

            Logger.d("mediation log: adsSdk: historic client: Historic Data migration complete")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Returns attempts then clears for the window and puzzle type ("-1" for all); (0, 0) before
     * initialization, which sendHistoricClientTracking turns into a "0" clear rate.
     */
    suspend fun getPuzzleClearDetailsLastNDays(
        startTimeStamp: Long, endTimeStamp: Long, puzzleType: String
    ): Pair<Long, Long> {
        if (!isInitialized) return Pair(0, 0)

        return historicClientModel!!.getPuzzleClearDetailsLastNDays(startTimeStamp, endTimeStamp, puzzleType)
    }

    /**
     * Builds a list whose order is fixed: the type 1 revenues first, then type 3, each holding up
     * to maxImps values. Before initialization the result is an empty list, not two empty entries.
     */
    private fun getRevenueFullScreenAdTypes(maxImps: Int): List<List<Double>> = runBlocking {
        if (!isInitialized) return@runBlocking emptyList()

        val adTypeList = mutableListOf<List<Double>>()

        val interstitialRevenue = getRevenueLatestNImps(1, maxImps)
        adTypeList.add(interstitialRevenue)

        val rewardedVideoRevenue = getRevenueLatestNImps(3, maxImps)
        adTypeList.add(rewardedVideoRevenue)

        return@runBlocking adTypeList
    }

    /**
     * Sends one tracking counter per weekly window for each listed mediation source, which here is
     * only source 1. Each event carries the window index joined with the DAU day count, the level
     * attempts, the clear rate, and "@"-joined impression counts and revenue-per-impression values
     * for placements 2, 1, 3, 4 and 5 in that order.
     */
    private fun sendHistoricClientTracking() = runBlocking {
        val mediationSources = intArrayOf(1)

        for (mediationSource in mediationSources) {

            var trackingIndex = 1

            // Reading the helpers as day offsets, the first window runs from D-7 to D-1 midnight;
            // each pass sets the end to one day before the old start and moves the start back
            // seven days, giving D-14..D-8, D-21..D-15 and D-28..D-22, after which the start D-35
            // falls below the D-28 bound and the loop ends with four events.
            var todayMidnight = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
            var oneWeekAgoMidnight = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(7)
            val maxHistoricDataTimestamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(28)
            // Steps back one week at a time until the 28 day history is covered
            while (oneWeekAgoMidnight >= maxHistoricDataTimestamp) {

                val dauDays = getDauDaysLastNDays(oneWeekAgoMidnight, todayMidnight)

                val (levelAttempts: Long, levelClears: Long) = getPuzzleClearDetailsLastNDays(
                    oneWeekAgoMidnight, todayMidnight, "-1"
                )

                // The rate is a fraction, not a percent: 30 clears over 120 attempts gives 0.25.
                // Zero attempts yields "0" instead of dividing by zero.
                val lvlClearPercentage: String = if (levelAttempts.toInt() != 0) {
                    val lvlClearPercent = levelClears.toDouble() / levelAttempts.toDouble()
                    MediationUtil.toNonScientificString(lvlClearPercent)
                } else {
                    "0"
                }

                val bnImpsAndRevenue = getPlacementImpsLastNDays(
                    2, mediationSource, oneWeekAgoMidnight, todayMidnight
                )
                val itImpsAndRevenue = getPlacementImpsLastNDays(
                    1, mediationSource, oneWeekAgoMidnight, todayMidnight
                )
                val rvImpsAndRevenue = getPlacementImpsLastNDays(
                    3, mediationSource, oneWeekAgoMidnight, todayMidnight
                )
                val aoImpsAndRevenue = getPlacementImpsLastNDays(
                    4, mediationSource, oneWeekAgoMidnight, todayMidnight
                )
                val hbImpsAndRevenue = getPlacementImpsLastNDays(
                    5, mediationSource, oneWeekAgoMidnight, todayMidnight
                )

                // Revenue divided by impressions per placement, done in Double because revenue is
                // Double: 0.5 over 200 impressions gives 0.0025. Zero impressions yields "0"
                // instead of dividing by zero.
                val bnECPMs = if (bnImpsAndRevenue.first == 0) "0" else {
                    val bnECPM = bnImpsAndRevenue.second / bnImpsAndRevenue.first
                    MediationUtil.toNonScientificString(bnECPM)
                }
                val itECPMs = if (itImpsAndRevenue.first == 0) "0" else {
                    val itECPM = itImpsAndRevenue.second / itImpsAndRevenue.first
                    MediationUtil.toNonScientificString(itECPM)
                }
                val rvECPMs = if (rvImpsAndRevenue.first == 0) "0" else {
                    val rvECPM = rvImpsAndRevenue.second / rvImpsAndRevenue.first
                    MediationUtil.toNonScientificString(rvECPM)
                }
                val aoECPMs = if (aoImpsAndRevenue.first == 0) "0" else {
                    val aoECPM = aoImpsAndRevenue.second / aoImpsAndRevenue.first
                    MediationUtil.toNonScientificString(aoECPM)
                }
                val hbECPMs = if (hbImpsAndRevenue.first == 0) "0" else {
                    val hbECPM = hbImpsAndRevenue.second / hbImpsAndRevenue.first
                    MediationUtil.toNonScientificString(hbECPM)
                }

                // Keeps the same placement order as the revenue-per-impression string so fields
                // line up by position; counts 10, 4, 2, 0 and 0 read "10@4@2@0@0".
                val adTypeImps =
                    bnImpsAndRevenue.first.toString() + "@" + itImpsAndRevenue.first.toString() + "@" + rvImpsAndRevenue.first.toString() + "@" + aoImpsAndRevenue.first.toString() + "@" + hbImpsAndRevenue.first.toString()

                val adTypeECPMs =
                    "$bnECPMs@$itECPMs@$rvECPMs@$aoECPMs@$hbECPMs"

                AdmonMediation.instance.admonConfig.trackCounter(
                    MediationUtil.getTrackerForMediationSource(mediationSource),
                    "historic_placement_tracking",
                    "$trackingIndex@$dauDays",
                    levelAttempts.toString(),
                    lvlClearPercentage,
                    adTypeImps,
                    adTypeECPMs
                )

                // The new end is computed from the old start before that start is moved, so the
                // two assignments must stay in this order.
                todayMidnight = MediationUtil.subtractNDays(oneWeekAgoMidnight, 1)
                oneWeekAgoMidnight = MediationUtil.subtractNDays(oneWeekAgoMidnight, 7)


                trackingIndex++
            }
        }
    }

    /**
     * Int.MAX_VALUE as the count means the request is not capped by this side.
     */
    private fun sendHistoricalClientDataToNative() {
        val maxDataCount = Int.MAX_VALUE
        val fullScreenListData = getRevenueFullScreenAdTypes(maxDataCount)
        AdmonMediation.instance.admonConfig.sendHistoricalClientDataToNative(fullScreenListData)
    }

    /**
     * Replays a full-screen impression saved under FULL_SCREEN_IMPRESSION_DATA_STORE into the
     * model. The key is removed before decoding, so an entry that fails to parse is logged and
     * dropped instead of being tried again on each call; with no stored value nothing happens.
     */
    fun checkAndUpdatePendingImpression() {
        if (!isInitialized) return
        try {
            runBlocking {
                val dataString: String? = settings!!.getStringOrNull("FULL_SCREEN_IMPRESSION_DATA_STORE")
                if (dataString != null) {
                    settings!!.remove("FULL_SCREEN_IMPRESSION_DATA_STORE")
                    val fullScreenImpressionData = Json.decodeFromString(ImpressionData.serializer(), dataString)
                    historicClientModel!!.updateForAdImpression(fullScreenImpressionData)
                }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Ad revenue for the window from the "revenue_sum" key of the aggregate, with ad type,
     * placement and source all passed as -1. A missing key, an exception or a call before
     * initialization each give 0.0.
     */
    fun getAdRevenueLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        if (!isInitialized) return 0.0

        try {
            return runBlocking {
                val aggregatedData = historicClientModel!!.getAggregatedDataLastNDays(
                    -1, -1, -1, startTimeStamp, endTimeStamp
                )
                return@runBlocking aggregatedData["revenue_sum"]?.toDouble() ?: 0.0
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return 0.0
    }

    fun getAdTypeDayData(adType: Int): AdInfo? {
        if (!isInitialized) return null
        return historicClientModel!!.getAdTypeDayData(adType)
    }

    fun getAdUnitDayData(adUnitName: String): AdInfo? {
        if (!isInitialized) return null
        return historicClientModel!!.getAdUnitDayData(adUnitName)
    }

    /**
     * Returns -1.0 before initialization so callers can tell that apart from a real average; the
     * Int arguments are widened to Long for the model.
     */
    fun getAverageRevenueOfLastNImpressions(
        adType: Int, gamePlacement: Int, mediationSource: Int, count: Int
    ): Double {
        if (!isInitialized) return -1.0

        return runBlocking {
            return@runBlocking historicClientModel!!.getAverageRevenueNImps(
                adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), count.toLong()
            )
        }
    }

    /**
     * Returns -1.0 before initialization but 0.0 when the query throws, so the two defaults mean
     * different things.
     */
    fun getAvgRevenue(
        adType: Int,
        gamePlacement: Int,
        mediationSource: Int,
        minImps: Int,
        maxImps: Int,
        useMultiplier: Int
    ): Double {
        if (!isInitialized) return -1.0

        try {
            return runBlocking {
                return@runBlocking historicClientModel!!.getAvgRevenue(
                    adType.toLong(),
                    gamePlacement.toLong(),
                    mediationSource.toLong(),
                    minImps.toLong(),
                    maxImps.toLong(),
                    useMultiplier.toLong()
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return 0.0
    }

    /**
     * Days since the user's install day; -1 before initialization or while the install day is unknown.
     */
    val calenderDayForUser: Int
        get() = if (!isInitialized) -1 else historicClientModel!!.getCalenderDayForUser().toInt()

    fun getDauDaysLastNDays(startTimeStamp: Long, endTimeStamp: Long): Int {
        if (!isInitialized) return 0

        return historicClientModel!!.getDauDaysLastNDays(startTimeStamp, endTimeStamp)
    }

    /**
     * -1 stands both for "not initialized" and for "no record for this placement".
     */
    fun getGameRequestCountForPlacement(gamePlacement: Int): Int {
        if (!isInitialized) return -1

        return historicClientModel!!.getGameRequestCountForPlacement(gamePlacement)?.requestCount
            ?: -1
    }

    fun getIapRevLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        if (!isInitialized) return 0.0

        return historicClientModel!!.getIapSumLastNDays(startTimeStamp, endTimeStamp)
    }

    fun getImpsCountForPlacement(placement: Int): Int {
        if (!isInitialized) return 0

        return placementImpsCurrSession[placement] ?: 0
    }

    /**
     * Impression count for one ad type, with placement and source passed as -1, read from the
     * "imps" key; a missing key gives 0.
     */
    fun getImpsCountLastNDays(adType: Int, startTimeStamp: Long, endTimeStamp: Long): Int {
        if (!isInitialized) return 0

        return runBlocking {
            val aggregatedData = historicClientModel!!.getAggregatedDataLastNDays(
                adType.toLong(), -1, -1, startTimeStamp, endTimeStamp
            )
            return@runBlocking aggregatedData["imps"]?.toInt() ?: 0
        }
    }

    /**
     * Returns the (impression count, revenue sum) pair from getLastNImpsRevenueSum over at most
     * maxImpsCount impressions of the placement and source (-1, the default, for any); (0, 0.0)
     * before initialization or on an exception.
     */
    @JvmOverloads
    fun getImpsRevenueSumForAdType(
        adType: Int, maxImpsCount: Int, gamePlacement: Int = -1, mediationSource: Int = -1
    ): Pair<Int, Double> {
        if (!isInitialized) return Pair(0, 0.0)

        try {
            return runBlocking {
                return@runBlocking historicClientModel!!.getLastNImpsRevenueSum(
                    adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), maxImpsCount
                )

            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return Pair(0, 0.0)
    }

    /**
     * The caller's timestamp goes through convertToMilliSeconds before the query; -1 before
     * initialization.
     */
    fun getImpsSinceTimeStampForAdType(adType: Int, timeStamp: Long): Int {
        if (!isInitialized) return -1

        return runBlocking {
            return@runBlocking historicClientModel!!.getImpsSinceTimeStamp(
                adType.toLong(), -1, -1, MediationUtil.convertToMilliSeconds(timeStamp)
            )
        }
    }

    /**
     * Gives null unless lifetime data exists and holds both "imps" and "clicks"; one missing key
     * is enough to return null.
     */
    fun getLifetimeImpsClickForAdType(adType: Int): Pair<Int, Int>? {
        if (!isInitialized) return null

        return runBlocking {
            val lifetimeData = historicClientModel!!.getLifetimeData(
                adType.toLong(), -1, -1
            ) ?: return@runBlocking null

            val imps = lifetimeData["imps"]
            val clicks = lifetimeData["clicks"]

            if (imps != null && clicks != null) {
                return@runBlocking Pair(imps.toInt(), clicks.toInt())
            }
            return@runBlocking null
        }
    }

    fun getLifetimeImpsCountForPlacement(placement: Int): Int {
        if (!isInitialized) return 0

        return runBlocking {
            val lifetimeData = historicClientModel!!.getLifetimeData(-1, placement.toLong(), -1)
            return@runBlocking lifetimeData?.get("imps")?.toInt() ?: 0
        }
    }

    /**
     * Impressions and revenue for one placement and source with ad type passed as -1;
     * sendHistoricClientTracking calls this once per placement for each window, and any exception
     * yields (0, 0.0).
     */
    fun getPlacementImpsLastNDays(
        gamePlacement: Int, mediationSource: Int, startTimeStamp: Long, endTimeStamp: Long
    ): Pair<Int, Double> {
        if (!isInitialized) return Pair(0, 0.0)

        try {
            return runBlocking {
                val aggregatedData = historicClientModel!!.getAggregatedDataLastNDays(
                    -1, gamePlacement.toLong(), mediationSource.toLong(), startTimeStamp, endTimeStamp
                )
                return@runBlocking Pair(
                    aggregatedData["imps"]?.toInt() ?: 0,
                    aggregatedData["revenue_sum"]?.toDouble() ?: 0.0
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return Pair(0, 0.0)
    }

    fun getPuzzleClearCount(
        puzzleType: String, startTimeStamp: Long, endTimeStamp: Long
    ): Pair<Long, Long> {
        if (!isInitialized) return Pair(0, 0)

        return runBlocking {
            return@runBlocking historicClientModel!!.getPuzzleClearCount(
                puzzleType, startTimeStamp, endTimeStamp
            )
        }
    }

    fun getPuzzleNumber(): Int {
        if (!isInitialized) return (-1)

        return historicClientModel!!.getPuzzleNumber()
    }

    /**
     * -1 before initialization, distinct from a real count of 0.
     */
    fun getRecordCountForAdType(adType: Int): Int {
        if (!isInitialized) return (-1)

        return runBlocking {
            return@runBlocking historicClientModel!!.getImpressionCount(
                adType.toLong(), -1, -1
            )
        }
    }

    @JvmOverloads
    fun getRevenueLatestNImps(adType: Int, count: Int, gamePlacement: Int = -1, mediationSource: Int = -1): List<Double> {
        if (!isInitialized) return mutableListOf()

        return runBlocking {
            return@runBlocking historicClientModel!!.getRevenueLatestNImps(
                adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), count.toLong()
            )
        }
    }

    fun getTotalIapRevForUser(): Double {
        if (!isInitialized) return 0.0

        return historicClientModel!!.userData.lifetimeIapRevenueSum
    }

    /**
     * Lifetime purchase sum from user data plus lifetime ad "revenue_sum" with every filter at -1;
     * absent ad data counts as 0, so a 4.99 purchase with no impressions returns 4.99.
     */
    fun getTotalRevForUser(): Double = runBlocking {
        if (!isInitialized) return@runBlocking 0.0

        val iapSum: Double = historicClientModel!!.userData.lifetimeIapRevenueSum
        val lifetimeData = historicClientModel!!.getLifetimeData(-1, -1, -1)
        val adSum: Double = lifetimeData?.get("revenue_sum")?.toDouble() ?: 0.0
        return@runBlocking (iapSum + adSum)
    }

    /**
     * Each of the two window queries applies its own gate and defaults, so a part with no data
     * adds 0.0 to the sum.
     */
    fun getTotalRevLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        if (!isInitialized) return 0.0

        val adRevenue = getAdRevenueLastNDays(startTimeStamp, endTimeStamp)
        val iapRevenue = getIapRevLastNDays(startTimeStamp, endTimeStamp)
        return adRevenue + iapRevenue
    }

    val userCurrDaySessionCount: Int get() {
        if (!isInitialized) return (-1)

        return historicClientModel!!.userData.currentDaySessionCount
    }

    fun getUserNoAdsPayerStatus(): Boolean {
        if (!isInitialized) return false

        return historicClientModel!!.getUserNoAdsPayerStatus()
    }

    val userPayerStatus: Boolean get() {
        if (!isInitialized) return false

        return historicClientModel!!.userData.isUserPayer
    }

    fun getUserSubscriptionStatus(): Boolean {
        if (!isInitialized) return false

        return historicClientModel!!.userData.isUserSubscriber
    }

    fun getWalletBalanceSumLastNDays(startTimeStamp: Long, endTimeStamp: Long): Long = runBlocking {
        if (!isInitialized) return@runBlocking (0)

        return@runBlocking historicClientModel!!.getWalletBalanceSumLastNDays(
            startTimeStamp, endTimeStamp
        )
    }

    fun incGameRequestCountForPlacement(gamePlacement: Int) {
        if (!isInitialized) return

        return historicClientModel!!.incGameRequestCountForPlacement(gamePlacement)
    }

    fun incRequestCount(adUnitName: String, adType: Int) {
        if (!isInitialized) return

        return historicClientModel!!.incRequestCount(adUnitName, adType)
    }

    /**
     * Order matters: the model must exist before the import uses it, the import runs before
     * clearPreviousData and createNewDauData, and isInitialized must be true before
     * checkAndUpdatePendingImpression and sendHistoricalClientDataToNative because both return
     * early while it is false. An exception before that assignment leaves every query on its
     * default.
     */
    fun initialize(database: MainAppDatabase, userSettings: Settings) = runBlocking {
        try {
            Logger.d("mediation log: adsSdk: historicClient: Starting initialization")

            settings = userSettings

            historicClientModel = HistoricClientModel(database, userSettings)

            checkAndMigrateFlutterData()
            historicClientModel!!.clearPreviousData()
            historicClientModel!!.createNewDauData()

            isInitialized = true
            checkAndUpdatePendingImpression()

            sendHistoricalClientDataToNative()

            Logger.d("mediation log: adsSdk: historicClient:initialization complete")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Returns at once; onAdClickWork records the click on an IO coroutine, so a query made right
     * after may not see it yet.
     */
    fun onAdClick(
        adType: Int, gamePlacement: Int, mediationSource: Int, adUnitName: String
    ) {
        if (!isInitialized) return
        try {
            CoroutineScope(Dispatchers.IO).launch {
                onAdClickWork(adType, gamePlacement, mediationSource, adUnitName, this@HistoricClient)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * The fail, load and request callbacks each add to one counter slot of upsertAdUnitData on an
     * IO coroutine: request passes (1, 0, 0), load (0, 1, 0) and fail (0, 0, 1).
     */
    fun onAdLoadFailed(adUnitName: String) {
        if (!isInitialized) return
        CoroutineScope(Dispatchers.IO).launch {
            historicClientModel!!.upsertAdUnitData(adUnitName, 0, 0, 1)
        }
    }

    fun onAdLoaded(adUnitName: String) {
        if (!isInitialized) return
        CoroutineScope(Dispatchers.IO).launch {
            historicClientModel!!.upsertAdUnitData(adUnitName, 0, 1, 0)
        }
    }

    fun onAdRequest(adUnitName: String) {
        if (!isInitialized) return
        CoroutineScope(Dispatchers.IO).launch {
            historicClientModel!!.upsertAdUnitData(adUnitName, 1, 0, 0)
        }
    }

    /**
     * Saves on the calling thread rather than on a coroutine, so the write has finished when this
     * returns.
     */
    fun onAppPause() {
        if (!isInitialized) return
        try {
            runBlocking { historicClientModel!!.saveData() }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Recording runs in onImpressionReceivedWork on an IO coroutine with this client passed along;
     * revenue and multiplierValue are forwarded unchanged.
     */
    fun onImpressionReceived(
        adUnitName: String,
        adType: Int,
        gamePlacement: Int,
        mediationSource: Int,
        revenue: Double,
        multiplierValue: Double,
    ) {
        if (!isInitialized) return
        try {
            CoroutineScope(Dispatchers.IO).launch {
                onImpressionReceivedWork(
                    adType,
                    gamePlacement,
                    mediationSource,
                    revenue,
                    adUnitName,
                    multiplierValue,
                    this@HistoricClient
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * The clear time is passed on as the caller's String, with the puzzle number, to
     * onPuzzleClearWork on an IO coroutine.
     */
    fun onPuzzleClear(puzzleType: String, clearTime: String, puzzleNum: Int) {
        if (!isInitialized) return
        try {
            CoroutineScope(Dispatchers.IO).launch {
                onPuzzleClearWork(clearTime, puzzleType, this@HistoricClient, puzzleNum)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    fun showAllImpressionData() = runBlocking {
        historicClientModel!!.showAllImpressionData()
    }

    fun updateCrashesData(crashTime: Int, crashCount: Int) {
        if (!isInitialized) return
        try {
            historicClientModel!!.updateCrashesData(crashTime, crashCount)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * All work runs on one IO coroutine in a fixed order: user data first, with the purchase time
     * passed through convertToMilliSeconds, then the wallet balances, then the optional tracking.
     */
    fun updateUserDataAtSessionStart(
        isPayer: Boolean,
        isSubscription: Boolean,
        totalIapAmt: Double,
        lastPurchaseTime: Long,
        walletBalance: Int,
        isFirstSession: Boolean,
        isNoAdsPackageBuyer: Boolean,
        puzzleNum: Int
    ) {
        if (!isInitialized) return
        try {
            CoroutineScope(Dispatchers.IO).launch {
                historicClientModel!!.setUserData(
                    isPayer,
                    totalIapAmt,
                    MediationUtil.convertToMilliSeconds(lastPurchaseTime),
                    isSubscription,
                    isNoAdsPackageBuyer,
                    puzzleNum
                )

                // On the first session the balance is also written against the last DAU midnight,
                // but only when that timestamp is non-zero and no older than the same D-28 bound
                // the tracking loop uses.
                if (isFirstSession) {
                    val currentDayTimeStamp = historicClientModel!!.getLastDauMidNightTimeStamp()
                    val maxHistoricDataTimestamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(28)
                    if (currentDayTimeStamp != 0.toLong() && currentDayTimeStamp >= maxHistoricDataTimestamp) {
                        historicClientModel!!.upsertUserWalletBalance(
                            walletBalance.toLong(), currentDayTimeStamp
                        )
                    }
                }

                val todayMidnight = MediationUtil.getTodayMidNightTimeStampLocalMs()
                // The balance is written against today's midnight on every session, first or not.
                historicClientModel!!.upsertUserWalletBalance(walletBalance.toLong(), todayMidnight)

                // nextInt(100) yields 0 to 99, so "<= 10" admits 11 values: tracking is sent on
                // about 11% of first sessions.
                val randomNumber = Random.nextInt(100)
                if (isFirstSession && randomNumber <= 10) {
                    sendHistoricClientTracking()
                }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Runs on the calling thread; an exception from the model is logged and not rethrown.
     */
    fun updateUserPurchase(
        purchaseAmt: Double, isSubscription: Boolean, isNoAdsPackageBuyer: Boolean
    ) {
        if (!isInitialized) return
        try {
            historicClientModel!!.updateUserPurchase(
                purchaseAmt, isSubscription, isNoAdsPackageBuyer
            )
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }
}
