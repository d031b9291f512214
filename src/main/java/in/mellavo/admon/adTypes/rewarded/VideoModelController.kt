/*
 * Routes rewarded video work for each ad unit id to the RVInterface registered for it. A single
 * process-wide map holds those objects, alongside a playing flag and three sampling counters.
 * createRvAdObj must run first for an id; until then every load, show and event call for that id
 * returns early. Load results come back through onAdLoaded or onAdLoadFailed, which update the
 * unit's cpm and loaded fields. When MultipleRvCaching is eligible, these callbacks also schedule
 * a delayed reload or a backoff retry. onRewardedVideoStarted and onAdHidden bracket playback
 * through isAdPlaying, and closing an ad triggers a fresh load with reason view.
 */
package `in`.mellavo.admon.adTypes.rewarded

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adTypeInterfaces.RVInterface
import `in`.mellavo.admon.features.rvCachingV2.MultipleRvCaching
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object VideoModelController {
    /**
     * Keyed by ad unit id; registering the same id again replaces the earlier object, and every
     * other method looks its target up here.
     */
    private val _adUnitIdToModelObjMap =
        HashMap<String, RVInterface>()
    /**
     * Set true only in onRewardedVideoStarted and false in onAdHidden; the NOT_SHOWN_TIMER reload
     * skips while it is true.
     */
    private var isAdPlaying = false

    // counters for  memory tracking
    private var memoryTrackingLoadCount = -1
    /**
     * The value -1 means no event has been seen yet, so the first load, view or close event is
     * always memory-tracked.
     */
    private var memoryTrackingViewCount = -1
    private var memoryTrackingCloseCount = -1

    /**
     * will create and put mediation video ad object in _adUnitIdToModelObjMap, amd then initiate ad load
     * @param adUnitId adUnitId for which the ad object needs to be created
     * @return nothing
     */
    fun createRvAdObj(adUnitId: String, rvInterface: RVInterface) {
        // The object is stored before the ad unit lookup, so if the lookup below throws, the entry
        // stays registered without an initial load.
        _adUnitIdToModelObjMap[adUnitId] = rvInterface
        Logger.d("mediation log: adsSdk: video: createRvAdObj $adUnitId $rvInterface $_adUnitIdToModelObjMap")
        val rvi = _adUnitIdToModelObjMap[adUnitId] ?: return
        val adUnit =
            AdmonMediation.Companion.instance.decisionMakerInterFace!!.getRewardedAdModel().getAdUnitForAdUnitId(adUnitId)!!
        rvi.createRvAdObj(adUnitId)
        // This first request uses reason initial_request and can still be refused by the
        // selective-init check or by the object's checkAndLoad.
        load(adUnit, "initial_request")
    }

    /**
     * will collect the names of all active ad units for video
     * @return names of active ad units joined by separator
     */
    fun getInitializedAdUnitNames(separator: String?): String {
        // For active units named a and b with separator ",", the builder holds "a,b," and the
        // returned string is "a,b".
        val sb = StringBuilder()
        val activeInterfaceMap =
            AdmonMediation.Companion.instance.decisionMakerInterFace!!.getRewardedAdModel().getNameToAdUnitMap(1)
        for ((name, adUnit) in activeInterfaceMap.entries) {
            // Ad units that have no registered object are skipped rather than treated as inactive.
            val rvModel = _adUnitIdToModelObjMap[adUnit.adUnitId] ?: continue
            if (rvModel.isAdUnitActive()) {
                sb.append(name).append(separator)
            }
        }
        // drop the trailing separator
        val calls = if (MediationUtil.isStringValid(sb.toString())) StringBuilder(
            sb.substring(
                0,
                sb.length - separator.toString().length
            )
        ) else sb
        return calls.toString()
    }

    fun getIsAdPlaying(): Boolean = isAdPlaying

    /**
     * will  return the mediation object for given ad unit and if object is there then check if ad is loaded for the given ad unit
     * @param adUnit adUnit for which ad is needed to be checked
     * @return true, if object is existing and if ad is loaded; false otherwise
     */
    fun isAdUnitAvailable(adUnit: AdUnit?): Boolean {
        if (adUnit == null) return false
        val rvi = _adUnitIdToModelObjMap[adUnit.adUnitId] ?: return false
        // Callers must pass an AdUnitRv; any other AdUnit subtype fails this cast.
        return rvi.isAdUnitAvailable(adUnit as AdUnitRv)
    }

    /**
     * will  try to load ad for give ad unit, if ad unit is not loading already then call ad load in correspoding object
     * @note it will also check if ad unit is loaded or not, if loaded, it's decided by individual mediation class that what should be done
     * @return true, if ad is loaded and load was called; false otherwise
     */
    fun load(adUnit: AdUnit?, requestReason: String): Boolean {
        if (adUnit == null) return false
        if (!AdmonMediation.Companion.instance.admonConfig.checkAndVerifyAdUnitBasedOnSelectiveInit(adUnit.adUnitId)) {
            return false
        }
        // Guards against a second concurrent request for the same unit; the flag set below stays
        // only when a load actually starts.
        if (adUnit.loadInProgress) {
            Logger.d("mediation log: adsSdk: video: load already in progress " + adUnit.adUnitId)
            return false
        }
        Logger.d("mediation log: adsSdk: video: load request " + adUnit.adUnitId)
        val rvi = _adUnitIdToModelObjMap[adUnit.adUnitId] ?: return false
        // The request time and the pre-load data are recorded on every attempt that gets this far,
        // even if checkAndLoad then declines.
        adUnit.setAdRequestTime()
        val decisionMakerInterface =
            AdmonMediation.Companion.instance.decisionMakerInterFace
        decisionMakerInterface!!.sendDataBeforeAdLoad()
        var res = false
        val genericRvAdUnit = adUnit as AdUnitRv
        // Set before the object queues the load, so that a result that comes back on the UI thread
        // before this returns clears it; cleared again when no load was queued.
        adUnit.loadInProgress = true
        res = rvi.checkAndLoad(genericRvAdUnit, requestReason)
        // Request bookkeeping and tracking run only when the object reports that it called load,
        // which is also the return value.
        if (res) {
            adUnit.updateDataBeforeRequest(requestReason)
            AdmonMediation.Companion.instance.featureController.unifiedTracking.requestTracking(
                adUnit,
                requestReason
            )
        } else {
            adUnit.loadInProgress = false
        }
        return res
    }

    /**
     * will check if given ad unit's mediation object is available, if yes then call onAdClicked in corresponding object
     * @return nothing
     */
    fun onAdClicked(adUnitId: String?, placement: String) {
        val rvi = _adUnitIdToModelObjMap[adUnitId] ?: return
        rvi.onAdClicked(placement)
    }

    /**
     * will check if given ad unit's mediation object is available, if yes then call onAdDisplayFailed in corresponding object
     * @return nothing
     */
    fun onAdDisplayFailed(adUnitId: String, placement: String, error: String) {
        val rvi = _adUnitIdToModelObjMap[adUnitId] ?: return
        rvi.onAdDisplayFailed(placement, adUnitId, error)
    }

    /**
     * will check if given ad unit's mediation object is available, if yes then call onAdDisplayed in corresponding object
     * @return nothing
     */
    fun onAdDisplayed(adUnitId: String?, placement: String, networkName: String) {
        val rvi = _adUnitIdToModelObjMap[adUnitId] ?: return
        Logger.d("mediation log: adsSdk: video: model: " + placement + " onAdDisplayed, network " + networkName)
        val adUnit =
            AdmonMediation.Companion.instance.decisionMakerInterFace!!.getRewardedAdModel().getAdUnitForAdUnitId(adUnitId) as AdUnitRv
        if (AdmonMediation.Companion.instance.admonConfig.memoryTrackingViewSwitch) {
            // Samples one event in every rate+1. With rate 3, counts go -1, 1, 2, 3, 4, and
            // tracking fires on displays 1, 5, 9 and so on.
            if (memoryTrackingViewCount == -1 || memoryTrackingViewCount >
                AdmonMediation.Companion.instance.admonConfig.memoryTrackingUnderSamplingRate
            ) {
                AdmonMediation.Companion.instance.admonConfig.trackMemoryForUser(adUnit, "show")
                memoryTrackingViewCount = 0
            }
        }
        // The counter advances even when the view switch is off, so it may already be past the
        // rate when the switch turns on.
        memoryTrackingViewCount++
        rvi.onAdDisplayed(placement, networkName)
    }

    /**
     * will check if given ad unit's mediation object is available, if yes then call onAdHidden in corresponding object
     * @note it will also log the tracking for close and reload ad for given ad unit
     * @return nothing
     */
    fun onAdHidden(adUnitId: String?) {
        val rvi = _adUnitIdToModelObjMap[adUnitId] ?: return
        val adUnit =
            AdmonMediation.Companion.instance.decisionMakerInterFace!!.getRewardedAdModel().getAdUnitForAdUnitId(adUnitId) as AdUnitRv
        // Close sampling follows the same one-in-rate+1 rule as views but has no switch check.
        if (memoryTrackingCloseCount == -1 || memoryTrackingCloseCount >
            AdmonMediation.Companion.instance.admonConfig.memoryTrackingUnderSamplingRate
        ) {
            AdmonMediation.Companion.instance.admonConfig.trackMemoryForUser(adUnit, "close")
            memoryTrackingCloseCount = 0
        }
        memoryTrackingCloseCount++
        isAdPlaying = false
        rvi.onAdHidden()
        // Reloading after close uses reason view and still passes through every guard in load.
        load(adUnit, "view")
        AdmonMediation.Companion.instance.admonConfig.updateAdUnitLoadStatus(true, adUnit)
    }

    /**
     * will check if given ad unit's mediation object is available, if yes then call onAdLoadFailed in corresponding object
     * @note it will also retry ad for given ad unit
     * @return nothing
     */
    fun onAdLoadFailed(adUnitId: String, error: String) {
        val decisionMakerInterface =
            AdmonMediation.Companion.instance.decisionMakerInterFace
        // An unknown ad unit returns before the map lookup, so the object is not told about the
        // failure.
        val adUnit = decisionMakerInterface!!.getRewardedAdModel().getAdUnitForAdUnitId(adUnitId) ?: return
        val rvi = _adUnitIdToModelObjMap[adUnitId] ?: return
        Logger.d(
            "mediation log: adsSdk: video: model: " +
                adUnit.name + ": load failure - , adUnitId - " + error
        )
        adUnit.cpm = 0.0
        adUnit.loaded = false
        rvi.onAdLoadFailed(adUnitId, error)
        if (MultipleRvCaching.featureEligibility) {
            val minRetry = MultipleRvCaching.minRetryGap
            val maxRetry = MultipleRvCaching.maxRetryGap
            // exponential backoff in seconds, capped at maxRetry
            val retryDelay = Math.min(
                (minRetry * Math.pow(
                    2.0, adUnit.retryAttempt - 1
                        .toDouble()
                )).toLong(), maxRetry.toLong()
            ) * 1000
            Logger.d(
                "mediation log: adsSdk: video: model: " + adUnit.name + ": load failure, " +
                    "retry after: - " + retryDelay + " - " + adUnit.retryAttempt
            )
            ExecutorUtil.scheduleTask({
                // The retry goes through load, so the selective-init and loadInProgress guards
                // apply again when it fires.
                load(adUnit, "retry_request")
            }, retryDelay, { e: Exception ->
                Logger.e(
                    "mediation log: adsSdk: mediation log: video: model: exception while reloading on load fail ",
                    e
                )
            })
        }
    }

    /**
     * will check if given ad unit's mediation object is available, if yes then call onAdLoaded in corresponding object
     * @note it will also reload ad for given ad unit
     * @return nothing
     */
    fun onAdLoaded(adUnitId: String?, revenue: Double) {
        val rvi = _adUnitIdToModelObjMap[adUnitId] ?: return
        val adUnit =
            AdmonMediation.Companion.instance.decisionMakerInterFace!!.getRewardedAdModel().getAdUnitForAdUnitId(adUnitId)

        // A registered object reporting a load for an ad unit the model does not know is counted
        // as a debug event instead of being ignored silently.
        if (adUnit == null) {
            AdmonMediation.Companion.instance.admonConfig
                .trackCounter(
                    "ad_tracking_debug", "ad_tracking",
                    "w2e", "loaded", "ad_unit_null", "generic_rv_model", ""
                )
            return
        }
        if (memoryTrackingLoadCount == -1 || memoryTrackingLoadCount >
            AdmonMediation.Companion.instance.admonConfig.memoryTrackingUnderSamplingRate
        ) {
            AdmonMediation.Companion.instance.admonConfig.trackMemoryForUser(adUnit, "load")
            memoryTrackingLoadCount = 0
        }
        memoryTrackingLoadCount++
        if (rvi.onAdLoaded(adUnitId!!, revenue)) {
            // revenue is per impression, cpm is per thousand impressions
            adUnit.cpm = revenue * 1000
            adUnit.loaded = true
            AdmonMediation.Companion.instance.admonConfig
                .updateAdUnitLoadStatus(adUnit.loaded, adUnit)
            if (MultipleRvCaching.featureEligibility) {
                if (MultipleRvCaching.canUseMultipleAdUnits()) {
                    // The cooldown is in seconds and is converted to milliseconds for the
                    // scheduler.
                    val reloadDelay = MultipleRvCaching.reloadCooldown
                    ExecutorUtil.scheduleTask({
                        // Conditions are rechecked when the timer fires. The ad may have started
                        // playing, been shown (which clears loaded), or gone into a new load
                        // during the cooldown.
                        if (!isAdPlaying && !adUnit.loadInProgress && adUnit.loaded) {
                            reload(adUnit, "NOT_SHOWN_TIMER")
                        }
                    }, reloadDelay * 1000L, { e: Exception ->
                        Logger.e(
                            "mediation log: adsSdk: mediation log: video: model: exception while reloading ",
                            e
                        )
                    })
                }
            }
        }
    }

    /**
     * will check if given ad unit's mediation object and ad unit are available
     * @return nothing
     */
    fun onRewardedVideoCompleted(
        adUnitId: String?,
        networkPlacement: String,
        waterfallName: String,
        creativeId: String?,
        networkName: String?
    ) {
        _adUnitIdToModelObjMap[adUnitId] ?: return
        // Unlike onRewardedVideoStarted, a missing ad unit here fails the cast instead of
        // returning.
        val adUnit =
            AdmonMediation.Companion.instance.decisionMakerInterFace!!.getRewardedAdModel().getAdUnitForAdUnitId(adUnitId) as AdUnitRv
        // extra info is built but not reported
        val extraInfo = StringBuilder()
        extraInfo.append(adUnit.adUnitId).append("@").append(networkPlacement).append("@")
        waterfallName.length
    }

    /**
     * will mark the ad as playing if given ad unit's mediation object and ad unit are available
     * @return nothing
     */
    fun onRewardedVideoStarted(adUnitId: String?, placement: String) {
        _adUnitIdToModelObjMap[adUnitId] ?: return
        Logger.d("mediation log: adsSdk: mediation log: video: model: $placement started")
        AdmonMediation.Companion.instance.decisionMakerInterFace!!.getRewardedAdModel()
            .getAdUnitForAdUnitId(adUnitId) ?: return
        // The flag is raised only when both the registered object and the ad unit exist.
        isAdPlaying = true
    }

    /**
     * will check if given ad unit's mediation object is available, if yes then reload it
     * @param requestReason reason behind reload
     * @return nothing
     */
    fun reload(adUnit: AdUnitRv?, requestReason: String?) {
        if (adUnit == null) {
            return
        }
        // Units already loading are skipped. Unlike load, this does no selective-init check and
        // does not set loadInProgress or send request tracking itself.
        if (adUnit.loadInProgress) return
        val rvi = _adUnitIdToModelObjMap[adUnit.adUnitId] ?: return
        rvi.reload(adUnit, requestReason)
    }

    /**
     * will  check if mediation object for given ad unit has ad loaded and then show it if not shown
     * @param adUnit adUnit for which ad is needed to be shown
     * @return true, if ad is loaded and shown; false otherwise
     */
    fun showAd(adUnit: AdUnit?): Boolean {
        if (adUnit == null) return false
        if (!AdmonMediation.Companion.instance.admonConfig.checkAndVerifyAdUnitBasedOnSelectiveInit(adUnit.adUnitId)) {
            return false
        }
        val rvi = _adUnitIdToModelObjMap[adUnit.adUnitId] ?: return false
        var isAdShowing = false
        // Availability is delegated to isAdUnitAvailable, so the object's own loaded check decides
        // whether show is attempted.
        if (isAdUnitAvailable(adUnit)) {
            val genericAdUnit = adUnit as AdUnitRv
            isAdShowing = rvi.showAd(genericAdUnit)
            if (isAdShowing) {
                AdmonMediation.Companion.instance.featureController.unifiedTracking.
                        viewRequest(adUnit)
                // Clearing cpm and loaded after a successful show stops the NOT_SHOWN_TIMER reload
                // from acting on an ad that is already used. isAdPlaying is set later by
                // onRewardedVideoStarted, not here.
                adUnit.cpm = 0.0
                adUnit.loaded = false
            }
        }
        return isAdShowing
    }
}
