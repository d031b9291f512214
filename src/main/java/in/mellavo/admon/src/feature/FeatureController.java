/*
 * Owns one instance of each ad feature and starts them in stages: consent-dependent,
 * variant-dependent, hard-coded-variant, bridge-dependent and runtime setup. It also forwards
 * pause and resume and pushes data to networks before an ad load. The consent, variant and runtime
 * stages each keep a boolean, so a repeated call does nothing once that stage has run past its
 * early checks. Which features start depends on flags read from the game-specific callback on the
 * Mediation singleton. The getters return the final instances created with this object, so every
 * caller works on the same feature objects.
 */
package in.mellavo.admon.src.feature;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.feature.RequestEnrichment.RequestEnrichment;
import in.mellavo.admon.src.feature.ViewFailRetry.ViewFailRetry;
import in.mellavo.admon.src.feature.adSurfacing.AdSurfacing;
import in.mellavo.admon.src.feature.adsLoadingNudge.AdsLoadingNudge;
import in.mellavo.admon.src.feature.adsSdk.AdsSdk;
import in.mellavo.admon.src.feature.adsSdkInitDelay.AdsSdkInitDelay;
import in.mellavo.admon.src.feature.forceCloseAds.ForceCloseAds;
import in.mellavo.admon.src.feature.historicDataNative.HistoricDataNative;
import in.mellavo.admon.src.feature.itAdOnTime.ITAdOnTime;
import in.mellavo.admon.src.feature.itImprovement.ItImprovement;
import in.mellavo.admon.src.feature.limitedAdTypesInit.LimitedAdTypesInit;
import in.mellavo.admon.src.feature.spinnerOpts.SpinnerOpts;
import in.mellavo.admon.src.model.UidIntegration;
import in.mellavo.common.Analytics;

import java.util.Objects;

import org.json.JSONObject;

// To manage features which need to be controlled like an individual composition
public class FeatureController {
    /**
     * Set only after the session-data and unit checks pass, so an early call that returns before
     * them still lets a later call run the setup.
     */
    private boolean initVariantDependentFeaturesDone = false;
    private boolean initConsentDependentFeaturesDone = false;
    /**
     * Set at the very end of updateRuntime, so the runtime step counts as done only once every
     * branch in it has run without throwing.
     */
    private boolean updateRuntimeDone=false;
    /**
     * Plain flag stored by the setter and read by the getter; nothing else in this class changes
     * it.
     */
    private boolean isOblatecSdkInitPending=false;
    private final ForceCloseAds _forceCloseAds = new ForceCloseAds();
    private final AdsLoadingNudge _adsLoadingNudge = new AdsLoadingNudge();
    private final RequestEnrichment _requestEnrichment = new RequestEnrichment();
    private final SpinnerOpts _spinnerOpts = new SpinnerOpts();
    private final AdSurfacing _adSurfacing = new AdSurfacing();
    private final AdsSdkInitDelay _adsSdkInitDelay = new AdsSdkInitDelay();
    private final ItImprovement _itImprovement = new ItImprovement();

    private final ViewFailRetry _viewFailRetry = new ViewFailRetry();
    private final LimitedAdTypesInit _limitedAdTypesInit = new LimitedAdTypesInit();
    private final HistoricDataNative _historicDataNative = new HistoricDataNative();
    private final ITAdOnTime _itAdOnTime = new ITAdOnTime();
    private final AdsSdk _adsSdk = new AdsSdk();


    public AdsLoadingNudge getAdsLoadingNudge() {
        return _adsLoadingNudge;
    }

    public AdsSdk getAdsSdk(){
        return _adsSdk;
    }

    public AdsSdkInitDelay getAdsSdkInitDelay() {return _adsSdkInitDelay; }

    public ForceCloseAds getForceCloseAds(){
        return  _forceCloseAds;
    }

    public HistoricDataNative getHistoricDataNative(){
        return _historicDataNative;
    }


    public boolean getIsOblatecSdkInitPending(){
        return isOblatecSdkInitPending;
    }

    public ITAdOnTime getItAdOnTime(){
        return _itAdOnTime;
    }
    public ItImprovement getItImprovement(){return _itImprovement; }

    public LimitedAdTypesInit getLimitedAdTypesInit() {
        return _limitedAdTypesInit;
    }



    public RequestEnrichment getRequestEnrichmentController() {
        return _requestEnrichment;
    }

    public ViewFailRetry getViewFailRetry(){
        return _viewFailRetry;
    }

    /**
     * Passes the force-close feature to the in-time feature so it can update the game's feature
     * flag, then lets the SDK feature start its own bridge-dependent parts. There is no done-guard
     * here, so each call repeats both steps.
     */
    public void initBridgeDependentFeatures() {
        _itAdOnTime.updateFeatureFlagToGame(_forceCloseAds);
        _adsSdk.initBridgeDependentFeatures();
    }

    // Initialises features that depend on the user's consent, once
    public void initConsentDependentFeatures() {
        if (initConsentDependentFeaturesDone)
            return;

        // The flag is set before any work, so even if a later step throws, the consent setup is
        // never attempted again.
        initConsentDependentFeaturesDone = true;
        
        // The identity integration starts only when consent was given. Request enrichment below is
        // gated here only by its feature flag and checks consent again inside its own initialize.
        Boolean consentStatusFlag = Mediation.getInstance().getConsentStatusFlag();
        if (consentStatusFlag) {
            UidIntegration.initializeUidIntegrationFeature();
        }

        Boolean isRequestEnrichmentFeatureEnabled = Mediation.getInstance().gameSpecificAdmonCallback.getIsRequestEnrichmentFeatureEnabled();
        if(isRequestEnrichmentFeatureEnabled) {
            _requestEnrichment.initialize();
        }
    }

