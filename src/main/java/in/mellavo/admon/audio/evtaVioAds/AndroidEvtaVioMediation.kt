/*
 * Connects the EvtavioPlugin SDK to EvtaVioAds reporting for a single unit, AMSK1, backed by the
 * SDK placement "skippable_320x50". initialize starts the SDK once and registers the lifecycle
 * callback object. It also starts a main-looper poll that every 10 seconds reports changes in ad
 * availability as loaded or load-failed events. showAd inflates the game's banner layout over the
 * activity content and asks the SDK to play into it. Playback, click, payment and failure
 * callbacks are then translated into EvtaVioAds events. pauseAd, resumeAd and forceCloseAd pass
 * straight through to the SDK.
 */
package `in`.mellavo.admon.audio.evtaVioAds

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.evtavio.sdk.EvtavioPlugin
import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdData
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.data.models.BannerConfiguration
import com.evtavio.sdk.data.models.CountdownConfiguration
import com.evtavio.sdk.data.models.Moment
import com.evtavio.sdk.data.models.ReportAdConfiguration
import com.evtavio.sdk.data.models.SkippableBannerAdConfiguration
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.enums.PauseReason
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback
import `in`.mellavo.AdsGameSpecific
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.util.MediationUtil

object AndroidEvtaVioMediation  {

    /**
     * This holds the last availability reported to EvtaVioAds, so load and load-fail events fire
     * only on a change. It starts false, so a first poll with no ad reports nothing.
     */
    private var isAdAvailableForTracking = false
    /**
     * This is set once initialize gets past the key check, before the SDK call itself. It blocks
     * repeat initialization and gates showAd.
     */
    private var _isInitialized: Boolean = false
    /**
     * A weak reference, so holding the last overlay does not keep a removed view or its activity
     * alive; showAd uses it to take the previous overlay down before adding a new one.
     */
    private var overlayView: java.lang.ref.WeakReference<View>? = null

