package com.evtavio.sdk.managers

import android.content.Context
import com.evtavio.sdk.ads.model.EvtavioAd
import com.evtavio.sdk.data.result.ApiResult
import com.evtavio.sdk.enums.AdType
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.toAudioAd
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.player.ErrorManager
import com.evtavio.sdk.player.EvtavioPlugin
import com.evtavio.sdk.player.EvtavioPluginController
import com.evtavio.sdk.util.HttpStatus

/**
 * Requests ads for an ad unit from the server.
 */
class AdRequestManager {
    /**
     * Gives the unit with the ad that a 201 answer carries, and tells the listeners of it. Any other
     * answer is reported to the listeners by its failure reason, and gives null.
     */
    suspend fun requestAd(
        context: Context,
        size: BannerSize,
        placement: AdType,
        isTestAd: Boolean,
        shouldCache: Boolean,
        adUnitType: String
    ): Pair<String, List<EvtavioAd>>? {
        EvtavioInstance.isTestAds = isTestAd
        val result = EvtavioPluginController(context).getAd(placement, size)
        if (result !is ApiResult.Success) return null
        val response = result.value
        if (response.code() != HttpStatus.CREATED) {
            ErrorManager().handleAdErrors(response.code(), response.message())
            return null
        }
        val ads = listOfNotNull(response.body())
        ads.forEach { EvtavioPlugin().notifyAdRequestCompleted(context, it.toAudioAd()) }
        return adUnitType to ads
    }
}
