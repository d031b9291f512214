package `in`.mellavo.admon.util

import kotlinx.serialization.json.JsonElement

/**
 * The outcome of DownloadManager.downloadJson: the parsed JSON, or the error's message.
 */
interface DownloadManagerCallback {
    fun onSuccess(data: JsonElement)
    fun onFailure(error: String?)
}
