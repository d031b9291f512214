/*
 * Builds a bid signal string for an ad request. It derives two impression flags from the ad
 * format: rewarded sets mfsRequired, and both interstitial and rewarded set vcnOnly. It then
 * attaches banner and/or video objects for that format. Finally it hands the impression to a
 * request factory and to a builder that adds device info and serializes the result. Formats other
 * than the four handled get an impression with no banner and no video.
 */
package com.pubmatic.sdk.openwrap.core.signal

import android.content.Context

import com.pubmatic.sdk.common.POBAdFormat
import com.pubmatic.sdk.common.POBAdSize
import com.pubmatic.sdk.common.POBInstanceProvider
import com.pubmatic.sdk.common.utility.POBUtils
import com.pubmatic.sdk.openwrap.core.POBBanner
import com.pubmatic.sdk.openwrap.core.POBImpression
import com.pubmatic.sdk.openwrap.core.POBRequest
import com.pubmatic.sdk.openwrap.core.POBVideo

class POBALMAXSignalGenerator : POBSignalGeneration {
    override fun generateSignal(context: Context, config: POBSignalConfig): String {
        val mfsRequired = config.adFormat == POBAdFormat.REWARDEDAD
        val vcnOnly = (config.adFormat == POBAdFormat.INTERSTITIAL || config.adFormat == POBAdFormat.REWARDEDAD)
        val imp: POBImpression = POBALMAXImpression(mfsRequired, vcnOnly)


        config.gpid?.let {
            imp.gpid = it
        }
        when (config.adFormat) {
            POBAdFormat.BANNER -> {
                imp.banner = POBBanner()
            }
            POBAdFormat.MREC -> {
                imp.banner = POBBanner()
                // MREC offers both a banner and in-banner video at a fixed 300x250 size, while the
                // full-screen formats size their video from the device.
                imp.video = POBALMAXVideo(POBVideo.Placement.IN_BANNER, POBVideo.Plcmt.STANDALONE, POBVideo.Linearity.LINEAR, POBAdSize.BANNER_SIZE_300x250)
            }
            POBAdFormat.INTERSTITIAL -> {
                // The size is computed from the application context rather than from the context
                // passed in.
                val adSize = POBUtils.getInterstitialAdSize(context.applicationContext)
                imp.adPosition = POBRequest.AdPosition.FULL_SCREEN
                imp.banner = POBBanner()
                imp.video = POBALMAXVideo(POBVideo.Placement.INTERSTITIAL, POBVideo.Plcmt.INTERSTITIAL, POBVideo.Linearity.LINEAR, adSize)
            }
            // Rewarded gets video only, with no banner object, unlike interstitial.
            POBAdFormat.REWARDEDAD -> {
                val adSize = POBUtils.getInterstitialAdSize(context.applicationContext)
                imp.adPosition = POBRequest.AdPosition.FULL_SCREEN
                imp.video = POBALMAXVideo(POBVideo.Placement.INTERSTITIAL, POBVideo.Plcmt.INTERSTITIAL, POBVideo.Linearity.LINEAR, adSize)
            }
            else -> {}
        }
        // The builder is given the factory request and the device info before build() produces the
        // returned string.
        val request = POBALMAXSignalBuilder(context)
        request.setRequest(POBBidderRequestFactory.getRequest(config.adFormat, imp))
        request.setDeviceInfo(POBInstanceProvider.getDeviceInfo(context))
        return request.build()
    }
}
