/*
 * Routes every interstitial call to one of three back ends, picked again on each call: the V3
 * controller when V3 caching is on for the user, else the multiple-unit controller when it reports
 * caching on, else the shared single object MaxMediationInterstitials.maxITObj. V3 is checked
 * first, so it wins if both caching modes report on. One static instance is made on first request
 * and creates both controllers at once. Some reads ignore the mode: floor, price history and
 * reload-threshold data always come from the V3 controller, and the playing check asks all three
 * back ends.
 */
package in.mellavo.admon.src.admonNetwork.max.model.interstitials;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.model.interstitials.multipleAdUnit.MaxMediationInterstitialsController;
import in.mellavo.admon.src.admonNetwork.max.model.interstitials.multipleAdUnitV3.MaxMediationInterstitialsControllerV3;
import in.mellavo.admon.src.admonNetwork.max.model.interstitials.singleAdUnit.MaxMediationInterstitials;
import in.mellavo.admon.src.controller.Mediation;

import org.json.JSONObject;

/**
 * Sends each interstitial call to the mode Dart set for the user: caching V3, caching of multiple
 * units (V2), or the single interstitial and rewarded backfill. Price and rewarded-inclusion data
 * that only V3 holds are read from it; the rewarded switches and multiplier come from the
 * interstitial controller.
 */
public class MaxMediationInterstitialHandler {

    /**
     * Lazily created and never reset; the MaxAds given first is the one kept.
     */
    private static MaxMediationInterstitialHandler maxMediationInterstitialHandler;
    private final MaxAds _maxAds;
    /**
     * The V2 controller also serves the non-V3 paths of updateAdUnit and getCPMDataForAllAdUnits,
     * including single mode.
     */
    private final MaxMediationInterstitialsController _maxMediationInterstitialsController;
    private final MaxMediationInterstitialsControllerV3 _maxMediationInterstitialsControllerV3;

    /**
     * Both controllers are fetched here even if neither mode is on, because several getters read
     * the V3 controller whatever the mode.
     */
    private MaxMediationInterstitialHandler(MaxAds maxAds) {
        _maxAds = maxAds;
        _maxMediationInterstitialsController = MaxMediationInterstitialsController.getMaxMediationInterstitialsControllerInstance(maxAds);
        _maxMediationInterstitialsControllerV3 = MaxMediationInterstitialsControllerV3.getMaxMediationInterstitialsControllerInstance(maxAds);
    }

    /**
     * The null check is not synchronized, and later arguments are ignored once the instance
     * exists.
     */
    public static MaxMediationInterstitialHandler getMaxMediationInterstitialHandler(MaxAds maxAds) {
        if (maxMediationInterstitialHandler == null) {
            maxMediationInterstitialHandler = new MaxMediationInterstitialHandler(maxAds);
        }
        return maxMediationInterstitialHandler;
    }

    public MaxMediationInterstitialsController getMaxMediationInterstitialsController() {
        return _maxMediationInterstitialsController;
    }

    public MaxMediationInterstitialsControllerV3 getMaxMediationInterstitialsControllerV3() {
        return _maxMediationInterstitialsControllerV3;
    }

    /**
     * Read from Mediation's interstitial handler on every call, so flipping it there changes
     * routing at once.
     */
    private boolean isV3() {
        return Mediation.getInstance().getMediationItHandler().isItCachingV3EnabledForUser();
    }

    /**
     * V2 is whatever the multiple-unit controller reports; only consulted after isV3() is false in
     * routing.
     */
    private boolean isV2() {
        return _maxMediationInterstitialsController.isCachingMultipleInterstitialsOn();
    }

    public boolean isCachingMultipleInterstitialsOn() {
        return isV3() || isV2();
    }

    /**
     * The caching modes get their units from Dart's ad unit ids, and the single INTERSTITIAL unit
     * is dropped from the interstitial model: unused there, it would pass for a unit waiting to be
     * created. Without caching the single units are built here.
     */
    public void init() {
        // Runs for V2 or V3 before either controller's init, so the removal is done before the
        // caching units are set up.
        if (isCachingMultipleInterstitialsOn()) Mediation.getInstance().getInterstitialAdModel().removeAdUnitData("INTERSTITIAL");
        // Exactly one back end is initialized, with the same V3-before-V2 order used in every
        // route.
        if (isV3()) _maxMediationInterstitialsControllerV3.init();
        else if (isV2()) _maxMediationInterstitialsController.init();
        else MaxMediationInterstitials.maxITObj.init();
    }

    /**
     * Without V3 this goes to the V2 controller, even in single mode.
     */
    public void updateAdUnit(JSONObject adUnits) {
        if (isV3()) _maxMediationInterstitialsControllerV3.updateAdUnit(adUnits);
        else _maxMediationInterstitialsController.updateAdUnit(adUnits);
    }

