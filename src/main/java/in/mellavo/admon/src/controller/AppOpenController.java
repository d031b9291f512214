/*
 * Chooses and shows app-open ads from the app-open caching units, plus the post-bid interstitial
 * unit when post-bid is enabled for the user and the compare switch is on. Eligible units come as
 * one colon-joined string that is split into names and ranked by cpm from the decision maker,
 * highest first, with unknown names counted as 0. With the compare switch on, interstitial and RV
 * backfill units have their cpm scaled by the multiplier before ranking. setFlagsForAppOpenAds has
 * to run first, because until it marks the experiment eligible the eligible list is empty.
 */
package in.mellavo.admon.src.controller;

import android.util.Log;

import androidx.annotation.NonNull;

import in.mellavo.admon.adSources.postbid.PostBidConstants;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.model.DecisionMaker;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import java.util.Arrays;
import java.util.Locale;

public class AppOpenController extends MediationAoController {

  public String getDefaultAppOpenAdUnitNames() {
    return MaxAds.getInstance().getDefaultAppOpenAdUnitNames();
  }

  public String getEligibleAdUnitNames() {
    // Returns "" until setFlagsForAppOpenAds marks the experiment eligible.
    if(!getAppOpenExpEligible()) return "";
    String adUnitNames = MaxAds.getInstance().appendAppOpenCachingAdUnitNames("APP_OPEN");
    if (Mediation.getInstance().getFeatureController().getAdsSdk().getPostBidAds().isItEnabledForUser() && getIsItCompareSwitchOnForAppOpen()) {
      // The ":" separator lets the later split treat the post-bid unit as its own name.
      adUnitNames += ":" + PostBidConstants.Companion.getPB_INTERSTITIAL_AD_UNIT_NAME();
    }
    return adUnitNames;
  }

  public long getTimeSinceLastAo() {
    long prevOffset = FileManager.getLongDataFromSharedPref("prefs_mediation", "time_since_last_ao");
    long foregroundTime = FileManager.getLongDataFromSharedPref("prefs_mediation", "last_app_resume_time");
    // Elapsed time is now minus the last resume time plus the stored offset; example: offset 5000,
    // resume 1000, now 4000 give 3000 + 5000 = 8000.
    return MediationUtil.getCurrentTimestamp() - foregroundTime + prevOffset;
  }

  public String[] getAdUnitsToSurface() {
    // Sort eligible ad units by cpm, highest first
    String adUnitNames = getEligibleAdUnitNames();
    String[] adUnitNamesArray = adUnitNames.split(":");
    DecisionMaker decisionMaker = Mediation.getInstance().getDecisionMaker();
    try {
      // Arguments are compared in reverse for descending order: cpm 2.0 against 3.5 gives
      // compare(3.5, 2.0) > 0, so the 3.5 unit comes first. If sorting throws, the error is logged
      // and the array is returned in whatever order it reached.
      Arrays.sort(adUnitNamesArray, (adUnit1, adUnit2) -> {
        double adUnit1Price = decisionMaker.getAdUnitForAdUnitName(adUnit1) != null ? decisionMaker.getAdUnitForAdUnitName(adUnit1).getCpm() : 0; // cpm per 1000
        double adUnit2Price = decisionMaker.getAdUnitForAdUnitName(adUnit2) != null ? decisionMaker.getAdUnitForAdUnitName(adUnit2).getCpm() : 0; // cpm per 1000
        return Double.compare(adUnit2Price, adUnit1Price);
      });
    } catch (Exception e) {
      Analytics.logException(e);
    }
    Log.d("DTC", "mediation log: MediationAoHandler: showAnyPlacementAvailableNative: " + Arrays.toString(adUnitNamesArray));
    return adUnitNamesArray;
  }

  public boolean isAnyAdAvailable(boolean checkForTracking) {
    // No unit counts as available while mediation init is pending; 4 is the same type value that
    // showAnyAdAvailable passes.
    if (Mediation.getInstance().getMediationInitPending()) {
      return false;
    }
    String eligibleAdUnits = getEligibleAdUnitNames();
    return Mediation.getInstance().getDecisionMaker().isAnyAdUnitAvailable(eligibleAdUnits, 4);
  }

