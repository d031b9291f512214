package `in`.mellavo.admon.multiMediation.placementController.appOpenController

import `in`.mellavo.admon.util.MediationUtil

/**
 * App-open placement (4) of multi-mediation: whether an ad shown as app open is on screen, and
 * when (seconds) the last one was shown.
 */
class AppOpenController {
    var isAdShowing = false
        private set
    var lastShownTime = 0L
        private set

    fun onAdDisplayed() {
        isAdShowing = true
        lastShownTime = MediationUtil.getCurrentTimestamp()
    }

    fun onAdHidden() {
        isAdShowing = false
    }
}
