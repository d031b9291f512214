/*
 * Declares an AdUnit subtype that adds mutable load, show and position state, and sets
 * currentlyUsedAs to 2 when constructed.
 */
package `in`.mellavo.admon.model.adUnitModel

class AdUnitBanner (
    id: Int,
    name: String,
    NoOfRequests: Int,
    adUnitId: String,
    trackP: String,
    trackG: String,
    priority: Int,
    weight: Int
) : AdUnit(id, name, NoOfRequests, adUnitId, trackP, trackG, priority, weight) {

    var loadScheduled = false
    var showScheduled = false
    var position = ""

    init {
        currentlyUsedAs = 2
    }
}
