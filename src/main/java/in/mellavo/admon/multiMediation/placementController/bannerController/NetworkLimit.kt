package `in`.mellavo.admon.multiMediation.placementController.bannerController

/**
 * Banner refresh and reload intervals, in seconds, for one network.
 */
data class NetworkLimit(val refreshInterval: Int, val reloadInterval: Int)
