/*
 * Reads a '#'-separated list of colon-delimited setting sets and copies the first set whose
 * variant list contains the current "admon_w2e_max" experiment variant into the mutable fields
 * below. Until a set is applied, the fields keep their defaults. Callers run loadRuntimes and then
 * read the fields, using its Boolean result to know whether a set was applied. Values are written
 * straight into the fields while parsing, so a set that fails partway leaves the earlier fields
 * changed even though false is returned.
 */
package `in`.mellavo.admon.features.rvCachingV2

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil

// format: "variant:w2e_payer_non-payer:w2e_vi_payer_vi_non-payer:minAvailableMemory:maxAdunitsLimit:minTimeToInitialize:floorSwitch
// :floorIndex_floorMultiplier:otherSourceBucketChangeEligible:reloadUnshownAdsAfter:minRetryGap_maxRetryGap"#"
class MultipleRvCachingRuntime {
    /**
     * The four diff fields are filled in pairs from fields 1 and 2 of a set, each split on '_'
     * with the payer value first.
     */
    var payerMinDiff: Int = -1
    var nonPayerMinDiff: Int = 14
    var payerViMinDiff: Int = 0
    var nonPayerViMinDiff: Int = 0
    var minMemoryAvailable: Int = 500
    var maxAdUnitsAllowed: Int = 2
    var timeToInitialize: Int = 30
    var floorSwitch: Boolean = false
    var floorCalculationIndex: Int = 2
    var floorMultiplier: Double = 0.9
    var otherSourceBucketChangeEligible: Boolean = false
    var reloadNotShownCooldown: Int = 3600
    /**
     * The two retry gaps are only replaced together, and only when the minimum is at least zero
     * and the maximum is at least the minimum.
     */
    var minRetryGap: Int = 2
    var maxRetryGap: Int = 64

   fun loadRuntimes(runtimeString: String): Boolean {
        // Input that fails MediationUtil.isStringValid returns false before the experiment variant
        // is read.
        if (!MediationUtil.isStringValid(runtimeString)) return false
        try {
            val runtimeSets = runtimeString.split("#")
            // The string needs at least three sets, so "a:...#b:..." splits into two and is
            // rejected outright.
            if (runtimeSets.size < 3) return false

            val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_max")
            System.out.println("mediation log: adsSdk: multiple video: w2e variant " + experimentVariant)

            for (i in runtimeSets.indices) {
                val runtime = runtimeSets[i].split(":")
                // A short set stops the whole scan with break rather than continue, so later sets
                // are never checked and the method falls through to false.
                if (runtime.size < 11) break
                if (!MediationUtil.isStringValid(runtime[0])) break  // variantId missing
                val variantIds = runtime[0].split("_")
                // Variant ids are joined with '_', so "3_5" matches variant 3 or 5; a set without
                // the current variant is skipped and the next one is tried.
                if (!variantIds.contains(experimentVariant.toString())) continue // variant not in this set

                // Each field that fails isStringValid leaves the current value in place.
                if (MediationUtil.isStringValid(runtime[1])) { // w2eDiff
                    val w2eDiff = runtime[1].split("_")
                    if (w2eDiff.size < 2) break
                    this.payerMinDiff = w2eDiff[0].toInt()
                    this.nonPayerMinDiff = w2eDiff[1].toInt()
                }
                if (MediationUtil.isStringValid(runtime[2])) { // w2eDiffVi
                    val w2eDiffVi = runtime[2].split("_")
                    if (w2eDiffVi.size < 2) break
                    this.payerViMinDiff = w2eDiffVi[0].toInt()
                    this.nonPayerViMinDiff = w2eDiffVi[1].toInt()
                }
                if (MediationUtil.isStringValid(runtime[3])) {
                    this.minMemoryAvailable = runtime[3].toInt()
                }
                if (MediationUtil.isStringValid(runtime[4])) {
                    this.maxAdUnitsAllowed = runtime[4].toInt()
                }
                if (MediationUtil.isStringValid(runtime[5])) {
                    this.timeToInitialize = runtime[5].toInt()
                }
                if (MediationUtil.isStringValid(runtime[6])) {
                    // Only the exact text "1" turns the switch on; any other valid text turns it
                    // off.
                    this.floorSwitch = runtime[6] == "1"
                }
                if (MediationUtil.isStringValid(runtime[7])) { // floor
                    val floor = runtime[7].split("_")
                    // With fewer than two '_' parts the scan stops, but the memory, unit, time and
                    // switch values already written stay set.
                    if (floor.size < 2) break
                    this.floorCalculationIndex = floor[0].toInt()
                    this.floorMultiplier = floor[1].toDouble()
                }
                if (MediationUtil.isStringValid(runtime[8])) {
                    this.otherSourceBucketChangeEligible = runtime[8] == "1"
                }
                if (MediationUtil.isStringValid(runtime[9])) {
                    this.reloadNotShownCooldown = runtime[9].toInt()
                }
                if (MediationUtil.isStringValid(runtime[10])) {  // retryGap
                    // "2_64" gives min 2 and max 64, while "8_4" stops the scan because the max is
                    // below the min; a non-numeric part throws instead.
                    val retryGap = runtime[10].split("_").map { it.toInt() }.toMutableList()
                    if (retryGap.size < 2 || retryGap[0] < 0 || retryGap[1] < retryGap[0]) break
                    this.minRetryGap = retryGap[0]
                    this.maxRetryGap = retryGap[1]
                }
                System.out.println("mediation log: adsSdk: multiple video: picked runtime values from set " + (i + 1))
                System.out.println("mediation log: adsSdk: multiple video: runtime: payerMinDiff: " + payerMinDiff)
                System.out.println("mediation log: adsSdk: multiple video: runtime: nonPayerMinDiff: " + nonPayerMinDiff)
                System.out.println("mediation log: adsSdk: multiple video: runtime: payerViMinDiff: " + payerViMinDiff)
                System.out.println("mediation log: adsSdk: multiple video: runtime: nonPayerViMinDiff: " + nonPayerViMinDiff)
                System.out.println("mediation log: adsSdk: multiple video: runtime: minMemoryAvailable: " + minMemoryAvailable)
                System.out.println("mediation log: adsSdk: multiple video: runtime: maxAdUnitsAllowed: " + maxAdUnitsAllowed)
                System.out.println("mediation log: adsSdk: multiple video: runtime: timeToInitialize: " + timeToInitialize)
                System.out.println("mediation log: adsSdk: multiple video: runtime: floorSwitch: " + floorSwitch)
                System.out.println("mediation log: adsSdk: multiple video: runtime: floorCalculationIndex - floorValue: " +
                    "" + floorCalculationIndex + " - " + floorMultiplier)
                System.out.println("mediation log: adsSdk: multiple video: runtime: otherSourceBucketChangeEligible: " + otherSourceBucketChangeEligible)
                System.out.println("mediation log: adsSdk: multiple video: runtime: reloadNotShownCooldown: " + reloadNotShownCooldown)
                System.out.println("mediation log: adsSdk: multiple video: runtime: minRetryGap: " + minRetryGap)
                System.out.println("mediation log: adsSdk: multiple video: runtime: maxRetryGap: " + maxRetryGap)
                // The first matching set that parses completely wins, and later sets are ignored.
                return true
            }
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(exception)
        }
        // Reached after no set matches, after a break, or after a caught exception.
        System.out.println("mediation log: adsSdk: multiple video: feature off, user not in any eligible variant")
        return false
    }
}
