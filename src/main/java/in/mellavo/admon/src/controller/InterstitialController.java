/*
 * Picks which interstitial units compete and in what order, from three caching modes: V1 settings
 * that Dart pushes through setItCachingParameters, V2 state read live from the MAX interstitial
 * handler, and V3 settings set through its own setters. getEligibleAdUnitNames builds a
 * colon-separated name list, getItAdUnitsToSurface orders it, and showAnyAdAvailable logs each
 * name's availability and hands the ordered array to DecisionMaker. V1 and V3 write the same two
 * multiplier fields, so whichever setter ran last decides the ranking. A failed show comes back
 * through showInterstitialRetry, which shares its counter with ViewFailRetry.
 */
package in.mellavo.admon.src.controller;

import android.util.Log;

import in.mellavo.admon.adSources.postbid.PostBidConstants;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.feature.ViewFailRetry.ViewFailRetry;
import in.mellavo.admon.src.model.DecisionMaker;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interstitial selection. The eligible units are the initialized interstitial units plus the
 * rewarded units that the active IT caching mode lets compete (V1 from Dart's "itCaching", V2
 * multiple interstitials, V3 dynamic caching). With any caching on, units are tried highest
 * adjusted CPM first: rewarded CPMs are scaled by the RV multiplier and RV_BACKFILL by the RVB
 * multiplier.
 */
public class InterstitialController {
    /**
     * Set true by setItCachingParameters; nothing in this class sets it back to false.
     */
    private boolean itCachingV1EnabledForUser = false;
    private boolean rvAsItV1Enabled = false;
    private boolean rvbAsItV1Enabled = false;
    /**
     * Shared by V1, V3 and the plain setters; the last write wins. At the default of 0.0 every
     * rewarded unit ranks at 0.
     */
    private double rvMultiplierValue = 0.0;
    private double rvbMultiplierValue = 0.0;
    private boolean itReloadSwitch = false;
    private boolean itCachingV3EnabledForUser = false;
    private boolean rvSwitchForItCachingV3 = false;
    private boolean rvbSwitchForItCachingV3 = false;
    /**
     * Stays 0 until setLastInterstitialShowTime first runs; it is in MediationUtil timestamp
     * units.
     */
    private long lastInterstitialShowTime = 0;

    /**
     * V1 is switched on before anything is parsed. Double.parseDouble throws on a missing or
     * non-numeric multiplier, and later fields then keep their old values.
     */
    public void setItCachingParameters(MethodCall call) {
        itCachingV1EnabledForUser = true;
        rvAsItV1Enabled = Objects.equals(call.argument("rvEnabled"), "1");
        rvbAsItV1Enabled = Objects.equals(call.argument("rvbEnabled"), "1");
        rvMultiplierValue = Double.parseDouble(call.argument("rvMultiplier"));
        rvbMultiplierValue = Double.parseDouble(call.argument("rvbMultiplier"));
        itReloadSwitch = Objects.equals(call.argument("itReloadSwitch"), "1");
    }

    public boolean getInterstitialReloadSwitch() {
        return itReloadSwitch;
    }

    public boolean isItCachingV1EnabledForUser() {
        return itCachingV1EnabledForUser;
    }

    public boolean isItCachingV2EnabledForUser() {
        // V2 is not stored here; it is read from the MAX interstitials controller on every call.
        return MaxAds.getInstance().getMaxMediationInterstitialHandler().getMaxMediationInterstitialsController().isCachingMultipleInterstitialsOn();
    }

    public boolean isItCachingV3EnabledForUser() {
        return itCachingV3EnabledForUser;
    }

    public void setItCachingV3EnabledForUser(boolean enabled) {
        itCachingV3EnabledForUser = enabled;
    }

    /**
     * The VI switch and multiplier go into the RVB fields, and both multipliers overwrite the
     * values V1 set.
     */
    public void setItCachingV3Parameters(boolean rvSwitch, double rvMultiplier, boolean viSwitchOn, double viMultiplier) {
        rvSwitchForItCachingV3 = rvSwitch;
        rvMultiplierValue = rvMultiplier;
        rvbSwitchForItCachingV3 = viSwitchOn;
        rvbMultiplierValue = viMultiplier;
    }

    public boolean isCachingMultipleItEnabledForUser() {
        return isItCachingV2EnabledForUser() || isItCachingV3EnabledForUser();
    }

    public boolean isAnyItCachingEnabled() {
        return isItCachingV1EnabledForUser() || isCachingMultipleItEnabledForUser();
    }

    /**
     * Ranking by CPM is on exactly when any of V1, V2 or V3 is on.
     */
    public boolean shouldShowHighestCpmAdUnit() {
        return isAnyItCachingEnabled();
    }

    public boolean getRvAsItV1Enabled() {
        return rvAsItV1Enabled;
    }

    public boolean getRvbAsItV1Enabled() {
        return rvbAsItV1Enabled;
    }

    public double getRvMultiplierValue() {
        return rvMultiplierValue;
    }

