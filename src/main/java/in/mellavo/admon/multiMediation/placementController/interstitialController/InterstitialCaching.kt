/*
 * Decides whether interstitial caching is on for this user and answers tuning lookups keyed by how
 * many ads have loaded. loadInterstitialCaching joins three remote config strings and hands them
 * to InterstitialCachingRuntimes; only if that call succeeds and checkEligibility passes does it
 * turn caching on. The per-load-count getters all turn the load count into one bucket index
 * through calculateFinalIndexForLoadCount, then read the same position from parallel lists of
 * reload caps, floor multipliers and preload thresholds. Each getter catches exceptions, logs them
 * through admonConfig and returns a fallback value instead of throwing.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

import `in`.mellavo.admon.AdmonMediation

class InterstitialCaching {

    var interstitialCachingEnabled = false
    private var reloadBucketCapIndex = -1
    /**
     * Every getter in this class reads from this one instance, so lookups reflect whatever state
     * loadRuntimes left it in.
     */
    private val interstitialCachingRuntimes: InterstitialCachingRuntimes = InterstitialCachingRuntimes()

    /**
     * Uses payerMinDiff for payers and nonPayerMinDiff for non-payers; the user qualifies once
     * calenderDayForUser reaches the value for their group.
     */
    private fun checkEligibility(): Boolean {
        val userIsEligibleAsPayer =
            AdmonMediation.instance.featureController.historicClient.userPayerStatus
        var userInstallFrom =
            AdmonMediation.instance.featureController.historicClient.calenderDayForUser
        // a min diff of -1 disables caching for that user group
        if (userIsEligibleAsPayer && (interstitialCachingRuntimes.payerMinDiff == -1) ||
            (!userIsEligibleAsPayer && (interstitialCachingRuntimes.nonPayerMinDiff == -1))
        ) {
            return false
        }
        // For example, a non-payer with calenderDayForUser 2 and nonPayerMinDiff 3 gets false, and
        // turns eligible from day 3 on; && binds tighter than ||, so each side pairs a threshold
        // with its own payer check.
        return userInstallFrom >= interstitialCachingRuntimes.payerMinDiff && userIsEligibleAsPayer ||
                userInstallFrom >= interstitialCachingRuntimes.nonPayerMinDiff && !userIsEligibleAsPayer
    }

    fun loadInterstitialCaching(asId : Int): Boolean {
        println("mediation log: adsSdk: multiMediation: interstitialCaching: loading runtimes")
        val set1 =
            AdmonMediation.instance.admonConfig.getRuntime("admon_multi_inter_set1")
        val set2 =
            AdmonMediation.instance.admonConfig.getRuntime("admon_multi_inter_set2")
        val set3 =
            AdmonMediation.instance.admonConfig.getRuntime("admon_multi_inter_set3")

        // The three sets are joined in a fixed order with "#" between them, so loadRuntimes
        // receives one string in set1, set2, set3 order.
        val runtime = "${set1}#${set2}#${set3}"
        if (interstitialCachingRuntimes.loadRuntimes(runtime,asId)) {
            println("mediation log: adsSdk: multiMediation: interstitialCaching: runtime loading success, checking eligibility")
            if(checkEligibility()){
                println("mediation log: adsSdk: multiMediation: interstitialCaching: userEligible")
                // This method only ever sets the flag to true; a failed parse or an ineligible
                // user leaves it as it was and returns false.
                interstitialCachingEnabled = true
                return true
            } else {
                println("mediation log: adsSdk: multiMediation: interstitialCaching: user not eligible")
            }
        }
        return false
    }

    /**
     * Returns the index of the last bucket whose start is at or below loadCount. With buckets 0,
     * 5, 10: loadCount 7 first fails at index 2 and gives 1, loadCount 12 passes every bucket and
     * gives 2, and loadCount -1 fails at index 0 and gives -1.
     */
    private fun calculateFinalIndexForLoadCount(loadCount : Int) : Int {
        var reloadCapIndex = -1
        for (bucketIndex in interstitialCachingRuntimes.adLoadedBucket.indices) {
            if (loadCount < interstitialCachingRuntimes.adLoadedBucket[bucketIndex]) {
                reloadCapIndex = bucketIndex
                break
            }
        }
        // If no bucket is larger than loadCount, the last bucket applies. An empty bucket list
        // also gives size - 1, which is -1, and every caller treats that as "no bucket".
        if (reloadCapIndex == -1) {
            reloadCapIndex = interstitialCachingRuntimes.adLoadedBucket.size - 1
        } else {
            reloadCapIndex -= 1
        }

        return reloadCapIndex
    }

    fun getBucketReloadCapValueIndex(loadCount : Int) : Pair<Int,Int> {
        try {
            val reloadCapIndex = calculateFinalIndexForLoadCount(loadCount)
            // The bucket index can point past the end of bucketReloadCap when the lists have
            // different lengths; that case gets the same (-1, -1) result as having no bucket.
            if(reloadCapIndex == -1 || reloadCapIndex >= interstitialCachingRuntimes.bucketReloadCap.size) {
                return Pair(-1,-1)
            }
            // The cap is stored as a string and parsed here; text that does not parse as an Int
            // throws, and the catch below turns that into (-1, -1).
            return Pair(interstitialCachingRuntimes.bucketReloadCap[reloadCapIndex].toInt(), reloadCapIndex)
        }catch (e : Exception) {
            println("mediation log: adsSdk: multiMediation: interstitialCaching: getBucketReloadCapValueIndex: exception in reloadCapIndex: $e")
            AdmonMediation.instance.admonConfig.logException(e)
            return Pair(-1,-1)
        }
    }

    fun getBucketFloorMultiplier(loadCount: Int): Pair<Double, Double> {
        try {
            val reloadCapIndex = calculateFinalIndexForLoadCount(loadCount)
            if(reloadCapIndex == -1 || reloadCapIndex >= interstitialCachingRuntimes.bucketFloorMultiplier.size) {
                return Pair(0.0,0.0)
            }
            val bucketMultiplier = interstitialCachingRuntimes.bucketFloorMultiplier[reloadCapIndex]

            // Each entry holds two numbers joined by "_", such as "1.3_0.8", which becomes (1.3,
            // 0.8); any other number of parts gives (0.0, 0.0).
            val multiplierList = bucketMultiplier.split("_")
            if (multiplierList.size != 2) {
                return Pair(0.0, 0.0)
            }
            return Pair(multiplierList[0].toDouble(), multiplierList[1].toDouble())
        } catch(e : Exception) {
            println("mediation log: adsSdk: multiMediation: interstitialCaching: getBucketFloorMultiplier: exception in reloadCapIndex: $e")
            AdmonMediation.instance.admonConfig.logException(e)
            return Pair(0.0,0.0)
        }
    }

    /**
     * Picks the multiplier at position retryCount from the preload list or the normal list. A
     * retry count beyond the list gives 1.0, and a negative count throws and is caught, which also
     * gives 1.0.
     */
    fun getAdmobFloorFixMultiplier(retryCount : Int, isPreloadCall: Boolean) : Double {
        try {
            var multiplier = 1.0
            if(isPreloadCall){
                if(interstitialCachingRuntimes.admobFloorFixMultiplierPreload.size > retryCount){
                    multiplier = interstitialCachingRuntimes.admobFloorFixMultiplierPreload[retryCount].toDouble()
                }
            } else {
                if(interstitialCachingRuntimes.admobFloorFixMultiplier.size > retryCount){
                    multiplier = interstitialCachingRuntimes.admobFloorFixMultiplier[retryCount].toDouble()
                }
            }
            return multiplier
        } catch (e : Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return 1.0
        }
    }

    /**
     * These properties pass values straight through from the runtimes object so that callers never
     * touch it directly.
     */
    val admobDefaultShowMultiplier: Double
        get() = interstitialCachingRuntimes.admobDefaultShowMultiplier

    val admobDefaultDestroyMultiplier: Double
        get() = interstitialCachingRuntimes.admobDefaultDestroyMultiplier

    val reloadCpmThreshold: Double
        get() = interstitialCachingRuntimes.reloadCpmThreshold

    val reloadAdUnitFlag: Boolean
        get() = interstitialCachingRuntimes.reloadAdUnitFlag

    val immediateReloadSwitch: Boolean
        get() = interstitialCachingRuntimes.immediateRequestSwitch

    val admobPreloadRuntimes: AdmobPreloadRuntimes
        get() = interstitialCachingRuntimes.admobPreloadRuntimes

    /**
     * Returns the raw threshold string without splitting it, together with its bucket index; an
     * index of -1 means no threshold applies.
     */
    fun getPreloadMultiplierThresholdWithIndex(loadCount: Int) : Pair<String,Int> {
        try {
            val maxPreloadThresholdIndex = calculateFinalIndexForLoadCount(loadCount)

            if(maxPreloadThresholdIndex == -1 || maxPreloadThresholdIndex >= interstitialCachingRuntimes.admobPreloadRuntimes.preloadMultiplierThreshold.size) {
                return Pair("",-1)
            }

            val preloadThreshold = interstitialCachingRuntimes.admobPreloadRuntimes.preloadMultiplierThreshold[maxPreloadThresholdIndex]
            return Pair(preloadThreshold, maxPreloadThresholdIndex)
        } catch (e : Exception) {
            println("mediation log: adsSdk: multiMediation: interstitialCaching: getPreloadMultiplierThresholdWithIndex: exception: $e")
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return Pair("",-1)
    }

    /**
     * Uses the same bucket index as the threshold lookups, so with the default lists, bucket 1
     * allows 3 preloaded ads and its threshold is "1.3_1".
     */
    fun getMaxAdsToPreload(loadCount: Int) : Int {
        try {
            val maxPreloadThresholdIndex = calculateFinalIndexForLoadCount(loadCount)

            if(maxPreloadThresholdIndex == -1 || maxPreloadThresholdIndex >= interstitialCachingRuntimes.admobPreloadRuntimes.maxAdsToPreload.size) {
                return -1
            }

            val maxPreloadAds = interstitialCachingRuntimes.admobPreloadRuntimes.maxAdsToPreload[maxPreloadThresholdIndex]
            return maxPreloadAds
        } catch (e : Exception) {
            println("mediation log: adsSdk: multiMediation: interstitialCaching: getMaxAdsToPreload: exception: $e")
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return -1
    }

    /**
     * Parses the destroy threshold to a Double, so the default "0.8" becomes 0.8; an entry that
     * does not parse gives (0.0, -1) through the catch.
     */
    fun getPreloadDestroyThresholdWithIndex(loadCount: Int): Pair<Double,Int> {
        try {
            val maxPreloadThresholdIndex = calculateFinalIndexForLoadCount(loadCount)

            if(maxPreloadThresholdIndex == -1 || maxPreloadThresholdIndex >= interstitialCachingRuntimes.admobPreloadRuntimes.preloadDestroyThreshold.size) {
                return Pair(0.0,-1)
            }

            val preloadThreshold = interstitialCachingRuntimes.admobPreloadRuntimes.preloadDestroyThreshold[maxPreloadThresholdIndex]
            return Pair(preloadThreshold.toDouble(), maxPreloadThresholdIndex)
        } catch (e : Exception) {
            println("mediation log: adsSdk: multiMediation: interstitialCaching: getPreloadDestroyThresholdWithIndex: exception: $e")
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return Pair(0.0,-1)
    }

    fun getTimeToInitialize() : Int {
        return interstitialCachingRuntimes.timeToInitialize
    }

    fun getAdUnitsToInit(): List<String> {
        return interstitialCachingRuntimes.adUnitsToInit
    }
}
