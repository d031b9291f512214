/*
 * Declares a serializable AdUnit subtype that adds no fields or behavior of its own, only
 * constructors that pass straight through to AdUnit.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.Serializable

@Serializable
class AdUnitRv : AdUnit {
    private constructor() : super()

    /**
     * Hands all eight arguments unchanged and in the same order to AdUnit's constructor.
     */
    constructor(
        sequence: Int,
        name: String,
        mediationAdType: Int,
        adUnitId: String,
        trackP: String,
        trackG: String,
        psAdType: Int,
        mediationSource: Int,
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
