/*
 * Device details for a request, with every field nullable; silentMode is the only field that
 * starts as false rather than null, and advertisingId nests an AdvertisingId object.
 */
package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("id")
    var id: String? = null,

    @SerializedName("platform")
    var platform: Platform? = null,

    @SerializedName("type")
    var type: String? = null,

    @SerializedName("advertising_id")
    var advertisingId: AdvertisingId? = null,

    @SerializedName("language")
    var language: String? = null,

    @SerializedName("volume")
    var volume: Float? = null,

    @SerializedName("silent_mode")
    var silentMode: Boolean? = false,
)
