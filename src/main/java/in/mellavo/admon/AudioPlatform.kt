package `in`.mellavo.admon

/**
 * The audio ad networks of a platform: Oblatec and EvtaVio, each started with its key, paused and
 * resumed with the app, and told the user's consent (Oblatec) or to close its ad (EvtaVio).
 */
interface AudioPlatform {
    fun oblatecInitialize(key: String, classicPuzzleBaseline: Int)
    fun oblatecPauseAd()
    fun oblatecResumeAd()
    fun oblatecRevokeConsent()
    fun oblatecGrantConsent()
    fun oblatecUpdateVariant(classicPuzzleBaseline: Int)
    fun evtaVioInitialize(key: String, volumeChange: Boolean)
    fun evtaVioForceCloseAd()
    fun evtaVioPauseAd()
    fun evtaVioResumeAd()
    fun getIsOblatecInitialized(): Boolean
}
