/*
 * Reports each paid-revenue event from a MAX ad to MaxAds under this listener's fixed ad unit
 * name. It prefers the ad's encrypted CPM string; without one it sends the plain revenue flagged
 * as estimated.
 */
package `in`.mellavo.admon.adSources.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import `in`.mellavo.admon.util.MediationUtil

class MaxRevenueListener(private val maxAds: MaxAds, private val adUnitName: String) :
    MaxAdRevenueListener {
    override fun onAdRevenuePaid(maxAd: MaxAd) {
        var isEstimated = true
        // An exception from the lookup is treated the same as an empty value.
        var revenueAsPerEncryptedCpm = try {
            maxAd.getAdValue("encrypted_cpm", "")
        } catch (e: Exception) {
            ""
        }

        // Only a non-empty encrypted value clears the estimated flag. Otherwise maxAd.revenue is
        // formatted without exponent notation.
        if (revenueAsPerEncryptedCpm!!.isNotEmpty()) {
            isEstimated = false
        } else {
            revenueAsPerEncryptedCpm = MediationUtil.toNonScientificString(maxAd.revenue)
        }

        maxAds.onRevenuePaid(
            adUnitName,
            maxAd.revenue,
            isEstimated,
            revenueAsPerEncryptedCpm!!,
            maxAd.format.label,
            maxAd.networkName
        )
    }
}
