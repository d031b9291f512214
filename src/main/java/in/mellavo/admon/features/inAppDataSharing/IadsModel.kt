/*
 * Holds per-network keys and a record of which day each network's tracking was last sent, and
 * derives revenue figures from the historic client. loadRuntimes fills the keys from a
 * colon-separated string, and updateNetworkData passes each present key to its network helper,
 * which is built with a reference back to this model. sendNetworkTracking stores the local
 * midnight of each send, so a network is reported once per local day. onAppPause saves that map to
 * settings, and init restores it on the next construction.
 */
package `in`.mellavo.admon.features.inAppDataSharing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import com.russhwolf.settings.Settings

class IadsModel(private val historicClient: HistoricClient, private val settings: Settings) {
    private val networkKeys: MutableMap<String, String> = LinkedHashMap<String, String>()

    private val vungle = IadsVungle(this, historicClient)

    private val inmobi = IadsInmobi(this, historicClient)

    /**
     * Declared var because init may replace it with the decoded map. Each value is the
     * local-midnight timestamp in ms of the last send for that network name.
     */
    private var trackingSentTimeStamp: MutableMap<String, Long> = LinkedHashMap<String, Long>()

    init {
        try {
            val iadsTrackingTimeStamp = settings.getStringOrNull("IADS_TRACKING_TIME")
            if (iadsTrackingTimeStamp != null) {
                // Malformed or unexpected JSON throws here and is logged, which leaves the map
                // empty.
                trackingSentTimeStamp = Json.decodeFromString(MapSerializer(String.serializer(), Long.serializer()), iadsTrackingTimeStamp) as MutableMap<String, Long>
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    fun getLastNDaysIapRevenue(dayCount: Int): Double {
        // The window ends at yesterday's midnight, which is today's midnight minus 86,400,000 ms.
        // Today's partial day is therefore left out.
        val yesterdayTimeStamp = MediationUtil.getTodayMidNightTimeStampLocalMs() - 86400000L
        val nthDayMidnightTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(dayCount)
        return historicClient.getIapRevLastNDays(nthDayMidnightTimeStamp, yesterdayTimeStamp)
    }

    /**
     * Annualises the window: average daily revenue times 365.
     */
    suspend fun getLastNDaysPLTV(dayCount: Int): Double {
        val yesterdayTimeStamp = MediationUtil.getTodayMidNightTimeStampLocalMs() - 86400000L
        val nthDayMidnightTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(dayCount)
        val totalRevenueLastNDays = historicClient.getTotalRevLastNDays(nthDayMidnightTimeStamp, yesterdayTimeStamp)
        val calenderDaysForUser: Int = AdmonMediation.instance.featureController.historicClient.calenderDayForUser
        // New users with zero calendar days get 0.0. This also avoids dividing by zero.
        if (calenderDaysForUser <= 0) {
            return 0.0
        }
        // For example, with dayCount 7, a user 3 days old and revenue 6.0, the result is 6.0 / 3 ×
        // 365 = 730.0.
        val effectiveDays = (if (calenderDaysForUser > dayCount) dayCount else calenderDaysForUser)
        return (totalRevenueLastNDays / effectiveDays) * 365
    }

    fun loadRuntimes(runtimeString: String): Boolean {
        if (!MediationUtil.isStringValid(runtimeString)) {
            return false
        }

        try {
            // For example, "abc:def" gives vungle "abc" and inmobi "def". Further segments are
            // ignored. An invalid segment keeps any earlier key for that network.
            val keys = runtimeString.split(":")
            //keys content:0: Vungle key, 1: inmobi key
            if (keys.size < 2) {
                return false
            }
            if (MediationUtil.isStringValid(keys[0])) {
                networkKeys.put("vungle", keys[0])
            }

            if (MediationUtil.isStringValid(keys[1])) {
                networkKeys.put("inmobi", keys[1])
            }

            Logger.d("mediation log: adsSdk: iads: keys for vungle: " + networkKeys.get("vungle"))
            Logger.d("mediation log: adsSdk: iads: keys for inmobi: " + networkKeys.get("inmobi"))
            return true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }

        return false
    }

    fun onAppPause() {
        // Saving happens only here, so sends made after the last pause are not persisted.
        settings.putString("IADS_TRACKING_TIME", Json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), trackingSentTimeStamp))
    }

    fun sendNetworkTracking(networkName: String, trackingMetrics: String) {
        try {
            val lastTracking = trackingSentTimeStamp.get(networkName)
            // A stored value from an earlier midnight does not match, so the send goes ahead.
            if (lastTracking != null && lastTracking == MediationUtil.getTodayMidNightTimeStampLocalMs()) {
                //Looks like we have already sent the tracking for this day. Do nothing
                return
            } else {
                Logger.d("mediation log: adsSdk: iads: Sending tracking for " + networkName)
                AdmonMediation.instance.admonConfig
                    .trackCounter("ad_tracking", "iads", "values", networkName, trackingMetrics, "", "")

                // The day is recorded only after trackCounter returns without throwing.
                trackingSentTimeStamp.put(networkName, MediationUtil.getTodayMidNightTimeStampLocalMs())
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    suspend fun updateNetworkData() {
        // Networks with no loaded key are skipped. Vungle's calculation completes before inmobi's
        // starts.
        val vungleKey = networkKeys.get("vungle")
        if (vungleKey != null) {
            vungle.calculateData(vungleKey)
        }

        val inmobiKey = networkKeys.get("inmobi")
        if (inmobiKey != null) {
            inmobi.calculateData(inmobiKey)
        }
    }
}
