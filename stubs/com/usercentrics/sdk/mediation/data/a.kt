/*
 * Stand-in for the Usercentrics consent SDK: the member of its consent mediation that the bridge
 * hands the privacy key before init, which the stand-in doesn't use. Its public name is not known,
 * so the decompiled one stays.
 */
package com.usercentrics.sdk.mediation.data

object a {
    fun g(key: String) {
    }
}
