/*
 * Forwards a mediation SDK initialization signal to the shared decision maker, passing the fixed
 * value 1.
 */
package `in`.mellavo.admon.adSources.max

import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker

class MaxInitCallback(private val decisionMaker: MultiMediationDecisionMaker) {

    fun onInitialized() {
        decisionMaker.onMediationSdkInitialized(1)
    }
}
