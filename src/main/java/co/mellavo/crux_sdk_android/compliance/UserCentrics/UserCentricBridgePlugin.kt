/*
 * Wraps the Usercentrics consent SDK. One of the two initialise methods builds UsercentricsOptions
 * from an ID, passes the selected key to a.g, and then starts the SDK through initialiseUC, which
 * reports readiness and whether consent must be collected. After that, showCMPIfNeeded either
 * opens the first-layer banner through collectConsent or hands the stored consents to the caller,
 * while showFirstLayer and showSecondLayer show the banners directly. Each display method waits on
 * Usercentrics.isReady before acting. Every method catches exceptions and logs them through the
 * shared companion logger instead of rethrowing them.
 */
package co.mellavo.crux_sdk_android.compliance.UserCentrics

import android.app.Activity
import android.content.Context

import co.mellavo.crux_sdk_android.utils.UtilLogger

import com.usercentrics.sdk.BannerSettings
import com.usercentrics.sdk.GeneralStyleSettings
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsBanner
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.mediation.data.a
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel

import kotlin.reflect.KFunction

public class UserCentricBridgePlugin {

    companion object {
        /**
         * It is shared by every instance, and because it is a var, replacing it changes the
         * logging of all instances at once.
         */
        var Log = UtilLogger()
    }

    /**
     * for FirstLayer
     */
    private fun collectConsent(context: Context, onUserResponse: KFunction<Unit>) {
        // Passes through unchanged to showFirstLayer, which waits on isReady again before it
        // builds the banner.
        showFirstLayer(context, onUserResponse)
    }

    /**
     * this method will initialise the UC.
     */
    private fun initialiseUC(context: Context, ucOptions: UsercentricsOptions, onInitialised: (Boolean, Boolean) -> Unit) {
        try {
            Usercentrics.initialize(context, ucOptions)
            // isReady is queried only after initialize has taken these options, and then either
            // its success lambda or its failure lambda reports to onInitialised.
            Usercentrics.isReady({ status ->
                val shouldCollectConsent = status.shouldCollectConsent
                // The second argument carries shouldCollectConsent, which is only meaningful when the first
                // is true.
                onInitialised(true, shouldCollectConsent)
            }, { error ->
                onInitialised(false, false)
                // The failure lambda reports (false, false), the same pair as the catch below, so
                // a caller can only tell an isReady error apart from a thrown exception through
                // the log.
                Log.error(message = "initialiseUC error : $error ", throwable = error)
            })
        } catch (e: Exception) {
            // Catches exceptions thrown synchronously by initialize or isReady, while errors that
            // arrive later come through the failure lambda above.
            Log.error(message = "Exception in initialiseUC : ${e.message}", throwable = e)
            onInitialised(false, false)
        }
    }

    fun getTcString(): String {
        // tcStr starts empty and is set only inside the getTCFData callback. The method returns
        // whatever it holds once that call returns, and it stays empty if the call throws.
        var tcStr = ""
        try {
            Usercentrics.instance.getTCFData { data ->
                tcStr = data.tcString
            }
        } catch (e: Exception) {
            Log.error(message = "Exception in getTcString : ${e.message}", throwable = e)
        }
        return tcStr
    }

    /**
     * Settings Returns :
     * controllerId
     * settingsId
     * userCountryCode
     * userRegionCode
     * variant
     * version
     */
    fun getUcSettings(): Map<String, String> {
        val result: MutableMap<String, String> = mutableMapOf()
        try {
            // If getCMPData or getControllerId throws, the returned map is empty.
            val ucSettings = Usercentrics.instance.getCMPData()

            result["controllerId"] = Usercentrics.instance.getControllerId()
            result["settingsId"] = ucSettings.settings.settingsId
            result["userCountryCode"] = ucSettings.userLocation.countryCode
            result["userRegionCode"] = ucSettings.userLocation.regionCode
            result["variant"] = ucSettings.activeVariant.name
            result["version"] = ucSettings.settings.version
        } catch (e: Exception) {
            // Entries are written in order, so a later failure leaves a partial map. For example,
            // if reading userLocation.countryCode throws, the map holds only controllerId and
            // settingsId.
            Log.error(message = "Exception in getUcSettings : ${e.message}", throwable = e)
        }
        return result
    }

