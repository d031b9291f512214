/*
 * The implementation behind MainAppDatabase, written by hand in the shape SQLDelight generates (its Gradle plugin has
 * no Maven twin): the schema of the four tables, one query object per table and their row types. A filter value of
 * -1 for adType, gamePlacement or mediationSource matches every row. Day rows are keyed by local midnight in ms;
 * the lifetime rows of AggregatedImpressionData carry AdsSdkConstants.LIFETIME_DATA_TIMESTAMP.
 */
package `in`.mellavo.admon.admon

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema
import `in`.mellavo.admon.AdsSdkConstants
import `in`.mellavo.admon.MainAppDatabase
import kotlin.reflect.KClass

/**
 * Lets callers reach the schema as MainAppDatabase::class.schema.
 */
internal val KClass<MainAppDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = MainAppDatabaseImpl.Schema

/**
 * Each call builds a new database object over the given driver.
 */
internal fun KClass<MainAppDatabase>.newInstance(driver: SqlDriver): MainAppDatabase = MainAppDatabaseImpl(driver)

/**
 * The database and each query object wrap the same driver. Their statements run straight on it,
 * each one on its own, unless a caller wraps them in a transaction.
 */
private class MainAppDatabaseImpl(driver: SqlDriver) : TransacterImpl(driver), MainAppDatabase {
    override val aggregatedAdUnitDataQueries = AggregatedAdUnitDataQueries(driver)
    override val aggregatedGameDataQueries = AggregatedGameDataQueries(driver)
    override val aggregatedImpressionDataQueries = AggregatedImpressionDataQueries(driver)
    override val impressionLevelDataQueries = ImpressionLevelDataQueries(driver)

    // Version 1 is the only schema. migrate returns without running any statement.
    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long = 1

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            // Each CREATE TABLE runs in list order with no cached statement identifier and no
            // parameters.
            TABLES.forEach { driver.execute(null, it, 0) }
            return QueryResult.Unit
        }

        override fun migrate(
            driver: SqlDriver, oldVersion: Long, newVersion: Long, vararg callbacks: AfterVersion
        ): QueryResult.Value<Unit> = QueryResult.Unit
    }
}

/**
 * ImpressionLevelData has no key, so identical impressions are all kept. Each of the three
 * aggregated tables has a composite primary key, and the ON CONFLICT upserts below depend on those
 * keys.
 */
private val TABLES = listOf(
    "CREATE TABLE ImpressionLevelData (adType INTEGER NOT NULL, gamePlacement INTEGER NOT NULL, " +
        "mediationSource INTEGER NOT NULL, revenue REAL NOT NULL, timeStamp INTEGER NOT NULL, multiplier REAL NOT NULL)",
    "CREATE TABLE AggregatedImpressionData (timeStamp INTEGER NOT NULL, adType INTEGER NOT NULL, " +
        "gamePlacement INTEGER NOT NULL, mediationSource INTEGER NOT NULL, revenueSum REAL NOT NULL, " +
        "countOfImpressions INTEGER NOT NULL, clicks INTEGER NOT NULL, " +
        "PRIMARY KEY (timeStamp, adType, gamePlacement, mediationSource))",
    "CREATE TABLE AggregatedGameData (timeStamp INTEGER NOT NULL, puzzleType TEXT NOT NULL, " +
        "puzzleCount INTEGER NOT NULL, puzzleClearTime INTEGER NOT NULL, walletBalance INTEGER NOT NULL, " +
        "PRIMARY KEY (timeStamp, puzzleType))",
    "CREATE TABLE AggregatedAdUnitData (timeStamp INTEGER NOT NULL, adUnitName TEXT NOT NULL, " +
        "requestCount INTEGER NOT NULL, loadCount INTEGER NOT NULL, loadFailCount INTEGER NOT NULL, " +
        "PRIMARY KEY (timeStamp, adUnitName))"
)

/** The table names, for emptying the database. */
val TABLE_NAMES = listOf("ImpressionLevelData", "AggregatedImpressionData", "AggregatedGameData", "AggregatedAdUnitData")

// The aggregated rows are written by parallel coroutines that each look for the row, then insert or add to it:
// an insert that finds the row made meanwhile adds its values to it instead of failing.

