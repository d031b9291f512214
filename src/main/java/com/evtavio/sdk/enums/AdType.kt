/*
 * Placement kinds; SKIPPABLE ads get skipped or reloaded at low volume.
 */
package com.evtavio.sdk.enums

enum class AdType {
    REWARDED,
    SKIPPABLE,
}
