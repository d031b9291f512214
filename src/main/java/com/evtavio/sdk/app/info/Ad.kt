/*
 * Describes the requested ad; Gson writes maxDuration under the JSON key max_duration, and every
 * field starts as null.
 */
package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

data class Ad(
    @SerializedName("test")
    var test: Boolean? = null,

    @SerializedName("placement")
    var placement: String? = null,

    @SerializedName("max_duration")
    var maxDuration: Int? = null,

    @SerializedName("banner")
    var banner: Banner? = null,
)
