package `in`.mellavo.admon.audio.audioAdsCaching

import `in`.mellavo.admon.AdmonMediation

/**
 * The audio ads caching feature: on while the host's feature flag "admon_audio_ads_caching" is on,
 * until it is turned off for lack of ad units. Its runtime "admon_audio_ads_caching" reads
 * "<ad unit names joined by :>_<rewarded CPM multiplier>_<skippable sound limits>_<rewarded sound
 * limits>", e.g. "ODSK1:AMSK1:ODRA1_1.2_20:30_40:50"; each pair of sound limits is the device
 * volume percentage that an Oblatec (source 2) and an EvtaVio (source 7) ad must exceed.
 */
object AudioAdsCaching {
    private var isDisabled = false

    private val runtime: List<String>
        get() = AdmonMediation.instance.admonConfig.getRuntime("admon_audio_ads_caching").split("_")

    /** The runtime's ad units that the audio ad-unit config has an id for. */
    val eligibleAdUnits: List<String>
        get() = if (!getIsFeatureEnabled()) emptyList()
        else runtime[0].split(":").filter { it.isNotEmpty() && AudioInfra.getAdUnitIdForAdUnitName(it).isNotEmpty() }

    val rewardedMultiplier: Double
        get() = runtime.getOrNull(1)?.toDoubleOrNull() ?: 1.0

    val soundLimitForSkippableAds: List<Int>
        get() = soundLimits(2)

    val soundLimitForRewardedAds: List<Int>
        get() = soundLimits(3)

    /** A missing or malformed limit is 100: no volume passes it. */
    private fun soundLimits(index: Int): List<Int> {
        val limits = runtime.getOrNull(index)?.split(":").orEmpty()
        return listOf(0, 1).map { limits.getOrNull(it)?.toIntOrNull() ?: 100 }
    }

    fun disableAudioAdsCachingFeature() {
        isDisabled = true
    }

    /** False too while the mediation library has no config yet. */
    fun getIsFeatureEnabled(): Boolean =
        !isDisabled && runCatching { AdmonMediation.instance.admonConfig.featureFlags["admon_audio_ads_caching"] == true }.getOrDefault(false)
}