// The type filter: parameters 1 to 3 are adType, gamePlacement and mediationSource.
private const val TYPE_FILTER =
    "(adType = ?1 OR ?1 = -1) AND (gamePlacement = ?2 OR ?2 = -1) AND (mediationSource = ?3 OR ?3 = -1)"

/**
 * Binding indices start at 0, in the order the values are passed. Every caller passes Long, Double
 * or String; any other type, such as an Int, would be bound as its text.
 */
private fun SqlPreparedStatement.bindAll(values: Array<out Any>) = values.forEachIndexed { i, value ->
    when (value) {
        is Long -> bindLong(i, value)
        is Double -> bindDouble(i, value)
        else -> bindString(i, value.toString())
    }
}

/**
 * Each execute binds the same captured values again. The listener methods do nothing, so these
 * queries never report changes to the data.
 */
private fun <T : Any> SqlDriver.select(sql: String, vararg values: Any, mapper: (SqlCursor) -> T): Query<T> =
    object : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            executeQuery(null, sql, mapper, values.size) { bindAll(values) }

        override fun addListener(listener: Listener) {}
        override fun removeListener(listener: Listener) {}
    }

/**
 * Runs the statement and drops the affected row count, so a caller cannot tell whether an UPDATE
 * matched any row.
 */
private fun SqlDriver.update(sql: String, vararg values: Any) {
    execute(null, sql, values.size) { bindAll(values) }
}

/**
 * The field order follows the column order of the CREATE TABLE, which the row mappers rely on for
 * SELECT *.
 */
data class ImpressionLevelData(
    val adType: Long, val gamePlacement: Long, val mediationSource: Long,
    val revenue: Double, val timeStamp: Long, val multiplier: Double
)

data class AggregatedImpressionData(
    val timeStamp: Long, val adType: Long, val gamePlacement: Long, val mediationSource: Long,
    val revenueSum: Double, val countOfImpressions: Long, val clicks: Long
)

data class AggregatedGameData(
    val timeStamp: Long, val puzzleType: String, val puzzleCount: Long, val puzzleClearTime: Long, val walletBalance: Long
)

data class AggregatedAdUnitData(
    val timeStamp: Long, val adUnitName: String, val requestCount: Long, val loadCount: Long, val loadFailCount: Long
)

/**
 * The value is null when no impression matches, because AVG over no rows gives NULL.
 */
data class GetNImpressionRevenueAverage(val average_revenue: Double?)

/**
 * Each sum is null when no lifetime row matches, because SUM over no rows gives NULL.
 */
data class GetLifetime(val revenueSum: Double?, val clicks: Long?, val countOfImpressions: Long?)

/**
 * MAX is null when no earlier row exists.
 */
data class GetLastDauDayTimeStamp(val MAX: Long?)

/**
 * Columns are read by position in table order, and each !! holds because every column is NOT NULL.
 */
private fun impressionLevelData(c: SqlCursor) =
    ImpressionLevelData(c.getLong(0)!!, c.getLong(1)!!, c.getLong(2)!!, c.getDouble(3)!!, c.getLong(4)!!, c.getDouble(5)!!)

private fun aggregatedImpressionData(c: SqlCursor) = AggregatedImpressionData(
    c.getLong(0)!!, c.getLong(1)!!, c.getLong(2)!!, c.getLong(3)!!, c.getDouble(4)!!, c.getLong(5)!!, c.getLong(6)!!
)

private fun aggregatedGameData(c: SqlCursor) =
    AggregatedGameData(c.getLong(0)!!, c.getString(1)!!, c.getLong(2)!!, c.getLong(3)!!, c.getLong(4)!!)

private fun aggregatedAdUnitData(c: SqlCursor) =
    AggregatedAdUnitData(c.getLong(0)!!, c.getString(1)!!, c.getLong(2)!!, c.getLong(3)!!, c.getLong(4)!!)

class ImpressionLevelDataQueries(driver: SqlDriver) : TransacterImpl(driver) {
    // Values are positional and must follow the column order of ImpressionLevelData.
    fun insert(adType: Long, gamePlacement: Long, mediationSource: Long, revenue: Double, timeStamp: Long, multiplier: Double) =
        driver.update("INSERT INTO ImpressionLevelData VALUES (?, ?, ?, ?, ?, ?)",
            adType, gamePlacement, mediationSource, revenue, timeStamp, multiplier)

