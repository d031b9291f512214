/*
 * Wraps a post-bid ad source that serves interstitial and rewarded ads. Setup is gated by a remote
 * feature flag, a user phase check and per-format eligibility. initialize must finish first: until
 * it sets isInitialized, the status checks, show, reload, pause and resume paths return false or
 * do nothing, which also keeps the lateinit format fields from being read. The shared inner
 * callback turns format events keyed by ad unit id into decision-maker events tagged with source
 * 3. Tracking goes through a handler held in the companion, so other code can send post-bid
 * tracking without an instance.
 */
package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.DecisionMakerInterFace
import `in`.mellavo.admon.adSources.postbid.adFormats.PbInterstitial
import `in`.mellavo.admon.adSources.postbid.adFormats.PbRewarded
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.util.CoroutineManager

class PostBidAds {
    private lateinit var pbInterstitial: PbInterstitial
    private lateinit var pbRewarded: PbRewarded

    companion object {
        /**
         * Held in the companion and shared by all instances, so the callback and tracking use
         * whichever decision maker the last initialize call stored.
         */
        private lateinit var decisionMaker: DecisionMakerInterFace
        /**
         * Stays null until initialize gets past the feature flag check, so sendPostBidTracking
         * silently does nothing before then.
         */
        private var postBidTracking : PostBidTrackingHandler? = null

        fun sendPostBidTracking(trackC: String, trackType: Int, trackingData: Map<String, String>) {
            postBidTracking?.sendPostBidTracking(trackC, trackType, trackingData)
        }
    }

    /**
     * Keeps the JVM getter named getIsInitialized for Java callers.
     */
    @get:JvmName("getIsInitialized")
    var isInitialized : Boolean= false
        private set

    suspend fun initialize(decisionMaker: DecisionMakerInterFace, client: HistoricClient) { /* <editor-fold desc="PostBid: Init"> */
        try {
            // A missing key yields null and counts as disabled. A non-Boolean value makes the cast
            // throw, and the outer catch then leaves isInitialized false.
            val pbEnabled = AdmonMediation.instance.admonConfig.featureFlags["postBid"] as Boolean?
            if (pbEnabled != true) {
                println("mediation log: adsSdk: postBid:  Feature not enabled in game, returning")
                return
            } else {
                println("mediation log: adsSdk: postBid:  starting initialization.")
            }

            // The tracking handler is created before the phase check, so tracking still works when
            // that check stops initialization.
            PostBidAds.decisionMaker = decisionMaker
            postBidTracking = PostBidTrackingHandler(decisionMaker)

            // Any positive limited-ad-type phase ends setup before either format is built, leaving
            // isInitialized false.
            if (PostBidAds.decisionMaker.getUserPhaseLimitedAdTypes() > 0) {
                println("mediation log: adsSdk: postBid:  limited adTypes phase greater than 0, returning..")
                return
            }

            val callback = PostBidAdsCallback()
            // Each format has its own try so a failure in one does not skip the other. If a
            // constructor throws, that lateinit field stays unset, reading it at the eligibility
            // check throws, and the outer catch leaves isInitialized false.
            try {
                pbInterstitial = PbInterstitial(callback, client, decisionMaker)
                pbInterstitial.initialize()
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }

            try {
                pbRewarded = PbRewarded(callback, client, decisionMaker)
                pbRewarded.initialize()
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }

            // One eligible format is enough. For example, with interstitial eligible and rewarded
            // not, setup completes but isRvEnabledForUser returns false.
            val isPbEnabledForUser = pbInterstitial.isUserEligible || pbRewarded.isUserEligible
            if (!isPbEnabledForUser) {
                println("mediation log: adsSdk: postBid:  user not eligible for any adType, returning..")
                return
            }

            isInitialized = true
            println("mediation log: adsSdk: postBid:  marking initialization complete")
            // Records the init event along with the user's session count for the current day.
            AdmonMediation.instance.admonConfig.trackCounter("ad_tracking_pb", "", "code_init_callback", "", client.userCurrDaySessionCount.toString(), "", "")
            decisionMaker.postBidInitComplete()
        } catch (e: Exception) {
            isInitialized = false
            AdmonMediation.instance.admonConfig.logException(e)
        }
    } /* </editor-fold> */

