/*
 * Provides Android time and logging helpers: epoch milliseconds, the default zone's current
 * offset, and Logger levels mapped onto android.util.Log.
 */
package `in`.mellavo.admon.util

import android.util.Log
import java.util.Calendar

fun getTimestampNativeMs(): Long {
    return System.currentTimeMillis()
}

fun getLocalTimeOffsetMs(): Long {
    val calendar = Calendar.getInstance()
    val currentTimeInMillis = calendar.timeInMillis
    val timeZone = calendar.timeZone
    // The offset at this instant includes daylight saving; UTC+5:30 gives 19800000.
    return timeZone.getOffset(currentTimeInMillis).toLong()
}
fun nativeLog(logLevel: Logger.LogLevel, tag: String, message: String) {
    when (logLevel) {
        Logger.LogLevel.DEBUG -> Log.d(tag, message)
        Logger.LogLevel.WARN -> Log.w(tag, message)
        Logger.LogLevel.ERROR -> Log.e(tag, message)
    }
}
