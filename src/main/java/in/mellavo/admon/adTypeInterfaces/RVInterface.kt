/*
 * Defines the calls a mediation-specific rewarded video object must answer, one object per ad unit
 * id. VideoModelController keeps these objects in a map, forwards load, reload and show requests
 * to them, and passes SDK events on to them after updating the shared ad unit state.
 */
package `in`.mellavo.admon.adTypeInterfaces

import `in`.mellavo.admon.model.adUnitModel.AdUnitRv

interface RVInterface {
    /**
     * will create mediation object for given ad unit
     * @param adUnitId adUnitId for which the ad object needs to be created
     */
    fun createRvAdObj(adUnitId: String)

    /**
     * will check is mediation object for given ad unit is active
     * @return true, if obj for given ad unit is active; false otherwise
     */
    fun isAdUnitActive(): Boolean

    /**
     * will  check if mediation object for given ad unit has ad loaded
     * @param adUnit adUnit for which ad is needed to be checked
     * @return true, if ad is loaded; false otherwise
     */
    fun isAdUnitAvailable(adUnit: AdUnitRv): Boolean

    /**
     * will  check if mediation object for given ad unit has ad loaded and if not then load it
     * @param adUnit adUnit for which ad is needed to be checked / loaded
     * @param requestReason reason behind the request
     * @return true, if load was called; false otherwise
     */
    fun checkAndLoad(adUnit: AdUnitRv, requestReason: String?): Boolean

    /**
     * reload ad for given ad unit
     * @param adUnit adUnit for which ad is needed to be reloaded
     * @param requestReason reason behind the request
     */
    fun reload(adUnit: AdUnitRv, requestReason: String?)

    // events
    fun onAdLoaded(adUnitId: String, revenue: Double): Boolean
    /**
     * By the time this is called, the controller has already reset the unit's cpm to zero and
     * loaded to false.
     */
    fun onAdLoadFailed(adUnitId: String, error: String)
    /**
     * Arguments come in placement, ad unit id, error order, unlike the controller's own
     * onAdDisplayFailed.
     */
    fun onAdDisplayFailed(placement: String, adUnitId: String, error: String)
    fun onAdDisplayed(placement: String, networkName: String)
    /**
     * Called after the controller has cleared its playing flag and before it requests a fresh
     * load.
     */
    fun onAdHidden()
    fun onAdClicked(placement: String)

    /**
     * will  check if mediation object for given ad unit has ad loaded and then show it
     * @param adUnit adUnit for which ad is needed to be shown
     * @return true, if ad is loaded and shown; false otherwise
     */
    fun showAd(adUnit: AdUnitRv): Boolean
}
