package `in`.mellavo.admon.model.adTypeModel

/**
 * Common base of the ad-type models (interstitial, banner, rewarded, app open).
 */
open class AdModelBase
