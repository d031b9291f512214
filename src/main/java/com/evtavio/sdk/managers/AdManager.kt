package com.evtavio.sdk.managers

/**
 * Tells whoever waits for it that an ad has ended: played out, skipped or stopped.
 */
class AdManager {
    val onAdCycleCompleted: MutableList<() -> Unit> = mutableListOf()

    fun adCycleCompleted() = onAdCycleCompleted.forEach { it() }
}
