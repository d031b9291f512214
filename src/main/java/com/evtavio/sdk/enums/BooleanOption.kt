/*
 * A two-value true or false choice expressed as an enum.
 */
package com.evtavio.sdk.enums

enum class BooleanOption {
    TRUE,
    FALSE,
}
