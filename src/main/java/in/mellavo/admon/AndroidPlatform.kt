/*
 * Implements Platform for Android: it names the platform "Android", and initialize only writes a
 * debug log under the tag "Admon". Its coroutines run on Dispatchers.IO.
 */
package `in`.mellavo.admon

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

// The platform of this build, for the common code.
fun getPlatform(): Platform = AndroidPlatform()

@get:JvmName("getPlatformInstance")
val platform: Platform = getPlatform()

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

    override val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
}