    public void setRvMultiplierValue(double rvMultiplierValue) {
        this.rvMultiplierValue = rvMultiplierValue;
    }

    public double getRvbMultiplierValue() {
        return rvbMultiplierValue;
    }

    public void setRvbMultiplierValue(double rvbMultiplierValue) {
        this.rvbMultiplierValue = rvbMultiplierValue;
    }

    public boolean getRvSwitchForItCachingV2OrV3() {
        // With V3 on its own switch is used; otherwise the MAX handler's switch is returned, even
        // when V2 is off.
        return isItCachingV3EnabledForUser() ? rvSwitchForItCachingV3 : MaxAds.getInstance().getMaxMediationInterstitialHandler().getRvSwitch();
    }

    public boolean getRvbSwitchForItCachingV2OrV3() {
        return isItCachingV3EnabledForUser() ? rvbSwitchForItCachingV3 : MaxAds.getInstance().getMaxMediationInterstitialHandler().getRvbSwitch();
    }

    // Example: a rewarded unit at 8 with RV multiplier 1.5 ranks as 12. An unknown unit ranks 0.
    public double getAdjustedCpm(AdUnit adUnit) {
        if (adUnit == null) return 0;
        if (adUnit.isRewardedAdUnit()) return adUnit.getCpm() * rvMultiplierValue;
        if (adUnit.isRvBackfillAdUnit()) return adUnit.getCpm() * rvbMultiplierValue;
        return adUnit.getCpm();
    }

    public double getCpmComparisonMultiplier(AdUnit adUnit) {
        // Unlike getAdjustedCpm, this checks the shown-as-interstitial flags rather than the unit
        // type, and adUnit must be non-null.
        if (adUnit.isRewardedVideoShownAsInterstitial()) return rvMultiplierValue;
        if (adUnit.isRvBackfillShownAsInterstitial()) return rvbMultiplierValue;
        return 1;
    }

    public String getEligibleAdUnitNames() {
        String adUnitNames = MaxAds.getInstance().appendItCachingAdUnitNames();
        if (Mediation.getInstance().getFeatureController().getAdsSdk().getPostBidAds().isItEnabledForUser()) {
            // The empty check avoids a leading colon: MAX names "A:B" become "A:B:" plus the
            // post-bid name, and an empty MAX list gives the post-bid name alone.
            adUnitNames = (adUnitNames.isEmpty() ? "" : adUnitNames + ":") + PostBidConstants.Companion.getPB_INTERSTITIAL_AD_UNIT_NAME();
        }
        return DecisionMaker.getInstance().filterInvalidAdUnitNames(adUnitNames);
    }

    /**
     * The eligible names, highest adjusted CPM first when that mode is on (the sort is stable, so
     * ties keep list order).
     */
    public String[] getItAdUnitsToSurface(boolean ignoreMultipleImpCheck) {
        // An empty name list splits into one empty string, since "".split(":") returns [""].
        String[] adUnitNames = getEligibleAdUnitNames().split(":");
        try {
            if (shouldShowHighestCpmAdUnit()) {
                DecisionMaker decisionMaker = DecisionMaker.getInstance();
                // The comparator puts b before a, so the higher adjusted CPM comes first: units at
                // 12 and 10 sort as 12, 10. Names with no unit rank 0, below any positive CPM.
                Arrays.sort(adUnitNames, (a, b) -> Double.compare(getAdjustedCpm(decisionMaker.getAdUnitForAdUnitName(b)), getAdjustedCpm(decisionMaker.getAdUnitForAdUnitName(a))));
            }
        } catch (Exception e) {
            // The exception is only logged, and the array is returned as it stands.
            Analytics.logException(e);
        }
        return adUnitNames;
    }

    // Entries are "name:cpm" with six decimals in US locale; unknown units get "name:0".
    public String[] getEligibleSortedAdUnitCpmArray(boolean isAdjustedCpmNeeded) {
        String[] adUnitNames = getItAdUnitsToSurface(true);
        for (int i = 0; i < adUnitNames.length; i++) {
            AdUnit adUnit = DecisionMaker.getInstance().getAdUnitForAdUnitName(adUnitNames[i]);
            if (adUnit == null) {
                adUnitNames[i] = adUnitNames[i] + ":0";
            } else {
                // Locale.US keeps a dot as the decimal mark. A unit at CPM 8 with RV multiplier
                // 1.5 gives "VIDEO_1:12.000000" when adjusted and "VIDEO_1:8.000000" when not.
                adUnitNames[i] = adUnitNames[i] + ":" + String.format(Locale.US, "%.6f", isAdjustedCpmNeeded ? getAdjustedCpm(adUnit) : adUnit.getCpm());
            }
        }
        return adUnitNames;
    }

    public boolean isAnyAdAvailable(boolean checkForTracking) {
        // While mediation init is pending, nothing counts as available.
        if (Mediation.getInstance().getMediationInitPending()) {
            return false;
        }
        return DecisionMaker.getInstance().isAnyAdUnitAvailable(getEligibleAdUnitNames(), 1);
    }

