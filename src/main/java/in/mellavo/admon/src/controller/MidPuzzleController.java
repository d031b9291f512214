/*
 * Decides which ad unit names may be offered at a mid-puzzle break, sends the matching
 * availability and view-request tracking, and asks the mediation decision maker to show one of
 * them. The midPuzzleEligible flag gates everything: until setMidPuzzleEligible runs,
 * getEligibleAdUnitNames yields an empty string, so no unit name can be offered. The eligible list
 * comes from the mediation IT handler as a colon-separated string, has rewarded units stripped
 * when force close forbids rewarded video, and may then be ordered by adjusted cpm. Every call
 * reads its collaborators afresh from the Mediation singleton, and rvNotShownDueToForceClose
 * carries one result from showAnyAdAvailable to callers.
 */
package in.mellavo.admon.src.controller;

import android.util.Log;

import in.mellavo.admon.adSources.postbid.PostBidConstants;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.feature.forceCloseAds.ForceCloseAds;
import in.mellavo.admon.src.model.FileManager;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class MidPuzzleController {
    /**
     * Set true only by getMidPuzzleAdUnitToSurface(true) and reset to false by showAnyAdAvailable
     * when nothing is shown; after a shown ad it keeps its value until the public setter changes
     * it.
     */
    private boolean rvNotShownDueToForceClose = false;
    /**
     * One-way flag within this class: setMidPuzzleEligible sets it true and nothing here clears
     * it.
     */
    private boolean midPuzzleEligible = false;

    public MidPuzzleController() {

    }

    /**
     * Returns the eligible names, highest adjusted cpm first when that mode is on. While init is
     * pending it returns {""}, a one-element array, and an empty eligible string also splits to
     * {""}, so a length == 0 check alone does not catch either case and would pass "" on as the
     * unit name.
     */
    private String[] getMidPuzzleAdUnitToSurface(boolean shouldPerformAdavailableCheckForForceClose) {
        Mediation mediation = Mediation.getInstance();
        String[] adUnitNamesToSurface = {""};

        if (mediation.getMediationInitPending()) {
            return adUnitNamesToSurface;
        }

        String eligibleAdUnitsName = getEligibleAdUnitNames();
        String[] eligibleAdPlacementsArray = eligibleAdUnitsName.split(":");

        // If an AdUnit lookup or cpm call throws, the failure is logged and reported, and the
        // array is returned in whatever order the sort left it.
        try {
            if(mediation.getMediationItHandler().shouldShowHighestCpmAdUnit()) {
                // highest adjusted cpm first
                Arrays.sort(eligibleAdPlacementsArray, (o1, o2) -> {
                    // The lambda looks up o2 first, so higher cpm sorts earlier: with A at 2.0 and
                    // B at 3.0, compare(A, B) is Double.compare(3.0, 2.0) = 1 and B comes first.
                    AdUnit adUnit1 = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(o2);
                    double cpm1 = Mediation.getInstance().getMediationItHandler().getAdjustedCpm(adUnit1);
                    AdUnit adUnit2 = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(o1);
                    double cpm2 = Mediation.getInstance().getMediationItHandler().getAdjustedCpm(adUnit2);
                    return Double.compare(cpm1, cpm2);
                });
            }
        }
        catch (Exception e) {
            Log.d("DTC", "mediation log: getMidPuzzleAdPlacementToSurface exception " + e.getMessage());
            Analytics.logException(e);
        }

        // The IT handler's list is used only for the force-close check below; the method still
        // returns the eligible list, not this one.
        boolean ignoreMultipleImpCheck = true;
        String[] itAdUnitsToSurface = mediation.getMediationItHandler().getItAdUnitsToSurface(ignoreMultipleImpCheck);

        if(shouldPerformAdavailableCheckForForceClose) {
            boolean forceCloseFlag = mediation.getFeatureController().getForceCloseAds().getMidPuzzleAdForceCloseFlag();
            boolean canShowRvInMidPuzzleAd = mediation.getFeatureController().getForceCloseAds().getCanShowRvInMidPuzzleAd();
            // Only the first IT unit is checked, and the length test stops an empty array before
            // it is indexed.
            if (forceCloseFlag && !canShowRvInMidPuzzleAd && (itAdUnitsToSurface.length > 0
                    && (itAdUnitsToSurface[0].equals("VIDEO_1")
                    || itAdUnitsToSurface[0].equals("VIDEO_2")))) {
                setRvNotShownDueToForceClose(true);
            }
        }
        return eligibleAdPlacementsArray;
    }

    /**
     * Returns 1 for units with neither flag; when both flags are set, the rewarded-video
     * multiplier wins because it is tested first.
     */
    public double getCpmComparisonMultiplier(AdUnit adUnit) {
        if(adUnit.isRvShownAsMidPuzzleAd()) {
            return Mediation.getInstance().getMediationItHandler().getRvMultiplierValue();
        }
        else if(adUnit.isRvBackFillShownAsMidPuzzleAd()) {
            return Mediation.getInstance().getMediationItHandler().getRvbMultiplierValue();
        }

        return 1;
    }

    public String getEligibleAdUnitNames() {
        String eligibleAdUnitsName = "";

        if(!getMidPuzzleEligible()) {
            return eligibleAdUnitsName;
        }

        eligibleAdUnitsName = Mediation.getInstance().getMediationItHandler().getEligibleAdUnitNames();

        ForceCloseAds forceCloseAdsObj = Mediation.getInstance().getFeatureController().getForceCloseAds();
        boolean forceCloseFlag = forceCloseAdsObj.getMidPuzzleAdForceCloseFlag();
        boolean canShowRvInMidPuzzleAd = forceCloseAdsObj.getCanShowRvInMidPuzzleAd();
        // Rewarded units are removed by exact name and the rest rejoined, so "VIDEO_1:A:VIDEO_2"
        // becomes "A"; List.remove drops only the first copy of a duplicated name.
        if(forceCloseFlag && !canShowRvInMidPuzzleAd) {
            String[] eligibleAdUnits = eligibleAdUnitsName.split(":");
            List<String> eligibleAdUnitsList = Arrays.stream(eligibleAdUnits).collect(Collectors.toList());
            eligibleAdUnitsList.remove("VIDEO_1");
            eligibleAdUnitsList.remove("VIDEO_2");
            eligibleAdUnitsList.remove(PostBidConstants.Companion.getPB_REWARDED_AD_UNIT_NAME());
            eligibleAdUnitsName = String.join(":", eligibleAdUnitsList);
        }

        return eligibleAdUnitsName;
    }

    public String[] getEligibleSortedAdUnitCpmArray(boolean isAdjustedCpmNeeded) {
        // Each entry becomes "name:cpm" in the order of the eligible list, for example
        // "A:1.500000" for a cpm of 1.5; Locale.US keeps the decimal separator a dot, and a name
        // with no AdUnit gets ":0".
        String[] eligibleAdUnitCpmArray = getEligibleAdUnitNames().split(":");

        for(int i=0; i<eligibleAdUnitCpmArray.length; i++) {
            AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(eligibleAdUnitCpmArray[i]);
            if(adUnit == null) {
                eligibleAdUnitCpmArray[i] = eligibleAdUnitCpmArray[i]+":"+0;
                continue;
            }
            if(isAdjustedCpmNeeded) {
                eligibleAdUnitCpmArray[i] = eligibleAdUnitCpmArray[i]+":"+ String.format(Locale.US, "%.6f", Mediation.getInstance().getMediationItHandler().getAdjustedCpm(adUnit));
            }
            else {
                eligibleAdUnitCpmArray[i] = eligibleAdUnitCpmArray[i]+":"+ String.format(Locale.US, "%.6f", adUnit.getCpm());
            }
        }
        return eligibleAdUnitCpmArray;
    }

    public boolean getMidPuzzleEligible() {
        return midPuzzleEligible;
    }

    /**
     * Adds the stored value to the time passed since the last app resume: stored 30000, resume at
     * 1000000 and now 1010000 give 40000.
     */
    public long getTimeSinceLastMp() {
        long prefsTimeSinceLastMp = FileManager.getLongDataFromSharedPref("prefs_mediation", "time_since_last_mp");
        long lastAppResumeTimeMillis = FileManager.getLongDataFromSharedPref("prefs_mediation", "last_app_resume_time");
        long timeSinceLastMp = MediationUtil.getCurrentTimestamp() - lastAppResumeTimeMillis + prefsTimeSinceLastMp;
        return timeSinceLastMp;
    }

    public boolean isAnyAdAvailable(boolean isLoadAdStatusCheckNeeded) {
        if (Mediation.getInstance().getMediationInitPending()) {
            return false;
        }

        String eligibleAdUnitsName = "";

        eligibleAdUnitsName = getEligibleAdUnitNames();

        return Mediation.getInstance().getDecisionMaker().isAnyAdUnitAvailable(eligibleAdUnitsName, 5);
    }

    public boolean isRvNotShownDueToForceClose() {
        return rvNotShownDueToForceClose;
    }

    public void sendMidPuzzleAdAvailableTracking(String midPuzzleSessionCount, String midPuzzleDauCount, String mpType) {
        Mediation mediation = Mediation.getInstance();
        if (mediation.getMediationInitPending()) {
            return;
        }

        // Passing false means this tracking path never sets rvNotShownDueToForceClose.
        String[] adUnitNamesToSurface = getMidPuzzleAdUnitToSurface(false);
        // An empty array occurs when the eligible string holds only colons; the {""} case passes
        // this test and is filtered by the isEmpty check below.
        if(adUnitNamesToSurface.length == 0){
            return;
        }

        String adUnitNameToSurface = adUnitNamesToSurface[0];

        int mpDauCount = -1;

        // A count that does not parse leaves -1, which forces impsPerDauCheck to false.
        try {
            mpDauCount = Integer.parseInt(midPuzzleDauCount);
        } catch (Exception e) {
            Log.d("DTC", "mediation log: sendMidPuzzleAdAvailableTrackingNative - exception occurred " + e.getMessage());
        }

        boolean impsPerDauCheck = true;
        // The check fails when the count is unknown, or when the per-DAU feature is on and denies
        // this count.
        if(mpDauCount == -1 || (mediation.getFeatureController().getItImprovement().getIsITImpsPerDauOn() && !mediation.getFeatureController().getItImprovement().canShowITForITImpsPerDau(mpDauCount))) {
            impsPerDauCheck = false;
        }

        if(!adUnitNameToSurface.isEmpty()) {
            // The failed check is sent inverted, so true reports that the per-DAU rule blocked the
            // ad.
            TrackingHandler.getInstance().sendAdAvailableTracking("mid_interstitial", adUnitNameToSurface, midPuzzleSessionCount, !impsPerDauCheck, mpType);
        }

        // Cooldown is updated only for a parsed count that failed the check: a cooldown time of 60
        // and a count of 45 send "15".
        if(mpDauCount != -1 && !impsPerDauCheck) {
            int mpCooldownTimer = mediation.getFeatureController().getItImprovement().getItImprovementsCoolDownTime();
            int mpCooldownCountInSeconds = mpCooldownTimer - mpDauCount;
            mediation.getMediationItHandler().updateUserCoolDownTimeNative(String.valueOf(mpCooldownCountInSeconds));
        }
    }

    public void sendMidPuzzleAdGameViewRequestTracking(String mpType) {
        Mediation mediation = Mediation.getInstance();
        if (mediation.getMediationInitPending()) {
            return;
        }

        String[] adUnitNamesToSurface = getMidPuzzleAdUnitToSurface(false);
        // Unlike the availability path, an empty first name stops here before any tracking is
        // sent.
        if(adUnitNamesToSurface.length == 0 || adUnitNamesToSurface[0].isEmpty()){
            return;
        }

        String adUnitNameToSurface = adUnitNamesToSurface[0];

        TrackingHandler.getInstance().sendGameViewRequestTracking(adUnitNameToSurface, "mid_interstitial", mpType, 1);
    }

    public void setMidPuzzleEligible() {
        midPuzzleEligible = true;
    }

    public void setRvNotShownDueToForceClose(boolean rvNotShownDueToForceClose) {
        this.rvNotShownDueToForceClose = rvNotShownDueToForceClose;
    }

    public boolean showAnyAdAvailable() {
        Mediation mediation = Mediation.getInstance();
        if (mediation.getMediationInitPending()) {
            return false;
        }

        // Passing true lets the force-close check record that rewarded video was skipped.
        String[] adUnitNamesToSurface = getMidPuzzleAdUnitToSurface(true);
        if (adUnitNamesToSurface.length == 0) {
            return false;
        }

        StringBuilder adUnitAvailabilityStringBuilder = new StringBuilder();
        // Builds one string with no separator between entries, for example "A@trueB@false".
        for(String s: adUnitNamesToSurface) {
            String availabilityString = mediation.getDecisionMaker().isAnyAdUnitAvailable(s, 5) ? "@true" : "@false";
            adUnitAvailabilityStringBuilder.append(s + availabilityString);
        }
        Track.trackCounter("debug", "interstitial", "view_request", Mediation.getInstance().getMediationItHandler().shouldShowHighestCpmAdUnit() ? "true" : "false", adUnitAvailabilityStringBuilder.toString(), "", "", "", "");
        Log.d("DTC", "mediation log: MediationItHandler: showAnyAdAvailableNative: " + Arrays.toString(adUnitNamesToSurface));
        // The whole ordered array goes to the decision maker, which chooses which available unit
        // to show.
        boolean isAdShown = mediation.getDecisionMaker().showAnyAdUnitAvailable(adUnitNamesToSurface, 5);
        // A shown ad records a pause with the MID_PUZZLE_AD reason; a failed show clears the
        // force-close flag set during this call.
        if(isAdShown) {
            mediation.setIsAdAppPause(true, "MID_PUZZLE_AD");
        }
        else {
            setRvNotShownDueToForceClose(false);
        }
        return isAdShown;
    }
}
