package `in`.mellavo.admon.audio

import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker

/**
 * An audio ad network as a mediation source of the multi-mediation decision maker: the events of
 * its SDK for an ad unit name reach the decision maker as loads, shows, clicks, revenue and closes.
 * CPMs are per thousand impressions; the decision maker takes the revenue of one.
 */
abstract class AudioAds(private val mediationSource: Int, private val networkName: String) {
    private val decisionMaker: MultiMediationDecisionMaker
        get() = MultiMediationDecisionMaker.instance

    var uiVariant: Int = 0
        protected set

    open fun updateUiVariant(uiVariant: Int) {
        this.uiVariant = uiVariant
    }

    /** Shows the network's available ad; false when it has none to show. */
    abstract fun showAd(): Boolean

    abstract fun forceCloseAd()

    fun onSdkInitialized(status: Boolean) {
        println("mediation log: adsSdk: audioads: $networkName: sdk initialized = $status")
    }

    fun onAdLoaded(name: String, cpm: Float) = decisionMaker.onAdLoaded(mediationSource, name, cpm / 1000.0)

    fun onAdLoadFail(name: String) = decisionMaker.onAdLoadFailed(mediationSource, name, "no_fill")

    fun onAdClicked(name: String) = decisionMaker.onAdClicked(mediationSource, name)

    fun onAdViewFailed(name: String, reason: String) = decisionMaker.onAdDisplayFailed(mediationSource, name, reason)

    fun onAdStarted(name: String, cpm: Float) = decisionMaker.onAdDisplayed(mediationSource, name, cpm / 1000.0)

    fun onAdRevenuePaid(name: String, ecpm: Float) =
        decisionMaker.onRevenuePaid(mediationSource, name, ecpm / 1000.0, true, null, null, null, networkName)

    fun onAdPaused(name: String, reason: String) {
        println("mediation log: adsSdk: audioads: $networkName: $name paused: $reason")
    }

    fun onAdClosed(name: String) = decisionMaker.onAdHidden(mediationSource, name)
}
