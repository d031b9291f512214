/*
 * Result of an API call: either a value, or an error code with its cause.
 */
package com.evtavio.sdk.data.result

sealed class ApiResult<out T> {

    data class Success<out T>(val value: T) : ApiResult<T>()

    data class Failed(
        val errorType: Int,
        val error: Throwable
    ) : ApiResult<Nothing>()
}
