/*
 * Holds the state of one mediated ad unit: its fixed identity, the placement it currently serves,
 * timestamps, counters and the CPM, floor and ceiling data sent with requests. Each timestamp is
 * written by a no-argument setter that reads MediationUtil.getCurrentTimestamp(), and the
 * getTimeFrom* readers turn it into elapsed time, treating 0 as never recorded. Before each
 * request, updateDataBeforeRequest updates the counters and the shared historicClient. For a
 * non-retry request it then copies that client's day counts into the request IDs; a retry instead
 * stamps the retry time, which resetRetryAttempt clears. The is* predicates classify the unit from
 * psAdType, mediationAdType and currentlyUsedAs.
 */
package `in`.mellavo.admon.model.adUnitModel

import `in`.mellavo.admon.AdsSdkConstants
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
open class AdUnit() {

    /**
     * Builds a unit from its identity values. Every other field is set back to its starting value,
     * and currentlyUsedAs is set to -1, meaning no placement.
     */
    constructor(
        sequence: Int,
        name: String,
        mediationAdType: Int,
        adUnitId: String,
        trackP: String,
        trackG: String,
        psAdType: Int,
        mediationSource: Int
    ) : this() {
        trackC = ""
        cpmCeil = "0.0"
        cpmFloor = "0.0"
        this.cpmFloorMultiplier = "0.0"
        this.cpmCeilMultiplier = "0.0"
        userAvgCpm = "0.0"
        networkServed = ""
        creativeId = ""
        adReviewCreativeId = ""
        waterFallName = ""
        networkPlacement = ""
        // This goes through the setter below, after the multipliers and userAvgCpm were set.
        // "@@@@@" splits into six empty parts, so userAvgCpm and both multipliers end up as "",
        // not "0.0". floorType and ceilType are overwritten to no_floor and no_ceil again on the
        // next lines.
        dynamicBidTrackingDataForIT = "@@@@@"
        requestAdLoadBucket = "-1"
        multiplierType = "other_multiplier"
        floorType = "no_floor"
        ceilType = "no_ceil"
        reloadBucketCapIndex = -1
        admobPreloadedAdAtRequest = -1
        showMultiplierVal = 1.0
        this.sequence = sequence
        this.name = name
        this.mediationAdType = mediationAdType
        this.adUnitId = adUnitId
        this.trackP = trackP
        this.trackG = trackG
        this.psAdType = psAdType
        this.mediationSource = mediationSource
        this.currentlyUsedAs = -1
    }

    /**
     * Fields with private setters can change only through this class's constructor and methods.
     */
    var sequence: Int = -1
        private set
    var name: String = ""
        private set
    var mediationAdType: Int = -1
        private set
    var psAdType: Int = -1
        private set
    var adUnitId: String = ""
    var trackP: String = ""
        private set
    var mediationSource: Int = 1
        private set
    var currentlyUsedAs: Int = -1
    var trackC = ""
    var trackG = ""
        private set
    /**
     * All timestamps start at 0, which the getTimeFrom* methods read as never recorded and report
     * as 0 elapsed.
     */
    var adRequestTime: Long = 0
        private set
    var adLoadTime: Long = 0
        private set
    var lastLoadTime: Long = 0
        private set
    var lastViewTime: Long = 0
        private set
    var lastViewRequestTime: Long = 0
        private set
    var lastClickTime: Long = 0
        private set
    var lastCloseTime: Long = 0
        private set
    var lastRevenueReceivedTime: Long = 0
        private set
    /**
     * Set only for retry requests in updateDataBeforeRequest and cleared again by
     * resetRetryAttempt.
     */
    private var lastRetryTime: Long = 0
    var lastHideRequestTime: Long = 0
        private set
    /**
     * Day-level request counts from historicClient, copied by setRequestIDs; they stay 0 when no
     * day data exists.
     */
    var adTypeRequestId: Int = 0
        private set
    var adUnitRequestId: Int = 0
        private set
    /**
     * Snapshot of retryAttempt taken at each request, so it keeps its value after retryAttempt
     * changes later.
     */
    var retryCountAtRequest = 0
        private set

    var requestCount = 0
        private set   
    var viewCount = 0
        private set
    var retryAttempt = 0
        private set

