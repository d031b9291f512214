/*
 * Stores the app-open switches and the interstitial-to-app-open CPM multiplier as plain fields
 * behind getters and setters. Subclasses implement the decisions: setting the flags from three
 * strings, computing a unit's adjusted CPM and comparison multiplier, and returning the eligible
 * units sorted by CPM.
 */
package in.mellavo.admon.src.controller;

import in.mellavo.admon.model.adUnitModel.AdUnit;

/**
 * App-open state: the user's experiment eligibility, and whether interstitial units compete with
 * app-open units (at a CPM multiplier) or back them up.
 */
public abstract class MediationAoController {
    /**
     * All three switches start false, so the user stays ineligible and neither compare nor
     * backfill is on until a setter runs.
     */
    private boolean appOpenExpEligible = false;
    private boolean itCompareSwitchForAppOpen = false;
    private boolean appOpenBackfillSwitchEnabled = false;
    /**
     * The only multiplier with a non-zero default.
     */
    private double itAsAppOpenMultiplierValue = 1.2;

    public boolean getAppOpenExpEligible() {
        return appOpenExpEligible;
    }

    public void setAppOpenExpEligible(boolean appOpenExpEligible) {
        this.appOpenExpEligible = appOpenExpEligible;
    }

    public boolean getIsItCompareSwitchOnForAppOpen() {
        return itCompareSwitchForAppOpen;
    }

    public void setItCompareSwitchForAppOpen(boolean itCompareSwitch) {
        itCompareSwitchForAppOpen = itCompareSwitch;
    }

    public boolean getIsAppOpenBackfillSwitchEnabled() {
        return appOpenBackfillSwitchEnabled;
    }

    public void setIsAppOpenBackfillSwitchEnabled(boolean backfillSwitch) {
        appOpenBackfillSwitchEnabled = backfillSwitch;
    }

    public double getItAsAppOpenMultiplierValue() {
        return itAsAppOpenMultiplierValue;
    }

    /**
     * There is no range check: any value, including zero or a negative one, replaces the default
     * as given.
     */
    public void setItAsAppOpenMultiplierValue(double multiplierValue) {
        itAsAppOpenMultiplierValue = multiplierValue;
    }

    public abstract String[] getEligibleSortedAdUnitCpmArray(boolean shouldUseMultiplier);

    public abstract boolean setFlagsForAppOpenAds(String shouldSurface, String clubEnabled, String itAsAppOpenMapString);

    public abstract double getAdjustedCpm(AdUnit adUnit);

    public abstract double getCpmComparisonMultiplier(AdUnit adUnit);
}