    /**
     * The caching controllers take only the unit id and load with false; the single object
     * receives the whole unit.
     */
    public void checkAndLoad(AdUnit adUnit, String source) {
        if (isV3()) _maxMediationInterstitialsControllerV3.load(adUnit.getAdUnitId(), false, source);
        else if (isV2()) _maxMediationInterstitialsController.load(adUnit.getAdUnitId(), false, source);
        else MaxMediationInterstitials.maxITObj.checkAndLoad(adUnit, source);
    }

    /**
     * psAdType is used only by the single object; every path loads with source "view".
     */
    public boolean getBids(String adUnitId, int psAdType) {
        if (isV3()) return _maxMediationInterstitialsControllerV3.load(adUnitId, false, "view");
        if (isV2()) return _maxMediationInterstitialsController.load(adUnitId, false, "view");
        return MaxMediationInterstitials.maxITObj.getBids(psAdType, "view");
    }

    public boolean isAdUnitAvailable(AdUnit adUnit) {
        if (isV3()) return _maxMediationInterstitialsControllerV3.isAdUnitAvailable(adUnit);
        if (isV2()) return _maxMediationInterstitialsController.isAdUnitAvailable(adUnit);
        // The single object matches by unit name rather than by unit.
        return MaxMediationInterstitials.maxITObj.isAdUnitAvailable(adUnit.getName());
    }

    public boolean showAd(String adUnitName) {
        if (isV3()) return _maxMediationInterstitialsControllerV3.showAd(adUnitName);
        if (isV2()) return _maxMediationInterstitialsController.showAd(adUnitName);
        return MaxMediationInterstitials.maxITObj.showAd(adUnitName);
    }

    /**
     * ORs all three back ends whatever the mode, so a full-screen ad still playing from any of
     * them counts.
     */
    public boolean isAnyFullScreenAdPlaying() {
        return _maxMediationInterstitialsControllerV3.getIsAdPlaying() || _maxMediationInterstitialsController.getIsPlacementPlaying() || MaxMediationInterstitials.maxITObj.getIsPlacementPlaying();
    }

    public String getInitializedAdUnitNames(String delimiter) {
        if (isV3()) return _maxMediationInterstitialsControllerV3.getInitializedAdUnitNames(delimiter);
        if (isV2()) return _maxMediationInterstitialsController.getInitializedPlacementNames(delimiter);
        // Single mode reports the fixed name "INTERSTITIAL", ignoring the delimiter.
        return "INTERSTITIAL";
    }

    /**
     * The interstitial units of the interstitial model, "@"-joined in name order.
     */
    public String getDefaultInterstitialAdUnitNames() {
        // Taken from the V3 controller whatever the mode.
        return _maxMediationInterstitialsControllerV3.getDefaultInterstitialAdUnitNames();
    }

    /**
     * Appends to the rewarded candidates the first interstitial and the others the rewarded
     * handler's inclusion switch lets in.
     */
    public String getInterstitialInclusionAdUnitNames(String colonSeparatedAdUnitNames) {
        // Plain concatenation: no separator is added here, so any needed ":" must come from the V3
        // controller's result.
        return colonSeparatedAdUnitNames + _maxMediationInterstitialsControllerV3.getInterstitialInclusionAdUnitNames();
    }

    public int getNumberOfAdUnitsInitialised() {
        if (isV3()) return _maxMediationInterstitialsControllerV3.getNumberOfAdUnitsInitialised();
        if (isV2()) return _maxMediationInterstitialsController.getNumberOfAdUnitsInitialised();
        return MaxMediationInterstitials.maxITObj.getAdUnitsActive();
    }

    public String getCPMDataForAllAdUnits(MaxAd maxAd) {
        // The V2 controller takes no ad and also answers in single mode; only V3 uses maxAd.
        return isV3() ? _maxMediationInterstitialsControllerV3.getCPMDataForAllAdUnits(maxAd) : _maxMediationInterstitialsController.getCPMDataForAllAdUnits();
    }

    public boolean isRvBackFillAdUnitAvailable() {
        if (isV3()) return _maxMediationInterstitialsControllerV3.isRvBackFillAdUnitAvailable();
        if (isV2()) return _maxMediationInterstitialsController.isRvBackFillPlacementAvailable();
        // Single mode checks the unit named "RV_BACKFILL" on the single object.
        return MaxMediationInterstitials.maxITObj.isAdUnitAvailable("RV_BACKFILL");
    }

    public boolean getRvSwitch() {
        if (isV3()) return Mediation.getInstance().getMediationItHandler().getRvSwitchForItCachingV2OrV3();
        // Without V3 the switch is on only when V2 is on and its controller's switch is set;
        // single mode always gives false.
        return isV2() && _maxMediationInterstitialsController.getRvSwitch();
    }

