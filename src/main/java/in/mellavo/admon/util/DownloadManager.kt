/*
 * Fetches a URL with a shared Ktor client on the OkHttp engine and hands the parsed JSON to a
 * callback. downloadJson returns at once, while the request, body read and parse run in a
 * coroutine on the caller's scope, so the callback runs on that scope's dispatcher and cancelling
 * the scope stops the work.
 */
package `in`.mellavo.admon.util

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

object DownloadManager {

    /**
     * Created on the first download and reused by every later call; nothing in this object closes
     * it.
     */
    private val client: HttpClient by lazy { HttpClient(OkHttp) }

    fun downloadJson(scope: CoroutineScope, url : String, callback: DownloadManagerCallback){
        println("mediation log: adsSdk: audioads:  DownloadManager: starting download")

        scope.launch() {
            try {
                println("mediation log: adsSdk: audioads:  DownloadManager: inside scope")
                val response: HttpResponse = client.get(url)
                val responseBody: String = response.bodyAsText()

                // A blank body is reported through onFailure.
                if (responseBody.isBlank()) {
                    println("mediation log: adsSdk: audioads:  DownloadManager: response body is blank responseBody = $responseBody")
                    callback.onFailure("response body is blank")
                    return@launch
                }

                println("mediation log: adsSdk: audioads:  DownloadManager: responseBody = $responseBody")

                // A body that is not valid JSON throws here and, like a network error, is reported
                // through onFailure with the exception message, which may be null.
                val downloadedJson = Json.parseToJsonElement(responseBody)
                println("mediation log: adsSdk: audioads:  DownloadManager: DownloadedJson = $downloadedJson")

                callback.onSuccess(downloadedJson)
            } catch (e: Exception) {
                println("mediation log: adsSdk: audioads:  DownloadManager: Error downloaded = ${e.message}")
                callback.onFailure(e.message)
            }
        }
    }
}
