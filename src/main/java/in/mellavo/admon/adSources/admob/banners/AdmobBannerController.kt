/*
 * Loads, shows and hides AdMob banners, keeping one AdmobBannerModel per ad unit name in
 * bannerAds; the models call back into this controller, which forwards each event to AdmobAds.
 * Before a load, when the decision maker's banner caching marks the session as pcb eligible, the
 * ad unit id is swapped for a ceil-specific one from AbInfra. Showing hides every known banner
 * before displaying the requested one. A banner that finishes loading is shown at once if auto
 * refresh is on and it is the unit in view. hideBannerAd, loadBannerAd and showAd log any
 * exception and return false.
 */
package `in`.mellavo.admon.adSources.admob.banners

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.AbInfra.AbInfra
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker

class AdmobBannerController(private val admobAds: AdmobAds, private val decisionMaker: MultiMediationDecisionMaker) {

    private val bannerAds : MutableMap<String, AdmobBannerModel> = mutableMapOf()

    private fun getUpdatedAdUnitId(adUnit: AdUnit): String? {
        val adUnitId = adUnit.adUnitId

        return adUnitId
    }

    /**
     * Picks the ceil ad unit with the smallest level above the unit's cpmCeil, or the highest
     * level when none is above it. no_ceil units, empty levels or a non-numeric cpmCeil get the
     * default. With levels 1.0, 2.0 and 5.0, cpmCeil 1.5 picks 2.0, cpmCeil 2.0 picks 5.0 because
     * the comparison is strict, and cpmCeil 6 picks 5.0. Without placement data the unit's own id
     * is kept.
     */
    private fun getUpdatedAdUnitIdForCeil(adUnit: AdUnit): String {
        try {
            val ceilData = AbInfra.instance.getPlacementsInfoForAdUnit(adUnit.name)

            if (ceilData == null)
                return adUnit.adUnitId

            val noCeilCase = adUnit.ceilType == "no_ceil"
            val updatedAdUnitId = if (noCeilCase) {
                ceilData.defaultAdUnit

            } else {
                val noCeilLevels = ceilData.ceilAdUnits.isEmpty()
                if (noCeilLevels) {
                    ceilData.defaultAdUnit

                } else {
                    val cpmCeilValue = adUnit.cpmCeil.toDoubleOrNull()
                    if (cpmCeilValue == null)
                        ceilData.defaultAdUnit
                    else {
                        val ceilLevels = ceilData.ceilAdUnits.keys

                        val nearestCeilKey = ceilLevels.filter { it > cpmCeilValue }.minOrNull() ?: ceilLevels.maxOrNull()

                        if (nearestCeilKey != null) {
                            ceilData.ceilAdUnits[nearestCeilKey] ?: ceilData.defaultAdUnit
                        }
                        else{
                            ceilData.defaultAdUnit
                        }
                    }
                }
            }

            // falling back to the default adUnit means no ceil is applied
            if (updatedAdUnitId == ceilData.defaultAdUnit)
                adUnit.setNoCeil()

            return updatedAdUnitId
        }catch (e: Exception){
            // On any error the unit's current id is kept.
            AdmonMediation.instance.admonConfig.logException(e)
            return adUnit.adUnitId
        }
    }

    private fun hideAllBannerAdViews(){
        try {
            // An exception from one model is logged, and the remaining models are not visited.
            bannerAds.forEach { (_, model) ->
                model.hideBannerAd()
            }
        }catch (e: Exception){
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    fun hideBannerAd(adUnitName: String):Boolean{
        try {
            // Returns false when no banner was ever loaded under this name or when hiding throws.
            val hasAd = bannerAds.containsKey(adUnitName)
            if (!hasAd)
                return false

            val model = bannerAds[adUnitName]!!
            model.hideBannerAd()

            return true
        }catch (e: Exception){
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }

    fun loadBannerAd(adUnit: AdUnit): Boolean {
        println("mediation log: adsSdk: multiMediation: banner: admobBannerController: sending load call: ${adUnit.name}")

        try {
            val isBannerPcbEligible = decisionMaker.bannerController.bannerCaching.isPcbEligible

            if (isBannerPcbEligible) {
                //get the adUnitId according to ceil
                val updatedAdUnitId = getUpdatedAdUnitIdForCeil(adUnit)

                println("mediation log: adsSdk: multiMediation: admob: banner: updated adUnitId after Ceil is: $updatedAdUnitId")

                // The chosen id is written back into the AdUnit that was passed in, so the
                // caller's object keeps it after this call.
                adUnit.adUnitId = updatedAdUnitId
            }

            // One model per ad unit name is reused across loads; a new one is created and stored
            // only on the first load for that name.
            val model = bannerAds.getOrElse(adUnit.name) {
                AdmobBannerModel(
                    this,
                    adUnit.name
                )
            }
            bannerAds[adUnit.name] = model

            return model.loadBannerAd(adUnit)
        }catch (e: Exception){
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }

    fun onAdClicked(adUnitName: String) {
        admobAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        admobAds.onAdClosed(adUnitName)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        admobAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        admobAds.onAdImpression(adUnitName, adData)
    }

    fun onAdLoaded(adUnitName: String, adData: AdData) {
        admobAds.onAdLoaded(adUnitName, adData)

        // Show the newly loaded banner if it is the one in view and auto refresh is enabled
        if (decisionMaker.bannerAdModel.shouldAutoRefreshBanners() && decisionMaker.bannerController.adUnitNameInView == adUnitName) {
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
            this.showAd(adUnit)
        }
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        admobAds.onAdOpened(adUnitName, adData)
    }

    fun onRevenuePaid(adUnitName: String, value: Double, adData: AdData) {
        admobAds.onRevenuePaid(adUnitName, value, adData)
    }

    fun showAd(adUnit: AdUnit): Boolean {
        try {
            println("mediation log: adsSdk: multiMediation: banner: admobBannerController: showAd: ${adUnit.name}")

            // A name with no model returns false before anything is hidden. Otherwise every banner
            // is hidden first, so when this model has not loaded, the method returns false with no
            // banner showing.
            val model = bannerAds[adUnit.name] ?: return false
            hideAllBannerAdViews()

            if (model.isBannerLoaded()) {
                val showAdStatus = model.showBannerAd()

                println("mediation log: adsSdk: multiMediation: banner: admobBannerController: showAdStatus: $showAdStatus, ${adUnit.name}")

                return showAdStatus

            } else
                return false
        }catch (e: Exception){
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }
}
