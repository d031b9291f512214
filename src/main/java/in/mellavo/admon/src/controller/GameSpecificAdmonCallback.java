/*
 * Defines the contract the host game implements so the ad mediation code can pull user, session
 * and install data and per-feature switches from the game, and push ad results back into it.
 * Getters are inputs the mediation reads, while the void methods are callbacks the game must
 * handle. Every game must implement the abstract methods; the default methods let a game skip a
 * feature, since each default no-argument switch answers false and each default key or id answers
 * an empty string.
 */
package in.mellavo.admon.src.controller;

import android.app.Activity;

import java.util.List;

public interface GameSpecificAdmonCallback {
    /**
     * Generic event hook carrying an event type, a value and a label as plain strings; the
     * interface fixes no format, so both sides must agree on the strings.
     */
    void makeGameCall(String eventType, String value, String label);
    String getRuntimeData(String field);
    String getIsPayer();
    /**
     * Returned as an int, unlike getInstallTime, which is a long; the units are left to the
     * implementing game.
     */
    int getLastPurchaseTime();
    int getCalendarDayOfUser();
    int getExperimentVariant(String experiment);
    int getGameId();
    String getEnvironment();
    long getInstallTime();
    boolean getFirstLaunch();
    String getAdjustAdid();
    String getUserEmail();
    String getUserInstallSource();
    boolean isCMPVariantUser();
    boolean isLatUser();
    /**
     * Hands over the activity class, not an instance, so this call gives the mediation no live
     * activity.
     */
    Class<? extends Activity> getAppActivityClass();
    boolean getIsEligibleForAdsInitDelay();
    boolean getIsMultiMediationEnabled();
    boolean getAdmonMemoryTrackingEnabled();
    boolean getIsCustomAdapterEnabled();
    boolean getIsForceCloseAdsEnabled();
    boolean getIsITCachingV3Enabled();
    boolean getIsPostBidAdsEnabled();
    boolean getIsRequestEnrichmentFeatureEnabled();
    boolean getIsRvCachingV2Enabled();
    boolean getIsDtBuild();
    // Game hooks: the mediation tells the game about these events.
    void makeNativeInitDoneCall();
    void checkAndShowItAd(int forceCloseTime);
    void setItAdOnTimeDataStatusInGame(boolean toasterSwitch, int coinGrantValue);
    void setFeatureEligibilityForAdLoadingNudge(String eligibilityJson);
    void grantCoinOnAdView(int rewardValue, String placement);
    void midPuzzleAdDismiss();
    void screenTransitionAdDismiss();
    void afterAppOpenAdClose();
    void afterAudioAdViewFail(int afterTime, String network, String adType, boolean isDevDev);
    void setEvtaVioGamePosition(int position);
    /**
     * From here on each method has a body, so a game compiles without overriding any of them and
     * gets the feature switched off.
     */
    default boolean getIsLimitedAdTypesInitEnabled() {
        return false;
    }
    default boolean getAdmonShowCallForBannersEnabled(){
        return false;
    }
    default boolean getIsCustomAdUnitEnabled() {
        return false;
    }
    default boolean getIsOfferwallSurfacingOptsEnabled() {
        return false;
    }
    /**
     * Answers an empty string, never null, unless the game overrides it, so callers can call
     * string methods on the result without a null check.
     */
    default String getCountry() {
        return "";
    }
    default String getTrackingId() {
        return "";
    }
    /**
     * Default eligibility is true unless the screen appears in the blocked list: with
     * blockedScreens ["shop"], "shop" gives false and "home" gives true; a null list throws
     * NullPointerException.
     */
    default boolean getIsScreenValidForW2eVariableGrant(String screenName, List<String> blockedScreens) {
        return !blockedScreens.contains(screenName);
    }
    default String getOblatecAppKey() {
        return "";
    }
    default String getEvtaVioApiKey() {
        return "";
    }
    default boolean getIsAdSurfacingBannerFeatureEnabled() {
        return false;
    }
    default boolean getIsAdSurfacingInterstitialFeatureEnabled() {
        return false;
    }
    default boolean getIsAdSurfacingVideoFeatureEnabled() {
        return false;
    }
    default boolean getIsAdsLoadingNudgeEnabled() {
        return false;
    }
    default boolean getIsAdsSdkInitDelayEnabled() {
        return false;
    }
    default boolean getIsAdsSoundFeatureEnabled() {
        return false;
    }
    default boolean getIsAppOpenCachingEnabled() {
        return false;
    }
    default boolean getIsAudioAdsCachingFeatureEnabled() {
        return false;
    }
    default boolean getIsBannerLoadFailRetryEnabled() {
        return false;
    }
    default boolean getIsIadsEnabled() {
        return false;
    }
    default boolean getIsItAdOnTimeFeatureEnabled() {
        return false;
    }
    default boolean getIsScreenTransitionAdsEnabled() {
        return false;
    }
    default boolean getIsSelectiveInitFeatureEnabled() {
        return false;
    }
    default boolean getIsSequentialLoadingDisableSwitch() {
        return false;
    }
    default boolean getIsSpinnerOptsEnabled() {
        return false;
    }
    default boolean getIsW2eLetterRevealV2Enabled() {
        return false;
    }
    default boolean getIsW2eVariableRewardFeatureEnabled() {
        return false;
    }
    default boolean getItAdsPersonalisationEnabled() {
        return false;
    }
}
