/*
 * Declares a SQLDelight database type that exposes four query objects. invoke creates the database
 * from a driver, and Schema fetches its schema, both through extension functions on
 * MainAppDatabase::class.
 */
package `in`.mellavo.admon

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import `in`.mellavo.admon.admon.AggregatedAdUnitDataQueries
import `in`.mellavo.admon.admon.AggregatedGameDataQueries
import `in`.mellavo.admon.admon.AggregatedImpressionDataQueries
import `in`.mellavo.admon.admon.ImpressionLevelDataQueries
import `in`.mellavo.admon.admon.schema
import `in`.mellavo.admon.admon.newInstance

interface MainAppDatabase : Transacter {
    val aggregatedAdUnitDataQueries: AggregatedAdUnitDataQueries

    val aggregatedGameDataQueries: AggregatedGameDataQueries

    val aggregatedImpressionDataQueries: AggregatedImpressionDataQueries

    val impressionLevelDataQueries: ImpressionLevelDataQueries

    public companion object {
        public operator fun invoke(driver: SqlDriver): MainAppDatabase =
            MainAppDatabase::class.newInstance(driver)

        public val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = MainAppDatabase::class.schema
    }
}
