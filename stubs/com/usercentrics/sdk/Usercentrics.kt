/*
 * Stand-in for the Usercentrics consent SDK (CMP). No settings are fetched: the SDK is ready at
 * once, has no services of its own to list, and keeps the user's choice in memory. Its banner is a
 * plain dialog whose "Accept all" / "Deny all" buttons answer the layer's callback.
 */
package com.usercentrics.sdk

import android.app.AlertDialog
import android.content.Context
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel
import java.util.Locale
import java.util.UUID

/**
 * Consent lives only in the current UsercentricsSDK: initialize makes a new one with a fresh
 * random controller id and no answer, so isReady again reports that consent should be collected,
 * and isReady never calls onFailure. getTCFData always yields an empty TC string, where the SDK
 * gives the encoded string of the user's choices.
 */
class UsercentricsOptions(
    val settingsId: String = "",
    val ruleSetId: String = "",
    val loggerLevel: UsercentricsLoggerLevel = UsercentricsLoggerLevel.NONE,
    val consentMediation: Boolean = false,
)

data class UsercentricsServiceConsent(val templateId: String, val status: Boolean)

class UsercentricsReadyStatus(val shouldCollectConsent: Boolean, val consents: List<UsercentricsServiceConsent>)

class TCFData(val tcString: String)

class UsercentricsSettings(val settingsId: String, val version: String)

enum class UsercentricsVariant { DEFAULT }

class UsercentricsLocation(val countryCode: String, val regionCode: String)

class UsercentricsCMPData(val settings: UsercentricsSettings, val activeVariant: UsercentricsVariant, val userLocation: UsercentricsLocation)

enum class UsercentricsUserInteraction { ACCEPT_ALL, DENY_ALL }

data class UsercentricsConsentUserResponse(
    val userInteraction: UsercentricsUserInteraction,
    val consents: List<UsercentricsServiceConsent>,
    val controllerId: String,
)

class UsercentricsSDK internal constructor(private val options: UsercentricsOptions) {
    private val controllerId = UUID.randomUUID().toString()
    internal val consents: List<UsercentricsServiceConsent> = emptyList()
    internal var userInteraction: UsercentricsUserInteraction? = null

    fun getTCFData(callback: (TCFData) -> Unit) = callback(TCFData(""))

    fun getCMPData() = UsercentricsCMPData(
        UsercentricsSettings(options.settingsId.ifEmpty { options.ruleSetId }, ""),
        UsercentricsVariant.DEFAULT,
        UsercentricsLocation(Locale.getDefault().country, ""),
    )

    fun getControllerId() = controllerId
}

object Usercentrics {
    private var sdk = UsercentricsSDK(UsercentricsOptions())

    val instance: UsercentricsSDK get() = sdk

    fun initialize(context: Context, options: UsercentricsOptions) {
        sdk = UsercentricsSDK(options)
    }

    fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (Throwable) -> Unit) {
        onSuccess(UsercentricsReadyStatus(sdk.userInteraction == null, sdk.consents))
    }
}

class GeneralStyleSettings(val disableSystemBackButton: Boolean? = null)

class BannerSettings(val generalStyleSettings: GeneralStyleSettings? = null)

class UsercentricsBanner(private val context: Context, private val settings: BannerSettings? = null) {
    fun showFirstLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) = show("Privacy", callback)

    fun showSecondLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) = show("Privacy settings", callback)

    private fun show(title: String, callback: (UsercentricsConsentUserResponse?) -> Unit) {
        val answer = { interaction: UsercentricsUserInteraction ->
            val sdk = Usercentrics.instance
            sdk.userInteraction = interaction
            callback(UsercentricsConsentUserResponse(interaction, sdk.consents, sdk.getControllerId()))
        }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setCancelable(settings?.generalStyleSettings?.disableSystemBackButton != true)
            .setPositiveButton("Accept all") { _, _ -> answer(UsercentricsUserInteraction.ACCEPT_ALL) }
            .setNegativeButton("Deny all") { _, _ -> answer(UsercentricsUserInteraction.DENY_ALL) }
            .show()
    }
}
