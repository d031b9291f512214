/*
 * Provides the library's single entry point, a lazily created singleton. initialize stores the
 * host config and initializes the platform and the historic client; initFeatures then takes the
 * decision maker and starts the feature controller and post-bid ads. Each runs once, and later calls
 * only return. Pause, resume and variant calls are ignored until initialization completes. admonConfig is lateinit, so
 * reading it before initialize throws.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.features.FeatureController
import `in`.mellavo.admon.multiMediation.placementController.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.runBlocking

class AdmonMediation private constructor() {

    // The following flags are used to check the status of the SDK.
    private var isInitialized = false // The status of the SDK whether the SDK is initialized or not.

    // The Game Instance, This will be used throughout admon as required.
    lateinit var admonConfig: AdmonConfig

    // Platform Specific Instance. This is set based on the platform when created
    private val platform = getPlatform()

    // The Feature Controller instance, it will work on the features that requires the mediation
    // trigger.
    var featureController: FeatureController = FeatureController()

    // PostBidAds instance, this will be used to initialize the post bid ads.
    private var postBidAds = PostBidAds()

    // Singleton instance
    // This is the entry point of the Admon library.
    // Access all the functions via this singleton class.
    companion object {

        // Lazy One time evaluation.
        private val instanceDelegate = lazy { AdmonMediation() }

        // Public Singleton Instance
        val instance: AdmonMediation by instanceDelegate
    }

    // Property to store the instance of DecisionMaker interface
    var decisionMakerInterFace: DecisionMakerInterFace? = null

    // The host learns the outcome of initialize through this callback as well as its return value.
    interface InitializationCallback {
        fun onSuccess()
        fun onError(e: Exception)
    }

    fun initialize(config: AdmonConfig, callback: InitializationCallback): Boolean {
        // This guard makes repeated calls no-ops, so a different config passed later is ignored.
        if (isInitialized) {
            // Return early as Mediation is already initialized
            Logger.d("mediation log: adsSdk: already Initialized, returning.")
            return true
        }
        Logger.d("mediation log: adsSdk: Starting Initialization.")
        try {
            this.admonConfig = config

            // Initialize the platform
            platform.initialize()

            // The historic client opens the database that the features and the multi-mediation
            // eligibility read, before the host picks its decision maker.
            runBlocking { featureController.initHistoricClient() }

            // isInitialized is set only after every step returns, so if one step throws, the flag
            // stays false and a later call runs all steps again.
            isInitialized = true
            Logger.d("mediation log: adsSdk: Initialization complete.")
            callback.onSuccess()
        } catch (e: Exception) {
            callback.onError(e)
        }
        return isInitialized
    }

    // The second step, once the host's decision maker is ready: the features, then post-bid
    // ads. A multi-mediation decision maker starts on the user's consent.
    fun initFeatures(decisionMaker: DecisionMakerInterFace, hasConsent: Boolean) {
        if (!isInitialized || featureController.getIsInitialized()) {
            return
        }
        this.decisionMakerInterFace = decisionMaker

        // 1. Initialize the FeatureController
        featureController.initialize(decisionMaker)

        // 2. Now that feature controller has been initialized, we can use it to initialize the
        // PostBidAds
        CoroutineManager.launchDefault {
            postBidAds.initialize(decisionMaker, featureController.historicClient)
        }

        (decisionMaker as? MultiMediationDecisionMaker)?.let {
            if (hasConsent) it.grantConsent(true) else it.revokeConsent(false)
        }
    }

    // This function is to handle the App pause.
    fun onAppPause() {
        // A pause that arrives before initialization is dropped, not queued.
        if (!isInitialized) {
            return // Return and do nothing
        }
        featureController.onAppPause()
        postBidAds.onAppPause()
    }

    // This function is to handle the App resume.
    fun onAppResume() {
        if (!isInitialized) {
            return // Return and do nothing
        }
        featureController.onAppResume()
        postBidAds.onAppResume()
    }

    // Initializes the features that depend on the experiment variant.
    fun initVariantDependentFeatures() {
        if (!isInitialized) {
            return
        }
        featureController.initVariantDependentFeatures()
    }

    fun initBridgeDependentFeatures() {
        // Unlike the other calls, this checks the feature controller's own initialized state
        // instead of isInitialized.
        if (!featureController.getIsInitialized()) {
            return
        }
        featureController.initBridgeDependentFeatures()
    }

    // This will return true if the user is paying user.
    val payerStatus: Boolean
        get() {
            // Reports false before initialization instead of reading historicClient.
            if (!isInitialized)
                return false
            return featureController.historicClient.userPayerStatus
        }

    /**
     * Exposes the same PostBidAds instance that initialize sets up, and it is created together
     * with the object.
     */
    val posBidAds: PostBidAds
        get() = postBidAds

    // Getter for the platform type
    val currentPlatform: String
        get() = platform.getPlatformName()

    fun getIsMultiMediationEnabled(): Boolean = admonConfig.getIsMultiMediationEnabled()
}
