/*
 * Plain nullable summary of an ad's fill, geo and estimated earnings.
 */
package com.evtavio.sdk.ads.model

data class AdAvailability(
    val selectedFill: Boolean?,
    val estimatedCpm: Float?,
    val geo: String?,
    val estimatedRevenue: Float?,
)
