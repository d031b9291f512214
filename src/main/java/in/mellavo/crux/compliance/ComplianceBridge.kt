package `in`.mellavo.crux.compliance

import co.mellavo.crux_sdk_android.compliance.UserCentrics.UserCentricBridgePlugin
import `in`.mellavo.crux.Crux

/**
 * The game's side of the consent SDK: Dart's "showSecondLayer" opens the CMP's second layer over
 * the activity that Crux holds; the user's answer is logged, and the game hears of it through its
 * JS callback, which the caller sends.
 */
object ComplianceBridge {
    private val plugin = UserCentricBridgePlugin()

    @JvmStatic
    fun showCMPSecondLayer() {
        plugin.showSecondLayer(Crux.getActivity(), ::onSecondLayerResponse)
    }

    private fun onSecondLayerResponse(response: Any?) {
        UserCentricBridgePlugin.Log.debug(message = "second layer response : $response")
    }
}
