/*
 * Parses a colon-separated runtime configuration string into the public settings that screen
 * transition ads read, such as cooldowns per placement, thresholds, switches, eligible screens and
 * app-open reload options. loadRuntimes is the entry point: it reads fields 0 to 17 in order and
 * hands the eligible-screens field and the app-open unit field to the two private helpers. Until a
 * load succeeds, the fields keep their declared defaults. When a load fails partway, the values
 * assigned before the failing field are kept, and the call returns false.
 */
package `in`.mellavo.admon.features.screenTransitionAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil

class ScreenTransitionAdsRuntime {
    /*
    * runtime (fields separated by ':'):
    * payer diff (payer_nonPayer) : minimum puzzle for screen transition :
    * screen transition freq threshold : placement cooldowns (ST_AO_AU_IT_RV_M) :
    * puzzle gap for screen transition popup : max screen transition ads to be shown :
    * popUpConsiderationVals (eg: score@level) or -1 for not considering :
    * flow switches (puzzleTransition_otherScreensTransition) : eligible screens (screen@value^screen@value) :
    * it ads min diffs (payer_nonPayer) : it compare multipliers (multiplier1_multiplier2) :
    * app open reload ad units (eg: AO2_AO3) : app open reload count : app open reload cpm threshold :
    * reward flow : reward value : splash screen switch : show call delay
    * */
    var minPuzzle = 50
    var transitionFreqThreshold = 3
    var payerMinDiff = -1
    var nonPayerMinDiff = 14
    var screenTransitionAdsCooldown = 180
    var appOpenAdsCooldown = 180
    var audioAdsCooldown = -1
    var itAdsCooldown = 120
    var rvAdsCooldown = 60
    var midPuzzleAdsCooldown = -1
    /**
     * Replaced by a new list only when field 6 is not "-1". Otherwise it keeps its current
     * contents, which start empty.
     */
    var popUpConsiderationVals: MutableList<String> = mutableListOf()
    var puzzleGap = 0
    var maxScreenTransitionAds = 0
    var puzzleTransitionSwitch = true
    var otherScreensTransitionSwitch = false
    /**
     * Maps each sanitized screen name to its integer value. Each call to loadEligibleScreensData
     * replaces the whole map.
     */
    var eligibleScreensData = mapOf<String, Int>().toMutableMap()
    var itComparePayerMinDiff = -1
    var itCompareNonPayerMinDiff = 14
    var itCompareMultiplier1 = 1.5
    var itCompareMultiplier2 = 1.2
    /**
     * Holds names such as "app_open_2" built from field 11, not the raw abbreviations.
     */
    var appOpenReloadAdUnits = listOf<String>()
    var appOpenReloadCount = 0
    var appOpenReloadCpmThreshold = 0.0
    var rewardFlow = false
    var rewardValue = 0
    var splashScreenSwitch = false
    var showCallDelay = 0

    /**
     * Splits on "_" and keeps only elements that start with "AO" and have more text after it, then
     * parses that text as an integer. For example, "AO2_AO3" gives ["app_open_2", "app_open_3"],
     * and "AO02" also gives "app_open_2". Other elements are skipped without logging, so empty
     * input gives an empty list.
     */
    private fun getAdUnitNamesFromAbbreviation(abbreviation: String): MutableList<String> {
        val adUnitNames = mutableListOf<String>()
        val elements = abbreviation.split("_")

        for (element in elements) {
            if (element.startsWith("AO") && element.length > 2) {
                var adUnitName = ""
                try {
                    adUnitName = "app_open_" + Integer.parseInt(element.substring(2))
                } catch (e: NumberFormatException) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
                // adUnitName stays empty only when parsing failed, so this check skips failed
                // elements.
                if (adUnitName.isNotEmpty()) {
                    adUnitNames.add(adUnitName)
                }
            }
        }
        return adUnitNames
    }

    /**
     * Input such as "home@5^settings@3" gives two entries, with each name passed through
     * sanitizeToLowercaseAlphabets. An entry without exactly one "@", or with a value that is not
     * an integer, is dropped. If a name repeats, the later entry wins in toMap.
     */
    private fun loadEligibleScreensData(rawScreenScoresData: String) {
        val parsedData = rawScreenScoresData.split("^")
            .mapNotNull { entry ->
                entry.split("@").takeIf { it.size == 2 }
                    ?.let { MediationUtil.sanitizeToLowercaseAlphabets(it[0]) to it[1].toIntOrNull() }
                    ?.takeIf { it.second != null }
            }
            .mapNotNull { (screenName, score) ->
                if (score != null) screenName to score else null
            }
        eligibleScreensData = parsedData.toMap() as MutableMap<String, Int>
    }

