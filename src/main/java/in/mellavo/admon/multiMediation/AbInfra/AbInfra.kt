/*
 * Keeps one table, shared by every caller, that maps ad unit names to placement data. The table is
 * filled either from a download keyed by the configured build number or from a built-in set chosen
 * by the configured gid. Callers reach it through the lazily created instance, call the suspending
 * loadAdUnitData, then look names up with the two getters. The table lives in the companion
 * object, so every instance reads and writes the same map. Until loading finishes, lookups find an
 * empty map, giving "" for the default id and null for placement data.
 */
package `in`.mellavo.admon.multiMediation.AbInfra

import `in`.mellavo.admon.AdmonMediation

/**
 * Instances hold no state of their own; all members work on the companion's map.
 */
class AbInfra {

    companion object {

        /**
         * Backing field for instance; stays null until instance is first read.
         */
        private var abInfra: AbInfra? = null
        /**
         * The object is created on the first read, and later reads return that same object.
         */
        val instance: AbInfra
            get() {
                if (abInfra == null) {
                    abInfra = AbInfra()
                }
                return abInfra!!
            }

        /**
         * Starts empty. A non-empty download replaces it, or loadDefaultAdUnits adds entries to
         * it.
         */
        private var adUnitPlacements: MutableMap<String, AdUnitPlacementData> = mutableMapOf()

        /**
         * Its getAdUnits result decides whether the downloaded table or the built-in one is used.
         */
        private val abInfraJsonDownloader = AbJsonDownloader()
    }

    /**
     * Chooses a built-in set by gid. Gid 11 and gid 8 each add 24 keys, gid 9 adds 20 and gid 14
     * adds 17. Any other gid adds nothing, which leaves lookups empty. Entries are put into the
     * current map without clearing it, and each uses the one-argument constructor, so its
     * ceilAdUnits map is empty.
     */
    private fun loadDefaultAdUnits() {
        if (AdmonMediation.instance.admonConfig.gid == 11) {
            // In every branch, AM keys get the "ADMOB_AD_UNIT_ID" literal and MX keys get
            // "MAX_AD_UNIT_ID".
            adUnitPlacements["AMBN0"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMBN1"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMBN2"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMBN3"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT0"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT1"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT2"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT3"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV0"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV1"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV2"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV3"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")

            adUnitPlacements["MXBN0"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXBN1"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXBN2"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXBN3"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT0"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT1"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT2"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT3"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXRV0"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXRV1"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXRV2"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXRV3"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
        }
        else if (AdmonMediation.instance.admonConfig.gid == 14) {
            // Gid 14 stops at AMBN3, AMIT2 and AMRV1 for AM and at MXBN2, MXIT2 and MXRV1 for MX.
            // A lookup of "AMIT3", for example, gives "" and null.
            adUnitPlacements["AMBN0"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMBN1"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMBN2"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMBN3"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT0"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT1"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT2"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV0"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV1"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")


            adUnitPlacements["MXBN0"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXBN1"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXBN2"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT0"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT1"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT2"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXRV0"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXRV1"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
        }
        else if (AdmonMediation.instance.admonConfig.gid == 8) {
            // Gid 8 gets the same 24 keys as gid 11.
            adUnitPlacements["AMBN0"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMBN1"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMBN2"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMBN3"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT0"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT1"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT2"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT3"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV0"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV1"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV2"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV3"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")

            adUnitPlacements["MXBN0"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXBN1"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXBN2"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXBN3"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT0"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT1"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT2"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT3"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXRV0"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXRV1"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXRV2"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXRV3"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
        }

        else if (AdmonMediation.instance.admonConfig.gid == 9) {
            // Gid 9 gets the full 12 AM keys but only the shorter MX set that gid 14 also uses:
            // BN0–2, IT0–2 and RV0–1.
            adUnitPlacements["AMBN0"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMBN1"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMBN2"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMBN3"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT0"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT1"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT2"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMIT3"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV0"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV1"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV2"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")
            adUnitPlacements["AMRV3"] =AdUnitPlacementData("ADMOB_AD_UNIT_ID")

            adUnitPlacements["MXBN0"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXBN1"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXBN2"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT0"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT1"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXIT2"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXRV0"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
            adUnitPlacements["MXRV1"] =AdUnitPlacementData("MAX_AD_UNIT_ID")
        }
    }


    /**
     * Suspends while the downloader fetches the table for the build number. The downloaded map is
     * used only if it is non-null and non-empty; otherwise the built-in set is used. Lookups made
     * before this returns see whatever map is current at that moment.
     */
    suspend fun loadAdUnitData() {
        val buildNo = AdmonMediation.instance.admonConfig.buildNo
        val adUnits = abInfraJsonDownloader.getAdUnits(buildNo)
        // Fall back to the built-in ad units when nothing was downloaded
        if (adUnits != null && adUnits.isNotEmpty()) {
            // Swaps the map reference, so any entries held before are no longer seen.
            adUnitPlacements = adUnits
        } else {
            // Because nothing is cleared first, keys from an earlier table stay, and only keys in
            // the built-in set are overwritten.
            loadDefaultAdUnits()
        }
    }


    /**
     * Gives "" for an unknown name, as it does before loading or for "AMIT3" under gid 14. An
     * empty result cannot be told apart from an entry whose default id is itself "".
     */
    fun getDefaultAdUnitIdForAdUnit(adUnitName: String): String {
        return adUnitPlacements[adUnitName]?.defaultAdUnit ?: ""
    }

    /**
     * Gives null for an unknown name, so callers must check for it, unlike with the default-id
     * getter.
     */
    fun getPlacementsInfoForAdUnit(adUnitName: String): AdUnitPlacementData? {
        return adUnitPlacements[adUnitName]
    }
}
