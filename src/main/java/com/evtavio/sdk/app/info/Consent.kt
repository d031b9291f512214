package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

/**
 * ccpa and ifa are plain strings, while gdpr is a nested object. All default to null.
 */
data class Consent(
    @SerializedName("ccpa")
    var ccpa: String? = null,

    @SerializedName("gdpr")
    var gdpr: Gdpr? = null,

    @SerializedName("ifa")
    var ifa: String? = null,
)