    /**
     * Bound to the main looper, so each poll runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run posts itself again, so once initialize starts the chain, it keeps polling with
     * nothing here removing the callback.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            val adStatus = EvtavioPlugin.instance.isAdAvailable("skippable_320x50")
            println("mediation log: audioads: AndroidEvtaVioMediation: adStatus = $adStatus")

            // From false to true this fires onAdLoaded with the current expectedCPM, and from true
            // to false it fires onAdLoadFail. An unchanged status, such as true then true, fires
            // nothing.
            if (adStatus != isAdAvailableForTracking) {
                println("mediation log: audioads: AndroidEvtaVioMediation: adStatus changed now firing tracking")
                if(adStatus)    EvtaVioAds.onAdLoaded("AMSK1", expectedCPM)
                else EvtaVioAds.onAdLoadFail("AMSK1")
                isAdAvailableForTracking = adStatus
            }

            // Continue polling after 10 seconds
            handler.postDelayed(this, 10_000)
        }
    }

    /**
     * Every event is reported under AMSK1, whatever adUnitId the SDK passes in.
     */
    private fun setupCallbacksForAdLifecycle(): IEvtavioCallback {
        return object : IEvtavioCallback {
            override fun onAdClicked(adUnitId: String) {
                println("mediation log: AndroidEvtaVioMediation: : audioads: onAdClicked - AdUnitId: $adUnitId")

                EvtaVioAds.onAdClicked("AMSK1")
            }

            override fun onAdDataAvailable(adData: EvtavioAdData) {
                println("mediation log: AndroidEvtaVioMediation: : audioads: onAdDataAvailable - AdData: $adData")

            }

            /**
             * Only PLAYBACK_FAILED is reported as a playback failure; every other reason is
             * reported as REQUEST_FAILED.
             */
            override fun onAdFailed(adUnitId: String, failureReason: FailureReason) {
                if (failureReason == FailureReason.PLAYBACK_FAILED) {
                    println("mediation log: adsSdk: audioads: AndroidEvtaVioMediation: playback failed")
                    EvtaVioAds.onAdViewFailed("AMSK1", "PLAYBACK_FAILED")
                }else{
                    println("mediation log: adsSdk: audioads: AndroidEvtaVioMediation: request failed")
                    EvtaVioAds.onAdViewFailed("AMSK1","REQUEST_FAILED")
                }
                println("mediation log: audioads: AndroidEvtaVioMediation: : onAdFailed - AdUnitId: $adUnitId, Reason: $failureReason")
            }

            /**
             * Revenue uses the eCPM carried by this callback, while the load and start events use
             * expectedCPM as read from the SDK at that moment.
             */
            override fun onAdPaid(evtavioAdEcpm: EvtavioAdEcpm) {
                EvtaVioAds.onAdRevenuePaid("AMSK1",evtavioAdEcpm.ecpm)
                println("mediation log: audioads: AndroidEvtaVioMediation: : onAdPaid - eCPM: ${evtavioAdEcpm.ecpm}")
            }

            override fun onAdPlaybackPaused(pauseReason: PauseReason) {
                println("mediation log: audioads: AndroidEvtaVioMediation: : evtavio: onAdPlaybackPaused - Reason: $pauseReason")
            }

            override fun onAdPlaybackStatusChanged(sequence: EvtavioAdSequence?, status: AdPlaybackStatus) {
                println("mediation log: audioads: AndroidEvtaVioMediation: : onAdPlaybackStatusChanged - Status: $status, Sequence: $sequence")
                // CANCELED, SKIPPED, STOPPED and FINISHED all end in onAdClosed. PAUSED reports
                // onAdPaused with an empty reason. FAILED and RESUMED only log, since failures
                // reach EvtaVioAds through onAdFailed.
                when (status) {
                    AdPlaybackStatus.STARTED -> {
                        println("mediation log: AndroidEvtaVioMediation: : evtavio: onAdPlaybackStatusChanged - STARTED")

                        EvtaVioAds.onAdStarted("AMSK1",expectedCPM)
                    }

                    AdPlaybackStatus.PAUSED -> {
                        println("mediation log: AndroidEvtaVioMediation: : evtavio: onAdPlaybackStatusChanged - PAUSED")

                        EvtaVioAds.onAdPaused("AMSK1","")
                    }

                    AdPlaybackStatus.FAILED -> {
                        println("mediation log: AndroidEvtaVioMediation: : evtavio: onAdPlaybackStatusChanged - FAILED")
                    }

                    AdPlaybackStatus.CANCELED -> {
                        println("mediation log: AndroidEvtaVioMediation: : evtavio: onAdPlaybackStatusChanged - CANCELED")

                        EvtaVioAds.onAdClosed("AMSK1")
                    }

                    AdPlaybackStatus.SKIPPED -> {
                        println("mediation log: AndroidEvtaVioMediation: : evtavio: onAdPlaybackStatusChanged - SKIPPED")

                        EvtaVioAds.onAdClosed("AMSK1")
                    }

                    AdPlaybackStatus.STOPPED -> {
                        println("mediation log: AndroidEvtaVioMediation: : evtavio: onAdPlaybackStatusChanged - STOPPED")

                        EvtaVioAds.onAdClosed("AMSK1")
                    }

                    AdPlaybackStatus.FINISHED -> {
                        println("mediation log: AndroidEvtaVioMediation: : evtavio: onAdPlaybackStatusChanged - FINISHED")

                        EvtaVioAds.onAdClosed("AMSK1")
                    }

                    AdPlaybackStatus.RESUMED -> {
                        println("mediation log: AndroidEvtaVioMediation: : evtavio: onAdPlaybackStatusChanged - RESUMED")
                    }
                }
            }

            override fun onSDKInitialized(status: InitializationStatus) {
                println("mediation log: adsSdk: audioads: AndroidEvtaVioMediation: evtaVio: initialized status = $status")
                // Any status other than SUCCESS is reported as false.
                EvtaVioAds.onSdkInitialized(status == InitializationStatus.SUCCESS)
            }
        }
    }