    var destroyCount = 0
        private set
    var loadInProgress = false
    private var isLoaded = false
    /**
     * Converted to revenue by dividing by 1000; a cpm of 2.5 gives 0.0025.
     */
    var cpm = 0.0
    var cpmCeil = "0.0"
    var cpmFloor = "0.0"
    var cpmFloorMultiplier = "0.0"
    var cpmCeilMultiplier = "0.0"
    /**
     * Written by setUserAvgCpmAtRequest, by setNoFloor and by the dynamicBidTrackingDataForIT
     * setter.
     */
    private var userAvgCpm = "0.0"
    var networkServed = ""
    var creativeId = ""
    var adReviewCreativeId = ""
    var waterFallName = ""
    var networkPlacement = ""
    // Expected form: userAvgCpm@floorType@floorMultiplier@ceilType@ceilMultiplier
    var dynamicBidTrackingDataForIT = "@@@@@"
        set(value) {
            // The raw string is always kept, even when it is malformed. The parts are copied only
            // when there are at least five; "1.2@x" splits into two parts and changes nothing
            // else. Any parts after the fifth are ignored.
            field = value
            val array = value.split("@")
            if (array.size >= 5) {
                setUserAvgCpmAtRequest(array[0])
                floorType = array[1]
                cpmFloorMultiplier = array[2]
                ceilType = array[3]
                cpmCeilMultiplier = array[4]
            }
        }
    var requestAdLoadBucket = "-1"
    var multiplierType = "other_multiplier"
    var floorType = "no_floor"
    var ceilType = "no_ceil"
    var reloadBucketRetryAttempt = 0
        private set
    private var reloadBucketCapIndex = -1
    private var admobPreloadedAdAtRequest = -1
    private var isMaxAutoRetryDisabledChecked = false
    private var showMultiplierVal = 1.0

    /**
     * There is no zero check here, unlike getTimeFromLastRequest. Before setAdRequestTime is first
     * called, this returns the whole current timestamp.
     */
    val adTimeToLoad: Long
        get() = MediationUtil.getCurrentTimestamp() - this.adRequestTime

    /**
     * Has the same missing zero check on adLoadTime as adTimeToLoad.
     */
    val adTimeToShow: Long
        get() = MediationUtil.getCurrentTimestamp() - this.adLoadTime

    /**
     * Serialises only a summary subset of the fields to a JSON string.
     */
    fun getJSONObject(): String {
        return buildJsonObject {
            put("sequence", sequence)
            put("name", name)
            put("mediationAdType", mediationAdType)
            put("adUnitId", adUnitId)
            put("trackP", trackP)
            put("trackG", trackG)
            put("psAdType", psAdType)
            // Uses the same scaling as revenue, so a cpm of 3.0 is written as 0.003. A cpm of
            // exactly 0.0 is written as the integer 0.
            put("cpm", if (cpm == 0.0) 0 else cpm / 1000)
            put("loaded", loaded)
            put("cpmCeil", cpmCeil)
            put("cpmFloor", cpmFloor)
            put("loadInProgress", loadInProgress)
        }.toString()
    }

    val revenue: Double
        get() = cpm / 1000.0

    var loaded: Boolean
        get() = this.isLoaded
        set(loaded) {
            this.isLoaded = loaded
        }

    /**
     * Public access to the private reloadBucketCapIndex, which starts at -1.
     */
    var loadBucketIndex: Int
        get() = this.reloadBucketCapIndex
        set(loadBucketIndex) {
            this.reloadBucketCapIndex = loadBucketIndex
        }

    /**
     * Public access to admobPreloadedAdAtRequest, which starts at -1.
     */
    var preloadAdCountAtRequest: Int
        get() = this.admobPreloadedAdAtRequest
        set(preloadAtRequest) {
            this.admobPreloadedAdAtRequest = preloadAtRequest
        }

    fun getIsMaxAutoRetryDisabledCheck(): Boolean {
        return this.isMaxAutoRetryDisabledChecked
    }

    fun setIsMaxAutoRetryDisabledCheck(isMaxAutoRetryDisabledChecked: Boolean) {
        this.isMaxAutoRetryDisabledChecked = isMaxAutoRetryDisabledChecked
    }

      var showMultiplier: Double
        get() = this.showMultiplierVal
        set(showMultiplier) {
            this.showMultiplierVal = showMultiplier
        }

