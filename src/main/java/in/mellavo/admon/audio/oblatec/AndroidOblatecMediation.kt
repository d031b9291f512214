/*
 * Wraps the Oblatec SDK in a singleton whose isInitialized flag, set only in the SDK's success
 * callback, gates moving, showing and force-closing the logo ad, so those calls do nothing until
 * initialization succeeds. The listener turns SDK events into OblatecAds calls. The eCPM that
 * comes with each availability change is stored on the logo so that onShow can report it later.
 * Pause, resume and consent calls go straight to the SDK and are not gated by that flag.
 */
package `in`.mellavo.admon.audio.oblatec

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.src.audio.oblatec.OblatecLogo
import `in`.mellavo.admon.util.MediationUtil.isStringValid
import io.oblatec.sdk.AdListener
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.OblatecSDK
import io.oblatec.sdk.callbackData.AdData
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.sdk.common.SdkInitializationListener

/**
 * The Oblatec SDK for the Kotlin audio layer. initialize starts the SDK with the app key; once it is
 * up, the audio logo ad is built at the game's place for the baseline variant, and its events
 * reach OblatecAds under the ad unit name "ODSK1".
 */
object AndroidOblatecMediation {
    private const val AD_UNIT_NAME = "ODSK1"
    private var isInitialized = false
    private val logo = OblatecLogo()

    private val listener = object : AdListener {
        override fun onAvailabilityChanged(isAvailable: Boolean, adData: AdData) {
            // The eCPM is stored even when the ad became unavailable, so onShow reports the last
            // eCPM the SDK gave.
            logo.setECpm(adData.getECPM())
            if (isAvailable) OblatecAds.onAdLoaded(AD_UNIT_NAME, adData.getECPM().toFloat()) else OblatecAds.onAdLoadFail(AD_UNIT_NAME)
        }

        override fun onClick() = OblatecAds.onAdClicked(AD_UNIT_NAME)

        override fun onClose(closeReason: AdUnit.CloseReason) = OblatecAds.onAdClosed(AD_UNIT_NAME)

        // The payable amount is the revenue of the one impression.
        override fun onImpression(impressionData: ImpressionData) =
            OblatecAds.onAdRevenuePaid(AD_UNIT_NAME, (impressionData.payableAmount * 1000).toFloat())

        // Mute, resume, reward and rewarded-popup events are ignored and never reach OblatecAds.
        override fun onMute(isMuted: Boolean) {}

        override fun onPause(stateChangeReason: AdUnit.StateChangeReason) =
            OblatecAds.onAdPaused(AD_UNIT_NAME, stateChangeReason.toString())

        override fun onResume(stateChangeReason: AdUnit.StateChangeReason) {}

        override fun onReward(rewardValue: Float) {}

        override fun onRewardedPopupAppear() {}

        override fun onRewardedPopupClosed(closeReason: AdUnit.CloseReason) {}

        override fun onShow() = OblatecAds.onAdStarted(AD_UNIT_NAME, logo.getECpm().toFloat())

        override fun onShowFailed(placementName: String, showReason: AdUnit.ErrorShowReason, errorMessage: String?) =
            OblatecAds.onAdViewFailed(AD_UNIT_NAME, showReason.toString())
    }

    fun initialize(key: String, classicPuzzleBaseline: Int) {
        // Returns quietly when there is no activity context, so a later call can try again.
        val activity = AndroidData.context ?: return
        // After a success, further calls do nothing, and an invalid key is rejected here. Until
        // success, each call registers a new listener and initializes the SDK again.
        if (isInitialized || !isStringValid(key)) return
        OblatecSDK.setOnInitializationListener(object : SdkInitializationListener {
            override fun onInitializationSucceed() {
                isInitialized = true
                // The logo is built only after success and with the listener above, so ad events
                // can flow only from then on.
                logo.initLogoAds(activity, listener, AdmonMediation.instance.admonConfig.gid, classicPuzzleBaseline)
                OblatecAds.onSdkInitialized(true)
            }

            // Failure only reports false and leaves isInitialized false, so a later initialize
            // call starts over.
            override fun onInitializationFailed(code: Int, error: String) = OblatecAds.onSdkInitialized(false)
        })
        OblatecSDK.initialize(activity, key)
    }

    fun updateLogoPosition(uiVariant: Int) {
        if (isInitialized) logo.updateLogoPosition(AdmonMediation.instance.admonConfig.gid, uiVariant)
    }

    /** Shows the logo ad when one is available. */
    fun showAd(): Boolean {
        // Returns false when the SDK is not up or no ad is available, so the caller knows whether
        // anything was shown.
        if (!isInitialized || !logo.isAdAvailable()) return false
        logo.showAd()
        return true
    }

    fun forceCloseAd() {
        if (isInitialized) logo.forceCloseAd()
    }

    fun pauseAd() = OblatecSDK.onPause()

    fun resumeAd() = OblatecSDK.onResume()

    /**
     * Revoking consent sets do-not-sell to true, and granting it sets it back to false.
     */
    fun revokeConsent() = OblatecSDK.setDoNotSell(true)

    fun grantConsent() = OblatecSDK.setDoNotSell(false)

    fun getIsOblatecInitialized(): Boolean = isInitialized
}
