/*
 * Extends AdUnit, serializable through kotlinx.serialization, with a count of bucket-wise reload
 * retries that callers raise and clear through two methods.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.Serializable

@Serializable
class AdUnitIt : AdUnit {
    // --------- Logic Specific to AdUnitIt -------------

    // --------- Bucket wise ad unit reload -------------
    var reloadBucketRetryAttempt = 0
        /**
         * The private setter means only the increment and reset methods below can change the
         * count.
         */
        private set

    fun incReloadBucketRetryAttempt() {
        reloadBucketRetryAttempt++
    }

    fun resetReloadBucketRetryAttempt() {
        // Zero matches the value a new instance starts with.
        reloadBucketRetryAttempt = 0
    }

    private constructor() : super()

    /**
     * Forwards all eight arguments to the AdUnit constructor unchanged and in the same order.
     */
    constructor(
        sequence: Int,
        name: String,
        mediationAdType: Int,
        adUnitId: String,
        trackP: String,
        trackG: String,
        psAdType: Int,
        mediationSource: Int
    ) : super(
        sequence,
        name,
        mediationAdType,
        adUnitId,
        trackP,
        trackG,
        psAdType,
        mediationSource
    )
}
