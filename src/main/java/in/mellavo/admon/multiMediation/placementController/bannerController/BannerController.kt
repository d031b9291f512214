/*
 * Decides when a banner ad is shown, swapped, refreshed and reloaded, driving the banner ad model
 * through MultiMediationDecisionMaker. initialize loads the banner caching setup for an experiment
 * variant, then initializes ad units one by one in a background coroutine.
 * showAnyAdAvailable(true) turns on the shared shouldShow flag, which load callbacks and scheduled
 * refreshes check before showing, and hideBanner(true) turns it off. While a banner is visible its
 * name is held in adUnitNameInView. With caching enabled, each successful show schedules a delayed
 * reload and a delayed refresh, and the refresh calls checkAndShowBanner again.
 */
package `in`.mellavo.admon.multiMediation.placementController.bannerController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.pow

class BannerController(
        private val decisionMaker: MultiMediationDecisionMaker
) {
    /**
     * Timestamp of the most recent show call; each scheduled refresh compares it with the time now
     * to tell whether a newer show has reset the window.
     */
    private var _bannerShownAt = 0L
    /**
     * Refresh interval taken from the last shown unit's caching settings. It stays 0 until a value
     * other than -1 is returned, and while it is 0 no refresh is scheduled.
     */
    private var _lastShownBannerRefreshInterval = 0L
    /**
     * Set by showAnyAdAvailable(true) and cleared only by hideBanner(true); every show path
     * returns early while it is false.
     */
    private var shouldShow = false

    val bannerCaching = BannerCaching()

    /**
     * Name of the banner now on screen, empty when none. An empty value lets a fresh show go
     * ahead, and only a successful hide clears it.
     */
    var adUnitNameInView = ""
        private set

    protected fun showOrHideFlutterBanner(showBanner: String): Boolean = true

    fun showOrHideFlutterBanner(show: Boolean) {
        MultiMediationDecisionMaker.instance.showOrHideFlutterBanner(show)
    }

    private fun initializeAdUnits(
            adUnitsToInit: List<String>,
            timeToInitialize: Int
    ) {
        println("mediation log: adsSdk: multiMediation: bannerModel: initializing banner adUnits.")
        if (adUnitsToInit.isEmpty()) {
            println("mediation log: adsSdk: multiMediation: bannerModel: adUnits empty, returning ")
            return
        }

        CoroutineManager.launchDefault {
            adUnitsToInit.forEachIndexed { index, adUnitName ->
                println("mediation log: adsSdk: multiMediation: bannerModel: initializing $adUnitName")
                // The first unit starts at once. Each later unit first waits for memory, and a
                // unit that initialized successfully holds the loop for timeToInitialize seconds,
                // so units load one after another rather than together.
                if(index != 0) {
                    MediationUtil.waitForMinMemoryAvailable(timeToInitialize)
                }
                val loaded = decisionMaker.bannerAdModel.initAdUnit(adUnitName, timeToInitialize)
                if(loaded){
                    delay(timeToInitialize.toLong() * 1000)
                }
            }
        }
    }

    fun initialize(){
        println("mediation log: adsSdk: multiMediation: bannerController: controller initialize")

        val bannerCachingExperimentKey = "admon_multi_mediation_banner_psg"
        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant(bannerCachingExperimentKey)
        println("mediation log: adsSdk: multiMediation: bannerController: banner variant is: $experimentVariant")
        val bannerCachingLoaded = bannerCaching.loadBannerCaching(experimentVariant)
        // Caching drives reloads itself, so the model's own auto refresh is switched off when the
        // caching setup loads.
        if(bannerCachingLoaded) decisionMaker.bannerAdModel.setAutoRefreshStatus(false)

        println("mediation log: adsSdk: multiMediation: bannerController: initializing adModel")
        decisionMaker.bannerAdModel.initialize()

        if(bannerCaching.bannerCachingEnabled){
            initializeAdUnits(bannerCaching.adUnitsToInit, bannerCaching.timeToInitialize)
        } else {
            // Without caching only a single default unit is initialized, so the 5 second spacing
            // has no following unit to hold back.
            val adUnitNames = MultiMediationEligibility.getInstance().getDefaultAdUnitName(2)
            initializeAdUnits(mutableListOf(adUnitNames), 5)
        }
    }

    fun setShouldShowFlutterBanner(shouldShow: Boolean){}
    fun addBannerToFlutterView(){
        MultiMediationDecisionMaker.instance.addBannerToFlutterView()
    }

    /**
     * Returns a new list, so callers cannot change the caching list through it.
     */
    fun getEligibleAdUnitNames(): List<String>{
        if(bannerCaching.bannerCachingEnabled){
            return bannerCaching.adUnitsToInit.toMutableList()
        }

        return mutableListOf(MultiMediationEligibility.getInstance().getDefaultAdUnitName(2))
    }

    fun getIsBannerCachingEnabled(): Boolean = bannerCaching.bannerCachingEnabled

    /**
     * With caching off this returns the model's names unfiltered and in map order. With caching on
     * it keeps only units found and loaded, then orders them by load time.
     */
    fun getSortedAdUnitNames(): List<String> {
        val adUnitNames = decisionMaker.bannerAdModel.getNameToAdUnitMap().keys.toMutableList()
        if(!bannerCaching.bannerCachingEnabled) return adUnitNames

        adUnitNames.removeAll { adUnitName ->
            val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)
            adUnit == null || !adUnit.loaded
        }

        // With the flag set, the largest adLoadTime comes first; otherwise the smallest does. A
        // unit missing from the map sorts as 0.0, e.g. times 5.0 and 2.0 give [5.0, 2.0] with the
        // flag and [2.0, 5.0] without.
        if(bannerCaching.earliestLoadedShowFlag){
            adUnitNames.sortWith(compareByDescending<String> {
                val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)
                val adLoadTime = adUnit?.adLoadTime ?: 0.0
                adLoadTime
            })
        } else {
            adUnitNames.sortWith(compareBy<String> {
                val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)
                val adLoadTime = adUnit?.adLoadTime ?: 0.0
                adLoadTime
            })
        }

        return adUnitNames
    }

    /**
     * Shows the first sorted unit, or re-shows the unit in view, and on success schedules its
     * reload and refresh. It returns false when shouldShow is off, the app is paused, no loaded
     * unit exists or the show call fails.
     */
    private fun checkAndShowBanner(lastLoadedAdUnit: AdUnit?): Boolean {
        // show call happens here.
        if(!shouldShow) return false
        if(decisionMaker.getIsAppPaused()) return false
        val adUnitNames = getSortedAdUnitNames()
        if(adUnitNames.isEmpty()) return false
        val adUnitName = decisionMaker.getAdUnitForAdUnitName(adUnitNames[0]) ?: return false
        // The cast throws if the unit is not a banner. adUnit may later be swapped for the unit in
        // view.
        var adUnit = adUnitName as AdUnitBanner
        val timeNow = MediationUtil.getCurrentTimestamp()

        // If banner is not shown yet. adUnitNameInView should be ""
        val showStatus = if(adUnitNameInView.isEmpty()) {
            if(!shouldShow) return false
            _bannerShownAt = timeNow
            val status = decisionMaker.checkAndShowAd(adUnit.name, 2)
            if(status){
                adUnitNameInView = adUnit.name
                AdmonMediation.instance.featureController.unifiedTracking.bannerShow(adUnit)
            }
            status
        } else {
            // if banner shown for this interval, only check for the same ad-unit.
            if(lastLoadedAdUnit != null && ((timeNow < (_bannerShownAt + _lastShownBannerRefreshInterval)) || adUnitNameInView.length <= 0)) {
                if(adUnitNameInView != lastLoadedAdUnit.name) return false
                val adUnitInView = decisionMaker.getAdUnitForAdUnitName(adUnitNameInView) ?: return false
                adUnit = adUnitInView as AdUnitBanner
                // Clearing this lets the refresh below be scheduled again for the same unit.
                adUnit.showScheduled = false
            } else {
                hideBanner(false)
            }

            _bannerShownAt = timeNow
            println("mediation log: adsSdk: multiMediation: bannerController: sending show call from checkAndShow: ${adUnit.name} 2")

            val status = decisionMaker.checkAndShowAd(adUnit.name, 2)
            if(status){
                adUnitNameInView = adUnit.name
            }

            status
        }

        if(!showStatus) return false

        // first is the refresh interval, where -1 keeps the previous one, and second is the reload
        // delay in seconds.
        val sdkRefreshReload = bannerCaching.getRefreshReloadForAdUnit(adUnit)

        val sdkRefreshInterval = sdkRefreshReload.first
        if(sdkRefreshInterval != -1)  _lastShownBannerRefreshInterval = sdkRefreshInterval.toLong()

        // loadScheduled allows at most one pending reload per unit. It is cleared before the
        // reload call so the next show can schedule another.
        if(!adUnit.loadScheduled) {
            adUnit.loadScheduled = true
            val adUnitName = adUnit.name

            CoroutineManager.launchDefault {
                try {
                    delay(sdkRefreshReload.second.toLong() * 1000)
                    // The unit is looked up again by name after the delay, and the reload stops if
                    // it is no longer there.
                    val potentialAdUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault
                    val adUnitBanner = potentialAdUnit as AdUnitBanner
                    adUnitBanner.loadScheduled = false

                    println("mediation log: adsSdk: multiMediation: bannerController: Reload: sending reload call ${adUnitBanner.name}")
                    decisionMaker.bannerAdModel.calculateCeilFloorAndLoad(adUnitBanner.name, "view")
                } catch (ex: Exception){
                    AdmonMediation.instance.admonConfig.logException(ex)
                }
            }
        }


        // At most one pending refresh per unit, and none while no refresh interval is known.
        if(!adUnit.showScheduled && _lastShownBannerRefreshInterval > 0) {
            adUnit.showScheduled = true
            val adUnitName = adUnit.name
            val refreshInterval = _lastShownBannerRefreshInterval

            CoroutineManager.launchDefault {
                try {
                    delay(refreshInterval * 1000)
                    val potentialAdUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault
                    val aUnit = potentialAdUnit as AdUnitBanner
                    aUnit.showScheduled = false

                    // A show made after this refresh was scheduled moves _bannerShownAt forward,
                    // so stale refreshes are skipped. Shown at 100 with interval 30, then again at
                    // 110, the refresh waking at 130 sees 140 > 130 and does nothing.
                    val shouldRefresh = (_bannerShownAt + refreshInterval) <= MediationUtil.getCurrentTimestamp()
                    println("mediation log: adsSdk: multiMediation: bannerController: Execute Refresh: shouldRefresh: $shouldRefresh gameShowStatus:$shouldShow")
                    if (!((_bannerShownAt + refreshInterval) <= MediationUtil.getCurrentTimestamp()) || !shouldShow) {
                        return@launchDefault
                    }
                    println("mediation log: adsSdk: multiMediation: bannerController: Refresh: sending refresh call ${aUnit.name}")
                    // Passing the unit lets the in-window branch re-show that same unit while it
                    // is still in view.
                    checkAndShowBanner(aUnit)
                } catch (ex: Exception){
                    AdmonMediation.instance.admonConfig.logException(ex)
                }
            }
        }

        return true
    }

    /**
     * Hides the banner in view and returns whether the hide call succeeded, or true when nothing
     * is shown. With true it also turns off shouldShow, so no later load or refresh shows a
     * banner.
     */
    fun hideBanner(clearAdUnitInView: Boolean): Boolean {
        if(clearAdUnitInView) shouldShow = false
        println("mediation log: adsSdk: multiMediation: bannerController: hideBanner, adUnitNameInView: $adUnitNameInView")
        if(adUnitNameInView.length > 0){
            val successfullyHidden = MultiMediationDecisionMaker.instance.hideBanner(adUnitNameInView)
            if(successfullyHidden){
                // Only a full hide counts toward the hidden count, hidden time and tracking; swaps
                // inside checkAndShowBanner pass false.
                if (clearAdUnitInView){
                    decisionMaker.bannerAdModel.incrementBannerHiddenCount()
                    decisionMaker.bannerAdModel.setLastBannerHiddenTime()
                    AdmonMediation.instance.featureController.unifiedTracking.bannerHidden(decisionMaker.getAdUnitForAdUnitName(adUnitNameInView))
                }

                // clear name
                adUnitNameInView = ""
            }
            // A failed hide leaves adUnitNameInView set, so later shows treat the banner as still
            // visible.
            return successfullyHidden
        } else {
            return true
        }
    }

    fun onAdDisplayed(adUnitName: String) {
        println("mediation log: adsSdk: multiMediation: bannerController: onAdDisplayed received for $adUnitName")
    }

    /**
     * Loads lead to a show only while shouldShow is on. With caching the loaded unit is passed, so
     * it can replace itself in view; without caching any available unit is tried.
     */
    fun onAdLoaded(adUnitName: String) {
        if (shouldShow) {
            if(bannerCaching.bannerCachingEnabled) {
                checkAndShowBanner(decisionMaker.getAdUnitForAdUnitName(adUnitName))
            } else {
                showAnyAdAvailable(false)
            }
        }
    }

    fun onAdLoadFailed(adUnitName: String) {
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return

        // Waits 2^min(6, retryAttempt) seconds before reloading: attempt 0 waits 1, attempt 3
        // waits 8, and any attempt of 6 or more waits 64.
        val retryDelay = 2.0.pow(min(6, adUnit.retryAttempt).toDouble())
        CoroutineManager.launchDefault {
            delay(retryDelay.toLong() * 1000)
            decisionMaker.bannerAdModel.calculateCeilFloorAndLoad(adUnitName, "retry_request")
        }
    }

    /**
     * Entry point for showing a banner. Passing true records the game view request time and turns
     * on shouldShow first, and a banner already in view counts as success.
     */
    fun showAnyAdAvailable(setShouldShowTrue: Boolean): Boolean {
        if(setShouldShowTrue) {
            MultiMediationDecisionMaker.instance.bannerAdModel.setGameViewRequestTime()
            shouldShow = true
        }
        if(!shouldShow) return false

        if(adUnitNameInView.length > 0) {
            return true
        }

        if(bannerCaching.bannerCachingEnabled) {
            return checkAndShowBanner(null)
        } else {
            if(adUnitNameInView.length == 0) {
                // Caching is off here, so the names are the model's map keys unfiltered and
                // unsorted. Each is tried in turn, and the first successful show wins and is
                // tracked.
                val nameToRequestMap = getSortedAdUnitNames()

                if(nameToRequestMap.isEmpty()) return false
                println("mediation log: adsSdk: multiMediation: bannerController: sending showCall: $nameToRequestMap")

                for(adUnitName in nameToRequestMap){

                    val status =
                            MultiMediationDecisionMaker.instance.checkAndShowAd(adUnitName, 2)
                    if(status) {
                        adUnitNameInView = adUnitName
                        AdmonMediation.instance.featureController.unifiedTracking.bannerShow(decisionMaker.getAdUnitForAdUnitName(adUnitNameInView))
                        return true
                    }

                }
                return false
            } else {
                return true
            }
        }
    }
}
