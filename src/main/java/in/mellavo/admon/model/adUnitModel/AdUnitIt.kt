/*
 * Extends AdUnit, serializable through kotlinx.serialization; its count of bucket-wise reload
 * retries is AdUnit's.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.Serializable

@Serializable
class AdUnitIt : AdUnit {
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
