/*
 * Advertising identifier as a type and id pair, both nullable.
 */
package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

data class AdvertisingId(
    @SerializedName("type")
    var type: String? = null,

    @SerializedName("id")
    var id: String? = null,
)
