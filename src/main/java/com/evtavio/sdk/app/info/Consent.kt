package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

/**
 * ccpa is a plain string, while gdpr is a nested object. Both default to null.
 */
data class Consent(
    @SerializedName("ccpa")
    var ccpa: String? = null,

    @SerializedName("gdpr")
    var gdpr: Gdpr? = null,
)
