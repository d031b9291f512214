/*
 * Defaults for Admob preload tuning; InterstitialCaching reads the three lists by the same
 * load-count bucket index, so their positions correspond.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

class AdmobPreloadRuntimes {

    var retryCountBeforeFloorDecrease = 5
    var floorDecreaseMultiplier = 0.05
    var preloadMultiplierThreshold = mutableListOf<String>("1.3_0.8","1.3_1","1.3_1.3")
    var preloadDestroyThreshold = mutableListOf<String>("0.8","0.8","0.8")
    var maxAdsToPreload = mutableListOf<Int>(2,3,2)
}
