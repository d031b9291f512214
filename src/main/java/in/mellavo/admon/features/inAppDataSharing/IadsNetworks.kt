/*
 * The two networks of in-app data sharing. The runtime key of each is the number of days it looks back over;
 * the days end yesterday. Each sends its values to tracking at most once a day (IadsModel.sendNetworkTracking).
 */
package `in`.mellavo.admon.features.inAppDataSharing

import com.inmobi.sdk.InMobiSdk
import com.vungle.ads.VungleAds
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdsSdkConstants
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.util.MediationUtil

/**
 * Vungle gets the purchase revenue and the yearly value (pLTV) of the days in its first-party data.
 */
class IadsVungle(private val model: IadsModel, private val historicClient: HistoricClient) {
    suspend fun calculateData(key: String) {
        try {
            val days = key.toInt()
            val iapRevenue = MediationUtil.toNonScientificString(model.getLastNDaysIapRevenue(days))
            val pltv = MediationUtil.toNonScientificString(model.getLastNDaysPLTV(days))
            VungleAds.firstPartyData.customData["iap_revenue_${days}d"] = iapRevenue
            VungleAds.firstPartyData.customData["pltv_${days}d"] = pltv
            model.sendNetworkTracking(AdsSdkConstants.NETWORK_VUNGLE, "$days@$iapRevenue@$pltv")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }
}

/**
 * InMobi gets the user's category as its interests: a whale made purchases in the days, a shark saw at least
 * IADS_INMOBI_FULL_SCREEN_THRESHOLD full-screen ads, a dolphin at least IADS_INMOBI_BANNER_THRESHOLD banners, and
 * a minnow less.
 */
class IadsInmobi(private val model: IadsModel, private val historicClient: HistoricClient) {
    suspend fun calculateData(key: String) {
        try {
            val days = key.toInt()
            val start = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(days)
            val end = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
            val fullScreenImps = historicClient.getImpsCountLastNDays(1, start, end) + historicClient.getImpsCountLastNDays(3, start, end)
            val bannerImps = historicClient.getImpsCountLastNDays(2, start, end)
            val category = when {
                model.getLastNDaysIapRevenue(days) > 0 -> AdsSdkConstants.IADS_INMOBI_CATEGORY_WHALE
                fullScreenImps >= AdsSdkConstants.IADS_INMOBI_FULL_SCREEN_THRESHOLD -> AdsSdkConstants.IADS_INMOBI_CATEGORY_SHARK
                bannerImps >= AdsSdkConstants.IADS_INMOBI_BANNER_THRESHOLD -> AdsSdkConstants.IADS_INMOBI_CATEGORY_DOLPHIN
                else -> AdsSdkConstants.IADS_INMOBI_CATEGORY_MINNOW
            }
            InMobiSdk.setInterests(category)
            model.sendNetworkTracking(AdsSdkConstants.NETWORK_INMOBI, "$days@$category@$fullScreenImps@$bannerImps")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }
}
