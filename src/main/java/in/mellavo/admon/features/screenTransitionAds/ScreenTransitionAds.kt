/*
 * Decides when to show a full-screen ad on a screen change, and keeps the counters that pace those
 * ads. initialize loads a runtime config chosen by experiment variant and, for users who qualify,
 * turns on featureEligibility; every public hook returns early while it is false. onScreenChange
 * decrements transitionCount and schedules a show when isCurTransitionEligibleToShowAd accepts the
 * screen pair. It can hold that schedule across an expected popup, then calls checkAndShowAd,
 * which runs checkTriggerConditions before asking AdmonMediation for an ad. onAdDisplayed,
 * onPuzzleClear and resetData move the per-puzzle counters, which saveData and loadData persist
 * through Settings.
 */
package `in`.mellavo.admon.features.screenTransitionAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdsSdkConstants
import `in`.mellavo.admon.util.GameInfo
import `in`.mellavo.admon.util.MediationUtil
import com.russhwolf.settings.Settings

class ScreenTransitionAds {
    /**
     * Master switch: set true only in checkAndUpdateFeatureEligibility and set false again by
     * checkTriggerConditions when the user stops qualifying.
     */
    private var featureEligibility: Boolean = false
    /**
     * Set once initialize has loaded a runtime and run the eligibility check; it stays false when
     * the flag is off or loading fails, so a later initialize call retries.
     */
    private var initDone: Boolean = false
    /**
     * Screen changes still needed before the next ad; reset to transitionFreqThreshold on
     * eligibility and after each displayed ad, and it blocks ads while above zero.
     */
    private var transitionCount = 0
    /**
     * Stored only when the user becomes eligible, which is why saveData can dereference it once
     * featureEligibility is true.
     */
    private var settings: Settings? = null
    /**
     * Puzzle clears still to pass before ads are allowed on a fresh puzzle; persisted under
     * STA_PUZ_GAP.
     */
    private var puzzleGap = 0
    /**
     * Ads shown on the current puzzle; zeroed on an eligible puzzle clear and persisted under
     * STA_SEEN.
     */
    private var numAdsSeenOnAPuzzle = 0
    private var dataResetForTheDay = false
    /**
     * popupComing from the previous onScreenChange call, kept so the next call can tell whether
     * the popup it announced actually appeared.
     */
    private var wasExpectingPopup: Boolean = false
    /**
     * True while an eligible transition is waiting to show, possibly across a popup, before
     * checkAndShowAd runs.
     */
    private var isShowScheduled: Boolean = false
    /**
     * Deadline for the expected popup, set to two units of MediationUtil.getCurrentTimestamp past
     * the announcing call, or -1 when no popup is expected.
     */
    private var wasExpectingPopupTimeLimit: Long = -1
    /**
     * Last non-popup screen, so that returning from a popup to the same screen does not count as a
     * transition.
     */
    private var lastScreenName = ""
    /**
     * Assigned only in loadRuntimes; the getters that read it without checking eligibility need
     * initialize to have loaded a runtime first, or lateinit access throws.
     */
    private lateinit var screenTransitionAdsRuntime: ScreenTransitionAdsRuntime

    /**
     * Records a transition_eligibility_fail counter for screen pairs that were looked up in
     * eligibleScreensData but rejected; accepted pairs record nothing.
     */
    private fun checkAndFireTransitionFailTrackingForEligibleScreen(
        isCurTransitionEligible: Boolean, prevScreen: String
    ) {
        if (!isCurTransitionEligible) {
            AdmonMediation.instance.admonConfig.trackCounter(
                "ad_tracking_max",
                "screen_transition",
                "transition_eligibility_fail",
                prevScreen + "@" + GameInfo.getScreenName(),
                "screen_switch",
                "",
                ""
            )
        }
    }

    /**
     * Only gate before the actual show call; the id 7 is the same one used for the
     * screenTransitionAdsCooldown check and the availability query.
     */
    private fun checkAndShowAd(prevScreen: String) {
        if (checkTriggerConditions(prevScreen)) {
            AdmonMediation.instance.admonConfig.showAnyAdAvailableNative(
                7,
                GameInfo.getScreenName(),
                GameInfo.getPuzzleInfo()
            )
        }
    }

