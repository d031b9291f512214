/*
 * Manages interstitial ad units for mediation: it picks which loaded units to show, reloads units
 * after failures with a backoff delay, and after each dismissal may destroy and reload one
 * low-value unit. Configuration comes from an InterstitialCaching instance that initialize fills
 * from an experiment variant. Whether caching is enabled decides the candidate names that the
 * show, availability and reload paths all work over. Ad unit state (loaded, cpm, retry counters)
 * is looked up through the decision maker, and loads go through its interstitial model. Reloads
 * and staged initialization run in coroutines launched through CoroutineManager.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.pow

class InterstitialController(private val decisionMaker: MultiMediationDecisionMaker) {
    /**
     * Holds the configuration loaded in initialize; most methods here read its enabled flag,
     * multipliers and bucket caps.
     */
    private val interstitialCaching = InterstitialCaching()

    fun checkAndScheduleNextItCall(increasingRequestCpmFlag: Boolean) {
    }

    val maxItPlacementCpm: Double
        get() {
            // The first sorted name is the loaded candidate with the highest cpm, so its cpm is
            // the placement maximum; no loaded candidate, or a failed lookup, gives 0.0.
            if (sortedAdUnitNames.isNotEmpty()) {
                val adUnit = decisionMaker.getAdUnitForAdUnitName(sortedAdUnitNames[0])
                if (adUnit == null) {
                    return 0.0
                }
                return adUnit.cpm
            }
            return 0.0
        }

    // loaded adUnits, ordered by cpm from highest to lowest
   val sortedAdUnitNames: MutableList<String>
       get() {
           // Rebuilt on every read, so each access reflects the current loaded flags and cpm
           // values rather than a cached ordering.
           var adUnits: MutableList<String>
           if (interstitialCaching.interstitialCachingEnabled) {
               adUnits = interstitialCaching.getAdUnitsToInit().toMutableList()
           } else {
               adUnits = mutableListOf (MultiMediationEligibility.getInstance().getDefaultAdUnitName(1))
           }

           // A name stays only when its lookup succeeds and loaded is true; unknown names and
           // unloaded units are both dropped.
           adUnits.removeAll {
               if (MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it).let{ (it?.loaded) } == true){
                   return@removeAll false
               }
               return@removeAll true
           }
           // Units of ad type 3 sort by an adjusted cpm, which currently equals the plain cpm; a
           // failed lookup sorts as 0.0, although such names were already removed above.
           adUnits.sortByDescending {
               val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)
               if (adUnit == null) {
                   0.0
               } else if (adUnit.mediationAdType == 3) {
                   this.getRvInItAdjustedCpm(adUnit)
               } else {
                   adUnit.cpm
               }
           }
           return adUnits
       }

    private suspend fun checkAndDestroyLowestCpmAd () {
        println("mediation log: adsSdk: multiMediation: interstitialController: checkAndDestroyLowestCpmAd 1")
        // Runs only when caching is enabled and the reload flag is set; otherwise a dismissal
        // never destroys anything.
        if (interstitialCaching.interstitialCachingEnabled == false)
            return
        println("mediation log: adsSdk: multiMediation: interstitialController: checkAndDestroyLowestCpmAd 2")
        if (interstitialCaching.reloadAdUnitFlag == false)
            return
        println("mediation log: adsSdk: multiMediation: interstitialController: checkAndDestroyLowestCpmAd 3")

        var eligibleAdUnits = decisionMaker.interstitialModel.increasingCpmInterstitialAdUnits
        // Drops units whose mediationSource is 3 so they are never destroyed here; names that fail
        // lookup are kept and skipped later in the loop.
        eligibleAdUnits.removeAll {
            val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)

            if (adUnit != null){
                if (adUnit.mediationSource == 3) {
                    return@removeAll true
                }
                return@removeAll false

            }

            return@removeAll false
        }

        println("mediation log: adsSdk: multiMediation: interstitialController: checkAndDestroyLowestCpmAd 4: $eligibleAdUnits")
        if (eligibleAdUnits.isEmpty()) {

            return
        }
        // The reference cpm is the best loaded unit; with nothing loaded it falls back to 0.0,
        // which can only satisfy the default-unit rule below if the recent average times the
        // multiplier is also at most 0.0.
        var highestCpmAdName = sortedAdUnitNames.firstOrNull()
        var highestCpm = highestCpmAdName?.let { decisionMaker.getAdUnitForAdUnitName(it)?.cpm }
            if (highestCpm == null)
                highestCpm = 0.0
        // One average is taken over all history and one from a call with 5. A zero overall average
        // stops the method, so the thresholds below are never compared against an empty history.
        var allAdUnitAverageCpm = decisionMaker.interstitialModel.getAvgHistoricCpm()
        var recentAdUnitAverageCpm = decisionMaker.interstitialModel.getAvgHistoricCpm(5)
        println("mediation log: adsSdk: multiMediation: interstitialController: checkAndDestroyLowestCpmAd 5: $allAdUnitAverageCpm, $recentAdUnitAverageCpm, $highestCpm")
        if (allAdUnitAverageCpm == 0.0) {
            return
        }
        // At most one unit is destroyed per call, because each destroy is followed by break.
        for(adUnitName in eligibleAdUnits){
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
            if (adUnit == null)
                continue
            // A source-5 unit with zero cpm is destroyed when the best loaded cpm is high enough.
            // For example, a recent average of 2.0 and a multiplier of 1.5 give a threshold of
            // 3.0, so a highest cpm of 3.2 destroys it.
            if (adUnit.mediationSource == 5 && adUnit.cpm == 0.0) {
                if (recentAdUnitAverageCpm == 0.0)
                    continue
                if (highestCpm >= (recentAdUnitAverageCpm * interstitialCaching.admobDefaultDestroyMultiplier)) {
                        println("mediation log: adsSdk: multiMediation: interstitialController: checkAndDestroyLowestCpmAd 6: destroying ${adUnit.name}")
                    destroyAndReloadAdUnit(adUnit, "ADMOB_DEFAULT_DESTROY")
                    break
                }
            } else {
                // Other units are destroyed when they fall under a fraction of the overall
                // average. For example, an average of 4.0 and a threshold of 0.5 give 2.0, so a
                // unit at 1.8 is destroyed.
                if (adUnit.cpm < (allAdUnitAverageCpm * interstitialCaching.reloadCpmThreshold)) {
                        println("mediation log: adsSdk: multiMediation: interstitialController: checkAndDestroyLowestCpmAd 7: destroying ${adUnit.name}")
                    destroyAndReloadAdUnit(adUnit, "IT_THRESHOLD_HIGHER")
                    break
                }
            }
        }

    }

    /**
     * Clearing loaded and cpm removes the unit from sortedAdUnitNames at once, so it can no longer
     * be chosen for show before any reload completes.
     */
    private suspend fun destroyAndReloadAdUnit(adUnit: AdUnit, reason: String) {
        adUnit.loaded = false
        adUnit.cpm = 0.0
        AdmonMediation.instance.featureController.unifiedTracking.destroyTracking(
            adUnit,
            "multiMediationItCaching", reason, 1
        )

        // Only ad type 1 units are reloaded; other types stay unloaded after being destroyed.
        if (adUnit.mediationAdType == 1)
            decisionMaker.interstitialModel.calculateFloorAndLoad(adUnit.name, "IT_THRESHOLD_HIGHER")

    }

    private fun getRvInItAdjustedCpm(adUnit: AdUnit): Double {
        return adUnit.cpm
    }

    /**
     * True when at least one candidate is loaded; the sorted list is rebuilt twice here, once for
     * the log line and once for the check.
     */
    fun isAnyAdAvailable (returnTrueIfAnyAdUnitInLoading: Boolean): Boolean {
        println("mediation log: adsSdk: multiMediation: interstitialController: loadedAdUnits:" + sortedAdUnitNames)
        return sortedAdUnitNames.isNotEmpty()
    }

    suspend fun showAnyAdAvailable (): Boolean {
        // Takes one snapshot so that the default-unit comparison and the fallback loop use the
        // same ordering.
        val adUnitNames = sortedAdUnitNames
        if (adUnitNames.isEmpty())
            return false
        val admobDefaultAdUnits = decisionMaker.interstitialModel.admobDefaultLoadedAdUnits
        println("mediation log: adsSdk: multiMediation: interstitialController: admobDefaultAdUnits:" + admobDefaultAdUnits)
        var showStatus = false
        if (admobDefaultAdUnits.isNotEmpty()) {
            var historicAvg = decisionMaker.interstitialModel.getAvgHistoricCpm()
            var defaultShowMultiplier = interstitialCaching.admobDefaultShowMultiplier
            var highestCpmAdUnit = decisionMaker.getAdUnitForAdUnitName(adUnitNames[0])
            var highestCpm = 0.0
            if (highestCpmAdUnit != null)
                highestCpm = highestCpmAdUnit.cpm
            println("mediation log: adsSdk: multiMediation: interstitialController: historicAvg:$historicAvg, defaultShowMultiplier:$defaultShowMultiplier, highestLoadedAdCpm: ${highestCpm}")
            // Default units are tried first only when they are competitive. For example, a
            // historic average of 2.0 and a multiplier of 1.2 give 2.4, which beats a highest
            // loaded cpm of 2.0, so the defaults go first.
            if ((historicAvg * defaultShowMultiplier) >= highestCpm) {
                for (defaultAdUnitsLoop in admobDefaultAdUnits) {
                    println("mediation log: adsSdk: multiMediation: interstitialController: sending showCall default: $defaultAdUnitsLoop")
                    showStatus =
                        MultiMediationDecisionMaker.instance
                            .checkAndShowAd(defaultAdUnitsLoop, 1)
                    if (showStatus)
                        break
                }
            }
        }
        // Falls back to the sorted units from highest cpm down and stops at the first show that
        // succeeds; false means no candidate showed.
        if (showStatus == false){
            println("mediation log: adsSdk: multiMediation: interstitialController: sending showCall: $adUnitNames")
            for (adUnitNameLoop in adUnitNames) {
                println("mediation log: adsSdk: multiMediation: interstitialController: sending showCall Normal: ${adUnitNameLoop}")
                showStatus =
                    MultiMediationDecisionMaker.instance
                        .checkAndShowAd(adUnitNameLoop, 1)
                if (showStatus)
                    break
            }
        }
        println("mediation log: adsSdk: multiMediation: interstitialController: showStatus: $showStatus")
        return showStatus
    }


    /**
     * Gives the same candidate names as sortedAdUnitNames but without the loaded filter or
     * sorting.
     */
    fun getEligibleAdUnitNames(): List<String> {
        var adUnits: MutableList<String>
        if (interstitialCaching.interstitialCachingEnabled)
            adUnits = interstitialCaching.getAdUnitsToInit().toMutableList()
        else
            adUnits = mutableListOf(
                MultiMediationEligibility.getInstance().getDefaultAdUnitName(1)
            )
        return adUnits
    }

    /**
     * Returns the controller's own instance, so changes made through it apply to this controller.
     */
    fun getCachingInstance(): InterstitialCaching {
        return interstitialCaching
    }

    // called whenever an adUnit is loaded, with the adUnitName
    fun onAdLoaded(adUnitName: String) {
        var adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return

        // The cast requires every interstitial unit looked up here to be an AdUnitIt; a successful
        // load resets its retry count so the next failure starts from the shortest delay.
        adUnit = adUnit as AdUnitIt
        adUnit.resetReloadBucketRetryAttempt()
    }

    fun onAdLoadFailed(adUnitName: String) {
        var adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        adUnit = adUnit as AdUnitIt
        if (interstitialCaching.interstitialCachingEnabled) {
            // The pair holds the reload cap first and the bucket index second, both chosen from
            // how many units are currently loaded.
            val currentCapAndAdUnitIndex = getBucketReloadCapValueIndex(
                decisionMaker.interstitialModel.numberOfLoadedAdUnits
            )
            println("mediation log: adsSdk: multiMediation: interstitialController: onAdLoadFailed: currentBucketReloadCap: ${currentCapAndAdUnitIndex.first}")
            // An index of -1 means no bucket matched, so a reload is scheduled with the returned
            // cap while the retry attempt stays unchanged.
            if (currentCapAndAdUnitIndex.second.toInt() == -1) {
                println("mediation log: adsSdk: multiMediation: interstitialController: onAdLoadFailed: error in getting reloadCpm, scheduling exponential retry")
                scheduleAdUnitReload(adUnit, currentCapAndAdUnitIndex.first.toInt())
            } else {
                // When the loaded count moves the unit into a different bucket, the retry count
                // starts over so the old bucket's attempts do not lengthen the new delay.
                if (currentCapAndAdUnitIndex.second.toInt() != adUnit.loadBucketIndex) {
                    println("mediation log: adsSdk: multiMediation: interstitialController: onAdLoadFailed: reloadCapIndex has changed, resetting retry attempt:")
                    adUnit.resetReloadBucketRetryAttempt()
                }
                adUnit.loadBucketIndex = currentCapAndAdUnitIndex.second.toInt()
                adUnit.incReloadBucketRetryAttempt()
                scheduleAdUnitReload(adUnit, currentCapAndAdUnitIndex.first.toInt())
            }
        } else {
            // Without caching there is no cap, so the delay grows with every consecutive failure.
            println("mediation log: adsSdk: multiMediation: interstitialController: caching disabled, scheduling exponential retry")
            adUnit.incReloadBucketRetryAttempt()
            scheduleAdUnitReload(adUnit, -1)
        }
    }

    // reloads the adUnit after an exponential backoff delay (capped at 2^6 seconds)
    private fun scheduleAdUnitReload(adUnitIt: AdUnitIt, bucketReloadCap: Int) {
        var retryAttempt = adUnitIt.reloadBucketRetryAttempt
        // With a cap, attempts above it count only the excess. For example, cap 2 and 5 attempts
        // give 3, so the wait is 8 seconds. At or under the cap the attempt count is kept, unless
        // the immediate-reload switch makes it 0.
        if (bucketReloadCap != -1) {
            if (bucketReloadCap < adUnitIt.reloadBucketRetryAttempt)
                retryAttempt = adUnitIt.reloadBucketRetryAttempt - bucketReloadCap
            else {
                if (interstitialCaching.immediateReloadSwitch == true) {
                    retryAttempt = 0
                }
            }
        }

        println("mediation log: adsSdk: multiMediation: interstitialController: scheduling reload, bucketReloadCap: $bucketReloadCap" + ",retryAttempt:" + adUnitIt.reloadBucketRetryAttempt + ", retryDelay:" + retryAttempt)
        // The shortest delay is 1 second, because 2^0 is 1. For example, 10 attempts with no cap
        // give min(6, 10) = 6, so the wait is 64 seconds.
        val delaySec = 2.0.pow(min(6, retryAttempt).toDouble())

        // The name is read before launch so the delayed coroutine reloads by name rather than
        // through the unit object.
        val name = adUnitIt.name
        CoroutineManager.launchDefault {
            delay(delaySec.toLong() * 1000)
            decisionMaker.interstitialModel.calculateFloorAndLoad(name, "retry_request")
        }

    }

    fun getBucketReloadCapValueIndex(numberOfLoadedAdUnits: Int): Pair<Int, Int> {
        return interstitialCaching.getBucketReloadCapValueIndex(numberOfLoadedAdUnits)

    }

    fun initialize() {
        println("mediation log: adsSdk: multiMediation: interstitialController: controller initialize")
        // The variant must be read and the caching config loaded before the model is initialized
        // and units are started, because every later call depends on interstitialCachingEnabled.
        val interstitialVariant: Int =
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_multi_mediation_inter_psg")
        println("mediation log: adsSdk: multiMediation: interstitialController: interstitial variant is: $interstitialVariant")
        interstitialCaching.loadInterstitialCaching(interstitialVariant)
        println("mediation log: adsSdk: multiMediation: interstitialController: initializing adModel")
        decisionMaker.interstitialModel.initialize()
        if (interstitialCaching.interstitialCachingEnabled)
            initializeAdUnits(
                interstitialCaching.getAdUnitsToInit(),
                interstitialCaching.getTimeToInitialize()
            )
        else
            initializeAdUnits(mutableListOf(MultiMediationEligibility.getInstance().getDefaultAdUnitName(1)), 30)
    }



    private fun initializeAdUnits(
    adUnitsToInitialize: List<String>,
    timeToInitialize: Int
    ) {
        println("mediation log: adsSdk: multiMediation: interstitialController: initializing interstitial adUnits.")
        if (adUnitsToInitialize.isEmpty()) {
            println("mediation log: adsSdk: multiMediation: interstitialController: adUnits empty, returning. ")
            return
        }
        println("mediation log: adsSdk: multiMediation: interstitialController: starting adUnit initialization")
        // Initialization is staged in a background coroutine, so initialize returns at once.
        CoroutineManager.launchDefault {
            var firstExecutionDone: Boolean = false
            for (adUnitName in adUnitsToInitialize) {

                // Every unit after the first, including ones later skipped, first waits for enough
                // memory, passing timeToInitialize as the wait argument.
                if (firstExecutionDone != false)
                MediationUtil.waitForMinMemoryAvailable(timeToInitialize)
                firstExecutionDone = true
                println("mediation log: adsSdk: multiMediation: interstitialController: initializing adUnit: $adUnitName")


                var success: Boolean = false
                // Ad type 3 units are skipped and only type 1 units are initialized; any other
                // type logs a status of false.
                if (MediationUtil.getAdTypeForAdUnitName(adUnitName) == 3)
                    continue
                else if (MediationUtil.getAdTypeForAdUnitName(adUnitName) == 1)
                    success = decisionMaker.interstitialModel.initAdUnit(adUnitName, timeToInitialize)
                println("mediation log: adsSdk: multiMediation: interstitialController: InitStatus: $adUnitName::$success")

                // Only a successful init pauses timeToInitialize seconds before moving to the next
                // unit.
                if (success)
                    delay(timeToInitialize.toLong() * 1000)
            }
        }
    }

    fun getFloorMultipliers(loadedAdUnitsCount: Int): Pair<Double, Double> {
        return interstitialCaching.getBucketFloorMultiplier(loadedAdUnitsCount)
    }

    fun getAdmobFloorFixMultiplier(network_id: Int, listIndex: Boolean): Double {
        // Without caching the multiplier is 1.0, so floors are left as they are.
        if (isInterstitialCachingEnabled)
            return interstitialCaching.getAdmobFloorFixMultiplier(network_id, listIndex)
        else
            return 1.0
    }

    fun onAdDisplayed(adUnitName: String) {
        println("mediation log: adsSdk: multiMediation: interstitialController: onAdDisplayed received for $adUnitName")
    }

    /**
     * The dismiss callback is sent first, and then at most one low-value unit may be destroyed and
     * reloaded.
     */
    suspend fun onAdHidden(adUnitName: String) {
        AdmonMediation.instance.admonConfig.sendInterstitialAdDismissCallback()

        println("mediation log: adsSdk: multiMediation: interstitialController: onAdHidden received for $adUnitName")
        checkAndDestroyLowestCpmAd()
    }

    fun setTimeForNextInterstitial(timeInSeconds: String) {
    }

    fun updateUserCoolDownTimeNative(userCooldownTime: String) {
    }

    fun sendITAvailableTrackingNative(
        puzzleType: String,
        userCooldownTime: String,
        puzzleClearTime: String
    ) {
    }

    fun sendITGameViewRequestTrackingNative(puzzleType: String) {
    }

    val isInterstitialCachingEnabled: Boolean
        get() = interstitialCaching.interstitialCachingEnabled
}
