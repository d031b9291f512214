/*
 * Parses a '#'-separated list of experiment sets into the fields that RewardedCaching reads
 * through its getters after calling loadRuntimes from loadRewardedCaching. Each set is split on
 * ':' into at least ten positional fields. The first set whose field 0 lists the caller's variant
 * is applied, and later sets are ignored. Any field left empty in that set keeps its default from
 * init. After a set is applied, the bucket lists must have equal lengths, or loadRuntimes reports
 * failure.
 */
package `in`.mellavo.admon.multiMediation.placementController.rewardedController

import `in`.mellavo.admon.AdmonMediation

class RewardedCachingRuntimes {
    /* This class holds the rewarded caching runtimes for the experiment and loads the runtimes with the loadRuntimes() function. Most values are bucket wise. */

    var payerMinDiff: Int;
    /**
     * Like payerMinDiff, this is a minimum calendar-day count taken from field 1; RewardedCaching
     * treats -1 as unset and makes the user ineligible, while the default 0 lets any day count
     * pass.
     */
    var nonPayerMinDiff: Int;
    var adUnitsToInit: MutableList<String>;
    var timeToInitialize: Int;
    /**
     * Ad load count thresholds from field 4; RewardedCaching picks the last bucket whose threshold
     * is at or below the count, e.g. [0, 5, 10] with count 7 gives index 1, so the lookup assumes
     * ascending values.
     */
    var adLoadedBucket: MutableList<Int>;
    /**
     * One "low_high" string per bucket, split into a Pair of doubles by
     * RewardedCaching.getBucketFloorMultiplier; an entry of any other shape yields (0.0, 0.0).
     */
    var bucketFloorMultiplier: MutableList<String>;
    var admobFloorFixMultiplier: MutableList<Double>;
    var admobDefaultShowMultiplier: Double;
    /**
     * Per-bucket reload caps are kept as strings and converted with toInt only when
     * RewardedCaching reads them, so a bad entry fails there, not during parsing.
     */
    var bucketReloadCap: MutableList<String>;
    var immediateReloadSwitch: Boolean;


    /**
     * These defaults stay in place for any field left empty in the chosen set.
     */
    init {
        payerMinDiff = 0;
        nonPayerMinDiff = 0;
        adUnitsToInit = mutableListOf();
        timeToInitialize = 30;
        adLoadedBucket = mutableListOf();
        bucketFloorMultiplier = mutableListOf();
        admobFloorFixMultiplier = mutableListOf();
        admobDefaultShowMultiplier = 1.0;
        bucketReloadCap = mutableListOf();
        immediateReloadSwitch = false;
    }

    fun loadRuntimes(runtimeString: String, variant: Int): Boolean {
        try {
            var found = false;

            // RewardedCaching joins three config values with '#', so each segment is one candidate
            // set; empty segments are skipped.
            for (runtimeValue in runtimeString.split("#")) {
                if (runtimeValue.isEmpty()) {
                    continue;
                }
                println("mediation log: adsSdk: multiMediation: rewardedCaching: Runtime value: $runtimeValue")
                val runtimes = runtimeValue.split(":");

                // Sets with fewer than ten fields are skipped; fields past index 9 are ignored.
                if (runtimes.size < 10) {
                    continue;
                }
                println("mediation log: adsSdk: multiMediation: rewardedCaching: eligible variant value: ${runtimes[0]}")
                // Variants are compared as strings, e.g. field 0 "2_5" matches variant 5, but "05"
                // would not.
                val runtimeVariants = runtimes[0].split("_");
                if (!runtimeVariants.contains(variant.toString())) {
                    println("mediation log: adsSdk: multiMediation: rewardedCaching: user not in current eligible variant, eligible variants:${runtimes[0]}, userVariant:$variant. reading next set,")
                    continue;
                }

                if (runtimes[1].isNotEmpty()) {
                    // Field 1 is "payer_nonPayer", e.g. "3_7"; a single value aborts the whole
                    // load without trying later sets, and a non-number throws into the catch
                    // below.
                    val minDays = runtimes[1].split("_");
                    if (minDays.size < 2) {
                        println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: payer min diff incorrect, turning off feature")
                        return false;
                    }
                    payerMinDiff = minDays[0].toInt();
                    nonPayerMinDiff = minDays[1].toInt();
                }

                if (runtimes[2].isNotEmpty()) {
                    adUnitsToInit = runtimes[2].split("_").toMutableList();
                }

                if (runtimes[3].isNotEmpty()) {
                    timeToInitialize = runtimes[3].toInt();
                }

                if (runtimes[4].isNotEmpty()) {
                    // A non-integer threshold throws NumberFormatException, which is caught below;
                    // fields assigned earlier in this set keep their new values.
                    adLoadedBucket = runtimes[4].split("_").map { it.toInt() }.toMutableList();
                }

                if (runtimes[5].isNotEmpty()) {
                    bucketFloorMultiplier = runtimes[5].split("@").toMutableList();
                }

                if (runtimes[6].isNotEmpty()) {
                    admobFloorFixMultiplier = runtimes[6].split("_").map { it.toDouble() }.toMutableList();
                }

                if (runtimes[7].isNotEmpty()) {
                    admobDefaultShowMultiplier = runtimes[7].toDouble();
                }

                if (runtimes[8].isNotEmpty()) {
                    bucketReloadCap = runtimes[8].split("_").toMutableList();
                }
                if (runtimes[9].isNotEmpty()) {
                    // Only the exact text "0" turns the switch on; any other non-empty value turns
                    // it off.
                    immediateReloadSwitch = runtimes[9] == "0";
                }

                println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: payerMinDiff: $payerMinDiff")
                println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: nonPayerMinDiff: $nonPayerMinDiff")
                println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: adUnitsToInit: $adUnitsToInit")
                println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: timeToInitialize: $timeToInitialize")
                println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: adLoadedBucket: $adLoadedBucket")
                println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: bucketFloorMultiplier: $bucketFloorMultiplier")
                println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: admobFloorFixMultiplier: $admobFloorFixMultiplier")
                println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: admobDefaultShowMultiplier: $admobDefaultShowMultiplier")
                println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: bucketReloadCap: $bucketReloadCap")
                println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: immediateReloadSwitch: $immediateReloadSwitch")

                // Stop at the first matching set so that later sets cannot override it.
                found = true
                break
            }
            // Checked only after a match; e.g. three thresholds with two floor strings fail. Lists
            // left empty all have size 0 and pass, and adUnitsToInit is not compared.
            if (found) {
                /* all bucket wise lists must have the same length */
                if (adLoadedBucket.size != bucketFloorMultiplier.size || bucketFloorMultiplier.size != bucketReloadCap.size || bucketFloorMultiplier.size != admobFloorFixMultiplier.size) {
                    println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: runtimes length do not match, turning off feature")
                    return false
                }


                println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: success")
                return true;
            } else {
                println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: user Not in any eligible set of variant, turning off feature.")
                return false;
            }
        } catch (e: Exception) {
            // Any parse error returns false and is logged, but fields already assigned before the
            // error are not reset.
            println("mediation log: adsSdk: multiMediation: rewardedCaching: loadRuntimes: error parsing runtimes, turning feature off. Error: $e")
            AdmonMediation.instance.admonConfig.logException(e);
            return false;
        }
    }
}