    /**
     * The user qualifies only when they are not a no-ads payer, the payer-specific min diff is not
     * -1 and has been reached by calenderDayForUser, and the puzzle number is known and strictly
     * above minPuzzle. For example, with minPuzzle 10, puzzle 11 qualifies and puzzle 10 does not.
     */
    private fun checkAndUpdateFeatureEligibility(primitiveSettings: Settings) {
        if (!AdmonMediation.instance.featureController.historicClient.getUserNoAdsPayerStatus()) {
            val calDiff = AdmonMediation.instance.admonConfig.calenderDayForUser
            val userPayerStatus: Boolean =
                AdmonMediation.instance.featureController.historicClient.userPayerStatus
            val minDiff =
                if (userPayerStatus) screenTransitionAdsRuntime.payerMinDiff
                else screenTransitionAdsRuntime.nonPayerMinDiff
            if (minDiff != -1 && calDiff >= minDiff && AdmonMediation.instance.featureController.historicClient.getPuzzleNumber() != -1) {
                val puzzleNumber: Int =
                    AdmonMediation.instance.featureController.historicClient.getPuzzleNumber()
                if (puzzleNumber > screenTransitionAdsRuntime.minPuzzle) {
                    featureEligibility = true
                    // Starting at the threshold means the first ad also waits for a full run of
                    // screen transitions.
                    transitionCount = screenTransitionAdsRuntime.transitionFreqThreshold
                    settings = primitiveSettings
                    println("mediation log: adsSdk: sta: Feature eligible")
                    AdmonMediation.instance.admonConfig.checkAndInitAppOpenAds()
                    try {
                        // Skipped once resetData has run, so the zeroed counters are not
                        // overwritten by stored values.
                        if (!dataResetForTheDay) {
                            loadData(settings!!)
                        }
                    } catch (e: Exception) {
                        AdmonMediation.instance.admonConfig.logException(e)
                    }
                }
            }
        }
    }

