/*
 * Holds the fixed configuration for post-bid loading: per-network placement lookup tables, ad unit
 * names and IDs, account and source identifiers, runtime variable keys and a load-failure reason.
 * Everything sits in the companion object, so callers read it without creating an instance.
 */
package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.AdmonMediation

class PostBidConstants {
    companion object {
        /**
         * Two-level lookup: the outer Int key picks an inner map, and the inner Int key picks the
         * placement string. A key absent at either level gives null from a map get.
         */
        val PB_INMOBI_PLACEMENT_ID = mapOf(
                8 to mapOf(1 to "10000282487", 3 to "10000282611"),
                14 to mapOf(1 to "10000434115", 3 to "10000434116"))

        val PB_BIDMACHINE_PLACEMENT_ID = mapOf(
                8 to mapOf(1 to "bd_IT_pid", 3 to "bd_RV_pid"),
                14 to mapOf(1 to "bd_IT_pid", 3 to "bd_RV_pid"))


        /**
         * Computed on every read rather than once, so it follows the current multi-mediation flag.
         * AdmonMediation.instance must be usable whenever this name is read.
         */
        val PB_INTERSTITIAL_AD_UNIT_NAME: String
            get() = if (AdmonMediation.instance.getIsMultiMediationEnabled())
                "PBIT0"
            else
                "INTERSTITIAL_PB"
        val PB_REWARDED_AD_UNIT_NAME: String
            get() = if (AdmonMediation.instance.getIsMultiMediationEnabled())
                "PBRV0"
            else
                "REWARDED_PB"
        const val PB_INTERSTITIAL_AD_UNIT_ID = "pb_it_adUnit"
        const val PB_REWARDED_AD_UNIT_ID = "pb_rv_adUnit"
        const val ADMON_INMOBI_ACCOUNT_ID = "147f24ea0fe14ad89cbe70e6accfe432"
        const val ADMON_BIDMACHINE_SOURCE_ID = "7e5168ae-2697-462e-bda7-856445401eb7"

        const val RUNTIME_ADMON_POST_BID_IT_VAR1 = "admon_pb_it_var1"
        const val RUNTIME_ADMON_POST_BID_IT_VAR2 = "admon_pb_it_var2"
        const val RUNTIME_ADMON_POST_BID_RV_VAR1 = "admon_pb_rv_var1"
        const val RUNTIME_ADMON_POST_BID_RV_VAR2 = "admon_pb_rv_var2"

        const val LOAD_FAIL_REASON_SDK_UNINITIALIZED = "sdk_not_initialized"
    }
}
