/*
 * Opens, once, the ad library's SQLite database (MainAppDatabase) and its key-value settings (SharedPreferences
 * through multiplatform-settings) for the activity in AndroidData. isInitialized tells whether the database opened.
 */
package `in`.mellavo.admon.features

import android.content.Context
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.admon.TABLE_NAMES
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is private, and the companion lazily makes the only instance from
 * AndroidData.context's application context. That context must be non-null at first use, or the
 * lazy init throws.
 */
class DataBaseHelper private constructor(context: Context) {
    val primitiveSettings: Settings =
        SharedPreferencesSettings(context.getSharedPreferences("admon_settings", Context.MODE_PRIVATE))
    private val driver = AndroidSqliteDriver(MainAppDatabase.Schema, context, "admon.db")
    val database: MainAppDatabase = MainAppDatabase(driver)
    var isInitialized = false
        private set

    init {
        try {
            // A read of one impression row checks that the database opens and can be queried. On
            // any exception the error is logged and isInitialized stays false, but the object is
            // still returned.
            database.impressionLevelDataQueries.get(1).executeAsList()
            isInitialized = true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    companion object {
        private val helper by lazy { DataBaseHelper(AndroidData.context!!.applicationContext) }

        fun getInstance(): DataBaseHelper = helper

        fun getFromSettings(key: String): String? = helper.primitiveSettings.getStringOrNull(key)

        fun saveToSettings(key: String, value: String) = helper.primitiveSettings.putString(key, value)

        suspend fun truncateDatabase() = withContext(Dispatchers.IO) {
            // Deletes every row of each table in TABLE_NAMES on the IO dispatcher and leaves the
            // tables in place.
            TABLE_NAMES.forEach { helper.driver.execute(null, "DELETE FROM $it", 0) }
        }
    }
}
