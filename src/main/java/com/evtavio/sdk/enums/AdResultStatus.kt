/*
 * Outcomes of an ad request; error() emits FAILED as requestResult.
 */
package com.evtavio.sdk.enums

enum class AdResultStatus {
    STARTED, //0
    UNKNOWN, //1
    FINISHED,//2
    NO_AD_AVAILABLE, //3
    FREQUENCY_CAP_REACHED, //4
    FAILED,  //5
}
