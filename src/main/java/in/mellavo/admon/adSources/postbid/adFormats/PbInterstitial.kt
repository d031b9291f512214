/*
 * Runs the interstitial post-bid ad format (type 1) on top of PbAdModel. It picks a runtime config
 * string from the experiment variant, sends a load request to every network in networkObj with
 * tracking events, and shows the ad from the network named in loadedNetwork. Loading and showing
 * both do nothing unless isUserEligible and networkInitCompleted are true. liveRequestCount,
 * isAdShowCompleted and the "pb_it_adUnit" ad unit are the state that links loading to showing.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.DecisionMakerInterFace
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.features.historicClient.HistoricClient

class PbInterstitial(
    postBidAdsCallback: PostBidAds.PostBidAdsCallback,
    historicClient: HistoricClient,
    decisionMaker: DecisionMakerInterFace
) :
    PbAdModel(1, historicClient, postBidAdsCallback, decisionMaker) {

    init {
        println("mediation log: adsSdk: postBid: 1: starting IT initialization")
    }

    /**
     * Maps the "admon_postbid" variant to a runtime key. Variant 0 (control), any variant other
     * than 1 or 2, and any exception all give an empty string; the exception is logged, not
     * thrown.
     */
    override fun getRuntimeString():String {
        try {
            when (AdmonMediation.instance.admonConfig.getExperimentVariant("admon_postbid")) {
                0 -> {
                    println("mediation log: adsSdk: postBid: 1: experiment in control, Returning..")
                    return ""
                }
                1 -> {
                    return AdmonMediation.instance.admonConfig.getRuntime("admon_pb_it_var1")
                }
                2 -> {
                    return AdmonMediation.instance.admonConfig.getRuntime("admon_pb_it_var2")
                }
            }
        }catch (e:Exception){
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return ""
    }

    override suspend fun initialize() {
        super.initialize()
    }

    override suspend fun sendRequestToNetworks() {

        // If either gate is false, no tracking event is sent and liveRequestCount stays unchanged.
        if (!isUserEligible || !networkInitCompleted) {
            return
        }
        println("mediation log: adsSdk: 1: sending request to networks")
        super.sendRequestToNetworks()
        val objData = getCommonTrackingValues()
        objData.put("requestId", requestId.toString())
        objData.put("requestTrackG", requestTrackG)
        objData.put("requestReason", requestReason)

        // objData is one map reused for every network; requestTrackO is overwritten each pass as
        // "<requestTrackO>@<key>".
        for (key in networkObj.keys) {

            println("mediation log: adsSdk: 1: sending request to $key")
            objData.put("requestTrackO", "${requestTrackO}@${key}")
            PostBidAds.sendPostBidTracking("request", 1, objData)
            // A true status adds one to liveRequestCount. A false status sends a load_fail event
            // carrying error and network, then removes both so the next network's request event
            // does not carry them.
            val status = networkObj[key]!!.sendInterLoadRequest(requestFloor, requestId)
            if (status) {
                liveRequestCount += 1
            } else {
                objData.put("error", "sdk_not_initialized")
                objData.put("network", key)
                PostBidAds.sendPostBidTracking("load_fail", 1, objData)
                objData.remove("error")
                objData.remove("network")
            }
        }
    }

    override fun showRequest():Boolean {
        var finalReturnStatus = false
        if (!isUserEligible || !networkInitCompleted) {
            return false
        }
        try {
            if (loadedNetwork.length > 0) {
                println("mediation log: adsSdk: postBid:  1: sending show request to $loadedNetwork")
                // Pending requests are ended before the show, but only when the counter says any
                // are still live.
                if (liveRequestCount > 0) {
                    terminateAllLiveRequests()
                }
                finalReturnStatus = networkObj[loadedNetwork]!!.sendInterShowRequest()
            }
            println("mediation log: adsSdk: postBid:  1: final inter show status returning to game $finalReturnStatus")

            // isAdShowCompleted is cleared only when a show actually started.
            if(finalReturnStatus){
                isAdShowCompleted = false
            }
            // This runs whatever the show result: the ad unit is reported as a view request and
            // reset to not loaded with cpm 0.0.
            val adUnit = decisionMaker.getAdUnitForAdUnitId("pb_it_adUnit")
            adUnit?.let {
                AdmonMediation.instance.featureController.unifiedTracking.viewRequest(it)
                it.loaded = false
                it.cpm = 0.0
            }

            return finalReturnStatus
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }
}
