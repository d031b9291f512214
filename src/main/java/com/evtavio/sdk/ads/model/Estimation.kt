/*
 * Gson-mapped earnings estimate; JSON keys revenue and cpm fill estimatedRevenue and estimatedCpm.
 */
package com.evtavio.sdk.ads.model

import com.google.gson.annotations.SerializedName

data class Estimation(
    @SerializedName("revenue")
    var estimatedRevenue: Float? = null,

    @SerializedName("cpm")
    var estimatedCpm: Float? = null,

    @SerializedName("currency")
    var currency: String? = null,
)
