/*
 * Manages a set of rewarded-video ad units that are set up one after another: the first one now,
 * the rest later on a timer. initialize must run first; it loads the runtime settings and decides
 * from the user's calendar day and payer status whether multiple units and the vi option are
 * allowed. initAdUnits then parses the name-to-id map and registers every unit from video_0
 * upward. It creates an ad object only for video_0 and queues the others.
 * scheduleAdUnitInitializer and initialiseAdUnit then call each other through delayed tasks,
 * emptying that queue while the unit allowance, the retry count and a memory check permit.
 */
package `in`.mellavo.admon.features.rvCachingV2

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.DecisionMakerInterFace
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object MultipleRvCaching {

    /**
     * Unit name to ad unit id map parsed from the MULTIPLE_REWARDED entry; null until initAdUnits
     * parses it.
     */
    private var rvAdUnitIds: JsonObject? = null
    var featureEligibility = false
        private set
    private var initDone = false
    private var initAdUnitsDone = false
    /**
     * Sets the back-off delay in scheduleAdUnitInitializer; it rises with each scheduled attempt
     * and returns to 0 after a unit passes the memory check.
     */
    internal var initRetryCount = 0
    /**
     * Number of extra units still allowed beyond video_0; each unit started from the queue lowers
     * it by one, and at 0 the scheduler stops.
     */
    internal var maxUnitsAllowed = 0
    private var isEligibleForMultipleAdUnits = false
    private var canUseMultipleAdUnits = false
    var isViEnabled = false
        private set
    lateinit var decisionMaker: DecisionMakerInterFace
    internal lateinit var multipleRvCachingRuntime: MultipleRvCachingRuntime
    /**
     * Names registered without an ad object, waiting to be created in order from the head of the
     * list.
     */
    internal val adUnitsLeftToInitialize = mutableListOf<String>()

    fun canUseMultipleAdUnits(): Boolean = canUseMultipleAdUnits

    /**
     * Builds the unit with fixed constants; only the name and id vary between units.
     */
    private fun createRvAdUnit(adUnitName: String, adUnitId: String): AdUnitRv {
        return AdUnitRv(
            0,
            adUnitName,
            3,
            adUnitId,
            "w2e",
            "max_multiple_rv",
            3,
            1
        )
    }

    /**
     * Always records the name-to-unit and id-to-name mappings. With createAdObj it also creates
     * the ad object and, while extra units remain, schedules the next queue step after the
     * runtime's time-to-initialize, given in seconds. Without it, the name is queued once, never
     * twice.
     */
    internal fun initialiseAdUnit(adUnitName: String, createAdObj: Boolean) {
        val adUnitId = rvAdUnitIds!![adUnitName]!!.jsonPrimitive.content
        val adUnitObj = createRvAdUnit(adUnitName, adUnitId)
        decisionMaker.getRewardedAdModel().updateNameToAdUnitMap(adUnitName, adUnitObj)
        decisionMaker.getRewardedAdModel().updateAdUnitIdToNameMap(adUnitId, adUnitName)
        if (createAdObj) {
            AdmonMediation.instance.admonConfig.createRvAdObj(adUnitId)
            if (maxUnitsAllowed > 0)
            {
                Logger.d("mediation log: adsSdk: multiple video: init logic: scheduleRVAdUnitInitializer: $adUnitName $adUnitId")
                ExecutorUtil.scheduleTask(
                    {
                        scheduleAdUnitInitializer()
                    },
                    multipleRvCachingRuntime.timeToInitialize * 1000L,
                    {
                        Logger.e("mediation log: multiple video: exception while scheduling RV init", it)
                    }
                )
            }
        }
        else {
            if (!adUnitsLeftToInitialize.contains(adUnitName))
                adUnitsLeftToInitialize.add(adUnitName)
        }
    }

    private fun loadRuntimes(): Boolean {
        // Joins the three caching-set runtime strings with "#" into one string for the runtime
        // parser.
        val rv1Runtime =
            AdmonMediation.instance.admonConfig.getRuntime("admon_w2e_caching_set1") + "#" +
                    AdmonMediation.instance.admonConfig.getRuntime("admon_w2e_caching_set2") + "#" +
                    AdmonMediation.instance.admonConfig.getRuntime("admon_w2e_caching_set3")
        // Assigned before the parse result is checked, so the runtime object exists even when
        // loadRuntimes returns false.
        multipleRvCachingRuntime = MultipleRvCachingRuntime()
        if (!multipleRvCachingRuntime.loadRuntimes(rv1Runtime)) {
            return false
        }
        return true
    }

    /**
     * Takes the head of the queue and, after a back-off delay, creates its ad object if memory
     * allows; otherwise it tries again with a longer delay.
     */
    internal fun scheduleAdUnitInitializer() {
        if (adUnitsLeftToInitialize.size <= 0) {
            return
        }
        val availableMem = AdmonMediation.instance.admonConfig.deviceAvailableMemory.toLong()
        val memoryAvailable = multipleRvCachingRuntime.minMemoryAvailable
        val adUnit = adUnitsLeftToInitialize.firstOrNull()
        // Back-off delay doubles with every retry, capped at 40 seconds
        val coolDownTime =
            (1L shl (initRetryCount - 1)) *
                    10000L
        val delayMs = coolDownTime.coerceAtMost(40000L)
        Logger.d("mediation log: adsSdk: multiple video: init logic: scheduleAdUnitInitializer: ${maxUnitsAllowed} $adUnit")
        if (maxUnitsAllowed > 0 && MediationUtil.isStringValid(adUnit)) {
            if (rvAdUnitIds!!.containsKey(adUnit)) {
                initRetryCount += 1
                // The count is raised before the task runs, so a failed memory check followed by a
                // rescheduled attempt waits longer.
                ExecutorUtil.scheduleTask(
                    {
                        Logger.d("mediation log: adsSdk: multiple video: init logic: scheduleAdUnitInitializer: availableMemory ${availableMem} ${multipleRvCachingRuntime.minMemoryAvailable}")
                        // A threshold of -1 skips the memory check
                        if (memoryAvailable == -1 || availableMem > memoryAvailable) {
                            maxUnitsAllowed -= 1
                            initRetryCount = 0
                            val nextAdUnit = adUnitsLeftToInitialize.firstOrNull()
                            if (nextAdUnit != null) {
                                // Passing true creates the ad object and, while units remain,
                                // schedules the next step of this chain.
                                initialiseAdUnit(nextAdUnit, true)
                            } else {
                                AdmonMediation.instance.admonConfig.trackCounter(
                                    "ad_tracking_exception", "multiple_videos",
                                    "no_more_ad_units_to_initialize@$adUnit", "", "", "", ""
                                )
                            }
                            // Drops the head entry that was just handled; initialiseAdUnit with
                            // true never adds to the queue, so the head is still that entry.
                            adUnitsLeftToInitialize.removeAt(0)
                        } else {
                            Logger.d(
                                "mediation log: adsSdk: multiple video: adUnit is not initialising due to " +
                                        "memory check, either -1 or available memory is less than threshold"
                            )
                            // Starts another attempt from the scheduler, which reads memory again
                            // and uses the larger delay.
                            scheduleAdUnitInitializer()
                        }
                    },
                    delayMs,
                    {
                        Logger.e(
                            "mediation log: multiple video: exception while scheduling RV init from scheduler",
                            it
                        )
                    }
                )
                return
            }
        }

        // A head entry that fails the string check is dropped and the next one is tried. A valid
        // entry that is blocked by a zero allowance or is missing from the map stays queued.
        if (!MediationUtil.isStringValid(adUnit)) {
            adUnitsLeftToInitialize.removeAt(0)
            scheduleAdUnitInitializer()
            return
        }
    }

    fun initAdUnits(adUnitIdString: String): Boolean {
        // Returns early only after a complete run; a run that returns false leaves the flag unset,
        // so a later call parses again.
        if (initAdUnitsDone) {
            return true
        }
        val jsonObject = Json.parseToJsonElement(adUnitIdString).jsonObject
        if (!jsonObject.containsKey("MULTIPLE_REWARDED")) {
            featureEligibility = false
            return false
        }
        try {
            Logger.d(
                "mediation log: adsSdk: multiple video: init adUnits: " +
                        jsonObject["MULTIPLE_REWARDED"].toString()
            )
            // The MULTIPLE_REWARDED value is itself a JSON string, so it is parsed a second time
            // into the name-to-id map; an empty one parses as "{}" and is turned away below.
            val content = jsonObject["MULTIPLE_REWARDED"]?.jsonPrimitive?.content
            rvAdUnitIds = Json.parseToJsonElement(
                content?.ifEmpty { "{}" } ?: "{}"
            ).jsonObject
            if (content!!.isEmpty()) {
                Logger.d("mediation log: adsSdk: multiple video: null config received")
                featureEligibility = false
                isEligibleForMultipleAdUnits = false
                return false
            }

            // video_0 is created directly, so the allowance excludes it; a runtime maximum of 3
            // leaves 2 units for the scheduler.
            maxUnitsAllowed = multipleRvCachingRuntime.maxAdUnitsAllowed - 1
            // Needs the day-based eligibility from initialize, more than one configured unit and a
            // runtime maximum above 1. If any is missing, the allowance drops to 0 and only
            // video_0 is used.
            canUseMultipleAdUnits = isEligibleForMultipleAdUnits &&
                    (rvAdUnitIds!!.size > 1 && multipleRvCachingRuntime.maxAdUnitsAllowed > 1)
            if (!canUseMultipleAdUnits) {
                maxUnitsAllowed = 0
            }
            // Removes the fixed uppercase entries before registering the lowercase names from the
            // map.
            decisionMaker.getRewardedAdModel().removeAdUnitData("VIDEO_1")
            decisionMaker.getRewardedAdModel().removeAdUnitData("VIDEO_2")
            decisionMaker.getRewardedAdModel().removeAdUnitData("VIDEO_3")

            Logger.d("mediation log: adsSdk: multiple video: updateAdUnits object $rvAdUnitIds")
            var i = 0
            while (true) {
                // Gives names video_0, video_1 and so on. The scan stops at the first missing
                // index, so with keys video_0, video_1 and video_3, video_3 is never registered.
                val adName = "${"VIDEO".lowercase()}_${i}"
                val preExistingObject = decisionMaker.getRewardedAdModel().getAdUnitForName(adName)
                if (!rvAdUnitIds!!.containsKey(adName)) {
                    break
                }
                // A plain string value gives its content; any other JSON value gives its JSON
                // text.
                val adUnitId = (rvAdUnitIds!![adName] as? JsonPrimitive)?.content
                    ?: rvAdUnitIds!![adName].toString()
                // A unit already in the model keeps its object, takes the new id and is loaded at
                // once, instead of being queued.
                if (preExistingObject != null) {
                    preExistingObject.adUnitId = adUnitId
                    decisionMaker.getRewardedAdModel().updateNameToAdUnitMap(adName, preExistingObject)
                    AdmonMediation.instance.admonConfig.checkAndLoad(preExistingObject, "initial_request")
                } else {
                    // Only video_0 is created now; every other new name goes to the queue for the
                    // scheduler.
                    val shouldCreateAdObj =
                        adName == firstRvName

                    // A unit that fails the selective-init check is neither registered nor queued.
                    if (AdmonMediation.instance.admonConfig.checkAndVerifyAdUnitBasedOnSelectiveInit(adUnitId))
                        initialiseAdUnit(adName, shouldCreateAdObj)
                }
                i++
            }
        }
        catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            Logger.d("mediation log: adsSdk: multiple video: init exception: ${e.message}")
            return false
        }
        initAdUnitsDone = true
        return true
    }

    val firstRvName: String
        get() = "${"VIDEO".lowercase()}_0"

    /**
     * Runs its body only once, even when the feature flag is off or the runtimes fail to load.
     * Then featureEligibility, isEligibleForMultipleAdUnits and isViEnabled keep their false
     * defaults.
     */
    fun initialize(decisionMakerInterFace: DecisionMakerInterFace) {
        if (initDone) {
            return
        }
        initDone = true
        decisionMaker = decisionMakerInterFace
        val isFeatureEnabled =
            AdmonMediation.instance.admonConfig.featureFlags["rvcv2"] as Boolean?
        if (isFeatureEnabled != null && isFeatureEnabled) {
            if (!loadRuntimes()) {
                return
            }
            featureEligibility = true
            val calenderDay =
                AdmonMediation.instance.admonConfig.calenderDayForUser
            val isPayer =
                AdmonMediation.instance.featureController.historicClient
                    .userPayerStatus
            System.out.println("mediation log: adsSdk: multiple video: payer status $isPayer")
            // Payers and non-payers have separate minimum calendar days. -1 turns the option off;
            // for example, a minimum of 3 makes a user on day 5 eligible.
            var diffDay = if (isPayer) {
                multipleRvCachingRuntime.payerMinDiff
            } else {
                multipleRvCachingRuntime.nonPayerMinDiff
            }
            if (diffDay != -1 && calenderDay >= diffDay) {
                isEligibleForMultipleAdUnits = true
            }
            // The vi option uses its own pair of minimum days but the same payer rule and -1
            // meaning.
            diffDay = if (isPayer) {
                multipleRvCachingRuntime.payerViMinDiff
            } else {
                multipleRvCachingRuntime.nonPayerViMinDiff
            }
            if (diffDay != -1 && calenderDay >= diffDay) {
                isViEnabled = true
            } else {
                System.out.println(
                    "mediation log: adsSdk: multiple video: vi is not enabled for the session"
                )
            }
        }
    }

    /**
     * Clears only this flag. initDone stays set, so a later initialize call returns early and does
     * not set it again.
     */
    fun resetFeatureEligibility() {
        featureEligibility = false
    }

    /**
     * These getters read multipleRvCachingRuntime, which is assigned only inside initialize when
     * the feature flag is on.
     */
    val floorCalculationIndex: Int
        get() = multipleRvCachingRuntime.floorCalculationIndex

    val floorSwitch: Boolean
        get() = multipleRvCachingRuntime.floorSwitch

    val floorValue: Double
        get() = multipleRvCachingRuntime.floorMultiplier

    val otherSourceFloorConsideration: Boolean
        get() = multipleRvCachingRuntime.otherSourceBucketChangeEligible

    val reloadCooldown: Int
        get() = multipleRvCachingRuntime.reloadNotShownCooldown

    val maxRetryGap: Int
        get() = multipleRvCachingRuntime.maxRetryGap

    val minRetryGap: Int
        get() = multipleRvCachingRuntime.minRetryGap
}
