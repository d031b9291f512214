/*
 * Parses a delimited runtime string into the settings for interstitial caching, and keeps the
 * preload settings in a nested AdmobPreloadRuntimes object. loadRuntimes splits the string into
 * '#'-separated sets and uses only the first set whose variant list contains the user's variant.
 * Within that set it overwrites a field only where its position is non-empty, so an empty position
 * keeps the default or the previous value. It returns true only when that set parses and its
 * per-bucket lists have equal lengths. A false result can leave some fields already overwritten,
 * because fields are assigned before a later check or parse can fail.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

import `in`.mellavo.admon.AdmonMediation

/**
    Immediate request switch: timing of next request will be 0
    nonPayerMinDiff: minimum diff to begin old ads with actual cache time for non payers
    payerMinDiff: minimum diff to begin old ads with actual cache time for payers
    adUnitsToInit: the sequence of mediations to init for next request,
        from  highest priority to lowest(from next request)
    timeToInitialize: time to initialise next requested, default 30
    adLoadedBucket: first dimension bucket filters, defines at which buckets
    bucketFloorMultiplier: can have "0" RTB
    admobFloorFixMultiplier: admob fixed floor multplier
    admobDefaultShowMultiplier: Admob default show floor multiplier
    bucketReloadCap: the cap of reloads for each reload bucket
*/

class InterstitialCachingRuntimes {
    /**
     * Set from field 12, and true only when that field is exactly "0"; any other non-empty value
     * sets it false.
     */
    var immediateRequestSwitch: Boolean =  false
    /**
     * Filled together with payerMinDiff from field 1, written as "payer_nonPayer", for example
     * "5_10" gives payer 5 and non-payer 10.
     */
    var nonPayerMinDiff: Int = 0
    var payerMinDiff: Int = 0
    /**
     * Parsed from field 10 as a Double.
     */
    var reloadCpmThreshold: Double = 0.0
    /**
     * Field 2 split on '_'; names are kept in the order they appear in the string.
     */
    var adUnitsToInit: MutableList<String> = mutableListOf()
    var timeToInitialize: Int = 30
    /**
     * Field 4 parsed as '_'-separated ints; its size must equal the other per-bucket lists or
     * loadRuntimes returns false.
     */
    var adLoadedBucket: MutableList<Int> = mutableListOf()
    /**
     * Field 5 split on '@' rather than '_', so each entry can hold its own '_' list, e.g.
     * "1_2@3_4" gives ["1_2", "3_4"].
     */
    var bucketFloorMultiplier: MutableList<String> = mutableListOf()
    /**
     * Field 6 as '_'-separated Doubles; must have one entry per bucket.
     */
    var admobFloorFixMultiplier: MutableList<Double> = mutableListOf()
    /**
     * Field 17 as '_'-separated Doubles; also checked against the bucket count.
     */
    var admobFloorFixMultiplierPreload: MutableList<Double> = mutableListOf()
    var admobDefaultShowMultiplier: Double = 0.6
    /**
     * Field 8 split on '_' and kept as strings; this list's size is the one the other bucket lists
     * are compared against.
     */
    var bucketReloadCap: MutableList<String> = mutableListOf()
    /**
     * Field 9; true only when the value is exactly "1".
     */
    var reloadAdUnitFlag: Boolean = true
    var admobDefaultDestroyMultiplier: Double = 0.6
    /**
     * Mutated in place from fields 13 to 16 and never replaced, so it keeps its own defaults for
     * any empty position.
     */
    var admobPreloadRuntimes: AdmobPreloadRuntimes = AdmobPreloadRuntimes()

