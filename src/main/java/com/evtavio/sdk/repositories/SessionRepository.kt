package com.evtavio.sdk.repositories

import com.evtavio.sdk.ads.model.SessionResponse

/**
 * The last session that the server opened, and the caching settings that it gave.
 */
object SessionRepository {
    var session: SessionResponse? = null
    val adCacheMaxImpressions: Int? get() = session?.adCacheMaxImpressions
    val maxAdCacheAttempts: Int? get() = session?.maxAdCacheAttempts
    val adCacheInterval: Double? get() = session?.adCacheInterval
    val cachedAdUnits: List<String>? get() = session?.cachedAdUnits
}
