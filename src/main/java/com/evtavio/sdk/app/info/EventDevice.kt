/*
 * Device state for events; silent and volume are required, with no defaults.
 */
package com.evtavio.sdk.app.info

import com.google.gson.annotations.SerializedName

data class EventDevice(
    @SerializedName("silent")
    var silent: Boolean,
    @SerializedName("volume")
    var volume: Float,
)
