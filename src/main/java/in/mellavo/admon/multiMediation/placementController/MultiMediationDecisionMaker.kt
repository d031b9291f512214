/*
 * Routes ad loading, showing and network callbacks between the per-type models and controllers and
 * the network SDK wrappers. Controllers request loads through sendRequestForAdUnit and shows
 * through checkAndShowAd. Each network then reports back through onAdLoaded, onAdLoadFailed,
 * onAdDisplayed, onAdHidden and onRevenuePaid. Each callback finds the AdUnit by name, updates its
 * loaded, cpm and currentlyUsedAs fields, runs tracking, and forwards the event to the controller
 * picked by ad type or by the placement the unit is shown as. The full-screen playing flag is set
 * on display and cleared on hide or display failure. Initialization runs only from the consent
 * calls, at most once.
 */
package `in`.mellavo.admon.multiMediation.placementController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.DecisionMakerInterFace
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.audio.audioAdsCaching.AudioAdsCaching
import `in`.mellavo.admon.audio.evtaVioAds.EvtaVioAds
import `in`.mellavo.admon.audio.oblatec.OblatecAds
import `in`.mellavo.admon.features.DataBaseHelper
import `in`.mellavo.admon.model.adTypeModel.AppOpenAdModel
import `in`.mellavo.admon.model.adTypeModel.AudioAdRewardedModel
import `in`.mellavo.admon.model.adTypeModel.AudioAdSkippableModel
import `in`.mellavo.admon.model.adTypeModel.InterstitialAdModel
import `in`.mellavo.admon.model.adTypeModel.RewardedAdModel
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.multiMediation.AbInfra.AbInfra
import `in`.mellavo.admon.multiMediation.adTypeModels.BannerModel
import `in`.mellavo.admon.multiMediation.adTypeModels.InterstitialModel
import `in`.mellavo.admon.multiMediation.adTypeModels.RewardedModel
import `in`.mellavo.admon.multiMediation.placementController.appOpenController.AppOpenController
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerController
import `in`.mellavo.admon.multiMediation.placementController.interstitialController.InterstitialController
import `in`.mellavo.admon.multiMediation.placementController.midPuzzleController.MidPuzzleController
import `in`.mellavo.admon.multiMediation.placementController.rewardedController.RewardedController
import `in`.mellavo.admon.src.model.DecisionMaker
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

// Mediation sources: 1 = MAX, 2 = Oblatec, 3 = positive bidding, 5 = AdMob, 7 = EvtaVio.
// Ad types: 1 = interstitial, 2 = banner, 3 = rewarded.
// Game placements: 1 = interstitial, 2 = banner, 3 = rewarded, 4 = app open, 5 = mid puzzle.
class MultiMediationDecisionMaker private constructor() : DecisionMakerInterFace {
    /**
     * On the JVM the getter is named getBannerModel so it does not clash with the getBannerAdModel
     * override, which returns this same object.
     */
    @get:JvmName("getBannerModel")
    val bannerAdModel = BannerModel(this)
    /**
     * The interstitial and rewarded models hold the name-to-unit maps that the name and id lookups
     * search after the banner model. Each is built with this decision maker.
     */
    val interstitialModel = InterstitialModel(this)
    val rewardedModel = RewardedModel(this)

    /**
     * Built only on the first getInterstitialAdModel call.
     */
    private val interstitialAdModelRegistry by lazy { InterstitialAdModel(this) }

    val appOpenAdModel = AppOpenAdModel()
    /**
     * The audio models are searched last by getAdUnitForAdUnitName and are reached from outside
     * through their getters.
     */
    private val audioAdRewardedModel = AudioAdRewardedModel()
    private val audioAdSkippableModel = AudioAdSkippableModel()
    val appOpenController = AppOpenController()

    /**
     * The controllers get this instance. Load, display and hide events are forwarded to them by ad
     * type or by the unit's current placement.
     */
    val rewardedController = RewardedController(this)
    val interstitialController = InterstitialController(this)
    val bannerController = BannerController(this)
    val midPuzzleController = MidPuzzleController()

    /**
     * The network wrappers are private, so other code reaches MAX and AdMob only through this
     * class's show, request, hide, init, consent and debugger methods.
     */
    private val maxAds = MaxAds(this)
    private val adMobAds = AdmobAds(this)

    /**
     * Written by the display and display-fail callbacks and inside the coroutine that onAdHidden
     * launches. Volatile makes a write on one thread visible to a read on another.
     */
    @Volatile
    private var isAnyFullScreenAdPlaying = false
    /**
     * Set by onPause, cleared by onResume, and read only through getIsAppPaused.
     */
    private var isAppPaused = false
    /**
     * Guarded by synchronized(this) in initialize. Nothing in this class clears it, so initialize
     * runs its body at most once per instance.
     */
    private var isInitialized = false

    companion object {
        /**
         * Read and written only inside the synchronized instance getter.
         */
        private var decisionMaker: MultiMediationDecisionMaker? = null

        /**
         * Created on the first call and reused after that; the main thread and the controllers'
         * coroutines both ask for it, so only one of them creates it.
         */
        val instance: MultiMediationDecisionMaker @Synchronized get() {
            if (decisionMaker == null) {
                decisionMaker = MultiMediationDecisionMaker()
            }
            // The non-null assertion cannot fail, because the branch above assigned the field
            // while holding the same lock.
            return decisionMaker!!
        }
    }

