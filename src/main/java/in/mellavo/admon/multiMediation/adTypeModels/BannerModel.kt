/*
 * Tracks banner ad units from creation through SDK-init waiting, ceil/floor pricing and load
 * requests, and keeps today's banner impression count. initAdUnit checks a name, builds and
 * registers an AdUnitBanner, and then either loads it at once or starts mediation init and waits.
 * The wait ends when onSdkInitialized cancels it or the timeout passes, and its finally block then
 * loads the unit or queues it in pendingLoadAdUnits. onSdkInitialized records each source once and
 * drains the queue for that source. calculateCeilFloorAndLoad prices the unit through
 * PcbCalculation when caching is on and passes the request to the decision maker.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adTypeModel.BannerAdModel
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.AbInfra.AbInfra
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerController
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Shared by the decision maker's banner flow; state here is touched from coroutines and SDK
 * callbacks, hence the volatile fields, mutexes and monitor.
 */
class BannerModel(decisionMaker: MultiMediationDecisionMaker) : BannerAdModel() {

    private val decisionMaker = decisionMaker
    val pcbCalculation = PcbCalculation(decisionMaker)

    /**
     * Count for the day in currentDay; loaded lazily from history and incremented under
     * currDayBannerImpsLock.
     */
    @Volatile
    private var todayBannerImpressions = 0

    @Volatile
    private var initWaitJob: Job? = null

    @Volatile
    private var isImpressionInitialized = false
    private var isAutoRefreshEnabled = true

    /**
     * Local-midnight timestamp of the loaded count; when the day changes the count is reloaded
     * from history.
     */
    @Volatile
    private var currentDay = -1L

    /**
     * Source of the most recent init wait, or -1 when none is tracked.
     */
    @Volatile
    private var waitingForMediationInit = -1

    /**
     * Serializes initAdUnit, so the join inside it holds this lock for up to timeToInitialize
     * seconds and blocks other initAdUnit calls meanwhile.
     */
    private val initializationLock = Mutex()
    private val currDayBannerImpsLock = Mutex()

    /**
     * Its monitor also guards mediationInitReceived, so queueing and recording an init callback
     * are atomic with respect to each other.
     */
    internal val pendingLoadAdUnits = mutableListOf<String>()

    /**
     * Nothing in this class removes entries, so a repeated callback for a source returns early in
     * checkAndLoadPendingAdUnits.
     */
    private val mediationInitReceived = mutableListOf<Int>()

    fun initialize()
    {
        println("mediation log: adsSdk: multiMediation: bannerModel: initializing")
    }

    suspend fun getTodayBannerImpressions(): Int {
        initializeTodayBannerImpressions()
        return todayBannerImpressions
    }

