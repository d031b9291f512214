/*
 * Keeps the registry of interstitial ad units for multi-mediation and starts their first loads.
 * initAdUnit checks a name, builds an AdUnitIt, and records it in two concurrent maps. It then
 * either loads at once or waits for the unit's mediation source to report initialization. The wait
 * uses a cancellable timed job plus a pending-name list and a list of reported sources, both
 * guarded by the pendingLoadAdUnits monitor, and it works together with onSdkInitialized. Every
 * load goes through calculateFloorAndLoad, which can derive a CPM floor from historic average CPM
 * and controller multipliers before decisionMaker sends the request.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import java.util.concurrent.ConcurrentHashMap

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.multiMediation.AbInfra.AbInfra
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.placementController.interstitialController.InterstitialController
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.MediationUtil

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * State here is read and written from several coroutines, so the maps are concurrent and the
 * pending lists are touched only inside synchronized blocks.
 */
class InterstitialModel(private val decisionMaker: MultiMediationDecisionMaker) {


    private val _adUnitIdToNameMap = ConcurrentHashMap<String, String>()      // keys are adUnitIds, values are adUnitNames
    /**
     * Written only through updateNameToAdUnitMap, which always updates the id-to-name map
     * alongside it.
     */
    private val _nameToAdUnitMap = ConcurrentHashMap<String, AdUnitIt>()
    /**
     * Held by initAdUnit across the whole wait (waitJob.join), so initializations run one at a
     * time. That is why a single waitingForMediationInit and initWaitJob are enough.
     */
    val initializationLock = Mutex()

    // Tracks whether we're currently waiting for a specific SDK
    @Volatile
    private var waitingForMediationInit: Int = -1
    /**
     * Also serves as the monitor for mediationInitReceived, so queueing a name and recording a
     * source report cannot interleave.
     */
    internal val pendingLoadAdUnits = mutableListOf<String>()
    /**
     * Sources already reported through onSdkInitialized; entries are never removed here, so only
     * the first report for each source drains the pending list.
     */
    private val mediationInitReceived = mutableListOf<Int>()
    @Volatile
    private var initWaitJob: Job? = null

