/*
 * Named HTTP status codes as plain Int values for comparing response codes.
 */
package com.evtavio.sdk.util

object HttpStatus {
    val BAD_REQUEST: Int = 400
    val NOT_FOUND: Int = 404
    val OK: Int = 200
    val CREATED: Int = 201
    val NO_CONTENT: Int = 204
    val UNAUTHORIZED: Int = 401
    val TOO_MANY_REQUESTS: Int = 429
}
