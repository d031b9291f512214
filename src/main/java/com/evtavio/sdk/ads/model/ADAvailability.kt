package com.evtavio.sdk.ads.model

/**
 * No Gson names or defaults; every value is nullable and passed explicitly.
 */
data class ADAvailability(
    val adsAvailable: Boolean?,
    val estimatedCpm: Float?,
    val geo: String?,
    val estimatedRevenue: Float?,
)
