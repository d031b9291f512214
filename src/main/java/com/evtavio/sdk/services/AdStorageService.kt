package com.evtavio.sdk.services

import com.evtavio.sdk.ads.model.EvtavioAd
import java.util.concurrent.ConcurrentHashMap

/**
 * The cached ads, in order, of each ad unit that is cached.
 */
class AdStorageService {
    private val cachedAdSequences = ConcurrentHashMap<String, MutableList<EvtavioAd>>()

    fun getCachedAdSequences(): Map<String, List<EvtavioAd>> = cachedAdSequences

    /** Caches the given units from now on; the ads of the others are dropped. */
    fun setCachedAdUnits(adUnits: List<String>) {
        cachedAdSequences.keys.retainAll(adUnits.toSet())
        adUnits.forEach { cachedAdSequences.getOrPut(it) { mutableListOf() } }
    }

    fun updateCachedAdUnit(adUnit: String, audioAds: List<EvtavioAd>) {
        cachedAdSequences.getOrPut(adUnit) { mutableListOf() }.addAll(audioAds)
    }

    /** Takes the unit's oldest cached ad out of the cache. */
    fun takeAd(adUnit: String): EvtavioAd? = cachedAdSequences[adUnit]?.removeFirstOrNull()
}
