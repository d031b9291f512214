package co.mellavo.crux_sdk_android.utils

import android.util.Log

/**
 * The log of the crux SDK's bridges, under one tag.
 */
class UtilLogger {
    fun error(message: String, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    private companion object {
        const val TAG = "CruxSDK"
    }
}
