/*
 * Decides whether the user may see an IT ad by gating it on main-puzzle clears since the last IT
 * ad and on a cooldown since its last show time. initialize must run first: it checks a feature
 * flag, the inorganic-runtime flag and an experiment variant, loads thresholds into the model,
 * computes seven-day averages from the historic client, and only then turns the feature on.
 * loadData restores the counter and show time from the JSON that getSessionData writes.
 * onPuzzleClear counts main clears on a background coroutine, and resetParameters restarts the
 * count after a show marked by setItViewCallFromMainPuzzle.
 */
package `in`.mellavo.admon.features.itAdsPersonalisation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlin.math.floor

class ItAdsPersonalisationController {
    private val itAdsPersonalisationModel: ItAdsPersonalisationModel = ItAdsPersonalisationModel()
    /**
     * Becomes true only as the last step of a fully successful initialize; the public methods that
     * check it do nothing or return false until then.
     */
    private var isFeatureEnabled: Boolean = false

    // Data to be persisted
    private var numPuzzleCompleteSinceInterstitial: Int = 0
    /**
     * A value of 0 means no recorded show, so the elapsed time equals the current timestamp and
     * the cooldown is met unless coolDownTime is larger than that.
     */
    private var lastItPlacementShowTime: Long = 0L

    // Data used in runtime calcs
    private var avgPuzClearsLast7Days: Double = 0.0
    private var totalPuzzleClearLast7Days: Long = 0L
    private var dauDaysInLast7Days: Int = 0
    private var avgClearTimeLast7Days = 0.0
    /**
     * Only ever set to true here; once set, it stays set for the life of this object.
     */
    private var isAvgPuzzleLimitReached: Boolean = false
    private var itViewCallFromMainPuzzle: Boolean = false
    /**
     * initialize reads this once, so the setter must be called before initialize to have any
     * effect.
     */
    private var isAnyInorganicItRuntimesActive: Boolean = false

    /**
     * The history window runs from the D-7 midnight to the D-1 midnight, which leaves today out of
     * the average. For example, 21 clears over 7 active days gives an average of 3.0. With 4
     * clears today, 4 > floor(3.0) and the limit flag is set. With no active days the average is
     * 0, so a single clear today already sets it.
     */
    private suspend fun prepareCalculationData() {
        val todayMidNightTimeStamp = MediationUtil.getTodayMidNightTimeStampLocalMs()
        val dMinus1DayMidNightTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
        val dMinus7DayMidNightTimestamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(7)
        val historicClient = AdmonMediation.instance.featureController.historicClient

        val puzzleClearRecord = historicClient.getPuzzleClearDetailsLastNDays(dMinus7DayMidNightTimestamp, dMinus1DayMidNightTimeStamp, "main")
        val todayPuzzleClearRecord = historicClient.getPuzzleClearDetailsLastNDays(todayMidNightTimeStamp, todayMidNightTimeStamp, "main")
        val todayPuzzleClears = todayPuzzleClearRecord.first

        totalPuzzleClearLast7Days = puzzleClearRecord.first
        dauDaysInLast7Days = historicClient.getDauDaysLastNDays(dMinus7DayMidNightTimestamp, dMinus1DayMidNightTimeStamp)
        avgPuzClearsLast7Days = if (dauDaysInLast7Days != 0) totalPuzzleClearLast7Days.toDouble() / dauDaysInLast7Days.toDouble() else 0.0
        // The second value of the record is divided by the clear count, which gives an average per
        // clear; the check avoids dividing by zero when there were no clears.
        avgClearTimeLast7Days = if (totalPuzzleClearLast7Days != 0L) puzzleClearRecord.second.toDouble() / totalPuzzleClearLast7Days.toDouble() else 0.0
        if (todayPuzzleClears > floor(avgPuzClearsLast7Days)) {
            isAvgPuzzleLimitReached = true
        }
    }

    /**
     * This is called before the seven-day data is prepared, so the game is notified while
     * isFeatureEnabled is still false.
     */
    private fun sendFeatureEligibility() {
        AdmonMediation.instance.admonConfig.makeGameCall("mediationObj", "updateItAdPersonalisationStatus", "")
    }

