/*
 * Runs a suspend call on the IO dispatcher and turns either its value or any thrown error into an
 * ApiResult.
 */
package com.evtavio.sdk.data.network

import com.evtavio.sdk.data.result.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

interface SafeCall {

    suspend fun <T> safeApiCall(
        block: suspend () -> T
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        try {
            // The block's return value, even a Response carrying an error status, counts as
            // Success.
            ApiResult.Success(block())
        } catch (throwable: Throwable) {
            // 0 marks an HTTP error response, 1 any other failure
            val errorType = when (throwable) {
                is HttpException -> 0
                else -> 1
            }
            ApiResult.Failed(errorType, throwable)
        }
    }
}
