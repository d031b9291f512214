/*
 * Sends ad, geo-availability and session requests to the ad service and turns each outcome into
 * plugin callbacks, stored session state or logged errors. Each suspend get function builds the
 * service with a new ApiClientFactoryHelper, passes EvtavioInstance.apiKey, and wraps the call in
 * safeApiCall, which returns ApiResult.Success or ApiResult.Failed. The launching functions start
 * work on Dispatchers.IO and branch on that result and then on the HTTP status. Every failed ad
 * request sets AdListenerRegistry.started to false, and only showing the ad moves to the main
 * thread.
 */
package com.evtavio.sdk.player

import android.content.Context
import com.evtavio.sdk.enums.AdType
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.ads.model.AdAvailability
import com.evtavio.sdk.ads.model.AdsCheckResponse
import com.evtavio.sdk.ads.model.AudioAd
import com.evtavio.sdk.ads.model.EvtavioAd
import com.evtavio.sdk.ads.model.SessionResponse
import com.evtavio.sdk.data.result.ApiClientFactoryHelper
import com.evtavio.sdk.data.result.ApiResult
import com.evtavio.sdk.data.network.SafeCall
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.di.ApiServiceProvider
import com.evtavio.sdk.repositories.SessionRepository
import com.evtavio.sdk.util.AdListenerRegistry
import com.evtavio.sdk.util.EvtavioUtil
import com.evtavio.sdk.util.HttpStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * The context is used to build request bodies and to save the session id, and safeApiCall comes
 * from SafeCall.
 */
class EvtavioPluginController(private val context: Context) : SafeCall {

    /**
     * Returns the message, or an empty string when it is null or empty.
     */
    fun safeMessage(message: String?): String = if (message.isNullOrEmpty()) "" else message

    /**
     * The result wraps the raw Retrofit Response, so callers must check the status code
     * themselves.
     */
    suspend fun getAd(
        placement: AdType,
        bannerSize: BannerSize
    ): ApiResult<Response<EvtavioAd>> =
        safeApiCall {
            ApiServiceProvider.getAdServiceApi(ApiClientFactoryHelper())
                .postAdRequest(
                    EvtavioUtil.buildRequest(context, placement, bannerSize),
                    EvtavioInstance.apiKey
                )
        }

    /**
     * Returns at once, so the outcome reaches the caller only through EvtavioPlugin callbacks or
     * ErrorManager.
     */
    fun launchAdsRequest(placement: AdType, bannerSize: BannerSize) {
        CoroutineScope(Dispatchers.IO).launch {
            launch {
                val evtavioPlugin = EvtavioPlugin()
                // The start is reported before the network call, so a listener sees it even when
                // the call fails.
                evtavioPlugin.notifyAdRequestStarted()
                when (val result = getAd(placement, bannerSize)) {
                    is ApiResult.Success -> {
                        val response: Response<EvtavioAd> = result.value
                        // Only 201 CREATED counts as success. Any other code, even 200, goes to
                        // ErrorManager.handleAdErrors; for example, a 204 leads to
                        // handleAdErrors(204, message).
                        if (response.code() == HttpStatus.CREATED) {
                            val evtavioAd: EvtavioAd? = response.body()
                            if (evtavioAd == null) {
                                // Each failure path sets started to false before it reports; here
                                // a missing body gets a fixed message.
                                AdListenerRegistry.started = false
                                evtavioPlugin.error("Incomplete ad response")
                                return@launch
                            }
                            // Each field reads through nullable calls, so a body with no ad or
                            // estimation still gives an AudioAd, just with null fields.
                            val audioAd = AudioAd(
                                estimatedRevenue = evtavioAd.ad?.estimation?.estimatedRevenue,
                                estimatedCpm = evtavioAd.ad?.estimation?.estimatedCpm,
                                expiryTime = evtavioAd.ad?.expiry,
                                duration = evtavioAd.ad?.duration,
                            )
                            // Completion is reported on the IO thread, before the ad is shown.
                            evtavioPlugin.notifyAdRequestCompleted(context, audioAd)
                            withContext(Dispatchers.Main) {
                                evtavioPlugin.showAd(context, evtavioAd!!, audioAd)
                            }
                        } else {
                            AdListenerRegistry.started = false
                            // A null or empty status message becomes an empty string through
                            // safeMessage.
                            ErrorManager().handleAdErrors(
                                response.code(),
                                safeMessage(response.message())
                            )
                        }
                    }

                    is ApiResult.Failed -> {
                        AdListenerRegistry.started = false
                        // The error type's string form is used as the error message.
                        evtavioPlugin.error(result.errorType.toString())
                    }

                }
            }
        }
    }