    fun checkReloadRequired() {
        // Runs on the default coroutine dispatcher, and isInitialized is read inside the
        // coroutine, not at launch.
        CoroutineManager.launchDefault {
            if (!isInitialized) return@launchDefault
            pbInterstitial.checkReloadRequired()
            pbRewarded.checkReloadRequired()
        }
    }


    val isItEnabledForUser: Boolean
        get() {
            if (!isInitialized) return false
            return pbInterstitial.isUserEligible
        }

    val isRvEnabledForUser: Boolean
        get() {
            if (!isInitialized) return false
            return pbRewarded.isUserEligible
        }

    /**
     * Unrecognised ad unit names return false rather than throwing.
     */
    fun isAnyAdUnitAvailable(adUnitName: String): Boolean {
        if (!isInitialized) return false

        if (adUnitName == PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME) {
            return pbInterstitial.isAdAvailable
        } else if (adUnitName == PostBidConstants.PB_REWARDED_AD_UNIT_NAME) {
            return pbRewarded.isAdAvailable
        }
        return false
    }

    fun showAnyAdUnitAvailable(adUnitName: String): Boolean {
        if (!isInitialized) return false

        println("mediation log: adsSdk: postBid: sending show request to $adUnitName")
        if (adUnitName == PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME) {
            return pbInterstitial.showRequest()
        } else if (adUnitName == PostBidConstants.PB_REWARDED_AD_UNIT_NAME) {
            return pbRewarded.showRequest()
        }
        return false
    }

    fun onAppPause() {
        if (!isInitialized) return
        // Pause and resume are forwarded only to formats the user is eligible for.
        if (pbInterstitial.isUserEligible) pbInterstitial.onAppPaused()
        if (pbRewarded.isUserEligible) pbRewarded.onAppPaused()
    }

    fun onAppResume() {
        if (!isInitialized) return
        if (pbInterstitial.isUserEligible) pbInterstitial.onAppResume()
        if (pbRewarded.isUserEligible) pbRewarded.onAppResume()
    }

    /**
     * adType 1 flags the interstitial format and 3 flags the rewarded format as having had an ad
     * loaded by another source this session. Other values are ignored.
     */
    fun adLoadedOtherSourcesCallback(adType: Int) {
        if (!isInitialized) return
        when (adType) {
            1 -> pbInterstitial.sessionAdLoadOtherSources = true
            3 -> pbRewarded.sessionAdLoadOtherSources = true
        }
    }

    /**
     * Shared by both formats. Each handler drops the event before initialization or when the
     * decision maker has no ad unit for the id, then reports under source 3.
     */
    inner class PostBidAdsCallback : CallbackInterface {
        override fun onSdkInitialized(network: String) {}
        override fun onAdLoaded(adUnitId: String, cpm: Double, networkKey: String, networkPlacement: String, trackC: String?) {
            if (!isInitialized) return
            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdLoaded(3, adUnit.name, cpm)
        }

        override fun onAdLoadFailed(adUnitId: String, networkKey: String, errorMessage : String) {
            if (!isInitialized) return
            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdLoadFailed(3, adUnit.name, errorMessage)
        }

        override fun onUserRewarded(adUnitId: String, networkPlacement: String, adFormat: Int) {
            if (!isInitialized) return
            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onUserRewarded(adUnit.name)
        }

        override fun onAdDisplayed(adUnitId: String, cpm: Double, network: String, networkPlacement: String, adFormat: Int) {
            if (!isInitialized) return
            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdDisplayed(3, adUnit.name, cpm)
            // Revenue is reported at display time, with the cpm passed both as the number and as
            // its string form.
            decisionMaker.onRevenuePaid(3, adUnit.name, cpm, true, cpm.toString(), "", "", network)
        }

        override fun onAdClicked(adUnitId: String, networkPlacement: String, adFormat: Int) {
            if (!isInitialized) return
            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdClicked(3, adUnit.name)
        }

        override fun onAdHidden(adUnitId: String, networkPlacement: String, adFormat: Int) {
            if (!isInitialized) return
            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdHidden(3, adUnit.name)
            // Clears the unit's current-use marking once the ad closes, and likewise after a
            // display failure below.
            adUnit.resetCurrentlyUsedAs()
        }

        override fun onAdDisplayFailed(adUnitId: String, networkPlacement: String, adFormat: Int) {
            if (!isInitialized) return
            val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdDisplayFailed(3, adUnit.name, "")
            adUnit.resetCurrentlyUsedAs()
        }
    }
}
