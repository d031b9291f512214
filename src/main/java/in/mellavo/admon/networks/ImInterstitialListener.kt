/*
 * Receives InMobi interstitial events and forwards them to the mediation callbacks, tagging each
 * with the placement id given at construction and, for most events, the owning InmobiNet's current
 * instanceRequestId. It also keeps InmobiNet.itLoadedRevenue up to date: set from the bid divided
 * by 1000 on load and on display, and reset to 0.0 on dismiss or display failure. Callbacks arrive
 * through setCallbacks; until they are set, or after they are cleared with null, each event is
 * logged and dropped. Exceptions in any handler are logged through the shared config and not
 * rethrown.
 */
package `in`.mellavo.admon.networks

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

import `in`.mellavo.admon.AdmonMediation

internal class ImInterstitialListener(
    private val inmobiNet: InmobiNet,
    private val networkPlacementId: String
) : InterstitialAdEventListener() {

    /**
     * Null means detached: each handler checks it first and returns early, so later events are not
     * forwarded and do not change revenue.
     */
    private var networkCallbacks: NetworkCallbackInterface? = null

    override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>?) {
        try {
            if (networkCallbacks == null) {
                println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdClicked, pbNetworkCallbacks is null, returning")
                return
            }
            println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdClicked.")
            if (networkCallbacks != null) {
                // The request id is read from InmobiNet when the click happens, so it reflects
                // whichever load set it last.
                networkCallbacks!!.onAdClicked(networkPlacementId, inmobiNet.instanceRequestId)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdLoadFailed(
        inMobiInterstitial: InMobiInterstitial,
        inMobiAdRequestStatus: InMobiAdRequestStatus
    ) {
        try {
            if (networkCallbacks == null) {
                println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdLoadFail, pbNetworkCallbacks is null, returning")
                return
            }

            println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdLoadFail. Error: $inMobiAdRequestStatus")

            // When the SDK gives no message, "request_failed" is used, so the callback always
            // receives a non-null reason.
            val errorMessage =
                if (inMobiAdRequestStatus.message == null) "request_failed" else inMobiAdRequestStatus.message!!
            if (networkCallbacks != null) {
                networkCallbacks!!.onAdLoadFailed(
                    networkPlacementId,
                    "im",
                    errorMessage,
                    inmobiNet.instanceRequestId
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdLoadSucceeded(
        inMobiInterstitial: InMobiInterstitial,
        adMetaInfo: AdMetaInfo
    ) {
        try {
            if (networkCallbacks == null) {
                println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdLoaded, pbNetworkCallbacks is null, returning")
                return
            }

            println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdLoaded.")
            // The bid is divided by 1000, so a bid of 2.5 becomes 0.0025, and that value is both
            // stored on InmobiNet and passed on as the loaded revenue.
            inmobiNet.itLoadedRevenue = adMetaInfo.bid / 1000
            println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdLoaded Revenue: ${inmobiNet.itLoadedRevenue}")
            if (networkCallbacks != null) {
                // This callback receives the creative id from the metadata, where the other events
                // pass the request id.
                networkCallbacks!!.onAdLoaded(
                    networkPlacementId,
                    inmobiNet.itLoadedRevenue,
                    "im",
                    adMetaInfo.creativeID
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        try {
            if (networkCallbacks == null) {
                println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdHidden, pbNetworkCallbacks is null, returning")
                return
            }

            println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdHidden.")
            // Revenue is cleared once the ad is dismissed, so the stored value no longer reports
            // the ad that was shown.
            inmobiNet.itLoadedRevenue = 0.0
            if (networkCallbacks != null) {
                networkCallbacks!!.onAdHidden(networkPlacementId, inmobiNet.instanceRequestId)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        try {
            if (networkCallbacks == null) {
                println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
                return
            }

            println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdDisplayFailed.")
            // A failed display also clears revenue; the reason passed on is a fixed string because
            // this event carries no error.
            inmobiNet.itLoadedRevenue = 0.0
            if (networkCallbacks != null) {
                networkCallbacks!!.onAdDisplayFailed(
                    networkPlacementId,
                    inmobiNet.instanceRequestId,
                    "error_unspecified"
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdDisplayed(
        inMobiInterstitial: InMobiInterstitial,
        adMetaInfo: AdMetaInfo
    ) {
        try {
            if (networkCallbacks == null) {
                println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdDisplayed, pbNetworkCallbacks is null, returning")
                return
            }

            println("mediation log: adsSdk: postBid: Inmobi: interstitial: onAdDisplayed.")
            // Revenue is taken again from the display metadata and overwrites the value stored at
            // load; the network tag passed here is "inmobi", while the load events use "im".
            inmobiNet.itLoadedRevenue = adMetaInfo.bid / 1000
            if (networkCallbacks != null) {
                networkCallbacks!!.onAdDisplayed(
                    networkPlacementId,
                    inmobiNet.itLoadedRevenue,
                    "inmobi",
                    inmobiNet.instanceRequestId
                )
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Passing null detaches the listener, so every handler then returns early.
     */
    fun setCallbacks(networkCallbacks: NetworkCallbackInterface?) {
        this.networkCallbacks = networkCallbacks
    }
}
