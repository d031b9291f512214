/*
 * Owns one MAX adaptive banner view for a single ad unit name and reports its lifecycle to
 * MaxBannerController. The first loadBannerAd creates the view on the UI thread, attaches it
 * hidden to the activity's content root, and wires the callbacks and revenue listener. Each load
 * reapplies the ceiling, floor and placement before requesting an ad. onAdLoaded hides the view,
 * stops refresh and sets isLoaded, then notifies the controller, which may call showBannerAd to
 * make it visible. View changes are posted to the UI thread, so boolean results mean the work was
 * queued, not finished.
 */
package `in`.mellavo.admon.adSources.max.banner

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.max.MaxFunctionality
import `in`.mellavo.admon.adSources.max.MaxRevenueListener
import `in`.mellavo.admon.model.adUnitModel.AdUnit

class MaxBannerModel(
    private val bannerController: MaxBannerController,
    maxAds: MaxAds,
    private val adUnitName: String
) {
    /**
     * Built once in init, so every load through this model reports revenue under the same
     * adUnitName.
     */
    private val revenueListener: MaxRevenueListener

    /**
     * Assigned on the UI thread in createBannerAdView but read from the caller's thread in
     * showBannerAd's null check.
     */
    @Volatile
    private var primaryAdView: MaxAdView? = null

    /**
     * Set true on display and false on hide or collapse.
     */
    private var isCurrentlyBeingShown = false

    /**
     * Becomes true in onAdLoaded and false only in onAdLoadFailed; showing or hiding the banner
     * does not reset it.
     */
    private var isLoaded = false

    /**
     * Picks sentinel bounds when the unit opts out. For example, ceilType "no_ceil" with floorType
     * "fixed" and cpmFloor "0.5" sends ceil "1000.0" and floor "0.5".
     */
    private fun checkAndSetCeilFloor(adUnit: AdUnit) {
        try {
            val ceilValueSet: String = if (adUnit.ceilType == "no_ceil") {
                "1000.0"
            } else {
                adUnit.cpmCeil
            }
            val floorValueSet: String = if (adUnit.floorType == "no_floor") {
                "0.0"
            } else {
                adUnit.cpmFloor
            }
            // Both values go to the view as extra parameters, so they must be set before loadAd to
            // affect that request.
            primaryAdView?.setExtraParameter("mCv4b", ceilValueSet)
            primaryAdView?.setExtraParameter("jC7Fp", floorValueSet)
            println("mediation log: adsSdk: multiMediation: banner: adUnit:" + adUnit.name + " FloorValueSet:" + floorValueSet + " CeilValueSet:" + ceilValueSet)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Creates banner ad for adUnit
     * @param adUnitId: adUnitId to create ad for
     */
    private fun createBannerAdView(adUnitId: String, activity: Activity) {
        println("mediation log: adsSdk: multiMediation: banner: maxBannerModel: creatingAdView: $adUnitName")
        // The view is bound to this adUnitId for the model's lifetime; later loads reuse it even
        // if a different AdUnit carries another id.
        primaryAdView = MaxAdView(adUnitId)
        primaryAdView!!.setBackgroundColor(
            activity.resources
                .getColor(android.R.color.transparent, activity.theme)
        )
        primaryAdView!!.setExtraParameter("adaptive_banner", "true")
        // Height comes from MAX's adaptive banner size in dp, converted to pixels, while the width
        // fills the parent.
        val heightPx = AppLovinSdkUtils.dpToPx(
            activity,
            MaxAdFormat.BANNER.getAdaptiveSize(activity).height
        )
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            heightPx
        )
        // Placement at the top or bottom of the screen follows the global config at creation time
        // only.
        if (AdmonMediation.instance.admonConfig.isBannerAtTop) {
            params.gravity = Gravity.TOP
        } else {
            params.gravity = Gravity.BOTTOM
        }
        primaryAdView!!.layoutParams = params
        // When already on the UI thread, as when called from loadBannerAd, this runs immediately,
        // so the view is attached before the listeners are set below.
        activity.runOnUiThread {
            activity.findViewById<ViewGroup>(android.R.id.content)!!
                .addView(primaryAdView)
        }
        val bannerCallbacks: MaxAdViewAdListener = getBannerCallbacks()
        // The view starts GONE so nothing is visible until showBannerAd.
        primaryAdView?.apply {
            layoutParams = params
            setListener(bannerCallbacks)
            setRevenueListener(revenueListener)
            visibility = View.GONE
        }
    }

    private fun getBannerCallbacks(): MaxAdViewAdListener {
        return object : MaxAdViewAdListener {
            override fun onAdExpanded(maxAd: MaxAd) {
                val adData = MaxFunctionality.getAdInfoFromAdObj(maxAd)
                bannerController.onAdOpened(adUnitName, adData)
            }

            override fun onAdCollapsed(maxAd: MaxAd) {
                println("mediation log: adsSdk: multiMediation: banner: maxBannerModel: onAdCollapsed")
                // Collapse and hide both clear the shown flag and report a close to the
                // controller.
                isCurrentlyBeingShown = false
                bannerController.onAdClosed(adUnitName)
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
                try {
                    println("mediation log: adsSdk: multiMediation: max: banner: onAdDisplayFailed: ${maxError.message}")
                    bannerController.onAdDisplayFailed(adUnitName, maxError.message)
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                println("mediation log: adsSdk: multiMediation: maxBannerModel: onAdDisplayed:")
                // A display counts as an impression, passing MAX's reported revenue along.
                isCurrentlyBeingShown = true
                val adData = MaxFunctionality.getAdInfoFromAdObj(maxAd)
                bannerController.onAdImpression(adUnitName, adData, maxAd.revenue)
            }

            override fun onAdHidden(maxAd: MaxAd) {
                println("mediation log: adsSdk: multiMediation: banner: maxBannerModel: onAdHidden")
                isCurrentlyBeingShown = false
                bannerController.onAdClosed(adUnitName)
            }

            override fun onAdClicked(maxAd: MaxAd) {
                println("mediation log: adsSdk: multiMediation: banner: maxBannerModel: onAdClicked")
                bannerController.onAdClicked(adUnitName)
            }

            override fun onAdLoadFailed(adUnitId: String, maxError: MaxError) {
                println("mediation log: adsSdk: multiMediation: banner: maxBannerModel: onAdLoadFailed: $adUnitName error:${maxError.message} ")
                // Clearing isLoaded makes later showAd calls return false until a load succeeds.
                isLoaded = false
                bannerController.onAdFailedToLoad(adUnitName, maxError.message)
            }

            override fun onAdLoaded(maxAd: MaxAd) {
                println("mediation log: adsSdk: multiMediation: banner: maxBannerModel: onAdLoaded $adUnitName")
                // A new ad arrives hidden with refresh stopped, so only an explicit show makes it
                // visible.
                primaryAdView?.visibility = View.GONE // hide view by default
                primaryAdView?.stopAutoRefresh()
                hideBannerAd()
                // isLoaded is set before notifying the controller, because the controller may call
                // showAd right away and checks isBannerLoaded.
                isLoaded = true
                val adData = MaxFunctionality.getAdInfoFromAdObj(maxAd)
                bannerController.onAdLoaded(adUnitName, adData, maxAd.revenue)
            }
        }
    }

    fun hideBannerAd() {
        // A null context throws here; the controller's hideBannerAd catches it and returns false.
        val activity = AndroidData.context
        activity!!.runOnUiThread {
            primaryAdView?.visibility = View.GONE
            primaryAdView?.stopAutoRefresh()
        }
    }

    fun isBannerLoaded(): Boolean {
        return isLoaded
    }

    /**
     * Loads banner ad on screen
     * @return returns false if activity or adUnit is null, true otherwise
     */
    fun loadBannerAd(adUnit: AdUnit?): Boolean {
        try {
            // Without a current activity nothing can be created, so false is returned without
            // logging.
            val activity = AndroidData.context ?: return false
            if (adUnit == null) {
                println("mediation log: adsSdk: multiMediation: banner: adUnitId is empty, returning. : $adUnitName")
                return false
            }

            // View creation, bounds and the load request all run on the UI thread; the result
            // arrives later through onAdLoaded or onAdLoadFailed.
            activity.runOnUiThread {
                // The view is created only on the first load; later loads reuse it and just
                // refresh bounds and placement.
                if (primaryAdView == null) {
                    createBannerAdView(adUnit.adUnitId, activity) // create banner view
                }
                checkAndSetCeilFloor(adUnit)

                // update placement
                primaryAdView?.setPlacement(adUnitName)
                primaryAdView?.loadAd()
            }
            // True means the load was queued, not that an ad loaded.
            return true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    /**
     * Shows banner on screen
     * @return return true if banner view is not null and loaded, false otherwise
     */
    fun showBannerAd(shouldAutoRefresh: Boolean): Boolean {
        println("mediation log: adsSdk: multiMediation: banner: maxBannerModel: showCall: $adUnitName")
        // if view is not null and banner is loaded, show banner
        return if (primaryAdView != null && isLoaded) {
            // A null context throws at the non-null assertion and is caught here, giving false.
            try {
                val activity = AndroidData.context
                activity!!.runOnUiThread {
                    try {
                        primaryAdView?.visibility = View.VISIBLE
                        if (shouldAutoRefresh) {
                            // Auto-refresh follows the caller's flag, letting the view fetch new
                            // ads while visible; onAdLoaded stops it again for each new ad.
                            primaryAdView?.startAutoRefresh()
                        } else {
                            primaryAdView?.stopAutoRefresh()
                        }
                    } catch (e: Exception) {
                        AdmonMediation.instance.admonConfig.logException(e)
                    }
                }
                // Returned once the update is posted; exceptions inside the posted block are only
                // logged and cannot change this result.
                true
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
                false
            }
        } else false
    }

    init {
        revenueListener = MaxRevenueListener(maxAds, adUnitName)
    }
}
