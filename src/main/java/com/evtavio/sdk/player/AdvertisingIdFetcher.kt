/*
 * Looks up the device advertising ID through Google Play services on a background thread and
 * stores it in EvtavioInstance.advertising_id. I/O and Play services errors fall back to
 * EvtavioInstance.NOT_FOUND.
 */
package com.evtavio.sdk.player

import android.content.Context
import com.evtavio.sdk.init.EvtavioInstance
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import java.io.IOException

class AdvertisingIdFetcher(private val context: Context) : Thread() {

    override fun run() {
        val adsIdInfo = fetchAdvertisingId(context)
        // The result replaces EvtavioInstance.advertising_id only when the thread finishes.
        EvtavioInstance.advertising_id = adsIdInfo
    }

    /**
     * getAdvertisingIdInfo blocks, so run() calls this off the main thread after start(). Other
     * exception types are not caught and propagate out of run().
     */
    fun fetchAdvertisingId(context: Context): String {
        var adInfo: AdvertisingIdClient.Info? = null
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: IOException) {
            return EvtavioInstance.NOT_FOUND
        } catch (e: GooglePlayServicesAvailabilityException) {
            return EvtavioInstance.NOT_FOUND
        } catch (e: GooglePlayServicesNotAvailableException) {
            return EvtavioInstance.NOT_FOUND
        }
        return adInfo?.id!!
    }
}
