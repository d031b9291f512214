/*
 * Keeps each stored ad unit's cached sequence filled by requesting ads when a session update
 * finishes or an ad cycle completes. Every caching run is serialized by a mutex. It picks units
 * that still have an impression allowance and an empty cached sequence, then requests all of them
 * in parallel. It folds the results back into the per-unit allowance map and a failure flag. A
 * failed run schedules a delayed retry while the attempt limit and interval from the session
 * repository allow it.
 */
package com.evtavio.sdk.managers

import android.content.Context
import com.evtavio.sdk.repositories.SessionRepository
import com.evtavio.sdk.services.AdStorageService
import com.evtavio.sdk.utility.AdUnitUtility
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the cached ad sequences filled and retries on a timer when caching fails.
 */
class AdCachingManager(
    private val adRequestManager: AdRequestManager,
    private val sessionRepository: SessionRepository,
    private val adStorageService: AdStorageService,
    private val context: Context,
    adManager: AdManager,
    sessionManager: SessionManager,
    private val isTestAd: Boolean = false,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope = CoroutineScope(dispatcher + SupervisorJob())
) : CacheManagerProtocol {

    private var currentAttempts = 0
    private var failedToRetrieveAd = false
    /**
     * Remaining caching allowance per ad unit; a unit at zero or missing is no longer cached.
     */
    private var impressionCounts: Map<String, Int> = emptyMap()
    private var timerJob: Job? = null
    private val cachingMutex = Mutex()

    init {
        sessionManager.onSessionUpdateSuccess.add(::onSessionUpdateFinished)
        adManager.onAdCycleCompleted.add(::onAdCycleCompleted)
    }

    /**
     * Any exception becomes a Failure; a null request result becomes a Success with null audio
     * ads, which the result processing then treats as a failure.
     */
    private suspend fun cacheAdUnit(adUnit: String): CacheResult {
        return try {
            val (adSize, placement) = AdUnitUtility.adUnitToConfig(adUnit)
            val result = adRequestManager.requestAd(
                context = context,
                size = adSize,
                placement = placement,
                isTestAd = isTestAd,
                shouldCache = true,
                adUnitType = adUnit
            )
            CacheResult.Success(adUnit, result?.second)
        } catch (e: Exception) {
            CacheResult.Failure(adUnit)
        }
    }

    private fun assignImpressionForAdUnits() {
        val adUnits = adStorageService.getCachedAdSequences().keys
        // Every stored unit starts with the same allowance; a null setting gives 0, which blocks
        // caching that unit entirely.
        impressionCounts = adUnits.associateWith { _ ->
            sessionRepository.adCacheMaxImpressions ?: 0
        }
    }

    private fun attemptsHaveBeenReached(): Boolean {
        val maxAttempts = sessionRepository.maxAdCacheAttempts?.toInt()
        // A null limit counts as reached, so no retries happen; with a limit of 3, attempts 0 to 2
        // allow a retry and 3 stops them.
        return maxAttempts?.let { currentAttempts >= it } ?: true
    }

    private fun getAdUnits(): List<String> {
        return adStorageService.getCachedAdSequences().keys.toList()
    }

    private fun handleCachingComplete() {
        if (failedToRetrieveAd) {
            // Retries need the failure flag, a non-null interval and attempts left; otherwise the
            // run simply ends.
            val interval = sessionRepository.adCacheInterval
            if (interval != null) {
                if (!attemptsHaveBeenReached()) {
                    startTimer(interval.toDouble())
                }
            }
        }
    }

    private fun impressionsHaveBeenReached(adUnit: String): Boolean {
        return impressionCounts[adUnit] ?: 0 <= 0
    }

    private fun onAdCycleCompleted() {
        startCaching()
    }

    private fun onSessionUpdateFinished() {
        // An empty or null unit list from the session leaves the stored units unchanged.
        sessionRepository.cachedAdUnits?.let { units ->
            if (units.isNotEmpty()) {
                adStorageService.setCachedAdUnits(units)
            }
        }
        adStorageService.getCachedAdSequences()
        // Allowances must be reset before caching, or shouldCacheAdUnit would skip every unit.
        assignImpressionForAdUnits()
        startCaching()
    }

    private fun processCachingResults(results: List<CacheResult>): Pair<Map<String, Int>, Boolean> {
        val updatedCounts = impressionCounts.toMutableMap()
        var hasFailures = false

        results.forEach { result ->
            when (result) {
                is CacheResult.Success -> {
                    val adUnit = result.adUnit
                    val audioAds = result.audioAds
                    // Only a non-empty result consumes allowance and is stored, so an allowance of
                    // 2 becomes 1 after one filled sequence.
                    if (!audioAds.isNullOrEmpty()) {
                        val currentCount = updatedCounts[adUnit] ?: 0
                        updatedCounts[adUnit] = currentCount - 1
                        adStorageService.updateCachedAdUnit(adUnit, audioAds)
                    } else {
                        hasFailures = true
                    }
                }
                is CacheResult.Failure -> {
                    hasFailures = true
                }
            }
        }

        return updatedCounts to hasFailures
    }

    private fun shouldCacheAdUnit(adUnit: String): Boolean {
        return !impressionsHaveBeenReached(adUnit) &&
                adStorageService.getCachedAdSequences()[adUnit].isNullOrEmpty()
    }

    private fun startCaching() {
        // A fresh run makes any pending retry redundant.
        timerJob?.cancel()

        scope.launch { cachingMutex.withLock {
            // Only units with allowance left and nothing cached are requested, so an already
            // filled unit is not fetched again.
            val adUnits = getAdUnits().filter { shouldCacheAdUnit(it) }

            if (adUnits.isEmpty()) {
                handleCachingComplete()
                return@launch
            }

            // Execute all ad unit caching operations in parallel
            val results = adUnits.map { adUnit ->
                async { cacheAdUnit(adUnit) }
            }.awaitAll()

            val (updatedCounts, hasFailures) = processCachingResults(results)
            // Both fields are written while the mutex is held, so overlapping runs cannot
            // interleave their updates.
            impressionCounts = updatedCounts
            failedToRetrieveAd = hasFailures

            handleCachingComplete()
        } }
    }

    private fun startTimer(interval: Double) {
        // A zero or negative interval disables retrying.
        if (interval <= 0.0) return
        // The flag is cleared so the next run's result alone decides whether another retry is
        // scheduled.
        failedToRetrieveAd = false
        timerJob?.cancel()

        timerJob = scope.launch {
            // The interval is in seconds, so 1.5 becomes 1500 ms.
            val delayTimeMillis = (interval * 1000).toLong()
            delay(delayTimeMillis)
            startCaching()
            currentAttempts += 1
        }
    }

    /**
     * Cleanup method to be called when the manager is no longer needed
     */
    fun cleanup() {
        timerJob?.cancel()
        // Once the scope is cancelled, later callbacks can no longer launch caching runs.
        scope.cancel()
        impressionCounts = emptyMap()
    }
}
