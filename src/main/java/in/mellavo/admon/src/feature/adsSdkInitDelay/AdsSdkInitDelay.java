/*
 * Decides whether ad mediation setup is held back on a first launch, and whether a pspn ad from
 * XpromoVideos may be shown during that delay. initialize loads the runtime and enables the
 * feature. updateAdsSdkInitDelayParameters records the start puzzle and may start XpromoVideos.
 * checkAdsSdkInitDelay runs after those calls and after rewarded requests. Once the delay no
 * longer applies, it completes the deferred config load, consent, re-initialization and pending
 * mediation init. puzzleNumber, minAdsStartPuzzle and rewardedVideoAttempted together drive
 * shouldDelayAdsInit.
 */
package in.mellavo.admon.src.feature.adsSdkInitDelay;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.admon.src.xpromo.XpromoVideos;
import in.mellavo.common.Track;

import java.util.concurrent.TimeUnit;

public class AdsSdkInitDelay {

    private final AdsSdkInitDelayRuntime adsSdkInitDelayRuntime;
    private int experimentVariant;
    private boolean isFeatureEnabled;
    private int puzzleNumber;
    private int minAdsStartPuzzle;
    private boolean rewardedVideoAttempted;
    private boolean canShowPspnAd;

    public AdsSdkInitDelay(){
        adsSdkInitDelayRuntime = new AdsSdkInitDelayRuntime();

        experimentVariant = 0;
        isFeatureEnabled = false;

        puzzleNumber = 1;
        // -1 means no start puzzle is known yet. shouldDelayAdsInit treats any negative value as
        // "keep delaying regardless of puzzle".
        minAdsStartPuzzle = -1;
        rewardedVideoAttempted = false;
        canShowPspnAd = false;
    }

    /**
     * Enables the feature only for a non-zero variant on a first launch. Nothing in this class
     * sets isFeatureEnabled back to false.
     */
    private void updateEligibility() {
        Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: updateEligibility");

        if (experimentVariant == 0) {
            return;
        }

        if (!Mediation.getInstance().gameSpecificAdmonCallback.getFirstLaunch()) {
            return;
        }

        isFeatureEnabled = true;
    }

    /**
     * The stored flag is refreshed only while the delay is active and the pspn flow is on;
     * otherwise the method returns false and leaves the flag alone. A rewarded request sets
     * rewardedVideoAttempted, which makes shouldDelayAdsInit false from then on. That lets the
     * check that follows start mediation.
     */
    public boolean canShowPspnAd(boolean isRewarded) {
        boolean canShowPspnAd =  false;

        if (shouldDelayAdsInit() && getPspnFlowSwitch()) {
            canShowPspnAd = XpromoVideos.getInstance().isAvailable(isRewarded);
            setCanShowPspnAd(canShowPspnAd);
        }

        if (isRewarded) {
            setRewardedVideoAttempted(true);
            checkAdsSdkInitDelay();
        }

        return canShowPspnAd;
    }

    public void checkAdsSdkInitDelay() {
        Mediation mediation = Mediation.getInstance();

        // Consults the AdsSdkInitDelay held by the feature controller rather than this object
        // directly.
        if (mediation.getFeatureController().getAdsSdkInitDelay().shouldDelayAdsInit()) {
            return;
        }

        // When config loading was deferred, this finishes it and applies consent from the stored
        // flag. It then schedules a fresh default init, clears the attempted flags, and tracks the
        // time elapsed since the init attempt.
        if (mediation.getDartConfigLoadedPending()) {
            mediation.mediationDartConfigLoaded();

            boolean shouldConsentBeGranted = mediation.getConsentStatusFlag();
            if (shouldConsentBeGranted) {
                Mediation.grantConsents();
            }
            else {
                Mediation.revokeConsents();
            }

            // 10 seconds converts to 10000 ms, posted on the main looper.
            long delay = TimeUnit.SECONDS.toMillis(10L);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                mediation.setMediationInitAttempted(false);
                mediation.setDartConfigLoadedAttempted(false);

                Mediation.initMediationSdkDefault();
            }, delay);

