/*
 * Runs the post-bid ad flow for one mediation ad type. initialize loads the runtime settings and
 * checks the user's eligibility. Once every eligible network reports its init, networkInitSuccess
 * sends the first request. From then on, checkAndSendPostBidRequest decides whether to request
 * again and rearms a timer, so checks repeat every requestInterval seconds. NetworkCallbacks keeps
 * the highest-bidding loaded ad, sends loss notifications to whichever network is beaten, and
 * counts down liveRequestCount to spot the last response of a request. The shared mutable fields
 * are written from several coroutines, and reloadCheckLock only serializes the init-complete path
 * with checkReloadRequired.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.DecisionMakerInterFace
import `in`.mellavo.admon.adSources.postbid.CallbackInterface
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.adSources.postbid.PostBidRuntimes
import `in`.mellavo.admon.adSources.postbid.networks.PbNetworkModel
import `in`.mellavo.admon.features.DataBaseHelper
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.MediationUtil
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.math.max

/**
 * Subclasses supply the runtime string and showRequest, and may override initialize and
 * sendRequestToNetworks. An ad type of 1 uses the interstitial unit names and map slot 1; any
 * other value uses the rewarded names and slot 3.
 */
abstract class PbAdModel(
    val mediationAdType: Int,
    val historicClient: HistoricClient,
    val postBidAdsCallback: PostBidAds.PostBidAdsCallback,
    val decisionMaker: DecisionMakerInterFace
) {
    /**
     * Network models keyed by network key ("bd" or "im"), filled only by initializeNetworks. The
     * tracking and termination helpers look models up by the same key.
     */
    protected var networkObj: MutableMap<String, PbNetworkModel> = mutableMapOf<String, PbNetworkModel>()
    /**
     * Responses still expected for the current request. Each load or fail callback lowers it, and
     * terminateAllLiveRequests sets it back to 0. A callback that brings it to exactly 0 treats
     * itself as the last response.
     */
    protected var liveRequestCount = 0
    /**
     * Until set by networkInitSuccess, checkAndSendPostBidRequest returns without doing anything.
     */
    internal var networkInitCompleted = false
    // The networks' init callbacks run on parallel coroutines, so the count goes up atomically and
    // only the last one sends the first request.
    private val networkInitSuccessCount = AtomicInteger(0)
    /**
     * Null until initialize finds a non-empty runtime string. Many methods dereference it with !!,
     * so they rely on the isUserEligible gate, which only becomes true after runtimes is set.
     */
    internal var runtimes: PostBidRuntimes? = null
    var isUserEligible = false
    /**
     * An empty string means no ad is held. A non-empty value is the network key of the highest bid
     * loaded so far.
     */
    var loadedNetwork: String = ""
    /**
     * Increased just before each request, so the first request uses 2. It is saved to settings
     * when the app pauses.
     */
    var requestId: Int = 1
    /**
     * A JSON deep copy of the winning ad unit. Later changes the decision maker makes to its own
     * ad unit object for the next request therefore do not alter this snapshot.
     */
    var loadedAdUnitDetails: AdUnit? = null
    /**
     * The per-impression bid of the held ad. Starting at 0.0 lets any first bid of zero or more
     * win.
     */
    var loadedRevenue: Double = 0.0
    /**
     * The historic revenue divided by the impression count. It stays at 1.0 until a history with
     * at least one impression is read.
     */
    private var userAverageRevenue: Double = 1.0
    /**
     * The last floor from calculateRequestFloor, in per-impression units. It is multiplied by 1000
     * wherever it is written as a CPM string.
     */
    protected var requestFloor: Double = 0.0
    /**
     * Cancelled in networkInitSuccess once the first request goes out.
     */
    var initialRequestWaitJob: Job? = null
    private var checkTimerJob: Job? = null
    /**
     * The time of the most recent load in the current request. sendRequestToNetworks moves it into
     * lastLoadTime, so lastLoadTime describes the previous request.
     */
    private var currRequestLoadTime: Long = 0
    /**
     * 0 means never set. getCommonTrackingValues then reports an empty string instead of an
     * elapsed time, and the other timestamp fields below are read the same way.
     */
    private var lastLoadTime: Long = 0
    private var lastRequestSentTime: Long = 0
    private var lastFreshRequestTime: Long = 0
    private var lastRetryRequestTime: Long = 0
    /**
     * Set whenever a new highest bid is kept; reported as toBeShownLoadTime.
     */
    private var maxRevenueLoadTime: Long = 0
    var adDisplayTime: Long = 0
    /**
     * Floor trace for the current request: "ad_not_loaded" or "ad_not_highest", followed by the
     * multiplier type, floor tag, multiplier and floor CPM joined by "@".
     */
    protected var requestTrackG: String = ""
    /**
     * Set to "<total loaded units>@<primary rank>@<secondary rank>" by sendRequestToNetworks.
     */
    protected var requestTrackO: String = ""
    protected var requestReason: String = ""
    var sessionAdLoadOtherSources = false
    /**
     * Set true by the first-request path and by each ad load, and cleared after every request. A
     * request sent without a load since the last one is therefore logged as a retry.
     */
    internal var sendingFreshRequest: Boolean = false
    /**
     * True only until the first sendRequestToNetworks finishes. It makes the first request
     * "initial_request" and makes its floor use the session-start multiplier.
     */
    internal var isSessionFirstRequest = true
    /**
     * While false, checkAndSendPostBidRequest sends nothing.
     */
    internal var isAdShowCompleted = true
    private var isAppPaused = false
    /**
     * Held by networkInitSuccess and checkReloadRequired around their calls to
     * checkAndSendPostBidRequest, so the two never run it at the same time.
     */
    private val reloadCheckLock = Mutex()

    /**
     * Stops quietly when the runtime string is null or empty, when the runtimes fail to load, or
     * when eligibility fails. In each case isUserEligible stays false and every gated method
     * returns early. Exceptions are logged, not thrown.
     */
    open suspend fun initialize() {
        try {
            val adUnitRuntimeString = getRuntimeString()
            if (adUnitRuntimeString.isNullOrEmpty().not()) {
                println("mediation log: adsSdk: postBid: $mediationAdType: RuntimeString: $adUnitRuntimeString")
                runtimes = PostBidRuntimes()
                // The runtimes are loaded against the user's payer status. The eligibility values
                // and multipliers used below all come from this object.
                val loadSuccess = runtimes!!.loadRuntimes(adUnitRuntimeString!!,
                    historicClient.userPayerStatus,
                    mediationAdType)
                if (loadSuccess.not()) {
                    println("mediation log: adsSdk: postBid: $mediationAdType: load runtime failure, returning..")
                    return
                }
                // isUserEligible must become true before the launch below, because
                // initializeNetworks and networkInitSuccess return at once while it is false.
                val userEligibility = checkEligibility()
                if (userEligibility) {
                    isUserEligible = true
                    println("mediation log: adsSdk: postBid: $mediationAdType: user is eligible.")
                    //init networks
                    CoroutineManager.launchDefault {
                        initializeAfterDelay(this)
                    }
                } else {
                    println("mediation log: adsSdk: postBid: $mediationAdType: eligibility checking failure, returning..")
                }
            }
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(exception)
        }
    }

    protected abstract fun getRuntimeString(): String?

    // An ad is held and its network still has it ready to show.
    val isAdAvailable: Boolean
        get() = loadedNetwork.isNotEmpty() && networkObj[loadedNetwork]?.isAdLoaded(mediationAdType) == true

    /**
     * Any failed check or exception makes the user ineligible. All checks must pass, in this
     * order: userMinDiff is not -1; userMinDiff is no greater than the user's calendar day; the
     * country list is not empty; the user's country is allowed; at least 5 historic impressions
     * exist.
     */
    private suspend fun checkEligibility(): Boolean {
        try {
            println("mediation log: adsSdk: postBid: $mediationAdType: Starting Eligibility checks")
            // -1 in userMinDiff turns the feature off for everyone.
            if (runtimes!!.userMinDiff == -1) {
                return false
            }
            // For example, userMinDiff 3 with calendar day 2 fails, while calendar day 3 passes.
            if (runtimes!!.userMinDiff > AdmonMediation.instance.featureController.historicClient.calenderDayForUser) {
                return false
            }
            if (runtimes!!.countries.isNullOrEmpty()) {
                return false
            }
            // A list holding only "-1" means any country is allowed. Otherwise the user's country,
            // lowercased, must appear in the list.
            if (runtimes!!.countries.size == 1 && runtimes!!.countries[0] == "-1") {

            } else {
                if (runtimes!!.countries.contains(AdmonMediation.instance.admonConfig.userCountry.lowercase())
                        .not()
                ) {
                    return false
                }
            }
            val historicImpRevSum =
                historicClient.getImpsRevenueSumForAdType(mediationAdType, runtimes!!.historicImps)
            // The impression count comes from the same historic window (historicImps) that
            // updateHistoricAverageRevenue uses later, so an eligible user always has a non-zero
            // average.
            if (historicImpRevSum.first.toInt() < 5) {
                println("mediation log: adsSdk: postBid: $mediationAdType: min imps count not satisfied, returning..")
                return false
            }
            println("mediation log: adsSdk: postBid: $mediationAdType: all checks complete, user eligible..")
            return true
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(exception)
            return false
        }
    }

    /**
     * Keys other than "bd" and "im" get no model. Every model shares one NetworkCallbacks
     * instance, so all network events reach this object.
     */
    fun initializeNetworks() {
        if (isUserEligible.not()) {
            return
        }
        val networkCallbacks = NetworkCallbacks()
        for (networkKey in runtimes!!.eligibleNetworks!!) {
            when (networkKey) {
                "bd" -> {
                    val bdNetwork = PbNetworkModel.create(networkCallbacks, networkKey)
                    networkObj[networkKey] = bdNetwork
                }

                "im" -> {
                    val imNetwork = PbNetworkModel.create(networkCallbacks, networkKey)
                    networkObj[networkKey] = imNetwork
                }
            }
        }
    }

    /**
     * Sends only when an ad is finished showing and the app is not paused. With nothing held it
     * always sends. With an ad held it sends only if the held bid is below the highest loaded bid
     * for the placement, and also below both userAverageRevenue × reloadCpmMultiplier1 and that
     * highest bid × reloadCpmMultiplier2. Example: held 0.002, highest 0.005, average 0.003,
     * multipliers 1.0 and 0.8 gives 0.002 < 0.003 and 0.002 < 0.004, so it sends.
     */
    internal suspend fun checkAndSendPostBidRequest() {
        if (isUserEligible.not() || networkInitCompleted.not()) {
            return
        }
        try {
            // When this condition is false, no request is sent, but the timer below is still
            // rearmed.
            if (isAdShowCompleted && !isAppPaused) {
                if (loadedNetwork.isEmpty()) {
                    //send new request
                    sendRequestToNetworks()
                } else {
                    val maxLoadedRevenue =
                        decisionMaker.getMaxLoadedRevenueForGamePlacement(mediationAdType)
                    if (loadedRevenue < maxLoadedRevenue) {
                        updateHistoricAverageRevenue()
                        if (loadedRevenue < userAverageRevenue * runtimes!!.reloadCpmMultiplier1) {
                            if (loadedRevenue < maxLoadedRevenue * runtimes!!.reloadCpmMultiplier2) {
                                //send new request
                                sendRequestToNetworks()
                            }
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(exception)
        }
        // Outside the try, so the periodic check is rearmed even after a logged exception.
        scheduleCheckTimer()
    }

    /**
     * Cancelling the previous job leaves at most one pending timer. After requestInterval seconds
     * (for example 30 → 30000 ms) it drops any unanswered requests and runs the check again, which
     * rearms the timer.
     */
    private fun scheduleCheckTimer() {
        if (isUserEligible.not()) {
            return
        }
        try {
            checkTimerJob?.cancel()
            checkTimerJob = CoroutineManager.launchDefault {
                val checkTime = runtimes!!.requestInterval * 1000L
                delay(checkTime)
                println("mediation log: adsSdk: postBid: $mediationAdType: Request completed, LoadedNetwork: $loadedNetwork, LoadedRevenue: $loadedRevenue")
                // Responses still missing after a full interval are terminated, so the next check
                // starts from zero.
                if (liveRequestCount > 0) {
                    terminateAllLiveRequests()
                }
                checkAndSendPostBidRequest()
            }
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(exception)
        }
    }

    /**
     * The base version ends open requests, records the reason and timestamps, increases requestId,
     * updates the primary ad unit's retry data, and computes a new floor. The order matters: the
     * reason and the floor branch both read isSessionFirstRequest and sendingFreshRequest before
     * they are cleared at the end.
     */
    protected open suspend fun sendRequestToNetworks() {
        terminateAllLiveRequests()
        // Keeps the last load time of the finished request as lastLoadTime, then clears it for the
        // new request.
        if (currRequestLoadTime != 0L) {
            lastLoadTime = currRequestLoadTime
            currRequestLoadTime = 0
        }
        // The first request of the session wins over the fresh flag. A request with neither flag
        // set counts as a retry.
        requestReason = if (isSessionFirstRequest) {
            "initial_request"
        } else if (sendingFreshRequest) {
            "view_or_not_highest"
        } else {
            "retry_request"
        }
        requestId++
        lastRequestSentTime = MediationUtil.getCurrentTimestampMs()
        if (sendingFreshRequest) {
            lastFreshRequestTime = MediationUtil.getCurrentTimestampMs()
        } else {
            lastRetryRequestTime = MediationUtil.getCurrentTimestampMs()
        }
        // Type 1 treats the interstitial unit as primary and the rewarded unit as secondary; every
        // other type uses the reverse.
        val adUnitNames =
            if (mediationAdType == 1) Pair(
                PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME,
                PostBidConstants.PB_REWARDED_AD_UNIT_NAME) else Pair(
                PostBidConstants.PB_REWARDED_AD_UNIT_NAME,
                PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)
        val primaryAdUnitName = adUnitNames.first
        val secondaryAdUnitName = adUnitNames.second
        val adUnit = decisionMaker.getAdUnitForAdUnitName(primaryAdUnitName)
        // If no ad is held, a fresh or first request resets the retry counter and any other
        // request increases it. If an ad is held and the primary unit still has the held ad's
        // request id, the request is a "force_retry_request" with its counter reset. A different
        // id counts as a retry. With an ad held but no saved details, the unit is left untouched.
        if (adUnit != null) {
            if (loadedNetwork.isEmpty()) {
                if (sendingFreshRequest || isSessionFirstRequest) {
                    adUnit.setAdRequestTime()
                    adUnit.resetRetryAttempt()
                    adUnit.updateDataBeforeRequest(requestReason)
                } else {
                    adUnit.incRetryAttempt()
                    adUnit.updateDataBeforeRequest("retry_request")
                }
            } else {
                if (loadedAdUnitDetails != null) {
                    if (loadedAdUnitDetails!!.adUnitRequestId == adUnit.adUnitRequestId) {
                        adUnit.setAdRequestTime()
                        adUnit.resetRetryAttempt()
                        adUnit.updateDataBeforeRequest("force_retry_request")
                    } else {
                        adUnit.incRetryAttempt()
                        adUnit.updateDataBeforeRequest("retry_request")
                    }
                }
            }
            // This writes the floor from the previous calculation. calculateRequestFloor below
            // writes cpmFloor again with the new floor on the unit it fetches.
            adUnit.cpmFloor = (requestFloor * 1000).toString()
        }
        // Cleared before the floor and tracking steps, so only an ad load or the init path can
        // make the next request fresh again.
        sendingFreshRequest = false
        calculateRequestFloor(primaryAdUnitName)
        decisionMaker.sendDataBeforeAdLoad()
        requestTrackO =
            "${decisionMaker.getTotalLoadedAdUnits(mediationAdType)}@${decisionMaker.getAdUnitRankForPlacement(mediationAdType, primaryAdUnitName)}@${
                decisionMaker.getAdUnitRankForPlacement(mediationAdType, secondaryAdUnitName)
            }"
        // Cleared last, so calculateRequestFloor above still takes its session-start branch on the
        // first request.
        isSessionFirstRequest = false
    }

    /**
     * Refreshes the user average first, then chooses a floor branch. The after-load formula
     * applies only when other sources have loaded an ad this session and this is not the first
     * request. Otherwise the floor is average × sessionStartRequestCpmMultiplier. Either way the
     * floor, its tag and the average are written to the ad unit as CPM strings (×1000).
     */
    private suspend fun calculateRequestFloor(adUnitName: String) {
        if (isUserEligible.not()) {
            return
        }
        try {
            requestTrackG = if (loadedNetwork.isEmpty()) {
                "ad_not_loaded"
            } else {
                "ad_not_highest"
            }
            updateHistoricAverageRevenue()
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
            if (sessionAdLoadOtherSources && !isSessionFirstRequest) {
                val maxLoadedRevenue =
                    decisionMaker.getMaxLoadedRevenueForGamePlacement(mediationAdType)
                println("mediation log: adsSdk: postBid: $mediationAdType maxLoadedRevenue: $maxLoadedRevenue multiplier1:${runtimes!!.requestCpmMultiplier1} userAverage:$userAverageRevenue multiplier2:${runtimes!!.requestCpmMultiplier2}")
                // Example: average 0.002 with multiplier1 1.2 gives 0.0024. Highest loaded 0.004
                // with multiplier2 0.9 gives 0.0036. The floor is therefore 0.0036, tagged fm2,
                // and written as CPM "3.6".
                requestFloor = max(
                    userAverageRevenue * runtimes!!.requestCpmMultiplier1,
                    maxLoadedRevenue * runtimes!!.requestCpmMultiplier2
                )
                // An exact tie counts as fm1, because the floor then equals the average term.
                if (requestFloor == (userAverageRevenue * runtimes!!.requestCpmMultiplier1)) {
                    requestTrackG += "@after_load_multiplier@fm1@${runtimes!!.requestCpmMultiplier1}@${
                        MediationUtil.toNonScientificString(requestFloor * 1000)
                    }"
                    adUnit?.floorType = "fm1"
                    adUnit?.cpmFloorMultiplier =
                        MediationUtil.toNonScientificString(runtimes!!.requestCpmMultiplier1)
                } else {
                    requestTrackG += "@after_load_multiplier@fm2@${runtimes!!.requestCpmMultiplier2}@${
                        MediationUtil.toNonScientificString(requestFloor * 1000)
                    }"
                    adUnit?.floorType = "fm2"
                    adUnit?.cpmFloorMultiplier =
                        MediationUtil.toNonScientificString(runtimes!!.requestCpmMultiplier2)
                }
                adUnit?.multiplierType = "after_load_multiplier"
            } else {
                // Example: average 0.003 with multiplier 1.5 gives a floor of 0.0045, stored as
                // CPM "4.5".
                requestFloor = userAverageRevenue * runtimes!!.sessionStartRequestCpmMultiplier
                requestTrackG += "@session_start_multiplier@fm1@${runtimes!!.sessionStartRequestCpmMultiplier}@${
                    MediationUtil.toNonScientificString(requestFloor * 1000)
                }"
                adUnit?.floorType = "fm1"
                adUnit?.multiplierType = "session_start_multiplier"
                adUnit?.cpmFloorMultiplier =
                    MediationUtil.toNonScientificString(runtimes!!.sessionStartRequestCpmMultiplier)
            }
            adUnit?.cpmFloor = MediationUtil.toNonScientificString(requestFloor * 1000)
            adUnit?.setUserAvgCpmAtRequest(
                MediationUtil.toNonScientificString(userAverageRevenue * 1000))
            println("mediation log: adsSdk: postBid: $mediationAdType calculated Request floor is $requestFloor")
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(exception)
        }
    }

    abstract fun showRequest(): Boolean

    /**
     * Counts successes atomically across callbacks. Only the call that brings the count to the
     * size of eligibleNetworks starts the first request. Under the lock, the first-request flag
     * stops a second run once sendRequestToNetworks has cleared it.
     */
    suspend fun networkInitSuccess(network: String) {
        if (isUserEligible.not()) {
            return
        }
        if (networkInitSuccessCount.incrementAndGet() >= runtimes!!.eligibleNetworks!!.size) {
            // Under the reload check's lock, so a check that an other source's load starts meanwhile
            // can't send a second first request beside this one.
            reloadCheckLock.withLock {
                if (isSessionFirstRequest) {
                    networkInitCompleted = true
                    initialRequestWaitJob?.cancel()
                    sendingFreshRequest = true
                    checkAndSendPostBidRequest()
                    println("mediation log: adsSdk: postBid: $mediationAdType: Initial request sending to network complete.")
                }
            }
        }
    }

    /**
     * Example: 40 impressions with a revenue sum of 0.12 give an average of 0.003.
     */
    private suspend fun updateHistoricAverageRevenue() {
        val historicImpRevSum =
            historicClient.getImpsRevenueSumForAdType(mediationAdType, runtimes!!.historicImps)
        // With no impressions, the old value is kept instead of dividing by zero.
        if (historicImpRevSum.first.toInt() != 0) {
            userAverageRevenue = historicImpRevSum.second / historicImpRevSum.first
        }
    }

    /**
     * Stores requestId under "PB_RID_" plus the ad type. The pause flag blocks sending, but the
     * check timer keeps running.
     */
    fun onAppPaused() {
        isAppPaused = true
        DataBaseHelper.saveToSettings(
            "PB_RID_" + mediationAdType,
            requestId.toString()
        )
    }

    /**
     * Only a real pause-to-resume change starts a check, so repeated resume calls do not stack
     * checks.
     */
    fun onAppResume() {
        if (isAppPaused) {
            isAppPaused = false
            CoroutineManager.launchDefault {
                checkAndSendPostBidRequest()
            }
        }
    }

    /**
     * Reloads only when no responses are outstanding and at least requestInterval seconds have
     * passed since the last request. Example: with an interval of 30, a request sent 25 s ago is
     * not repeated yet.
     */
    suspend fun checkReloadRequired() {
        if (isUserEligible.not()) {
            return
        }
        reloadCheckLock.withLock {
            if (liveRequestCount <= 0) {
                val currTime = MediationUtil.getCurrentTimestampMs()
                if (currTime - lastRequestSentTime >= 1000 * runtimes!!.requestInterval) {
                    //re-send request if no live request etc and interval is more than request interval
                    checkAndSendPostBidRequest()
                }
            }
        }
    }

    /**
     * Each elapsed value is in whole seconds, with the division truncating; for example, 12900 ms
     * gives "12". An empty string means that timestamp was never set. Callers add their own keys
     * to the returned map.
     */
    fun getCommonTrackingValues(): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        val retryRequestTime: String = if (lastRetryRequestTime == 0L) {
            ""
        } else {
            ((MediationUtil.getCurrentTimestampMs() - lastRetryRequestTime) / 1000).toInt()
                .toString()
        }
        val sessionCount = historicClient.userCurrDaySessionCount.toString()
        val freshRequestTime: String = if (lastFreshRequestTime == 0L) {
            ""
        } else {
            ((MediationUtil.getCurrentTimestampMs() - lastFreshRequestTime) / 1000).toInt()
                .toString()
        }
        val lastLoadTime: String = if (this.lastLoadTime != 0L) {
            ((MediationUtil.getCurrentTimestampMs() - this.lastLoadTime) / 1000).toInt().toString()
        } else {
            ""
        }
        val averageCpm: String = MediationUtil.toNonScientificString(userAverageRevenue * 1000)
        val timeFromMaxRevenue: String = if (maxRevenueLoadTime != 0L) {
            ((MediationUtil.getCurrentTimestampMs() - maxRevenueLoadTime) / 1000).toInt().toString()
        } else {
            ""
        }
        map["sessionCount"] = sessionCount
        map["freshRequestTime"] = freshRequestTime
        map["retryRequestTime"] = retryRequestTime
        map["lastLoadTime"] = lastLoadTime
        map["average_cpm"] = averageCpm
        map["toBeShownLoadTime"] = timeFromMaxRevenue
        return map;
    }

    /**
     * Ignored when the losing network key is null or blank, as on the first load, when
     * loadedNetwork is still "". Destroy tracking for the ad unit is sent only when the network
     * model reports true.
     */
    fun sendLossNotifAndDestroy(
        network: String?,
        winnerNetwork: String,
        bid: Double,
        adUnitDetails: AdUnit?,
    ) {
        if (isUserEligible.not()) {
            return
        }
        try {
            if (network.isNullOrBlank()) {
                return
            }
            val map = getCommonTrackingValues()
            val lossNotifSent = networkObj[network]?.sendLossNotifAndDestroy(
                mediationAdType,
                winnerNetwork,
                bid,
                map
            )
            if (adUnitDetails != null && lossNotifSent == true) {
                AdmonMediation.instance.featureController.unifiedTracking
                    .destroyTracking(adUnitDetails,
                        "postBid",
                        "LOST_FROM_POSTBID_$winnerNetwork",
                        mediationAdType)
            }
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(exception)
        }
    }

    /**
     * Adds request id, network key and error to the shared values, then sends a "load_fail"
     * post-bid event.
     */
    fun sendNetworkLoadFailTracking(networkKey: String, errorMessage: String) {
        val map = getCommonTrackingValues()
        map["requestId"] = requestId.toString()
        map["network"] = networkKey
        map["error"] = errorMessage
        PostBidAds.sendPostBidTracking("load_fail", mediationAdType, map)
    }

    fun sendNetworkLoadedTracking(networkKey: String, bid: Double) {
        val map = getCommonTrackingValues()
        map["requestId"] = requestId.toString()
        map["network"] = networkKey
        map["current_used_cpm"] = MediationUtil.toNonScientificString(bid * 1000)
        PostBidAds.sendPostBidTracking("load", mediationAdType, map)
    }

    /**
     * Asks every network with an active request to terminate it for the current requestId. The
     * count is then zeroed whether or not any network was active.
     */
    protected fun terminateAllLiveRequests() {
        if (isUserEligible.not()) {
            return
        }
        for (networkKey in networkObj.keys) {
            val networkModel = networkObj[networkKey]!!
            if (networkModel.isRequestActive(mediationAdType)) {
                networkModel.terminateRequest(mediationAdType, requestId)
            }
        }
        liveRequestCount = 0
    }

    /**
     * Runs on the network's thread. Hidden, display-failed and SDK-init events are handed off to a
     * default coroutine; the other events run directly.
     */
    inner class NetworkCallbacks : CallbackInterface {
        override fun onAdDisplayed(
            adUnitId: String,
            bid: Double,
            network: String,
            networkPlacement: String,
            requestId: Int,
        ) {
            adDisplayTime = MediationUtil.getCurrentTimestampMs()
            val map = getCommonTrackingValues()
            map["requestId"] = requestId.toString()
            // The event reports the held network key, not the network argument passed to the
            // callback.
            map["network"] = loadedNetwork
            map["current_used_cpm"] = MediationUtil.toNonScientificString(bid * 1000)
            map["networkPlacementID"] = networkPlacement
            PostBidAds.sendPostBidTracking("view", mediationAdType, map)
            postBidAdsCallback.onAdDisplayed(adUnitId, bid, network, networkPlacement, requestId)
        }

        override fun onAdHidden(adUnitId: String, networkPlacement: String, requestId: Int) {
            CoroutineManager.launchDefault {
                reportAdHidden(requestId, networkPlacement, adUnitId)
            }
        }

        override fun onAdClicked(adUnitId: String, networkPlacement: String, requestId: Int) {
            val map = getCommonTrackingValues()
            map["requestId"] = requestId.toString()
            map["networkPlacementID"] = networkPlacement
            map["network"] = loadedNetwork
            PostBidAds.sendPostBidTracking("click", mediationAdType, map)
            postBidAdsCallback.onAdClicked(adUnitId, networkPlacement, requestId)
        }

        override fun onAdDisplayFailed(adUnitId: String, networkPlacement: String, requestId: Int) {
            CoroutineManager.launchDefault {
                reportDisplayFailed(requestId, networkPlacement, adUnitId)
            }
        }

        /**
         * Keeps the higher bid; on a tie the newer ad wins. Example: "bd" holds 0.003 and "im"
         * loads at 0.004. "bd" gets a loss notice naming "im" at 0.004, and "im" becomes the held
         * ad. A lower bid instead sends the new network a loss notice naming the held network and
         * its revenue.
         */
        override fun onAdLoaded(
            adUnitId: String,
            bid: Double,
            networkKey: String,
            networkPlacement: String,
            extra: String?,
        ) {
            // Lowered before anything else, so the check below can tell whether this load was the
            // last outstanding response.
            liveRequestCount--
            currRequestLoadTime = MediationUtil.getCurrentTimestampMs()
            val adUnitDetails = decisionMaker.getAdUnitForAdUnitId(adUnitId)
            if (bid >= loadedRevenue) {
                //new ad loaded
                sendLossNotifAndDestroy(loadedNetwork, networkKey, bid, loadedAdUnitDetails)
                loadedNetwork = networkKey
                loadedRevenue = bid
                maxRevenueLoadTime = MediationUtil.getCurrentTimestampMs()
                // The decision maker's ad info is updated before onAdLoaded is forwarded, so the
                // callback sees the new network's details.
                adUnitDetails?.let {
                    decisionMaker.updateAdInfo(it.name,
                        MediationUtil.getNetworkNameForKey(networkKey),
                        networkPlacement,
                        extra,
                        extra,
                        null)
                }
                postBidAdsCallback.onAdLoaded(adUnitId, bid, networkKey, networkPlacement, extra)
                //copy over ad details to loadedAdDetails
                if (adUnitDetails != null) {
                    try {
                        if (adUnitDetails.mediationAdType == 1) {
                            val adUnitIt = adUnitDetails as AdUnitIt
                            loadedAdUnitDetails =
                                Json.decodeFromString<AdUnitIt>(Json.encodeToString(adUnitIt))
                        } else {
                            val adUnitRv = adUnitDetails as AdUnitRv
                            loadedAdUnitDetails =
                                Json.decodeFromString<AdUnitRv>(Json.encodeToString(adUnitRv))
                        }
                    } catch (exception: Exception) {
                        AdmonMediation.instance.admonConfig.logException(exception)
                    }
                }
            } else if (adUnitDetails != null) {
                val adUnitDetailsCopy =
                    Json.decodeFromString<AdUnit>(Json.encodeToString(adUnitDetails))
                //trigger loss notification for current ad, losing to previous one
                adUnitDetailsCopy.networkServed = MediationUtil.getNetworkNameForKey(networkKey)
                adUnitDetailsCopy.cpm = bid * 1000
                sendLossNotifAndDestroy(networkKey, loadedNetwork, loadedRevenue, adUnitDetailsCopy)
            }
            // Only the last response of a request does this wrap-up: it restores the name map to
            // the held snapshot when the snapshot came from an earlier request, then marks the
            // unit loaded and reports the load to the history client.
            if (liveRequestCount == 0) {
                try {
                    if (loadedAdUnitDetails != null && adUnitDetails != null) {
                        if (loadedAdUnitDetails!!.adUnitRequestId != adUnitDetails.adUnitRequestId) {
                            //same ad unit with different request ID is collapsing with the current ad unit
                            if (mediationAdType == 1) {
                                decisionMaker.updateNameToAdUnitMap(1,
                                    PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME,
                                    loadedAdUnitDetails)
                            } else {
                                decisionMaker.updateNameToAdUnitMap(3,
                                    PostBidConstants.PB_REWARDED_AD_UNIT_NAME,
                                    loadedAdUnitDetails)
                            }
                        }
                    }
                } catch (exception: Exception) {
                    AdmonMediation.instance.admonConfig.logException(exception)
                }
                adUnitDetails?.loaded = true
                if (adUnitId == "pb_it_adUnit") {
                    historicClient.onAdLoaded(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)
                } else if (adUnitId == "pb_rv_adUnit") {
                    historicClient.onAdLoaded(PostBidConstants.PB_REWARDED_AD_UNIT_NAME)
                }
            }
            sendNetworkLoadedTracking(networkKey, bid)
            // Any load, winning or not, makes the next request a fresh one.
            sendingFreshRequest = true
        }

        override fun onUserRewarded(adUnitId: String, networkPlacement: String, requestId: Int) {
            val map = getCommonTrackingValues()
            map["requestId"] = requestId.toString()
            map["network"] = loadedNetwork
            map["networkPlacementID"] = networkPlacement
            map["adDisplayTime"] =
                if (adDisplayTime == 0L) "" else ((MediationUtil.getCurrentTimestampMs() - adDisplayTime) / 1000).toInt()
                    .toString()
            PostBidAds.sendPostBidTracking("grant", mediationAdType, map)
            postBidAdsCallback.onUserRewarded(adUnitId, networkPlacement, requestId)
        }

        /**
         * The last response of a request finishes differently depending on whether an ad is held.
         * With nothing held, the failure is reported to unified tracking, the callback and the
         * history client. With an ad held, the history client receives a load instead of a
         * failure.
         */
        override fun onAdLoadFailed(adUnitId: String, networkKey: String, errorMessage: String) {
            liveRequestCount--
            sendNetworkLoadFailTracking(networkKey, errorMessage)
            if (liveRequestCount == 0) {
                if (loadedNetwork.isEmpty()) {
                    val failAdUnitDetails = decisionMaker.getAdUnitForAdUnitId(adUnitId)
                    AdmonMediation.instance.featureController.unifiedTracking
                        .loadFail(failAdUnitDetails, errorMessage)
                    postBidAdsCallback.onAdLoadFailed(adUnitId, networkKey, errorMessage)
                    if (adUnitId == "pb_it_adUnit") {
                        historicClient.onAdLoadFailed(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)
                    } else if (adUnitId == "pb_rv_adUnit") {
                        historicClient.onAdLoadFailed(PostBidConstants.PB_REWARDED_AD_UNIT_NAME)
                    }
                } else {
                    //send load failure on our secondary ad unit if present
                    try {
                        // A failure is fired on the current unit only when the held ad came from a
                        // different request. The name map is then pointed back at the held
                        // snapshot, so the held ad stays tied to its unit name.
                        val failedAdUnitDetails = decisionMaker.getAdUnitForAdUnitId(adUnitId)
                        if (failedAdUnitDetails != null) {
                            if (loadedAdUnitDetails != null &&
                                loadedAdUnitDetails!!.adUnitRequestId != failedAdUnitDetails.adUnitRequestId
                            ) {
                                //fire load failure
                                AdmonMediation.instance.featureController.unifiedTracking
                                    .loadFail(failedAdUnitDetails, errorMessage)
                                if (mediationAdType == 1) {
                                    decisionMaker.updateNameToAdUnitMap(1,
                                        PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME,
                                        loadedAdUnitDetails)
                                } else {
                                    decisionMaker.updateNameToAdUnitMap(3,
                                        PostBidConstants.PB_REWARDED_AD_UNIT_NAME,
                                        loadedAdUnitDetails)
                                }
                            }
                            failedAdUnitDetails.loaded = true
                        }
                    } catch (exception: Exception) {
                        AdmonMediation.instance.admonConfig.logException(exception)
                    }
                    if (adUnitId == "pb_it_adUnit") {
                        historicClient.onAdLoaded(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)
                    } else if (adUnitId == "pb_rv_adUnit") {
                        historicClient.onAdLoaded(PostBidConstants.PB_REWARDED_AD_UNIT_NAME)
                    }
                }
            }
        }

        /**
         * Reporting happens in a coroutine, because the init success count and the first request
         * are handled on that path.
         */
        override fun onSdkInitialized(network: String) {
            CoroutineManager.launchDefault {
                reportSdkInitialized(network)
            }
        }

        /**
         * Sends the same map twice. "view_request" uses the mediationType argument, while
         * "view_caching_cpm" always uses this model's own ad type. Both carry the held ad's CPM.
         */
        fun sendViewRequestTracking(requestId: Int, mediationType: Int, networkPlacement: String) {
            val map = getCommonTrackingValues()
            map["requestId"] = requestId.toString()
            map["networkPlacementID"] = networkPlacement
            map["current_used_cpm"] = MediationUtil.toNonScientificString(loadedRevenue * 1000)
            PostBidAds.sendPostBidTracking("view_request", mediationType, map)
            PostBidAds.sendPostBidTracking("view_caching_cpm", mediationAdType, map)
        }
    }
}
