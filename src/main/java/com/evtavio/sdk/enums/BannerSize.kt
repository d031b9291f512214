/*
 * Banner choices passed with the placement when launching an ad request.
 */
package com.evtavio.sdk.enums

enum class BannerSize {
    NO_BANNER, //0
    MEDIUM_RECTANGLE, //1
    MOBILE_LEADERBOARD //2
}
