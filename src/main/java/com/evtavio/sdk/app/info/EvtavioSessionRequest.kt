package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

/**
 * It uses the same app, sdk and device defaults as EvtavioAdRequest, without ad or consent.
 */
data class EvtavioSessionRequest(
    @SerializedName("app")
    var app: App? = App(),

    @SerializedName("sdk")
    var sdk: Sdk? = Sdk(),

    @SerializedName("device")
    var device: Device? = Device(),
)