    /**
     * Evaluates every condition instead of stopping at the first failure, so one trigger_fail
     * event records all reasons at once. There are eleven slots joined by "@": each slot in
     * trackStatus is "1" when its check blocked, and the slot in trackValue holds the remaining
     * time or the count that blocked.
     */
    private fun checkTriggerConditions(prevScreen: String): Boolean {
        if (!featureEligibility) {
            return false
        }

        if (AdmonMediation.instance.admonConfig.isAnyFullScreenAdPlaying) {
            return false
        }

        var isTrackStatus = true
        val trackStatus = Array(11) { "0" }
        val trackValue = Array(11) { "0" }
        // Each cooldown block below follows the same rule: a cooldown of -1 disables it, and
        // otherwise the ad is blocked while time since the last close is at most the cooldown. For
        // example, cooldown 30 and 12 elapsed blocks with 18 recorded as remaining.
        val currentTimestamp = AdmonMediation.instance.admonConfig.getTimeSinceLastClose(7)
        val timeRemaining =
            screenTransitionAdsRuntime.screenTransitionAdsCooldown - currentTimestamp
        println("mediation log: adsSdk: sta: checkTriggerConditions: screen transition cooldown left $timeRemaining")
        if (screenTransitionAdsRuntime.screenTransitionAdsCooldown != -1 && currentTimestamp <= screenTransitionAdsRuntime.screenTransitionAdsCooldown) {
            isTrackStatus = false
            trackStatus[0] = "1"
            trackValue[0] = timeRemaining.toString()
        }

        val currentTimestampForAo = AdmonMediation.instance.admonConfig.getTimeSinceLastClose(4)
        val timeRemainingForAo =
            screenTransitionAdsRuntime.appOpenAdsCooldown - currentTimestampForAo
        println("mediation log: adsSdk: sta: checkTriggerConditions: app open cooldown left $timeRemainingForAo")
        if (screenTransitionAdsRuntime.appOpenAdsCooldown != -1 && currentTimestampForAo <= screenTransitionAdsRuntime.appOpenAdsCooldown) {
            isTrackStatus = false
            trackStatus[1] = "1"
            trackValue[1] = timeRemainingForAo.toString()
        }

        val currentTimestampForAA = AdmonMediation.instance.admonConfig.getTimeSinceLastClose(6)
        val timeRemainingForAA =
            screenTransitionAdsRuntime.audioAdsCooldown - currentTimestampForAA
        println("mediation log: adsSdk: sta: checkTriggerConditions: audio ad cooldown left $timeRemainingForAA")
        if (screenTransitionAdsRuntime.audioAdsCooldown != -1 && currentTimestampForAA <= screenTransitionAdsRuntime.audioAdsCooldown) {
            isTrackStatus = false
            trackStatus[2] = "1"
            trackValue[2] = timeRemainingForAA.toString()
        }

        val currentTimestampForIt = AdmonMediation.instance.admonConfig.getTimeSinceLastClose(1)
        val timeRemainingForIt =
            screenTransitionAdsRuntime.itAdsCooldown - currentTimestampForIt
        println("mediation log: adsSdk: sta: checkTriggerConditions: it ad cooldown left $timeRemainingForIt")
        if (screenTransitionAdsRuntime.itAdsCooldown != -1 && currentTimestampForIt <= screenTransitionAdsRuntime.itAdsCooldown) {
            isTrackStatus = false
            trackStatus[3] = "1"
            trackValue[3] = timeRemainingForIt.toString()
        }

        val currentTimestampForRv = AdmonMediation.instance.admonConfig.getTimeSinceLastClose(3)
        val timeRemainingForRv =
            screenTransitionAdsRuntime.rvAdsCooldown - currentTimestampForRv
        println("mediation log: adsSdk: sta: checkTriggerConditions: rv ad cooldown left $timeRemainingForRv")
        if (screenTransitionAdsRuntime.rvAdsCooldown != -1 && currentTimestampForRv <= screenTransitionAdsRuntime.rvAdsCooldown) {
            isTrackStatus = false
            trackStatus[4] = "1"
            trackValue[4] = timeRemainingForRv.toString()
        }

        val currentTimestampForCps = AdmonMediation.instance.admonConfig.getTimeSinceLastClose(5)
        val timeRemainingForCps =
            screenTransitionAdsRuntime.midPuzzleAdsCooldown - currentTimestampForCps
        println("mediation log: adsSdk: sta: checkTriggerConditions: mid puzzle ad cooldown left $timeRemainingForCps")
        if (screenTransitionAdsRuntime.midPuzzleAdsCooldown != -1 && currentTimestampForCps <= screenTransitionAdsRuntime.midPuzzleAdsCooldown) {
            isTrackStatus = false
            trackStatus[5] = "1"
            trackValue[5] = timeRemainingForCps.toString()
        }

        println("mediation log: adsSdk: sta: checkTriggerConditions: puzzle gap $puzzleGap")
        // The gap only blocks fresh puzzles: once an ad has been seen on the current puzzle, more
        // ads there are limited by maxScreenTransitionAds instead.
        if (puzzleGap > 0 && numAdsSeenOnAPuzzle <= 0) {
            isTrackStatus = false
            trackStatus[6] = "1"
            trackValue[6] = puzzleGap.toString()
        }

        println("mediation log: adsSdk: sta: checkTriggerConditions: ads seen $numAdsSeenOnAPuzzle")
        if (numAdsSeenOnAPuzzle >= screenTransitionAdsRuntime.maxScreenTransitionAds) {
            isTrackStatus = false
            trackStatus[7] = "1"
            trackValue[7] = numAdsSeenOnAPuzzle.toString()
        }

        println("mediation log: adsSdk: sta: checkTriggerConditions: transition count $transitionCount")
        // Because onScreenChange decrements before it calls checkAndShowAd, a threshold of 3 lets
        // an ad show on the third qualifying screen change after the last ad (3, 2, 1, 0).
        if (transitionCount > 0) {
            isTrackStatus = false
            trackStatus[8] = "1"
            trackValue[8] = transitionCount.toString()
        }

        // The final false argument is passed through to isAnyAdAvailableNative unchanged.
        val isAdAvailable = AdmonMediation.instance.admonConfig.isAnyAdAvailableNative(
            7, GameInfo.getScreenName(),
            false
        )
        println("mediation log: adsSdk: sta: checkTriggerConditions: ad available $isAdAvailable")
        if (!isAdAvailable) {
            isTrackStatus = false
            trackStatus[9] = "1"
            trackValue[9] = "0"
        }

        val calDiff = AdmonMediation.instance.admonConfig.calenderDayForUser
        val userPayerStatus: Boolean =
            AdmonMediation.instance.featureController.historicClient.userPayerStatus
        val minDiff =
            if (userPayerStatus) screenTransitionAdsRuntime.payerMinDiff
            else screenTransitionAdsRuntime.nonPayerMinDiff
        val userNoAdsStatus =
            AdmonMediation.instance.featureController.historicClient.getUserNoAdsPayerStatus()
        println("mediation log: adsSdk: sta: checkTriggerConditions: pnp: calendar - minDiff - noAdsStatus $calDiff - $minDiff - $userNoAdsStatus")
        // Losing qualification here turns the whole feature off for the session, since
        // featureEligibility is never set true again after initialize.
        if (calDiff < minDiff || userNoAdsStatus) {
            isTrackStatus = false
            // save while still eligible, saveData() skips otherwise
            saveData()
            featureEligibility = false
            trackStatus[10] = "1"
            trackValue[10] =
                userPayerStatus.toString() + "_" + minDiff + "_" + calDiff + "_" + userNoAdsStatus
        }

        if (!isTrackStatus) {
            println("mediation log: adsSdk: sta: checkTriggerConditions: not showing ad: trigger fail state ${trackStatus.joinToString("@")}")
            AdmonMediation.instance.admonConfig.trackCounter(
                "ad_tracking_max",
                "screen_transition",
                "trigger_fail",
                trackStatus.joinToString("@"),
                trackValue.joinToString("@"),
                prevScreen + "@" + GameInfo.getScreenName(),
                ""
            )
        }
        return isTrackStatus
    }