    /**
     * Returns true once the unit is registered and its load has either run or been queued; any
     * rejection returns false without registering anything.
     */
    suspend fun initAdUnit(
        adUnitName: String,
        timeToInitialize: Int
    ): Boolean {
        initializationLock.withLock {
            // Check if already initialized
            if (_nameToAdUnitMap.containsKey(adUnitName)) {
                // A second call for the same name is rejected, so it never reloads an existing
                // unit.
                return false
            }

            // Get basic info
            val adType = MediationUtil.getAdTypeForAdUnitName(adUnitName)
            // Only type 1 is handled, which is the type this model builds its AdUnitIt with.
            if (adType != 1) {
                return false  // Not our business!
            }

            val adMeditionSource = MediationUtil.getMediationSourceForAdUnitName(adUnitName)
            // Source 3 units are registered separately by initPostBidAdUnits.
            if (adMeditionSource == 3) {
                println("mediation log: adsSdk: multiMediation: interstitialModel: current adUnit is:${adUnitName}, not initializing postBid adUnits here.")
                return false
            }

            // Check if interstitial caching is enabled or this is the default adUnit
            if (!(decisionMaker.interstitialController.isInterstitialCachingEnabled ||
                            (adUnitName == MultiMediationEligibility.getInstance().getDefaultAdUnitName(1)))

            ) { // ad Caching for interstitials not enabled so no need to init ad units
                // The default adUnit for type 1 is still initialized when caching is off.
                return false
            }

            // Check for Mediation eligibility
            if (!MultiMediationEligibility.getInstance().isAdUnitMediationEligible(adUnitName)) {
                println("mediation log: adsSdk: multiMediation: interstitialModel: Mediation not eligible for adUnit: " + adUnitName + ", Not Initializing..")
                return false
            }

            // Get the default adUnitId
            val adUnitId = AbInfra.instance.getDefaultAdUnitIdForAdUnit(adUnitName)
            if (adUnitId.isEmpty()) {
                println("mediation log: adsSdk: multiMediation: interstitialModel: invalid adUnitId for adUnit: " + adUnitName + ", not initializing")
                return false
            }

            // An unknown source (-1) is only rejected after eligibility and the id lookup have
            // passed.
            if (adMeditionSource == -1) {
                println("mediation log: adsSdk: multiMediation: interstitialModel: invalid mediation source fetch for adUnit: " + adUnitName + ", not initializing")
                return false
            }

            val adUnitObj = AdUnitIt(2, adUnitName, 1, adUnitId, "interstitial", "", 1, adMeditionSource)
            // Registered before the source is known to be ready, so lookups by name or id already
            // work during the wait below.
            updateNameToAdUnitMap(adUnitName, adUnitObj)

            // track initialization event
            AdmonMediation.instance.featureController.unifiedTracking.multiMedAdUnitInit(adUnitObj)

            // initialize the Adunit
            val isInitialized = decisionMaker.getInitStatusOfSource(adMeditionSource)
            if (isInitialized) { // No need to wait, mediation source already initialized..
                // Fast path: no wait job is created.
                calculateFloorAndLoad(adUnitObj.name, "initial_request")
                return true
            } else {
                println("mediation log: adsSdk: multiMediation: interstitialModel: checking initStatus: initializing mediation: ${adMeditionSource}")
                // The source's readiness is expected to come back through onSdkInitialized, which
                // cancels the wait started below.
                decisionMaker.initMediation(adMeditionSource)
            }

            // Mark that we're waiting for this SDK
            waitingForMediationInit = adMeditionSource
            // Wait for the timeout duration for the SDK to initialize
            // Use a cancellable delay that can be interrupted by callback. Started atomically, so a
            // callback that cancels it before it runs still reaches the finally block.
            initWaitJob?.cancel()
            // The job ends either by timeout or by cancellation from onSdkInitialized; in both
            // cases the finally block decides whether to load now or queue.
            val waitJob = CoroutineManager.launchDefault(CoroutineStart.ATOMIC) {
                try {
                    // timeToInitialize is in seconds, so 5 gives a 5000 ms wait; zero or a
                    // negative value returns at once.
                    delay(timeToInitialize.toLong() * 1000)
                    println("mediation log: adsSdk: multiMediation: interstitialModel: wait timeout reached")
                } catch (e: CancellationException) {
                    println("mediation log: adsSdk: multiMediation: interstitialModel: wait cancelled - SDK initialized early")
                } finally {
                    // NonCancellable lets the suspending load in the finally block run even though
                    // the job may have been cancelled.
                    withContext(NonCancellable) {
                        try {
                            val isInitialized = decisionMaker.getInitStatusOfSource(adMeditionSource)
                            // If the source is still not ready and has not been reported yet, the
                            // name is queued. checkAndLoadPendingAdUnits loads it when
                            // onSdkInitialized later reports this source.
                            val queued = !isInitialized && synchronized(pendingLoadAdUnits) {
                                // Because this check shares a monitor with
                                // checkAndLoadPendingAdUnits, one of two things happens. Either
                                // the report is already recorded and the load runs here, or the
                                // name is queued before the report is recorded and gets drained
                                // there.
                                if (!mediationInitReceived.contains(adMeditionSource)) { //If SDK is not initialized yet, call the load later on
                                    pendingLoadAdUnits.add(adUnitName)
                                } else false
                            }
                            if (!queued) {
                                // Runs when the source is ready or has already been reported, so
                                // no later callback would pick the name up.
                                calculateFloorAndLoad(adUnitObj.name, "initial_request")
                            }
                        } catch (e:Exception){
                            AdmonMediation.instance.admonConfig.logException(e)
                        }
                    }
                }
            }
            initWaitJob = waitJob
            // Keeps the lock until the load has run or been queued, so this call can suspend for
            // up to timeToInitialize seconds plus load time.
            waitJob.join()
            return true;
        }
    }

    /**
     * Returns null for a null id or an id that was never registered.
     */
    fun getNameForAdUnitId(adUnitId: String?): String? {
        if (adUnitId == null || !_adUnitIdToNameMap.containsKey(adUnitId)) {
            return null
        }
        return _adUnitIdToNameMap[adUnitId]
    }