  public boolean showAnyAdAvailable() {
    if (Mediation.getInstance().getMediationInitPending()) {
      try {
        MaxAds maxAdObj = MaxAds.getInstance();
        // Logs a failed show with the MAX computed and init flags joined by "@", followed by three
        // fixed "False" fields.
        Track.trackCounter("ad_tracking_debug", "APP_OPEN", "show_status", "", "False", (maxAdObj.getAdUnitsComputed()? "True": "False") + "@" + (maxAdObj.getMaxInitComplete()? "True": "False") + "@False@False@False", "", "", "");
      } catch (Exception e) {
        Analytics.logException(e);
      }
      return false;
    }

    // A new app-open ad is never shown over a full-screen ad that is already playing.
    if (Mediation.getInstance().getDecisionMaker().isAnyFullScreenAdPlaying()) {
      return false;
    }

    String adUnitNames = getEligibleAdUnitNames();
    double itAsAppOpenMultiplier = 1.0;
    String[] adUnitNamesArray = adUnitNames.split(":");
    DecisionMaker decisionMaker = Mediation.getInstance().getDecisionMaker();
    // With the switch off the multiplier stays 1.0, so the ranking is plain cpm.
    if (getIsItCompareSwitchOnForAppOpen()) {
      itAsAppOpenMultiplier = getItAsAppOpenMultiplierValue();
    }

    // Copied into an effectively final local so the comparator lambda can capture it.
    double finalItAsAppOpenMultiplier = itAsAppOpenMultiplier;
    Arrays.sort(adUnitNamesArray, (adUnit1, adUnit2) -> {
      double adUnit1Price = decisionMaker.getAdUnitForAdUnitName(adUnit1) != null ? decisionMaker.getAdUnitForAdUnitName(adUnit1).getCpm() : 0;

      double adUnit2Price = decisionMaker.getAdUnitForAdUnitName(adUnit2) != null ? decisionMaker.getAdUnitForAdUnitName(adUnit2).getCpm() : 0;
      // Matches "interstitial" anywhere in the name, ignoring case, or the exact name
      // "RV_BACKFILL". Example: multiplier 1.5 turns an interstitial cpm of 4 into 6, which
      // outranks an app-open unit at 5.
      if (adUnit2.toLowerCase().contains("INTERSTITIAL".toLowerCase())|| adUnit2.equals("RV_BACKFILL")) {
        adUnit2Price *= finalItAsAppOpenMultiplier;
      }
      if (adUnit1.toLowerCase().contains("INTERSTITIAL".toLowerCase())|| adUnit1.equals("RV_BACKFILL")) {
        adUnit1Price *= finalItAsAppOpenMultiplier;
      }
      return Double.compare(adUnit2Price, adUnit1Price);
    });
    Log.d("DTC", "mediation log: MediationAoHandler: showAnyPlacementAvailableNative: final adUnitNames: " + Arrays.toString(adUnitNamesArray));
    boolean isAdSet = decisionMaker.showAnyAdUnitAvailable(adUnitNamesArray, 4);

    // The app is flagged as paused for APP_OPEN only when an ad was actually set.
    if (isAdSet) {
      Mediation.getInstance().setIsAdAppPause(true, "APP_OPEN");
    }
    return isAdSet;
  }

  // Overriding here for applying multiplier cpm on sorting
  @Override
  public String[] getEligibleSortedAdUnitCpmArray(boolean shouldUseMultiplier) {
    // Entries keep the raw-cpm order from getAdUnitsToSurface; only the number appended below uses
    // the multiplier.
    String[] adUnitNamesArray = getAdUnitsToSurface();
    for(int i = 0; i < adUnitNamesArray.length; i++) {
      AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(adUnitNamesArray[i]);
      if(adUnit == null) {
        // Unknown units get ":0"; the others use Locale.US with six decimals, so the separator is
        // always a dot, e.g. "X:2.500000".
        adUnitNamesArray[i] = adUnitNamesArray[i] + ":0";
      } else if (shouldUseMultiplier) {
        adUnitNamesArray[i] = adUnitNamesArray[i] + ":" + String.format(Locale.US, "%.6f", getAdjustedCpm(adUnit));
      } else {
        adUnitNamesArray[i] = adUnitNamesArray[i] + ":" + String.format(Locale.US, "%.6f", adUnit.getCpm());
      }
    }
    return adUnitNamesArray;
  }

  // Overriding here to return mediation ao handler specific functions
  @Override
  public boolean setFlagsForAppOpenAds(@NonNull String shouldSurface, @NonNull String clubEnabled, @NonNull String itAsAppOpenMapString) {
    // shouldSurface "1" takes priority over clubEnabled. A non-numeric multiplier string makes
    // parseDouble throw NumberFormatException, which reaches the caller before any flag is set.
    if (shouldSurface.equals("1")) { // when we fetch the ads for app open from the flags received by IT, set the switch
      setItCompareSwitchForAppOpen(true);
      setItAsAppOpenMultiplierValue(Double.parseDouble(itAsAppOpenMapString));
    } else if (clubEnabled.equals("1")) { // when we fetch the ads for app open from the clubbing flags set the switch
      setIsAppOpenBackfillSwitchEnabled(true);
    }
    // Eligibility is set even when neither flag is "1", and the decision maker then starts
    // app-open ad initialization.
    setAppOpenExpEligible(true);
    Mediation.getInstance().getDecisionMaker().checkAndInitAppOpenAds();
    return true;
  }

  @Override
  public double getAdjustedCpm(AdUnit adUnitForName) {
    // Here the multiplier applies to interstitial and backfill units whatever the compare switch
    // is; getCpmComparisonMultiplier below also checks the switch.
    if (adUnitForName == null) return 0;
     double cpm = adUnitForName.getCpm();

    // multiplying ad price with adjusted factor for interstitial and backfill ads
    if (adUnitForName.isInterstitialAdUnit() || adUnitForName.isRvBackfillAdUnit()) return cpm * getItAsAppOpenMultiplierValue();

    return cpm;
  }

  @Override
  public double getCpmComparisonMultiplier(AdUnit adUnit) {
    // multiplying ad price with adjusted factor for interstitial and backfill ads
    boolean isAdUnitApplicableForMultiplier = adUnit.isInterstitialShownAsAppOpen() || adUnit.isRvBackfillShownAsAppOpen();
    // Only units shown as app open are scaled; every other unit gets a factor of 1.
    if (!isAdUnitApplicableForMultiplier) return 1;
    return getIsItCompareSwitchOnForAppOpen() ? getItAsAppOpenMultiplierValue() : 1;
  }
}
