package com.evtavio.sdk.enums

/**
 * This is passed to EvtavioInstance.init along with the API key and bundle id.
 */
enum class LanguageType {
    KOTLIN,
    JAVA,
}