    /**
     * Called at the end of onAdHidden with reason "view". AdMob preload units return at once.
     * Interstitial and rewarded units go to their model's calculateFloorAndLoad. Banners and any
     * other ad type are not reloaded here.
     */
    private suspend fun checkAndReloadAdUnit(adUnit: AdUnit, loadReason: String) {
        if(adMobAds.isPreloadAdUnit(adUnit.name)){
            return
        }

        when (adUnit.mediationAdType) {
            1 -> {
                interstitialModel.calculateFloorAndLoad(adUnit.name, loadReason)
            }

            3 -> {
                rewardedModel.calculateFloorAndLoad(adUnit.name, loadReason)
            }
        }
    }

    fun addBannerToFlutterView() {
    }

    override fun checkAndInitAppOpenAds() {
    }

    /**
     * Marks the unit with the requested placement before the show call, so callbacks that arrive
     * during the show can read currentlyUsedAs. It then dispatches on mediationSource. Oblatec and
     * EvtaVio show without being given the unit, and positive bidding is asked by name. The result
     * is true only when the source returned true; an unknown source gives null and counts as a
     * failure.
     */
    fun checkAndShowAd(adUnitName: String, gamePlacement: Int): Boolean {
        println("mediation log: adsSdk: multiMediation: DM: showAdUnitForAdUnitName: $adUnitName")
        // An unknown or invalid name returns false before any unit state changes.
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return false
        val source = adUnit.mediationSource
        // Clears whatever placement an earlier use left on the unit before the new one is written.
        adUnit.resetCurrentlyUsedAs()
        adUnit.currentlyUsedAs = gamePlacement

        println("mediation log: adsSdk: multiMediation: DM: sending show call: ${adUnit.name}")
        val status: Boolean? = when (source) {
            1 -> {
                maxAds.showAd(adUnit)
            }

            2 -> {
                OblatecAds.showAd()
            }

            3 -> {
                AdmonMediation.instance.posBidAds.showAnyAdUnitAvailable(adUnitName)
            }

            7 -> {
                EvtaVioAds.showAd()
            }

            5 -> {
                adMobAds.showAd(adUnit)
            }

            else -> {
                null
            }
        }

        // On success the unit is marked not loaded with zero cpm, so the next sendRequestForAdUnit
        // makes a fresh request instead of returning early on the loaded flag.
        if(status == true){
            AdmonMediation.instance.featureController.unifiedTracking.viewRequest(adUnit)
            adUnit.cpm = 0.0
            adUnit.loaded = false
            adUnit.currentlyUsedAs = gamePlacement

            return true
        }

        //Reset in case ad failed to show which was not handled by mediation
        adUnit.resetCurrentlyUsedAs()

        return false
    }

    /**
     * Closes the audio ad in view on the network that shows it.
     */
    fun forceCloseAudioAd() {
        // Units that cannot be found are skipped. Only units whose currentlyUsedAs is 6 are
        // closed, and only sources 2 and 7 have a close call, made once per matching unit.
        for (adUnitName in AudioAdsCaching.eligibleAdUnits) {
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: continue
            if (adUnit.currentlyUsedAs != 6) continue
            when (adUnit.mediationSource) {
                2 -> OblatecAds.forceCloseAd()
                7 -> EvtaVioAds.forceCloseAd()
            }
        }
    }

    /**
     * Uses the same search order as the name lookup but leaves out the audio models. The first
     * model that knows the id wins, and an invalid id gives null.
     */
    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        if(!MediationUtil.isStringValid(adUnitId)){
            return null
        }

        var adUnit: AdUnit? = bannerAdModel.getAdUnitForAdUnitId(adUnitId)

        if(adUnit == null){
            adUnit = interstitialModel.getAdUnitForAdUnitId(adUnitId)
        }

        if(adUnit == null){
            adUnit = rewardedModel.getAdUnitForAdUnitId(adUnitId)
        }

        if(adUnit == null){
            adUnit = appOpenAdModel.getAdUnitForAdUnitId(adUnitId)
        }