    /**
     * Parses the JSON variant string and starts the delay feature with the integer under
     * "admon_ads_sdk_init", but only when the init-delay feature is enabled and that key exists.
     * For example, {"admon_ads_sdk_init": 3} initializes it with 3. Bad JSON or a non-integer
     * value is logged and reported to analytics and is not passed on to the caller.
     */
    public void initHardCodedVariantDependentFeatures(String hardCodedVariantInfo){
        Log.d("DTC", "mediation log: FeatureController: initHardCodedVariantDependentFeatures "+hardCodedVariantInfo);
        try {
            JSONObject parsedVariantInfo = new JSONObject(hardCodedVariantInfo);
            Boolean isAdsSdkInitDelayFeatureEnabled = Mediation.getInstance().gameSpecificAdmonCallback.getIsAdsSdkInitDelayEnabled();
            if (isAdsSdkInitDelayFeatureEnabled && parsedVariantInfo.has("admon_ads_sdk_init")) {
                int adsSdkDelay = parsedVariantInfo.getInt("admon_ads_sdk_init");
                _adsSdkInitDelay.initialize(adsSdkDelay);
            }
        }
        catch (Exception e){
           Log.d("DTC", "mediation log: Exception while updating hardcoded variant info in native " + e.getMessage());
           Analytics.logException(e);
        }

    }

    // Initialises features that depend on the chosen variant, once
    public void initVariantDependentFeatures(boolean called_from_jni) {
        // Unless called_from_jni is true, setup waits until session data has arrived and units are
        // computed. Returning here leaves the done-flag unset, so a later call can try again.
        if(!called_from_jni && (!Mediation.getInstance().getIsSessionDataReceived() || !Mediation.getInstance().isDartUnitsComputed()))
            return;

        if (initVariantDependentFeaturesDone)
            return;
        initVariantDependentFeaturesDone = true;

        // The calendar day and payer status feed the loading-nudge feature; the user counts as a
        // payer only when the value equals the string "1".
        int calenderDay = Mediation.getInstance().getFeatureController().getAdsSdk().getHistoricClient().getCalenderDayForUser();
        boolean isPayer = Objects.equals(Mediation.getInstance().gameSpecificAdmonCallback.getIsPayer(), "1");

        Boolean isForceCloseAdsEnabled = Mediation.getInstance().gameSpecificAdmonCallback.getIsForceCloseAdsEnabled();
        if (isForceCloseAdsEnabled) {
            _forceCloseAds.initialize();
        }

        Boolean isAdsLoadingNudgeEnabled = Mediation.getInstance().gameSpecificAdmonCallback.getIsAdsLoadingNudgeEnabled();
        if (isAdsLoadingNudgeEnabled) {
            _adsLoadingNudge.initialize(calenderDay,isPayer);
        }

        Boolean isSpinnerOptsEnabled = Mediation.getInstance().gameSpecificAdmonCallback.getIsSpinnerOptsEnabled();
        if (isSpinnerOptsEnabled) {
            _spinnerOpts.initialize();
        }
        // Ad surfacing and the SDK feature's variant setup run regardless of any flag.
        _adSurfacing.initialize();
        _adsSdk.initVariantDependentFeatures();
    }

    /**
     * Each flag decides on its own whether that feature receives the pause; a call with both false
     * does nothing.
     */
    public void onAppPause(boolean itAdOnTimeFlag, boolean isAdSdkRef) {
        if(itAdOnTimeFlag) {
            _itAdOnTime.onAppPause();
        }
        if(isAdSdkRef) {
           _adsSdk.onAppPause();
        }
    }

    /**
     * Unlike pause, the SDK feature always receives the resume. Only the in-time feature is gated,
     * and it is given the force-close feature.
     */
    public void onAppResume(boolean itAdOnTimeFlag) {
        if(itAdOnTimeFlag){
            _itAdOnTime.onAppResume(_forceCloseAds);
        }
        _adsSdk.onAppResume();
    }

    /**
     * Pushes network data, enrichment ids and the identity token to ad networks before a load. Any
     * exception stops the remaining steps and is only logged, so the caller never sees it.
     */
    public void sendDataBeforeAdLoad(){
        try {
            _adsSdk.updateNetworkData();
            if(_requestEnrichment.getIsRequestEnrichmentFeatureEnabled()){
                _requestEnrichment.sendEnrichmentIdToNetworks();
            }
            Log.d("DTC", "mediation log: uid: setting uid token before load");
            UidIntegration.getUidIntegrationObj().setUidTokenToNetworks();
        }
        catch (Exception e){
            Log.d("DTC", "mediation log: adsSdk: Exception :" + e);
        }
    }

    public void setIsOblatecSdkInitPending(boolean value){
        isOblatecSdkInitPending = value;
    }

    public void updateRuntime() {
        if(updateRuntimeDone)
            return;
        // The delay feature loads its runtime before checking the delay, so these two calls keep
        // that order.
        if(_adsSdkInitDelay.isFeatureEnabled()) {
            _adsSdkInitDelay.loadRuntime();
            _adsSdkInitDelay.checkAdsSdkInitDelay();
        }
        // Ad surfacing is initialized again here only on first launch and when its banner is
        // eligible; the variant step also initializes it without any condition.
        if(_adSurfacing.getAdSurfacingBanner().isFeatureEligible() && Mediation.getInstance().gameSpecificAdmonCallback.getFirstLaunch()){
            _adSurfacing.initialize();
        }
        updateRuntimeDone = true;
    }
}