    fun getuserAvgCpmAtRequest(): String {
        return this.userAvgCpm
    }

    fun setUserAvgCpmAtRequest(average: String) {
        this.userAvgCpm = average
    }

    /**
     * Returns 0 both when no hide was ever requested and when one was requested at this same
     * instant.
     */
    fun getTimeFromLastHideRequest(): Long {
        return if (this.lastHideRequestTime == 0L) 0 else MediationUtil.getCurrentTimestamp() - this.lastHideRequestTime
    }

    fun getTimeFromLastLoad(): Long {
        return if (this.adLoadTime == 0L) 0 else MediationUtil.getCurrentTimestamp() - this.adLoadTime
    }

    fun getTimeFromLastRequest(): Long {
        return if (this.adRequestTime == 0L) 0 else MediationUtil.getCurrentTimestamp() - this.adRequestTime
    }

    fun getTimeFromLastRetry(): Long {
        return if (this.lastRetryTime == 0L) 0 else MediationUtil.getCurrentTimestamp() - this.lastRetryTime
    }

    fun getTimeFromLastView(): Long {
        return if (this.lastViewTime == 0L) 0 else MediationUtil.getCurrentTimestamp() - this.lastViewTime
    }

    fun getTimeFromLastViewRequest(): Long {
        return if (this.lastViewRequestTime == 0L) 0 else MediationUtil.getCurrentTimestamp() - this.lastViewRequestTime
    }

    fun incDestroyCount() {
        this.destroyCount++
    }

    fun incReloadBucketRetryAttempt() {
        this.reloadBucketRetryAttempt++
    }

    fun incRetryAttempt() {
        this.retryAttempt++
    }

    fun incViewCount() {
        this.viewCount++
    }

    /**
     * Each is*ShownAs* check needs exact matches on psAdType and mediationAdType and on a single
     * placement in currentlyUsedAs. After resetCurrentlyUsedAs sets -1, every one of them is false
     * for non-banner units.
     */
    fun isAppOpenShownAsScreenTransitionAd(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_APP_OPEN && this.mediationAdType == AdsSdkConstants.AD_TYPE_APP_OPEN && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_SCREEN_TRANSITION
    }

    /**
     * The unit-kind checks ignore currentlyUsedAs and match only the two type fields.
     */
    fun isInterstitialAdUnit(): Boolean {
        return this.mediationAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.psAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL
    }

    fun isInterstitialShownAsAppOpen(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.mediationAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_APP_OPEN
    }

    fun isInterstitialShownAsMidPuzzleAd(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.mediationAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_MID_PUZZLE
    }

    fun isInterstitialShownAsRewardedVideo(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.mediationAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_REWARDED
    }

    fun isInterstitialShownAsScreenTransitionAd(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.mediationAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_SCREEN_TRANSITION
    }

    fun isRewardedAdUnit(): Boolean {
        return this.mediationAdType == AdsSdkConstants.AD_TYPE_REWARDED && this.psAdType == AdsSdkConstants.AD_TYPE_REWARDED
    }

    fun isRewardedVideoShownAsInterstitial(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_REWARDED && this.mediationAdType == AdsSdkConstants.AD_TYPE_REWARDED && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_INTERSTITIAL
    }

    fun isRvBackFillShownAsMidPuzzleAd(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_REWARDED && this.mediationAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_MID_PUZZLE
    }

    fun isRvBackFillShownAsScreenTransitionAd(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_REWARDED && this.mediationAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_SCREEN_TRANSITION
    }

    /**
     * The RvBackfill pairing is psAdType REWARDED with mediationAdType INTERSTITIAL, and every
     * RvBackFill predicate requires it.
     */
    fun isRvBackfillAdUnit(): Boolean {
        return this.mediationAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.psAdType == AdsSdkConstants.AD_TYPE_REWARDED
    }

    fun isRvBackfillShownAsAppOpen(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_REWARDED && this.mediationAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_APP_OPEN
    }

    fun isRvBackfillShownAsInterstitial(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_REWARDED && this.mediationAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_INTERSTITIAL
    }

    fun isRvBackfillShownAsRewardedVideo(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_REWARDED && this.mediationAdType == AdsSdkConstants.AD_TYPE_INTERSTITIAL && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_REWARDED
    }