    public boolean getRvbSwitch() {
        if (isV3()) return Mediation.getInstance().getMediationItHandler().getRvbSwitchForItCachingV2OrV3();
        // Same rule as getRvSwitch: false in single mode, V2 controller's value under V2.
        return isV2() && _maxMediationInterstitialsController.getRvbSwitch();
    }

    public double getRvMultiplierValue() {
        // One multiplier for all modes, held by Mediation's interstitial handler rather than by
        // any controller here.
        return Mediation.getInstance().getMediationItHandler().getRvMultiplierValue();
    }

    /**
     * This and the getters below always read the V3 controller, whichever mode is on.
     */
    public double getCpmFloor() {
        return _maxMediationInterstitialsControllerV3.getCpmFloor();
    }

    public boolean getFloorSwitch() {
        return _maxMediationInterstitialsControllerV3.getFloorSwitch();
    }

    public boolean shouldCompareCpmToAppendRv() {
        return _maxMediationInterstitialsControllerV3.shouldCompareCpmToAppendRv();
    }

    public boolean getIsInterstitialReloadThresholdCalculated() {
        return _maxMediationInterstitialsControllerV3.getIsInterstitialReloadThresholdCalculated();
    }

    public boolean getIsRewardedVideoReloadThresholdCalculated() {
        return _maxMediationInterstitialsControllerV3.getIsRewardedVideoReloadThresholdCalculated();
    }

    public int getPriceHistImps() {
        return _maxMediationInterstitialsControllerV3.getPriceHistImps();
    }

    /**
     * Caching V3 takes its data from Dart (setITCachingV3Data), so no native runtime is held.
     */
    public String loadAdmonITCachingV3Runtime() {
        return "";
    }

    /**
     * After a unit closes outside the interstitial placement (mid-puzzle), the same reloads run as
     * after an interstitial close.
     */
    public void reloadAdUnits(AdUnit adUnit) {
        // V3 reloads everything through MaxAds. V2 reloads only when the closed unit is not the
        // first interstitial. If V2 is on but the unit is the first interstitial, the chain falls
        // through to the V1 test: with V1 caching on and a rewarded unit, the single object
        // reloads, and otherwise nothing happens.
        if (isV3()) _maxAds.checkAndReload();
        else if (isV2() && !adUnit.getName().equals(_maxMediationInterstitialsController.getFirstInterstitialName())) _maxMediationInterstitialsController.reLoadInterstitialAd();
        else if (Mediation.getInstance().getMediationItHandler().isItCachingV1EnabledForUser() && adUnit.getPsAdType() == Mediation.PS_AD_TYPE_REWARDED) MaxMediationInterstitials.maxITObj.reLoadInterstitialAd();
    }

    /**
     * Ad events follow the same V3, then V2, then single order, reading the mode when each event
     * arrives.
     */
    public void onAdLoaded(MaxAd ad) {
        if (isV3()) _maxMediationInterstitialsControllerV3.onAdLoaded(ad);
        else if (isV2()) _maxMediationInterstitialsController.onAdLoaded(ad);
        else MaxMediationInterstitials.maxITObj.onAdLoaded(ad);
    }

    public void onAdLoadFailed(String adUnitId, MaxError error) {
        if (isV3()) _maxMediationInterstitialsControllerV3.onAdLoadFailed(adUnitId, error);
        else if (isV2()) _maxMediationInterstitialsController.onAdLoadFailed(adUnitId, error);
        else MaxMediationInterstitials.maxITObj.onAdLoadFailed(adUnitId, error);
    }

    public void onAdDisplayed(MaxAd ad) {
        if (isV3()) _maxMediationInterstitialsControllerV3.onAdDisplayed(ad);
        else if (isV2()) _maxMediationInterstitialsController.onAdDisplayed(ad);
        else MaxMediationInterstitials.maxITObj.onAdDisplayed(ad);
    }

    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (isV3()) _maxMediationInterstitialsControllerV3.onAdDisplayFailed(ad, error);
        else if (isV2()) _maxMediationInterstitialsController.onAdDisplayFailed(ad, error);
        else MaxMediationInterstitials.maxITObj.onAdDisplayFailed(ad, error);
    }

    public void onAdHidden(MaxAd ad) {
        if (isV3()) _maxMediationInterstitialsControllerV3.onAdHidden(ad);
        else if (isV2()) _maxMediationInterstitialsController.onAdHidden(ad);
        else MaxMediationInterstitials.maxITObj.onAdHidden(ad);
    }

    public void onAdClicked(MaxAd ad) {
        if (isV3()) _maxMediationInterstitialsControllerV3.onAdClicked(ad);
        else if (isV2()) _maxMediationInterstitialsController.onAdClicked(ad);
        else MaxMediationInterstitials.maxITObj.onAdClicked(ad);
    }
}
