package com.evtavio.sdk.managers

import com.evtavio.sdk.ads.model.EvtavioAd

/** What caching an ad unit gave. */
sealed class CacheResult {
    data class Success(val adUnit: String, val audioAds: List<EvtavioAd>?) : CacheResult()
    data class Failure(val adUnit: String) : CacheResult()
}

/** A manager that keeps ads cached. */
interface CacheManagerProtocol