    /**
     * eligibleScreensData values are read this way: 0 lets a screen count as the destination, 1 as
     * the source, 2 as either, and -1 as a destination blocks the transition outright. Pairs where
     * neither screen is listed return false without tracking.
     */
    private fun isCurTransitionEligibleToShowAd(prevScreen: String): Boolean {
        var isCurTransitionEligible = false
        if (MediationUtil.isStringValid(prevScreen) && MediationUtil.isStringValid(GameInfo.getScreenName())) {
            val curScreenName = GameInfo.getScreenName()

            // isEligible1 means leaving a puzzle screen and isEligible2 means entering one; the
            // two branches below are tried in that order.
            val isEligible1 =
                AdsSdkConstants.SCREEN_TRANSITION_JAM_ELIGIBLE_PUZZLE.contains(prevScreen)
            val isEligible2 =
                AdsSdkConstants.SCREEN_TRANSITION_JAM_ELIGIBLE_PUZZLE.contains(curScreenName)

            if (isEligible1 || isEligible2) {
                // puzzle transition
                if (!screenTransitionAdsRuntime.puzzleTransitionSwitch) {
                    println("mediation log: adsSdk: sta: puzzle transition switch is off")
                    return false
                }

                if (isEligible1 && screenTransitionAdsRuntime.eligibleScreensData.containsKey(curScreenName)) {
                    // leaving a puzzle: the current screen's value decides
                    val tmpValue =
                        screenTransitionAdsRuntime.eligibleScreensData[curScreenName]
                    // Example: leaving a puzzle to a screen mapped to 2 is eligible, while one
                    // mapped to 1 is not and is tracked as a fail.
                    if ((tmpValue != null && tmpValue == 0) || (tmpValue != null && tmpValue == 2)) {
                        isCurTransitionEligible = true
                    }
                    checkAndFireTransitionFailTrackingForEligibleScreen(
                        isCurTransitionEligible, prevScreen
                    )
                } else if (isEligible2 && screenTransitionAdsRuntime.eligibleScreensData.containsKey(prevScreen)) {
                    // entering a puzzle: the previous screen's value decides
                    val tmpValue =
                        screenTransitionAdsRuntime.eligibleScreensData[prevScreen]
                    if ((tmpValue != null && tmpValue == 1) || (tmpValue != null && tmpValue == 2)) {
                        isCurTransitionEligible = true
                    }
                    checkAndFireTransitionFailTrackingForEligibleScreen(
                        isCurTransitionEligible, prevScreen
                    )
                }
            } else {
                //other non puzzle screen switch
                if ((screenTransitionAdsRuntime.eligibleScreensData.containsKey(curScreenName) &&
                            screenTransitionAdsRuntime.eligibleScreensData.containsKey(
                                prevScreen
                            ))
                ) {
                    if (!screenTransitionAdsRuntime.otherScreensTransitionSwitch) {
                        // if other screen switch is off then return no
                        println("mediation log: adsSdk: sta: other screen transition switch is off")
                        return false
                    }

                    var isPrevScreenPuzzleOrPopup = false
                    var isCurScreenPuzzleOrPopup = false
                    val prevScreenValue =
                        screenTransitionAdsRuntime.eligibleScreensData[prevScreen]
                    val curScreenValue =
                        screenTransitionAdsRuntime.eligibleScreensData[curScreenName]

                    if (curScreenValue != null && curScreenValue == -1) {
                        checkAndFireTransitionFailTrackingForEligibleScreen(
                            false, prevScreen
                        )
                        return false
                    }

                    // check prev screen
                    if ((prevScreenValue != null && prevScreenValue == 1) || (prevScreenValue != null && prevScreenValue == 2)) {
                        isPrevScreenPuzzleOrPopup = true
                    }

                    // check cur screen
                    if ((curScreenValue != null && curScreenValue == 0) || (curScreenValue != null && curScreenValue == 2)) {
                        isCurScreenPuzzleOrPopup = true
                    }

                    // Either side is enough: a source value of 1 or 2, or a destination value of 0
                    // or 2.
                    isCurTransitionEligible = isPrevScreenPuzzleOrPopup || isCurScreenPuzzleOrPopup
                    checkAndFireTransitionFailTrackingForEligibleScreen(
                        isCurTransitionEligible, prevScreen
                    )
                }
            }

            println("mediation log: adsSdk: sta: isCurTransitionEligible: $isCurTransitionEligible")
        }
        return isCurTransitionEligible
    }

