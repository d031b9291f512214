package `in`.mellavo.admon.multiMediation.placementController.rewardedController


import `in`.mellavo.admon.AdmonMediation

/* Class to hold the rewarded caching experiment related functionality */
class RewardedCaching() {
    private val rewardedCachingRuntimes = RewardedCachingRuntimes();
    var rewardedCachingEnabled = false;

    private fun checkEligibility(): Boolean {
        /* if this returns true then user is eligible for rewarded caching. */
        /* Also remember this call should only be made while runtimes are being loaded i.e. during function loadRewardedCaching() */
        val payerCheck = AdmonMediation.instance.featureController.historicClient.userPayerStatus;
        val daysInstalled = AdmonMediation.instance.featureController.historicClient.calenderDayForUser;

        /* check for runtime values to be properly set */
        if (payerCheck && rewardedCachingRuntimes.payerMinDiff == -1) {
            return false
        }
        if (!payerCheck && rewardedCachingRuntimes.nonPayerMinDiff == -1) {
            return false
        }

        /* check if minimum days condition is satisfied or not */
        return !(payerCheck && daysInstalled < rewardedCachingRuntimes.payerMinDiff || !payerCheck && daysInstalled < rewardedCachingRuntimes.nonPayerMinDiff)
    }

    fun loadRewardedCaching(variant: Int): Boolean {
        /* load the runtimes passed and make rewardedCaching enabled based on the rewardedCaching runtimes and user eligibility */
        println("mediation log: adsSdk: multiMediation: rewardedCaching: loading runtimes")
        // The three sets are joined with '#' so loadRuntimes can try them in order. The first set
        // listing this variant wins.
        val runtime = AdmonMediation.instance.admonConfig.getRuntime("admon_multi_w2e_set1");
        val runtime2 = AdmonMediation.instance.admonConfig.getRuntime("admon_multi_w2e_set2");
        val runtime3 = AdmonMediation.instance.admonConfig.getRuntime("admon_multi_w2e_set3");
        val runtimeString = "$runtime#$runtime2#$runtime3"
        val success = rewardedCachingRuntimes.loadRuntimes(runtimeString, variant);
        if (success) {
            println("mediation log: adsSdk: multiMediation: rewardedCaching: runtime loading success, checking eligibility")
            // Eligibility reads the min diffs that loadRuntimes just set, so it must run after a
            // successful load.
            if (checkEligibility()) {
                println("mediation log: adsSdk: multiMediation: rewardedCaching: userEligible")
                rewardedCachingEnabled = true
                return true
            }
            println("mediation log: adsSdk: multiMediation: rewardedCaching: user not eligible")
        }
        return false
    }

    /**
     * This is the index of the last bucket start that is <= adLoadCount. With buckets [0, 5, 10]:
     * count 3 gives 0, count 7 gives 1, count 12 gives 2, and count -1 gives -1. An empty bucket
     * list also gives -1.
     */
    private fun calculateFinalIndexForLoadCount(adLoadCount: Int): Int {
        /* Calculates the final index for the passed ad load count to be used further for calculating the rest of the rewardedCaching related values */

        for ((index, value) in rewardedCachingRuntimes.adLoadedBucket.withIndex()) {
            if (adLoadCount < value) {
                // a count below the first bucket yields -1
                return index - 1;
            }
        }

        return rewardedCachingRuntimes.adLoadedBucket.size - 1;
    }

    val timeToInitialize: Int
        get() = rewardedCachingRuntimes.timeToInitialize;

    fun getBucketFloorMultiplier(adloadCount: Int): Pair<Double, Double> {
        /* from the rewardedCachingRuntimes this function gives the ecpm floor.
           the ecpm floors are bucket wise. first get the index for the passed adLoadCount using the loaded runtimes.
           from the index get the floor multiplier for that ad_load_count bucket.
           this is returned as a Pair<> type. */
        try {
            val finalIndex = calculateFinalIndexForLoadCount(adloadCount);

            // -1 means the count is below every bucket or there are no buckets at all.
            if (finalIndex == -1 || finalIndex >= rewardedCachingRuntimes.bucketFloorMultiplier.size) {
                return Pair(0.0, 0.0);
            }

            val floorMultiplier = rewardedCachingRuntimes.bucketFloorMultiplier[finalIndex];
            // Each entry has the form "first_second". For example, "1.2_0.8" gives (1.2, 0.8).
            val floors = floorMultiplier.split("_");

            if (floors.size != 2) {
                return Pair(0.0, 0.0);
            }

            // A non-numeric part throws here and falls through to the (0.0, 0.0) default below.
            return Pair(floors[0].toDouble(), floors[1].toDouble());
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: rewardedCaching: getBucketFloorMultiplier: exception in reloadCapIndex: $e")
            AdmonMediation.instance.admonConfig.logException(e);
        }
        return Pair(0.0, 0.0);
    }

    fun getAdmobFloorFixMultiplier(bucketIndex: Int): Double {
        /* from the rewardedCachingRuntimes this function gives the admob floor fix multiplier.
       the admob floor fix multipliers are bucket wise; the passed value is used directly as the bucket index.
       returns 1.0 if there is no multiplier for that index. */
        try {
            // A negative index passes this check and throws, which ends in the 1.0 fallback below.
            if (rewardedCachingRuntimes.admobFloorFixMultiplier.size <= bucketIndex) {
                return 1.0;
            }
            return rewardedCachingRuntimes.admobFloorFixMultiplier[bucketIndex];
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e);

            return 1.0;
        }
    }

    val admobDefaultShowMultiplier: Double
        get() = rewardedCachingRuntimes.admobDefaultShowMultiplier;

    fun getBucketReloadCapValueIndex(adloadCount: Int): Pair<Int, Int> {
        /* from the rewardedCachingRuntimes this function gives the reload cap value for the ad_load_count.
       the reload cap values are bucket wise. first get the index for the passed adLoadCount using the loaded runtime.
       from the index get the reload cap value for that ad_load_count bucket, returned together with the index. */
        try {
            val finalIndex = calculateFinalIndexForLoadCount(adloadCount);

            if (finalIndex == -1 || finalIndex >= rewardedCachingRuntimes.bucketReloadCap.size) {
                return Pair(-1, -1);
            }
            // The reload cap comes back with its bucket index. A non-integer cap gives (-1, -1)
            // through the catch.
            return Pair(rewardedCachingRuntimes.bucketReloadCap[finalIndex].toInt(), finalIndex);
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: rewardedCaching: getBucketReloadCapValueIndex: exception in reloadCapIndex: $e")
            AdmonMediation.instance.admonConfig.logException(e);

            return Pair(-1, -1);
        }
    }

    val adUnitsToInit: MutableList<String>
        get() = rewardedCachingRuntimes.adUnitsToInit;

    val immediateReloadSwitch: Boolean
        get() = rewardedCachingRuntimes.immediateReloadSwitch;

}
