/*
 * Gson-mapped platform name and version, both null unless set.
 */
package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

data class Platform (
    @SerializedName("name")
    var name: String? = null,

    @SerializedName("version")
    var version: String? = null
)
