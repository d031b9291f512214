package com.evtavio.sdk.ads.model

import com.google.gson.annotations.SerializedName

/**
 * The token that the click-through URL carries.
 */
data class RedirectToken(
    @SerializedName("token")
    var token: String? = null,
)
