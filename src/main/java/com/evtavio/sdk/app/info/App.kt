/*
 * App identity sent with requests: bundle id and name, both optional.
 */
package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

data class App(
    @SerializedName("bundle_id")
    var bundleId: String? = null,

    @SerializedName("name")
    var name: String? = null,
)