    private suspend fun initializeTodayBannerImpressions() {
        try {
            // Fast check without the lock, repeated inside it so history is read at most once per day.
            val todayTimestamp = MediationUtil.getTodayMidNightTimeStampLocalMs()
            // Fast path without the lock; volatile reads make the check visible across threads.
            if (isImpressionInitialized && currentDay == todayTimestamp) return

            currDayBannerImpsLock.withLock {
                if (isImpressionInitialized && currentDay == todayTimestamp) return@withLock

                val historicClient = AdmonMediation.instance.featureController.historicClient

                // The history result replaces any count, including increments made earlier from
                // onBannerRevenuePaid.
                todayBannerImpressions = historicClient.getImpsCountLastNDays(2, todayTimestamp, todayTimestamp)
                currentDay = todayTimestamp
                isImpressionInitialized = true
            }
            println("mediation log: adsSdk: multiMediation: bannerModel: Initialized today's banner impressions: $todayBannerImpressions")
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: bannerModel: Error initializing banner impressions: $e")
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    fun setAutoRefreshStatus(isAutoRefreshEnabled: Boolean)
    {
        this.isAutoRefreshEnabled = isAutoRefreshEnabled
    }

    fun shouldAutoRefreshBanners(): Boolean
    {
        return isAutoRefreshEnabled
    }

    fun onSdkInitialized(mediationSource: Int) {
        // Only the most recent wait is cancelled; its finally block then loads or queues the unit
        // before the queue is drained below.
        if (mediationSource == waitingForMediationInit) {
            initWaitJob?.cancel()
            initWaitJob = null
            waitingForMediationInit = -1
        }
        checkAndLoadPendingAdUnits(mediationSource)

    }

    private fun checkAndLoadPendingAdUnits(mediationSource: Int) {
        synchronized(pendingLoadAdUnits) {
            // Recording the source and checking the queue under one monitor means a concurrent
            // wait finally either sees the source as received and loads directly, or queues first
            // and is picked up by this drain.
            if (mediationInitReceived.contains(mediationSource)) return
            mediationInitReceived.add(mediationSource)

            if (pendingLoadAdUnits.isEmpty()) return
        }
        CoroutineManager.launchDefault {
            // Iterates a snapshot so other threads can add or remove names while loads run.
            synchronized(pendingLoadAdUnits) { pendingLoadAdUnits.toMutableList() }.forEach { adUnitName ->
                val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
                // Names that no longer resolve to a unit are skipped and stay queued.
                val adUnitMediationSource = adUnit?.mediationSource ?: return@forEach
                if (adUnitMediationSource == mediationSource) {
                    // Removed before loading so a later drain for the same source does not load it
                    // twice.
                    synchronized(pendingLoadAdUnits) { pendingLoadAdUnits.remove(adUnitName) }
                    calculateCeilFloorAndLoad(adUnitName, "initial_request")
                }
            }
        }
    }

    /**
     * Returns true once the unit is created and loaded or queued; false for a duplicate,
     * non-banner, ineligible or invalid unit. Example: timeToInitialize 5 blocks up to 5000 ms
     * when the SDK is not ready.
     */
    suspend fun initAdUnit(adUnitName: String, timeToInitialize: Int): Boolean {
        initializationLock.withLock {
            if (getNameToAdUnitMap().containsKey(adUnitName)) return false
            // 2 is the banner ad type
            if (MediationUtil.getAdTypeForAdUnitName(adUnitName) != 2) return false

            if (!MultiMediationEligibility.getInstance().isAdUnitMediationEligible(adUnitName)) {
                println("mediation log: adsSdk: multiMediation: bannerModel: Mediation not eligible for adUnit: $adUnitName, Not Initializing..")
                return false
            }
            // With caching disabled only the default banner unit is created.
            if (!decisionMaker.bannerController.getIsBannerCachingEnabled() && adUnitName != MultiMediationEligibility.getInstance().getDefaultAdUnitName(2)) {
                println("mediation log: adsSdk: multiMediation: bannerModel: caching disabled, adUnit: $adUnitName, Not Initializing..")
                return false
            }

            val sourceAdUnitId = AbInfra.instance.getDefaultAdUnitIdForAdUnit(adUnitName)
            if (sourceAdUnitId.isEmpty()) {
                println("mediation log: adsSdk: multiMediation: bannerModel: invalid adUnitId for source adUnit: $adUnitName, not initializing")
                return false
            }

            val mediationSourceForAdUnitName = MediationUtil.getMediationSourceForAdUnitName(adUnitName)
            if (mediationSourceForAdUnitName == -1) {
                println("mediation log: adsSdk: multiMediation: bannerModel: invalid mediation source adUnit: $adUnitName, not initializing")
                return false
            }

            println("mediation log: adsSdk: multiMediation: bannerModel: creating adUnit: $adUnitName")
            val adUnitBanner = AdUnitBanner(1, adUnitName, 2,
                sourceAdUnitId, "banner", "", 2, mediationSourceForAdUnitName)

            // Registered before loading, because calculateCeilFloorAndLoad looks the unit up by
            // name and returns silently when it is missing.
            updateNameToAdUnitMap(adUnitName, adUnitBanner)

            AdmonMediation.instance.featureController.unifiedTracking.multiMedAdUnitInit(adUnitBanner)


            val isSDKInitializedForAdUnit = decisionMaker.getInitStatusOfSource(mediationSourceForAdUnitName)
            if (isSDKInitializedForAdUnit) {
                println("mediation log: adsSdk: multiMediation: bannerModel: loading adUnit")
                calculateCeilFloorAndLoad(adUnitName, "initial_request")
            } else {
                println("mediation log: adsSdk: multiMediation: bannerModel: checking initStatus: initializing mediation: $mediationSourceForAdUnitName")
                decisionMaker.initMediation(mediationSourceForAdUnitName)
                waitingForMediationInit = mediationSourceForAdUnitName

                // Only one wait is tracked; cancelling an older wait still runs its finally block,
                // which loads or queues that adUnit. The wait starts atomically, so it runs even
                // when it is cancelled before it started.
                initWaitJob?.cancel()
                // Waits for the SDK init; cancelled early by onSdkInitialized, then loads or queues the adUnit
                val waitJob = CoroutineManager.launchDefault(CoroutineStart.ATOMIC) {
                    try {
                        // Seconds converted to milliseconds; the Long literal keeps the product in
                        // Long.
                        delay(timeToInitialize * 1000L)
                        println("mediation log: adsSdk: multiMediation: bannerModel: wait timeout reached")
                    } catch (e: CancellationException) {
                        println("mediation log: adsSdk: multiMediation: bannerModel: SDK initialized, loading adUnit")
                    } finally {
                        // NonCancellable lets the suspending load run even though this job may
                        // already be cancelled.
                        withContext(NonCancellable) {
                            val queued = synchronized(pendingLoadAdUnits) {
                                // Ready if the decision maker reports the source initialized or
                                // its callback was already recorded; otherwise the name is queued
                                // for checkAndLoadPendingAdUnits.
                                val ready = decisionMaker.getInitStatusOfSource(mediationSourceForAdUnitName) ||
                                    mediationInitReceived.contains(mediationSourceForAdUnitName)
                                if (!ready) pendingLoadAdUnits.add(adUnitBanner.name)
                                !ready
                            }
                            if (!queued) {
                                calculateCeilFloorAndLoad(adUnitName, "initial_request")
                            }
                        }
                    }
                }
                initWaitJob = waitJob
                // Joining keeps initAdUnit suspended until the unit is loaded or queued, so the
                // true result follows that outcome.
                waitJob.join()
            }

            return true
        }
    }

    /**
     * Assumes the stored unit is an AdUnitBanner; a different type makes the cast throw.
     */
    suspend fun calculateCeilFloorAndLoad(adUnitName: String, loadReason: String) {
        println("mediation log: adsSdk: multiMediation: bannerModel: calculating ceil/floor")
        val unit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        val banner = unit as AdUnitBanner
        val bannerController = decisionMaker.bannerController
        // With caching disabled the unit's existing ceil and floor are left untouched.
        if (bannerController.getIsBannerCachingEnabled()) {
            setCeilFloorForAdUnit(banner, bannerController)
        }
        println("mediation log: adsSdk: multiMediation: bannerModel: finalValuesAssigned to adUnit ceilType:${banner.ceilType}, ceilMultiplier:${banner.cpmCeilMultiplier} ceilValue:${banner.cpmCeil}")
        println("mediation log: adsSdk: multiMediation: bannerModel: finalValuesAssigned to adUnit floorType:${banner.floorType}, floorMultiplier:${banner.cpmFloorMultiplier} floorValue:${banner.cpmFloor}")

        decisionMaker.sendRequestForAdUnit(banner.name, loadReason)
    }

    /**
     * Errors are logged and swallowed, so the caller still sends the request with whatever values
     * the unit holds.
     */
    private suspend fun setCeilFloorForAdUnit(banner: AdUnitBanner, bannerController:BannerController) {
        try {
            val bannerCachingInfo = decisionMaker.bannerController.bannerCaching
            // Check PCB eligibility
            if (bannerCachingInfo.isPcbEligible) {
                pcbCalculation.calculateAndSetCeilFloor(banner, bannerCachingInfo)

            } else {
                println("mediation log: adsSdk: multiMediation: bannerModel: user not eligible for PCB, not setting ceil/floor")
                // A user not eligible for PCB gets no ceiling and a zero no-floor value.
                banner.setNoFloor(0.0)
                banner.setNoCeil()
            }

        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: bannerModel: error in setCeilFloorForAdUnit: $e")
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * The increment runs asynchronously under the same mutex as the history load, so it never
     * interleaves with that load.
     */
    fun onBannerRevenuePaid() {
        CoroutineManager.launchDefault {
            currDayBannerImpsLock.withLock {
                todayBannerImpressions++
                println("mediation log: adsSdk: multiMediation: bannerModel: Banner impression count updated: $todayBannerImpressions")
            }
        }
    }
}
