/*
 * Holds the current pause causes without duplicates. Adding a reason that is already present, or
 * removing one that is absent, does nothing.
 */
package com.evtavio.sdk.player

import com.evtavio.sdk.enums.PauseReason

object PauseReasonRegistry {
    var reasons: MutableList<PauseReason> = mutableListOf()
        private set

    val reasonCount: Int
        get() = reasons.size

    fun addReason(reason: PauseReason) {
        if (!reasons.contains(reason)) reasons.add(reason)
    }

    fun removeReason(reason: PauseReason) {
        if (reasons.contains(reason)) reasons.remove(reason)
    }
}