    fun getAdUnitForName(adUnitName: String?): AdUnitIt? {
        if (adUnitName == null || !_nameToAdUnitMap.containsKey(adUnitName)) {
            return null
        }
        return _nameToAdUnitMap[adUnitName]
    }

    /**
     * Resolves id to name, then name to unit; null when either step finds nothing.
     */
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitIt? {
        try {
            val adUnitName = getNameForAdUnitId(adUnitId)
            if ( adUnitName!= null ) {
                return getAdUnitForName(adUnitName);
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e);
        }
        return null
    }

    /**
     * Imps-weighted average CPM, computed as revenue * 1000 / imps. At least 5 imps are required,
     * otherwise the result is 0.0. For example, 10 imps and revenue 0.02 give 0.02 * 1000 / 10 =
     * 2.0.
     */
    suspend fun getAvgHistoricCpm(sourceFilter: Int = -1): Double {
        val impsRevenueSum = AdmonMediation.instance.featureController.historicClient.getImpsRevenueSumForAdType(1, 25, -1, sourceFilter) // total imps and revenue sum
        val totalImps = impsRevenueSum.first
        val revenueSum  = impsRevenueSum.second
        val isImpsSufficient = totalImps >= 5

        var impsWeightedAvgCpm = 0.0

        if (isImpsSufficient) {
            impsWeightedAvgCpm = revenueSum * 1000 / totalImps
        }
        return impsWeightedAvgCpm;
    }

