/*
 * Manages an AdMob preloaded interstitial for one ad unit name and sits between the preload model
 * and the shared interstitial controller. loadInterstitialAd clears the ad unit's state and sets a
 * CPM floor from the user's average historic CPM and the current number of loaded units. It then
 * asks the preload model to fill up to a configured number of ads. Ad callbacks are forwarded to
 * AdmobInterstitialController. Close and display failure also run onAdShowCompleted, which either
 * reloads or restores the unit's loaded state. showAd, onRevenuePaid and the load-failure handler
 * feed the fields that those later decisions read.
 */
package `in`.mellavo.admon.adSources.admob.interstitial.preload

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.interstitial.AdmobInterstitialController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.MediationUtil

/**
 * One instance serves one adUnitName. Callbacks receive their own adUnitName argument, and
 * onAdFailedToLoad looks the unit up by that argument rather than by the constructor value.
 */
class AdmobPreloadInterstitialController(
    internal val interstitialController: AdmobInterstitialController, private val adUnitName: String
) {
    /**
     * Set to true only after the preload model accepts a load. Nothing in this class sets it back
     * to false.
     */
    var initialLoadRequestSent = false
    /**
     * Holds the unit's cpm as captured in showAd just before the ad is shown. onAdShowCompleted
     * writes it back when it decides not to reload, so the unit keeps its pre-show price.
     */
    private var prevAssignedAdUnitCpm = 0.0
    /**
     * Holds the latest value from onRevenuePaid. It is compared raw against a per-impression
     * threshold, so it must be in the same currency unit as historic CPM divided by 1000.
     */
    private var prevImpressionRevenue = 0.0
    /**
     * Counts load failures that happened while the preload pool was empty. Once it is strictly
     * greater than retryCountBeforeFloorDecrease, floor setting switches to decrease mode. It
     * returns to 0 only after a floor_decrease reload.
     */
    private var retryCount = 0
    private val preloadModel = AdmobPreloadInterstitialModel(this, adUnitName)
    /**
     * Stays -1 until the first successful floor setting. It is the loaded-unit count at that
     * request and picks the destroy-threshold bucket in onAdShowCompleted.
     */
    private var loadedCountAtRequest = -1

    /**
     * Read once at construction, so the decision maker's interstitial controller must already
     * exist when this class is built.
     */
    private val interstitialCaching =
        MultiMediationDecisionMaker.instance.interstitialController.getCachingInstance()


    /**
     * Runs after an ad closes or fails to display. It decides whether the just-shown ad earned
     * enough to keep the current preload session. If it did not, it records a destroy event and
     * starts a fresh load. Otherwise it only restores the unit's loaded flag and cpm.
     */
    internal suspend fun onAdShowCompleted() {
        println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdShowCompleted: start for $adUnitName")

        // Get user revenue state
        val userHistoricCpm =
            MultiMediationDecisionMaker.instance.interstitialModel.getAvgHistoricCpm()

        // Get thresholds
        val preloadDestroyThresholdWithIndex =
                interstitialCaching.getPreloadDestroyThresholdWithIndex(loadedCountAtRequest)

        println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdShowCompleted: userHistoricCpm: $userHistoricCpm, loadedCountAtRequest: $loadedCountAtRequest")
        println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdShowCompleted: prevImpressionRevenue: $prevImpressionRevenue")

        val threshold = preloadDestroyThresholdWithIndex.first
        // The threshold multiplies the historic CPM, and dividing by 1000 turns a per-mille price
        // into a per-impression amount. For example, a threshold of 0.5 with a historic CPM of 2.0
        // gives 0.001, so an impression that paid 0.0012 keeps the session.
        val thresholdBucketIndex =  preloadDestroyThresholdWithIndex.second
        // Load new interstitial if revenue is below threshold
        val revenueThreshold = threshold * userHistoricCpm / 1000

        println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdShowCompleted: calculated revenueThreshold: $revenueThreshold")

        // If conditions are not met, restore the ad unit's loaded state and return
        if (thresholdBucketIndex == -1 || prevImpressionRevenue > revenueThreshold) {
            // A bucket index of -1 means no threshold applies. In that case, or when revenue beat
            // the threshold, the unit is marked loaded again with the cpm saved in showAd, but
            // only if the pool still holds an ad. If the unit cannot be found, the method just
            // returns.
            if (preloadModel.isInterstitialLoaded()) {
                MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)
                    ?.apply {
                        loaded = true
                        cpm = prevAssignedAdUnitCpm
                    } ?: return
            }
            return
        }

        println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdShowCompleted: revenue below threshold, loading new ad")


        // This may be null and is passed to tracking as-is. The reload below looks the unit up
        // again and stops if it is missing.
        val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)

        AdmonMediation.instance.featureController.unifiedTracking
            .destroyTracking(adUnit, "admonPreloading", "IT_THRESHOLD_HIGHER", 1)

        // Call the main load method which handles floor setting, limit checking, and loading
        loadInterstitialAd("view_or_not_highest")
    }


    /**
     * Writes cpmFloor, floorType, cpmFloorMultiplier, the user's average CPM, and loadBucketIndex
     * onto the unit, and records loadedCountAtRequest. It returns false and leaves the floor
     * untouched for any of these: a -1 bucket, zero historic CPM, a multiplier string that does
     * not split into exactly two parts, or any exception.
     */
    private fun setCpmFloorForPreloadAdUnit(unit: AdUnit, loadedCount: Int, userHistoricCpm: Double): Boolean {
        try {
            println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: start - loadedCount: $loadedCount, userHistoricCpm: $userHistoricCpm, retryCount: $retryCount")

            // Get floor multipliers and bucket index
            val preloadMultiplierThresholdWithIndex = interstitialCaching.getPreloadMultiplierThresholdWithIndex(loadedCount)

            val floorMultiplierString = preloadMultiplierThresholdWithIndex.first
            val multiplierBucketIndex = preloadMultiplierThresholdWithIndex.second

            println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: multipliers: $floorMultiplierString, bucketIndex: $multiplierBucketIndex")

            // The multiplier bucket is chosen by the number of loaded units. A -1 means the config
            // has no bucket for that count.
            if (multiplierBucketIndex == -1) {
                println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: invalid multiplier bucket index")
                return false
            }

            // Check if userHistoricCpm is 0.0
            if (userHistoricCpm == 0.0) {
                // A zero average would make every floor zero, so the request is refused instead.
                println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: userHistoricCpm is 0.0")
                return false
            }

            // Parse floorMultiplierString to get two float values
            val floorMultipliers = floorMultiplierString.split("_")
            // The string must hold two underscore-separated values, such as "1.5_0.8". The first
            // is the normal multiplier and the second is the minimum-floor multiplier. A part that
            // does not parse falls back to 1.0 below.
            if (floorMultipliers.size != 2) {
                println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: invalid floor multiplier format: $floorMultiplierString")
                return false
            }

            val floorMultiplier1 = floorMultipliers[0]
            val floorMultiplier2 = floorMultipliers[1]

            println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: floorMultipliers: [$floorMultiplier1, $floorMultiplier2]")

            // Convert unit.cpmFloor to double
            val currentCpmFloor = unit.cpmFloor.toDoubleOrNull() ?: 0.0
            // A blank or non-numeric stored floor counts as 0.0. Decrease mode reads that as
            // having no floor to decrease from.
            println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: current cpmFloor: $currentCpmFloor")

            // Get retry count threshold from preload settings
            val retryCountThreshold = interstitialCaching.admobPreloadRuntimes.retryCountBeforeFloorDecrease

            val cpmFloor: Double
            // Decrease mode is entered only when retryCount is strictly above the configured
            // threshold. With a threshold of 2, the third empty-pool failure is the first to
            // trigger it.
            if (retryCount > retryCountThreshold) {
                println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: retry count exceeded threshold, applying floor decrease logic")

                // Apply cpmFloor logic
                if (currentCpmFloor == 0.0 || preloadMultiplierThresholdWithIndex.second != unit.loadBucketIndex) {
                    // Set cpmFloor to userHistoricCpm * floorMultiplier1
                    cpmFloor = userHistoricCpm * (floorMultipliers[0].toDoubleOrNull() ?: 1.0)
                    // Reached when there is no previous floor, or when the loaded-count bucket
                    // changed since the last request. Decreasing a floor set for another bucket is
                    // skipped, and the floor restarts from multiplier 1.
                    println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: setting floor with multiplier 1: $cpmFloor")
                    // Update unit properties for multiplier 1
                    unit.cpmFloorMultiplier = floorMultipliers[0].toDoubleOrNull()?.toString() ?: "1.0"
                    unit.floorType = "fm1"
                    println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: set floor type to MULTIPLIER_1")
                } else {
                    // Decrease cpmFloor by the 'floorDecreaseMultiplier' fraction
                    val decreaseAmount = interstitialCaching.admobPreloadRuntimes.floorDecreaseMultiplier
                    // Worked example: a floor of 4.0 with a decrease of 0.25 gives 3.0. A min
                    // floor of 2.0 × 0.8 gives 1.6, so the result is 3.0. From a floor of 1.8, the
                    // decrease gives 1.35, so 1.6 wins.
                    val decreasedFloor = currentCpmFloor - (currentCpmFloor * decreaseAmount)
                    val minFloor = userHistoricCpm * (floorMultipliers[1].toDoubleOrNull() ?: 1.0)
                    println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: decreasedFloor: $decreasedFloor, minFloor: $minFloor")
                    // Set cpmFloor to max of decreased floor or minimum floor
                    cpmFloor = maxOf(minFloor, decreasedFloor)
                    println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: final cpmFloor after max: $cpmFloor")
                    // Update unit properties for min floor if it's used
                    if (cpmFloor == minFloor) {
                        unit.cpmFloorMultiplier = floorMultipliers[1].toDoubleOrNull()?.toString() ?: "1.0"
                        unit.floorType = "min_floor"
                    }
                }
            } else {
                // Set cpmFloor to userHistoricCpm * floorMultiplier1
                cpmFloor = userHistoricCpm * (floorMultipliers[0].toDoubleOrNull() ?: 1.0)
                // Below the retry threshold the floor is always historic CPM × multiplier 1. For
                // example, 2.0 × 1.5 gives 3.0, whatever floor was stored before.
                println("mediation log: adsSdk: multiMediation: interstitial: preload: setCpmFloor: retry count below threshold, using multiplier 1: $cpmFloor")
                // Update unit properties for multiplier 1
                unit.cpmFloorMultiplier = floorMultipliers[0].toDoubleOrNull()?.toString() ?: "1.0"
                unit.floorType = "fm1"
            }

            //set cpm floor and bucket indexes
            unit.cpmFloor = cpmFloor.toString()
            // The average is stored in plain decimal form, never in exponent notation.
            unit.setUserAvgCpmAtRequest(MediationUtil.toNonScientificString(userHistoricCpm))
            // Saving the bucket lets the next call notice a bucket change and restart from
            // multiplier 1.
            unit.loadBucketIndex = preloadMultiplierThresholdWithIndex.second
            loadedCountAtRequest = loadedCount

            return true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }

    /**
     * The count of ads in the preload pool decides the result, so any count above zero returns
     * true. An exception is logged and reported as not loaded.
     */
    fun isInterstitialLoaded(): Boolean {
        return try {
            val numAds = preloadModel.getNumAdsAvailable()
            val isLoaded = numAds > 0
            println("mediation log: adsSdk: multiMediation: interstitial: preload: isInterstitialLoaded: numAds: $numAds, isLoaded: $isLoaded")
            isLoaded
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: interstitial: preload: isInterstitialLoaded: exception: ${e.message}")
            AdmonMediation.instance.admonConfig.logException(e)
            false
        }
    }

    /**
     * The order matters. First the unit is cleared, then the floor is set, then the config limit
     * is checked, and only then does the preload model load. It returns true only when the preload
     * model accepts the request. A missing unit, a failed floor setting, or a missing limit
     * returns false.
     */
    suspend fun loadInterstitialAd(requestReason: String): Boolean {
        try {
            println("mediation log: adsSdk: multiMediation: interstitial: preload: loadInterstitialAd: start for $adUnitName")

            val unit =
                MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)
            if (unit == null) {
                println("mediation log: adsSdk: multiMediation: interstitial: preload: loadInterstitialAd: adUnit not found for $adUnitName")
                return false
            }

            println("mediation log: adsSdk: multiMediation: interstitial: preload: sending load call: ${unit.name}")

            // The unit is cleared before any check, so an aborted load still leaves it unloaded
            // with cpm 0.
            unit.loaded = false
            unit.cpm = 0.0
            unit.resetRetryAttempt()
            unit.updateDataBeforeRequest(requestReason)

            val interstitialModel = MultiMediationDecisionMaker.instance.interstitialModel
            val currLoadedCount = interstitialModel.numberOfLoadedAdUnits
            val userHistoricCpm = interstitialModel.getAvgHistoricCpm()
            println("mediation log: adsSdk: multiMediation: interstitial: preload: currLoadedCount: $currLoadedCount, userHistoricCpm: $userHistoricCpm")
            // The floor is written onto the unit before the limit check below. A later -1 limit
            // therefore still leaves the new floor in place.
            val floorStatus = setCpmFloorForPreloadAdUnit(unit, currLoadedCount, userHistoricCpm)


            // The limit is chosen by the same loaded-unit count used for the floor bucket. A -1
            // means the config has no entry for that count.
            val maxAdsToPreload = interstitialCaching.getMaxAdsToPreload(currLoadedCount)

            println("mediation log: adsSdk: multiMediation: interstitial: preload: floorStatus: $floorStatus, maxAdsToPreload: $maxAdsToPreload")


            if (!floorStatus) {
                println("mediation log: adsSdk: multiMediation: interstitial: preload: floor setting failed, aborting load")
                return false
            }

            if(maxAdsToPreload == -1) {
                println("mediation log: adsSdk: multiMediation: interstitial: preload: invalid maxAdsToPreload config, aborting load")
                return false
            }

            // Load through preload model
            val loadStatus = preloadModel.loadInterstitialAd(unit, maxAdsToPreload)

            println("mediation log: adsSdk: multiMediation: interstitial: preload: preloadModel loadStatus: $loadStatus")

            // The pool size is recorded on the unit whether or not the load was accepted.
            unit.preloadAdCountAtRequest = preloadModel.getNumAdsAvailable()

            if (loadStatus) {
                initialLoadRequestSent = true

                // The start counter fires only for the first request reason. Reloads after a show
                // or a floor decrease do not fire it.
                if(requestReason == "initial_request") {
                    AdmonMediation.instance.admonConfig.trackCounter(
                        "ad_tracking_ampreload",
                        "interstitial",
                        "preload_request_start",
                        "",
                        "",
                        "",
                        "${unit.adUnitId}.$adUnitName"
                    )
                }

                println("mediation log: adsSdk: multiMediation: interstitial: preload: initial load request sent successfully")
            }

            return loadStatus

        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: interstitial: preload: loadInterstitialAd: exception: ${e.message}")
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }

    /**
     * Forwards with no extra state. Clicks do not affect the floor or the reload logic.
     */
    fun onAdClicked(adUnitName: String) {

        println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdClicked - adUnitName: $adUnitName")

        interstitialController.onAdClicked(adUnitName)
    }

    /**
     * Runs on a default-dispatcher coroutine. The shared controller handles the close first, and
     * only then does the keep-or-reload decision run.
     */
    fun onAdClosed(adUnitName: String) {
        CoroutineManager.launchDefault {
            println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdClosed - adUnitName: $adUnitName")

            interstitialController.onAdClosed(adUnitName)

            // Handle ad show completion flow
            onAdShowCompleted()
        }
    }

    /**
     * Takes the same path as a close, so a failed display also goes through the revenue threshold
     * check. That check uses whatever revenue was last recorded.
     */
    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        CoroutineManager.launchDefault {

            println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdDisplayFailed - adUnitName: $adUnitName, error: $errorString")

            interstitialController.onAdDisplayFailed(adUnitName, errorString)

            // Handle ad show completion flow
            onAdShowCompleted()
        }
    }

    /**
     * Failure handling depends on the pool. If ads are still available, the failure is only
     * tracked and counted on the unit. If the pool is empty, it goes to the shared controller and
     * raises retryCount, which can tear down the session and reload at a lower floor.
     */
    fun onAdFailedToLoad(adUnitName: String, errorString: String) {

            println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdFailedToLoad - adUnitName: $adUnitName, error: $errorString")

        CoroutineManager.launchDefault {
            // Read before any branching. The same pool size decides the branch and is saved on the
            // unit.
            val numAdsAvailable = preloadModel.getNumAdsAvailable()
            println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdFailedToLoad: numAdsAvailable: $numAdsAvailable")

            val unit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)
            unit?.apply {
                preloadAdCountAtRequest = preloadModel.getNumAdsAvailable()
            }

            AdmonMediation.instance.featureController.unifiedTracking
                .requestTracking(unit, "initial_request")


            // With ads still in the pool, retryCount does not change, so floor decrease is driven
            // only by empty-pool failures.
            if (numAdsAvailable != 0) {
                //FIRE LOAD FAIL

                AdmonMediation.instance.featureController.unifiedTracking
                    .loadFail(unit, errorString)

                unit?.apply {
                    incRetryAttempt()
                }
            } else {
                //FIRE LOAD FAIL
                interstitialController.onAdFailedToLoad(adUnitName, errorString)

                // Increment retry count only if no ads are available
                retryCount++
                println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdFailedToLoad: retryCount incremented to: $retryCount")

                // Get retry threshold from preload settings
                val retryThreshold = interstitialCaching.admobPreloadRuntimes.retryCountBeforeFloorDecrease

                println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdFailedToLoad: retryThreshold: $retryThreshold")

                // If we've exceeded the retry threshold, destroy current session and reload with decreased floor
                if (retryCount > retryThreshold) {
                    // The session is destroyed before reloading so the new floor starts a fresh
                    // pool. retryCount is cleared only after the reload returns. The reload itself
                    // therefore still sees the high count and takes the decrease branch.
                    println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdFailedToLoad: destroying current preload session and reloading with decreased floor")

                    // Destroy the current preload session
                    preloadModel.destroyPreloadInterstitialAd()

                    // Load new preload ad with floor_decrease reason
                    loadInterstitialAd("floor_decrease")

                    // Reset retry count after reloading
                    retryCount = 0
                    // Skips the retry marking below, because the reload already set a new request
                    // reason on the unit.
                    return@launchDefault
                }
            }

            // Runs in both branches, except after a floor_decrease reload.
            unit?.apply {
                // Runs in both branches, except after a floor_decrease reload.
                updateDataBeforeRequest("retry_request")
            }

        }
    }

    /**
     * Revenue is not taken here. It arrives separately through onRevenuePaid.
     */
    fun onAdImpression(adUnitName: String, adData: AdData) {

        println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdImpression - adUnitName: $adUnitName")

        interstitialController.onAdImpression(adUnitName, adData)
    }

    /**
     * Updating ad info and tracking are wrapped so their failure is only logged. The shared
     * controller is still told the ad loaded.
     */
    fun onAdLoaded(adUnitName: String, adData: AdData) {
        println("mediation log: adsSdk: multiMediation: interstitial: preload: admobPreloadInterController: interstitial: onAdLoaded - adUnitName: $adUnitName")

        try {
            val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)

            // This registers the loaded network, placement and creative for the unit with the
            // decision maker before the shared controller is notified.
            MultiMediationDecisionMaker.instance.updateAdInfo(
                adUnitName,
                adData.networkName,
                adData.networkPlacement,
                adData.creativeId,
                adData.creativeId, null
            )

            adUnit?.apply {
                preloadAdCountAtRequest = preloadModel.getNumAdsAvailable()
            }

            AdmonMediation.instance.featureController.unifiedTracking
                .requestTracking(adUnit, "initial_request")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }


        // This call is outside the try block, so it runs even when the updates above throw.
        interstitialController.onAdLoaded(adUnitName, adData)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        println("mediation log: adsSdk: multiMediation: interstitial: preload: onAdOpened - adUnitName: $adUnitName")

        interstitialController.onAdOpened(adUnitName, adData)
    }

    /**
     * Only the latest revenue is kept. Each payment overwrites the one before, and
     * onAdShowCompleted reads it.
     */
    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        println("mediation log: adsSdk: multiMediation: interstitial: preload: onRevenuePaid - adUnitName: $adUnitName, revenue: $revenue")

        prevImpressionRevenue = revenue

        interstitialController.onRevenuePaid(adUnitName, revenue, adData)
    }

    /**
     * It returns true only when the preload model reports a loaded ad and its show call succeeds.
     * If the unit cannot be found, cpm is recorded as 0.0 before showing, and that value is what a
     * later restore writes back.
     */
    fun showAd(): Boolean {
        println("mediation log: adsSdk: multiMediation: interstitial: preload: preloadInterstitialController: showAd: $adUnitName")

        try {
            // The unit's cpm is captured only on this path, just before showing, so
            // onAdShowCompleted can restore the price from before the show.
            if (preloadModel.isInterstitialLoaded()) {//Will also check if ad is available or not
                prevAssignedAdUnitCpm = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)?.cpm ?: 0.0

                val response = preloadModel.showInterstitialAd()

                println("mediation log: adsSdk: multiMediation: interstitial: preload: preloadInterstitialController: showAd: $response, $adUnitName")

                return response
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }
}
