/*
 * Wraps banner operations for the mediation layer. It builds the eligible banner list from the
 * banner model's name map, asks the decision maker whether any unit is available or to show one,
 * hides banners and toggles the Flutter banner view. A pending flag links showing to debug
 * tracking: showAnyAdAvailable sets it, and if it is still set after the show call returns, a
 * failed show status is tracked. The name:cpm array is sorted and formatted by raw cpm with no
 * multiplier.
 */
package in.mellavo.admon.src.controller;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.model.DecisionMaker;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterViewActivity;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public class BannerController {

  /**
   * Set before every show attempt; only sendShowStatusTracking(true) clears it.
   */
  private boolean showTrackingPending = false;
  private boolean showFlutterBanner = false;

  public boolean getShouldShowFlutterBanner() {
    return showFlutterBanner;
  }

  public void setShouldShowFlutterBanner(boolean setShouldShow) {
    showFlutterBanner = setShouldShow;
  }

  public boolean showOrHideFlutterBanner(String command) {
    // Only the exact string "true" shows the banner; any other value hides it, and the method
    // always returns true.
    FlutterViewActivity.showOrHideBanner(command.equals("true"));
    return true;
  }

  public void showOrHideFlutterBanner(boolean show) {
    Mediation.getInstance().getDecisionMaker().showOrHideFlutterBanner(Mediation.getInstance().getMActivity(true), show);
  }

  public void addBannerToFlutterView() {
    Mediation.getInstance().getDecisionMaker().addBannerToFlutterView(Mediation.getInstance().getMActivity(true));
  }

  public String getEligibleAdUnitNames() {
    // Join all banner ad unit names with ":" and drop invalid ones
    Set<String> bannerAdUnitKeySet = Mediation.getInstance().getBannerAdModel().getNameToAdUnitMap().keySet();
    // Every name gets a trailing ":", e.g. keys A and B give "A:B:" before invalid names are
    // filtered out.
    StringBuilder stringBuilder = new StringBuilder();
    for(String key: bannerAdUnitKeySet) {
      stringBuilder.append(key).append(":");
    }
    String adUnitNames = stringBuilder.toString();
    adUnitNames = Mediation.getInstance().getDecisionMaker().filterInvalidAdUnitNames(adUnitNames);
    return adUnitNames;
  }

  public boolean isAnyAdAvailable(boolean checkForTracking) {
    // Returns false while mediation init is pending; 2 is the type value also passed when showing.
    if(Mediation.getInstance().getMediationInitPending()) return false;
    String eligibleAdUnits = getEligibleAdUnitNames();
    return Mediation.getInstance().getDecisionMaker().isAnyAdUnitAvailable(eligibleAdUnits, 2);
  }

  public boolean showAnyAdAvailable() {
    Mediation.getInstance().getBannerAdModel().setGameViewRequestTime();
    String adUnitNames = getEligibleAdUnitNames();
    // String.split drops trailing empty strings, so a trailing ":" yields no empty name.
    String[] adUnitNamesArray = adUnitNames.split(":");
    showTrackingPending = true;
    boolean isAdSet = Mediation.getInstance().getDecisionMaker().showAnyAdUnitAvailable(adUnitNamesArray, 2);
    // Still set means nothing cleared it during the show, so a failure is tracked. Passing false
    // leaves the flag set, so a later call with true can report again.
    if(showTrackingPending) {
      sendShowStatusTracking(false);
    }
    return isAdSet;
  }

  public boolean hideBanner() {
    if(Mediation.getInstance().getMediationInitPending()) return false;
    return Mediation.getInstance().getDecisionMaker().hideBanner();
  }

  public void sendShowStatusTracking(boolean resetPendingState) {
    try {
      if (showTrackingPending) {
        MaxAds maxAdObj = MaxAds.getInstance();
        // The extra fields are
        // adUnitsComputed@maxInitComplete@anyBannerAvailable@anyBannerLoadInProgress@.
        Track.trackCounter("ad_tracking_debug", "BANNER", "show_status", "", (maxAdObj.getMaxMediationBannerHandler().isAnyBannerAvailable()? "True": "False"), (maxAdObj.getAdUnitsComputed()? "True": "False") + "@" + (maxAdObj.getMaxInitComplete()? "True": "False") + "@" + (maxAdObj.getMaxMediationBannerHandler().isAnyBannerAvailable()? "True": "False") + "@" + (maxAdObj.getMaxMediationBannerHandler().isAnyBannerLoadInProgress()? "True": "False") + "@", "", "", "");
      }
      // The reset happens even when nothing was tracked, but an exception thrown above skips it
      // and leaves the flag set.
      if (resetPendingState) {
        showTrackingPending = false;
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
  }

  public String[] getEligibleSortedAdUnitCpmArray(boolean shouldUseMultiplier) {
    String adUnitNames = getEligibleAdUnitNames();
    String[] adUnitNamesArray = adUnitNames.split(":");
    DecisionMaker decisionMaker = Mediation.getInstance().getDecisionMaker();
    // Descending by raw cpm, with unknown names counted as 0.
    Arrays.sort(adUnitNamesArray, (adUnit1, adUnit2) -> {
      double adUnit1Price = decisionMaker.getAdUnitForAdUnitName(adUnit1)!= null ? decisionMaker.getAdUnitForAdUnitName(adUnit1).getCpm() : 0; // cpm per 1000
      double adUnit2Price = decisionMaker.getAdUnitForAdUnitName(adUnit2)!= null ? decisionMaker.getAdUnitForAdUnitName(adUnit2).getCpm() : 0; // cpm per 1000
      return Double.compare(adUnit2Price, adUnit1Price);
    });
    for(int i = 0; i < adUnitNamesArray.length; i++) {
      AdUnit adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitNamesArray[i]);
      if(adUnit == null) {
        // Unknown units get ":0", and the others get their cpm with six decimals in Locale.US.
        adUnitNamesArray[i] = adUnitNamesArray[i] + ":0";
      } else {
        adUnitNamesArray[i] = adUnitNamesArray[i] + ":" + String.format(Locale.US, "%.6f", adUnit.getCpm());
      }
    }
    return adUnitNamesArray;
  }
}
