/*
 * In-app data sharing: for users in a variant of the admon_iads experiment, the user's recent purchase revenue
 * and yearly value go to the Vungle and InMobi SDKs before each ad load (IadsModel, with the variant's runtime
 * "vungleKey:inmobiKey").
 */
package `in`.mellavo.admon.features.inAppDataSharing

import com.russhwolf.settings.Settings
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdsSdkConstants
import `in`.mellavo.admon.features.historicClient.HistoricClient
import kotlinx.coroutines.runBlocking

class Iads {
    private var iadsModel: IadsModel? = null

    fun initialize(historicClient: HistoricClient, settings: Settings) {
        val config = AdmonMediation.instance.admonConfig
        if (config.featureFlags[AdsSdkConstants.IADS_FEATURE] != true) return
        val runtimeKey = when (config.getExperimentVariant(AdsSdkConstants.AD_EXP_IN_APP_DATA_SHARING_KMP)) {
            1 -> AdsSdkConstants.AD_RUNTIME_IADS_VAR1
            2 -> AdsSdkConstants.AD_RUNTIME_IADS_VAR2
            3 -> AdsSdkConstants.AD_RUNTIME_IADS_VAR3
            else -> return
        }
        val model = IadsModel(historicClient, settings)
        if (model.loadRuntimes(config.getRuntime(runtimeKey))) iadsModel = model
    }

    fun updateNetworksData() {
        iadsModel?.let { runBlocking { it.updateNetworkData() } }
    }

    fun onAppPause() {
        iadsModel?.onAppPause()
    }
}
