/*
 * Manages rewarded ads across mediation: it initializes ad units, tracks load success and failure,
 * schedules backoff reloads, picks which loaded unit to show, and decides whether to grant a
 * reward. initialize reads the experiment variant into rewardedCaching, and most other methods
 * read that state afterwards, so it should run first. Load callbacks update each AdUnit's bucket
 * index and retry count, and scheduleAdUnitReload turns them into a delayed calculateFloorAndLoad
 * call. Showing tries loaded units in descending cpm order and falls back to the pspn flow.
 * onAdDisplayed and setVideoSeenCompletely record the playback state that checkAndGrantReward then
 * reads and resets.
 */
package `in`.mellavo.admon.multiMediation.placementController.rewardedController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.pow

class RewardedController(decisionMaker: MultiMediationDecisionMaker) {
    /**
     * Holds the caching config loaded by initialize; the enabled flag, the ad unit list, the
     * multipliers and the immediate reload switch all come from here.
     */
    private val rewardedCaching = RewardedCaching()

    private val decisionMaker = decisionMaker

    /**
     * Set from outside through setVideoSeenCompletely and cleared only when a reward is granted,
     * so it carries over between shows until a grant happens.
     */
    private var videoSeenCompletely: Boolean = false
    private var videoStartedTime: Long = 0L

    /**
     * Returns at once; the units are initialized one at a time inside a default-dispatcher
     * coroutine, so callers must not assume they are ready when this returns.
     */
    private fun initializeAdUnits(adUnits: List<String>, time: Int) {
        println("mediation log: adsSdk: multiMediation: rewardedController: initializing rewarded adUnits.")
        // nothing to initialize, return
        if (adUnits.isEmpty()) {
            println("mediation log: adsSdk: multiMediation: rewardedController: adUnits empty, returning. ")
            return
        }

        println("mediation log: adsSdk: multiMediation: rewardedController: starting adUnit initialization")
        CoroutineManager.launchDefault {
            for ((idx, adUnitName) in adUnits.withIndex()) {
                println("mediation log: adsSdk: multiMediation: rewardedController: initializing adUnit: $adUnitName")
                // The first unit starts straight away, and each later unit first waits for
                // waitForMinMemoryAvailable.
                if (idx != 0) {
                    MediationUtil.waitForMinMemoryAvailable(time)
                }
                // Type 1 goes to the interstitial model and type 3 to the rewarded model; any
                // other type counts as not initialized and skips the spacing delay.
                val isInitAdNetwork =
                    when (MediationUtil.getAdTypeForAdUnitName(adUnitName)) {
                        1 -> {
                            decisionMaker.interstitialModel.initAdUnit(adUnitName, time)
                        }
                        3 -> {
                            decisionMaker.rewardedModel.initAdUnit(adUnitName, time)
                        }
                        else -> {
                            false
                        }
                    }
                // wait time seconds before the next adUnit
                if(isInitAdNetwork) delay(time * 1000L)
            }
        }
    }

    /**
     * The exponent starts from the unit's retry attempt count. A cap of -1 leaves it unchanged. A
     * cap at or above the attempt count resets it to 0 only when the immediate reload switch is
     * on, and a smaller cap is subtracted from it.
     */
    private fun scheduleAdUnitReload(adUnit: AdUnit, currentReloadCap: Int) {
        var retryDelay = adUnit.reloadBucketRetryAttempt
        if(currentReloadCap != -1) {
            if (currentReloadCap >= adUnit.reloadBucketRetryAttempt) {
                // reset retry delay when immediate reload is enabled
                if (rewardedCaching.immediateReloadSwitch)
                    retryDelay = 0
            } else {
                // reduce retry delay by the current reload cap
                retryDelay -= currentReloadCap
            }
        }

        println(
            "mediation log: adsSdk: multiMediation: rewardedController: scheduling reload, bucketReloadCap: " + currentReloadCap + ", retryAttempt:" + adUnit.reloadBucketRetryAttempt + ", retryDelay:" + retryDelay
        )

        // Gives 2^exponent seconds, with the exponent capped at 6 so the wait never exceeds 64 s.
        // For example, attempt 3 and cap 1 give exponent 2 and a 4 s wait, and attempt 9 with cap
        // -1 gives 64 s.
        val delayDuration = 2.0.pow(min(6, retryDelay))
        // The name is captured before launching, and the reload goes through the rewarded model by
        // name, not through the AdUnit object.
        val adUnitName = adUnit.name
        CoroutineManager.launchDefault {
            // delay it for delayDuration seconds
            delay(delayDuration.toLong() * 1000)
            decisionMaker.rewardedModel.calculateFloorAndLoad(adUnitName, "retry_request")
        }
    }

