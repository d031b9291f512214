/*
 * Decides once whether multi-mediation applies and which mediation codes are eligible, keeping the
 * result in one lazily created shared instance. checkIsMultiMediationEnabled caches the outcome of
 * loadRuntimesAndCheckEligible, which reads an experiment variant, picks a runtime string for it
 * and hands that string to loadRuntimes. loadRuntimes replaces eligibleMediation first with the
 * string's default list, then with the list of the first source entry matching the user's install
 * source, payer status and calendar day. getDefaultAdUnitName and isAdUnitMediationEligible only
 * read that list, which holds "AM" and "MX" until a load changes it.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil

class MultiMediationEligibility private constructor() {

    /**
     * Set after the first check, so later calls return the cached result, even when it is false.
     */
    private var eligibilityChecked = false
    /**
     * Order matters, because getDefaultAdUnitName uses only the first entry.
     */
    private var eligibleMediation : MutableList<String> = mutableListOf("AM","MX")

    companion object {
        private var multiMediationEligibility: MultiMediationEligibility? = null
        fun getInstance(): MultiMediationEligibility {
            if (multiMediationEligibility == null) {
                multiMediationEligibility = MultiMediationEligibility()
            }
            return multiMediationEligibility!!
        }
    }

    private fun loadRuntimesAndCheckEligible(): Boolean {

        try {
            val experimentVariant = if (AdmonMediation.instance.admonConfig.getIsDtBuild()) {
                AdmonMediation.instance.admonConfig.getExperimentVariant("admon_multi_mediation_dt_v1")
            } else {
                AdmonMediation.instance.admonConfig.getExperimentVariant("admon_multi_mediation_v1")
            }

            // Variant 0 returns before any runtime is loaded, so the initial list stays in place.
            if (experimentVariant == 0) {
                println("mediation log: adsSdk: multiMediation: eligibility: user in control, returning..")
                return false
            }

            // Only variants 1 to 3 have a runtime key; any other value gives "", which returns
            // false below.
            val runtime  =
                when (experimentVariant) {

                    1 ->
                        AdmonMediation.instance.admonConfig.getRuntime("admon_multimed_var1")

                    2 ->
                        AdmonMediation.instance.admonConfig.getRuntime("admon_multimed_var2")

                    3 ->
                        AdmonMediation.instance.admonConfig.getRuntime("admon_multimed_var3")
                    else -> ""
                }

            println("mediation log: adsSdk: multiMediation: eligibility: runtime string is: $runtime")

            if (runtime.isEmpty()) {
                return false
            }
            if (!loadRuntimes(runtime)) {
                println("mediation log: adsSdk: multiMediation: eligibility: load runtime failure, returning..")
                return false
            }

            println("mediation log: adsSdk: multiMediation: eligibility: All checks passed, MultiMediation Enabled.")

            return true
        }
        catch (e:Exception){
            AdmonMediation.instance.admonConfig.logException(e)
        }

        return false
    }

    private var isMultiMediationEligible = false
    
    fun checkIsMultiMediationEnabled(): Boolean {

        if (eligibilityChecked) {
            return isMultiMediationEligible
        } else {
            // Computed on the first call only, so later changes to the config or the user's state
            // are not seen.
            isMultiMediationEligible = loadRuntimesAndCheckEligible()
            eligibilityChecked = true
            return isMultiMediationEligible
        }
    }
    // 1: interstitial, 2: banner, 3: rewarded, 4: app open
    fun getDefaultAdUnitName(adUnitType : Int) : String {

        try {
            // Takes the first entry, upper-cased, and maps any code other than "LP" or "MX" to
            // "AM". For example, ["mx","AM"] with type 2 gives "MXBN0".
            val firstMediationInEligibileList =
                if (eligibleMediation.isNotEmpty()) {
                    when (eligibleMediation.get(0).uppercase()) {
                        "LP" -> "LP"
                        "MX" -> "MX"
                        else -> "AM"
                    }
                } else
                    "AM"

            if(adUnitType == 1)
                return "${firstMediationInEligibileList}IT0"
            if(adUnitType == 2)
                return "${firstMediationInEligibileList}BN0"
            if(adUnitType == 3)
                return "${firstMediationInEligibileList}RV0"
            if(adUnitType == 4)
                return "${firstMediationInEligibileList}AO0"
        }
        catch (e:Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }

        // Reached for a type outside 1 to 4 or after an exception.
        return ""
    }

    fun isAdUnitMediationEligible(adUnitName : String) : Boolean {

        val mediationCodeForAdUnitName = MediationUtil.getMediationCodeForAdUnitName(adUnitName)

        // Only the looked-up code is upper-cased, and list entries are compared as stored, so only
        // upper-case entries can match.
        return eligibleMediation.contains(mediationCodeForAdUnitName.uppercase())
    }

    // Format: <default list>:<source>@<payer min_max day>&<non-payer min_max day>@<mediation list>|...
    fun loadRuntimes( runtimesString : String) : Boolean {
        try {

            if(runtimesString.isBlank())
                return false

            // For example, "AM_MX:organic@0_30&3_10@MX_AM" splits into the default list "AM_MX"
            // and one source entry. Any parts after a second ":" are ignored.
            val runtimeslist = runtimesString.split(":")

            // The source part must be present, even if it is empty.
            if (runtimeslist.size < 2) {
                return false
            }

            // An empty default part keeps the current list.
            if (runtimeslist[0].isNotEmpty()) {
                eligibleMediation = runtimeslist[0].split("_").toMutableList()
            }
            println("mediation log: adsSdk: multiMediation: eligibility: default mediation list: $eligibleMediation")

            // A failure inside this block keeps the default list already assigned, and the method
            // still returns true.
            try {
                //check mediation eligibility parsing
                val installSource =
                    AdmonMediation.instance.admonConfig.userInstallSource
                val isUserPayer: Boolean =
                    AdmonMediation.instance.featureController.historicClient.userPayerStatus
                val calenderDay =
                    AdmonMediation.instance.featureController.historicClient.calenderDayForUser

                if (runtimeslist[1].isNotEmpty()) {
                    // Entries are checked in order, and the first one that passes every check
                    // wins.
                    val configuredNewInstallSource = runtimeslist[1].split("|").toMutableList()

                    for (source in configuredNewInstallSource) {

                        println("mediation log: adsSdk: multiMediation: eligibility: checking single source $source")

                        val runtimeStringsplitterRepre = source.split("@")

                        // Entries without exactly a source, a range pair and a list are skipped.
                        if (runtimeStringsplitterRepre.size != 3) {
                            continue
                        }

                        println("mediation log: adsSdk: multiMediation: eligibility: userInstallSource:${installSource} currentSource ${runtimeStringsplitterRepre[0]}")

                        // The install source is compared without regard to case.
                        if (runtimeStringsplitterRepre[0].lowercase() == installSource.lowercase()) {

                            println("mediation log: adsSdk: multiMediation: eligibility: userInstallSource:${installSource} valid for $configuredNewInstallSource")

                            // The range before "&" applies to payers and the one after it to
                            // non-payers.
                            val geoM = runtimeStringsplitterRepre[1].split("&")
                            if (geoM.size != 2) {
                                continue
                            }

                            val geoInfo = if (isUserPayer)
                                geoM[0].split("_")
                            else
                                geoM[1].split("_")

                            // Both bounds are inclusive. For a non-payer with "0_30&3_10", day 5
                            // passes and day 12 skips the entry. A non-numeric bound throws, so
                            // the remaining entries are abandoned.
                            if (geoInfo.size != 2) {
                                continue
                            } else {
                                // user's calendar day must lie within the configured range
                                if (calenderDay < geoInfo[0].toInt() || calenderDay > geoInfo[1].toInt()) {
                                    continue
                                }
                            }

                            println("mediation log: adsSdk: multiMediation: eligibility: userInstallSource: ${configuredNewInstallSource}, All checks passed, assigning mediation list")

                            // Replaces the whole list rather than merging it with the default.
                            eligibleMediation = runtimeStringsplitterRepre[2].split("_").toMutableList()

                            break
                        }
                    }
                }
            }
            catch (e:Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }

            println("mediation log: adsSdk: multiMediation: ELIGIBILITY: Final mediation list: $eligibleMediation")

            // Returns true even when no source entry matched, leaving the default list in effect.
            return true
        }
        catch (e:Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }

        return false
    }
}
