/*
 * Holds a user's purchase, subscription, revenue and session state in a form kotlinx.serialization
 * can encode and decode.
 */
package `in`.mellavo.admon.features.historicClient

import kotlinx.serialization.Serializable

/**
 * When decoding, the last four properties may be missing from the input because they have default
 * values.
 */
@Serializable
data class UserData(
    var gameInstallTimeStamp: Long,
    var isUserPayer: Boolean,
    var isUserSubscriber: Boolean,
    var lifetimeIapRevenueSum: Double,
    var dayLevelIapSum: MutableMap<Long, Double>,
    var isNoAdsPackageBuyer: Boolean = false,
    var puzzleNumber: Int = 0,
    var lastPurchaseTimeStamp: Long = -1L,
    var currentDaySessionCount: Int = 0
)
