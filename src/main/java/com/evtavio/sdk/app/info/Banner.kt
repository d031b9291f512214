/*
 * Optional banner width and height, both null until they are set.
 */
package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

data class Banner(
    @SerializedName("width")
    var width: Int? = null,

    @SerializedName("height")
    var height: Int? = null,
)