    /**
     * The checks run in this order: disabled, then the above-average override, then the interval
     * and cooldown rule. For example, with puzzleInterval 3, coolDownTime 60000, 3 clears and
     * 30000 elapsed, the result is true with the logic switch on and false with it off.
     */
    fun canUserViewItAd(): Boolean {
        if (!isFeatureEnabled) {
            println("mediation log: itAdPersonalisation: feature not eligible")
            return false
        }
        if (itAdsPersonalisationModel.frequencyIncSwitch && isAvgPuzzleLimitReached) {
            println("mediation log: itAdPersonalisation: frequency inc switch is on and user cleared more puzzles than average")
            return true
        }
        val currTime = MediationUtil.getCurrentTimestamp()
        println("mediation log: itAdPersonalisation: num puzzle cleared since IT: $numPuzzleCompleteSinceInterstitial last IT show time: $lastItPlacementShowTime current time: $currTime")
        // Logic switch on: either condition is enough; off: both are required
        if (itAdsPersonalisationModel.frequencyLogicSwitch) {
            if (numPuzzleCompleteSinceInterstitial >= itAdsPersonalisationModel.puzzleInterval || currTime - lastItPlacementShowTime >= itAdsPersonalisationModel.coolDownTime) return true
        }
        else {
            if (numPuzzleCompleteSinceInterstitial >= itAdsPersonalisationModel.puzzleInterval && currTime - lastItPlacementShowTime >= itAdsPersonalisationModel.coolDownTime) return true
        }
        return false
    }

    /**
     * The keys written here must match the ones loadData reads.
     */
    fun getSessionData(): String {
        return buildJsonObject {
            put("numPuzzleCompleteSinceInterstitial", numPuzzleCompleteSinceInterstitial)
            put("lastItPlacementShowTime", lastItPlacementShowTime)
        }.toString()
    }

    suspend fun initialize() {
        var isFeatureActMap: Boolean? = AdmonMediation.instance.admonConfig.featureFlags["itAdsPer"] as Boolean?
        if (isFeatureActMap == null || isFeatureActMap == false) {
            println("mediation log: itAdPersonalisation: Feature not enabled in game")
            return
        }

        if (isAnyInorganicItRuntimesActive) {
            println("mediation log: itAdPersonalisation: user is eligible for any inorganic IT runtimes, do not start the feature")
            return
        }

        val expVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_it_personalization")
        if (expVariant == 0) {
            println("mediation log: itAdPersonalisation: Feature in control")
            return
        }

        // Only variants 1 to 3 pick a runtime name, and each picks the payer or non-payer runtime
        // from userPayerStatus.
        var runtimeName = ""
        when(expVariant) {
            1 -> {
                runtimeName = if (AdmonMediation.instance.featureController.historicClient.userPayerStatus) {
                    "admon_it_personalisation_payer_var1"
                } else {
                    "admon_it_personalisation_non_payer_var1"
                }
            }
            2 -> {
                runtimeName = if (AdmonMediation.instance.featureController.historicClient.userPayerStatus) {
                    "admon_it_personalisation_payer_var2"
                } else {
                    "admon_it_personalisation_non_payer_var2"
                }
            }
            3 -> {
                runtimeName = if (AdmonMediation.instance.featureController.historicClient.userPayerStatus) {
                    "admon_it_personalisation_payer_var3"
                } else {
                    "admon_it_personalisation_non_payer_var3"
                }
            }
        }
        val runtimeContent = AdmonMediation.instance.admonConfig.getRuntime(runtimeName)

        // If parsing fails, the method returns before the game is notified, and the feature stays
        // disabled.
        if (!itAdsPersonalisationModel.loadRuntimes(runtimeContent)) {
            println("mediation log: itAdPersonalisation: Runtimes not parsed correctly")
            return
        }
        sendFeatureEligibility()

        prepareCalculationData()

        // The eligibility counter is only sent in the first session of the day; paired values are
        // joined with "@".
        if (AdmonMediation.instance.featureController.historicClient.userCurrDaySessionCount == 1) {
            AdmonMediation.instance.admonConfig.trackCounter("ad_tracking_max",
                "it_personalization", "user_eligibility",
                "$avgClearTimeLast7Days@$totalPuzzleClearLast7Days", dauDaysInLast7Days.toString(),
                "${itAdsPersonalisationModel.puzzleInterval}@${itAdsPersonalisationModel.coolDownTime}",
                "${itAdsPersonalisationModel.frequencyLogicSwitch}@${itAdsPersonalisationModel.frequencyIncSwitch}"
            )
        }
        isFeatureEnabled = true
    }

