/*
 * Computes a CPM ceiling and floor for a banner ad unit from the user's recent per-impression
 * banner revenue, then writes them onto that ad unit. calculateAndSetCeilFloor is the entry point.
 * Today's banner impression count decides how many past impressions to read. From those revenues
 * it derives the mean CPM and averaged high and low percentile CPMs, then picks a multiplier pair
 * by the number of sorted ad unit names and clamps the results to configured bounds. Missing data,
 * malformed configuration or an exception always ends in applyNoCeilFloor, which clears the
 * ceiling and sets the floor to zero.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerCaching
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerPriceCeiling
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps no state besides decisionMaker, which supplies today's banner impression count and the
 * current list of sorted ad unit names.
 */
class PcbCalculation(private val decisionMaker: MultiMediationDecisionMaker) {

    /**
     * Shared fallback for every failure path: the floor becomes 0.0 and the ceiling is removed, so
     * no limit from this class stays on the ad unit.
     */
    private fun applyNoCeilFloor(bannerPriceCeilFloor:AdUnitBanner) {
        bannerPriceCeilFloor.setNoFloor(0.0)
        bannerPriceCeilFloor.setNoCeil()
    }

    /**
     * Revenue entries are per impression, so the mean is scaled by 1000 to a CPM; for example
     * [0.001, 0.002, 0.003] sums to 0.006, times 1000 over 3 gives 2.0. It returns 0.0 for an
     * empty list and -1.0 on an exception, and the caller rejects both.
     */
    private fun calculateAvgHistoricCpm(revenueList: List<Double>): Double {
        try {
            if (revenueList.isEmpty()) return 0.0
            val avgCpm = revenueList.sum() * 1000 / revenueList.size
            println("mediation log: adsSdk: multiMediation: pcbCalculation: historic average CPM: $avgCpm (from ${revenueList.size} impressions)")
            return avgCpm
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: pcbCalculation: error calculating historic CPM: $e")
            AdmonMediation.instance.admonConfig.logException(e)
            return -1.0
        }
    }

    /**
     * Works on a sorted copy, averages the 80th, 85th and 90th percentiles for the ceiling side
     * and the 9th, 10th and 11th for the floor side, and scales each average to CPM. On an
     * exception both values come back as -1.0.
     */
    private fun calculateCeilFloorPercentileCpm(revenueList: List<Double>): Pair<Double, Double> {
        try {
            val sortedRevenue = revenueList.sorted()
            
            // Calculate ceil percentile values (80%, 85%, 90%)
            val ceil80th = calculatePercentile(sortedRevenue, 80.0)
            val ceil85th = calculatePercentile(sortedRevenue, 85.0)
            val ceil90th = calculatePercentile(sortedRevenue, 90.0)
            
            // Calculate floor percentile values (9%, 10%, 11%)
            val floor9th = calculatePercentile(sortedRevenue, 9.0)
            val floor10th = calculatePercentile(sortedRevenue, 10.0)
            val floor11th = calculatePercentile(sortedRevenue, 11.0)
            
            // Calculate averages and convert to CPM
            val avgCeilPercentile = (ceil80th + ceil85th + ceil90th) / 3.0
            val avgFloorPercentile = (floor9th + floor10th + floor11th) / 3.0
            
            // Convert to CPM (multiply by 1000)
            val avgCeilPercentileCpm = avgCeilPercentile * 1000
            val avgFloorPercentileCpm = avgFloorPercentile * 1000
            
            println("mediation log: adsSdk: multiMediation: pcbCalculation: ceil percentiles - 80th: ${ceil80th * 1000}, 85th: ${ceil85th * 1000}, 90th: ${ceil90th * 1000}, avg: $avgCeilPercentileCpm")
            println("mediation log: adsSdk: multiMediation: pcbCalculation: floor percentiles - 9th: ${floor9th * 1000}, 10th: ${floor10th * 1000}, 11th: ${floor11th * 1000}, avg: $avgFloorPercentileCpm")
            
            return Pair(avgCeilPercentileCpm, avgFloorPercentileCpm)
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: pcbCalculation: error calculating percentiles: $e")
            AdmonMediation.instance.admonConfig.logException(e)
            return Pair(-1.0, -1.0)
        }
    }

