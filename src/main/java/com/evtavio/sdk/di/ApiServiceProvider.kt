/*
 * Builds the ApiService network interface by handing its class to the given factory's
 * createService.
 */
package com.evtavio.sdk.di

import com.evtavio.sdk.data.result.ApiClientFactoryHelper
import com.evtavio.sdk.data.network.ApiService

object ApiServiceProvider {

    fun getAdServiceApi(remoteDataSource: ApiClientFactoryHelper): ApiService =
        remoteDataSource.createService(ApiService::class.java)
}
