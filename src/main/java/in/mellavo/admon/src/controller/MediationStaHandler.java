/*
 * Chooses and shows a screen-transition ad from the eligible ad units. Eligibility, multipliers
 * and the splash, reward and delay settings all come from the STA object of the ads SDK feature
 * controller. Ad unit lookups and the final show go through DecisionMaker. showAnyAdAvailable
 * filters the eligible names by whether app open units are loaded. It then compares cpm against a
 * recent average revenue, sorts the survivors by scaled cpm and posts the show to the main thread,
 * optionally after an ad break screen. Nothing runs while mediation init is pending.
 */
package in.mellavo.admon.src.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import in.mellavo.admon.features.screenTransitionAds.ScreenTransitionAds;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.model.DecisionMaker;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MediationStaHandler {
    private final DecisionMaker decisionMaker;
    private final Mediation mediation;
    /**
     * Created lazily on the main looper by the first scheduled show and reused afterwards.
     */
    private Handler handler;

    public MediationStaHandler(Mediation admonMediation) {
        mediation = admonMediation;
        decisionMaker = DecisionMaker.getInstance();
    }

    /**
     * Example: multipliers [0.8, 1.2], switch on and one app open unit loaded gives 0.8 for a
     * backfill unit; any other case gives 1.
     */
    public double getCpmComparisonMultiplier(AdUnit adUnit) {
        boolean adUnitPlacedInBackFill = adUnit.isRvBackFillShownAsScreenTransitionAd() || adUnit.isInterstitialShownAsScreenTransitionAd();
        if (!adUnitPlacedInBackFill) return 1;
        double[] itCompareMultipliers = getItCompareMultipliers();
        // Fewer than two multipliers means the config is unusable here, so no scaling is applied.
        if (itCompareMultipliers.length < 2) return 1;
        double multiplier = 1;
        if (getItCompareSwitch() && DecisionMaker.getInstance().numberOfAppOpenAdUnitsLoaded() > 0) multiplier = itCompareMultipliers[0];
        return multiplier;
    }

    public String getEligibleAdUnitNames() {
        // An empty string when STA is not eligible, which gives callers nothing to split or show.
        if (!Mediation.getInstance().getFeatureController().getAdsSdk().getStaEligibility()) return "";
        String adUnitEligibleAdUnitNames = decisionMaker.appendScreenTransitionAdUnitNames("APP_OPEN");
        return adUnitEligibleAdUnitNames;
    }

    public double[] getItCompareMultipliers() {
        double[] itCompareMultipliers = Mediation.getInstance().getFeatureController().getAdsSdk().getStaObj().getItCompareMultipliers();
        return itCompareMultipliers;
    }

    public boolean getItCompareSwitch() {
        boolean itCompareSwitch = Mediation.getInstance().getFeatureController().getAdsSdk().getStaObj().isEligibleForItAds();
        return itCompareSwitch;
    }

    /**
     * Adds the stored time since last STA to the time elapsed since the last app resume; e.g.
     * stored 30, resume 1000, now 1050 gives 80.
     */
    public long getTimeSinceLastSta() {
        long timeSinceLastSta = FileManager.getLongDataFromSharedPref("prefs_mediation", "time_since_last_sta");
        long lastAppResumeTime = FileManager.getLongDataFromSharedPref("prefs_mediation", "last_app_resume_time");
        long currentTimeStamp = MediationUtil.getCurrentTimestamp();
        return currentTimeStamp - lastAppResumeTime + timeSinceLastSta;
    }

    /**
     * Stays false while mediation init is pending or STA is ineligible; otherwise DecisionMaker
     * checks the eligible names, with the same 7 that the final show uses.
     */
    public boolean isAnyAdAvailable(boolean precache) {
        boolean isAnyAdAvailable = false;
        if (mediation.getMediationInitPending() == false) {
            boolean staEligibility = Mediation.getInstance().getFeatureController().getAdsSdk().getStaEligibility();
            if (staEligibility) {
                String adUnitEligibleAdUnitNames = getEligibleAdUnitNames();
                isAnyAdAvailable = decisionMaker.isAnyAdUnitAvailable(adUnitEligibleAdUnitNames, 7);
            }
        }
        return isAnyAdAvailable;
    }

    /**
     * The return value is true once a show has been scheduled; the actual show runs later on the
     * handler and may still find nothing to show.
     */
    protected boolean showAnyAdAvailable() {
        boolean adShown = false;
        if(mediation.getMediationInitPending() == false) {
            boolean staEligibility = Mediation.getInstance().getFeatureController().getAdsSdk().getStaEligibility();
            if (staEligibility) {
                boolean isAnyAdAvailable = isAnyAdAvailable(false);
                if (isAnyAdAvailable) {
                    boolean isAnyFullScreenAdPlaying = DecisionMaker.getInstance().isAnyFullScreenAdPlaying();
                    if (!isAnyFullScreenAdPlaying) {
                        // Set before filtering; the branch without app open units may reset it to
                        // false and return early.
                        adShown = true;
                        String adUnitAvailableAdUnitNames = getEligibleAdUnitNames();
                        String[] splitAdUnitNames = adUnitAvailableAdUnitNames.split(":");
                        double[] itCompareMultipliers = getItCompareMultipliers();
                        double multiplier1, multiplier2;
                        // Unlike getCpmComparisonMultiplier, this needs exactly two multipliers;
                        // any other length leaves both at 1.
                        if(itCompareMultipliers.length == 2) {
                            multiplier1 = itCompareMultipliers[0];
                            multiplier2 = itCompareMultipliers[1];
                        } else {
                            multiplier1 = multiplier2 = 1F;
                        }
                        int appOpenAdUnitsLoaded = DecisionMaker.getInstance().numberOfAppOpenAdUnitsLoaded();
                        boolean isAppOpenAvailable = appOpenAdUnitsLoaded > 0;
                        List<String> splitAdUnitNamesList = new ArrayList<>(Arrays.asList(splitAdUnitNames));
                        // With app open loaded, a multiplier1 of zero or less drops every
                        // interstitial and RV_BACKFILL unit, so only app open and other units
                        // compete.
                        if(isAppOpenAvailable) {
                            if(multiplier1 <= 0) {
                                splitAdUnitNamesList.removeIf(eligibleAdUnit -> eligibleAdUnit.toLowerCase().contains("INTERSTITIAL".toLowerCase()) || eligibleAdUnit.equals("RV_BACKFILL"));
                                Log.d("DTC", "mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: app open available, removed all it placements since multiplier1 is 0 " + splitAdUnitNamesList);
                            }
                        } else {
                            // Without app open, each remaining unit must beat the recent average
                            // revenue scaled by multiplier2 to stay in the list.
                            double avgRevenue = Mediation.getInstance().getFeatureController().getAdsSdk().getAvgRevenue(-1, 7, -1, 0, 25, true);
                            Log.d("DTC", "mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: app open not available, avgOfLast25ImpressionOfSta - multiplier2: " + avgRevenue + " - " + multiplier2);
                            // Keep only non app open ad units whose cpm beats the recent average times multiplier2
                            for (Iterator<String> it = splitAdUnitNamesList.iterator(); it.hasNext(); ) {
                                String strCurrentAdUnit = it.next();
                                AdUnit currentAdUnit = decisionMaker.getAdUnitForAdUnitName(strCurrentAdUnit);
                                // A name with no AdUnit keeps cpm 0, so it is removed unless the
                                // scaled average is negative.
                                double cpm = 0D;
                                if(currentAdUnit != null) {
                                    // Dividing by 1000 puts cpm on the same scale as avgRevenue;
                                    // e.g. cpm 1500 becomes 1.5, which survives an average of 1.0
                                    // with multiplier2 1.2, since 1.5 > 1.2.
                                    cpm = decisionMaker.getAdUnitForAdUnitName(strCurrentAdUnit).getCpm() / 1000D;
                                }
                                Log.d("DTC", "mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: current adUnit cpm " + strCurrentAdUnit + " " + cpm);
                                // App open names are always dropped here, since no app open unit
                                // is loaded in this branch.
                                if(strCurrentAdUnit.toLowerCase().contains("APP_OPEN".toLowerCase()) || cpm <= avgRevenue * multiplier2) {
                                    it.remove();
                                }
                            }
                            Log.d("DTC", "mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: updated adUnits data post comparison with avg " + splitAdUnitNamesList);
                            // When nothing survives, the default interstitial names, plus
                            // RV_BACKFILL if VI is enabled, are tracked with their cpms, and the
                            // method returns false without showing.
                            if(splitAdUnitNamesList.isEmpty()) {
                                Log.d("DTC", "mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: none of the adUnit is available because of avg * multiplier2 is greater than or equal to all adUnits cpm " + (avgRevenue * multiplier2));
                                String filteredAdUnitsByEligibilityAndCpm = DecisionMaker.getInstance().getDefaultInterstitialAdUnitNames();
                                if(Mediation.getInstance().getFeatureController().getAdsSdk().isViEnabled()) {
                                    filteredAdUnitsByEligibilityAndCpm += "@" + "RV_BACKFILL";
                                }
                                // The names are joined with "@", so splitting on "@" rebuilds the
                                // list; each cpm is multiplied by 1000 and formatted to two places
                                // in US locale.
                                String[] itCompareLongCpms = filteredAdUnitsByEligibilityAndCpm.split("@");
                                StringBuilder itCompareLongAdCpmsSB = new StringBuilder();
                                for (String s : itCompareLongCpms) {
                                    double actualAvg = 0D;
                                    if (DecisionMaker.getInstance().getAdUnitForAdUnitName(s) != null)
                                        actualAvg = DecisionMaker.getInstance().getAdUnitForAdUnitName(s).getCpm() * 1000D;
                                    itCompareLongAdCpmsSB.append(String.format(Locale.US, "%.2f", actualAvg));
                                    itCompareLongAdCpmsSB.append("@");
                                }
                                // Strips the trailing "@" left by the loop, so two units give
                                // "a@b" and not "a@b@".
                                if (!itCompareLongAdCpmsSB.toString().isEmpty())
                                    itCompareLongAdCpmsSB = new StringBuilder(itCompareLongAdCpmsSB.substring(0, itCompareLongAdCpmsSB.length() - 1));
                                Track.trackCounter("ad_tracking_max", "screen_transition", "multiplier2_fail_condition", "", multiplier2 + "@" + avgRevenue * 1000D, itCompareLongAdCpmsSB.toString(),"","","");
                                adShown = false;
                                return adShown;
                            }
                            adShown = true;
                        }
                        String[] finalAdUnitNamesArray = splitAdUnitNamesList.toArray(new String[0]);
                        // multiplier1 scales the sort only when the compare switch is on and an
                        // app open unit is loaded; otherwise every unit is compared at its raw
                        // cpm.
                        if (!getItCompareSwitch() || !isAppOpenAvailable) multiplier1 = 1;
                        Log.d("DTC", "mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: multiplier1 value used for comparison " + multiplier1);
                        // Copied into an effectively final local so the comparator and logging
                        // lambdas can capture it.
                        double finalMultiplier1 = multiplier1;
                        // Sort by descending cpm, interstitial and rv backfill cpms scaled by multiplier1
                        Arrays.sort(finalAdUnitNamesArray, (a, b) -> {
                            double aCpm = 0D;
                            if (decisionMaker.getAdUnitForAdUnitName(a) != null)
                                aCpm = decisionMaker.getAdUnitForAdUnitName(a).getCpm();
                            double bCpm = 0D;
                            if (decisionMaker.getAdUnitForAdUnitName(b) != null)
                                bCpm = decisionMaker.getAdUnitForAdUnitName(b).getCpm();
                            if (a.toLowerCase().contains("INTERSTITIAL".toLowerCase()) || a.equals("RV_BACKFILL"))
                                aCpm = aCpm * finalMultiplier1;
                            if (b.toLowerCase().contains("INTERSTITIAL".toLowerCase()) || b.equals("RV_BACKFILL"))
                                bCpm = bCpm * finalMultiplier1;
                            return Double.compare(bCpm, aCpm);
                        });
                        List<String> adUnitFinalCpms = new ArrayList<>();
                        for (String s : finalAdUnitNamesArray) {
                            // The logged values apply finalMultiplier1 to every unit, app open
                            // included, so they can differ from the keys the sort used.
                            double cpm = (decisionMaker.getAdUnitForAdUnitName(s) != null ? decisionMaker.getAdUnitForAdUnitName(s).getCpm() : 0D) * finalMultiplier1;
                            adUnitFinalCpms.add(String.valueOf(cpm));
                        }
                        Log.d("DTC", "mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: final adUnitNames: " + Arrays.toString(finalAdUnitNamesArray));
                        Log.d("DTC", "mediation log: MediationStaHandler: sta: showAnyPlacementAvailableNative: final adUnitCPMs: " + adUnitFinalCpms);
                        ScreenTransitionAds staObj = Mediation.getInstance().getFeatureController().getAdsSdk().getStaObj();
                        boolean splashScreenSwitch = staObj.getSplashScreenSwitch();
                        int delay = staObj.getShowCallDelayVal();
                        boolean rewardFlowSwitch = staObj.getRewardFlowSwitch();
                        int rewardValue = staObj.getRewardValue();
                        // The ad break screen shows only when the reward flow and splash switches
                        // are both on and the reward is positive; otherwise the delay is forced to
                        // 0 so the show is posted at once.
                        if (rewardFlowSwitch && splashScreenSwitch && rewardValue > 0) {
                            Mediation.getInstance().showAdBreakScreen(delay, rewardValue, "SCREEN_TRANSITION");
                        } else {
                            delay = 0;
                        }
                        if (handler == null) {
                            handler = new Handler(Looper.getMainLooper());
                        }
                        // Copied so the posted lambda can capture it; the delay is in seconds,
                        // multiplied by 1000 for postDelayed.
                        int finalDelay = delay;
                        handler.postDelayed(() -> {
                            // Tries the sorted names in order on the main thread; only a
                            // successful show marks the app as paused for a screen-transition ad.
                            boolean staShown = decisionMaker.showAnyAdUnitAvailable(finalAdUnitNamesArray, 7);
                            if (staShown) {
                                mediation.setIsAdAppPause(true, "SCREEN_TRANSITION");
                            }
                        }, finalDelay * 1000L);
                    }
                }
            }
        }
        return adShown;
    }
}
