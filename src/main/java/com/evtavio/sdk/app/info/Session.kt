/*
 * Gson-mapped session carrying a single nullable id field.
 */
package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

data class Session(
    @SerializedName("id")
    var id: String? = null
)
