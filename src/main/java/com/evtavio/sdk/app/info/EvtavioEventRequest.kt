/*
 * Event body with no defaults, so callers must supply session, type and device.
 */
package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

data class EvtavioEventRequest(
    @SerializedName("session")
    var session: Session,

    @SerializedName("type")
    var type: String,

    @SerializedName("device")
    var device: EventDevice,
)
