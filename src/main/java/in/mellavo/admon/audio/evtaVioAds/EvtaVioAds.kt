package `in`.mellavo.admon.audio.evtaVioAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audio.AudioAds

/** EvtaVio's audio ads, mediation source 7. */
object EvtaVioAds : AudioAds(7, "evtavio") {
    /** The host places the EvtaVio banner by the UI variant. */
    override fun updateUiVariant(uiVariant: Int) {
        super.updateUiVariant(uiVariant)
        AdmonMediation.instance.admonConfig.setEvtaVioUiConfig(uiVariant)
    }

    override fun showAd() = AndroidEvtaVioMediation.showAd()

    override fun forceCloseAd() = AndroidEvtaVioMediation.forceCloseAd()
}
