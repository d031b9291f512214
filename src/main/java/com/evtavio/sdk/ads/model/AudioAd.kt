/*
 * Flattened ad details: estimated revenue and CPM, expiry and duration, all nullable.
 */
package com.evtavio.sdk.ads.model

data class AudioAd(
    val estimatedRevenue: Float?,
    val estimatedCpm: Float?,
    val expiryTime: String?,
    val duration: Float?
)
