/*
 * Manages two banner positions, "left" and "right", for eligible tablet users. DoubleBannersModel
 * holds the ad units and makes the create, load, show and hide calls. Configuration arrives
 * through initialize, updateAdUnit, setMultipleBannersCachingData and setPriceCeilingFloorCPM;
 * after that, checkAndLoad requests ads, and onAdLoaded and show place units through
 * checkAndShowPlacement and showPlacement. The per-position maps shouldShow, placementNameInView,
 * bannerShownAt and nextBannerAt are the state every path shares. With multiple banners on, each
 * shown unit gets delayed reload and refresh tasks on ExecutorUtil, so positions keep rotating
 * while their flags stay true.
 */
package `in`.mellavo.admon.features.doubleBanners

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdsSdkConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class DoubleBanners {
    // feature specific data
    private var featureEnabled = false
    /**
     * Set to true only by setMultipleBannersCachingData and back to false by
     * resetMultipleBannersEligibility. While true, the reload and refresh schedulers, the
     * threshold-based price logic and the extra ad unit initialiser are active.
     */
    internal var isMultipleBannersEnabled = false
    /**
     * Set once updateAdUnit has accepted at least two configured units; init then skips view
     * creation, because updateAdUnit has already created the views.
     */
    private var updateAdUnitsCalled = false
    /**
     * Turned on by setPriceCeilingFloorCPM; while false, checkAndLoad sends no ceiling or floor to
     * the ad view.
     */
    private var isPriceCeilBannerEnabled = false
    // data object that holds all the ad units and their status data
    internal val doubleBannersModelObj = DoubleBannersModel()

    // what is being shown in view, where it is shown and when to hide
    internal val shouldShow = mutableMapOf("left" to false, "right" to false)
    // whether either position was meant to show when the app was paused
    private var shownBeforePause = false
    /**
     * Name of the ad unit shown at each position; a missing or empty entry means the position is
     * free. getAdUnitIdWithBestLoadedCpm skips any unit named here, so the best-unit search does
     * not pick a unit already in view.
     */
    internal val placementNameInView = mutableMapOf<String, String>()
    /**
     * Timestamp at which the current unit was put up at each position; refreshCall adds the
     * refresh interval to it to get nextBannerAt.
     */
    private val bannerShownAt = mutableMapOf<String, Long>()
    /**
     * Earliest timestamp at which each position may be refreshed; the right position's refresh
     * task also reads the left entry to decide whether to schedule another right refresh.
     */
    internal val nextBannerAt = mutableMapOf<String, Long>()
    /**
     * Refresh interval of the network that served the unit last shown at each position. It is
     * saved after a successful show and used with bannerShownAt to tell whether that position is
     * due for a new unit.
     */
    private val lastShownBannerRefreshInterval = mutableMapOf<String, Int>()
    // runtime based data
    private var maxBannerUnits = 2
    /**
     * Default refresh and reload intervals, used when no network-specific pair matches. They are
     * added directly to timestamps and multiplied by 1000 for scheduler delays.
     */
    private var bannerRefreshInterval = 0
    private var bannerReloadInterval = 0
    /**
     * Count of loaded units at or above which checkAndLoad sends only the floor instead of the
     * ceiling, in multiple-banner mode.
     */
    private var bannerThreshold = 0
    /**
     * Exposed only through getSendingTrackingFlag, where 1 means true and any other value false.
     */
    private var sendTrackingFlag = 0
    /**
     * Available memory must be strictly above this before an extra ad unit gets a view; -1
     * disables the check.
     */
    private var minMemoryAvailable = 0
    /**
     * Passed to the model's setDynamicBids as true only when it equals 1.
     */
    private var sequentialLoading = 0
    /**
     * Maps a network abbreviation to a pair whose index 0 is the refresh interval and index 1 the
     * reload interval; filled by setMultipleBannersCachingData.
     */
    private var networkReloadAndRefreshData = mutableMapOf<String, List<Int>>()
    // fields for banner init retry
    private var initRetryCount = 0
    /**
     * Number of ad units beyond the first two that may still get a view this session. It is set to
     * maxBannerUnits minus 2 and decremented after each successful extra initialisation.
     */
    private var totalAdUnitsAllowedInSession = 0
    // price ceiling data
    private var cpmCeilToSet = ""
    /**
     * The floor is used by checkAndLoad once enough units are loaded; the ceiling above is used
     * otherwise.
     */
    private var cpmFloorToSet = ""
    /**
     * Only stored and returned in this class; no bidding path here reads it.
     */
    private var cpmCeilPostImpression = ""
    // mutex for locking the function calls
    private val mutex1 = Mutex()
    /**
     * mutex1 serialises whole checkAndShowPlacement runs, so concurrent callers choose units one
     * after another against the current placement maps; mutex2 serialises refreshCall's
     * bookkeeping. Kotlin's Mutex is not reentrant, so neither function may be called again from
     * inside its own locked block.
     */
    private val mutex2 = Mutex()

    /**
     * Hides the banner shown at the given position
     *
     * @param position banner position ("left" or "right")
     * @return true if the banner was hidden or nothing was in view
     */
    private fun checkAndHide(position: String): Boolean {
        // Returns false when the feature is off or the named unit is unknown, and true when the
        // position was already empty or its unit was hidden. Whenever the feature is on, the show
        // flag is cleared before these checks, so the position stays off even when the unit lookup
        // fails.
        Logger.d("mediation log: max: double banners: hide")
        if (!featureEnabled) return false
        shouldShow[position] = false
        Logger.d("mediation log: max: double banners: Coming here to hide banner ad $placementNameInView")
        // An empty position needs no hide call, but it still counts as hidden for the caller.
        if (!MediationUtil.isStringValid(placementNameInView[position])) return true
        val adUnit = doubleBannersModelObj.getAdUnitForName(placementNameInView[position].orEmpty())
        if (adUnit == null) {
            Logger.w("mediation log: max: double banners: adUnit not present for banner in hide $placementNameInView")
            return false
        }
        // Clearing the name first frees the position for the best-unit search and marks it empty
        // for later show calls.
        placementNameInView[position] = ""
        doubleBannersModelObj.bannerHide(adUnit)
        return true
    }

    /**
     * Shows the best loaded ad unit at the given position
     *
     * @param adUnitToShow adUnit details
     * @param position banner position ("left" or "right")
     * @return true if banner placement was successful
     */
    internal suspend fun checkAndShowPlacement(adUnitToShow: AdUnitBanner?, position: String): Boolean {
        mutex1.withLock {
            Logger.d("mediation log: max: double banners: checkAndShowPlacement: adUnitToShow - $adUnitToShow $position")
            if (!featureEnabled) return false
            // A null unit comes from show(); when the position is already meant to be showing, the
            // request counts as done and the ad in view is left alone.
            if (adUnitToShow == null && shouldShow[position] == true) return true
            shouldShow[position] = true
            // finding the adUnit with higher cpm loaded
            val adUnitToShowId = getAdUnitIdWithBestLoadedCpm()
            Logger.d("mediation log: max: double banners: show: $adUnitToShow $adUnitToShowId $placementNameInView")
            var adUnit = doubleBannersModelObj.getAdUnitForAdUnitId(adUnitToShowId) ?: return false
            Logger.d("mediation log: max: double banners: show: ${adUnit.getJSONObject()}")
            val currentTimestamp = MediationUtil.getCurrentTimestamp()
            var shown = false
            // Empty position: place the best unit directly and record when it went up.
            if (!MediationUtil.isStringValid(placementNameInView[position])) {
                if (shouldShow[position] != true) return false
                bannerShownAt[position] = currentTimestamp
                shown = showPlacement(adUnit.adUnitId, position)
            } else {
                var forceHide = true
                val lastShownAt = bannerShownAt[position] ?: 0L
                val refreshInterval = lastShownBannerRefreshInterval[position] ?: 0
                // A unit passed in by a refresh or load callback swaps the banner only when
                // multiple banners are on and the last show plus its refresh interval has passed.
                // Example: shown at 100 with interval 30, a callback at 120 enters this branch,
                // while one at 130 falls through to the swap.
                if (adUnitToShow != null &&
                    !(isMultipleBannersEnabled && currentTimestamp >= (lastShownAt + refreshInterval))
                ) {
                    // only the ad unit already in view is shown again before its refresh time
                    if (placementNameInView[position] != adUnitToShow.name) return false
                    // The unit already in view is shown again. Its pending show flag is cleared so
                    // the refresh scheduler below can be armed again, and no hide call is made.
                    adUnit = doubleBannersModelObj.getAdUnitForName(placementNameInView[position].orEmpty()) ?: return false
                    adUnit.showScheduled = false
                    doubleBannersModelObj.updateNameToAdUnitMap(adUnit.name, adUnit)
                    forceHide = false
                }
                // Every other case replaces what is in view: the old unit is hidden before the new
                // one is shown at the same position.
                if (forceHide) {
                    val adUnitInView = doubleBannersModelObj.getAdUnitForName(placementNameInView[position].orEmpty())
                    if (adUnitInView != null) doubleBannersModelObj.bannerHide(adUnitInView)
                }
                bannerShownAt[position] = currentTimestamp
                shown = showPlacement(adUnit.adUnitId, position)
            }
            // A failed show leaves bannerShownAt updated but schedules nothing.
            if (!shown) return false
            if (isMultipleBannersEnabled) {
                // Stored so the next call at this position can tell whether this unit's refresh
                // time has passed.
                lastShownBannerRefreshInterval[position] = getRefreshInterval(adUnit.networkServed)
                // load call scheduler
                if (!adUnit.loadScheduled) {
                    adUnit.loadScheduled = true
                    doubleBannersModelObj.updateNameToAdUnitMap(adUnit.name, adUnit)
                    val reloadIntervalToSet = getReloadInterval(adUnit.networkServed) * 1000L
                    val adUnitToReload = adUnit
                    ExecutorUtil.scheduleTask({
                        adUnitToReload.loadScheduled = false
                        doubleBannersModelObj.updateNameToAdUnitMap(adUnitToReload.name, adUnitToReload)
                        Logger.d("mediation log: max: double banners: reload call for $position position ${adUnitToReload.name}")
                        checkAndLoad(adUnitToReload.adUnitId, false)
                    }, reloadIntervalToSet, { e ->
                        Logger.e("mediation log: max: double banners: exception while performing reload call", e)
                    })
                }
                // show scheduler
                if (!adUnit.showScheduled) {
                    adUnit.showScheduled = true
                    doubleBannersModelObj.updateNameToAdUnitMap(adUnit.name, adUnit)
                    refreshCall(adUnit, position)
                }
            }
            return true
        }
    }

    /**
     * Checks user eligibility to feature
     */
    private fun checkFeatureEligibility() {
        // Eligibility needs three checks in order: a tablet, a runtime id of 0 or more from the
        // model, and a calendar day of at least minDiff with minDiff not -1. Example: minDiff 3
        // rejects a user on day 2 and accepts one on day 3. Each failure returns early and leaves
        // featureEnabled unchanged.
        val currentDay = AdmonMediation.instance.admonConfig.calenderDayForUser
        val isTablet = AdmonMediation.instance.admonConfig.isTabletOrIPad
        if (!isTablet) {
            Logger.d("mediation log: max: double banners: user is not tablet or iPad user")
            return
        }
        if (doubleBannersModelObj.runtimeId < 0) {
            Logger.d("mediation log: max: double banners: user not eligible because of variants")
            return
        }
        val minDiff = doubleBannersModelObj.minDiff
        if (minDiff == -1 || currentDay < minDiff) {
            Logger.d("mediation log: max: double banners: user not eligible because of min diff")
            return
        }
        Logger.d("mediation log: max: double banners: user eligible for feature")
        featureEnabled = true
    }

    /**
     * Creates banner ad unit
     *
     * @param bannerName banner ad unit name
     * @param bannerAdUnitId banner ad unit id
     * @return an AdUnitBanner or null passing all precondition checks
     */
    private fun createBannerAdUnit(bannerName: String, bannerAdUnitId: String): AdUnitBanner? {
        Logger.d("mediation log: max: double banners: createBannerAdUnit: name - $bannerName adUnitId - $bannerAdUnitId")
        return when {
            // The name must contain the lowercase text "banner", so "banner_2" passes and
            // "BANNER_2" does not. An invalid name or id yields null without any model call.
            !MediationUtil.isStringValid(bannerName) || !bannerName.contains("BANNER".lowercase()) -> null
            !MediationUtil.isStringValid(bannerAdUnitId) -> null
            else -> doubleBannersModelObj.createBannerAdUnit(bannerName, bannerAdUnitId)
        }
    }

    /**
     * Creates banner ad view
     *
     * @param adUnit banner ad unit details
     */
    private fun createBannerAdView(adUnit: AdUnitBanner?) {
        Logger.d("mediation log: max: double banners: createBannerAdView: adUnit - $adUnit")
        // A null unit, as from a failed creation, creates no view.
        adUnit ?: return
        doubleBannersModelObj.bannerCreateAdView(adUnit)
    }

    /**
     * Fetches adUnit id with highest cpm amongst loaded ad units
     *
     * @return adUnit id with higher cpm loaded
     */
    private fun getAdUnitIdWithBestLoadedCpm(): String {
        // Ties go to the later unit in iteration order because of <=, and a loaded unit with cpm
        // 0.0 still qualifies, since the start value is 0.0. Example: free loaded units at cpm 1.2
        // and 1.2 give the second one's id. With no free loaded unit, the result stays an empty
        // string.
        var adUnitToLoadId = ""
        var adUnitToLoadCpm = 0.0
        doubleBannersModelObj.getAllAdUnits().forEach { adUnit ->
            if (adUnit.loaded && !placementNameInView.containsValue(adUnit.name)) {
                if (adUnitToLoadCpm <= adUnit.cpm) {
                    adUnitToLoadCpm = adUnit.cpm
                    adUnitToLoadId = adUnit.adUnitId
                }
                Logger.d("mediation log: max: double banners: getAdUnitIdWithBestLoadedCpm: ${adUnit.name} ${adUnit.cpm}")
            }
        }
        return adUnitToLoadId
    }

    /**
     * Fetches the first 2 ad units of banner
     *
     * @return first 2 ad units of banner
     */
    private fun getFirst2BannerAdUnits(): List<AdUnitBanner> {
        // Only banner_0 and banner_1 are looked up. A missing one is left out, so the list can
        // hold zero, one or two units, with banner_0 first.
        val bannerLeft = doubleBannersModelObj.getAdUnitForName("BANNER".lowercase() + "_0")
        val bannerRight = doubleBannersModelObj.getAdUnitForName("BANNER".lowercase() + "_1")
        val names = mutableListOf<AdUnitBanner>()
        if (bannerLeft != null) names.add(bannerLeft)
        if (bannerRight != null) names.add(bannerRight)
        return names
    }

    /**
     * Fetches the name of first banner
     *
     * @return name of first banner
     */
    private fun getFirstBannerName(): String {
        // This unit is used by checkAndLoad when it gets no valid ad unit id.
        return "BANNER".lowercase() + "_0"
    }

    /**
     * Initialise banner ad unit
     *
     * @param bannerName banner ad unit name
     * @param bannerAdUnitId banner ad unit id
     * @param createView true if view needed to be created
     */
    private fun initialiseAdUnit(bannerName: String, bannerAdUnitId: String, createView: Boolean) {
        Logger.d("mediation log: max: double banners: initialiseAdUnit: bannerName - $bannerName bannerAdUnitId - $bannerAdUnitId view - $createView")
        // An existing unit is reused as it is, and the passed id is not applied to it. A new unit
        // is created and registered in both the name and id maps before any view is made.
        var adUnit = doubleBannersModelObj.getAdUnitForName(bannerName)
        if (adUnit == null) {
            adUnit = createBannerAdUnit(bannerName, bannerAdUnitId)
            if (adUnit == null) {
                Logger.d("mediation log: max: double banners: Banner could not assign ad unit Id")
                return
            }
            doubleBannersModelObj.updateNameToAdUnitMap(bannerName, adUnit)
            doubleBannersModelObj.updateAdUnitIdToNameMap(bannerAdUnitId, bannerName)
        }
        Logger.d("mediation log: max: double banners: init logic: initialiseAdUnit adUnit - ${adUnit.getJSONObject()} createView - $createView")
        if (createView) createBannerAdView(adUnit)
    }

    /**
     * Refresh call scheduler
     *
     * @param adUnitShown the details of adUnit shown in view
     * @param position position of the refresh call scheduler
     */
    internal suspend fun refreshCall(adUnitShown: AdUnitBanner, position: String) {
        // The next allowed refresh time is fixed now from the last show time and captured in
        // nextAt. A later refreshCall that overwrites nextBannerAt therefore does not change this
        // task's check. Example: shown at 100 with interval 30 gives nextAt 130 and a delay of
        // 30000.
        mutex2.withLock {
            val lastShownAt = bannerShownAt[position] ?: 0L
            nextBannerAt[position] = lastShownAt + getRefreshInterval(adUnitShown.networkServed)
            val nextAt = nextBannerAt[position] ?: 0L
            val refreshIntervalToSet = getRefreshInterval(adUnitShown.networkServed) * 1000L
            ExecutorUtil.scheduleTask({
                // When the right task fires, it checks the left position: if left's next refresh
                // time has passed and left should show, another refresh is scheduled for whatever
                // unit now sits on the right.
                if (position == "right") {
                    val leftLastShown = nextBannerAt["left"] ?: 0L
                    if (leftLastShown <= MediationUtil.getCurrentTimestamp()) {
                        if (shouldShow["left"] == true) {
                            val name = placementNameInView["right"].orEmpty()
                            val adUnitToShow = doubleBannersModelObj.getAdUnitForName(name)
                            if (adUnitToShow != null) {
                                refreshCall(adUnitToShow, "right")
                            }
                        }
                    }
                }
                // Clearing showScheduled lets checkAndShowPlacement arm a new refresh for this
                // unit.
                adUnitShown.showScheduled = false
                doubleBannersModelObj.updateNameToAdUnitMap(adUnitShown.name, adUnitShown)
                // The position is re-evaluated only when its time has come and its flag is not
                // false; a missing flag counts as allowed. checkAndShowPlacement then either shows
                // this unit again or swaps in a better loaded one.
                if (nextAt <= MediationUtil.getCurrentTimestamp() && shouldShow[position] != false) {
                    Logger.d("mediation log: max: double banners: refresh call for $position position ${adUnitShown.name}")
                    checkAndShowPlacement(adUnitShown, position)
                }
            }, refreshIntervalToSet, { e ->
                Logger.e("mediation log: max: double banners: exception while performing refresh call", e)
            })
        }
    }

    /**
     * Scheduler for banner adUnit initialisation
     */
    private fun scheduleBannerAdUnitInitializer() {
        // The extra-unit initialiser runs only in multiple-banner mode.
        if (!isMultipleBannersEnabled) return
        Logger.d("mediation log: max: double banners: scheduleBannerAdUnitInitializer")
        var initRetryTimeSeconds = 0L
        // Backoff before the attempt is 0 on the first call, then 10 times 2 to the power (count
        // minus 1) seconds, capped at 160 and converted by times 1000. Example: counts 1, 2 and 3
        // give 10000, 20000 and 40000, and count 5 or more gives 160000.
        if (initRetryCount != 0) initRetryTimeSeconds = (5.0 * 2.0.pow(initRetryCount - 1) * 2).coerceAtMost(160.0).toLong() * 1000L
        Logger.d("mediation log: max: double banners: init logic: maxBannerAdUnitsAllowed: $totalAdUnitsAllowedInSession delayMillis: $initRetryTimeSeconds")
        // Picks one ad unit that has no view yet. The tracking strings hold max units with the
        // number initialised, and the retry count with the delay. Example: max 4, 2 initialised,
        // count 1 and delay 10000 give "4@2" and "1@10000@", and available memory is appended
        // later.
        val adUnitToInit = doubleBannersModelObj.getAdUnitWithNullAdView()
        val capTrackStringO = "${(maxBannerUnits)}@${doubleBannersModelObj.getNumberOfAdUnitsInitialised()}"
        var capTrackStringG = "$initRetryCount@$initRetryTimeSeconds@"
        if (totalAdUnitsAllowedInSession > 0 && adUnitToInit != null) {
            // The count is raised before the task runs, so a failing attempt reschedules with a
            // longer delay.
            initRetryCount++
            ExecutorUtil.scheduleTask({
                val availableMemory = AdmonMediation.instance.admonConfig.deviceAvailableMemory.toDouble()
                val minMemoryToSet = minMemoryAvailable
                val adUnitName = "${adUnitToInit.adUnitId}@${adUnitToInit.name}"
                capTrackStringG += availableMemory.toString()
                Logger.d("mediation log: max: double banners: init logic: availableMemory: $availableMemory $minMemoryToSet")
                // A limit of -1 skips the memory check; otherwise available memory must be
                // strictly above it. Success creates the view, uses one unit of the session
                // allowance, resets the backoff and schedules another run for the next unit.
                // Failure tracks "fail" and calls this method again with the raised count.
                if (minMemoryToSet == -1 || availableMemory > minMemoryToSet) {
                    Logger.d("mediation log: max: double banners: init logic")
                    initialiseAdUnit(adUnitToInit.name, adUnitToInit.adUnitId, true)
                    AdmonMediation.instance.admonConfig.trackCounter("ad_tracking_max", "multiple_banners", "ad_unit_init", capTrackStringO, "success", capTrackStringG, adUnitName)
                    // decrementing counter based on retried successfully
                    totalAdUnitsAllowedInSession -= 1
                    initRetryCount = 0
                    scheduleBannerAdUnitInitializer()
                } else {
                    AdmonMediation.instance.admonConfig.trackCounter("ad_tracking_max", "multiple_banners", "ad_unit_init", capTrackStringO, "fail", capTrackStringG, adUnitName)
                    scheduleBannerAdUnitInitializer()
                }
            }, initRetryTimeSeconds, {
                Logger.d("mediation log: max: double banners: exception while scheduling banner init retry $it")
            })
        } else {
            // Reached when the allowance is used up or no unit lacks a view; only the "complete"
            // counter is sent.
            Logger.d("mediation log: max: double banners: init logic: init completed for all adUnits")
            capTrackStringG += AdmonMediation.instance.admonConfig.deviceAvailableMemory
            AdmonMediation.instance.admonConfig.trackCounter("ad_tracking_max", "multiple_banners", "ad_unit_init", capTrackStringO, "complete", capTrackStringG, "")
        }
    }

    /**
     * Set price ceil details for adView
     *
     * @param adUnit banner ad unit details
     * @param cpmCeil price ceiling
     * @param cpmFloor price floor
     */
    private fun setDynamicBidForAdView(adUnit: AdUnitBanner, cpmCeil: String, cpmFloor: String) {
        // The unit keeps the new ceiling and floor only when the model reports that it applied
        // them; sequential loading is passed as true only for value 1.
        if (doubleBannersModelObj.setDynamicBids(adUnit, cpmCeil, cpmFloor, sequentialLoading == 1)) {
            adUnit.cpmCeil = cpmCeil
            adUnit.cpmFloor = cpmFloor
            doubleBannersModelObj.updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * Shows banner of specified banner adUnit id
     *
     * @param adUnitId banner ad unit id
     * @param position banner position ("left" or "right")
     * @return true if ad unit is present and ready to show
     */
    internal fun showPlacement(adUnitId: String, position: String): Boolean {
        Logger.d("mediation log: max: double banners: showPlacement: adUnitId - $adUnitId")
        // Returns false without showing when the feature is off, the id is unknown, a load is
        // running, or the unit is not loaded. In the last case a load is started, so a later
        // onAdLoaded can place the unit.
        if (!featureEnabled) return false
        Logger.d("mediation log: max: double banners: Coming here to show banner ad for $adUnitId")
        val adUnit = doubleBannersModelObj.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) {
            Logger.d("mediation log: max: double banners: adUnit not present for banner in show $adUnitId")
            return false
        }
        if (adUnit.loadInProgress) {
            Logger.d("mediation log: max: double banners: Load already in progress $adUnitId")
            return false
        }
        if (!adUnit.loaded) {
            Logger.d("mediation log: max: double banners: adUnit not loaded $adUnitId")
            checkAndLoad(adUnitId, false)
            return false
        }
        // The position is claimed by name before the model's show call, so the best-unit search
        // excludes this unit from then on.
        placementNameInView[position] = adUnit.name
        doubleBannersModelObj.bannerShow(adUnit, isMultipleBannersEnabled, position)
        return true
    }

    /**
     * Starts loading the banner ad unit
     *
     * @param adUnitId banner ad unit id
     * @param forceSetCeil true if we want to force set cpm ceiling
     * @return result of the load call
     */
    fun checkAndLoad(adUnitId: String?, forceSetCeil: Boolean): Boolean {
        Logger.d("mediation log: max: double banners: checkAndLoad: adUnitId - $adUnitId forceSetCeil - $forceSetCeil")
        // Invalid or null ids fall back to banner_0. A unit that is already loading or already
        // loaded is not requested again, and both cases return false.
        if (!featureEnabled) return false
        Logger.d("mediation log: max: double banners: Calling to load banner $adUnitId")
        val adUnit = if (!MediationUtil.isStringValid(adUnitId)) doubleBannersModelObj.getAdUnitForName(getFirstBannerName()) else doubleBannersModelObj.getAdUnitForAdUnitId(adUnitId!!)
        if (adUnit == null) {
            Logger.d("mediation log: max: double banners: adUnit not present for multiple banner in load $adUnitId")
            return false
        }
        if (adUnit.loadInProgress) {
            Logger.d("mediation log: max: double banners: Load is already scheduled $adUnitId")
            return false
        }
        if (adUnit.loaded) {
            Logger.d("mediation log: max: double banners: Banner load already in progress")
            return false
        }
        // The unit is marked as loading and saved to the model before the request, so the guards
        // above turn away repeated calls until its state changes.
        adUnit.updateDataBeforeRequest("")
        adUnit.setAdRequestTime()
        adUnit.loadInProgress = true
        doubleBannersModelObj.updateNameToAdUnitMap(adUnit.name, adUnit)
        Logger.d("mediation log: max: double banners: Load call for $adUnitId")
        // In multiple-banner mode, once loaded units reach bannerThreshold, only the floor is
        // sent, unless forceSetCeil is true; below the threshold, or when forced, only the ceiling
        // is sent. Example: threshold 2 with 2 loaded sends the floor, and with 1 loaded sends the
        // ceiling. Normal banners get the ceiling with floor "-1". Empty values send nothing.
        if (isPriceCeilBannerEnabled) {
            val ceilToSet = cpmCeilToSet
            val floorToSet = cpmFloorToSet
            val loadedAdUnits = doubleBannersModelObj.getNumberOfAdUnitsLoaded()
            val threshold = bannerThreshold
            if (isMultipleBannersEnabled) {
                Logger.d("mediation log: max: double banners: Call to set price data for multiple banners: $loadedAdUnits $threshold $forceSetCeil $ceilToSet $floorToSet")
                if (loadedAdUnits >= threshold && !forceSetCeil) {
                    if (MediationUtil.isStringValid(floorToSet)) setDynamicBidForAdView(adUnit, "", floorToSet)
                } else {
                    if (MediationUtil.isStringValid(ceilToSet)) setDynamicBidForAdView(adUnit, ceilToSet, "")
                }
            } else {
                Logger.d("mediation log: max: double banners: Call to set price data for normal banners: $ceilToSet")
                if (MediationUtil.isStringValid(ceilToSet)) setDynamicBidForAdView(adUnit, ceilToSet, "-1")
            }
        }
        AdmonMediation.instance.admonConfig.setUidTokenToNetworks()
        Logger.d("mediation log: max: double banners: Request banner placement")
        val loadCalled = doubleBannersModelObj.load(adUnit)
        // If either position is not meant to show, both positions go through checkAndHide, which
        // also sets both show flags to false.
        if (shouldShow["left"] == false || shouldShow["right"] == false) {
            checkAndHide("left")
            checkAndHide("right")
        }
        return loadCalled
    }

    fun getIsFeatureEnabled(): Boolean {
        return featureEnabled
    }

    fun getNewCPMCeilAfterBannerImpressionReceived(): String {
        return cpmCeilPostImpression
    }

    /**
     * Fetches the refresh interval
     *
     * @param networkName network name for which refresh interval is being calculated
     * @return refresh interval
     */
    fun getRefreshInterval(networkName: String): Int {
        // A positive override from the config replaces every other rule and gets no additional
        // interval. Otherwise the lowercased, sanitised network name is matched against the
        // abbreviation keys by substring in either direction. The first match's abbreviation
        // selects a pair, and index 0 plus the model's additional refresh interval is returned.
        // Example: pair 30 and 60 with additional 5 gives 35; with no match, the result is
        // bannerRefreshInterval plus 5.
        if (AdmonMediation.instance.admonConfig.limitedAdTypesInitBannerRefreshInterval != -1 &&
            AdmonMediation.instance.admonConfig.limitedAdTypesInitBannerRefreshInterval > 0) {
            return AdmonMediation.instance.admonConfig.limitedAdTypesInitBannerRefreshInterval
        }
        if (MediationUtil.isStringValid(networkName)) {
            val sdkNameSanitised = MediationUtil.sanitizeData(networkName.lowercase())
            val sdkName = AdsSdkConstants.NETWORK_NAMES_ABBREVIATIONS.keys.find { it.contains(sdkNameSanitised) || sdkNameSanitised.contains(it) }?.let { AdsSdkConstants.NETWORK_NAMES_ABBREVIATIONS[it] } ?: ""
            if (MediationUtil.isStringValid(sdkName) && networkReloadAndRefreshData.containsKey(sdkName)) {
                val intervals = networkReloadAndRefreshData[sdkName]
                if (intervals != null) return intervals[0] + doubleBannersModelObj.additionalRefreshInterval
            }
        }
        return bannerRefreshInterval + doubleBannersModelObj.additionalRefreshInterval
    }

    /**
     * Fetches the reload interval
     *
     * @param networkName network name for which reload interval is being calculated
     * @return reload interval
     */
    fun getReloadInterval(networkName: String): Int {
        // Uses the same matching as getRefreshInterval, but takes index 1 and the additional
        // reload interval. The positive override is the same config value used for refresh.
        // Example: pair 30 and 60 with additional 5 gives 65.
        if (AdmonMediation.instance.admonConfig.limitedAdTypesInitBannerRefreshInterval != -1 &&
            AdmonMediation.instance.admonConfig.limitedAdTypesInitBannerRefreshInterval > 0) {
            return AdmonMediation.instance.admonConfig.limitedAdTypesInitBannerRefreshInterval
        }
        if (MediationUtil.isStringValid(networkName)) {
            val sdkNameSanitised = MediationUtil.sanitizeData(networkName.lowercase())
            val sdkName = AdsSdkConstants.NETWORK_NAMES_ABBREVIATIONS.keys.find { it.contains(sdkNameSanitised) || sdkNameSanitised.contains(it) }?.let { AdsSdkConstants.NETWORK_NAMES_ABBREVIATIONS[it] } ?: ""
            if (MediationUtil.isStringValid(sdkName) && networkReloadAndRefreshData.containsKey(sdkName)) {
                val intervals = networkReloadAndRefreshData[sdkName]
                if (intervals != null) return intervals[1] + doubleBannersModelObj.additionalReloadInterval
            }
        }
        return bannerReloadInterval + doubleBannersModelObj.additionalReloadInterval
    }

    fun getSendingTrackingFlag(): Boolean {
        return sendTrackingFlag == 1
    }

    /**
     * Hides the double banners
     */
    fun hide(): Boolean {
        // The && short-circuits: when hiding the left position returns false, the right position
        // is not processed and stays as it is.
        Logger.d("mediation log: max: double banners: hide from game")
        return (checkAndHide("left") && checkAndHide("right"))
    }

    /**
     * Creates ad views for double banners
     */
    fun init() {
        // Views for banner_0 and banner_1 are created here only when updateAdUnit has not already
        // done it.
        if (updateAdUnitsCalled) return
        getFirst2BannerAdUnits().forEach { adUnit ->
            createBannerAdView(adUnit)
        }
    }

    /**
     * Initializes the Double Banners feature
     */
    fun initialize() {
        // This local featureEnabled shadows the field, which is set only by
        // checkFeatureEligibility. A missing or false flag stops here with the feature off.
        val featureEnabled = AdmonMediation.instance.admonConfig.featureFlags["dbft"] as Boolean?
        if (featureEnabled == null || !featureEnabled) {
            Logger.d("mediation log: max: doubleBanners: Feature not enabled in game")
            return
        }
        val runtimeSet1 = AdmonMediation.instance.admonConfig.getRuntime("admon_2_banner_on_tablets_set1")
        val runtimeSet2 = AdmonMediation.instance.admonConfig.getRuntime("admon_2_banner_on_tablets_set2")
        // Runtimes load only when both sets are valid, joined with "##". A parse failure stops
        // before the eligibility check; a missing set skips loading and checks eligibility with
        // the model as it is.
        if (MediationUtil.isStringValid(runtimeSet1) && MediationUtil.isStringValid(runtimeSet2)) {
            val runtime = "$runtimeSet1##$runtimeSet2"
            if (!doubleBannersModelObj.loadRuntimes(runtime)) {
                Logger.w("mediation log: max: doubleBanners: Runtimes not parsed correctly")
                return
            }
        }
        checkFeatureEligibility()
    }

    fun newCPMCeilAfterBannerImpressionReceived(value: String) {
        cpmCeilPostImpression = value
    }

    /**
     * Schedules a load retry for an ad unit whose load call failed
     *
     * @param adUnitName adUnit name of failed ad unit
     */
    fun onAdLoadFailed(adUnitName: String) {
        if (!getIsFeatureEnabled()) return
        Logger.d("mediation log: max: double banners: Banner load failed $adUnitName")
        val adUnit = doubleBannersModelObj.getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.w("mediation log: max: double banners: adUnit not present for banner in onAdLoadFailed $adUnitName")
            return
        }
        // The retry delay grows with the unit's retryAttempt and is capped at 2 to the power 6
        // seconds: attempts 0, 3 and 6 or more give 1000, 8000 and 64000. The retry forces the
        // ceiling in checkAndLoad.
        val delayMillis = 2.0.pow(min(6.0, adUnit.retryAttempt.toDouble())).toLong() * 1000
        ExecutorUtil.scheduleTask({
            checkAndLoad(adUnit.adUnitId, true)
        }, delayMillis, { e ->
            Logger.e("mediation log: max: double banners: exception while scheduling load call after load fail", e)
        })
    }

    /**
     * Shows the loaded ad unit if banners should be shown
     *
     * @param adUnitName adUnit name of loaded ad unit
     */
    @Throws(InterruptedException::class)
    fun onAdLoaded(adUnitName: String) {
        if (!getIsFeatureEnabled()) return
        Logger.d("mediation log: max: double banners: adsSdk: onAdLoaded: $adUnitName")
        val adUnit = doubleBannersModelObj.getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.w("mediation log: max: double banners: adUnit not present for banner in onAdLoaded $adUnitName")
            return
        }
        Logger.d("mediation log: max: double banners: adsSdk: onAdLoaded: $shouldShow and $placementNameInView")
        // Nothing is placed while either position is meant to be hidden.
        if (shouldShow["left"] == false || shouldShow["right"] == false) return
        // runBlocking holds the calling thread until placement finishes, since
        // checkAndShowPlacement suspends on its mutex.
        runBlocking(Dispatchers.Default) {
            // If left holds a different unit, this unit goes right only when right already holds
            // it or is empty, and otherwise nowhere; if left is empty or holds this unit, it goes
            // left. Example: left banner_0 and right empty, with banner_1 loaded, puts banner_1 on
            // the right.
            if (adUnit.name != placementNameInView["left"] && MediationUtil.isStringValid(placementNameInView["left"])) {
                if (adUnit.name == placementNameInView["right"] || !MediationUtil.isStringValid(placementNameInView["right"])) {
                    if (isMultipleBannersEnabled) {
                        checkAndShowPlacement(adUnit, "right")
                    } else {
                        // Without multiple banners, this exact unit is shown directly, skipping
                        // the mutex, the best-cpm choice and the schedulers.
                        showPlacement(adUnit.adUnitId, "right")
                    }
                }
            } else {
                if (isMultipleBannersEnabled) {
                    checkAndShowPlacement(adUnit, "left")
                } else {
                    showPlacement(adUnit.adUnitId, "left")
                }
            }
        }
    }

    /**
     * Resets for banner ads on app pause
     */
    fun onAppPause() {
        // Pausing records whether either position was showing, then clears both show flags and
        // makes no hide call; pending refresh tasks then find their position flag false and do not show.
        if (!getIsFeatureEnabled()) return
        shownBeforePause = shouldShow["left"] == true || shouldShow["right"] == true
        shouldShow["left"] = false
        shouldShow["right"] = false
    }

    /**
     * Starts showing banner on app resume
     */
    fun onAppResume() {
        // show() runs only when a position was showing at pause or a position flag is true at
        // resume time.
        if (!getIsFeatureEnabled()) return
        val wasShown = shownBeforePause
        shownBeforePause = false
        if (wasShown || shouldShow["left"] == true || shouldShow["right"] == true) show()
    }

    fun resetMultipleBannersEligibility() {
        isMultipleBannersEnabled = false
    }

    fun setDoubleBannerNative(obj: DoubleBannersInterface) {
        doubleBannersModelObj.setDoubleBannerNative(obj)
    }

    /**
     * Caches the multiple banners configuration
     */
    fun setMultipleBannersCachingData(minMemoryAvailable: Int, maxBannerUnits: Int, bannerRefreshInterval: Int, bannerReloadInterval: Int, bannerThreshold: Int, sendTrackingFlag: Int, sequentialLoading: Int, networkLevelRefreshReload: String) {
        // Stores the configuration and enables multiple banners. The session allowance becomes
        // maxBannerUnits minus 2, so 5 allows 3 extra units and 2 allows none.
        this.minMemoryAvailable = minMemoryAvailable
        this.maxBannerUnits = maxBannerUnits
        this.bannerRefreshInterval = bannerRefreshInterval
        this.bannerReloadInterval = bannerReloadInterval
        this.bannerThreshold = bannerThreshold
        this.sendTrackingFlag = sendTrackingFlag
        this.sequentialLoading = sequentialLoading
        // Network data is a "^"-separated list of name@refresh@reload entries; "-1" or an invalid
        // string keeps the current data. Example: "x@30@60^y@20@40" maps x to 30 and 60, and y to
        // 20 and 40. An empty entry, as from a trailing "^", or one with fewer than three parts
        // leaves the run block and keeps the old map. A repeated name keeps its first pair, and a
        // non-numeric interval makes toInt throw NumberFormatException.
        if (MediationUtil.isStringValid(networkLevelRefreshReload) && networkLevelRefreshReload != "-1") {
            val scheduleData = mutableMapOf<String, List<Int>>()
            val networkHolder = networkLevelRefreshReload.split("^")
            // a malformed entry discards the whole network level data
            run parse@{
                networkHolder.forEach { holder ->
                    if (holder.isEmpty()) return@parse
                    val networkHolderArray = holder.split("@")
                    if (networkHolderArray.size < 3) return@parse
                    if (!scheduleData.containsKey(networkHolderArray[0])) scheduleData[networkHolderArray[0]] = listOf(networkHolderArray[1].toInt(), networkHolderArray[2].toInt())
                }
                if (scheduleData.isNotEmpty()) {
                    this.networkReloadAndRefreshData = scheduleData
                    Logger.d("mediation log max: double banner: custom refresh & reload data $networkReloadAndRefreshData")
                }
            }
        }
        totalAdUnitsAllowedInSession = this.maxBannerUnits - 2
        isMultipleBannersEnabled = true
    }

    /**
     * Sets the cpm ceiling data
     */
    fun setPriceCeilingFloorCPM(cpmCeilToSet: String, cpmFloorToSet: String) {
        // The strings are stored as given and sent later by checkAndLoad. Once this is called,
        // nothing in this class turns price data off again.
        this.cpmCeilToSet = cpmCeilToSet
        this.cpmFloorToSet = cpmFloorToSet
        isPriceCeilBannerEnabled = true
    }

    fun shouldDisableAutoRefresh(): Boolean {
        return isMultipleBannersEnabled
    }

    /**
     * Shows banners at both positions
     *
     * @return true if banner placement was successful
     */
    fun show(): Boolean = runBlocking(Dispatchers.Default) {
        // Both positions are tried with no specific unit, left first. In single mode, any failure
        // triggers load requests for banner_0 and banner_1, which checkAndLoad skips for units
        // already loading or loaded. The result is true when at least one position shows.
        Logger.d("mediation log: max: double banners: show: placement from game")
        val shownLeftBanner = checkAndShowPlacement(null, "left")
        val shownRightBanner = checkAndShowPlacement(null, "right")

        if ((!shownLeftBanner || !shownRightBanner) && !isMultipleBannersEnabled) {
            val adUnitLeft = doubleBannersModelObj.getAdUnitForName("banner_0")
            val adUnitRight = doubleBannersModelObj.getAdUnitForName("banner_1")
            if (adUnitLeft != null) checkAndLoad(adUnitLeft.adUnitId, false)
            if (adUnitRight != null) checkAndLoad(adUnitRight.adUnitId, false)
        }
        shownLeftBanner || shownRightBanner
    }

    /**
     * Assigns the configured ad unit ids to the banner ad units
     *
     * @param adUnitsObj map of adUnits received in config
     */
    fun updateAdUnit(adUnitsObj: Map<String, String>) {
        // The BANNER_TABLET value must be a JSON object mapping banner name to ad unit id. A
        // missing, "null" or empty value changes nothing, and malformed JSON makes
        // decodeFromString throw.
        if (adUnitsObj["BANNER_TABLET"] == null || adUnitsObj["BANNER_TABLET"] == "null" || adUnitsObj["BANNER_TABLET"] == "") return

        val bannerTab: Map<String, String> = Json.decodeFromString(adUnitsObj["BANNER_TABLET"]!!)
        Logger.d("mediation log: max: double banners: updateAdUnit $bannerTab")
        // With fewer than two entries both positions cannot be filled, so the config is ignored
        // and updateAdUnitsCalled stays false.
        if (bannerTab.size < 2) {
            Logger.w("mediation log: max: double banners: less than 2 adUnits in config")
            return
        }

        updateAdUnitsCalled = true
        var index = 0
        // Walks banner_0, banner_1 and so on until a name is missing from the config or
        // maxBannerUnits is reached; the do-while always checks banner_0. Example: entries
        // banner_0, banner_1 and banner_3 with maxBannerUnits 4 stop at banner_2, so banner_3 is
        // not used.
        do {
            val bannerName = "BANNER".lowercase() + "_" + index
            val adUnit = doubleBannersModelObj.getAdUnitForName(bannerName)
            if (!bannerTab.containsKey(bannerName)) break
            val bannerAdUnitId = bannerTab[bannerName].orEmpty()
            if (MediationUtil.isStringValid(bannerAdUnitId)) {
                // Known units take the new id, are registered again in both maps and get a view.
                if (adUnit != null) {
                    adUnit.adUnitId = bannerAdUnitId
                    doubleBannersModelObj.updateNameToAdUnitMap(bannerName, adUnit)
                    doubleBannersModelObj.updateAdUnitIdToNameMap(bannerAdUnitId, bannerName)
                    initialiseAdUnit(adUnit.name, adUnit.adUnitId, true)
                } else {
                    // A new unit gets a view only if it is banner_0 or banner_1, and is set up at
                    // all only after the model's selective init check accepts its id. Other
                    // accepted units wait for the extra-unit initialiser.
                    val createView = bannerName == "BANNER".lowercase() + "_0" || bannerName == "BANNER".lowercase() + "_1"
                    if (doubleBannersModelObj.checkAndVerifyAdUnitBasedOnSelectiveInit(bannerAdUnitId)) initialiseAdUnit(bannerName, bannerAdUnitId, createView)
                }
            }
            index++
        } while (index < maxBannerUnits)
        Logger.d("mediation log: max: double banners: init logic: scheduleBannerAdUnitInitializer")
        // The extra-unit initialiser starts after a delay of 30000 and does nothing unless
        // multiple banners are enabled by then.
        ExecutorUtil.scheduleTask({
            scheduleBannerAdUnitInitializer()
        }, 30000, { e ->
            Logger.e("mediation log: max: double banners: exception while scheduling banner init", e)
        })
    }
}