    // ?4 must equal a stored time stamp exactly.
    fun getImpression(adType: Long, gamePlacement: Long, mediationSource: Long, timeStamp: Long) =
        driver.select("SELECT * FROM ImpressionLevelData WHERE $TYPE_FILTER AND timeStamp = ?4",
            adType, gamePlacement, mediationSource, timeStamp, mapper = ::impressionLevelData)

    fun getRecordCount(adType: Long, gamePlacement: Long, mediationSource: Long) =
        driver.select("SELECT COUNT(*) FROM ImpressionLevelData WHERE $TYPE_FILTER",
            adType, gamePlacement, mediationSource) { it.getLong(0)!! }

    /** Keeps the newest 500 banner (type 2) or 100 other impressions of the type. */
    fun checkImpressionLimit(adType: Long, gamePlacement: Long, mediationSource: Long) =
        driver.update("DELETE FROM ImpressionLevelData WHERE rowid IN (SELECT rowid FROM ImpressionLevelData " +
            "WHERE $TYPE_FILTER ORDER BY timeStamp DESC LIMIT -1 OFFSET CASE WHEN ?1 = 2 THEN 500 ELSE 100 END)",
            adType, gamePlacement, mediationSource)

    // The newest impressions come first, and at most count rows are returned.
    fun getNImpressionsOfType(adType: Long, gamePlacement: Long, mediationSource: Long, count: Long) =
        driver.select("SELECT * FROM ImpressionLevelData WHERE $TYPE_FILTER ORDER BY timeStamp DESC LIMIT ?4",
            adType, gamePlacement, mediationSource, count, mapper = ::impressionLevelData)

    // The average covers only the newest count matching rows. For example, with count 2 and newest
    // revenues 0.01 and 0.03, the average is 0.02.
    fun getNImpressionRevenueAverage(adType: Long, gamePlacement: Long, mediationSource: Long, count: Long) =
        driver.select("SELECT AVG(revenue) FROM (SELECT revenue FROM ImpressionLevelData WHERE $TYPE_FILTER " +
            "ORDER BY timeStamp DESC LIMIT ?4)", adType, gamePlacement, mediationSource, count) {
            // getDouble gives null here when no row matched.
            GetNImpressionRevenueAverage(it.getDouble(0))
        }

    /**
     * The average revenue (times each impression's multiplier when useMultiplier is 1) of the newest maxImps
     * impressions; no row while fewer than minImps (or none) are stored.
     */
    fun getParameterizedAverageRevenue(
        adType: Long, gamePlacement: Long, mediationSource: Long, maxImps: Long, minImps: Long, useMultiplier: Long
    ) = driver.select("SELECT average FROM (SELECT AVG(CASE WHEN ?6 = 1 THEN revenue * multiplier ELSE revenue END) " +
        "AS average, COUNT(*) AS imps FROM (SELECT revenue, multiplier FROM ImpressionLevelData WHERE $TYPE_FILTER " +
        "ORDER BY timeStamp DESC LIMIT ?4)) WHERE imps > 0 AND imps >= ?5",
        adType, gamePlacement, mediationSource, maxImps, minImps, useMultiplier) { it.getDouble(0)!! }

    // The bound is inclusive, so an impression stamped exactly at the time stamp is counted.
    fun getImpsCountSinceTimeStamp(adType: Long, gamePlacement: Long, mediationSource: Long, timeStamp: Long) =
        driver.select("SELECT COUNT(*) FROM ImpressionLevelData WHERE $TYPE_FILTER AND timeStamp >= ?4",
            adType, gamePlacement, mediationSource, timeStamp) { it.getLong(0)!! }

    // Returns rows in no set order. This query binds one positional ? at index 0.
    fun get(limit: Long) = driver.select("SELECT * FROM ImpressionLevelData LIMIT ?", limit, mapper = ::impressionLevelData)
}

class AggregatedImpressionDataQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Uses plain equality, so -1 matches only rows stored with -1, not every row.
     */
    fun getData(timeStamp: Long, adType: Long, gamePlacement: Long, mediationSource: Long) =
        driver.select("SELECT * FROM AggregatedImpressionData WHERE timeStamp = ?1 AND adType = ?2 AND " +
            "gamePlacement = ?3 AND mediationSource = ?4", timeStamp, adType, gamePlacement, mediationSource,
            mapper = ::aggregatedImpressionData)

    /**
     * Adds to an existing row instead of failing. For example, a row holding 1.5, 3, 0 that
     * receives an insert of 0.5, 1, 1 ends as 2.0, 4, 1.
     */
    fun insert(timeStamp: Long, adType: Long, gamePlacement: Long, mediationSource: Long,
               revenueSum: Double, countOfImpressions: Long, clicks: Long) =
        driver.update("INSERT INTO AggregatedImpressionData VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT " +
            "(timeStamp, adType, gamePlacement, mediationSource) DO UPDATE SET revenueSum = revenueSum + " +
            "excluded.revenueSum, countOfImpressions = countOfImpressions + excluded.countOfImpressions, " +
            "clicks = clicks + excluded.clicks",
            timeStamp, adType, gamePlacement, mediationSource, revenueSum, countOfImpressions, clicks)

    /**
     * The amounts come before the key columns, matching the ? order in the SQL. A missing row is
     * not created, and the update changes nothing.
     */
    fun incrementData(revenueSum: Double, countOfImpressions: Long, clicks: Long,
                      timeStamp: Long, adType: Long, gamePlacement: Long, mediationSource: Long) =
        driver.update("UPDATE AggregatedImpressionData SET revenueSum = revenueSum + ?, countOfImpressions = " +
            "countOfImpressions + ?, clicks = clicks + ? WHERE timeStamp = ? AND adType = ? AND gamePlacement = ? " +
            "AND mediationSource = ?", revenueSum, countOfImpressions, clicks, timeStamp, adType, gamePlacement, mediationSource)

    /**
     * With -1 filters the sums run across every matching lifetime row, for example the lifetime
     * totals of all placements of one ad type.
     */
    fun getLifetime(adType: Long, gamePlacement: Long, mediationSource: Long) =
        driver.select("SELECT SUM(revenueSum), SUM(clicks), SUM(countOfImpressions) FROM AggregatedImpressionData " +
            "WHERE $TYPE_FILTER AND timeStamp = ?4", adType, gamePlacement, mediationSource,
            AdsSdkConstants.LIFETIME_DATA_TIMESTAMP) { GetLifetime(it.getDouble(0), it.getLong(1), it.getLong(2)) }

    /**
     * Reorders its arguments into insert's column order under the lifetime time stamp, so a repeat
     * call adds to the lifetime row.
     */
    fun insertLifetime(revenueSum: Double, countOfImpressions: Long, clicks: Long,
                       adType: Long, gamePlacement: Long, mediationSource: Long) =
        insert(AdsSdkConstants.LIFETIME_DATA_TIMESTAMP, adType, gamePlacement, mediationSource, revenueSum, countOfImpressions, clicks)

    /**
     * Like incrementData, it does nothing when the lifetime row does not exist yet.
     */
    fun updateLifetime(revenueSum: Double, countOfImpressions: Long, clicks: Long,
                       adType: Long, gamePlacement: Long, mediationSource: Long) =
        incrementData(revenueSum, countOfImpressions, clicks, AdsSdkConstants.LIFETIME_DATA_TIMESTAMP, adType, gamePlacement, mediationSource)

    /**
     * BETWEEN includes both end time stamps.
     */
    fun getLatestNDaysData(adType: Long, gamePlacement: Long, mediationSource: Long, startTimeStamp: Long, endTimeStamp: Long) =
        driver.select("SELECT * FROM AggregatedImpressionData WHERE $TYPE_FILTER AND timeStamp BETWEEN ?4 AND ?5",
            adType, gamePlacement, mediationSource, startTimeStamp, endTimeStamp, mapper = ::aggregatedImpressionData)

    /** Day rows before the time stamp go; the lifetime rows stay. */
    fun deletePreviousData(timeStamp: Long) =
        driver.update("DELETE FROM AggregatedImpressionData WHERE timeStamp < ?", timeStamp)

    /**
     * Returns rows in no set order.
     */
    fun get(limit: Long) = driver.select("SELECT * FROM AggregatedImpressionData LIMIT ?", limit, mapper = ::aggregatedImpressionData)
}

class AggregatedGameDataQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * All three values, including walletBalance, are added to an existing row, not replaced.
     */
    fun insert(timeStamp: Long, puzzleType: String, puzzleCount: Long, puzzleClearTime: Long, walletBalance: Long) =
        driver.update("INSERT INTO AggregatedGameData VALUES (?, ?, ?, ?, ?) ON CONFLICT " +
            "(timeStamp, puzzleType) DO UPDATE SET puzzleCount = puzzleCount + excluded.puzzleCount, " +
            "puzzleClearTime = puzzleClearTime + excluded.puzzleClearTime, walletBalance = walletBalance + excluded.walletBalance",
            timeStamp, puzzleType, puzzleCount, puzzleClearTime, walletBalance)

    /**
     * Changes nothing when no row has this time stamp and puzzle type.
     */
    fun incrementData(puzzleCount: Long, puzzleClearTime: Long, walletBalance: Long, timeStamp: Long, puzzleType: String) =
        driver.update("UPDATE AggregatedGameData SET puzzleCount = puzzleCount + ?, puzzleClearTime = " +
            "puzzleClearTime + ?, walletBalance = walletBalance + ? WHERE timeStamp = ? AND puzzleType = ?",
            puzzleCount, puzzleClearTime, walletBalance, timeStamp, puzzleType)

    fun getData(timeStamp: Long, puzzleType: String) =
        driver.select("SELECT * FROM AggregatedGameData WHERE timeStamp = ? AND puzzleType = ?",
            timeStamp, puzzleType, mapper = ::aggregatedGameData)

    /**
     * There is no puzzle type filter, so every type's rows in the range are returned, both end
     * time stamps included.
     */
    fun getLatestNDaysData(startTimeStamp: Long, endTimeStamp: Long) =
        driver.select("SELECT * FROM AggregatedGameData WHERE timeStamp BETWEEN ? AND ?",
            startTimeStamp, endTimeStamp, mapper = ::aggregatedGameData)

    /** The latest day before the given midnight on which the game wrote a row. */
    fun getLastDauDayTimeStamp(timeStamp: Long) =
        driver.select("SELECT MAX(timeStamp) FROM AggregatedGameData WHERE timeStamp < ?", timeStamp) {
            GetLastDauDayTimeStamp(it.getLong(0))
        }

    /**
     * Removes every row strictly before the time stamp. A row at exactly that time stamp stays.
     */
    fun deletePreviousData(timeStamp: Long) = driver.update("DELETE FROM AggregatedGameData WHERE timeStamp < ?", timeStamp)

    fun get(limit: Long) = driver.select("SELECT * FROM AggregatedGameData LIMIT ?", limit, mapper = ::aggregatedGameData)
}

class AggregatedAdUnitDataQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * An existing row for the day and unit gets the three counts added to it. For example, a row
     * holding 4, 3, 1 that receives 1, 0, 1 ends as 5, 3, 2.
     */
    fun insert(timeStamp: Long, adUnitName: String, requestCount: Long, loadCount: Long, loadFailCount: Long) =
        driver.update("INSERT INTO AggregatedAdUnitData VALUES (?, ?, ?, ?, ?) ON CONFLICT " +
            "(timeStamp, adUnitName) DO UPDATE SET requestCount = requestCount + excluded.requestCount, " +
            "loadCount = loadCount + excluded.loadCount, loadFailCount = loadFailCount + excluded.loadFailCount",
            timeStamp, adUnitName, requestCount, loadCount, loadFailCount)

    /**
     * Changes nothing when the day's row for the unit does not exist yet.
     */
    fun incrementData(requestCount: Long, loadCount: Long, loadFailCount: Long, timeStamp: Long, adUnitName: String) =
        driver.update("UPDATE AggregatedAdUnitData SET requestCount = requestCount + ?, loadCount = loadCount + ?, " +
            "loadFailCount = loadFailCount + ? WHERE timeStamp = ? AND adUnitName = ?",
            requestCount, loadCount, loadFailCount, timeStamp, adUnitName)

    fun getData(timeStamp: Long, adUnitName: String) =
        driver.select("SELECT * FROM AggregatedAdUnitData WHERE timeStamp = ? AND adUnitName = ?",
            timeStamp, adUnitName, mapper = ::aggregatedAdUnitData)

    /**
     * Removes every row strictly before the time stamp.
     */
    fun deletePreviousData(timeStamp: Long) = driver.update("DELETE FROM AggregatedAdUnitData WHERE timeStamp < ?", timeStamp)

    fun get(limit: Long) = driver.select("SELECT * FROM AggregatedAdUnitData LIMIT ?", limit, mapper = ::aggregatedAdUnitData)
}
