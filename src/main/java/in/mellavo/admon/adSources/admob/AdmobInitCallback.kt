/*
 * Reports AdMob SDK initialization to the decision maker, identifying AdMob by mediation source id
 * 5.
 */
package `in`.mellavo.admon.adSources.admob

import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker

class AdmobInitCallback(private val decisionMaker: MultiMediationDecisionMaker) {
    fun onInitialized() {
        // mediation source id of admob
        decisionMaker.onMediationSdkInitialized(5)
    }
}
