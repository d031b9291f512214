/*
 * Coordinates a group of ad-related feature modules: it creates them, initializes them in stages
 * once a database-backed historic client is ready, forwards app lifecycle and ad events to them,
 * and saves one feature's session data as JSON in primitive settings. Call order matters:
 * initHistoricClient sets the dataBaseHelper field, which loadData and onAppPause dereference with
 * !!, so it must run before initialize and before any pause. Every event handler does nothing
 * until initialize has run.
 */
package `in`.mellavo.admon.features

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.DecisionMakerInterFace
import `in`.mellavo.admon.UnifiedTracking
import `in`.mellavo.admon.features.doubleBanners.DoubleBanners
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.features.inAppDataSharing.Iads
import `in`.mellavo.admon.features.itAdsPersonalisation.ItAdsPersonalisationController
import `in`.mellavo.admon.features.rvCachingV2.MultipleRvCaching
import `in`.mellavo.admon.features.screenTransitionAds.ScreenTransitionAds
import `in`.mellavo.admon.features.w2eLetterRevealV2.W2eLetterRevealV2
import `in`.mellavo.admon.features.w2eVariableReward.W2eVariableReward
import `in`.mellavo.admon.util.CoroutineManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class FeatureController {

    /**
     * Most feature setup checks this client's isInitialized and is skipped when it is false.
     */
    var historicClient = HistoricClient()
    private var isInitialized = false

    fun getIsInitialized(): Boolean {
        return isInitialized
    }

    var iads = Iads()
    var w2eLetterRevealV2 = W2eLetterRevealV2()
    var itAdsPersonalisationController = ItAdsPersonalisationController()
    var w2eVariableReward = W2eVariableReward()
    var doubleBanners = DoubleBanners()
    val unifiedTracking = UnifiedTracking()

    fun getMultipleRvCaching(): MultipleRvCaching {
        return MultipleRvCaching
    }

    private var dataBaseHelper: DataBaseHelper? = null
    private val saveDataLock = Mutex()
    /**
     * Both stage flags end up true even when the historic client was not ready, so a later call
     * never retries those features.
     */
    private var isBridgeDependentFeaturesInitialized = false
    private var isVariantDependentFeaturesInitialized = false
    var screenTransitionAds = ScreenTransitionAds()

    fun initialize(decisionMaker: DecisionMakerInterFace) {
        // isInitialized turns true before the launched coroutine finishes, so events can reach
        // iads or unified tracking before they are set up.
        if(isInitialized) return
        // This local shadows the field; loadData reads the field that initHistoricClient assigned.
        val dataBaseHelper = DataBaseHelper.getInstance()
        // Without an initialized historic client, saved data, unified tracking and iads are all
        // skipped, while screen transition ads and rewarded-video caching still start.
        if(historicClient.isInitialized){
            CoroutineManager.launchDefault {
                loadData()
                if(AdmonMediation.instance.currentPlatform == "Android") unifiedTracking.initialize(decisionMaker, historicClient)
                iads.initialize(historicClient, dataBaseHelper.primitiveSettings)
            }
        }
        screenTransitionAds.initialize(dataBaseHelper.primitiveSettings)
        MultipleRvCaching.initialize(decisionMaker)
        isInitialized = true
    }

    fun onAppPause(){
        if(!isInitialized) return
        historicClient.onAppPause()
        iads.onAppPause()
        doubleBanners.onAppPause()
        screenTransitionAds.saveData()
        // Serialization and the write run off the calling thread. Each map entry becomes a JSON
        // string primitive, giving an object such as {"itAdsPer": "..."}, and the mutex makes
        // overlapping pauses write one at a time.
        CoroutineManager.launchDefault {
            val primitiveSettings = dataBaseHelper!!.primitiveSettings
            val featuresDataMap = mapOf(
                "itAdsPer" to itAdsPersonalisationController.getSessionData()
            )
            val serializedData = buildJsonObject{
                featuresDataMap.forEach { entry ->
                    put(entry.key, JsonPrimitive(entry.value))
                }
            }.toString()
            saveDataLock.withLock {
                primitiveSettings.putString("ADMON_FEATURES_DATA_STORE", serializedData)
            }
        }
    }

    fun onAppResume(){
        if(!isInitialized) return
        doubleBanners.onAppResume()
    }

    /**
     * The field is assigned even when the helper is not initialized; in that case the historic
     * client stays uninitialized.
     */
    suspend fun initHistoricClient(){
        dataBaseHelper = DataBaseHelper.getInstance()
        if(dataBaseHelper!!.isInitialized) {
            val dbInstance = dataBaseHelper!!.database
            val primitiveSettingsInstance = dataBaseHelper!!.primitiveSettings
            historicClient.initialize(dbInstance, primitiveSettingsInstance)
        }
    }

    fun initBridgeDependentFeatures(){
        if (isBridgeDependentFeaturesInitialized) return
        // The flag is set before the coroutine runs, so a call made while the historic client is
        // still uninitialized uses up the only attempt.
        isBridgeDependentFeaturesInitialized = true
        CoroutineManager.launchDefault {
            if (!historicClient.isInitialized) {
                return@launchDefault
            }
            w2eLetterRevealV2.initialize(historicClient)
            w2eVariableReward.initialize(historicClient)
            itAdsPersonalisationController.initialize()
        }
    }

    fun initVariantDependentFeatures(){
        if(isVariantDependentFeaturesInitialized) return
        if (historicClient.isInitialized) {
            doubleBanners.initialize()
        }
        isVariantDependentFeaturesInitialized = true
    }

    /**
     * Reads back the object written by onAppPause. A missing store, key or null content leaves the
     * personalisation controller untouched. A stored string that is not a JSON object makes the
     * parse or the jsonObject cast throw inside the coroutine.
     */
    private fun loadData(){
        val primitiveSettings = dataBaseHelper!!.primitiveSettings
        val jsonDataString = primitiveSettings.getStringOrNull("ADMON_FEATURES_DATA_STORE")
        if (jsonDataString != null) {
            val jsonObject = Json.parseToJsonElement(jsonDataString).jsonObject
            if(jsonObject["itAdsPer"]?.jsonPrimitive?.contentOrNull != null) {
                itAdsPersonalisationController.loadData(jsonObject["itAdsPer"]?.jsonPrimitive?.contentOrNull)
            }
        }
    }

    fun onAdLoadFailed(adUnitName: String) {
        if(!isInitialized) return
        // The match is case-sensitive against "banner", so "home_banner" is forwarded and
        // "HOME_BANNER" is not.
        if(adUnitName.contains("BANNER".lowercase())) {
            doubleBanners.onAdLoadFailed(adUnitName)
        }
    }

    @Throws(InterruptedException::class)
    fun onAdLoaded(adUnitName: String){
        if(!isInitialized) return
        if(adUnitName.contains("BANNER".lowercase())) {
            doubleBanners.onAdLoaded(adUnitName)
        }
    }

    fun onAdDisplayFailed(adType: Int){
        if(!isInitialized) return
        // Only type 1 is handled here; any other type is ignored.
        when(adType){
            // interstitial
            1->{
                itAdsPersonalisationController.setItViewCallFromMainPuzzle(false)
            }
        }
    }

    fun onAdDisplayed(adType: Int, screen: String){
        if(!isInitialized) return
        // Types 3, 1 and 7 each go to one feature; any other number does nothing.
        when(adType){
            // rewarded video
            3->{
                w2eVariableReward.sendUpdatedRewardToGameOnVideoStarted(screen)
            }
            // interstitial
            1->{
                itAdsPersonalisationController.resetParameters()
            }
            // screen transition ad
            7 -> {
                screenTransitionAds.onAdDisplayed()
            }
        }
    }
}
