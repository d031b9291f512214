package com.evtavio.sdk.ads.model

import com.google.gson.annotations.SerializedName

/**
 * The session that the server opened: its id, and how the ads of its ad units are to be cached.
 */
data class SessionResponse(
    @SerializedName("id")
    var sessionId: String? = null,

    @SerializedName("cached_ad_units")
    var cachedAdUnits: List<String>? = null,

    @SerializedName("ad_cache_max_impressions")
    var adCacheMaxImpressions: Int? = null,

    @SerializedName("max_ad_cache_attempts")
    var maxAdCacheAttempts: Int? = null,

    /** Seconds between caching retries. */
    @SerializedName("ad_cache_interval")
    var adCacheInterval: Double? = null,
)
