/*
 * GDPR consent: value defaults to null and consent to false.
 */
package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

data class Gdpr(
    @SerializedName("value")
    var value: String? = null,

    @SerializedName("consent")
    var consent: Boolean = false,
)
