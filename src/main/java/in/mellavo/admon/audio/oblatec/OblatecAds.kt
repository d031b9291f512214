package `in`.mellavo.admon.audio.oblatec

import `in`.mellavo.admon.audio.AudioAds

/** Oblatec's audio ads, mediation source 2. */
object OblatecAds : AudioAds(2, "oblatec") {
    /** Moves the Oblatec logo ad to the UI variant's place. */
    override fun updateUiVariant(uiVariant: Int) {
        super.updateUiVariant(uiVariant)
        AndroidOblatecMediation.updateLogoPosition(uiVariant)
    }

    override fun showAd() = AndroidOblatecMediation.showAd()

    override fun forceCloseAd() = AndroidOblatecMediation.forceCloseAd()
}
