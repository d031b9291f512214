/*
 * Runs the rewarded post-bid ad format (type 3) on top of PbAdModel. It follows the same path as
 * the interstitial format with rewarded calls and "rv" keys. The runtime string comes from the
 * experiment variant, load requests go to every network in networkObj, and the show goes through
 * the network named in loadedNetwork. isUserEligible and networkInitCompleted gate both load and
 * show. The "pb_rv_adUnit" ad unit is reset after each show attempt.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.DecisionMakerInterFace
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.features.historicClient.HistoricClient

class PbRewarded(
    postBidAdsCallback: PostBidAds.PostBidAdsCallback,
    historicClient: HistoricClient,
    decisionMaker: DecisionMakerInterFace
) :
    PbAdModel(3, historicClient, postBidAdsCallback, decisionMaker) {

    init {
        println("mediation log: adsSdk: postBid: 3: starting RV initialization")
    }

    /**
     * Variant 1 or 2 selects "admon_pb_rv_var1" or "admon_pb_rv_var2". Control (0), any other
     * value, or a logged exception gives an empty string.
     */
    override fun getRuntimeString():String {
        try {
            when (AdmonMediation.instance.admonConfig.getExperimentVariant("admon_postbid")) {
                0 -> {
                    println("mediation log: adsSdk: postBid: 3: experiment in control, Returning..")
                    return ""
                }
                1 -> {
                    return AdmonMediation.instance.admonConfig.getRuntime("admon_pb_rv_var1")
                }
                2 -> {
                    return AdmonMediation.instance.admonConfig.getRuntime("admon_pb_rv_var2")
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
        // If either gate is false, no request or tracking event is sent.
        if (!isUserEligible || !networkInitCompleted) {
            return
        }
        println("mediation log: adsSdk: postBid: 3: sending request to networks")
        super.sendRequestToNetworks()
        val objData = getCommonTrackingValues()
        objData.put("requestId", requestId.toString())
        objData.put("requestTrackG", requestTrackG)
        objData.put("requestReason", requestReason)
        for (key in networkObj.keys) {
            println("mediation log: adsSdk: postBid: 3: sending request to $key")
            objData.put("requestTrackO", "${requestTrackO}@${key}")
            // error and network are cleared at the start of each pass, so a failure tagged on one
            // network is not carried into the next network's request event.
            objData.remove("error")
            objData.remove("network")
            PostBidAds.sendPostBidTracking("request", 3, objData)
            // A true status counts as one live request. A false status sends load_fail with error
            // "sdk_not_initialized" for this network.
            val status = networkObj[key]!!.sendRewardedLoadRequest(requestFloor, requestId)
            if (status) {
                liveRequestCount += 1
            } else {
                objData.put("error", "sdk_not_initialized")
                objData.put("network", key)
                PostBidAds.sendPostBidTracking("load_fail", 3, objData)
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
                println("mediation log: adsSdk: postBid: 3: sending rewarded show request to $loadedNetwork")
                // Here every live request is ended whenever a network is loaded, with no check of
                // liveRequestCount first.
                terminateAllLiveRequests()
                finalReturnStatus = networkObj[loadedNetwork]!!.sendRewardedShowRequest()
            }

            println("mediation log: adsSdk: postBid: 3: final rewarded show status returning to game $finalReturnStatus")
            // isAdShowCompleted is cleared only when a show actually started.
            if(finalReturnStatus){
                isAdShowCompleted = false
            }
            // This runs whether or not the show started: the view request is tracked and the unit
            // is marked not loaded with cpm 0.0.
            val adUnit = decisionMaker.getAdUnitForAdUnitId("pb_rv_adUnit")
            adUnit?.let {
                AdmonMediation.instance.featureController.unifiedTracking.viewRequest(it)
                it.loaded = false
                it.cpm = 0.0
            }
            return finalReturnStatus
        }catch (e:Exception){
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }
}
