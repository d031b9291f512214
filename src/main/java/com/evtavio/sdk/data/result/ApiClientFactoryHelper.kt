package com.evtavio.sdk.data.result

import com.evtavio.sdk.util.EvtavioUtil
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit services of the evtavio API, on EvtavioUtil.baseUrl with Gson.
 */
class ApiClientFactoryHelper {
    fun <T> createService(service: Class<T>): T =
        Retrofit.Builder()
            .baseUrl(EvtavioUtil.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
}
