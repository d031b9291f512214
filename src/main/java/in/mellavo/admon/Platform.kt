/*
 * Abstracts the host platform: AdmonMediation calls initialize during its own setup and reads
 * getPlatformName.
 */
package `in`.mellavo.admon

// This is cross platform interface to handle the important aspects of any platform
interface Platform {

    fun getPlatformName(): String // The name of the platform

    fun initialize()
}
