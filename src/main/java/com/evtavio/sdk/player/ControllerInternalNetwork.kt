/*
 * Handles an ad clickthrough by recording a "clickthrough" event, fetching a redirect token for
 * the ad id and opening the server's clickthrough URL with a view intent. It also posts player
 * events. Both network calls are wrapped in safeApiCall, so callers branch on ApiResult.Success or
 * ApiResult.Failed instead of catching exceptions.
 */
package com.evtavio.sdk.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.evtavio.sdk.app.info.EvtavioEventRequest
import com.evtavio.sdk.app.info.EventDevice
import com.evtavio.sdk.app.info.Session
import com.evtavio.sdk.di.ApiServiceProvider
import com.evtavio.sdk.data.network.SafeCall
import com.evtavio.sdk.data.result.ApiClientFactoryHelper
import com.evtavio.sdk.data.result.ApiResult
import com.evtavio.sdk.util.EvtavioUtil
import com.evtavio.sdk.init.EvtavioInstance
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class ControllerInternalNetwork : SafeCall {
    /**
     * The event is tracked before the token request, so it is recorded even when the token fetch
     * fails or returns no token.
     */
    suspend fun getRedirectTokenResponse(context: Context, id: String) {
        EvtavioPlayer.trackEvent("clickthrough")
        // coroutineScope suspends the caller until the launched child finishes, so this returns
        // only after the intent is started or the error is reported.
        coroutineScope {
            launch {
                val plugin = EvtavioPlugin()
                val tokenCall = getRedirectToken(id)
                if (tokenCall is ApiResult.Success) {
                    val token = tokenCall.value.body()?.token
                    // A Success whose body or token is null opens nothing and reports nothing.
                    if (token != null) {
                        val intent =
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    EvtavioUtil.baseUrl + "v2/ads/$id/clickthrough?redirect_token=$token"
                                )
                            )

                        // Starting an activity from a non-Activity context, such as an application
                        // context, requires FLAG_ACTIVITY_NEW_TASK.
                        if (context !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        // Any exception from startActivity, such as no installed app handling the
                        // view intent, is printed and then swallowed.
                        try {
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else if (tokenCall is ApiResult.Failed) {
                    // Only a Failed result is reported; other non-success results are ignored.
                    plugin.error(tokenCall.errorType.toString())
                }
            }
        }
    }


    /**
     * Returns the ApiResult holding the response, whose body carries the token read by
     * getRedirectTokenResponse.
     */
    suspend fun getRedirectToken(id: String) = safeApiCall {
        ApiServiceProvider
            .getAdServiceApi(ApiClientFactoryHelper())
            .fetchClickthroughToken(
                id,
                EvtavioInstance.apiKey
            )
    }

    /**
     * Sends the event type, device and session as one request body, with the ad id and API key as
     * separate arguments.
     */
    suspend fun sendEvents(
        device: EventDevice,
        type: String,
        id: String,
        session: Session
    ) = safeApiCall {
        ApiServiceProvider
            .getAdServiceApi(ApiClientFactoryHelper())
            .postEvents(
                id,
                EvtavioEventRequest(type = type, device = device, session = session),
                EvtavioInstance.apiKey
            )
    }
}
