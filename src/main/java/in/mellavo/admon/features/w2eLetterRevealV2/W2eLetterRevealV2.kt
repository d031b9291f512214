/*
 * Letter reveal v2 for watch-to-earn: when the game enables the feature (flag w2elrv2) and the user is in a
 * variant of the w2e_letter_reveal_v2 experiment, the variant's runtime goes to the game
 * (mediationObj.updateW2eLetterRevealV2), which runs the reveal by it.
 */
package `in`.mellavo.admon.features.w2eLetterRevealV2

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdsSdkConstants
import `in`.mellavo.admon.features.historicClient.HistoricClient

class W2eLetterRevealV2 {
    suspend fun initialize(historicClient: HistoricClient) {
        val config = AdmonMediation.instance.admonConfig
        if (config.featureFlags[AdsSdkConstants.W2E_LETTER_REVEAL_V2_FEATURE] != true) return
        val runtimeKey = when (config.getExperimentVariant(AdsSdkConstants.AD_EXP_W2E_LETTER_REVEAL_V2)) {
            1 -> AdsSdkConstants.AD_RUNTIME_W2E_LETTER_REVEAL_V2_VAR1
            2 -> AdsSdkConstants.AD_RUNTIME_W2E_LETTER_REVEAL_V2_VAR2
            3 -> AdsSdkConstants.AD_RUNTIME_W2E_LETTER_REVEAL_V2_VAR3
            else -> return
        }
        config.makeGameCall("mediationObj", "updateW2eLetterRevealV2", config.getRuntime(runtimeKey))
    }
}