    /**
     * A missing key falls back to 0. Malformed JSON, or JSON that is not an object, throws from
     * the kotlinx parser to the caller.
     */
    fun loadData(serialisedData: String?) {
        if (!MediationUtil.isStringValid(serialisedData)) {
            return
        }
        val jObjData = Json.parseToJsonElement(serialisedData ?: "").jsonObject
        numPuzzleCompleteSinceInterstitial = jObjData["numPuzzleCompleteSinceInterstitial"]?.jsonPrimitive?.int ?: 0
        lastItPlacementShowTime = jObjData["lastItPlacementShowTime"]?.jsonPrimitive?.long ?: 0L
        println("mediation log: itAdPersonalisation: last session data num puzzle cleared: $numPuzzleCompleteSinceInterstitial last IT show time: $lastItPlacementShowTime")
    }

    fun onPuzzleClear(puzzleType: String) {
        if (!isFeatureEnabled) return
        // The work runs on a background coroutine, so a canUserViewItAd call made right after this
        // may not yet see the new count or flag.
        CoroutineManager.launchDefault {
            // Lowercases the type and keeps only letters, so "Main_Puzzle-2" becomes "mainpuzzle"
            // and counts as a main puzzle.
            val gameMode = puzzleType.lowercase().replace(Regex("[^a-z]"), "")
            if (!gameMode.contains("main")) {
                return@launchDefault
            }
            numPuzzleCompleteSinceInterstitial += 1
            val todayMidNightTimeStamp = MediationUtil.getTodayMidNightTimeStampLocalMs()
            val historicClient = AdmonMediation.instance.featureController.historicClient
            val puzzleClearRecord = historicClient.getPuzzleClearDetailsLastNDays(
                todayMidNightTimeStamp,
                todayMidNightTimeStamp,
                "main"
            )
            val todayPuzzleClears: Long = puzzleClearRecord.first
            // The flag guard makes the frequency-increase counter fire at most once, after which
            // the override in canUserViewItAd applies.
            if (itAdsPersonalisationModel.frequencyIncSwitch && todayPuzzleClears > floor(
                    avgPuzClearsLast7Days
                ) && !isAvgPuzzleLimitReached
            ) {
                isAvgPuzzleLimitReached = true
                AdmonMediation.instance.admonConfig.trackCounter(
                    "ad_tracking_max",
                    "it_personalization",
                    "user_frequency_increase",
                    totalPuzzleClearLast7Days.toString(), dauDaysInLast7Days.toString(),
                    todayPuzzleClears.toString(), ""
                )
            }
        }
    }

    /**
     * The count only resets after an IT view flagged as coming from the main puzzle. Clearing the
     * flag means a later call does nothing until the flag is set again.
     */
    fun resetParameters() {
        if (!isFeatureEnabled) return
        if (!itViewCallFromMainPuzzle) return

        numPuzzleCompleteSinceInterstitial = 0
        lastItPlacementShowTime = MediationUtil.getCurrentTimestamp()
        itViewCallFromMainPuzzle = false
    }

    fun setIsAnyInorganicItRuntimesActive(isActive: Boolean) {
        isAnyInorganicItRuntimesActive = isActive
    }

    fun setItViewCallFromMainPuzzle(isInvokedFromMainPuzzle: Boolean) {
        itViewCallFromMainPuzzle = isInvokedFromMainPuzzle
    }
}
