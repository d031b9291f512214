/*
 * Parses the literal "0.5.0" on every read of versionInfo, and nothing is cached.
 */
package com.zenlaren.securesignals.gma

import G5.n_2
import G5.o_2

object PluginVersion {
    val versionInfo: n_2
        get() = o_2.parseVersion("0.5.0")
}