    /**
     * Returns true only when every one of fields 0 to 17 parses. Any fields after index 17 are
     * ignored.
     */
    fun loadRuntimes(runtimeString: String): Boolean {
        if (!MediationUtil.isStringValid(runtimeString)) return false
        try {
            val fields = runtimeString.split(":")
            // Too few fields are rejected before any setting is changed.
            if (fields.size < 18) return false

            // For example, "14_20" sets payerMinDiff to 14 and nonPayerMinDiff to 20.
            val payerDiffValues = fields[0].split("_")
            if (payerDiffValues.size < 2) return false
            // A value that is not a number makes toInt throw, and the catch block below turns that
            // into false.
            payerMinDiff = payerDiffValues[0].toInt()
            nonPayerMinDiff = payerDiffValues[1].toInt()
            minPuzzle = fields[1].toInt()
            transitionFreqThreshold = fields[2].toInt()
            // The order follows the header, ST_AO_AU_IT_RV_M. For example, "180_180_-1_120_60_-1"
            // fills the six cooldowns in turn.
            val placementCooldowns = fields[3].split("_")
            if (placementCooldowns.size < 6) return false
            screenTransitionAdsCooldown = placementCooldowns[0].toInt()
            appOpenAdsCooldown = placementCooldowns[1].toInt()
            audioAdsCooldown = placementCooldowns[2].toInt()
            itAdsCooldown = placementCooldowns[3].toInt()
            rvAdsCooldown = placementCooldowns[4].toInt()
            midPuzzleAdsCooldown = placementCooldowns[5].toInt()
            puzzleGap = fields[4].toInt()
            maxScreenTransitionAds = fields[5].toInt()
            // For example, "score@level" becomes two sanitized entries.
            if (fields[6] != "-1") {
                popUpConsiderationVals = fields[6].split("@").toMutableList()
                for (i in popUpConsiderationVals.indices) {
                    popUpConsiderationVals[i] = MediationUtil.sanitizeToLowercaseAlphabets(popUpConsiderationVals[i])
                }
            }
            val screenTransitionSwitches = fields[7].split("_")
            if (screenTransitionSwitches.size < 2) return false
            // Only the exact text "1" turns a switch on, and any other value turns it off. The
            // same rule holds for rewardFlow and splashScreenSwitch.
            puzzleTransitionSwitch = screenTransitionSwitches[0] == "1"
            otherScreensTransitionSwitch = screenTransitionSwitches[1] == "1"
            // Unlike field 6, "-1" here rejects the whole load. By this point the settings from
            // fields 0 to 7 are already updated.
            if (fields[8] == "-1") return false
            loadEligibleScreensData(fields[8])
            val itCompareData = fields[9].split("_")
            if (itCompareData.size < 2) return false
            itComparePayerMinDiff = itCompareData[0].toInt()
            itCompareNonPayerMinDiff = itCompareData[1].toInt()
            val itCompareMultipliersData = fields[10].split("_")
            if (itCompareMultipliersData.size < 2) return false
            itCompareMultiplier1 = itCompareMultipliersData[0].toDouble()
            itCompareMultiplier2 = itCompareMultipliersData[1].toDouble()
            // Unrecognized unit tokens never fail the load; they are just left out.
            appOpenReloadAdUnits = getAdUnitNamesFromAbbreviation(fields[11])
            appOpenReloadCount = fields[12].toInt()
            appOpenReloadCpmThreshold = fields[13].toDouble()
            rewardFlow = fields[14] == "1"
            rewardValue = fields[15].toInt()
            splashScreenSwitch = fields[16] == "1"
            showCallDelay = fields[17].toInt()
            // The logs are printed only after every field has parsed.
            println("mediation log: adsSdk: sta: runtime: payerMinDiff: $payerMinDiff")
            println("mediation log: adsSdk: sta: runtime: nonPayerMinDiff: $nonPayerMinDiff")

            println("mediation log: adsSdk: sta: runtime: minPuzzle: $minPuzzle")
            println("mediation log: adsSdk: sta: runtime: transitionFreqThreshold: $transitionFreqThreshold")
            println("mediation log: adsSdk: sta: runtime: placement cooldowns: $placementCooldowns")

            println("mediation log: adsSdk: sta: runtime: puzzleGap: $puzzleGap")
            println("mediation log: adsSdk: sta: runtime: maxScreenTransitionAds: $maxScreenTransitionAds")

            println("mediation log: adsSdk: sta: runtime: popUpConsiderationVals: $popUpConsiderationVals")

            println("mediation log: adsSdk: sta: runtime: transitionSwitches: $screenTransitionSwitches")
            println("mediation log: adsSdk: sta: runtime: eligibleScreensData: $eligibleScreensData")
            println("mediation log: adsSdk: sta: runtime: it compare min diffs: $itCompareData")
            println("mediation log: adsSdk: sta: runtime: itCompareMultipliersData: $itCompareMultipliersData")

            println("mediation log: adsSdk: sta: runtime: appOpenReloadAdUnits: $appOpenReloadAdUnits")
            println("mediation log: adsSdk: sta: runtime: appOpenReloadCount: $appOpenReloadCount")
            println("mediation log: adsSdk: sta: runtime: appOpenReloadCpmThreshold: $appOpenReloadCpmThreshold")

            println("mediation log: adsSdk: sta: runtime: rewardFlow: $rewardFlow")
            println("mediation log: adsSdk: sta: runtime: rewardValue: $rewardValue")

            println("mediation log: adsSdk: sta: runtime: splashScreenSwitch: $splashScreenSwitch")
            println("mediation log: adsSdk: sta: runtime: showCallDelay: $showCallDelay")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
        return true
    }
}
