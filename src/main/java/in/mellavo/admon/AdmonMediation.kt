/*
 * Provides the library's single entry point, a lazily created singleton. On initialize it stores
 * the host config and decision maker, then initializes the platform, then the feature controller,
 * then post-bid ads. Initialization runs once, and later calls only log and return. Pause, resume
 * and variant calls are ignored until initialization completes. admonConfig is lateinit, so
 * reading it before initialize throws.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.features.FeatureController
import `in`.mellavo.admon.util.Logger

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

    fun initialize(
        config: AdmonConfig,
        decisionMaker: DecisionMakerInterFace
    ) {
        // This guard makes repeated calls no-ops, so a different config or decision maker passed
        // later is ignored.
        if (isInitialized) {
            // Return early as Mediation is already initialized
            Logger.d("mediation log: adsSdk: already Initialized, returning.")
            return
        }
        Logger.d("mediation log: adsSdk: Starting Initialization.")
        // isInitialized is set only after every step returns, so if one step throws, the flag
        // stays false and a later call runs all steps again.
        this.decisionMakerInterFace = decisionMaker
        this.admonConfig = config

        // Initialize the platform
        platform.initialize()

        // 1. Initialize the FeatureController
        // This is the first step of the initialization.
        featureController.initialize(decisionMaker)

        // 2. Now that feature controller has been initialized, we can use it to initialize the
        // PostBidAds
        postBidAds.initialize(decisionMaker, featureController.historicClient)

        // Now we can mark the initialization as complete
        isInitialized = true
        Logger.d("mediation log: adsSdk: Initialization complete.")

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
}
