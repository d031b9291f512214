/*
 * Abstracts the host platform: AdmonMediation calls initialize during its own setup and reads
 * getPlatformName; background work runs on its coroutineDispatcher.
 */
package `in`.mellavo.admon

import kotlinx.coroutines.CoroutineDispatcher

// This is cross platform interface to handle the important aspects of any platform
interface Platform {

    fun getPlatformName(): String // The name of the platform

    fun initialize()

    val coroutineDispatcher: CoroutineDispatcher
}