    /**
     * Names of loaded units, ascending by CPM. State comes from
     * MultiMediationDecisionMaker.instance rather than decisionMaker, and names it cannot resolve
     * are dropped.
     */
    val increasingCpmInterstitialAdUnits: MutableList<String>
        get() {
            val increasingAdUnits = _nameToAdUnitMap.keys.toMutableList()
            increasingAdUnits.removeAll {
                MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)?.loaded != true
            }
            increasingAdUnits.sortBy {
                MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)?.cpm ?: 0.0
            }
            return increasingAdUnits
        }

    /**
     * Counts loaded units using this model's own stored objects, not decisionMaker's.
     */
    val numberOfLoadedAdUnits: Int
        get() {
            var loadedCount = 0
            for (adUnitName in _nameToAdUnitMap.keys) {
                val adUnit: AdUnit? = _nameToAdUnitMap[adUnitName]
                if ((adUnit != null) && adUnit.loaded) {
                    loadedCount++
                }
            }
            return loadedCount
        }

    /**
     * The map is a fresh copy, but its AdUnitIt values are the same instances held here.
     */
    fun getNameToAdUnitMap(): HashMap<String, AdUnitIt> {
        val nameToAdUnit = HashMap<String, AdUnitIt>()
        for (adUnitName in _nameToAdUnitMap.keys) {
            val adUnitIt = _nameToAdUnitMap[adUnitName]
            if (adUnitIt != null) {
                nameToAdUnit[adUnitName] = adUnitIt
            }
        }
        return nameToAdUnit
    }

    /**
     * If an adUnitId is reused, the id maps to the latest name, while the older name keeps its
     * entry.
     */
    fun updateNameToAdUnitMap( adUnitName: String, adUnit: AdUnitIt ) {
        _nameToAdUnitMap[adUnitName] = adUnit
        _adUnitIdToNameMap[adUnit.adUnitId] = adUnitName
        return
    }

    /**
     * Cancelling first lets the wait job's finally block run. Then the source is recorded, and any
     * name that block queued is drained.
     */
    fun onSdkInitialized(mediationSource: Int) {
        // If this is the SDK we're waiting for, cancel the timeout
        if (mediationSource == waitingForMediationInit) {
            initWaitJob?.cancel()
            initWaitJob = null
            waitingForMediationInit = -1
        }
        // Always check for pending AdUnits
        checkAndLoadPendingAdUnits(mediationSource)
    }

    /**
     * Acts only on a source's first report. The pending list is copied, and each matching name is
     * removed before loading so it is loaded once; names decisionMaker cannot resolve stay queued.
     */
    private fun checkAndLoadPendingAdUnits( mediationSource: Int ) {
        try {
            synchronized(pendingLoadAdUnits) {
                if (mediationInitReceived.contains(mediationSource)) {
                    return
                }
                mediationInitReceived.add(mediationSource)

                if (pendingLoadAdUnits.isEmpty()) {
                    return
                }
            }
            // Launch coroutine to handle pending AdUnits
            CoroutineManager.launchDefault {
                try {
                    val pendingAdUnits = synchronized(pendingLoadAdUnits) { pendingLoadAdUnits.toMutableList() }
                    for ( adUnit in pendingAdUnits) {
                        // Unresolvable names are skipped and remain in the pending list.
                        val adUnitObj= decisionMaker.getAdUnitForAdUnitName(adUnit) ?: continue
                        if ( adUnitObj.mediationSource == mediationSource ) {
                            synchronized(pendingLoadAdUnits) { pendingLoadAdUnits.remove(adUnit) }
                            calculateFloorAndLoad(adUnit, "initial_request") // Now the mediation source is ready, proceed for ads serving and load
                        }
                    }
                } catch (e:Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Loaded source-5 units whose cpm is exactly 0.0, sorted by the number after the first two
     * characters. For example, "it3" gives 3 and "it12" gives 12, so "it3" comes first, and a
     * non-numeric suffix counts as 0. A name shorter than two characters makes substring throw;
     * that exception is caught, leaving the list in map order.
     */
    val admobDefaultLoadedAdUnits: List<String>
        get() {
            try {
                val admobDefaultAdUnits = ArrayList<String>()
                for (adUnitName in _nameToAdUnitMap.keys) {
                    val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
                    // Add manual null check
                    if ( adUnit == null) continue

                    if (adUnit.mediationSource == 5) {
                        if (adUnit.loaded) {
                            if (adUnit.cpm == 0.0) {
                                admobDefaultAdUnits.add(adUnitName)
                            }
                        }
                    }
                }
                // Sort by the number that follows the first two characters of the name
                try {
                    admobDefaultAdUnits.sortBy {
                        // Simple and direct - extract and parse the number
                        it.substring(2).toIntOrNull() ?: 0
                    }
                } catch (e: Exception){

                    AdmonMediation.instance.admonConfig.logException(e)
                }
                return admobDefaultAdUnits
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
                return ArrayList<String>()
            }
        }

    /**
     * Only registers and tracks the unit without loading; calculateFloorAndLoad would skip floors
     * for source 3 anyway.
     */
    fun initPostBidAdUnits() {
        try {
            if (AdmonMediation.instance.posBidAds.isItEnabledForUser) {
                val adUnitObj = AdUnitIt(
                    6,
                    PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME,
                    1,
                    "pb_it_adUnit",
                    "interstitial",
                    "postBid_vi",
                    1,
                    3,
                )
                updateNameToAdUnitMap(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME, adUnitObj)
                AdmonMediation.instance.featureController.unifiedTracking.multiMedAdUnitInit(adUnitObj)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * The pair's second value is the bucket index and its first is the retry cap for that bucket.
     * A missing index (-1) or zero average CPM gives no floor. A cap of -1 means no cap; with cap
     * 2, a retry attempt of 3 also gives no floor.
     */
    private suspend fun setFloorForAdUnit(adUniObj: AdUnitIt?, interstitialController: InterstitialController) {
        val loadedAdUnits = numberOfLoadedAdUnits
        val bucketReloadCapIndexResult = interstitialController.getBucketReloadCapValueIndex(loadedAdUnits)
        val avgCpm = getAvgHistoricCpm()

        if ( bucketReloadCapIndexResult.second == -1 || avgCpm == 0.0 ) {
            println("mediation log: adsSdk: multiMediation: interstitialModel: historicImps not available/ bucket check error, not setting floors")
            adUniObj!!.setNoFloor(avgCpm)
            return;
        }

        println("mediation log: adsSdk: multiMediation: interstitialModel: loadedCount:$loadedAdUnits bucketReloadCap:${bucketReloadCapIndexResult.first}::${bucketReloadCapIndexResult.second}")

        if (bucketReloadCapIndexResult.second == -1 ) {
            adUniObj!!.setNoFloor(avgCpm)
            return
        }

        adUniObj!!.loadBucketIndex = bucketReloadCapIndexResult.second
        // also checks the retry attempts within the current bucket

        if (bucketReloadCapIndexResult.first != -1 && adUniObj.reloadBucketRetryAttempt > bucketReloadCapIndexResult.first) { // Exceeded retries in the current bucket: Hence set floor=noFloor
            adUniObj.setNoFloor(avgCpm)
        } else {
            calculateAndSetFloor(adUniObj,interstitialController,loadedAdUnits,avgCpm)
        }
        return
    }


    /**
     * Uses the smaller of two candidate floors, ignoring a zero candidate. With avgCpm 2.0,
     * multipliers (0.8, 0.5) and maxItPlacementCpm 4.0, previous is 1.6 and next is 2.0, giving
     * floor_multiplier_1 at 1.6. With maxItPlacementCpm 3.0, next is 1.5 < 1.6, giving
     * floor_multiplier_2 at 1.5.
     */
    private fun calculateAndSetFloor(adUniObj: AdUnitIt?, interstitialController: InterstitialController, loadedAdUnits: Int, avgCpm: Double ) {
        val multiplier = interstitialController.getFloorMultipliers(loadedAdUnits)
        var avgCpmFloor = 0.0

        val nextItPlacementFloor = interstitialController.maxItPlacementCpm * multiplier.second
        val previousAvgFloor = avgCpm * multiplier.first

        if (previousAvgFloor == 0.0 && nextItPlacementFloor == 0.0) {
            adUniObj!!.setNoFloor(avgCpm)
        } else if (previousAvgFloor == 0.0 || (nextItPlacementFloor != 0.0 && previousAvgFloor > nextItPlacementFloor)
        ) {
            avgCpmFloor = nextItPlacementFloor
            setFloor( adUniObj, "floor_multiplier_2", multiplier.second, avgCpmFloor, MediationUtil.toNonScientificString(avgCpm))
        } else {
            avgCpmFloor = previousAvgFloor
            setFloor( adUniObj, "floor_multiplier_1", multiplier.first, previousAvgFloor, MediationUtil.toNonScientificString(avgCpm))
        }
    }

    /**
     * Values are stored as non-scientific strings; a null unit leaves everything unchanged.
     */
    private fun setFloor( adUnit: AdUnitIt?, type: String, multiplier: Double, floorValue: Double, userAvgPrice: String ){
        adUnit?.floorType = type
        adUnit?.cpmFloorMultiplier = MediationUtil.toNonScientificString(multiplier)
        adUnit?.cpmFloor = MediationUtil.toNonScientificString(floorValue)
        adUnit?.setUserAvgCpmAtRequest(userAvgPrice)
    }

    /**
     * Returns quietly for names decisionMaker does not know, and for source 3 without sending a
     * request. Floors are recomputed only when caching is on and the unit is not an admob
     * preloading unit; otherwise existing floor fields are sent as they are.
     */
    suspend fun calculateFloorAndLoad(adUnitName: String, loadReason: String) {
        println("mediation log: adsSdk: multiMediation: interstitialModel: calculating floor")
        val adUnit = (decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return) as AdUnitIt
        if (adUnit.mediationSource == 3) { // No need to set floors for postBid adUnits
            return
        }
        val interstitialModel = decisionMaker.interstitialController
        if (interstitialModel.isInterstitialCachingEnabled && !decisionMaker.isAdmobPreloadingAdUnit(adUnit)
        ) {
            setFloorForAdUnit(adUnit, interstitialModel)
        }
        println("mediation log: adsSdk: multiMediation: interstitialModel: finalValuesAssigned to adUnit floorType:${adUnit.floorType}, floorMultiplier:${adUnit.cpmFloorMultiplier} floorValue:${adUnit.cpmFloor}")
        decisionMaker.sendRequestForAdUnit(adUnit.name, loadReason)
    }

    /**
     * Only logs; the model needs no setup beyond construction.
     */
    fun initialize() {
        println("mediation log: adsSdk: multiMediation: interstitialModel: model initialize")
    }
}