    /**
     * Reads the keys that saveData writes, defaulting both counters to 0 when nothing is stored.
     */
    private fun loadData(settings: Settings) {
        puzzleGap = settings.getInt("STA_PUZ_GAP", 0)
        numAdsSeenOnAPuzzle = settings.getInt("STA_SEEN", 0)
        println("mediation log: adsSdk: sta: load: puzzleGap $puzzleGap")
        println("mediation log: adsSdk: sta: load: numAdsSeenOnAPuzzle $numAdsSeenOnAPuzzle")
    }

    /**
     * Variant 0 is the control group and leaves the feature off; variants 1 and 2 pick a runtime
     * set, and any other variant passes an empty string. The result of the new runtime's
     * loadRuntimes decides whether initialize continues.
     */
    private fun loadRuntimes(): Boolean {
        val variant =
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_screen_transition_ads")
        if (variant == 0) {
            println("mediation log: adsSdk: sta: Feature in control, returning")
            return false
        }

        val runtimeKey = when (variant) {
            1 -> {
                AdmonMediation.instance.admonConfig.getRuntime("admon_sta_set1")
            }
            2 -> {
                AdmonMediation.instance.admonConfig.getRuntime("admon_sta_set2")
            }
            else -> {
                ""
            }
        }
        screenTransitionAdsRuntime = ScreenTransitionAdsRuntime()
        return screenTransitionAdsRuntime.loadRuntimes(runtimeKey)
    }

    /**
     * A displayed ad restarts the countdown; otherwise the count drops by one and never goes below
     * zero.
     */
    private fun updateTransitionCount(isAdDisplayed: Boolean) {
        if (isAdDisplayed) {
            transitionCount = screenTransitionAdsRuntime.transitionFreqThreshold
        } else {
            if (transitionCount > 0) {
                transitionCount -= 1
            } else {
                transitionCount = 0
            }
        }
        println("mediation log: adsSdk: sta: transition count $transitionCount")
    }

    fun getAppOpenAsStaReloadCpmThreshold(): Double {
        return screenTransitionAdsRuntime.appOpenReloadCpmThreshold
    }

    /**
     * Returns 0 while the feature is off, unlike the other getters, which read the runtime
     * directly.
     */
    fun getAppOpenReloadAdUnitCount() :Int{
        if (!featureEligibility) {
            return 0
        }
        return screenTransitionAdsRuntime.appOpenReloadCount
    }

