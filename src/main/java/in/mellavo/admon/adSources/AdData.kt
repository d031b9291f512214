/*
 * Holds optional network, creative, placement and waterfall details describing a served ad.
 */
package `in`.mellavo.admon.adSources

data class AdData(
    var networkName : String? = null,
    var creativeId : String? = null,
    var networkPlacement : String? = null,
    var waterfallName : String? = null
)