    /**
     * Keyed only by bundleId and apiKey, with no request body built from the context.
     */
    suspend fun getGeos(): ApiResult<Response<AdsCheckResponse>> =
        safeApiCall {
            ApiServiceProvider.getAdServiceApi(ApiClientFactoryHelper())
                .fetchGeos(
                    EvtavioInstance.bundleId,
                    EvtavioInstance.apiKey
                )
        }

    fun requestGeos() {
        CoroutineScope(Dispatchers.IO).launch {
            val evtavioPlugin = EvtavioPlugin()
            when (val result = getGeos()) {
                is ApiResult.Success -> {
                    val response: Response<AdsCheckResponse> = result.value
                    when (response.code()) {
                        // Only 200 OK builds an availability; unlike ad requests, started is never
                        // changed here.
                        HttpStatus.OK -> {
                            // The body is read again for each field, so a null body gives an
                            // AdAvailability with every field null.
                            val audioAdAvailability: AdAvailability = AdAvailability(
                                selectedFill = response.body()?.fill,
                                estimatedCpm = response.body()?.estimation?.estimatedCpm,
                                geo = response.body()?.ads,
                                estimatedRevenue = response.body()?.estimation?.estimatedRevenue,
                            )
                            evtavioPlugin.notifyAdAvailabilityRequestCompleted(audioAdAvailability)
                        }

                        else -> {
                            // Non-OK codes are only logged, and no plugin callback is made, so
                            // listeners hear nothing.
                            ErrorManager().logError(
                                response.code(),
                                safeMessage(response.message())
                            )
                        }
                    }
                }

                is ApiResult.Failed -> {
                    // A transport failure is also only logged, with no callback.
                    EvtavioUtil.logError(
                        "Util.ERROR_LOG_Geos ${result.errorType}",
                        result.error.toString()
                    )
                }

            }
        }
    }

    suspend fun getSession(): ApiResult<Response<SessionResponse>> =
        safeApiCall {
            ApiServiceProvider.getAdServiceApi(ApiClientFactoryHelper())
                .createSession(
                    EvtavioUtil.buildBaseRequest(context),
                    EvtavioInstance.apiKey
                )
        }

    /**
     * Suspends until the session is handled, because coroutineScope waits for its child launch;
     * the work runs on the caller's dispatcher.
     */
    suspend fun awaitSessionResponse() {
        coroutineScope {
            launch {
                when (val result = getSession()) {
                    is ApiResult.Success -> {
                        val response: Response<SessionResponse> = result.value
                        val sessionId = response.body()?.sessionId
                        // sessionId is null when the body is null, and it is still passed to
                        // saveSessionId.
                        EvtavioUtil.saveSessionId(sessionId, context)
                        // A failed call leaves any earlier session in place, but a success with an
                        // empty body sets it to null.
                        SessionRepository.session = response.body()
                    }

                    is ApiResult.Failed -> {
                        EvtavioUtil.logError(
                            "Util.ERROR_LOG_Session ${result.errorType}",
                            result.error.toString()
                        )
                    }

                }
            }
        }

    }

    /**
     * Handles the result the same way as awaitSessionResponse but returns at once, so callers that
     * need the session right away should use the suspend version.
     */
    fun requestSessionResponse() {
        CoroutineScope(Dispatchers.IO).launch {

            launch {
                when (val result = getSession()) {
                    is ApiResult.Success -> {
                        val response: Response<SessionResponse> = result.value
                        val sessionId = response.body()?.sessionId
                        EvtavioUtil.saveSessionId(sessionId, context)
                        SessionRepository.session = response.body()
                    }

                    is ApiResult.Failed -> {
                        EvtavioUtil.logError(
                            "Util.ERROR_LOG_Session ${result.errorType}",
                            result.error.toString()
                        )
                    }

                }
            }
        }
    }

}