    fun getAppOpenReloadAdUnits(): List<String> {
        return screenTransitionAdsRuntime.appOpenReloadAdUnits
    }

    fun getFeatureEligibility(): Boolean {
        return featureEligibility
    }

    /**
     * Returns the two multipliers in a fixed order, first then second.
     */
    fun getItCompareMultipliers(): DoubleArray {
        return doubleArrayOf(
            screenTransitionAdsRuntime.itCompareMultiplier1,
            screenTransitionAdsRuntime.itCompareMultiplier2
        )
    }

    fun getRewardFlowSwitch() = screenTransitionAdsRuntime.rewardFlow

    fun getRewardValue() = screenTransitionAdsRuntime.rewardValue

    fun getShowCallDelayVal() = screenTransitionAdsRuntime.showCallDelay

    fun getSplashScreenSwitch() = screenTransitionAdsRuntime.splashScreenSwitch

    /**
     * Runs the flag check, runtime load and eligibility check at most once after a successful
     * load; initDone is set even when the user turns out ineligible.
     */
    fun initialize(primitiveSettings: Settings) {
        if (initDone) {
            return
        }

        // A missing or non-true "sta" flag leaves initDone false.
        val isFeatureAvailable =
            AdmonMediation.instance.admonConfig.featureFlags["sta"] as Boolean?
        if (isFeatureAvailable == true) {
            val isFeatureLoaded: Boolean = loadRuntimes()
            if (!isFeatureLoaded) {
                return
            }
            checkAndUpdateFeatureEligibility(primitiveSettings)
            initDone = true
        }
    }

    /**
     * Uses its own itCompare min diffs, where -1 disables the check. For example, a payer with
     * itComparePayerMinDiff 3 on calenderDayForUser 5 gets true.
     */
    fun isEligibleForItAds(): Boolean {
        if (!featureEligibility) {
            return false
        }
        val calDiff = AdmonMediation.instance.admonConfig.calenderDayForUser
        val userPayerStatus: Boolean =
            AdmonMediation.instance.featureController.historicClient.userPayerStatus
        val minDiff =
            if (userPayerStatus) screenTransitionAdsRuntime.itComparePayerMinDiff
            else screenTransitionAdsRuntime.itCompareNonPayerMinDiff
        return if (calDiff >= minDiff && minDiff != -1) {
            true
        } else false
    }