    /**
     * this method will initialise the UC with ruleSetID.
     */
    fun initialiseWithRuleSetId(context: Context, rI: String, onInitialised: (Boolean, Boolean) -> Unit) {
        // These defaults apply to every ruleset ID except the one matched below.
        var logLevel: UsercentricsLoggerLevel = UsercentricsLoggerLevel.NONE
        var privacyKey = "YOUR_PRIVACY_KEY"

        // Only an exact match on this one ruleset ID switches to DEBUG logging and the alternate
        // key; any other value keeps NONE and the default key.
        when (rI) {
            "YOUR_DEBUG_RULESET_ID" -> {
                logLevel = UsercentricsLoggerLevel.DEBUG
                privacyKey = "YOUR_DEBUG_PRIVACY_KEY"
            }
        }

        // Passes the ID as ruleSetId with consentMediation enabled, whereas
        // initialiseWithSettingId sets settingsId instead.
        val ucOptions = UsercentricsOptions(loggerLevel = logLevel, ruleSetId = rI, consentMediation = true)
        // a.g receives the selected key before initialiseUC starts the SDK.
        a.g(privacyKey)
        initialiseUC(context, ucOptions, onInitialised)

    }

    /**
     * this method will initialise the UC.
     */
    fun initialiseWithSettingId(context: Context, sI: String, onInitialised: (Boolean, Boolean) -> Unit) {
        var logLevel: UsercentricsLoggerLevel = UsercentricsLoggerLevel.NONE
        var privacyKey = "YOUR_PRIVACY_KEY"

        // Uses the same selection as initialiseWithRuleSetId, but matches against the settings ID.
        when (sI) {
            "YOUR_DEBUG_SETTINGS_ID" -> {
                logLevel = UsercentricsLoggerLevel.DEBUG
                privacyKey = "YOUR_DEBUG_PRIVACY_KEY"
            }
        }

        val ucOptions = UsercentricsOptions(settingsId = sI, loggerLevel = logLevel, consentMediation = true)
        a.g(privacyKey)
        initialiseUC(context, ucOptions, onInitialised)
    }

    /**
     * This will provide the TC string
     */
    fun setGetTCStringCallback(onTCStringResponse: KFunction<Unit>) {
        try {
            // The TC string is passed to onTCStringResponse as its single argument from inside the
            // getTCFData callback instead of being returned.
            Usercentrics.instance.getTCFData { data ->
                val tcStr: String = data.tcString
                (onTCStringResponse as (Any?) -> Unit)(tcStr)
            }
        } catch (e: Exception) {
            Log.error(message = "Exception in setGetTCStringCallback : ${e.message}", throwable = e)
        }
    }

    /**
     * this method will see if consent is needed to show the banner
     */
    fun showCMPIfNeeded(activity: Activity, onUserResponse: KFunction<Unit>, applyConsents: (List<UsercentricsServiceConsent>) -> Unit) {
        try {
            Usercentrics.isReady({ status ->
                val shouldShowBanner = status.shouldCollectConsent
                Log.debug(message = "received UserCentrics.shouldCollectConsent : $shouldShowBanner")
                // shouldCollectConsent decides the branch: true opens the first layer, and false
                // passes the stored consents to applyConsents without showing any UI.
                if (shouldShowBanner) {
                    collectConsent(activity, onUserResponse)
                } else {
                    applyConsents(status.consents)
                    Log.debug(message = "received consents : ${status.consents}")
                }
            }, { error ->
                Log.error(message = "showCMPIfNeeded error : $error ", throwable = error)
            })
        } catch (e: Exception) {
            Log.error(message = "Exception in showCMPIfNeeded : ${e.message}", throwable = e)
        }
    }

    /**
     * this will show the consent UI to the user
     */
    fun showFirstLayer(context: Context, onUserResponse: KFunction<Unit>) {
        try {
            Usercentrics.isReady({ status ->
                val shouldShowBanner = true
                // disableSystemBackButton always receives true, because shouldShowBanner is a
                // fixed constant and status is never read.
                val settings = BannerSettings(GeneralStyleSettings(disableSystemBackButton = shouldShowBanner))
                val firstLayer: UsercentricsBanner = UsercentricsBanner(context, settings)
                // The banner's response is logged and then passed to onUserResponse as its only
                // argument.
                firstLayer.showFirstLayer {
                    Log.debug(message = "received userResponse  : $it")
                    (onUserResponse as (Any?) -> Unit)(it)
                }
            }, { error ->
                Log.error(message = "showFirstLayer error : $error ", throwable = error)
            })
        } catch (e: Exception) {
            Log.error(message = "Exception in showFirstLayer : ${e.message}", throwable = e)
        }
    }

    /**
     * this will show the detailed consent UI to the user
     */
    fun showSecondLayer(context: Context, onUserResponse: KFunction<Unit>) {
        try {
            Usercentrics.isReady({ status ->
                val secondLayer = UsercentricsBanner(context)
                // Unlike the first layer, this banner is built with default settings, so
                // disableSystemBackButton is not set here.
                secondLayer.showSecondLayer {
                    Log.debug(message = "received userResponse  : $it")
                    (onUserResponse as (Any?) -> Unit)(it)
                }
            }, { error ->
                Log.error(message = "showSecondLayer error : $error ", throwable = error)
            })
        } catch (e: Exception) {
            Log.error(message = "Exception in showSecondLayer : ${e.message}", throwable = e)
        }
    }

}