        return adUnit
    }

    /**
     * Looks in banner, interstitial, rewarded, app open, then audio models. If a name exists in more than
     * one model, the first match wins. Invalid names return null.
     */
    override fun getAdUnitForAdUnitName(adUnitName: String): AdUnit? {
        if(!MediationUtil.isStringValid(adUnitName)){
            return null
        }

        var adUnit: AdUnit? = bannerAdModel.getAdUnitForName(adUnitName)

        if(adUnit == null){
            adUnit = interstitialModel.getAdUnitForName(adUnitName)
        }

        if(adUnit == null){
            adUnit = rewardedModel.getAdUnitForName(adUnitName)
        }

        if(adUnit == null){
            adUnit = appOpenAdModel.getAdUnitForName(adUnitName)
        }

        if(adUnit == null){
            adUnit = audioAdRewardedModel.getAdUnitForName(adUnitName) ?: audioAdSkippableModel.getAdUnitForName(adUnitName)
        }

        return adUnit
    }

    /**
     * Joins unit names with ':' in the map's key order; for example, interstitial units "it_a" and
     * "it_b" give "it_a:it_b". An unknown ad type leaves the list empty, which gives "". An
     * exception is logged and also gives "".
     */
    override fun getAdUnitsForAdType(adType: Int): String {
        try {
            var adUnitsList: List<String> = ArrayList()

            when (adType) {
                1 -> {
                    adUnitsList = interstitialModel.getNameToAdUnitMap().keys.toMutableList()
                }

                2 -> {
                    adUnitsList = bannerAdModel.getNameToAdUnitMap().keys.toMutableList()
                }

                3 -> {
                    adUnitsList = rewardedModel.getNameToAdUnitMap().keys.toMutableList()
                }
            }

            return adUnitsList.joinToString(":")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }

        return ""
    }

    fun getAudioAdRewardedModel(): AudioAdRewardedModel = audioAdRewardedModel

    fun getAudioAdSkippableModel(): AudioAdSkippableModel = audioAdSkippableModel

    override fun getBannerAdModel(): BannerModel = bannerAdModel

    // Multi-mediation keeps its interstitial units in interstitialModel; this registry of the
    // interface stays empty.
    override fun getInterstitialAdModel(): InterstitialAdModel = interstitialAdModelRegistry

    override fun getBannerHiddenCount(): Int {
        return bannerAdModel.bannerHiddenCount
    }

    /**
     * Fixed at 1.0, so any cpm comparison that scales by it sees cpm unchanged.
     */
    override fun getCpmComparisonMultiplier(adUnit: AdUnit): Double {
        return 1.0
    }

    /**
     * Only interstitial, banner and rewarded placements have controllers here. App open, mid
     * puzzle and unknown placements give "".
     */
    override fun getEligibleAdUnitNamesForPlacement(gamePlacement: Int): String {
        var eligibleUnits: List<String> = ArrayList()

        when (gamePlacement) {
            2 -> {
                eligibleUnits = bannerController.getEligibleAdUnitNames()
            }

            1 -> {
                eligibleUnits = interstitialController.getEligibleAdUnitNames()
            }

            3 -> {
                eligibleUnits = rewardedController.getEligibleAdUnitNames()
            }
        }

        return eligibleUnits.joinToString(":")
    }

    /**
     * AdMob, MAX and positive bidding report their own state. Oblatec, EvtaVio and unknown sources
     * always report false.
     */
    override fun getInitStatusOfSource(mediationSource: Int): Boolean {
        return when (mediationSource) {
            5 -> {
                adMobAds.sdkInitStatus
            }

            1 -> {
                maxAds.getSdkInitStatus()
            }

            3 -> {
                AdmonMediation.instance.posBidAds.isInitialized
            }

            else -> {
                false
            }
        }
    }

    // The network's load and load-fail reports keep the unit's loaded flag.
    fun getIsAdUnitLoadedOnNetwork(adUnitName: String): Boolean {
        // An unknown name gives null, which fails the == true check and returns false.
        return getAdUnitForAdUnitName(adUnitName)?.loaded == true
    }

    fun getIsAppPaused(): Boolean {
        return isAppPaused
    }

    override fun getLastBannerLoadTime(): Long {
        return bannerAdModel.getLastBannerLoadTime()
    }

    /**
     * The controllers keep cpm, which is revenue per thousand. Dividing by 1000 turns it back into
     * per-impression revenue, the reverse of onAdLoaded's revenue * 1000. For example, a cpm of
     * 4.5 returns 0.0045. Banners and other placements return 0.0.
     */
    override fun getMaxLoadedRevenueForGamePlacement(gamePlacement: Int): Double {
        var revenue = 0.0

        when (gamePlacement) {
            1 -> {
                revenue = interstitialController.maxItPlacementCpm
            }

            3 -> {
                revenue = rewardedController.getMaxRvPlacementCpm()
            }
        }

        return revenue/1000
    }

    override fun getRewardedAdModel(): RewardedAdModel {
        TODO(
            "Added new object as safety check in case of RV caching v2 " +
            "is enabled with multi mediation accidentally, to be updated" +
            " when RV caching v2 is enabled with multi-mediation"
        )
    }

    /**
     * Keeps the controller's sorted order and builds "name:cpm" strings, with cpm written without
     * exponent notation; for example "it_a:2.5". Names that no longer resolve are skipped.
     * Placements with no sorted list give an empty array.
     */
    override fun getSortedCpmArray(gamePlacement: Int, allKey: Boolean): Array<String> {
        val sortedAdUnitListByCpm = when (gamePlacement) {
            1 -> {
                interstitialController.sortedAdUnitNames
            }

            3 -> {
                rewardedController.getSortedAdUnitNames()
            }

            2 -> {
                bannerController.getSortedAdUnitNames()
            }

            else -> {
                null
            }
        } ?: return arrayOf()

        val sortedCpmInfoList = ArrayList<String>()
        for (adUnitName in sortedAdUnitListByCpm) {
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: continue

            sortedCpmInfoList.add("${adUnit.name}:${MediationUtil.toNonScientificString(adUnit.cpm)}")
        }

        return sortedCpmInfoList.toTypedArray()
    }

    override fun getTimeFromLastBannerHide(): Long {
        return bannerAdModel.getTimeFromLastBannerHide()
    }

    override fun getTimeFromLastBannerViewRequest(): Long {
        return bannerAdModel.getTimeFromLastGameViewRequest()
    }

    /**
     * Reads the value stored by setUserPhaseForLimitedAdTypes. A stored value is parsed as an Int;
     * a missing or blank value gives -1.
     */
    override fun getUserPhaseLimitedAdTypes(): Int {
        val ad_types = DataBaseHelper.getFromSettings("limited_ad_type_user_phase")
        if (!ad_types.isNullOrBlank()) {
            return ad_types.toInt()
        }

        return -1
    }

    /**
     * Runs in a launched coroutine: it sets MAX and AdMob consent to granted, then calls
     * initialize. revokeConsent does the same with denied consent. Because initialize is gated by
     * isInitialized, only the first consent call of either kind initializes; later calls only
     * update the networks' consent.
     */
    fun grantConsent(isGranted: Boolean) {
        CoroutineManager.launchDefault {
            println("mediation log: adsSdk: multiMediation: consent: got grant consent call")
            maxAds.setUserConsentStatus(true)
            adMobAds.setUserConsentStatus(true)

            initialize()
        }
    }

    fun handleOnLowMemoryWarning() {

    }

    /**
     * The source comes from the name through MediationUtil, not from a looked-up unit. Only AdMob
     * and MAX can hide, and any other source returns false.
     */
    fun hideBanner(adUnitName: String): Boolean {
        val hide = when (MediationUtil.getMediationSourceForAdUnitName(adUnitName)) {
            5 -> {
                adMobAds.hideBanner(adUnitName)
            }

            1 -> {
                maxAds.hideBanner(adUnitName)
            }

            else -> {
                false
            }
        }

        println("mediation log: adsSdk: multiMediation: bannerHideCall: status: $hide")

        return hide
    }

    /**
     * Returns the wrapper's initialize result for AdMob or MAX, and false for any other source.
     */
    fun initMediation(mediationSource: Int): Boolean {
        return when (mediationSource) {
            5 -> {
                adMobAds.initialize()
            }
            1 -> {
                maxAds.initialize()
            }
            else -> {
                false
            }
        }
    }

    fun initMediationDefault() {
    }

    /**
     * Only logs. Initialization waits for grantConsent or revokeConsent.
     */
    fun initProvider() {
        println(
            "mediation log: adsSdk: multiMediation: consent: got initProvider, not initilaizing " +
            "here, will init from grant/revoke consent "
        )
    }

    /**
     * After the gate, AB ad-unit data is loaded first, then the banner, interstitial and rewarded
     * controllers initialize in that order. Placement-type tracking is sent last. The function is
     * suspend, so the consent coroutine waits for all of it.
     */
    suspend fun initialize() {
        // Consent can arrive from the host and from the feature init at once, so only one caller passes.
        synchronized(this) {
            if (isInitialized) return
            // The flag is set before the work starts, so a second caller returns at once even
            // while the first is still initializing. If the work throws, the flag stays true.
            isInitialized = true
        }

        println("mediation log: adsSdk: multiMediation: got initialize call on DM, initializing banners")
        AbInfra.instance.loadAdUnitData()

        bannerController.initialize()
        interstitialController.initialize()
        rewardedController.initialize()

        // The configured audio ads status is sent to tracking as the assigned AB bucket.
        var assignedAbBucket = AdmonMediation.instance.admonConfig.audioAdsStatus
        AdmonMediation.instance.featureController.unifiedTracking.multiMedPlacementTypeInfo(false, false, assignedAbBucket)
    }

    /**
     * True only for an AdMob-source unit that the AdMob wrapper lists as a preload unit.
     */
    fun isAdmobPreloadingAdUnit(adUnit: AdUnit): Boolean {
        if (adUnit.mediationSource != 5) {
            return false
        }
        return adMobAds.isPreloadAdUnit(adUnit.name)
    }

    /**
     * Banners report true without any check. Interstitial and rewarded ask their controller, and
     * other ad types return false.
     */
    fun isAnyAdAvailable(adType: Int, isPlacementUsed: Boolean): Boolean {
        println("mediation log: adsSdk: multiMediation: isAnyAdAvailable: $adType")
        when (adType) {
            1 -> {
                return interstitialController.isAnyAdAvailable(isPlacementUsed)
            }

            3 -> {
                return rewardedController.isAnyAdAvailable(isPlacementUsed)
            }

            2 -> {
                return true
            }
        }

        return false
    }

    override fun isAnyFullScreenAdPlaying(): Boolean {
        return isAnyFullScreenAdPlaying
    }

    override fun isCachingMultipleItEnabledForUser(): Boolean {
        return interstitialController.isInterstitialCachingEnabled
    }

    /**
     * Records the click time. A banner click marks the app as paused by "BANNER" and sets the flag
     * that stops app open on resume for the banner placement. Clicks on other types update the
     * force-close click state instead. The historic client gets both the unit's current placement
     * and the reported one.
     */
    override fun onAdClicked(gamePlacement: Int, adUnitName: String) {
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        adUnit.setLastClickTime()

        if(adUnit.mediationAdType == 2){
            AdmonMediation.instance.admonConfig.setAdAppPauseStatus(true, "BANNER")
            AdmonMediation.instance.admonConfig.setFlagNotShowAppOpenAdOnResume(MediationUtil.getNameForGamePlacement(
                2))
        } else {
            AdmonMediation.instance.admonConfig.updateForceCloseAdClick()
        }

        AdmonMediation.instance.featureController.historicClient.onAdClick(
            adUnit.psAdType, adUnit.currentlyUsedAs, gamePlacement, adUnit.name
        )

        AdmonMediation.instance.featureController.unifiedTracking.clickTracking(adUnit)
    }

    /**
     * A null or unknown name is ignored. For full-screen types the playing flag and the app pause
     * status are cleared, matching what a successful hide would do. Banners leave both untouched.
     * The feature controller is told the unit's current placement.
     */
    override fun onAdDisplayFailed(gamePlacement: Int, adUnitName: String?, errorMsg: String) {
        if (adUnitName == null) {
            return
        }

        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return

        AdmonMediation.instance.featureController.unifiedTracking.viewFailTracking(adUnit, errorMsg)

        if(adUnit.mediationAdType != 2){
            isAnyFullScreenAdPlaying = false
            AdmonMediation.instance.admonConfig.setAdAppPauseStatus(false, "-1")
        }

        // Only the app-open placement gets a controller call here.
        when(adUnit.currentlyUsedAs){
            4 -> {
                appOpenController.onAdDisplayed()
            }
        }

        AdmonMediation.instance.featureController.onAdDisplayFailed(adUnit.currentlyUsedAs)
    }

    /**
     * For non-banner units it sets the playing flag and reads the force-close time, then runs
     * creative, volume-start and force-close tracking. It also sets the no-app-open-on-resume flag
     * for the current placement's name. Banners keep a force-close time of -1. The event is then
     * forwarded to the controller for placements 1 to 4; mid puzzle gets no controller call here.
     */
    override fun onAdDisplayed(mediationSource: Int, adUnitName: String, revenue: Double) {
        println(
            "mediation log: adsSdk: multiMediation: decisionMaker: onAdDisplayed received for " +
            "source:$mediationSource name:$adUnitName, revenue:$revenue"
        )

        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        var forceCloseTime: Long = -1

        if(adUnit.mediationAdType != 2){
            isAnyFullScreenAdPlaying = true
            forceCloseTime = AdmonMediation.instance.admonConfig.forceCloseTime
            AdmonMediation.instance.featureController.unifiedTracking.creativeTracking(adUnit, revenue)

            // Mid puzzle use is tracked under the fixed label "MID_INTERSTITIAL"; every other use
            // is tracked under the unit name.
            val gameAdType = if(adUnit.currentlyUsedAs == 5) {
                "MID_INTERSTITIAL"
            } else {
                adUnit.name
            }

            AdmonMediation.instance.featureController.unifiedTracking.trackDeviceVolumePercentage(gameAdType, "start")
            AdmonMediation.instance.admonConfig.updateForceCloseAdDisplayed(adUnit)
            AdmonMediation.instance.admonConfig.setFlagNotShowAppOpenAdOnResume(
                MediationUtil.getNameForGamePlacement(adUnit.currentlyUsedAs))
        }

        // View tracking takes the value per thousand. For example, revenue 0.002 is sent as 2.0.
        AdmonMediation.instance.featureController.unifiedTracking.viewTracking(adUnit, revenue * 1000, forceCloseTime)

        adUnit.setLastViewTime()

        adUnit.incViewCount()

        AdmonMediation.instance.admonConfig.updateForAdView(adUnit)

        when(adUnit.currentlyUsedAs){
            2 -> {
                bannerController.onAdDisplayed(adUnitName)
            }

            1 -> {
                interstitialController.onAdDisplayed(adUnitName)
            }

            3 -> {
                rewardedController.onAdDisplayed(adUnitName)
            }

            4 -> {
                appOpenController.onAdDisplayed()
            }
        }

        AdmonMediation.instance.featureController.onAdDisplayed(adUnit.currentlyUsedAs, AdmonMediation.instance.admonConfig.screen)
    }

    /**
     * The work runs in a launched coroutine because checkAndReloadAdUnit is suspend, so the
     * network callback returns at once. Controller calls read currentlyUsedAs before it is reset.
     * The reset comes before the reload, so the reloaded unit no longer carries the old placement.
     */
    override fun onAdHidden(gamePlacement: Int, adUnitName: String) {
        CoroutineManager.launchDefault {
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault

            if (adUnit.mediationAdType != 2) {
                isAnyFullScreenAdPlaying = false
                adUnit.setLastCloseTime()
                AdmonMediation.instance.admonConfig.setAdAppPauseStatus(false, "-1")

                // Read before updateForceCloseAdHidden runs below, so closeTracking gets the value
                // as it stood when the ad closed.
                val isForceClosed = AdmonMediation.instance.admonConfig.didForceCloseAd()
                AdmonMediation.instance.featureController.unifiedTracking.closeTracking(adUnit, isForceClosed)

                val gameAdType = if(adUnit.currentlyUsedAs == 5) {
                    "MID_INTERSTITIAL"
                } else {
                    adUnit.name
                }

                AdmonMediation.instance.featureController.unifiedTracking.trackDeviceVolumePercentage(gameAdType, "end")
                AdmonMediation.instance.admonConfig.updateForceCloseAdHidden()

                AdmonMediation.instance.featureController.historicClient.checkAndUpdatePendingImpression()
            }

            when (adUnit.currentlyUsedAs) {
                1 -> {
                    interstitialController.onAdHidden(adUnitName)
                }

                3 -> {
                    // An interstitial ad unit shown as rewarded grants its reward on close
                    if (adUnit.mediationAdType == 1) {
                        onUserRewarded(adUnitName)
                    }
                    // After the interstitial-as-rewarded grant above, the rewarded controller
                    // decides the reward, then handles the hide.
                    rewardedController.checkAndGrantReward(adUnit)
                    rewardedController.onAdHidden(adUnitName)
                }

                4 -> {
                    appOpenController.onAdHidden()
                }
            }

            adUnit.resetCurrentlyUsedAs()
            checkAndReloadAdUnit(adUnit, "view")
        }
    }

    /**
     * Runs on the caller's thread, unlike onAdLoaded. The unit is marked neither loaded nor
     * loading, and its retry count goes up. Positive-bidding units are kept out of the historic
     * client. AdMob preload units stop before reaching any controller.
     */
    override fun onAdLoadFailed(mediationSource: Int, adUnitName: String, errorMsg: String) {
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return

        //Load fail tracking
        AdmonMediation.instance.featureController.unifiedTracking.loadFail(adUnit, errorMsg)

        AdmonMediation.instance.admonConfig.updateAdUnitLoadStatus(false, adUnit)
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.incRetryAttempt()

        if (adUnit.mediationSource != 3) {
            AdmonMediation.instance.featureController.historicClient.onAdLoadFailed(adUnit.name)
        }

        if (adMobAds.isPreloadAdUnit(adUnit.name)) {
            println("mediation log: adsSdk: multiMediation: onAdLoadFailed: current adUnit is " +
                    "PRELOAD adUnit, not forwarding request to controllers to reload")
            return
        }

        println(
            "mediation log: adsSdk: multiMediation: onAdLoadFailed: mediationSource:$mediationSource adUnitName:$adUnitName")

        // Forwarded by the unit's ad type, not by its current placement, because a failed load has
        // no placement yet.
        when (adUnit.mediationAdType) {
            2 -> {
                bannerController.onAdLoadFailed(adUnitName)
            }

            1 -> {
                interstitialController.onAdLoadFailed(adUnitName)
            }

            3 -> {
                rewardedController.onAdLoadFailed(adUnitName)
            }
        }
    }

    /**
     * Runs in a launched coroutine and returns at once. The unit is marked loaded with its cpm,
     * tracked, given a load time, and its retry count is reset. For sources other than positive
     * bidding, the historic client is told, and so is posBidAds unless psAdType is 2, so that it
     * can check whether it needs to reload. Finally the matching controller is notified by ad
     * type.
     */
    override fun onAdLoaded(mediationSource: Int, adUnitName: String, revenue: Double) {
        CoroutineManager.launchDefault {
            println(
                "mediation log: adsSdk: multiMediation: decisionMaker: onAdLoaded. mediationSource: "+
                "$mediationSource adUnitName: $adUnitName revenue: $revenue"
            )

            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault

            // Networks report per-impression revenue; cpm stores it per thousand. For example,
            // 0.0035 becomes 3.5.
            adUnit.cpm = revenue * 1000
            adUnit.loadInProgress = false
            adUnit.loaded = true

            //Load tracking
            AdmonMediation.instance.featureController.unifiedTracking.loadTracking(adUnit)

            AdmonMediation.instance.admonConfig.updateAdUnitLoadStatus(true, adUnit)
            adUnit.setAdLoadTime()
            adUnit.resetRetryAttempt()

            if(adUnit.mediationSource != 3){
                AdmonMediation.instance.featureController.historicClient.onAdLoaded(adUnit.name)

                if(adUnit.psAdType != 2) {
                    AdmonMediation.instance.posBidAds.adLoadedOtherSourcesCallback(adUnit.psAdType)

                    AdmonMediation.instance.posBidAds.checkReloadRequired()
                }
            }

            println("mediation log: adsSdk: multiMediation: onAdLoaded4 mediationSource: $mediationSource adUnitName: $adUnitName revenue: $revenue")
            when (adUnit.mediationAdType) {
                2 -> {
                    bannerController.onAdLoaded(adUnitName)
                }

                1 -> {
                    interstitialController.onAdLoaded(adUnitName)
                }

                3 -> {
                    rewardedController.onAdLoaded(adUnitName)
                }
            }
        }
    }

    fun onBackPressed() {

    }

    fun onCreate() {

    }

    fun onDestroy() {

    }

    /**
     * Tracks the init callback, then tells the banner, interstitial and rewarded models in turn
     * which source finished initializing.
     */
    fun onMediationSdkInitialized(mediationSource: Int) {
        AdmonMediation.instance.featureController.unifiedTracking.initCallback()

        bannerAdModel.onSdkInitialized(mediationSource)
        interstitialModel.onSdkInitialized(mediationSource)
        rewardedModel.onSdkInitialized(mediationSource)
    }

    /**
     * The pause flag is set before the banner is hidden.
     */
    fun onPause() {
        isAppPaused = true
        bannerController.hideBanner(false)
    }

    fun onRestart() {

    }

    fun onResume() {
        isAppPaused = false
        // Passes setShouldShowTrue = false, unlike a game banner request through
        // showAnyAdAvailable(2), which passes true.
        bannerController.showAnyAdAvailable(setShouldShowTrue = false)
    }

    /**
     * Builds the tracking label "networkServed.screen" and appends a suffix when a unit was shown
     * as another type. For example, network "admob" on screen "home" with an interstitial shown as
     * rewarded gives "admob.home.w2e". The counter is sent every time. Client revenue, the
     * historic impression and the banner revenue hook run only for backend revenue. Firebase gets
     * the impression whenever a context is set.
     */
    override fun onRevenuePaid(
        mediationSource: Int,
        adUnitName: String,
        revenue: Double,
        isBackend: Boolean,
        revenueData: String?,
        customAdapterNetwork: String?,
        adLabel: String?,
        networkName: String
    ) {
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        val screen = AdmonMediation.instance.admonConfig.screen

        adUnit.setLastRevenueReceivedTime()

        var networkTracking = "${adUnit.networkServed}.${screen}"
        var interTracking = ""

        // The checks run in order and the first match picks the suffix. Units shown as their own
        // type get no suffix.
        if(adUnit.isInterstitialShownAsAppOpen() || adUnit.isRvBackfillShownAsAppOpen()) {
            interTracking = "app_open"
        } else if(adUnit.isInterstitialShownAsRewardedVideo()){
            interTracking = "w2e"
        } else if(adUnit.isRewardedVideoShownAsInterstitial() || adUnit.isRvBackfillShownAsInterstitial()) {
            interTracking = "inter"
        }

        if(interTracking.isNotEmpty()){
            networkTracking += ".$interTracking"
        }

        // The creative id and unit name are joined with '@', and a null revenueData is sent as "".
        AdmonMediation.instance.admonConfig.trackCounter(
            MediationUtil.getIlrdTrackK(mediationSource),
            adUnit.networkPlacement, MediationUtil.getAdTypeTrackingNameForAdUnit(adUnit),
            adUnit.adUnitId, networkTracking,
            "${adUnit.creativeId}@${adUnit.name}", revenueData ?: ""
        )

        val revenueStr = MediationUtil.toNonScientificString(revenue)
        if (isBackend) {
            AdmonMediation.instance.admonConfig.calculateAndStoreAdRevenueOnClientForMax(
                adUnit.networkPlacement,
                adUnit.name, adUnit.adUnitId,"${adUnit.networkServed}.${screen}",
                revenueStr, adLabel ?: ""
            )

            AdmonMediation.instance.featureController.historicClient.onImpressionReceived(
                adUnitName, adUnit.psAdType, adUnit.currentlyUsedAs,
                mediationSource, revenue, adUnit.showMultiplier
            )

            if (adUnit.mediationAdType == 2) {
                bannerAdModel.onBannerRevenuePaid()
            }
        }

        if (AndroidData.context != null) DecisionMaker.sendImpressionInfoToFirebase(adUnit, revenue)
    }

    fun onStart() {

    }

    fun onStop() {

    }

    /**
     * Called by the networks, and by onAdHidden for an interstitial shown as rewarded. A rewarded
     * unit shown as an interstitial grants nothing. Otherwise the rewarded controller records the
     * video as seen completely, and grant tracking and the force-close grant state are updated.
     */
    override fun onUserRewarded(adUnitName: String) {
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return

        if(adUnit.isRewardedVideoShownAsInterstitial()){
            return
        }
        rewardedController.setVideoSeenCompletely(true)

        AdmonMediation.instance.featureController.unifiedTracking.grantApprovedTracking(adUnit)
        AdmonMediation.instance.admonConfig.updateForceCloseGrantApproved()
    }

    /**
     * Only the interstitial and rewarded models set up post-bid units; banners have none.
     */
    override fun postBidInitComplete() {
        interstitialModel.initPostBidAdUnits()
        rewardedModel.initPostBidAdUnits()
    }

    fun revokeConsent(isGranted: Boolean) {
        CoroutineManager.launchDefault {
            println("mediation log: adsSdk: multiMediation: consent: got revoke  consent call")
            maxAds.setUserConsentStatus(false)
            adMobAds.setUserConsentStatus(false)

            initialize()
        }
    }

    override fun sendDataBeforeAdLoad() {
        AdmonMediation.instance.admonConfig.sendDataBeforeAdLoad()
    }

    /**
     * An unknown name returns false, and an already loaded unit returns true without a new
     * request. Only AdMob, which also gets the load reason, and MAX can be requested; other
     * sources return false and leave the unit cleared.
     */
    fun sendRequestForAdUnit(adUnitName: String, loadReason: String): Boolean {
        println("mediation log: adsSdk: multiMediation: sending load call to adUnit $adUnitName")
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return false

        if (adUnit.loaded) {
            println("mediation log: adsSdk: multiMediation: $adUnitName adUnit already loaded, returning ")
            return true
        }

        sendDataBeforeAdLoad()

        // Until onAdLoaded fires, the unit reads as not loaded with zero cpm, so it cannot win
        // a cpm comparison with stale data. Cleared before the request, whose answer may come at
        // once on another thread.
        adUnit.loaded = false
        adUnit.cpm = 0.0

        val status: Boolean = when (adUnit.mediationSource) {
            5 -> {
                adMobAds.requestAdUnit(adUnit, loadReason)
            }

            1 -> {
                maxAds.requestAdUnit(adUnit)
            }

            else -> {
                false
            }
        }

        // A request time is recorded unless the reason is "retry_request", so a retry leaves in
        // place the time written by the last non-retry request.
        if (status) {
            // Preload ad units skip the request bookkeeping and request tracking.
            if (!adMobAds.isPreloadAdUnit(adUnitName)) {
                adUnit.updateDataBeforeRequest(loadReason)

                //Request tracking
                AdmonMediation.instance.featureController.unifiedTracking.requestTracking(adUnit, loadReason)
            }

            if(loadReason != "retry_request") {
                adUnit.setAdRequestTime()
            }
        }

        return status
    }

    /**
     * Only MAX receives the mediation user id.
     */
    fun setMediationUid(uid: String?) {
        maxAds.setUserId(uid)
    }

    /**
     * Long.toInt keeps the low 32 bits, so a value outside the Int range is stored changed.
     * getUserPhaseLimitedAdTypes reads it back.
     */
    fun setUserPhaseForLimitedAdTypes(phaseMilestone_M: Long) {
        DataBaseHelper.saveToSettings(
            "limited_ad_type_user_phase", phaseMilestone_M.toInt().toString()
        )
    }

    /**
     * Blocks the calling thread until the launched coroutine finishes or 2000 ms pass. The
     * coroutine counts the game request, tracks a game view request for non-banner placements, and
     * asks the placement's controller. A successful non-banner show marks the app as paused by
     * that placement's name. App open, mid puzzle and unknown placements give false.
     */
    fun showAnyAdAvailable(gamePlacement: Int): Boolean {
        val future = CompletableDeferred<Boolean>()    // same as Future, but suspendable
        val job = CoroutineManager.launchDefault {
            try {
                AdmonMediation.instance.featureController.historicClient.incGameRequestCountForPlacement(gamePlacement)
                if(gamePlacement != 2){
                    AdmonMediation.instance.featureController.unifiedTracking.gameViewRequest(gamePlacement)
                }

                val status = when (gamePlacement) {
                    1 -> {
                        interstitialController.showAnyAdAvailable()
                    }

                    2 -> {
                        bannerController.showAnyAdAvailable(setShouldShowTrue = true)
                    }

                    3 -> {
                        rewardedController.showAnyAdAvailable()
                    }

                    else -> {
                        false
                    }
                }

                if (gamePlacement != 2 && status) {
                    AdmonMediation.instance.admonConfig.setAdAppPauseStatus(true,  MediationUtil.getNameForGamePlacement(gamePlacement))
                }
                future.complete(status)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
                future.complete(false)
            }
        }
        return try {
            runBlocking {
                withTimeout(2000) {
                    future.await()
                }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            job.cancel()
            false
        }
    }

    /**
     * Tries the names in order and shows the first unit whose source shows it, as shown_As.
     */
    override fun showAnyAdUnitAvailable(adUnitNames: Array<String?>, shown_As: Int): Boolean {
        // Null entries are skipped and an empty array gives false. any stops at the first true, so
        // later names are not tried.
        return adUnitNames.any { it != null && checkAndShowAd(it, shown_As) }
    }

    /**
     * Only AdMob and MAX have a debugger; other sources do nothing.
     */
    fun showMediationDebugger(mediationSource: Int) {
        when (mediationSource) {
            5 -> {
                adMobAds.showMediationDebugger()
            }
            1 -> {
                maxAds.showMediationDebugger()
            }
        }
    }

    fun showOrHideFlutterBanner(isShow: Boolean) {
    }

    /**
     * Each non-null argument overwrites the unit's field, and a null argument keeps the old value.
     * A null or unknown name changes nothing.
     */
    override fun updateAdInfo(
        adUnitName: String?,
        networkServed: String?,
        networkPlacement: String?,
        creativeId: String?,
        adReviewCreativeId: String?,
        waterfallName: String?
    ) {
        if (adUnitName == null) {
            return
        }
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        println(
            "mediation log: adsSdk: " +
            " updating ad data for adUnit: ${adUnit.name}" +
                " network: $networkServed" +
                " networkPlacement: $networkPlacement" +
                " creativeId: $creativeId"
        )

        if (networkServed != null) {
            adUnit.networkServed = networkServed
        }

        if (networkPlacement != null) {
            adUnit.networkPlacement = networkPlacement
        }

        if (creativeId != null) {
            adUnit.creativeId = creativeId
        }

        if(adReviewCreativeId != null){
            adUnit.adReviewCreativeId = adReviewCreativeId
        }

        if(waterfallName != null){
            adUnit.waterFallName = waterfallName
        }
    }

    /**
     * The unit is cast to the subclass for its placement before the model call. A
     * ClassCastException on a mismatched class is caught and logged, and the model is not called.
     * A null unit and placements other than 1, 2 and 3 are ignored.
     */
    override fun updateNameToAdUnitMap(
        gamePlacement: Int,
        adUnitName: String,
        adUnit: AdUnit?
    ) {
        if (adUnit == null) {
            return
        }
        when (gamePlacement) {
            1 -> {
                try {
                    interstitialModel.updateNameToAdUnitMap(adUnitName, adUnit as AdUnitIt)
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }

            3 -> {
                try {
                    rewardedModel.updateNameToAdUnitMap(adUnitName, adUnit as AdUnitRv)
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }

            2 -> {
                try {
                    bannerAdModel.updateNameToAdUnitMap(adUnitName, adUnit as AdUnitBanner)
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }
        }
    }
}