    fun isRvShownAsMidPuzzleAd(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_REWARDED && this.mediationAdType == AdsSdkConstants.AD_TYPE_REWARDED && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_MID_PUZZLE
    }

    fun isRvShownAsRewarded(): Boolean {
        return this.psAdType == AdsSdkConstants.AD_TYPE_REWARDED && this.mediationAdType == AdsSdkConstants.AD_TYPE_REWARDED && this.currentlyUsedAs == AdsSdkConstants.GAME_PLACEMENT_REWARDED
    }

    fun resetCurrentlyUsedAs() {
        // Banner units keep their placement; every other type returns to -1.
        if (this.mediationAdType != AdsSdkConstants.AD_TYPE_BANNER) {
            this.currentlyUsedAs = -1
        }
    }

    fun resetReloadBucketRetryAttempt() {
        this.reloadBucketRetryAttempt = 0
    }

    fun resetRetryAttempt() {
        this.retryAttempt = 0
        // Clearing lastRetryTime makes getTimeFromLastRetry report 0 until the next retry request.
        this.lastRetryTime = 0
    }

    fun setAdLoadTime() {
        this.adLoadTime = MediationUtil.getCurrentTimestamp()
    }

    fun setAdRequestTime() {
        this.adRequestTime = MediationUtil.getCurrentTimestamp()
    }

    fun setLastClickTime() {
        this.lastClickTime = MediationUtil.getCurrentTimestamp()
    }

    fun setLastCloseTime() {
        this.lastCloseTime = MediationUtil.getCurrentTimestamp()
    }

    fun setLastHideRequestTime() {
        this.lastHideRequestTime = MediationUtil.getCurrentTimestamp()
    }

    fun setLastLoadTime() {
        this.lastLoadTime = MediationUtil.getCurrentTimestamp()
    }

    fun setLastRevenueReceivedTime() {
        this.lastRevenueReceivedTime = MediationUtil.getCurrentTimestamp()
    }

    fun setLastViewRequestTime() {
        this.lastViewRequestTime = MediationUtil.getCurrentTimestamp()
    }

    fun setLastViewTime() {
        this.lastViewTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Unlike setNoFloor, this leaves userAvgCpm unchanged.
     */
    fun setNoCeil() {
        this.ceilType = "no_ceil"
        this.cpmCeilMultiplier = "0.0"
        this.cpmCeil = "0.0"
    }

    /**
     * Stores avgCpm through MediationUtil.toNonScientificString, so the average is kept as a
     * string.
     */
    fun setNoFloor(avgCpm: Double) {
        this.floorType = "no_floor"
        this.cpmFloorMultiplier = "0.0"
        this.cpmFloor = "0.0"
        setUserAvgCpmAtRequest(MediationUtil.toNonScientificString(avgCpm))
    }

    fun setRequestIDs() {
        // A missing day record gives 0 for either ID. This runs after incRequestCount inside
        // updateDataBeforeRequest, so it reads the counts as they stand after that call.
        val adInfo = AdmonMediation.instance.featureController.historicClient.getAdUnitDayData(this.name)
        this.adUnitRequestId = if (adInfo == null) 0 else adInfo.requestCount

        val adTypeInfo = AdmonMediation.instance.featureController.historicClient.getAdTypeDayData(this.psAdType)
        this.adTypeRequestId = if (adTypeInfo == null) 0 else adTypeInfo.requestCount
    }
 
    /**
     * Every request increments requestCount, records the current retryAttempt and calls
     * historicClient.onAdRequest. The daily count and the request IDs are refreshed only for
     * non-retry requests.
     */
    fun updateDataBeforeRequest(requestReason: String) {
        this.requestCount++;
        retryCountAtRequest = this.retryAttempt;
        AdmonMediation.instance.featureController.historicClient.onAdRequest(this.name)
        // Only the exact reason string "retry_request" counts as a retry. A retry keeps the
        // request IDs from the previous non-retry request.
        if (requestReason != "retry_request") {
            AdmonMediation.instance.featureController.historicClient.incRequestCount(this.name, this.psAdType)
            setRequestIDs()
        }
        else{
            lastRetryTime = MediationUtil.getCurrentTimestamp()
        }
    }
}
