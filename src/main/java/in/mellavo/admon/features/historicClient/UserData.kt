/*
 * Holds a user's purchase, subscription, revenue and session state in a form kotlinx.serialization
 * can encode and decode.
 */
package `in`.mellavo.admon.features.historicClient

import kotlinx.serialization.Serializable

/**
 * When decoding, the last three properties may be missing from the input because they have default
 * values.
 */
@Serializable
data class UserData(
    var lastPurchaseTimeStamp: Long,
    var isUserPayer: Boolean,
    var isUserSubscriber: Boolean,
    var lifetimeIapRevenueSum: Double,
    var dayLevelIapSum: Map<Long, Double>,
    var isNoAdsPackageBuyer: Boolean = false,
    var puzzleNumber: Int = 0,
    var currentDaySessionCount: Int = 0
)
