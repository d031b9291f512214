/*
 * Parses a runtime configuration string into banner caching settings and a nested
 * BannerPriceCeiling, applying the first '#'-separated set whose variant list includes the user's
 * variant. loadRuntimes writes fields directly as it parses, so a field left empty in the chosen
 * set keeps its default or earlier value, and values assigned before a failure stay assigned. The
 * result is true only when a matching set parses and the ad unit, refresh and reload lists have
 * equal lengths; parse errors outside the network field make it false.
 */
package `in`.mellavo.admon.multiMediation.placementController.bannerController

import `in`.mellavo.admon.AdmonMediation

class BannerCachingRuntimes {
    var payerMinDiff = 0
    var nonPayerMinDiff = 0
    var adUnitsToInit:MutableList<String> = mutableListOf()
    var timeToInitialize:Int = 30
    var showEarliestLoadedFlag:Boolean = false
    var refreshInterval:MutableList<String> = mutableListOf()
    var reloadInterval:MutableList<String> = mutableListOf()
    var networksToConsider:MutableMap<String,NetworkLimit> = mutableMapOf()
    var pcbRutimes = BannerPriceCeiling()

    /**
     * Returns the same object as pcbRutimes, so changes through either name are shared.
     */
    val pcbRuntimes: BannerPriceCeiling get() = pcbRutimes
    /**
     * Sets are checked in order and the first eligible one decides the result, because every path
     * inside the loop body after the eligibility checks returns.
     */
    fun loadRuntimes(runtimeString:String,userVariant:Int):Boolean{
        try {
            // Sets are '#'-separated; each set is ':'-separated and its first field lists the variants it applies to
            val runtimesSets:List<String> = runtimeString.split("#")
            var runtimes:List<String>
            for (runtimeSet in runtimesSets) {
                if(runtimeSet.isEmpty()) continue
                runtimes = runtimeSet.split(":")

                // Indexes 0 to 14 are read below, so shorter sets are skipped instead of throwing.
                if(runtimes.size<15){
                    continue
                }
                // Variants match as whole '_' tokens: "1_12" does not include variant 2, because
                // its tokens are "1" and "12".
                if(!runtimes[0].split("_").contains(userVariant.toString())){
                    println("mediation log: adsSdk: multiMediation: bannerCachingRuntimes: Checking runtimesSets 6 "+runtimes.get(0))
                    continue
                }

                if(runtimes[1].isNotEmpty()){
                    val arr = runtimes.get(1).split("_")
                    // Only the first two tokens are used, so "3_5_9" gives payer 3 and non-payer
                    // 5.
                    if(arr.size<2){
                        println("mediation log: adsSdk: bannerCaching: loadRuntimes: payer min diff incorrect, turning off feature")
                        return false
                    }
                    payerMinDiff = arr.get(0).toInt()
                    nonPayerMinDiff = arr.get(1).toInt()
                }
                if(runtimes[2].isNotEmpty()){
                    adUnitsToInit = runtimes.get(2).split("_").toMutableList()
                }
                if(runtimes[3].isNotEmpty()){
                    timeToInitialize = runtimes.get(3).toInt()
                }
                if(runtimes[4].isNotEmpty()){
                    // Any value other than "1" sets the flag to false.
                    showEarliestLoadedFlag = runtimes.get(4) == "1"
                }
                if(runtimes[5].isNotEmpty()){
                    refreshInterval = runtimes.get(5).split("_").toMutableList()
                }
                if(runtimes[6].isNotEmpty()){
                    reloadInterval = runtimes.get(6).split("_").toMutableList()
                }

                try{
                    // Entries are '^'-separated, each name@int@int; entries without exactly three
                    // parts are skipped. Entries are added to the existing map rather than
                    // replacing it. A non-numeric limit stops the remaining entries, but this
                    // inner catch keeps the method from failing.
                    if(runtimes[7].isNotEmpty() && runtimes[7] != "-1"){
                        val n = runtimes.get(7).split("^").toMutableList()
                        for (t in n){
                            val l = t.split("@").toMutableList()
                            if(l.size!=3){
                                continue
                            }
                            networksToConsider.put(
                                l.get(0),
                                NetworkLimit(
                                    l.get(1).toInt(),
                                    l.get(2).toInt()
                                )
                            )
                        }
                    }
                }catch (e:Exception){
                    AdmonMediation.instance.admonConfig.logException(e)
                }

                if(runtimes[8].isNotEmpty()){
                    pcbRutimes.minDiff = runtimes.get(8).toInt()
                }
                if(runtimes[9].isNotEmpty()){
                    pcbRutimes.bannerImpsForBucket = runtimes.get(9).split("@").toMutableList()
                }
                if(runtimes[10].isNotEmpty()){
                    // Each token must be an integer, otherwise the outer catch makes the method
                    // return false.
                    pcbRutimes.adLoadBucket = runtimes.get(10).split("_").map{it.toInt()}.toMutableList()
                }
                if(runtimes[11].isNotEmpty()){
                    pcbRutimes.ceilMultipliers = runtimes.get(11).split("@").toMutableList()
                }
                if(runtimes[12].isNotEmpty()){
                    pcbRutimes.floorMultipliers = runtimes.get(12).split("@").toMutableList()
                }
                if(runtimes[13].isNotEmpty()){
                    pcbRutimes.minCpmCeil = runtimes.get(13).toDouble()
                }
                if(runtimes[14].isNotEmpty()){
                    pcbRutimes.maxCpmFloor = runtimes.get(14).toDouble()
                }

                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: payerMinDiff: $payerMinDiff")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: nonPayerMinDiff: $nonPayerMinDiff")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: adUnitsToInit: $adUnitsToInit")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: timeToInitialize: $timeToInitialize")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: showEarliestLoadedFlag: $showEarliestLoadedFlag")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: refreshInterval: $refreshInterval")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: reloadInterval: $reloadInterval")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: networks: $networksToConsider")

                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: pcbRutimes.minDiff: ${pcbRutimes.minDiff}")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: pcbRutimes.bannerImpsForBucket: ${pcbRutimes.bannerImpsForBucket}")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: pcbRutimes.adLoadBucket: ${pcbRutimes.adLoadBucket}")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: pcbRutimes.ceilMultipliers: ${pcbRutimes.ceilMultipliers}")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: pcbRutimes.floorMultipliers: ${pcbRutimes.floorMultipliers}")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: pcbRutimes.minCpmCeil: ${pcbRutimes.minCpmCeil}")
                println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: pcbRutimes.maxCpmFloor: ${pcbRutimes.maxCpmFloor}")

                // The three lists correspond by position, so their lengths must match: ad units
                // "a_b", refresh "30_60" and reload "10" give sizes 2, 2 and 1, and the method
                // returns false with the parsed values still assigned.
                if(reloadInterval.size!=refreshInterval.size || reloadInterval.size!=adUnitsToInit.size){
                    println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: runtimes length do not match, turning off feature")
                    return false
                }

                return true
            }
            // Reached when no set has at least 15 fields and lists the user's variant.
            println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: user Not in any eligible set of variant, turning off feature.")
            return false
        }catch (e:Exception){
            println("mediation log: adsSdk: multiMediation: bannerCaching: loadRuntimes: error parsing runtimes, turning feature off. Error: $e")
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }
}
