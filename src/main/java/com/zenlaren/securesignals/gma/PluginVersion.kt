/*
 * Parses the literal "0.5.0" on every read of versionInfo, and nothing is cached.
 */
package com.zenlaren.securesignals.gma

import com.google.android.gms.ads.VersionInfo

object PluginVersion {
    val versionInfo: VersionInfo
        get() = VersionParser.parseVersion("0.5.0")
}
