/*
 * Wraps the JSON ad object, defaulting to an empty Ad.
 */
package com.evtavio.sdk.ads.model

import com.google.gson.annotations.SerializedName

data class EvtavioAd(
    @SerializedName("ad")
    var ad: Ad? = Ad()
)
