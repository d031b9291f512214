/*
 * Turns each ad event into one tracking counter row (AdmonConfig.trackCounter) built from the ad unit's state:
 * k is the source's tracker ("ad_tracking_admon" for the multi-mediation events), p the placement the unit serves
 * as (MediationUtil.getTrackP), c the event, o the unit's name, f and g the event's values, s the unit's request ids
 * of the day ("unit@type").
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.MediationUtil

/**
 * Holds no state of its own besides the two collaborators set by initialize; until initialize
 * runs, initCallback reports -1 as the session count and viewRequest reports an empty rank and a
 * count of 0.
 */
class UnifiedTracking {
    private var decisionMaker: DecisionMakerInterFace? = null
    private var historicClient: HistoricClient? = null

    /**
     * Can be called again, and each call replaces both collaborators.
     */
    fun initialize(decisionMaker: DecisionMakerInterFace, historicClient: HistoricClient) {
        this.decisionMaker = decisionMaker
        this.historicClient = historicClient
    }

    /**
     * Any exception thrown by trackCounter goes to logException instead of reaching the caller, so
     * a tracking failure does not break the ad flow that reported it.
     */
    private fun track(k: String, p: String, c: String, o: String, f: String, g: String, s: String) {
        try {
            AdmonMediation.instance.admonConfig.trackCounter(k, p, c, o, f, g, s)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * A null unit sends nothing, so the "" and null fallbacks in the callers below only keep their
     * expressions typed. When k is null the tracker comes from the unit's mediation source. s
     * joins the two request ids, for example unit id 3 and type id 7 give "3@7".
     */
    private fun track(adUnit: AdUnit?, c: String, f: String, g: String, k: String? = null) {
        if (adUnit == null) return
        track(
            k ?: MediationUtil.getTrackerForMediationSource(adUnit.mediationSource), MediationUtil.getTrackP(adUnit), c,
            adUnit.name, f, g, "${adUnit.adUnitRequestId}@${adUnit.adTypeRequestId}"
        )
    }

    /**
     * Every CPM and revenue value sent as f or g passes through this one formatter, so they all
     * share one text form.
     */
    private fun cpm(value: Double) = MediationUtil.toNonScientificString(value)

    /**
     * Not tied to an ad unit: it uses the tracker of source 1 with empty p and s, o is the day's
     * session count, and f is the current platform.
     */
    fun initCallback() = track(
        MediationUtil.getTrackerForMediationSource(1), "", AdsSdkConstants.ADMON_AD_TRACK_INIT_CALLBACK,
        (historicClient?.userCurrDaySessionCount ?: -1).toString(), AdmonMediation.instance.currentPlatform, "", ""
    )

    fun requestTracking(adUnit: AdUnit?, reason: String) = track(
        adUnit, AdsSdkConstants.ADMON_AD_TRACK_REQUEST, reason,
        adUnit?.run { "$cpmFloor@$floorType@$cpmCeil@$ceilType@$retryCountAtRequest" } ?: ""
    )

    /**
     * f is the unit's CPM and g its load time.
     */
    fun loadTracking(adUnit: AdUnit) =
        track(adUnit, AdsSdkConstants.ADMON_AD_TRACK_LOAD, cpm(adUnit.cpm), adUnit.adTimeToLoad.toString())

    fun loadFail(adUnit: AdUnit?, error: String) =
        track(adUnit, AdsSdkConstants.ADMON_AD_TRACK_LOAD_FAIL, error, adUnit?.adTimeToLoad.toString())

    /** g is the unit's rank among the loaded units of its ad type and their count, "rank@count". */
    fun viewRequest(adUnit: AdUnit) = track(
        adUnit, AdsSdkConstants.ADMON_AD_TRACK_VIEW_REQUEST, cpm(adUnit.cpm),
        "${decisionMaker?.getAdUnitRankForPlacement(adUnit.psAdType, adUnit.name) ?: ""}@" +
            "${decisionMaker?.getTotalLoadedAdUnits(adUnit.psAdType) ?: 0}"
    )

    /**
     * The CPM is the one passed in, not the unit's. g is "forceCloseTime@adTimeToShow".
     */
    fun viewTracking(adUnit: AdUnit, cpm: Double, forceCloseTime: Long) =
        track(adUnit, AdsSdkConstants.ADMON_AD_TRACK_VIEW, cpm(cpm), "$forceCloseTime@${adUnit.adTimeToShow}")

    fun viewFailTracking(adUnit: AdUnit, error: String) =
        track(adUnit, AdsSdkConstants.ADMON_AD_TRACK_VIEW_FAIL, error, cpm(adUnit.cpm))

    /**
     * f is "true" or "false", and g is the time since the unit's last view.
     */
    fun closeTracking(adUnit: AdUnit, forceClosed: Boolean) =
        track(adUnit, AdsSdkConstants.ADMON_AD_TRACK_CLOSE, forceClosed.toString(), adUnit.getTimeFromLastView().toString())

    /**
     * f is the network that served the ad and g its creative id.
     */
    fun clickTracking(adUnit: AdUnit) =
        track(adUnit, AdsSdkConstants.ADMON_AD_TRACK_CLICK, adUnit.networkServed, adUnit.creativeId)

    /**
     * This method and grantApprovedTracking send the same values and differ only in the event
     * name.
     */
    fun grantTracking(adUnit: AdUnit) =
        track(adUnit, AdsSdkConstants.ADMON_AD_TRACK_GRANT, adUnit.networkServed, cpm(adUnit.cpm))

    fun grantApprovedTracking(adUnit: AdUnit) =
        track(adUnit, AdsSdkConstants.ADMON_AD_TRACK_GRANT_APPROVED, adUnit.networkServed, cpm(adUnit.cpm))

    /**
     * The ad type in g is the argument, not read from the unit, so g reads "adType@destroyCount".
     */
    fun destroyTracking(adUnit: AdUnit?, feature: String, reason: String, adType: Int) =
        track(adUnit, AdsSdkConstants.ADMON_AD_TRACK_DESTROY, "$feature@$reason", "$adType@${adUnit?.destroyCount}")

    fun sendAdUnitInitTracking(adUnit: AdUnit) =
        track(adUnit, AdsSdkConstants.AD_TRACK_AD_UNIT_INITIALIZE, adUnit.adUnitId, adUnit.mediationSource.toString())

    /**
     * Sends the same values as sendAdUnitInitTracking, but always under the admon tracker,
     * whatever the unit's source.
     */
    fun multiMedAdUnitInit(adUnit: AdUnit) = track(
        adUnit, AdsSdkConstants.AD_TRACK_AD_UNIT_INITIALIZE, adUnit.adUnitId, adUnit.mediationSource.toString(),
        AdsSdkConstants.AD_TRACK_AD_TRACKING_ADMON
    )

    /**
     * Uses the source-1 tracker and reports audioAds third. multiMedPlacementTypeInfo uses the
     * admon tracker and reports abBucket in that slot instead.
     */
    fun placementTypeInfo(selectiveInit: Boolean, customAdUnit: Boolean, audioAds: Boolean) = track(
        MediationUtil.getTrackerForMediationSource(1), "", AdsSdkConstants.AD_TRACK_PLACEMENT_TYPE_INFO,
        selectiveInit.toString(), customAdUnit.toString(), audioAds.toString(), ""
    )

    fun multiMedPlacementTypeInfo(selectiveInit: Boolean, customAdUnit: Boolean, abBucket: Boolean) = track(
        AdsSdkConstants.AD_TRACK_AD_TRACKING_ADMON, "", AdsSdkConstants.AD_TRACK_PLACEMENT_TYPE_INFO,
        selectiveInit.toString(), customAdUnit.toString(), abBucket.toString(), ""
    )

    fun bannerShow(adUnit: AdUnit?) =
        track(adUnit, AdsSdkConstants.ADMON_AD_TRACK_SHOW, cpm(adUnit?.cpm ?: 0.0), adUnit?.networkServed ?: "")

    /**
     * f is the time since the last view and g is empty.
     */
    fun bannerHidden(adUnit: AdUnit?) =
        track(adUnit, AdsSdkConstants.ADMON_AD_TRACK_HIDDEN, adUnit?.getTimeFromLastView().toString(), "")

    fun creativeTracking(adUnit: AdUnit, revenue: Double) =
        track(adUnit, "creative", adUnit.creativeId, "${adUnit.networkServed}@${cpm(revenue)}")

    /** The device's volume in percent at the "start" or "end" of an ad. */
    fun trackDeviceVolumePercentage(adUnitName: String, stage: String) = track(
        MediationUtil.getTrackerForMediationSource(1), "", "volume", adUnitName, stage,
        AdmonMediation.instance.admonConfig.deviceVolumePercentage, ""
    )

    /**
     * p is the name of the game placement, not an ad unit's placement, and every value field is
     * empty.
     */
    fun gameViewRequest(gamePlacement: Int) = track(
        MediationUtil.getTrackerForMediationSource(1), MediationUtil.getNameForGamePlacement(gamePlacement),
        AdsSdkConstants.ADMON_AD_TRACK_GAME_VIEW_REQUEST, "", "", "", ""
    )
}
