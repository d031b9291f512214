package com.evtavio.sdk.init

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import com.evtavio.sdk.enums.AdType
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.enums.LanguageType
import java.util.Locale

/**
 * The SDK's configuration and the device facts that its requests carry. init sets them; the
 * placement and banner size are those of the last ad request.
 */
object EvtavioInstance {
    /** Stored as the advertising id when Play services can't give one. */
    const val NOT_FOUND: String = "NOT_FOUND"
    var apiKey: String = ""
    var bundleId: String = ""
    var adType: AdType = AdType.SKIPPABLE
    var bannerType: BannerSize = BannerSize.MOBILE_LEADERBOARD
    var advertising_id: String = ""
    var isTestAds: Boolean = false
    val sdkVersion: String = "1.0.0"
    var deviceAndroidVersion: String? = null
    var deviceID: String? = null
    var deviceType: String? = null
    var language: String? = null

    fun init(apiKey: String, bundleId: String, context: Context, enableLogs: Boolean, languageType: LanguageType) {
        this.apiKey = apiKey
        this.bundleId = bundleId
        deviceAndroidVersion = Build.VERSION.RELEASE
        deviceID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        deviceType = if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
        language = Locale.getDefault().language
    }

    /**
     * The music stream's volume as a share of its maximum, e.g. 6 of 15 gives 0.4.
     */
    fun getDeviceVolume(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }
}
