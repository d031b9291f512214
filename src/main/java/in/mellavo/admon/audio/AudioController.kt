/*
 * Picks, ranks, initializes and shows audio ads, starting from the eligible ad unit names held by
 * AudioAdsCaching and using MultiMediationDecisionMaker to look up each unit. initialize loads the
 * JSON ad units and passes the eligible names to initializeAdUnits, which starts a background
 * coroutine that initializes the units one at a time. Before each unit after the first, that
 * coroutine waits for enough free memory, and after each success it pauses. sortedAdUnitNames
 * keeps only units loaded on the network and ranks them by CPM, scaling names with "RA" by the
 * rewarded multiplier; isAnyAdAvailable and showAnyAdAvailable both start from that ranked list.
 */
package `in`.mellavo.admon.audio

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audio.audioAdsCaching.AudioAdsCaching
import `in`.mellavo.admon.audio.audioAdsCaching.AudioInfra
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AudioController {

    /**
     * Guards initialize so that its body runs once per controller instance.
     */
    var isInitialized = false

    // all eligible adUnit names joined with ':'
    val eligibleAdUnitNames: String
        get() {
            // Example: eligible units ["A_RA", "B_SK"] give "A_RA:B_SK".
            return AudioAdsCaching.eligibleAdUnits.joinToString(":")
        }

    //here we are trying to get all the adunits name of a particular adtype(skip or rew)
    fun getEligibleAdUnitNamesOnAdType(adType: String): List<String> {
        val eligibleAdUnits = AudioAdsCaching.eligibleAdUnits
        // Matching is a case-sensitive substring test, so any name that contains the letters of
        // adType matches.
        return eligibleAdUnits.filter { it.contains(adType) }
    }

    /**
     * Units the decision maker cannot resolve are dropped by mapNotNull. Example with showCpm true
     * and multiplier 1.5: A_RA at cpm 2.0 scores 3.0 and B_SK at cpm 2.5 scores 2.5, giving
     * ["A_RA:3.0", "B_SK:2.5"]. With showCpm false the raw CPMs are used.
     */
    fun getSortedAdUnitNamesWithCpm(showCpm: Boolean): List<String> {
        val eligibleAdUnits = AudioAdsCaching.eligibleAdUnits
        val adUnitCpmPairs = eligibleAdUnits.mapNotNull { adUnitName ->
            val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)
            adUnit?.let {
                val cpm = if (showCpm) {
                    // Unlike the other checks in this class, this one tests the resolved AdUnit's
                    // name rather than the list entry.
                    if (adUnit.name.contains("RA")) {
                        it.cpm * AudioAdsCaching.rewardedMultiplier
                    } else {
                        it.cpm
                    }
                } else {
                    it.cpm
                }
                adUnitName to cpm
            }
        }
        // sortedByDescending is stable, so units with equal CPM keep their order from the eligible
        // list.
        val sortedPairs = adUnitCpmPairs.sortedByDescending { it.second }
        return sortedPairs.map { "${it.first}:${it.second}" }.toMutableList()
    }


    //fun to get the sorted adUnitNames here
    val sortedAdUnitNames: List<String>
        get() {
            // Get the list of eligible ad unit names
            val eligibleAdUnitNames = AudioAdsCaching.eligibleAdUnits.toMutableList()
            // toMutableList makes a copy, so the removeAll and the sort below leave
            // AudioAdsCaching's list untouched.
            println("mediation log: adsSdk: audioads:  audioController: sortedAdUnitNames eligibleAdUnitNames = $eligibleAdUnitNames")

            // Filter out ad units that are not loaded on network
            eligibleAdUnitNames.removeAll { adUnitName ->
                !MultiMediationDecisionMaker.instance.getIsAdUnitLoadedOnNetwork(adUnitName)
            }
            println("mediation log: adsSdk: audioads:  audioController: sortedAdUnitNames eligibleAdUnitNames 2 = $eligibleAdUnitNames")
            println("mediation log: adsSdk: audioads:  audioController: sortedAdUnitNames rewarded Multiplier = ${AudioAdsCaching.rewardedMultiplier}")

            // Sort the list in descending order based on adjusted CPM
            if (eligibleAdUnitNames.size > 1) {
                // RA matching is case-sensitive as elsewhere; SK matching is case-insensitive here.
                // Names with neither RA nor SK score 0.0 and sink to the end. RA is checked first,
                // so a name containing both gets the multiplier.
                eligibleAdUnitNames.sortByDescending { adUnitName ->
                    val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)
                    when {
                        // Expects every name that survives the loaded-on-network filter to resolve
                        // to an AdUnit.
                        adUnitName.contains("RA") -> adUnit!!.cpm * AudioAdsCaching.rewardedMultiplier
                        adUnitName.contains("SK", ignoreCase = true) -> adUnit!!.cpm
                        else -> 0.0
                    }
                }
            }

            println("mediation log: adsSdk: audioads:  audioController: sortedAdUnitNames eligibleAdUnitNames 3 = $eligibleAdUnitNames")
            // Each access rebuilds the list from scratch, repeating the network checks, the
            // lookups and the logging.
            return eligibleAdUnitNames
        }


    /**
     * Reads the eligible list before loadJsonAdUnits runs, then initializes those units with 15
     * seconds as the time value.
     */
    fun initialize() {
        if (isInitialized) {
            return
        }
        println("mediation log: adsSdk: audioads:  audioController: controller initialize")
        val eligibleAdUnitNames = AudioAdsCaching.eligibleAdUnits
        AudioInfra.loadJsonAdUnits()
        println("mediation log: adsSdk: audioads:  eligibleAdUnits to init = " + eligibleAdUnitNames)

        // Initialize the ad units
        initializeAdUnits(eligibleAdUnitNames, 15)

        // Set as soon as the coroutine is launched, so later calls return early even while units
        // are still being initialized.
        isInitialized = true
    }


    // Initialize audio ad units
    fun initializeAdUnits(adUnitsToInitialize: List<String>, timeToInitialize: Int) {
        println("mediation log: adsSdk: audioads:  audioController: initializing adUnits")

        // With no units, the caching feature is switched off and no coroutine is started.
        if (adUnitsToInitialize.isEmpty()) {
            println("mediation log: adsSdk: audioads:  audioController: adUnitsToInitialize is empty")
            println("mediation log: adsSdk: audioads: ")
            AudioAdsCaching.disableAudioAdsCachingFeature()

            return
        }
        println("mediation log: adsSdk: audioads:  audioController: starting adunit initialization")

        // The scope is not kept anywhere, so nothing in this class cancels the loop. It runs on
        // Dispatchers.Default, off the caller's thread.
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            adUnitsToInitialize.forEachIndexed { index, adUnitName ->
                var initAdUnit = false
                println("mediation log: adsSdk: audioads: audioController: Initializing adUnit: $adUnitName")
                // Only the first unit skips the memory wait.
                if (index != 0) {
                    println("mediation log: adsSdk: audioads: audioController: memory check")
                    // waiting for memory to be available further
                    waitForMinMemoryAvailable(timeToInitialize, adUnitName)
                }

                // These are two separate ifs, so a name containing both "RA" and "SK" is
                // initialized by both models, and initAdUnit ends up holding the skippable result.
                // The "SK" test here is case-sensitive.
                if (adUnitName.contains("RA")) {
                    println("mediation log: adsSdk: audioads: audioController: adUnit contains RA so going for rewarded model to init adunit")
                    initAdUnit = MultiMediationDecisionMaker.instance.getAudioAdRewardedModel().initAdUnit(adUnitName, timeToInitialize)
                }
                if (adUnitName.contains("SK")) {
                    println("mediation log: adsSdk: audioads: audioController: adUnit contains SK so going for skippable model to init adunit")
                    initAdUnit = MultiMediationDecisionMaker.instance.getAudioAdSkippableModel().initAdUnit(adUnitName, timeToInitialize)
                }
                println("mediation log: adsSdk: audioads: audioController: initStatus = $initAdUnit")

                if (initAdUnit) {
                    // After a success, the loop waits timeToInitialize seconds (15000 ms when
                    // called from initialize) before the next unit. After a failure it moves on at
                    // once.
                    delay(timeToInitialize * 1000L)
                }
            }
        }
    }

    //function to verify if any ad is available then only show the gameplay icon
    fun isAnyAdAvailable(): Boolean {
        // any stops at the first loaded unit that passes the sound check, so the units are tried
        // in CPM order.
        val adUnits = sortedAdUnitNames
        if (adUnits.isEmpty()) {
            return false
        }

        val decisionMaker = MultiMediationDecisionMaker.instance

        return adUnits.any { adUnitName ->

            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
            adUnit != null && isSoundCheckPassed(adUnit)
        }
    }



    // Function to verify if the sound check has been passed
    fun isSoundCheckPassed(adUnit: AdUnit): Boolean {
        val deviceVolume = AdmonMediation.instance.admonConfig.deviceVolumePercentage.toInt()
        val source = adUnit.mediationSource
        val adName = adUnit.name
        var soundLimitRequired: Int? = null

        println("mediation log: adsSdk: audioads: source = $source")
        println("mediation log: adsSdk: audioads: adName" + adName)

        // sound limit lists hold the limit for source 2 at index 0 and for source 7 at index 1
        when (source) {
            // Sources other than 2 and 7 leave the limit null, and the check then fails.
            2 -> {
                soundLimitRequired = if (adName.contains("RA")) {
                    AudioAdsCaching.soundLimitForRewardedAds[0]
                } else if (adName.contains("SK")) {
                    AudioAdsCaching.soundLimitForSkippableAds[0]
                } else {
                    null
                }
            }

            7 -> {
                soundLimitRequired = if (adName.contains("RA")) {
                    AudioAdsCaching.soundLimitForRewardedAds[1]
                } else if (adName.contains("SK")) {
                    AudioAdsCaching.soundLimitForSkippableAds[1]
                } else {
                    null
                }
            }
        }

        println("mediation log: adsSdk: audioads: device volume = $deviceVolume")
        println("mediation log: adsSdk: audioads: soundLimit required = $soundLimitRequired")

        // The comparison is strict. With a limit of 40, a volume of 40 fails and 41 passes. Names
        // with neither "RA" nor "SK" always fail.
        return soundLimitRequired != null && deviceVolume > soundLimitRequired
    }



    //fun to show any ad available
    fun showAnyAdAvailable():Boolean
    {
        // Unlike isAnyAdAvailable, no sound check is applied here; the ranked names go straight to
        // the decision maker.
        val adUnitNames = sortedAdUnitNames

        if(adUnitNames.isEmpty()) {
            println("mediation log: adsSdk: audioads:  audioController: showAnyAdAvailable: no ad unit is available to show ad")
            return  false
        }
        // Passes the CPM-ranked names as an array together with 6, and returns the decision
        // maker's result unchanged.
        val showStatus = MultiMediationDecisionMaker.instance.showAnyAdUnitAvailable(adUnitNames.toTypedArray(), 6)
        return  showStatus
    }

    //fun to force close ad
    fun forceCloseAd(){
        println("mediation log: adsSdk: audioads:  AudioController: ForceClosead")
        MultiMediationDecisionMaker.instance.forceCloseAudioAd()
    }


    /**
     * Polls availableMemory until it reaches 1000 for names with "RA" or 500 for names with "SK",
     * sleeping timeToinitialize seconds between polls. There is no upper bound on the wait.
     * Because "RA" is checked first, a name with both needs 1000. Names with neither return at
     * once.
     */
    suspend fun waitForMinMemoryAvailable(
        timeToinitialize: Int,
        adUnitName: String
    ) {
        while (true) {
            val currMemoryAvailable = AdmonMediation.instance.admonConfig.availableMemory
            println("mediation log: adsSdk: audioads: audioController: currMemoryAvailable  = $currMemoryAvailable")
            //here we are deciding if adunit contains RA then we need 1000 of available memory else for skippable we need 500
            if (adUnitName.contains("RA")) {
                if (currMemoryAvailable >= 1000L) {
                    println(
                        "mediation log: adsSdk: audioads: audioController: waitForMinMemoryAvailable adUnitContains RA and memeory >=1000 so returning"
                    )
                    return
                }
            } else if (adUnitName.contains("SK")) {
                if (currMemoryAvailable >= 500L) {
                    println(
                        "mediation log: adsSdk: audioads: audioController: waitForMinMemoryAvailable adUnitContains SK and memeory >=500 so returning"
                    )
                    return
                }
            } else {
                return
            }

            println(
                "mediation log: adsSdk: audioads: audioController: currMemoryAvailable  is not sufficient waiting for timeToInitialize = " + timeToinitialize
            )

            // delay suspends rather than blocks, so the Default dispatcher thread is free between
            // polls.
            delay(timeToinitialize * 1000L)
        }
    }


}
