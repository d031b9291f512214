/*
 * Adapts the shared AudioPlatform interface to Android by passing ad setup, pause, resume, consent
 * and close calls to two mediation objects, holding no state of its own.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.audio.evtaVioAds.AndroidEvtaVioMediation
import `in`.mellavo.admon.audio.oblatec.AndroidOblatecMediation

/**
 * Forwards each AudioPlatform call to the Android Oblatec and EvtaVio mediation objects.
 */
class AndroidAudioPlatform : AudioPlatform {
    override fun oblatecInitialize(key: String, classicPuzzleBaseline:Int) = AndroidOblatecMediation.initialize(key, classicPuzzleBaseline)
    override fun oblatecPauseAd() = AndroidOblatecMediation.pauseAd()
    override fun oblatecResumeAd() = AndroidOblatecMediation.resumeAd()
    override fun oblatecRevokeConsent() = AndroidOblatecMediation.revokeConsent()
    override fun oblatecGrantConsent() = AndroidOblatecMediation.grantConsent()
    /**
     * A no-op on Android, so the baseline is applied only through oblatecInitialize.
     */
    override fun oblatecUpdateVariant(classicPuzzleBaseline:Int) {}
    /**
     * Unlike the Oblatec methods, the EvtaVio ones use block bodies, so they return Unit whatever
     * the mediation calls return.
     */
    override fun evtaVioInitialize(key: String, volumeChange: Boolean) {
        AndroidEvtaVioMediation.initialize(key, volumeChange)
    }
    override fun evtaVioForceCloseAd() {
        AndroidEvtaVioMediation.forceCloseAd()
    }

    override fun evtaVioPauseAd() {
        AndroidEvtaVioMediation.pauseAd()
    }

    override fun evtaVioResumeAd() {
        AndroidEvtaVioMediation.resumeAd()
    }

    /**
     * Reads the mediation object's own flag, since this class tracks nothing. Only Oblatec
     * readiness can be queried here.
     */
    override fun getIsOblatecInitialized(): Boolean = AndroidOblatecMediation.getIsOblatecInitialized()
}