    /**
     * Read from the SDK on each access, so it is not cached between events.
     */
    val expectedCPM : Float
        get() = EvtavioPlugin.instance.getAdEcpm("skippable_320x50").value

    fun forceCloseAd() {
        EvtavioPlugin.instance.stopAd()
    }

    /**
     * Plays the available ad in the game's EvtaVio banner layout, added over the content; false
     * while the SDK is not up or has no ad.
     */
    fun showAd(): Boolean {
        // Returning true means playback was scheduled on the UI thread, not that it started; later
        // problems arrive through onAdFailed.
        val activity = AndroidData.context ?: return false
        if (!_isInitialized || !EvtavioPlugin.instance.isAdAvailable("skippable_320x50")) return false
        // The layout and view ids come from the game's config for the current
        // EvtaVioAds.uiVariant.
        val ui = AdsGameSpecific.getEvtaVioUiConfig(EvtaVioAds.uiVariant)
        activity.runOnUiThread {
            // Removing the previous overlay first keeps repeated shows from stacking layers over
            // the content.
            overlayView?.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
            val overlay = activity.layoutInflater.inflate(ui.evtaVioBannerUi, null)
            overlayView = java.lang.ref.WeakReference(overlay)
            activity.addContentView(overlay,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The ad container, timer text and skip text are looked up in the activity by the
            // config's ids, and requireViewById throws if any id is absent. The ProgressBar,
            // ImageView and Button are created here and never attached to a layout.
            val configuration = SkippableBannerAdConfiguration(
                BannerConfiguration(BannerSize.MOBILE_LEADERBOARD, activity.requireViewById<ViewGroup>(ui.adRectangle)),
                CountdownConfiguration(activity.requireViewById<TextView>(ui.adTimerRectangle), ProgressBar(activity)),
                ReportAdConfiguration(ImageView(activity), Button(activity)), activity.requireViewById<TextView>(ui.adSkip))
            EvtavioPlugin.instance.playAd(configuration, "skippable_320x50", Moment("0-1-0", null))
        }
        return true
    }

    /**
     * AndroidData.context must be set before this call, because it is dereferenced with !! when
     * the SDK is initialized.
     */
    fun initialize(key: String, isDebug: Boolean) {
        println("mediation log: adsSdk: audioads: AndroidEvtaVioMediation: Initialize evtavio ads")
        if (_isInitialized) {
            println("mediation log: adsSdk: audioads: AndroidEvtaVioMediation: Initialize already initialized returning")
            return
        }
        // An invalid key returns before the flag is set, so a later call with a valid key can
        // still initialize.
        if (!MediationUtil.isStringValid(key)) {
            println("mediation log: adsSdk: audioads: AndroidEvtaVioMediation: Initialize key is not valid returning")
            return
        }
        println("mediation log: adsSdk: audioads: AndroidEvtaVioMediation: Initialize calling to initialize")
        // The flag is set before EvtavioPlugin.initialize, so a second call returns early even
        // while the first is still in progress.
        _isInitialized = true

        EvtavioPlugin.initialize(
            AndroidData.context!!, key, AdmonMediation.instance.admonConfig.applicationBundleId, false,
            null
        )
        // The callbacks and the poll are set up right after the SDK's initialize call, in this
        // order.
        EvtavioPlugin.instance.setCallbacks(setupCallbacksForAdLifecycle())
        startAdAvailableCheck()
    }

    /**
     * The lifecycle is paused before the ad; resumeAd undoes them in the same order.
     */
    fun pauseAd() {
        EvtavioPlugin.instance.pauseLifeCycle()
        EvtavioPlugin.instance.pauseAd()
    }

    fun resumeAd() {
        EvtavioPlugin.instance.resumeLifeCycle()
        EvtavioPlugin.instance.resumePausedAd()
    }

    fun startAdAvailableCheck(){
        println("mediation log: audioads: AndroidEvtaVioMediation: starting adavailablecheck")
        // The first availability check runs 10 seconds after this call, and each run then
        // schedules the next one.
        handler.postDelayed(pollRunnable, 10_000) // 10 sec
    }
}
