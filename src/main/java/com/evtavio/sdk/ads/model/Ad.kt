/*
 * Holds one ad read by Gson, with snake_case JSON keys mapped onto camelCase properties.
 */
package com.evtavio.sdk.ads.model

import com.google.gson.annotations.SerializedName

/**
 * Built without arguments, estimation starts as an empty Estimation, not null.
 */
data class Ad(
    @SerializedName("id")
    var id: String? = null,

    @SerializedName("expiry")
    var expiry: String? = null,

    @SerializedName("duration")
    var duration: Float? = null,

    @SerializedName("audio_clip")
    var audioClip: String? = null,

    @SerializedName("estimation")
    var estimation: Estimation? = Estimation(),

    @SerializedName("banner_image")
    var bannerImage: String? = null,
)
