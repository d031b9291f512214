/*
 * Builds AdMob ad requests that carry a CPM floor and consent extras, turns an AdMob ResponseInfo
 * into AdData, and starts the Google Mobile Ads SDK, reporting completion through
 * AdmobInitCallback. The consent flag and the shared banner container helpers live in the
 * companion object. Every caller therefore sees the same consent state and the same container,
 * which is found again by its view tag on the activity's content view. Starting the SDK is
 * asynchronous: initializeGoogleSdk returns at once, and isAdmobInitialized turns true only when
 * the SDK's completion listener runs.
 */
package `in`.mellavo.admon.adSources.admob

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.util.CoroutineManager

class AdmobFunctionality {

    companion object {
        private const val ADMOB_BANNER_CONTAINER_TAG = "admob_banner_container"
        /**
         * Lock object that serializes the lookup and creation of the shared banner container.
         */
        private val containerLock = Any()

        /**
         * Shared by every request built afterwards, so the value in place when
         * createAdRequestWithConsentParams runs is the one applied.
         */
        var userConsentStatus = true // true means ads is personalized for a particular user

        // used for creating ad request
        fun createAdRequestWithConsentParams(cpmFloor: String, adUnitName: String): AdRequest.Builder {
            val adRequestF = AdRequest.Builder()

            val extras = Bundle()
            // Converts the floor to hundredths as an integer: "1.25" becomes 1.25 and then 125,
            // and anything below a hundredth is cut off, so "0.005" gives 0. A floor string that
            // is not a number throws NumberFormatException to the caller.
            val floorValue = cpmFloor.toDouble().toBigDecimal().movePointRight(2).toInt()
            println("mediation log: adsSdk: multiMediation: assigning floorValue $floorValue to adUnit: $adUnitName")
            extras.putString("rusd", floorValue.toString())

            // Without consent, AdMob reads npa=1 as a request for non-personalized ads and rdp=1
            // as restricted data processing; with consent neither key is added.
            if (!userConsentStatus) {
                extras.putString("npa", "1") // for admob
            }
            if (!userConsentStatus) {
                extras.putInt("rdp", 1) // for admob
            }
            adRequestF.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)

            return adRequestF
        }

        // Function to extract ad info
        fun getAdInfoFromAdObj(adObj: ResponseInfo?): AdData {
            var adData = AdData()
            // A null response yields an empty AdData; when there is no loaded adapter response,
            // the source name and id stay null while the response id is still kept.
            if (adObj != null) {
                val adSource = adObj?.loadedAdapterResponseInfo?.adSourceName
                val adSourceId = adObj?.loadedAdapterResponseInfo?.adSourceInstanceId
                val adNetworkResponseId = adObj.responseId

                adData = AdData(adSource, adNetworkResponseId, adSourceId)
            }
            return adData
        }


        fun setConsentStatus(status: Boolean) {
            userConsentStatus = status
        }

        fun getSharedBannerContainer(): FrameLayout? {
            val activity = AndroidData.context ?: return null
            
            synchronized(containerLock) {
                val contentView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
                
                // Try to find existing container
                val existingContainer = contentView.findViewWithTag<FrameLayout>(ADMOB_BANNER_CONTAINER_TAG)
                if (existingContainer != null) {
                    return existingContainer
                }
                
                // Create new container on UI thread
                var container: FrameLayout? = null
                // runOnUiThread runs the block at once when already on the UI thread, so the new
                // container is returned from this call. The tag lookup is repeated inside the
                // block so that a container added meanwhile is reused rather than added twice.
                activity.runOnUiThread {
                    container = contentView.findViewWithTag<FrameLayout>(ADMOB_BANNER_CONTAINER_TAG)
                        ?: createSharedBannerContainer(activity, contentView)
                }
                return container
            }
        }

        /**
         * Adds a full-width, wrap-height container to the content view, pinned top or bottom by
         * the config's isBannerAtTop flag. It starts GONE so nothing shows until a banner is
         * displayed, and its tag is what getSharedBannerContainer searches for.
         */
        private fun createSharedBannerContainer(activity: Activity, contentView: ViewGroup): FrameLayout {
            val bannerContainer = FrameLayout(activity)
            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            
            if (AdmonMediation.instance.admonConfig.isBannerAtTop) {
                layoutParams.gravity = Gravity.TOP
            } else {
                layoutParams.gravity = Gravity.BOTTOM
            }
            
            bannerContainer.layoutParams = layoutParams
            bannerContainer.visibility = View.GONE
            bannerContainer.tag = ADMOB_BANNER_CONTAINER_TAG
            
            contentView.addView(bannerContainer)
            println("mediation log: adsSdk: multiMediation: banner: AdmobFunctionality: shared banner container created with tag")
            
            return bannerContainer
        }
    }

    fun initializeGoogleSdk(admobInitCallback: AdmobInitCallback): Boolean {
        println("mediation log: adsSdk: multiMediation: Initializing admobSdk")

        // Returns false only when no context is available; true means initialization was started,
        // not that it finished.
        val ctx = AndroidData.context ?: return false

        CoroutineManager.launchIO {
            MobileAds.initialize(ctx) { initializationStatus ->
                println("mediation log: adsSdk: multiMediation: admobSdk Init complete, sending Init complete callback")

                // Set inside the completion listener before the callback fires, so onInitialized
                // sees the SDK as initialized.
                isAdmobInitialized=true

                val mapStatus = initializationStatus.adapterStatusMap
                mapStatus.forEach { (networkName, status) ->
                    println("mediation log: adsSdk: multiMediation: Adapter: $networkName, Status: ${status.initializationState}")
                }
                admobInitCallback.onInitialized()
            }
        }

        return true
    }

    /**
     * Per-instance flag, set only by the completion listener in initializeGoogleSdk.
     */
    var isAdmobInitialized = false

    val initializationStatus: Boolean
        get() = isAdmobInitialized

    fun showMediationDebugger() {
        // Requires a context: the !! throws NullPointerException when AndroidData.context is null.
        // Any error from opening the inspector is only logged.
        val ctx = AndroidData.context!!

        MobileAds.openAdInspector(ctx) { error ->
            println("mediation log: adsSdk: multiMediation: error in opening mediation debugger: ${error?.message}")
        }
    }

}
