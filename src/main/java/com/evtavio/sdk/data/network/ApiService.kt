/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions. Each one sends the API key
 * in the x-api-key header and returns a Retrofit Response wrapper, so a non-2xx status comes back
 * as a Response rather than a thrown exception.
 */
package com.evtavio.sdk.data.network

import com.evtavio.sdk.app.info.EvtavioAdRequest
import com.evtavio.sdk.app.info.EvtavioEventRequest
import com.evtavio.sdk.app.info.EvtavioSessionRequest
import com.evtavio.sdk.ads.model.AdsCheckResponse
import com.evtavio.sdk.ads.model.EvtavioAd
import com.evtavio.sdk.ads.model.RedirectToken
import com.evtavio.sdk.ads.model.SessionResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @POST("v2/adRequests")
    suspend fun postAdRequest(
        @Body adRequest: EvtavioAdRequest,
        @Header("x-api-key") apiKey: String
    ): Response<EvtavioAd>

    /**
     * Posts an EvtavioSessionRequest, and the reply body is parsed as a SessionResponse.
     */
    @POST("v2/sessions")
    suspend fun createSession(
        @Body request: EvtavioSessionRequest,
        @Header("x-api-key") apiKey: String
    ): Response<SessionResponse>

    /**
     * The {id} path segment is filled from id; the response body type is left open.
     */
    @POST("v2/ads/{id}/events")
    suspend fun postEvents(
        @Path("id") id: String,
        @Body eventRequest: EvtavioEventRequest,
        @Header("x-api-key") apiKey: String
    ): Response<*>

    @GET("v2/ads/{id}/clickthrough/redirect-token")
    suspend fun fetchClickthroughToken(
        @Path("id") id: String,
        @Header("x-api-key") apiKey: String
    ): Response<RedirectToken>

    /**
     * bundleId is sent as a query parameter, for example v2/geos?bundle_id=<bundleId>.
     */
    @GET("v2/geos")
    suspend fun fetchGeos(
        @Query("bundle_id") bundleId: String,
        @Header("x-api-key") apiKey: String
    ): Response<AdsCheckResponse>
}