    private fun calculatePercentile(sortedValues: List<Double>, percentile: Double): Double {
        try {
            if (sortedValues.isEmpty()) return 0.0
            
            // Simple percentile calculation using floor method
            val index = (floor((percentile / 100.0) * sortedValues.size).toInt() - 1).coerceAtLeast(0)
            return sortedValues[index]
        } catch (e: java.lang.Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return 0.0
    }

    /**
     * Returns null, which stops the calculation, when the impression bucket gives -1 or when the
     * store returns fewer values than targetImpressions. mediationSource is passed through to the
     * history query unchanged.
     */
    private suspend fun fetchRevenueData(caching: BannerCaching, mediationSource:Int=-1): List<Double>? {
        try {
            // Get bucket configuration for determining how many impressions to fetch
            val bucket = caching.bannerCachingRuntimes.pcbRuntimes

            // Get the number of impressions to fetch based on user's current impression count
            val targetImpressions = getImpressionCountForBucket(bucket)

            if (targetImpressions == -1) {
                println("mediation log: adsSdk: multiMediation: pcbCalculation: impression bucket configuration invalid")
                return null
            }

            println("mediation log: adsSdk: multiMediation: pcbCalculation: fetching $targetImpressions impressions from database")

            // Fetch revenue data from database
            val revenueList = AdmonMediation.instance.featureController.historicClient
                .getRevenueLatestNImps(2,targetImpressions,-1,mediationSource)

            if (revenueList.size < targetImpressions) {
                println("mediation log: adsSdk: multiMediation: pcbCalculation: insufficient impressions - got ${revenueList.size}, needed $targetImpressions")
                return null
            }

            return revenueList

        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: pcbCalculation: error fetching revenue data: $e")
            AdmonMediation.instance.admonConfig.logException(e)
            return null
        }
    }

    /**
     * Scans from the last threshold down and returns the highest index whose threshold is at most
     * numLoadedAds, so thresholds are expected in ascending order. For example, [0, 3, 6] with 4
     * loaded ads gives 1. An empty list, or a count below every threshold, gives 0.
     */
    private fun getBucketIndex(numLoadedAds: Int, buckets: List<Int>): Int {
        var idx = 0
        for (i in buckets.size - 1 downTo 0) {
            if (numLoadedAds >= buckets[i]) {
                idx = i
                break
            }
        }
        println("mediation log: adsSdk: multiMediation: pcbCalculation: numLoadedAds $numLoadedAds falls in bucket $idx")
        return idx
    }
    private fun calculateFinalCeilFloorValues(
        revenueData: RevenuePercentileData,
        bucketIdx: Int,
        bucket: BannerPriceCeiling
    ): CalculationResult? {

        // Check if ceil/floor multiplier arrays are available
        if (bucket.ceilMultipliers.isEmpty() || bucket.floorMultipliers.isEmpty() || bucketIdx >= bucket.ceilMultipliers.size || bucketIdx >= bucket.floorMultipliers.size) {
            println("mediation log: adsSdk: multiMediation: pcbCalculation: no multipliers available")
            return null
        }

        // Parse current bucket's multiplier pairs [multiplier1_multiplier2]
        val currentCeilPair = bucket.ceilMultipliers[bucketIdx].split("_")
        val currentFloorPair = bucket.floorMultipliers[bucketIdx].split("_")

        if (currentCeilPair.size != 2 || currentFloorPair.size != 2) {
            println("mediation log: adsSdk: multiMediation: pcbCalculation: invalid multiplier format")
            return null
        }

        return calculateMultiplierBasedValues(revenueData, currentCeilPair, currentFloorPair, bucket)
    }


    private fun calculateMultiplierBasedValues(
        revenueData: RevenuePercentileData,
        ceilPair: List<String>,
        floorPair: List<String>,
        bucket: BannerPriceCeiling
    ): CalculationResult {
        
        // Parse multiplier values
        val ceilMultiplier1 = ceilPair[0].toDoubleOrNull() ?: 1.0
        val ceilMultiplier2 = ceilPair[1].toDoubleOrNull() ?: 1.0
        val floorMultiplier1 = floorPair[0].toDoubleOrNull() ?: 1.0
        val floorMultiplier2 = floorPair[1].toDoubleOrNull() ?: 1.0
        
        // Calculate ceil options
        val userAvgCeil = revenueData.userHistoricAvg * ceilMultiplier1
        val percentileCeil = revenueData.avgCeilPercentileCpm * ceilMultiplier2
        // The ceiling takes the higher candidate and the floor takes the lower one.
        val proposedCeil = max(userAvgCeil, percentileCeil)
        
        // Calculate floor options
        val userAvgFloor = revenueData.userHistoricAvg * floorMultiplier1
        val percentileFloor = revenueData.avgFloorPercentileCpm * floorMultiplier2
        val proposedFloor = min(userAvgFloor, percentileFloor)
        
        println("mediation log: adsSdk: multiMediation: pcbCalculation: ceil calculations - userAvg*${ceilMultiplier1}=$userAvgCeil, percentileAvg*${ceilMultiplier2}=$percentileCeil, max=$proposedCeil")
        println("mediation log: adsSdk: multiMediation: pcbCalculation: floor calculations - userAvg*${floorMultiplier1}=$userAvgFloor, floorPercentileAvg*${floorMultiplier2}=$percentileFloor, min=$proposedFloor")
        
        // Apply safety checks and determine final values
        val finalCeil = max(proposedCeil, bucket.minCpmCeil)
        val finalFloor = min(proposedFloor, bucket.maxCpmFloor)
        
        // Determine used calculation method for ceil
        val ceilTypeResult = when {
            // Equality is tested against the clamped value, so a proposal exactly equal to
            // minCpmCeil is also labelled min_ceil with multiplier 0.0. A tie between the two
            // candidates is labelled multiplier 1.
            finalCeil == bucket.minCpmCeil -> Pair("min_ceil", 0.0)
            userAvgCeil >= percentileCeil -> Pair("ceil_multiplier_1", ceilMultiplier1)
            else -> Pair("ceil_multiplier_2", ceilMultiplier2)
        }
        val ceilType = ceilTypeResult.first
        val effectiveCeilMultiplier = ceilTypeResult.second
        
        // Determine used calculation method for floor
        val floorTypeResult = when {
            // Same labelling as the ceiling, mirrored: a clamped or equal floor is max_floor, and
            // a tie goes to multiplier 1.
            finalFloor == bucket.maxCpmFloor -> Pair("max_floor", 0.0)
            userAvgFloor <= percentileFloor -> Pair("floor_multiplier_1", floorMultiplier1)
            else -> Pair("floor_multiplier_2", floorMultiplier2)
        }
        val floorType = floorTypeResult.first
        val effectiveFloorMultiplier = floorTypeResult.second

        return CalculationResult(
            finalCeil, finalFloor, ceilType, floorType,
            effectiveCeilMultiplier, effectiveFloorMultiplier,
            userAvgCeil, percentileCeil, userAvgFloor, percentileFloor
        )
    }

    /**
     * A count of -1 from the banner model means impressions are not initialized yet, and it passes
     * -1 on to fetchRevenueData.
     */
    private suspend fun getImpressionCountForBucket(bannerPcbPriceCeil: BannerPriceCeiling): Int {
        try {
            val todayImpressions = decisionMaker.getBannerAdModel().getTodayBannerImpressions()
            if(todayImpressions==-1){
                println("mediation log: adsSdk: multiMediation: pcbCalculation: Banner impressions not initialized")
                return -1
            }
            println("mediation log: adsSdk: multiMediation: pcbCalculation: Today's impressions: $todayImpressions")

            // Parse imps-for-bucket entries (format: "minImps_historicalImps")
            var impressionCount = -1
            for (bucketStr in bannerPcbPriceCeil.bannerImpsForBucket) {
                val bucketParts = bucketStr.split("_")
                if (bucketParts.size != 2) continue
                val minImps = bucketParts[0].toIntOrNull() ?: continue
                val historicalImps = bucketParts[1].toIntOrNull() ?: continue
                if (todayImpressions >= minImps) {
                    impressionCount = historicalImps
                } else {
                    break
                }
            }
            println("mediation log: adsSdk: multiMediation: pcbCalculation: Using $impressionCount historical impressions for bucket")
            return impressionCount
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: pcbCalculation: Error getting impression count: $e")
            AdmonMediation.instance.admonConfig.logException(e)
            return -1
        }
    }

    /**
     * Chains the fetch, the mean and the percentiles. A zero mean, which happens when every
     * fetched revenue is zero, also returns null.
     */
    private suspend fun getRevenueAvgPercentile(caching: BannerCaching): RevenuePercentileData? {
        val revenueList = fetchRevenueData(caching)

        if (revenueList == null) {
            println("mediation log: adsSdk: multiMediation: pcbCalculation: could not fetch revenue data or required imps not available, not setting ceil/floor")
            return null
        }

        val userHistoricAvg = calculateAvgHistoricCpm(revenueList)
        if (userHistoricAvg == -1.0 || userHistoricAvg==0.0) {
            println("mediation log: adsSdk: multiMediation: pcbCalculation: insufficient data for historic average, not setting ceil/floor")
            return null
        }

        val (avgCeilPercentileCpm, avgFloorPercentileCpm) = calculateCeilFloorPercentileCpm(revenueList)
        return RevenuePercentileData(userHistoricAvg, avgCeilPercentileCpm, avgFloorPercentileCpm)
    }

    /**
     * Values are stored as non-scientific strings; the multiplier is 0.0 when the min_ceil bound
     * was applied.
     */
    private fun setCeil(bannerPriceCeil: AdUnitBanner, ceilUsedKey:String, usedCeilMultiplier:Double, finalCeil:Double, userHistoricAvg:String) {
        bannerPriceCeil.ceilType = ceilUsedKey
        bannerPriceCeil.cpmCeilMultiplier = MediationUtil.toNonScientificString(usedCeilMultiplier)
        bannerPriceCeil.cpmCeil = MediationUtil.toNonScientificString(finalCeil)
        bannerPriceCeil.setUserAvgCpmAtRequest(userHistoricAvg)
    }
    /**
     * calculateAndSetCeilFloor passes the same historic average string here as to setCeil, so
     * setUserAvgCpmAtRequest receives the same value again.
     */
    private fun setFloor(bannerPriceCeil: AdUnitBanner,floorUsedKey:String, usedFloorMultiplier:Double, finalFloor:Double, proposedFloor:String) {
        bannerPriceCeil.floorType = floorUsedKey
        bannerPriceCeil.cpmFloorMultiplier = MediationUtil.toNonScientificString(usedFloorMultiplier)
        bannerPriceCeil.cpmFloor = MediationUtil.toNonScientificString(finalFloor)
        bannerPriceCeil.setUserAvgCpmAtRequest(proposedFloor)
    }

    /**
     * Main method to calculate and set ceil/floor values
     */
    suspend fun calculateAndSetCeilFloor(adUnit: AdUnitBanner, bannerCaching: BannerCaching) {
        try {
            // The return inside run leaves calculateAndSetCeilFloor itself, after clearing the
            // ceiling and floor.
            val revenueData = getRevenueAvgPercentile(bannerCaching) ?: run {
                applyNoCeilFloor(adUnit)
                return
            }
            val bucket = bannerCaching.bannerCachingRuntimes.pcbRuntimes
            // The number of sorted ad unit names at this moment selects which multiplier pair
            // applies.
            val numAds = decisionMaker.bannerController.getSortedAdUnitNames().size
            val bucketIdx = getBucketIndex(numAds, bucket.adLoadBucket)
            val finalValues = calculateFinalCeilFloorValues(revenueData, bucketIdx, bucket) ?: run {
                applyNoCeilFloor(adUnit)
                return
            }
            // Set calculated values
            setCeil(adUnit, finalValues.ceilType, finalValues.effectiveCeilMultiplier, finalValues.finalCeil, MediationUtil.toNonScientificString(revenueData.userHistoricAvg))
            setFloor(adUnit, finalValues.floorType, finalValues.effectiveFloorMultiplier, finalValues.finalFloor, MediationUtil.toNonScientificString(revenueData.userHistoricAvg))
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: pcbCalculation: error in calculateAndSetCeilFloor: $e")
            AdmonMediation.instance.admonConfig.logException(e)
            applyNoCeilFloor(adUnit)
        }
    }
}
