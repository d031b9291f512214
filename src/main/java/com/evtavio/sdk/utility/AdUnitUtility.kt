package com.evtavio.sdk.utility

import com.evtavio.sdk.enums.AdType
import com.evtavio.sdk.enums.BannerSize

object AdUnitUtility {
    /**
     * An ad unit is named placement_size: "skippable_320x50" is a skippable ad with a leaderboard
     * banner, "rewarded_300x250" a rewarded one with a rectangle, "rewarded" one without a banner.
     * An unknown placement throws.
     */
    fun adUnitToConfig(adUnit: String): Pair<BannerSize, AdType> {
        val parts = adUnit.split("_")
        val size = when (parts.getOrNull(1)) {
            "320x50" -> BannerSize.MOBILE_LEADERBOARD
            "300x250" -> BannerSize.MEDIUM_RECTANGLE
            else -> BannerSize.NO_BANNER
        }
        return size to AdType.valueOf(parts[0].uppercase())
    }
}