    fun onAdDisplayed() {
        if (!featureEligibility) {
            return
        }
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_max", "screen_transition", "screen_change",
            GameInfo.getLastScreenName() + "@" + GameInfo.getScreenName(),
            "", "",
            ""
        )
        updateTransitionCount(true)
        // The gap is set one above the configured value because the current puzzle's own clear
        // also decrements it. With a configured gap of 2 it becomes 3, and clearing the current
        // puzzle leaves 2. The next two puzzles are then blocked and their clears bring it to 0.
        numAdsSeenOnAPuzzle++
        puzzleGap = screenTransitionAdsRuntime.puzzleGap + 1
        println("mediation log: adsSdk: sta: onAdDisplayed: puzzleGap - adsSeen $puzzleGap - $numAdsSeenOnAPuzzle")
    }

    /**
     * Only puzzle types in SCREEN_TRANSITION_JAM_ELIGIBLE_PUZZLE_TYPE reset the per-puzzle count
     * and consume one step of the gap.
     */
    fun onPuzzleClear(puzzleType: String) {
        if (!featureEligibility) {
            return
        }
        if (AdsSdkConstants.SCREEN_TRANSITION_JAM_ELIGIBLE_PUZZLE_TYPE.contains(puzzleType)) {
            numAdsSeenOnAPuzzle = 0
            puzzleGap = if (puzzleGap > 0) {
                puzzleGap - 1
            } else {
                0
            }
            println("mediation log: adsSdk: sta: onPuzzleClear: puzzleGap - adsSeen $puzzleGap - $numAdsSeenOnAPuzzle")
        }
    }

    /**
     * The order matters: the transition count is updated first, then any popup-held schedule is
     * checked, then expectations for the next call are stored, then a new schedule may be made.
     * Only on a non-popup screen with no popup announced does the scheduled ad actually run.
     */
    fun onScreenChange(
        isCurScreenPopup: Boolean, prevScreenName: String, popupComing: Boolean,
        anyFullScreenAdComing: Boolean, anyAnimationOrFtueComing: Boolean
    ) {
        if (!featureEligibility) {
            return
        }
        // Counts only changes onto listed screens that differ from the last non-popup screen, read
        // before lastScreenName is updated below.
        if (screenTransitionAdsRuntime.eligibleScreensData.containsKey(GameInfo.getScreenName()) && lastScreenName != GameInfo.getScreenName()) {
            updateTransitionCount(false)
        }

        // A popup was announced but a normal screen came instead, so the held show is dropped.
        if (!isCurScreenPopup && wasExpectingPopup && isShowScheduled) {
            println("mediation log: adsSdk: sta: onScreenChange reset show schedule isCurScreenPopup - wasExpectingPopup: $isCurScreenPopup - $wasExpectingPopup")
            isShowScheduled = false
        }

        if (!isCurScreenPopup) {
            lastScreenName = GameInfo.getScreenName()
        } else if (isShowScheduled) {
            // The popup came too late, after the deadline set by the previous call, so the
            // schedule is cancelled.
            if (wasExpectingPopup && (wasExpectingPopupTimeLimit < MediationUtil.getCurrentTimestamp())) {
                isShowScheduled = false
            } else if (wasExpectingPopup) {
                // the popup that shows up may not be one of the expected ones
                if (!screenTransitionAdsRuntime.popUpConsiderationVals.contains(GameInfo.getScreenName())) {
                    println("mediation log: adsSdk: sta: onScreenChange reset show schedule unmatched popup: ${GameInfo.getScreenName()}")
                    isShowScheduled = false

                    // tracking
                    AdmonMediation.instance.admonConfig.trackCounter(
                        "ad_tracking_max",
                        "screen_transition", "transition_eligibility_fail",
                        prevScreenName + "@" + GameInfo.getScreenName(),
                        GameInfo.getScreenName(), "", ""
                    )
                }
            }
        }

        wasExpectingPopup = popupComing
        // Overwritten on every call, so an expectation lasts only until the next screen change.
        wasExpectingPopupTimeLimit =
            if (wasExpectingPopup) MediationUtil.getCurrentTimestamp() + 2 else -1

        // A new schedule is only considered on a non-popup screen with no full-screen ad,
        // animation or FTUE coming.
        if (!isShowScheduled) {
            if (!anyFullScreenAdComing && !anyAnimationOrFtueComing && !isCurScreenPopup) {
                isShowScheduled = isCurTransitionEligibleToShowAd(prevScreenName)
            }
        }

        println("mediation log: adsSdk: sta: onScreenChange isShowScheduled: $isShowScheduled")

        // While a popup is announced or showing, the schedule is kept and the show waits for a
        // later non-popup change.
        if (popupComing || isCurScreenPopup) {
            println("mediation log: adsSdk: sta: onScreenChange expecting popup or current screen is popup, isShowScheduled: $isShowScheduled")
        } else {
            if (isShowScheduled) {
                checkAndShowAd(prevScreenName)
                // Cleared after the attempt whether or not checkTriggerConditions allowed the ad,
                // so one transition gives at most one try.
                isShowScheduled = false
            }
        }
    }

    /**
     * Zeroes both per-puzzle counters and persists them; dataResetForTheDay then stops
     * checkAndUpdateFeatureEligibility from reloading stored values.
     */
    fun resetData() {
        if (!featureEligibility) {
            return
        }
        puzzleGap = 0
        numAdsSeenOnAPuzzle = 0
        saveData()
        dataResetForTheDay = true
        println("mediation log: adsSdk: sta: resetting data on day change")
    }

    /**
     * Writes the keys that loadData reads; an exception from settings is logged, not thrown.
     */
    fun saveData() {
        if (!featureEligibility) {
            return
        }
        try {
            settings!!.putInt("STA_PUZ_GAP", puzzleGap)
            settings!!.putInt("STA_SEEN", numAdsSeenOnAPuzzle)
            println("mediation log: adsSdk: sta: data saved: puzzleGap - adsSeen $puzzleGap - $numAdsSeenOnAPuzzle")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }
}