    /**
     * userVariant is compared as its decimal string against the '_'-separated variant list in
     * field 0 of each set.
     */
    fun loadRuntimes(runtimeString: String, userVariant: Int) : Boolean {
        try {
            // Empty pieces from leading, trailing or doubled '#' are skipped by the length check
            // below.
            var eligibleVarianSets: List<String>  = runtimeString.split("#")
            for (eligibleVarianSet: String in eligibleVarianSets) {
                if (eligibleVarianSet.length == 0)
                    continue
                // A set with fewer than 18 ':' fields is skipped rather than treated as an error,
                // and the next set is tried.
                var runtimes: List<String> = eligibleVarianSet.split(":")
                // fields 0..17 are read below
                if (runtimes.size < 18)
                    continue
                // Matching is by whole entry, so "1_3" matches variant 3, but variant 13 does not
                // match "1_3".
                var eligibleVariants: List<String> = runtimes[0].split("_")
                if(!eligibleVariants.contains(userVariant.toString())) {
                    println("mediation log: adsSdk: multiMediation: interstitialCaching: user not in current eligible variant, eligible variants:" + runtimes[0] + ", " +
                            "userVariant:" + userVariant + ". reading next set,")
                    continue
                }
                // payer min dif
                if (runtimes[1].isNotEmpty()) {
                    var mins: List<String> = runtimes[1].split("_")
                    // Fewer than two parts ends the whole load with false without trying later
                    // sets; parts after the second are ignored.
                    if (mins.size < 2) {
                        println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: payer min diff incorrect, turning off feature")
                        return false
                    }
                    // A non-numeric value throws NumberFormatException, which the catch below
                    // turns into a false result.
                    payerMinDiff = mins[0].toInt()
                    nonPayerMinDiff = mins[1].toInt()
                }
                // eligible networks
                if (runtimes[2].isNotEmpty())
                    adUnitsToInit = runtimes[2].split("_").toMutableList()
                if (runtimes[3].isNotEmpty())
                    timeToInitialize = runtimes[3].toInt()
                if (runtimes[4].isNotEmpty())
                    adLoadedBucket = runtimes[4].split("_").map { it.toInt() }.toMutableList()
                // bucketFloorMultiplier
                if (runtimes[5].isNotEmpty())
                    bucketFloorMultiplier = runtimes[5].split("@").toMutableList()
                if (runtimes[6].isNotEmpty())
                    admobFloorFixMultiplier = runtimes[6].split("_").map { it.toDouble() }.toMutableList()
                if (runtimes[7].isNotEmpty())
                    admobDefaultShowMultiplier = runtimes[7].toDouble()
                if (runtimes[8].isNotEmpty())
                    bucketReloadCap = runtimes[8].split("_").toMutableList()
                if (runtimes[9].isNotEmpty())
                    reloadAdUnitFlag = runtimes[9] == "1"
                if (runtimes[10].isNotEmpty())
                    reloadCpmThreshold = runtimes[10].toDouble()
                if (runtimes[11].isNotEmpty())
                    admobDefaultDestroyMultiplier = runtimes[11].toDouble()
                if (runtimes[12].isNotEmpty())
                    immediateRequestSwitch = runtimes[12] == "0"

                if (runtimes[13].isNotEmpty())
                    // Split on '@' like bucketFloorMultiplier, so each entry may contain '_'
                    // lists.
                    admobPreloadRuntimes.preloadMultiplierThreshold = runtimes[13].split("@").toMutableList()
                if (runtimes[14].isNotEmpty())
                    admobPreloadRuntimes.maxAdsToPreload = runtimes[14].split("_").map { it.toInt() }.toMutableList()
                if (runtimes[15].isNotEmpty())
                    admobPreloadRuntimes.preloadDestroyThreshold = runtimes[15].split("_").toMutableList()
                if (runtimes[16].isNotEmpty()) {
                    var admobFloorIndecreaseValues: List<String> = runtimes[16].split("_")
                    // Applied only when there are exactly two parts; any other count is silently
                    // ignored, unlike field 1, which fails the load.
                    if (admobFloorIndecreaseValues.size == 2) {
                        admobPreloadRuntimes.retryCountBeforeFloorDecrease = admobFloorIndecreaseValues[0].toInt()
                        admobPreloadRuntimes.floorDecreaseMultiplier = admobFloorIndecreaseValues[1].toDouble()
                    }
                }
                if (runtimes[17].isNotEmpty())
                    admobFloorFixMultiplierPreload = runtimes[17].split("_").map { it.toDouble() }.toMutableList()

                // These logs print the final values, including defaults kept for positions that
                // were empty.
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: payerMinDiff: " + payerMinDiff)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: nonPayerMinDiff: " + nonPayerMinDiff)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: adUnitsToInit: " + adUnitsToInit)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: timeToInitialize: " + timeToInitialize)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: adLoadedBucket: " + adLoadedBucket)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: bucketFloorMultiplier: " + bucketFloorMultiplier)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: admobFloorFixMultiplier: " + admobFloorFixMultiplier)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: admobDefaultShowMultiplier: " + admobDefaultShowMultiplier)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: bucketReloadCap: " + bucketReloadCap)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: reloadAdUnitFlag: " + reloadAdUnitFlag)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: reloadCpmThreshold: " + reloadCpmThreshold)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: admobDefaultDestroyMultiplier: " + admobDefaultDestroyMultiplier)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: immediateReloadSwitch: " + immediateRequestSwitch)

                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: preloadMultiplierThreshold: " + admobPreloadRuntimes.preloadMultiplierThreshold)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: maxAdsToPreload: " + admobPreloadRuntimes.maxAdsToPreload)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: preloadDestroyThreshold: " + admobPreloadRuntimes.preloadDestroyThreshold)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: retryCountBeforeFloorDecrease: " + admobPreloadRuntimes.retryCountBeforeFloorDecrease)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: floorDecreaseMultiplier: " + admobPreloadRuntimes.floorDecreaseMultiplier)
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: admobFloorFixMultiplierPreload: " + admobFloorFixMultiplierPreload)

                // All five per-bucket lists must have the same size. Lists left empty by missing
                // fields count as size 0, so a set with all five empty passes, while one filled
                // list among empty ones fails.
                if (adLoadedBucket.size != bucketFloorMultiplier.size ||
                    bucketFloorMultiplier.size != bucketReloadCap.size ||
                    admobFloorFixMultiplier.size != bucketReloadCap.size ||
                    admobFloorFixMultiplierPreload.size != bucketReloadCap.size
                ) {
                    println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: runtimes length do not match, turning off feature")
                    return false
                }
                println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: success")

                // The first matching set decides the result, and later sets are never read.
                return true
            }
            // Reached when no set matched the variant, or every set was empty or too short.
            println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: user Not in any eligible set of variant, turning off feature.")
            return false
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: interstitialCaching: loadRuntimes: error parsing runtimes, turning feature off. Error: " + e)
            // Besides the console line, the exception is passed to the shared mediation config's
            // logException.
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }
}
