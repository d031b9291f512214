/*
 * Keeps rewarded ad units in two lookups, name to unit and ad unit id to name, creates units after
 * a chain of eligibility checks, and starts each unit's first load. Loading is deferred when the
 * unit's mediation source is not initialized yet. initAdUnit holds initializationLock, asks the
 * decision maker to init the source and waits up to timeToInitialize seconds in a job that
 * onSdkInitialized can cancel early. When the wait ends, the unit is either loaded directly or
 * queued in pendingLoadAdUnits, which checkAndLoadPendingAdUnits drains once per source. Every
 * load goes through calculateFloorAndLoad, which may derive a CPM floor from historic revenue
 * before the decision maker sends the request.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.multiMediation.AbInfra.AbInfra
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.placementController.rewardedController.RewardedController
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RewardedModel(private val decisionMaker: MultiMediationDecisionMaker) {

    /**
     * Filled only by updateNameToAdUnitMap; the key may be null because adUnitId is nullable.
     */
    private val _adUnitIdToNameMap: HashMap<String?, String?> = hashMapOf()

    /**
     * Values are always AdUnitRv instances, stored under the base type and cast back on every
     * read.
     */
    private val _nameToAdUnitMap: HashMap<String, AdUnit?> = hashMapOf()

    /**
     * Held for the whole of initAdUnit, including its wait for mediation init, and by the
     * pending-queue drain. This means units of this model are created and drained strictly one at
     * a time.
     */
    val initializationLock = Mutex()

    /**
     * Names whose first load waits for their source's init report; every read and write
     * synchronizes on this list itself.
     */
    val pendingLoadAdUnits = mutableListOf<String>()


    /**
     * The single outstanding init wait; a newer initAdUnit call or onSdkInitialized for the
     * awaited source cancels it.
     */
    @Volatile
    private var initWaitJob: Job? = null

    /**
     * Source id the current wait job is waiting for, or -1 when nothing is awaited.
     */
    @Volatile
    private var waitingForMediationInit: Int = -1

    /**
     * Two-step lookup, id to name then name to unit; any exception, such as a failed cast, is
     * logged and yields null.
     */
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitRv? {
        try {
            val name = getNameForAdUnitId(adUnitId)
            if (name != null) {
                return getAdUnitForName(name)
            }
        } catch(e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return null
    }

    /**
     * Returns null both for an unknown id and for an id that maps to a null name.
     */
    fun getNameForAdUnitId(adUnitId: String?): String? {
        return if (!_adUnitIdToNameMap.containsKey(adUnitId)) {
            null
        } else _adUnitIdToNameMap[adUnitId]
    }

    fun getAdUnitForName(name: String?): AdUnitRv? {
        return if (name != null && _nameToAdUnitMap.containsKey(name)) {
            _nameToAdUnitMap[name] as AdUnitRv?
        } else null
    }

    /**
     * Builds a fresh copy that drops null entries, so callers can change the result without
     * touching the model's own map.
     */
    fun getNameToAdUnitMap(): HashMap<String, AdUnitRv> {
        val map = HashMap<String, AdUnitRv>()
        val it = _nameToAdUnitMap.keys.iterator()
        while (it.hasNext()) {
            val key = it.next()
            (_nameToAdUnitMap[key] as AdUnitRv?)?.let {
                    map[key] = it
            }
        }
        return map
    }

    /**
     * Counts units whose loaded flag is set; setFloorForAdUnit uses this count to pick the reload
     * bucket and floor multipliers.
     */
    fun getNumberOfLoadedAdUnits(): Int {

        var count = 0
        val iterator = _nameToAdUnitMap.keys.iterator()

        while (iterator.hasNext()) {
            val name = iterator.next()
            _nameToAdUnitMap.get(name)?.let { adUnitRv ->
                if (adUnitRv.loaded) {
                    count++
                }
            }
        }
        return count
    }


    //This method is for initialising obj for reward type adunit
    fun initPostBidAdUnits() {
        // Runs only when post-bid rewarded is enabled for the user; the unit gets fixed values
        // with mediation source 3, which initAdUnit and calculateFloorAndLoad both skip.
        try {
            if (AdmonMediation.instance.posBidAds.isRvEnabledForUser) {
                val name = PostBidConstants.PB_REWARDED_AD_UNIT_NAME
                val adUnit = AdUnitRv(
                    7,
                    name,
                    3,
                    "pb_rv_adUnit",
                    "w2e",
                    "postBid_rv",
                    3,
                    3
                )
                // Calling this again replaces the map entry with a new unit under the same name.
                updateNameToAdUnitMap(name, adUnit)
                AdmonMediation.instance
                    .featureController.unifiedTracking
                    .multiMedAdUnitInit(adUnit)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Both maps are overwritten by key; an old id mapping for a renamed unit is not removed.
     */
    fun updateNameToAdUnitMap(adUnitName: String, adUnit: AdUnitRv) {
        _nameToAdUnitMap[adUnitName] = adUnit
        _adUnitIdToNameMap[adUnit.adUnitId] = adUnitName
    }

    /**
     * Cancelling the wait job makes initAdUnit's finally block run at once, and that block then
     * sees the source as reported and loads the unit itself.
     */
    fun onSdkInitialized(mediationSourceId: Int) {
        // Notify any waiting initialization flow
        if (mediationSourceId == waitingForMediationInit) {
            initWaitJob?.cancel()
            initWaitJob = null
            waitingForMediationInit = -1
        }
        checkAndLoadPendingAdUnits(mediationSourceId)
    }


    /**
     * Sources whose init has already been reported; each id is drained only once, and repeat
     * reports return early.
     */
    private val mediationInitReceived = mutableListOf<Int>()

    // Handle pending ad units after mediation init
    private fun checkAndLoadPendingAdUnits(mediationSourceId: Int) {
        try{
            // Recording the source and checking the queue under the same lock as initAdUnit's
            // queueing step means a unit is either queued before this record and then drained, or
            // sees the record and loads by itself.
            synchronized(pendingLoadAdUnits) {
                if (mediationInitReceived.contains(mediationSourceId)) {
                    return
                }
                mediationInitReceived.add(mediationSourceId)
                if (pendingLoadAdUnits.isEmpty()) {
                    return
                }
            }
            // The drain runs in a coroutine and waits for initializationLock, so it starts only
            // after any running initAdUnit has finished.
            CoroutineManager.launchDefault {
                initializationLock.withLock {
                try {
                    // Iterates over a snapshot so removals do not disturb the loop; units of other
                    // sources stay queued for their own reports.
                    val iterator = synchronized(pendingLoadAdUnits) { pendingLoadAdUnits.toMutableList() }.iterator()
                    while (iterator.hasNext()) {
                        val pendingAdUnit = iterator.next()
                        decisionMaker.getAdUnitForAdUnitName(pendingAdUnit)?.let {
                            if (it.mediationSource == mediationSourceId) {
                                synchronized(pendingLoadAdUnits) { pendingLoadAdUnits.remove(pendingAdUnit) }
                                calculateFloorAndLoad(pendingAdUnit, "initial_request")
                            }
                        }
                    }
                } catch(e : Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
                }
            }
        } catch (e : Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Only logs; no state is set up here.
     */
    fun initialize() {
        System.out.println("mediation log: adsSdk: multiMediation: rewardedModel: model initialize")
    }

    // Returns true if the ad unit was initialized, false otherwise
    suspend fun initAdUnit(
        adUnitName: String,
        timeToInitialize: Int
    ): Boolean {
        // Returns false without side effects for a known name, an ad type other than 3, disabled
        // caching on a non-default unit, an ineligible unit, a source-3 unit or an empty id.
        initializationLock.withLock {
            if (_nameToAdUnitMap.containsKey(adUnitName)) {
                return false
            }
            if (MediationUtil.getAdTypeForAdUnitName(adUnitName) != 3) {
                return false
            }

            // With rewarded caching disabled, only the default unit name for ad type 3 may be
            // created.
            if (!decisionMaker.rewardedController.isRewardedCachingEnabled() &&
                    adUnitName != MultiMediationEligibility.getInstance().getDefaultAdUnitName(3)) {
                System.out.println("mediation log: adsSdk: multiMediation: rewardedModel: caching disabled, adUnit: $adUnitName, Not Initializing..")
                return false
            }

            if (MediationUtil.getAdTypeForAdUnitName(adUnitName) != 3) {
                return false
            }
            if (!MultiMediationEligibility.getInstance().isAdUnitMediationEligible(adUnitName)) {
                System.out.println("mediation log: adsSdk: multiMediation: rewardedModel: Mediation not eligible for adUnit: $adUnitName, Not Initializing..")
                return false
            }
            //get the admon adUnitId for this abTest
            val adTestID = AbInfra.instance.getDefaultAdUnitIdForAdUnit(adUnitName)
            // The source decides whether the load happens now or after a wait.
            val adUnitMediationSourceId = MediationUtil.getMediationSourceForAdUnitName(adUnitName)
            // post bid ad units are initialized separately
            if(adUnitMediationSourceId == 3){
                System.out.println("mediation log: adsSdk: multiMediation: rewardedModel: current adUnit is:$adUnitName, not initializing postBid adUnit here.")
                return false
            }

            //return if the adTest not valid
            if (adTestID.isEmpty()) {
                System.out.println("mediation log: adsSdk: multiMediation: rewardedModel: invalid AdUnitId, not initializing")
                return false
            }
            // The unit is registered and tracked before any load is attempted, so a later call
            // with the same name returns false at once.
            val adUnit = AdUnitRv(
                3,
                adUnitName,
                3,
                adTestID,
                "w2e",
                "",
                3,
                adUnitMediationSourceId
            )

            updateNameToAdUnitMap(adUnitName, adUnit)
            AdmonMediation.instance.featureController.unifiedTracking
                .multiMedAdUnitInit(adUnit)

            // If the source is already initialized, the first load is sent right away while the
            // lock is still held.
            if (decisionMaker.getInitStatusOfSource(adUnitMediationSourceId)) {
                calculateFloorAndLoad(adUnit.name, "initial_request")
            } else {
                System.out.println("mediation log: adsSdk: multiMediation: rewardedModel: checking initStatus: initializing mediation: $adUnitMediationSourceId")
                // The wait below is set up only after init has been requested, so a callback for
                // this source may already arrive during the wait.
                decisionMaker.initMediation(adUnitMediationSourceId)
                // Set up wait for init
                waitingForMediationInit = adUnitMediationSourceId
                // Cancel any previous wait job. Started atomically, so a callback that cancels it
                // before it runs still reaches the finally block.
                initWaitJob?.cancel()
                // The job ends on timeout or on cancellation. join keeps initAdUnit, and its lock,
                // busy until the finally block has loaded or queued the unit.
                val waitJob = CoroutineManager.launchDefault(CoroutineStart.ATOMIC) {
                    try {
                        // timeToInitialize is in seconds, so 5 waits 5000 ms; zero or a negative
                        // value makes delay return immediately.
                        delay(timeToInitialize * 1000L)
                        System.out.println("mediation log: adsSdk: multiMediation: rewardedModel: wait timeout reached")
                    } catch (e: CancellationException) {
                        System.out.println("mediation log: adsSdk: multiMediation: rewardedModel: wait cancelled - SDK initialized early")
                    } finally {
                        // NonCancellable lets the suspending load call finish even though the job
                        // itself was cancelled.
                        withContext(NonCancellable) {
                            try {
                                // A source already reported loads now; queued after its report, the
                                // unit would never load.
                                val queued = !decisionMaker.getInitStatusOfSource(adUnitMediationSourceId) && synchronized(pendingLoadAdUnits) {
                                    if (!mediationInitReceived.contains(adUnitMediationSourceId)) {
                                        pendingLoadAdUnits.add(adUnitName)
                                    } else false
                                }
                                if (!queued) {
                                    calculateFloorAndLoad(adUnit.name, "initial_request")
                                }
                            } catch (e: Exception) {
                                AdmonMediation.instance.admonConfig.logException(e)
                            }
                        }
                    }
                }
                initWaitJob = waitJob
                waitJob.join()
            }

            // True means the unit was created, even when its load is still queued.
            return true
        }
    }

    /**
     * Selects loaded units with mediation source 5 and cpm exactly 0.0, looked up through the
     * decision maker rather than this model's map.
     */
    fun getAdmobDefaultLoadedAdUnits(): MutableList<String> {
        try {
            val loadedAdUnits = mutableListOf<String>()

            for (key in _nameToAdUnitMap.keys) {
                decisionMaker.getAdUnitForAdUnitName(key)?.let { adUnit ->
                    if (adUnit.mediationSource == 5 && adUnit.loaded && adUnit.cpm == 0.0) {
                        loadedAdUnits.add(key)
                    }
                }
            }
            try {
                // Sort loadedAdUnits by the numeric suffix of their names
                loadedAdUnits.sortBy { adUnitName ->
                    // Extract the numeric part after the two-character prefix
                    adUnitName.substring(2).toIntOrNull() ?: 0
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }

            return loadedAdUnits
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return mutableListOf<String>()
        }
    }

    /**
     * Uses the decision maker singleton instead of the constructor's decisionMaker. Drops unknown
     * or unloaded units and orders the rest by ascending cpm, with a missing cpm counted as 0.0.
     */
    fun getIncreasingCpmRewardedAdUnits(): List<String> {
        val list = _nameToAdUnitMap.keys.toMutableList()
        list.removeAll {adUnit ->
            val adUnitRv = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnit)
            if(adUnitRv != null && adUnitRv.loaded){
                return@removeAll false
            } else {
                return@removeAll true
            }
        }
        list.sortBy { adUnit ->
            MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnit)?.cpm?:0.0
        }
        return list
    }

    /**
     * Returns silently for names the decision maker does not know and for source-3 units. Floors
     * are recalculated only with caching enabled; otherwise the unit's current floor fields go out
     * unchanged.
     */
    suspend fun calculateFloorAndLoad(
        adUnitName: String,
        loadReason: String
    ) {
        System.out.println("mediation log: adsSdk: multiMediation: rewardedModel: calculating floor")
        val _adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        // Throws ClassCastException if the decision maker holds a unit of another type under this
        // name.
        val adUnit = _adUnit as AdUnitRv
        if(adUnit.mediationSource == 3){
            return
        }

        val rewardedController = decisionMaker.rewardedController

        if(rewardedController.isRewardedCachingEnabled()) {
            // get dynamic floor and set in model
            setFloorForAdUnit(adUnit, rewardedController)
        }
        System.out.println("mediation log: adsSdk: multiMediation: rewardedModel: finalValuesAssigned to adUnit floorType:" +adUnit.floorType +", floorMultiplier:" +adUnit.cpmFloorMultiplier +
                " floorValue:" +
                adUnit.cpmFloor)
        decisionMaker.sendRequestForAdUnit(adUnit.name, loadReason)
    }

    /**
     * The controller returns a pair of reload cap and bucket index, each -1 when unavailable. With
     * no bucket index or no historic average, the unit gets no floor.
     */
    private suspend fun setFloorForAdUnit(adUnit: AdUnitRv, rewardedController: RewardedController  ) {
        val loadedCount = getNumberOfLoadedAdUnits()
        val bucketReloadCapValueIndex = rewardedController.getBucketReloadCapValueIndex(loadedCount)

        val avgCpm = getAvgHistoricCpm()

        if(bucketReloadCapValueIndex.second != -1 && avgCpm != 0.0){
            System.out.println("mediation log: adsSdk: multiMediation: rewardedModel: loadedCount:${loadedCount} bucketReloadCap:"+
                    "${bucketReloadCapValueIndex.first}::"+
                        "${bucketReloadCapValueIndex.second}")
            if(bucketReloadCapValueIndex.second == -1){
                adUnit.setNoFloor(avgCpm)
                return
            }
            // The bucket index is stored on the unit before the retry check, so it is recorded
            // even when the floor is dropped.
            adUnit.loadBucketIndex = bucketReloadCapValueIndex.second
            // if bucket max reload crossed for currfloor, set nofloor
            if(bucketReloadCapValueIndex.first != -1 &&
                adUnit.reloadBucketRetryAttempt >
                bucketReloadCapValueIndex.first){
                    adUnit.setNoFloor(avgCpm)
                } else {
                calculateAndSetFloor(adUnit, rewardedController, loadedCount, avgCpm)
            }
        } else {
            System.out.println("mediation log: adsSdk: multiMediation: rewardedModel: historicImps not available/ bucket check error, not setting floors")
            adUnit.setNoFloor(avgCpm)
        }
    }

    /**
     * Forms two candidate floors, multiplier 1 times the historic average and multiplier 2 times
     * the max placement CPM, and keeps the smaller nonzero one. For example, with average 2.0 and
     * m1 0.8 the first is 1.6; with max 3.0 and m2 0.5 the second is 1.5. Since 1.6 > 1.5,
     * floor_multiplier_2 wins with 1.5.
     */
    private fun calculateAndSetFloor(adUnit: AdUnitRv, rewardedController: RewardedController,
                                         adUnitCount: Int ,avgHistoricCpm: Double){
        val currentFloorMulVal = rewardedController.getFloorMultipliers(adUnitCount)
        val serverValForCurrentBucket = rewardedController.getMaxRvPlacementCpm()

        val (floor_multiplier_1, floor_multiplier_2) = currentFloorMulVal

        val calculatedFloorMul_1 = floor_multiplier_1 * avgHistoricCpm
        val calculatedFloorMul_2 = floor_multiplier_2 * serverValForCurrentBucket

        // If both candidates are 0.0, the unit gets no floor; a single zero candidate is never
        // chosen over a nonzero one.
        if(calculatedFloorMul_1 == 0.0 && calculatedFloorMul_2 == 0.0){
            adUnit.setNoFloor(avgHistoricCpm)
            return
        }
        else if(calculatedFloorMul_1 == 0.0 ||
            (calculatedFloorMul_2 != 0.0 && calculatedFloorMul_1 > calculatedFloorMul_2)){
            setFloor(adUnit,
                "floor_multiplier_2",
                floor_multiplier_2, calculatedFloorMul_2,
                MediationUtil.toNonScientificString(avgHistoricCpm))
        } else {
            setFloor(adUnit,
                "floor_multiplier_1",
                floor_multiplier_1, calculatedFloorMul_1,
                MediationUtil.toNonScientificString(avgHistoricCpm))
        }
    }

    /**
     * Numbers are stored as non-scientific strings, so small floors are not written in exponent
     * notation.
     */
    private fun setFloor(adUnit: AdUnitRv, floorType: String, floorMultiplier: Double, floor: Double, avgHistoricCpm: String){
        adUnit.floorType = floorType
        adUnit.cpmFloorMultiplier = MediationUtil.toNonScientificString(floorMultiplier)
        adUnit.cpmFloor = MediationUtil.toNonScientificString(floor)
        adUnit.setUserAvgCpmAtRequest(avgHistoricCpm)
        return
    }

    /**
     * The returned pair is read as impression count first and revenue sum second; lookBackDays is
     * passed through unchanged, -1 by default.
     */
    suspend fun getAvgHistoricCpm(lookBackDays : Int = -1) : Double{
        val userAverageRevenueForThisAdType = AdmonMediation.instance.featureController
            .historicClient.getImpsRevenueSumForAdType(
                3, 25, -1,
                lookBackDays
            )
        // Fewer than five impressions gives 0.0, which makes setFloorForAdUnit skip floors
        // altogether.
        if(userAverageRevenueForThisAdType.first < 5){
            // too few historic impressions for a reliable average
            return 0.0
        } else {
            // Revenue per thousand impressions; for example, a revenue sum of 0.02 over 10
            // impressions gives 0.02 * 1000 / 10 = 2.0.
            val historicRevenue =
                userAverageRevenueForThisAdType.second*1000/userAverageRevenueForThisAdType.first
            return historicRevenue
        }

    }
}
