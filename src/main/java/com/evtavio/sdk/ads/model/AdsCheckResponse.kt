package com.evtavio.sdk.ads.model

import com.google.gson.annotations.SerializedName

/**
 * These non-null fields have no defaults, so Gson fills them reflectively, bypassing this
 * constructor.
 */
data class AdsCheckResponse(
    @SerializedName("fill")
    var fill: Boolean,

    // Read from the "geo" key of the response
    @SerializedName("geo")
    var ads: String,

    @SerializedName("estimation")
    var estimation: Estimation
)
