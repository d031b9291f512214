/*
 * Top-level ad request body: app, sdk, device and ad start as empty objects, session starts as a
 * new Session and can never be null, coppa starts false, and consent stays null.
 */
package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

data class EvtavioAdRequest(
    @SerializedName("app")
    var app: App? = App(),

    @SerializedName("sdk")
    var sdk: Sdk? = Sdk(),

    @SerializedName("device")
    var device: Device? = Device(),

    @SerializedName("ad")
    var ad: Ad? = Ad(),

    @SerializedName("coppa")
    var coppa: Boolean = false,

    @SerializedName("consent")
    var consent: Consent? = null,

    @SerializedName("session")
    var session: Session = Session(),
)
