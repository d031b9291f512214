/*
 * Declares a SQLDelight database type that exposes four query objects. invoke creates the database
 * from a driver, and Schema fetches its schema, both through extension functions on
 * MainAppDatabase::class.
 */
package `in`.mellavo.admon

import app.cash.sqldelight.h_2

import `in`.mellavo.admon.admon.getSchema
import `in`.mellavo.admon.admon.newInstance

import o5.b_2
import o5.d_2
import o5.f_2
import o5.l_2

interface MainAppDatabase : h_2 {
    val aggregatedAdUnitDataQueries: b_2

    val aggregatedGameDataQueries: d_2

    val aggregatedImpressionDataQueries: f_2

    val impressionLevelDataQueries: l_2

    public companion object {
        public operator fun invoke(driver: B.d_2): MainAppDatabase =
            MainAppDatabase::class.newInstance(driver)

        public val Schema: B.f_2
            get() = MainAppDatabase::class.getSchema()
    }
}
