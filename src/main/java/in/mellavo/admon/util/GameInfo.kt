/*
 * Tracks the game's current screen, previous screen and puzzle info from the JSON screen-change
 * events the game sends, and stores each value after passing it through
 * MediationUtil.sanitizeToLowercaseAlphabets. onScreenChange is the only writer, and the getters
 * return whatever the latest event left. When screen transition ads are eligible, the previous
 * screen is chosen with the tracked state taking priority, and the event flags are passed to that
 * feature. Otherwise the old current screen simply moves into lastScreen. A failed parse is logged
 * and reported through the admon config instead of thrown.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Singleton object that holds and manages game-related information,
 * particularly concerning the current and previous screen states.
 */
object GameInfo {
    /**
     * Empty until the first event. Each later event overwrites it with the sanitized curScreen
     * value.
     */
    private var curScreen: String = ""
    private var lastScreen: String = ""
    private var puzzleInfo = ""
    /**
     * Gets the name of the last screen that was displayed.
     *
     * @return The name of the last screen.
     */
    fun getLastScreenName() = lastScreen

    fun getPuzzleInfo() = puzzleInfo

    /**
     * Gets the name of the current screen that is being displayed.
     *
     * @return The name of the current screen.
     */
    fun getScreenName() = curScreen

    /**
     * Processes the JSON data associated with a screen change event.
     * It updates the current and last screen names based on the provided JSON data
     * and certain configuration flags.
     *
     * @param screenChangeJsonData A JSON string containing details about the screen change,
     *  such as the current screen name (`curScreen`), previous screen name (`prevScreen`),
     *  puzzle info (`puzzleInfo`) and flags used by screen transition ads
     *  (`isPopup`, `upcomingPopup`, `upcomingAd`, `upcomingFTUE`).
     */
    fun onScreenChange(screenChangeJsonData: String) {

        // Any failure below, such as input that is not JSON or a root that is not an object
        // (jsonObject then throws), goes to the catch block. Fields already assigned before the
        // failure keep their new values.
        try {
            val jsonData = Json.parseToJsonElement(screenChangeJsonData).jsonObject

            if (AdmonMediation.instance.featureController.screenTransitionAds.getFeatureEligibility()) {
                // Screen transition support

                val isPopup = jsonData["isPopup"]?.jsonPrimitive?.booleanOrNull ?: false

                // A missing or null prevScreen becomes an empty string before it is sanitized.
                var tempLastScreen = jsonData["prevScreen"]?.jsonPrimitive?.contentOrNull.orEmpty()
                tempLastScreen = MediationUtil.sanitizeToLowercaseAlphabets(tempLastScreen)

                // Missing flags, or primitives that are not true or false, default to false.
                val upcomingPopup =
                    jsonData["upcomingPopup"]?.jsonPrimitive?.booleanOrNull ?: false

                val upcomingAd = jsonData["upcomingAd"]?.jsonPrimitive?.booleanOrNull ?: false
                val upcomingFtue = jsonData["upcomingFTUE"]?.jsonPrimitive?.booleanOrNull ?: false

                // Prefer the tracked current screen over the reported previous screen
                if (MediationUtil.isStringValid(curScreen) && tempLastScreen != curScreen) {
                    // Example: if the last event left curScreen as home and this event reports a
                    // different sanitized prevScreen, lastScreen becomes home.
                    tempLastScreen = curScreen
                }

                lastScreen = tempLastScreen


                // curScreen is replaced only after lastScreen has taken its old value above.
                // Reversing these steps would make lastScreen equal the new screen.
                val curScreenTemp = jsonData["curScreen"]?.jsonPrimitive?.contentOrNull.orEmpty()

                curScreen = MediationUtil.sanitizeToLowercaseAlphabets(curScreenTemp)

                // The new current screen is already stored when the feature is notified, so
                // getScreenName returns it during this call.
                AdmonMediation.instance.featureController.screenTransitionAds.onScreenChange(
                    isPopup,
                    tempLastScreen,
                    upcomingPopup,
                    upcomingAd,
                    upcomingFtue
                )
            } else {
                // Without the feature, the reported prevScreen and flags are ignored. For example,
                // events for home and then shop leave lastScreen as home.
                lastScreen = curScreen

                curScreen =
                    MediationUtil.sanitizeToLowercaseAlphabets(jsonData["curScreen"]?.jsonPrimitive?.contentOrNull.orEmpty())
            }

            // Updated in both branches. A missing puzzleInfo clears it to an empty string.
            puzzleInfo = MediationUtil.sanitizeToLowercaseAlphabets(jsonData["puzzleInfo"]?.jsonPrimitive?.contentOrNull.orEmpty())

            // Logs the whole parsed object, not the sanitized values.
            println("${Logger.LOG_FILTER}game screen data: onScreenChange $jsonData")

        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig!!.logException(e)
            println("${Logger.LOG_FILTER}game screen data: exception ${e.message}")
        }
    }
}