            Track.trackCounter(
                    "ad_tracking_max",
                    "ads_sdk_init",
                    "init_callback",
                    "" + mediation.getFeatureController().getAdsSdkInitDelay().getPuzzleNumber(),
                    "success",
                    "",
                    "" + (MediationUtil.getCurrentTimestamp() - mediation.getMediationInitAttemptTimestamp()),
                    "",
                    ""
            );
        }

        // Independent of the block above, so a pending init runs whether or not a config load was
        // pending.
        if (mediation.getMediationInitPending()) {
            Mediation.initMediation();
        }
    }

    /**
     * After one show, turnOffPspnFlow sets pspnFlow to 0 and clears the flag. Later canShowPspnAd
     * calls then return false until the switch is set again.
     */
    public boolean checkAndShowPspnAds() {
        boolean pspnAdsShown = false;

        if (getCanShowPspnAd()) {
            XpromoVideos.getInstance().show();
            turnOffPspnFlow();

            pspnAdsShown = true;
        }

        return pspnAdsShown;
    }

    public boolean getCanShowPspnAd() {
        return canShowPspnAd;
    }

    public boolean getPspnFlowSwitch() {
        return adsSdkInitDelayRuntime.pspnFlow == 1;
    }

    public int getPuzzleNumber() {
        return puzzleNumber;
    }

    public void initialize(int featureExperimentVariant) {
        Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: init");

        if (featureExperimentVariant == 0) {
            return;
        }

        experimentVariant = featureExperimentVariant;
        loadRuntime();
        updateEligibility();
    }

    public boolean isFeatureEnabled() {
        Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: isFeatureEnabled");

        return isFeatureEnabled;
    }

    /**
     * Both keys must be valid even though only one is used. A variant other than 1 or 2 passes "",
     * which the runtime ignores.
     */
    public void loadRuntime() {
        Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: loadRuntime: variant - " + experimentVariant);

        String var1Runtime = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_ads_sdk_init_var1");
        String var2Runtime = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_ads_sdk_init_var2");

        if (!MediationUtil.isStringValid(var1Runtime) || !MediationUtil.isStringValid(var2Runtime)) {
            return;
        }

        String adsSdkInitRuntime = "";
        if (experimentVariant == 1) {
            adsSdkInitRuntime = var1Runtime;
        }
        else if (experimentVariant == 2) {
            adsSdkInitRuntime = var2Runtime;
        }

        adsSdkInitDelayRuntime.loadRuntime(adsSdkInitRuntime);
    }

    public void setAdsStartPuzzle(int adsStartPuzzle) {
        Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: setAdsStartPuzzle - " + adsStartPuzzle);

        minAdsStartPuzzle = adsStartPuzzle;
    }

    public void setCanShowPspnAd(boolean canShowPspnAd) {
        Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: setCanShowPspnAd - " + canShowPspnAd);

        this.canShowPspnAd = canShowPspnAd;
    }

    public void setPspnFlowSwitch(int editorSwitch) {
        Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: setPspnFlowSwitch - " + editorSwitch);

        // Writes straight into the runtime's package-visible field, overriding any parsed
        // pspnFlow.
        adsSdkInitDelayRuntime.pspnFlow = editorSwitch;
    }

    public void setPuzzleNumber(int puzzleNumber) {
        Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: setPuzzleNumber - " + puzzleNumber);

        this.puzzleNumber = puzzleNumber;
    }

    public void setRewardedVideoAttempted(boolean videoAttempted) {
        Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: setRewardedVideoAttempted - " + videoAttempted);

        rewardedVideoAttempted = videoAttempted;
    }

    /**
     * Example: with minAdsStartPuzzle 10 and nValue 2, the delay holds while puzzleNumber is below
     * 8 and ends at puzzle 8. It also ends once a rewarded video was attempted or mediation init
     * is done.
     */
    public boolean shouldDelayAdsInit() {
        Log.d("DTC", "mediation log: max: feature: Ads Sdk Init Delay: shouldDelayAdsInit - " + isFeatureEnabled() + " - " + (minAdsStartPuzzle < 0 || puzzleNumber < minAdsStartPuzzle - adsSdkInitDelayRuntime.nValue) + " - " + !rewardedVideoAttempted);

        return isFeatureEnabled()
                && (minAdsStartPuzzle < 0 || puzzleNumber < minAdsStartPuzzle - adsSdkInitDelayRuntime.nValue)
                && !rewardedVideoAttempted
                && !Mediation.getInstance().getMediationInitDone();
    }

    public void turnOffPspnFlow() {
        setPspnFlowSwitch(0);
        setCanShowPspnAd(false);
    }

    /**
     * Does nothing unless the feature is enabled. The start puzzle is stored on the feature
     * controller's instance.
     */
    public void updateAdsSdkInitDelayParameters(int adsStartPuzzle, String appId, String clientToken, boolean isDebugEnable) {
        Mediation mediation = Mediation.getInstance();

        if (!mediation.getFeatureController().getAdsSdkInitDelay().isFeatureEnabled()) {
            return;
        }

        mediation.getFeatureController().getAdsSdkInitDelay().setAdsStartPuzzle(adsStartPuzzle);

        // XpromoVideos is started at most once, and only while the pspn flow switch is on.
        if (mediation.getFeatureController().getAdsSdkInitDelay().getPspnFlowSwitch() && !XpromoVideos.getInstance().isInitialized()) {
            XpromoVideos.getInstance().init(
                    appId,
                    clientToken,
                    isDebugEnable
            );
        }

        // Re-evaluated now that the start puzzle is known, so a pending init can proceed if the
        // delay no longer holds.
        checkAdsSdkInitDelay();
    }
}
