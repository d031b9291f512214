/*
 * Holds post-bid tuning values, each with a default, and overwrites them from a colon-separated
 * runtime string. loadRuntimes checks the string and reads up to nine segments in order; an empty
 * or invalid segment leaves its field unchanged. Fields are written one at a time, so a failure
 * partway keeps the values already set from earlier segments.
 */
package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil.isStringValid

class PostBidRuntimes {
    var eligibleNetworks: List<String>? = null
    var userMinDiff = -1
    var historicImps = 25
    var requestInterval = 15
    var countries: List<String> = ArrayList()
    var sessionStartRequestCpmMultiplier = 1.1
    var requestCpmMultiplier1 = 1.0
    var requestCpmMultiplier2 = 1.05
    var reloadCpmMultiplier1 = 0.9
    var reloadCpmMultiplier2 = 0.95
    var initDelay = 0

    /**
     * Returns true only when every present segment parses. Example with useFirstPart true:
     * "5_10:a_b:25:15:IN_US:1.1:1.0_1.05:0.9_0.95:0" gives userMinDiff 5, networks [a, b],
     * countries [in, us] and initDelay 0.
     */
    fun loadRuntimes(runtimeData: String, useFirstPart: Boolean, adType: Int): Boolean {
        println("mediation log: adsSdk: postBid: $adType: loading runtimes: $runtimeData")
        // rewarded ads use a longer default request interval
        if (adType == 3)
            // This runs before any check, so rewarded ads get 30 even when the method then returns
            // false.
            requestInterval = 30

        try {
            if (!isStringValid(runtimeData)) return false
            val runtimesArr = runtimeData.split(":")
            // Segments after the ninth are ignored.
            if (runtimesArr.size < 9) return false

            if (isStringValid(runtimesArr[0])) {
                val tempArr = runtimesArr[0].split("_")
                // Segment 0 must hold exactly two parts joined by "_", and useFirstPart chooses
                // which one becomes userMinDiff.
                if (tempArr.size != 2) return false

                userMinDiff = (if (useFirstPart) tempArr[0] else tempArr[1]).toInt()
            }
            if (isStringValid(runtimesArr[1])) {
                eligibleNetworks = runtimesArr[1].split("_")
                // A lone "-1" fails the load, but eligibleNetworks has already been set to ["-1"]
                // by then.
                if (eligibleNetworks!!.size == 1 && eligibleNetworks!![0] == "-1") return false
            }
            if (isStringValid(runtimesArr[2])) {
                historicImps = runtimesArr[2].toInt()
            }
            if (isStringValid(runtimesArr[3])) {
                requestInterval = runtimesArr[3].toInt()
            }
            if (isStringValid(runtimesArr[4])) {
                // Lowercased before splitting, so stored country codes are always lowercase.
                countries = runtimesArr[4].lowercase().split("_")
            }
            if (isStringValid(runtimesArr[5])) {
                sessionStartRequestCpmMultiplier = runtimesArr[5].toDouble()
            }
            if (isStringValid(runtimesArr[6])) {
                val tempArr = runtimesArr[6].split("_")
                if (tempArr.size != 2) return false

                requestCpmMultiplier1 = tempArr[0].toDouble()
                requestCpmMultiplier2 = tempArr[1].toDouble()
            }
            if (isStringValid(runtimesArr[7])) {
                val tempArr = runtimesArr[7].split("_")
                if (tempArr.size != 2) return false

                reloadCpmMultiplier1 = tempArr[0].toDouble()
                reloadCpmMultiplier2 = tempArr[1].toDouble()
            }
            if (isStringValid(runtimesArr[8])) {
                initDelay = runtimesArr[8].toInt()
            }
            println("mediation log: adsSdk: postBid: $adType: Runtimes: eligibleNetworks $eligibleNetworks")
            println("mediation log: adsSdk: postBid: $adType: Runtimes: historicImps $historicImps")
            println("mediation log: adsSdk: postBid: $adType: Runtimes: requestInterval $requestInterval")
            println("mediation log: adsSdk: postBid: $adType: Runtimes: countries $countries")
            println("mediation log: adsSdk: postBid: $adType: Runtimes: requestCpmMultiplier1 $requestCpmMultiplier1")
            println("mediation log: adsSdk: postBid: $adType: Runtimes: requestCpmMultiplier2 $requestCpmMultiplier2")
            println("mediation log: adsSdk: postBid: $adType: Runtimes: reloadCpmMultiplier1 $reloadCpmMultiplier1")
            println("mediation log: adsSdk: postBid: $adType: Runtimes: reloadCpmMultiplier2 $reloadCpmMultiplier2")
            println("mediation log: adsSdk: postBid: $adType: Runtimes: initDelay $initDelay")
            return true
        } catch (e: Exception) {
            println("mediation log: adsSdk: postBid: $adType: Runtimes: error $e")
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }
}