    private fun setVideoStartTime() {
        videoStartedTime = MediationUtil.getCurrentTimestamp()
    }

    fun setVideoSeenCompletely(videoSeenCompletely: Boolean) {
        this.videoSeenCompletely = videoSeenCompletely
    }

    /**
     * Grants the reward when the video completed and at least 5 time units have passed, or at
     * least 15 have passed whether or not it completed, or it completed on a unit whose
     * mediationAdType is 1. For example, 10 units elapsed without completion calls
     * rvClosedCallback instead.
     */
    fun checkAndGrantReward(adUnit: AdUnit){
        val time = MediationUtil.getCurrentTimestamp() - videoStartedTime
        // check if video seen completely
        // ad type is itl, no minimum watch time needed.
        if( (videoSeenCompletely && time >= 5) || time >= 15 || (videoSeenCompletely && adUnit.mediationAdType == 1)) {
            // Clears the flag and restarts the timer before the callbacks, so a later call starts
            // from a fresh state.
            setVideoSeenCompletely(false)
            setVideoStartTime()
            AdmonMediation.instance.featureController.unifiedTracking.grantTracking(adUnit)
            AdmonMediation.instance.admonConfig.rvGrantRewardCallback()
        }
        else
            AdmonMediation.instance.admonConfig.rvClosedCallback()
    }

    /**
     * 1.0 is the neutral multiplier when caching is off, so floors stay unchanged.
     */
    fun getAdmobFloorFixMultiplier(index: Int) : Double {
        if(isRewardedCachingEnabled())
            return rewardedCaching.getAdmobFloorFixMultiplier(index)
        return 1.0
    }

    /**
     * Returns a pair of reload cap (first) and bucket index (second); onAdLoadFailed treats an
     * index of -1 as no bucket available.
     */
    fun getBucketReloadCapValueIndex(index: Int): Pair<Int, Int> {
        return rewardedCaching.getBucketReloadCapValueIndex(index)
    }

    /**
     * Returns a fresh copy, so callers can modify it without changing the cached config.
     */
    fun getEligibleAdUnitNames(): MutableList<String> {
        if(rewardedCaching.rewardedCachingEnabled) {
            return rewardedCaching.adUnitsToInit.toMutableList()
        }
        return mutableListOf(MultiMediationEligibility.getInstance().getDefaultAdUnitName(3))
    }

    fun getFloorMultipliers(index: Int) : Pair<Double, Double> {
        return rewardedCaching.getBucketFloorMultiplier(index)
    }

    /**
     * Returns the cpm of the highest-ranked loaded unit, or 0.0 if no unit is loaded or the top
     * unit has no AdUnit entry.
     */
    fun getMaxRvPlacementCpm(): Double {

        val sortedAdUnitNames = getSortedAdUnitNames()
        if(sortedAdUnitNames.isEmpty()) {
            return 0.0
        }

        val adUnit = decisionMaker.getAdUnitForAdUnitName(sortedAdUnitNames[0])

        return adUnit?.cpm ?: 0.0
    }

    fun getSortedAdUnitNames(): MutableList<String> {

        var loadedAdUnits : MutableList<String>

        // Starts from the same candidate set that initialize uses, the configured units or the
        // single default type-3 unit.
        if(!rewardedCaching.rewardedCachingEnabled){
            loadedAdUnits = mutableListOf(MultiMediationEligibility.getInstance().getDefaultAdUnitName(3))
        } else {

            loadedAdUnits = rewardedCaching.adUnitsToInit.toMutableList()
        }
        // remove all not loaded adUnits.
        loadedAdUnits.removeAll { adUnitName: String ->
            val adUnit: AdUnit? = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)
            !(adUnit != null && adUnit.loaded)
        }

