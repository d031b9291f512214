/*
 * Sends DEBUG, WARN and ERROR messages under the Admon tag through MediationUtil.log. Error calls
 * also pass an exception to the admon config's logException, so errors are reported as well as
 * printed.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

/**
 * A simple logging utility object.
 *
 * Provides methods for logging messages at different levels (DEBUG, WARN, ERROR)
 * through [MediationUtil]. Errors are also reported to the admon config.
 */
object Logger {
    /**
     * Prefix that other classes put in front of their println output, as GameInfo does.
     */
    const val LOG_FILTER = "mediation log: adsSdk: "
    private const val TAG: String = "Admon"

    /**
     * Logs an error message and reports it as an exception.
     * @param message The error message to log.
     */
    fun e(message: String) {
        MediationUtil.log(LogLevel.ERROR, TAG, message)
        // A new Exception wraps the message so that a plain error string can be reported in the
        // same way as a thrown failure.
        val exception = Exception(message)
        AdmonMediation.instance.admonConfig.logException(exception)
    }

    fun e(message: String, exception: Exception) {
        // The reported exception is the caller's own, so it keeps its type and stack trace.
        MediationUtil.log(LogLevel.ERROR, TAG, "$message. Reason - ${exception.message}")
        exception.let { AdmonMediation.instance.admonConfig.logException(it) }
    }

    /**
     * Logs a debug message.
     * @param message The debug message to log.
     */
    fun d(message: String) {
        MediationUtil.log(LogLevel.DEBUG, TAG, message)
    }

    /**
     * Logs a warning message.
     * @param message The warning message to log.
     */
    fun w(message: String) {
        MediationUtil.log(LogLevel.WARN, TAG, message)
    }

    enum class LogLevel {
        DEBUG, WARN, ERROR
    }

}