    public boolean showAnyAdAvailable() {
        if (Mediation.getInstance().getMediationInitPending()) {
            return false;
        }
        String[] adUnitNames = getItAdUnitsToSurface(false);

        // Entries are joined with no separator, e.g. "INTERSTITIAL@trueVIDEO_1@false".
        StringBuilder availability = new StringBuilder();
        for (String adUnitName : adUnitNames) {
            // Availability is checked name by name for tracking only, before the real show
            // attempt.
            availability.append(adUnitName).append(DecisionMaker.getInstance().isAnyAdUnitAvailable(adUnitName, 1) ? "@true" : "@false");
        }
        Track.trackCounter("debug", "interstitial", "view_request", shouldShowHighestCpmAdUnit() ? "true" : "false", availability.toString(), "", "", "", "");
        Log.d("DTC", "mediation log: MediationItHandler: showAnyAdAvailable: " + Arrays.toString(adUnitNames));

        boolean shown = DecisionMaker.getInstance().showAnyAdUnitAvailable(adUnitNames, 1);
        // Only a successful show marks the app as paused by an interstitial.
        if (shown) {
            Mediation.getInstance().setIsAdAppPause(true, "INTERSTITIAL");
        }
        return shown;
    }

    /**
     * At most one retry per failure streak. The count goes 0 to 1 on the retry; the next failure
     * reports the view fail with type 1 and resets it to 0.
     */
    public void showInterstitialRetry() {
        Log.d("DTC", "mediation log: vfr: view fail retry for interstitial");
        ViewFailRetry viewFailRetry = Mediation.getInstance().getFeatureController().getViewFailRetry();
        // A retry needs the switch on and no retry spent yet in this streak.
        if (viewFailRetry.getViewFailItRetrySwitch() && viewFailRetry.getItRetryCount() <= 0) {
            viewFailRetry.setItRetryCount(viewFailRetry.getItRetryCount() + 1);
            // The retry re-sorts the list and tries again; its result is not checked here.
            showAnyAdAvailable();
        } else {
            // Reached when the switch is off or the one retry has already been spent.
            Mediation.getInstance().updateForAdViewFail(1);
            viewFailRetry.setItRetryCount(0);
        }
    }

    // Adds the highest adjusted CPM among the eligible units, for Dart's view of the loaded unit.
    public JSONObject getInterstitialCpmComparisonData(JSONObject dataJson, String adUnitId) throws JSONException {
        // An unknown id returns dataJson unchanged, with no maxItCpm key.
        if (DecisionMaker.getInstance().getAdUnitForAdUnitId(adUnitId) == null) return dataJson;
        double maxItCpm = 0;
        for (String adUnitName : getEligibleAdUnitNames().split(":")) {
            // Units with no model contribute 0, and the maximum starts at 0, so the result is
            // never negative.
            maxItCpm = Math.max(maxItCpm, getAdjustedCpm(DecisionMaker.getInstance().getAdUnitForAdUnitName(adUnitName)));
        }
        dataJson.put("maxItCpm", maxItCpm);
        return dataJson;
    }

    // The highest eligible CPM as revenue for one impression: a CPM of 12.0 gives 0.012.
    public double getMaxAvailableRevenueForPlacement() {
        double maxCpm = 0;
        for (String adUnitName : getEligibleAdUnitNames().split(":")) {
            AdUnit adUnit = DecisionMaker.getInstance().getAdUnitForAdUnitName(adUnitName);
            // Raw CPM is used here, not the adjusted CPM that getInterstitialCpmComparisonData
            // uses.
            if (adUnit != null) maxCpm = Math.max(maxCpm, adUnit.getCpm());
        }
        return maxCpm / 1000D;
    }

    // A missing or unparsable value starts a cooldown of 0 for the multiple-interstitials caching.
    public void updateUserCoolDownTimeNative(String userCoolDownTimeString) {
        int userCoolDownTime = MediationUtil.tryParseInt(userCoolDownTimeString, 0);
        MaxAds.getInstance().getMaxMediationInterstitialHandler().getMaxMediationInterstitialsController().setUserCoolDownTime(userCoolDownTime);
    }

    // Stored foreground time since the last close plus the time since the last resume.
    public long getTimeSinceLastIT() {
        long timeSinceLastIt = FileManager.getLongDataFromSharedPref("prefs_mediation", "time_since_last_it");
        long lastAppResumeTime = FileManager.getLongDataFromSharedPref("prefs_mediation", "last_app_resume_time");
        // Example: a stored 40000, a resume at 100000 and now 130000 give 30000 + 40000 = 70000.
        return MediationUtil.getCurrentTimestamp() - lastAppResumeTime + timeSinceLastIt;
    }

    public long getLastInterstitialShowTime() {
        return lastInterstitialShowTime;
    }

    public void setLastInterstitialShowTime() {
        lastInterstitialShowTime = MediationUtil.getCurrentTimestamp();
    }
}
