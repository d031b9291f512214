/*
 * Closes a showing full-screen ad early after a set delay, with separate settings for
 * interstitials, rewarded videos and mid puzzle ads. Setup reads runtime strings chosen by
 * experiment variants into a ForceCloseAdsRuntime and decides per-type eligibility from the payer
 * flag and the user's calendar-day cohort. It then downloads or loads a JSON file whose callbacks
 * fill the per-type lists of enabled networks. When an ad is displayed, onAdDisplayed picks a
 * delay and posts timers on the main thread. The close happens only once the timer has fired, a
 * grant is approved, the app is paused for the ad and the ad was not clicked. onAdHidden cancels
 * the timers and resets the per-ad flags.
 */
package in.mellavo.admon.src.feature.forceCloseAds;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.safedk.android.utils.Logger;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.DownloadManagerCallbacks;
import in.mellavo.admon.src.supplemental.DownloadManagerUtil;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ForceCloseAds implements DownloadManagerCallbacks {
    /**
     * Timers run on the UI thread, and onAdHidden cancels them by passing these same Runnable
     * instances to removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by onAdClicked; a click blocks closeCurrentAd until onAdHidden clears the flag.
     */
    private boolean isAdClicked = false;
    /**
     * These local switches turn true only after the runtime switch is on and the payer-flag check
     * passes; isFeatureStarted reads them, not the runtime's switches.
     */
    private boolean itSwitch = false;
    private boolean rvSwitch = false;
    private boolean midPuzzleAdSwitch = false;
    /**
     * Delays are in seconds, and -1 means none was chosen; each one is picked per cohort by
     * updateForceCloseTime.
     */
    private int itForceCloseTime = -1;
    private int rvForceCloseTime = -1;
    private int rvAsItForceCloseTime = -1;
    private int midPuzzleAdForceCloseTime = -1;
    private int rvAsMidPuzzleAdForceCloseTime = -1;
    /**
     * grantApproved and onForceCloseTimerReached must both be true for closeCurrentAd to act.
     * Whichever becomes true last triggers the close.
     */
    private boolean grantApproved = false;
    /**
     * Stays true after a successful close until onAdHidden resets it.
     */
    private boolean didForceCloseAd = false;
    private boolean onForceCloseTimerReached = false;
    private final List<String> itEnabledNetworks = new ArrayList<>();
    private final List<String> rvEnabledNetworks = new ArrayList<>();
    private final List<String> midPuzzleAdsEnabledNetworks = new ArrayList<>();
    private final ForceCloseAdsRuntime forceCloseAdsRuntime = new ForceCloseAdsRuntime();
    /**
     * Once a file load has succeeded, later setup calls read the stored file instead of
     * downloading it again.
     */
    private boolean networkFileLoadSuccess = false;
    /**
     * Makes IT eligibility run once per instance, whether reached through updateEligibility or
     * initializeItAd.
     */
    private boolean itEligibilityChecked = false;
    /**
     * Holds seconds while onAdDisplayed picks the delay and milliseconds once the close is
     * scheduled; -1 means no close is pending.
     */
    private long forceCloseTime = -1;
    /**
     * Posted with a 15 s delay for rewarded ads flagged by isRvShownAsRewarded, in place of
     * granting at once.
     */
    private final Runnable onGrantApprovedRunnable = new Runnable() {
        @Override
        public void run() {
            grantApproved = true;
            closeCurrentAd();
        }
    };
    /**
     * Posted for the chosen delay; it marks the timer as reached and attempts the close.
     */
    private final Runnable closeCurrentAdRunnable = new Runnable() {
        @Override
        public void run() {
            onForceCloseTimerReached = true;
            closeCurrentAd();
        }
    };

    /**
     * Gathers the payer status and calendar-day bucket that initializeItAd needs before checking
     * IT eligibility.
     */
    private void updateItEligibility() {
        String isPayer = Mediation.getInstance().gameSpecificAdmonCallback.getIsPayer();
        int userBucket = Mediation.getInstance().getFeatureController().getAdsSdk().getHistoricClient().getCalenderDayForUser();
        updateItEligibility(isPayer, userBucket);
    }

    private void updateItEligibility(String isPayer, int userBucket) {
        // A later call returns here even if loadItRuntime has since replaced the runtime, so the
        // first evaluation stands.
        if (itEligibilityChecked) {
            return;
        }
        itEligibilityChecked = true;
        // The runtime must have parsed IT settings with its switch on; otherwise itSwitch stays
        // false and both IT delays stay -1.
        if (forceCloseAdsRuntime.itRuntimeParsed && forceCloseAdsRuntime.itSwitch) {
            boolean isPayerFlagEligible = MediationUtil.getPayerFlagEligibility(forceCloseAdsRuntime.itPayerFlag, isPayer);
            if (!isPayerFlagEligible) {
                Log.d("DTC", "mediation log: forceClose: user payer flag is not eligible for force close IT ads");
                return;
            }
            Log.d("DTC", "mediation log: forceClose: Enabled for IT");
            itSwitch = true;
            itForceCloseTime = updateForceCloseTime(forceCloseAdsRuntime.itCohortBucket, forceCloseAdsRuntime.itForceCloseTime, userBucket);
            // The rewarded-as-interstitial delay is picked with the interstitial cohort buckets,
            // not a list of its own.
            rvAsItForceCloseTime = updateForceCloseTime(forceCloseAdsRuntime.itCohortBucket, forceCloseAdsRuntime.rvAsItForceCloseTime, userBucket);
        } else {
            Log.d("DTC", "mediation log: forceClose: user not eligible for IT force close ads");
        }
    }

    /**
     * Called from both runnables and from onGrantApproved. Because all four conditions are checked
     * here, the call that arrives last does the close and earlier calls do nothing.
     */
    private void closeCurrentAd() {
        Log.d("DTC", "mediation log: forceClose: closing current ad isAdClicked: " + isAdClicked + " isAppPause: " + Mediation.getInstance().getIsAdAppPause() + " grantApproved: " + grantApproved + " onForceCloseTimeReached: " + onForceCloseTimerReached);
        if (!isAdClicked && Mediation.getInstance().getIsAdAppPause() && grantApproved && onForceCloseTimerReached) {
            try {
                Context mActivity = Mediation.getInstance().getMActivity();
                // Flutter games get their activity through the overload taking true.
                if (Mediation.getInstance().isGameOnFlutterActivity()) {
                    mActivity = Mediation.getInstance().getMActivity(true);
                }
                if (mActivity == null) {
                    return;
                }
                // Bring the game activity back to the front, which closes the ad on top of it
                Intent intent = new Intent(mActivity.getApplicationContext(), mActivity.getClass());
                // NEW_TASK is needed to start from the application context. CLEAR_TOP and
                // SINGLE_TOP bring back the existing game activity instance and drop what is above
                // it, which is the ad.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Uses the same action and category as a launcher start of the game activity.
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(mActivity.getApplicationContext(), intent);
                Log.d("DTC", "mediation log: forceClose: Ad is closed");
                // Resets the timing state after the close, while didForceCloseAd stays true until
                // onAdHidden.
                forceCloseTime = -1;
                didForceCloseAd = true;
                grantApproved = false;
                onForceCloseTimerReached = false;
            } catch (Exception e) {
                // On failure the flags are left set, so a later onGrantApproved call can try
                // again.
                Log.d("DTC", "mediation log: forceClose: Error while force closing ad " + e);
                Analytics.logException(e);
            }
        }
    }

    private String getForceCloseConfigURL() {
        // The base comes from a system property with a default; a game id g1 and environment prod
        // give <base>/ps_core_web/runtime/g1/prod/force_close_network_names.json.
        String url = System.getProperty("crossy.server", "https://runtime-config.example") + "/ps_core_web/runtime/";
        url += Mediation.getInstance().gameSpecificAdmonCallback.getGameId() + "/";
        url += Mediation.getInstance().gameSpecificAdmonCallback.getEnvironment() + "/";
        url += "force_close_network_names.json";

        return url;
    }

    /**
     * Variant 1 selects set1 and any other nonzero value selects set2; initializeItAd has already
     * returned on 0. Only the interstitial string is passed, and the rewarded and mid puzzle
     * strings are empty.
     */
    private void loadItRuntime(int variant) {
        String runtimeString = "";
        String k = "";
        if (variant == 1) {
            k = "admon_force_close_inter_set1";
        } else {
            k = "admon_force_close_inter_set2";
        }
        runtimeString = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData(k);
        // When the runtime string is not valid, nothing is passed to the runtime.
        if (!MediationUtil.isStringValid(runtimeString)) {
            return;
        }
        forceCloseAdsRuntime.loadRuntimes(runtimeString, "", "");
    }

    /**
     * Each experiment maps variant 0 to an empty string, 1 to set1 and any other value to set2.
     * The three strings are then parsed together in one loadRuntimes call.
     */
    private void loadRuntime() {
        int forceCloseVariant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_inter_force_close");
        String interForceRid = "";

        int rewardedAsInterForceCloseVariant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_w2e_force_close");
        String rewardedAsInterForceRid = "";

        // Mid puzzle ads share the interstitial force close experiment
        int midPuzzleAdForceCloseVariant = forceCloseVariant;
        String midPuzzleAdForceCloseRid = "";

        if (forceCloseVariant != 0) {
            String experimentRid = "";

            if (forceCloseVariant == 1) {
                experimentRid = "admon_force_close_inter_set1";
            } else {
                experimentRid = "admon_force_close_inter_set2";
            }

            interForceRid = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData(experimentRid);
        }

        if (rewardedAsInterForceCloseVariant != 0) {
            String experimentRid = "";

            if (rewardedAsInterForceCloseVariant == 1) {
                experimentRid = "admon_force_close_w2e_set1";
            } else {
                experimentRid = "admon_force_close_w2e_set2";
            }

            rewardedAsInterForceRid = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData(experimentRid);
        }

        if (midPuzzleAdForceCloseVariant != 0) {
            String experimentRid = "";

            if (midPuzzleAdForceCloseVariant == 1) {
                experimentRid = "admon_force_close_inter_mid_set1";
            } else {
                experimentRid = "admon_force_close_inter_mid_set2";
            }

            midPuzzleAdForceCloseRid = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData(experimentRid);
        }

        forceCloseAdsRuntime.loadRuntimes(interForceRid, rewardedAsInterForceRid, midPuzzleAdForceCloseRid);
    }

    /**
     * Logs, then forwards to Context.startActivity; a null intent returns without starting
     * anything.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Fetches the payer status and bucket once and checks all three ad types; the IT part is
     * skipped if it was already checked.
     */
    private void updateEligibility() {
        String isPayer = Mediation.getInstance().gameSpecificAdmonCallback.getIsPayer();
        int userBucket = Mediation.getInstance().getFeatureController().getAdsSdk().getHistoricClient().getCalenderDayForUser();

        updateItEligibility(isPayer, userBucket);
        updateRvEligibility(isPayer, userBucket);
        updateMidPuzzleAdEligibility(isPayer, userBucket);
    }

    /**
     * Scans the cohorts from the end and stops at the last one that is eligible for the bucket; if
     * none are, index 0 is used. Example: cohorts [a,b,c] where only a and b are eligible give i=1
     * and return forceCloseTime.get(1). The time list must have an entry for every cohort index,
     * and an empty list makes get(0) throw.
     */
    private int updateForceCloseTime(List<Integer> cohort, List<Integer> forceCloseTime, int userBucket) {
        int i = cohort.size() - 1;
        while (i >= 0) {
            boolean isCohortEligible = MediationUtil.isUserCohortEligible(cohort.get(i), userBucket);
            if (isCohortEligible) {
                break;
            }
            i--;
        }
        if (i < 0) {
            i = 0;
        }
        return forceCloseTime.get(i);
    }

    /**
     * Unlike the IT check this has no once-only guard, so each updateEligibility call evaluates it
     * again.
     */
    private void updateMidPuzzleAdEligibility(String isPayer, int userBucket) {
        if (forceCloseAdsRuntime.midPuzzleAdRuntimeParsed && forceCloseAdsRuntime.midPuzzleAdSwitch) {
            boolean isPayerFlagEligible = MediationUtil.getPayerFlagEligibility(forceCloseAdsRuntime.midPuzzleAdPayerFlag, isPayer);
            if (!isPayerFlagEligible) {
                Log.d("DTC", "mediation log: forceClose: user payer flag is not eligible for force close Mid Puzzle ads");
                return;
            }
            Log.d("DTC", "mediation log: forceClose: Enabled for Mid Puzzle Ads");
            midPuzzleAdSwitch = true;
            midPuzzleAdForceCloseTime = updateForceCloseTime(forceCloseAdsRuntime.midPuzzleAdCohortBucket, forceCloseAdsRuntime.midPuzzleAdForceCloseTime, userBucket);
            rvAsMidPuzzleAdForceCloseTime = updateForceCloseTime(forceCloseAdsRuntime.midPuzzleAdCohortBucket, forceCloseAdsRuntime.rvAsMidPuzzleAdForceCloseTime, userBucket);
        } else {
            Log.d("DTC", "mediation log: forceClose: user not eligible for Mid Puzzle force close ads");
        }
    }

    /**
     * Each ad type is read only if its experiment variant is nonzero, its runtime switch is on and
     * its section exists. Variant 1 reads set_1 and variant 2 reads set_2.
     */
    private void updateNetworkNames(JSONObject data) {
        try {
            int forceCloseVariant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_inter_force_close");
            if (forceCloseVariant != 0 && forceCloseAdsRuntime.itSwitch && data.has("interstitials")) {
                JSONObject s1JSON = data.getJSONObject("interstitials");
                String setName = "";
                if (forceCloseVariant == 1) {
                    setName = "set_1";
                } else if (forceCloseVariant == 2) {
                    setName = "set_2";
                }
                if (s1JSON.has(setName)) {
                    JSONObject networkNames = s1JSON.getJSONObject(setName);
                    for (Iterator<String> it = networkNames.keys(); it.hasNext(); ) {
                        String network = it.next();
                        // Only values equal to the Integer 1 enable a network; a string "1" or a
                        // double 1.0 does not. Lists are appended to without clearing, so a
                        // repeated load adds the same names again, which contains() checks ignore.
                        if (networkNames.get(network).equals(1)) {
                            itEnabledNetworks.add(network);
                        }
                    }
                }
            }

            int forceCloseVideosVariant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_w2e_force_close");
            if (forceCloseVideosVariant != 0 && forceCloseAdsRuntime.rvSwitch && data.has("videos")) {
                JSONObject s2JSON = data.getJSONObject("videos");
                String setName = "";
                if (forceCloseVideosVariant == 1) {
                    setName = "set_1";
                } else if (forceCloseVideosVariant == 2) {
                    setName = "set_2";
                }
                if (s2JSON.has(setName)) {
                    JSONObject networkNames = s2JSON.getJSONObject(setName);
                    for (Iterator<String> it = networkNames.keys(); it.hasNext(); ) {
                        String network = it.next();
                        if (networkNames.get(network).equals(1)) {
                            rvEnabledNetworks.add(network);
                        }
                    }
                }
            }

            // Mid puzzle ads reuse the interstitial experiment variant, as loadRuntime does.
            int midPuzzleAdForceCloseVariant = forceCloseVariant;
            if (midPuzzleAdForceCloseVariant != 0 && forceCloseAdsRuntime.midPuzzleAdSwitch && data.has("mid_puzzle_ads")) {
                JSONObject s1JSON = data.getJSONObject("mid_puzzle_ads");
                String setName = "";
                if (midPuzzleAdForceCloseVariant == 1) {
                    setName = "set_1";
                } else if (midPuzzleAdForceCloseVariant == 2) {
                    setName = "set_2";
                }
                if (s1JSON.has(setName)) {
                    JSONObject networkNames = s1JSON.getJSONObject(setName);
                    for (Iterator<String> it = networkNames.keys(); it.hasNext(); ) {
                        String network = it.next();
                        if (networkNames.get(network).equals(1)) {
                            midPuzzleAdsEnabledNetworks.add(network);
                        }
                    }
                }
            }

            Log.d("DTC", "mediation log: forceClose: Network names for IT " + itEnabledNetworks);
            Log.d("DTC", "mediation log: forceClose: Network names for RV " + rvEnabledNetworks);
            Log.d("DTC", "mediation log: forceClose: Network names for Mid Puzzle Ads " + midPuzzleAdsEnabledNetworks);
        } catch (Exception e) {
            // A JSON error skips the remaining sections, while the lists keep any names already
            // added.
            Log.d("DTC", "mediation log: forceClose: Error while getting the values for IT, RV and Mid Puzzle Ads network names");
        }
    }

    /**
     * Rewarded videos get only one delay, and there is no once-only guard here.
     */
    private void updateRvEligibility(String isPayer, int userBucket) {
        if (forceCloseAdsRuntime.rvRuntimeParsed && forceCloseAdsRuntime.rvSwitch) {
            boolean isPayerFlagEligible = MediationUtil.getPayerFlagEligibility(forceCloseAdsRuntime.rvPayerFlag, isPayer);
            if (!isPayerFlagEligible) {
                Log.d("DTC", "mediation log: forceClose: user payer flag is not eligible for force close RV ads");
                return;
            }
            Log.d("DTC", "mediation log: forceClose: Enabled for RV");
            rvSwitch = true;
            rvForceCloseTime = updateForceCloseTime(forceCloseAdsRuntime.rvCohortBucket, forceCloseAdsRuntime.rvForceCloseTime, userBucket);
        } else {
            Log.d("DTC", "mediation log: forceClose: user not eligible for RV force close ads");
        }
    }

    /**
     * Reads the runtime value directly, with no payer or cohort check.
     */
    public boolean getCanShowRvInMidPuzzleAd() {
        return forceCloseAdsRuntime.rvAsMidPuzzleAdShow;
    }

    public boolean getDidForceCloseAd() {
        return didForceCloseAd;
    }

    /**
     * Converts a pending close from milliseconds back to seconds, so 20000 gives 20; -1 is
     * returned unchanged.
     */
    public long getForceCloseTime() {
        long fc = forceCloseTime;
        if (fc != -1) {
            fc = fc / 1000;
        }
        return fc;
    }

    public int getItForceCloseTime() {
        return itForceCloseTime;
    }

    public boolean getItSwitch() {
        return itSwitch;
    }

    public boolean getMidPuzzleAdForceCloseFlag() {
        return midPuzzleAdSwitch;
    }

    /**
     * Order matters: the runtime must be loaded before eligibility, and eligibility must be set
     * before the file. onFileDownloadSuccess loads the file only when a local switch is on, and
     * updateNetworkNames reads the runtime switches.
     */
    public void initialize() {
        loadRuntime();
        updateEligibility();
        if (!networkFileLoadSuccess) {
            DownloadManagerUtil.downloadJsonFile(Mediation.getInstance().getMActivity(), getForceCloseConfigURL(), "force_close_network_names.json", this);
        } else {
            DownloadManagerUtil.loadJsonFile(Mediation.getInstance().getMActivity(), "force_close_network_names.json", this);
        }
    }

    /**
     * Variant 0 means no interstitial experiment, so nothing is loaded or fetched.
     */
    public void initializeItAd(int variant) {
        if (variant == 0) {
            return;
        }
        loadItRuntime(variant);
        updateItEligibility();
        if (!networkFileLoadSuccess) {
            DownloadManagerUtil.downloadJsonFile(Mediation.getInstance().getMActivity(), getForceCloseConfigURL(), "force_close_network_names.json", this);
        } else {
            DownloadManagerUtil.loadJsonFile(Mediation.getInstance().getMActivity(), "force_close_network_names.json", this);
        }
    }

    public boolean isFeatureStarted() {
        return itSwitch || rvSwitch || midPuzzleAdSwitch;
    }

    /**
     * Clicks are ignored unless some ad type is enabled.
     */
    public void onAdClicked() {
        if (!isFeatureStarted()) {
            return;
        }
        isAdClicked = true;
    }

    /**
     * Example: an interstitial from an enabled network with itSwitch true and itForceCloseTime 20
     * sets grantApproved and posts the close for 20000 ms. currentlyUsedAs values other than 1, 3
     * and 5 leave the ad ineligible.
     */
    public void onAdDisplayed(AdUnit ad) {
        boolean eligibleAd = false;
        forceCloseTime = -1;
        boolean rvAsIt = false;
        String networkServed = ad.getNetworkServed();

        int currentlyUsedAs = ad.getCurrentlyUsedAs();
        switch (currentlyUsedAs) {
            case 1: // interstitial
                if (ad.isRewardedVideoShownAsInterstitial()) {
                    // Eligibility here needs the runtime's forceCloseRvInIt flag and uses the IT
                    // network list. The rewarded-as-interstitial delay is used unless it is -1, in
                    // which case the IT delay is used.
                    eligibleAd = forceCloseAdsRuntime.forceCloseRvInIt && (forceCloseAdsRuntime.itEnabledNetworks.equalsIgnoreCase("all") || itEnabledNetworks.contains(networkServed));
                    forceCloseTime = rvAsItForceCloseTime == -1 ? itForceCloseTime : rvAsItForceCloseTime;
                } else {
                    eligibleAd = itSwitch && (forceCloseAdsRuntime.itEnabledNetworks.equalsIgnoreCase("all") || itEnabledNetworks.contains(networkServed));
                    forceCloseTime = itForceCloseTime;
                }
                break;
            case 3: // rewarded video
                // Eligible when rvSwitch is on and the runtime allows "all" networks or the list
                // contains the serving network.
                if (rvSwitch && (forceCloseAdsRuntime.rvEnabledNetworks.equalsIgnoreCase("all") || rvEnabledNetworks.contains(networkServed))) {
                    eligibleAd = true;
                }
                forceCloseTime = rvForceCloseTime;
                rvAsIt = ad.isRvShownAsRewarded();
                break;
            case 5: // mid puzzle ad
                if (ad.isRvShownAsMidPuzzleAd()) {
                    eligibleAd = midPuzzleAdSwitch && (forceCloseAdsRuntime.midPuzzleAdEnabledNetworks.equalsIgnoreCase("all") || midPuzzleAdsEnabledNetworks.contains(networkServed));
                    // Both mid puzzle branches use the same eligibility rule. The rewarded variant
                    // prefers its own delay unless that delay is -1.
                    forceCloseTime = rvAsMidPuzzleAdForceCloseTime == -1 ? midPuzzleAdForceCloseTime : rvAsMidPuzzleAdForceCloseTime;
                } else {
                    eligibleAd = midPuzzleAdSwitch && (forceCloseAdsRuntime.midPuzzleAdEnabledNetworks.equalsIgnoreCase("all") || midPuzzleAdsEnabledNetworks.contains(networkServed));
                    forceCloseTime = midPuzzleAdForceCloseTime;
                }
                break;
        }

        // A delay of 0 or -1 disables the close even for an eligible ad.
        if (eligibleAd && forceCloseTime > 0) {
            Log.d("DTC", "mediation log: forceClose: ad eligible for force close");
            if (rvAsIt) {
                // With a 5 s delay, the timer fires first and closeCurrentAd does nothing. At 15 s
                // the grant runnable finds the timer already reached and closes the ad.
                handler.postDelayed(onGrantApprovedRunnable, 15000);
            } else {
                grantApproved = true;
            }
            Log.d("DTC", "mediation log: forceClose: closing ad in " + forceCloseTime + " seconds");
            // Stored in milliseconds so that getForceCloseTime can report the pending delay.
            forceCloseTime *= 1000;
            handler.postDelayed(closeCurrentAdRunnable, forceCloseTime);
        } else {
            forceCloseTime = -1;
        }
    }

    /**
     * Ends the per-ad cycle so that nothing from this ad can close the next one; forceCloseTime
     * itself is not reset here.
     */
    public void onAdHidden() {
        handler.removeCallbacks(onGrantApprovedRunnable);
        handler.removeCallbacks(closeCurrentAdRunnable);
        isAdClicked = false;
        onForceCloseTimerReached = false;
        grantApproved = false;
        didForceCloseAd = false;
    }

    @Override
    public void onFileDownloadFailure() {
        // Only records the failure; networkFileLoadSuccess stays false, so the next initialize
        // downloads again.
        Track.trackCounter("ad_tracking_debug",
                "json_download_status",
                "false",
                "", "", "force_close", "", "", "");
    }

    @Override
    public void onFileDownloadSuccess() {
        // Once a load has succeeded, a later download success does not read the file again.
        if (this.networkFileLoadSuccess) {
            return;
        }
        Track.trackCounter("ad_tracking_debug",
                "json_download_status",
                "true",
                "", "", "force_close", "", "", "");
        // The file is read only when some ad type is enabled, because updateNetworkNames would add
        // nothing otherwise.
        if (itSwitch || rvSwitch || midPuzzleAdSwitch) {
            DownloadManagerUtil.loadJsonFile(Mediation.getInstance().getMActivity(), "force_close_network_names.json", this);
        }
    }

    @Override
    public void onFileLoadFailure() {

    }

    @Override
    public void onFileLoadSuccess(JSONObject data) {
        // The flag is set even if parsing failed, because updateNetworkNames catches its own
        // errors.
        updateNetworkNames(data);
        this.networkFileLoadSuccess = true;
    }

    /**
     * Granted from outside the timer. It returns only when the app is not paused and no type is
     * enabled; closeCurrentAd still checks the pause and the timer itself.
     */
    public void onGrantApproved() {
        if (!Mediation.getInstance().getIsAdAppPause() && !isFeatureStarted()) {
            return;
        }
        grantApproved = true;
        closeCurrentAd();
    }
}
