/*
 * Manages AdMob banner views for one ad unit name, keeping a primary AdView that is shown and a
 * secondary one that loads a different ad unit id while the primary is in display, both placed in
 * a shared container. loadBannerAd picks or creates a view on the UI thread, issues a request and
 * pauses it. One shared AdListener reports events to the AdmobBannerController under adUnitName;
 * on load it promotes a finished secondary to primary, sets isLoaded and attaches the revenue
 * listener. Views become visible only through showBannerAd, and hideBannerAd hides and pauses
 * both.
 */
package `in`.mellavo.admon.adSources.admob.banners

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker

class AdmobBannerModel(
    private val bannerController: AdmobBannerController,
    private val adUnitName: String
) {
    /**
     * The view that showBannerAd displays and whose responseInfo feeds impression, open and
     * revenue info. Volatile, so writes made inside runOnUiThread blocks are visible to reads on
     * other threads.
     */
    @Volatile
    private var primaryAdView: AdView? = null

    /**
     * Set only while the primary is in display and a different ad unit id must load; onAdLoaded
     * moves it into the primary slot once it has responseInfo.
     */
    @Volatile
    private var secondaryAdView: AdView? = null

    /**
     * Null input does nothing. The view is detached from its listeners, paused and taken out of
     * its parent before destroy, so nothing more is reported for it.
     */
    private fun cleanupExistingAdView(adView: AdView?) {
        adView?.apply {
            visibility = View.GONE
            // The empty listener keeps late events from a destroyed view from reaching
            // bannerCallbacks.
            adListener = object : AdListener() {}  // Empty listener instead of null
            onPaidEventListener = null
            pause()
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
    }

    /**
     * Adaptive anchored size uses bannerWidth in dp for the current orientation, for example 360
     * on phones and 728 when the config reports a tablet.
     */
    private fun createAdView(context: Context, adUnitId: String, callbacks: AdListener): AdView {
        return AdView(context).apply {
            this.adUnitId = adUnitId
            adSize =
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, bannerWidth)
            adListener = callbacks
            visibility = View.GONE
        }
    }

    /**
     * Returns silently if there is no context or container. Only the slot being replaced is
     * destroyed, so creating a secondary leaves the displayed primary in place.
     */
    private fun createAndAddAdView(useSecondary: Boolean, adUnitId: String, callbacks: AdListener) {
        val context = AndroidData.context ?: return
        val container = getSharedContainer() ?: run {
            println("mediation log: adsSdk: multiMediation: banner: admobBannerModel: failed to get shared container")
            return
        }

        // Cleanup previous view of the same type if it exists
        val viewToCleanup = if (useSecondary) secondaryAdView else primaryAdView
        cleanupExistingAdView(viewToCleanup)

        // Create and setup the new view
        val newView = createAdView(context, adUnitId, callbacks)
        // The view is added hidden and stays so until showBannerAd.
        container.addView(newView)

        // Update the reference
        if (useSecondary) {
            secondaryAdView = newView
        } else {
            primaryAdView = newView
        }
        println("mediation log: adsSdk: multiMediation: banner: admobBannerModel: view created and added to shared container")
    }

    // State flags
    private var isLoaded = false

    // Configuration
    private var bannerWidth = if (AdmonMediation.instance.admonConfig.isTabletOrIPad) {
        728
    } else {
        360
    }

    // Callbacks - lazy initialization
    private var bannerCallbacks: AdListener? = null
    private var revenueListener: OnPaidEventListener? = null


    /**
     * Created on first use and cached, so both slots share one listener instance. It reads
     * primaryAdView at event time, so reported info comes from whichever view is primary then.
     */
    private fun getBannerCallbacks() = bannerCallbacks
        ?: object : AdListener() {
            override fun onAdClicked() {
                println("mediation log: adsSdk: multiMediation: banner: admobAdModel: onAdClicked")
                bannerController.onAdClicked(adUnitName)
            }

            override fun onAdClosed() {
                println("mediation log: adsSdk: multiMediation: banner: admobAdModel: onAdClosed")
                bannerController.onAdClosed(adUnitName)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                println(
                    "mediation log: adsSdk: multiMediation: banner: admobAdModel: onAdLoadFailed: ${adUnitName} error:${error.message} "
                )
                // A failure from either view clears isLoaded, so showBannerAd returns false until
                // a later load succeeds.
                isLoaded = false
                bannerController.onAdFailedToLoad(adUnitName, error.message)
            }

            override fun onAdImpression() {
                println("mediation log: adsSdk: multiMediation: admobBannerModel: onAdImpression:")
                val adInfo = AdmobFunctionality.getAdInfoFromAdObj(primaryAdView?.responseInfo)
                bannerController.onAdImpression(adUnitName, adInfo)
            }


            override fun onAdLoaded() {
                println("mediation log: adsSdk: multiMediation: banner: admobAdModel: onAdLoaded $adUnitName")

                val activity = AndroidData.context!!

                activity.runOnUiThread {
                    try {
                        // Handle view swapping
                        if (secondaryAdView?.responseInfo != null) {
                            // Cleanup old primary view
                            cleanupExistingAdView(primaryAdView)

                            // Move secondary to primary
                            primaryAdView = secondaryAdView
                            secondaryAdView = null

                        }

                        // The freshly loaded primary stays hidden and paused until showBannerAd
                        // resumes it.
                        primaryAdView?.visibility = View.GONE
                        primaryAdView?.pause()

                    } catch (e: Exception) {
                        AdmonMediation.instance.admonConfig.logException(e)
                    }
                }

                isLoaded = true

                // Notify listener
                val adInfo = AdmobFunctionality.getAdInfoFromAdObj(primaryAdView?.responseInfo)
                // The revenue listener is attached to whichever view is primary after the swap.
                primaryAdView?.setOnPaidEventListener(getRevenueListener())

                bannerController.onAdLoaded(adUnitName, adInfo)
            }


            override fun onAdOpened() {
                val adInfo = AdmobFunctionality.getAdInfoFromAdObj(primaryAdView?.responseInfo)
                bannerController.onAdOpened(adUnitName, adInfo)
            }

        }.also {
            bannerCallbacks = it
        }

    /**
     * Cached like bannerCallbacks. valueMicros is divided by a million, so 1_250_000 micros is
     * reported as 1.25 in the ad's currency.
     */
    private fun getRevenueListener() = revenueListener ?: OnPaidEventListener { adValue ->
        println("mediation log: adsSdk: multiMediation: admobBannerModel: adRevenueReceived")
        val admobAdInfo = AdmobFunctionality.getAdInfoFromAdObj(primaryAdView?.responseInfo)

        println("mediation log: adsSdk: multiMediation: banner: admobAdModel: onAdRevenuePaid: adUnitId is: ${primaryAdView?.adUnitId}")
        println("mediation log: adsSdk: multiMediation: admobBannerModel: adRevenueReceived value:${adValue.valueMicros} ${adValue.currencyCode} ${adValue.precisionType}")

        bannerController.onRevenuePaid(
            adUnitName,
            adValue.valueMicros / 1_000_000.0,
            admobAdInfo
        )

    }.also { revenueListener = it }

    // Helper methods
    private fun getSharedContainer() = AdmobFunctionality.getSharedBannerContainer()

    // Public methods
    fun loadBannerAd(adUnitModel: AdUnit?): Boolean {
        try {
            // Returns false without a context or ad unit. A true result means the work was posted
            // to the UI thread, not that an ad loaded; exceptions thrown inside the posted block
            // are not caught by this try.
            val activity = AndroidData.context ?: return false
            if (adUnitModel == null) {
                println("mediation log: adsSdk: multiMediation: banner: adUnitId is empty, returning. : ${adUnitName}")
                return false
            }
            activity.runOnUiThread {
                // Three cases: no primary yet, a primary with the same ad unit id, or a primary
                // with a different id.
                val adViewRef = when {
                    primaryAdView == null -> {
                        println(
                            "mediation log: adsSdk: multiMediation: banner: primaryAdView is null, creating primary adView"
                        )
                        createAndAddAdView(
                            false,
                            adUnitModel.adUnitId,
                            getBannerCallbacks()
                        )
                        primaryAdView
                    }

                    // The same id reuses the primary view and loads a new request into it without
                    // resetting isLoaded.
                    adUnitModel.adUnitId == primaryAdView!!.adUnitId -> {
                        println(
                            "mediation log: adsSdk: multiMediation: banner: primaryAdView has same adUnitId, reUsing the same view."
                        )
                        primaryAdView
                    }

                    else -> {
                        println(
                            "mediation log: adsSdk: multiMediation: banner: primaryAdView has different ID, checking show status."
                        )

                        // The primary counts as in display when the decision maker's banner
                        // controller reports this adUnitName as the one in view.
                        val isPrimaryInDisplay =
                            MultiMediationDecisionMaker.instance.bannerController.adUnitNameInView == adUnitName
                        if (isPrimaryInDisplay) {
                            println(
                                "mediation log: adsSdk: multiMediation: banner: primaryAdView is currently in display, creating secondary adView."
                            )
                            createAndAddAdView(
                                true,
                                adUnitModel.adUnitId,
                                getBannerCallbacks()
                            )
                            secondaryAdView
                        } else {
                            println(
                                "mediation log: adsSdk: multiMediation: banner: primaryAdView is NOT  in display, re-creating primary adView with different ID"
                            )
                            // Cleared before the primary is replaced, so showBannerAd refuses
                            // until the new view reports onAdLoaded.
                            isLoaded = false
                            createAndAddAdView(
                                false,
                                adUnitModel.adUnitId,
                                getBannerCallbacks()
                            )
                            primaryAdView
                        }
                    }
                }

                // Load the ad if view is available
                val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(
                    adUnitModel.cpmFloor,
                    adUnitName
                ).build()

                // The request carries the unit's cpmFloor. The view is paused right after loadAd
                // to match its hidden state.
                adViewRef?.loadAd(adRequest)
                adViewRef?.pause()

            }

            return true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }


    fun showBannerAd(): Boolean {
        println("mediation log: adsSdk: multiMediation: banner: admobAdModel: showCall: $adUnitName")

        // Needs both a primary view and a successful load; otherwise nothing is posted.
        if (primaryAdView == null || !isLoaded) {
            return false
        }

        try {
            val activity = AndroidData.context!!
            activity.runOnUiThread {
                try {
                    getSharedContainer()?.visibility = View.VISIBLE
                    primaryAdView?.visibility = View.VISIBLE
                    primaryAdView?.resume()
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }

            }
            // True once the display work is posted, before the container and view are actually
            // made visible.
            return true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }

    fun hideBannerAd() {
        // Hides the whole shared container as well as both views, and pauses each view that
        // exists.
        val activity = AndroidData.context!!

        activity.runOnUiThread {
            // Hide container
            getSharedContainer()?.visibility = View.GONE

            // Hide and pause both views
            primaryAdView?.apply {
                visibility = View.GONE
            }
            secondaryAdView?.apply {
                visibility = View.GONE
            }

            primaryAdView?.pause()

            secondaryAdView?.pause()


        }
    }


    /**
     * Reflects the last load outcome tracked by the listener and loadBannerAd.
     */
    fun isBannerLoaded() = isLoaded

}
