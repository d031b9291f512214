/*
 * Implements Platform for Android: it names the platform "Android", and initialize only writes a
 * debug log under the tag "Admon".
 */
package `in`.mellavo.admon

import android.util.Log

// This is the Android specific implementation of the Platform interface
class AndroidPlatform : Platform {

    // Return the platform name
    override fun getPlatformName(): String {
        return "Android"
    }

    // Android specific initialize function
    override fun initialize() {
        Log.d("Admon", "Initialize Android")
    }
}