        // sort loaded adUnits on basis of their cpm
        loadedAdUnits.sortByDescending {
                adUnitName: String -> MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)?.cpm ?: 0.0
        }

        return loadedAdUnits;
    }

    fun initialize() {
        println("mediation log: adsSdk: multiMediation: rewardedController: controller initialize")
        val variant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_multi_mediation_w2e_psg")
        println("mediation log: adsSdk: multiMediation: rewardedController: rewarded variant is: $variant")
        // Must run before the rewardedCachingEnabled check below, because that check reads what
        // this call loads.
        rewardedCaching.loadRewardedCaching(variant)

        println("mediation log: adsSdk: multiMediation: rewardedController: initializing adModel")
        // The model is initialized before any ad unit initialization is launched.
        decisionMaker.rewardedModel.initialize()

        // init and preload initial adUnits based on caching flag
        if(rewardedCaching.rewardedCachingEnabled) {
            // init from config
            initializeAdUnits(rewardedCaching.adUnitsToInit, rewardedCaching.timeToInitialize)
        } else {
            // Without caching, only the default unit is initialized, with 30 s as the spacing and
            // memory-wait value.
            initializeAdUnits(
                mutableListOf(MultiMediationEligibility.getInstance().getDefaultAdUnitName(3)),
                30
            )
        }
    }

    /**
     * Having a loaded unit takes priority: it switches off the pspn rewarded flow and returns
     * true. Only when no unit is loaded does pspn availability decide the result.
     */
    fun isAnyAdAvailable(canLoadPspn: Boolean): Boolean {
        println("mediation log: adsSdk: multiMediation: rewardedController: loadedAdUnits:" + getSortedAdUnitNames())

        // adon ad available
        if(getSortedAdUnitNames().isNotEmpty()) {
            AdmonMediation.instance.admonConfig.turnOffPspnRewardedFlow()
            return true
        }

        // return pspn featureStatus
        return AdmonMediation.instance.admonConfig.canShowPspnAds(canLoadPspn)
    }

    fun isRewardedCachingEnabled(): Boolean {
        return rewardedCaching.rewardedCachingEnabled
    }

    fun onAdDisplayed(adUnitName: String) {
        println("mediation log: adsSdk: multiMediation: rewardedController: onAdDisplayed received for $adUnitName")
        setVideoStartTime()
    }

    fun onAdHidden(adUnitName: String) {
        println("mediation log: adsSdk: multiMediation: rewardedController: onAdHidden: $adUnitName")
    }

    fun onAdLoadFailed(adUnitName: String) {
        // Unknown unit names are ignored, so no reload is scheduled for them.
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return

        // if the caching is enabled then schedule reload based on floor fixing config
        if (isRewardedCachingEnabled()) {
            var currentAdModelLoadedWinners = decisionMaker.rewardedModel.getNumberOfLoadedAdUnits()
            val currentBucketReloadCap: Pair<Int, Int> =
                getBucketReloadCapValueIndex(currentAdModelLoadedWinners)

            println(
                "mediation log: adsSdk: multiMediation: rewardedController: onAdLoadFailed: currentBucketReloadCap: " + currentBucketReloadCap.first
            )
            //  check if reload index is -1, no adUnit to load, schedule exponential retry
            if (currentBucketReloadCap.second.toInt() == -1) {
                println(
                    "mediation log: adsSdk: multiMediation: rewardedController: onAdLoadFailed: error in getting reloadCpm, scheduling exponential retry"
                )
                scheduleAdUnitReload(adUnit, currentBucketReloadCap.first.toInt())
                return
            }
            val prevReloadIndex = currentBucketReloadCap.second.toInt()
            val currentReloadIndex = adUnit.loadBucketIndex
            // A change of bucket since the last failure resets the attempt count, so backoff
            // starts over for the new bucket.
            if (prevReloadIndex != currentReloadIndex) {
                // one of the bucket activated, reset the retry attempt
                println(
                    "mediation log: adsSdk: multiMediation: interstitialController: onAdLoadFailed: reloadCapIndex has changed, resetting retry attempt:"
                )
                adUnit.resetReloadBucketRetryAttempt()
            }

            // updating loadBucketIndex
            adUnit.loadBucketIndex = currentBucketReloadCap.second.toInt()
            adUnit.incReloadBucketRetryAttempt()
            scheduleAdUnitReload(adUnit, currentBucketReloadCap.first.toInt())
        } else {
            println("mediation log: adsSdk: multiMediation: interstitialController: caching disabled, scheduling exponential retry.")
            // Passing -1 makes the delay depend only on the unit's current attempt count. This
            // branch increments it first.
            adUnit.incReloadBucketRetryAttempt()
            scheduleAdUnitReload(adUnit, -1)
        }
    }

    /**
     * Resetting here means the next failure backs off from the start instead of from an earlier
     * long delay.
     */
    fun onAdLoaded(adUnitName: String) {
        println("mediation log: adsSdk: multiMediation: rewardedController: onAdLoaded: $adUnitName")
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return

        // reset retry attempt on ad load success
        adUnit.resetReloadBucketRetryAttempt()

    }

    /**
     * Returns true once checkAndShowAd returns true for some unit; otherwise it returns the result
     * of the pspn fallback.
     */
    suspend fun showAnyAdAvailable(): Boolean {
        val loadedAdUnits = getSortedAdUnitNames()
        // check if adUnits empty
        if(loadedAdUnits.isEmpty()) return false

        val admobDefaultAdUnits = decisionMaker.rewardedModel.getAdmobDefaultLoadedAdUnits()
        println("mediation log: adsSdk: multiMediation: rewardedController: admobDefaultAdUnits:" + admobDefaultAdUnits)

        var isAdClicked = false
        if(admobDefaultAdUnits.isNotEmpty()) {
            val avgHistoricCpm = decisionMaker.rewardedModel.getAvgHistoricCpm()
            val defaultShowMultiplier = rewardedCaching.admobDefaultShowMultiplier
            val winnerAdUnit = decisionMaker.getAdUnitForAdUnitName(loadedAdUnits[0])
            val winnerCpm = winnerAdUnit?.cpm ?: 0.0
            println(
                "mediation log: adsSdk: multiMediation: rewardedController: historicAvg:" + avgHistoricCpm + ", defaultShowMultiplier:" + defaultShowMultiplier + ", highestLoadedAdCpm: " + winnerCpm
            )
            // Admob default units go first only when the historic average times the multiplier
            // reaches the winner's cpm. For example, an average of 2.0 times 1.5 gives 3.0, which
            // beats a winner at 2.8 but not one at 3.2.
            if ((avgHistoricCpm * defaultShowMultiplier) >= winnerCpm ) {
                for (admobDefaultAdUnit in admobDefaultAdUnits) {
                    println("mediation log: adsSdk: multiMediation: rewardedController: sending showCall default: " + admobDefaultAdUnit)
                    isAdClicked =  MultiMediationDecisionMaker.instance.checkAndShowAd(admobDefaultAdUnit, 3)
                    if(isAdClicked)
                        break
                }
            }
        }

        // Runs when the default units were skipped or none of them returned true. It tries every
        // loaded unit in cpm order and stops at the first true.
        if(!isAdClicked) {
            println("mediation log: adsSdk: multiMediation: rewardedController: sending showCall: " + loadedAdUnits)
            for (adUnitName in loadedAdUnits) {
                println("mediation log: adsSdk: multiMediation: rewardedController: sending showCall Normal: " + adUnitName)
                isAdClicked = MultiMediationDecisionMaker.instance.checkAndShowAd(adUnitName, 3)
                if(isAdClicked)
                    break
            }
        }
        println("mediation log: adsSdk: multiMediation: rewardedController: showStatus: $isAdClicked")

        // The pspn ad is tried only after every loaded unit has failed to show.
        if(!isAdClicked)
            return AdmonMediation.instance.admonConfig.checkAndShowPspnAd()
        return isAdClicked
    }

}
