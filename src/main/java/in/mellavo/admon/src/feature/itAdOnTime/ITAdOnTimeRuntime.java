/*
 * Holds the timed-interstitial settings with built-in defaults and overwrites them from one
 * colon-separated runtime string. loadRuntime needs at least eight fields, in this order:
 * session-start delay, cohort day boundaries, non-payer and payer cooldown sets, coin grants,
 * toaster switch, force-close variant and DT-build switch. An empty field keeps its default. The
 * list fields are underscore-separated and picked per user by calendar day, and ITAdOnTime reads
 * the results straight from the package-access fields.
 */
package in.mellavo.admon.src.feature.itAdOnTime;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

public class ITAdOnTimeRuntime {
    protected int sessionStartDelay = 120;
    protected int itCooldownTime;
    protected int minCooldownSinceLastRv;
    protected int coinGrantVal;
    protected boolean toasterSwitch;
    protected int forceCloseITVariant;
    protected boolean dtBuildInclusionSwitch;

    /**
     * Defaults for any list the runtime leaves empty. Each cooldown string holds the cooldowns,
     * then @, then the minimum gaps after a rewarded video, both lined up with the cohort
     * boundaries.
     */
    private final String cohortBucket;
    private final String cooldownNonPayerBucket;
    private final String cooldownPayerBucket;
    private final String coinsGrantBucket;

    public ITAdOnTimeRuntime() {
        cohortBucket = "0_7_30_120";
        cooldownNonPayerBucket = "300_180_90_60@60_30_30_30";
        cooldownPayerBucket = "360_240_180_120@240_180_120_60";
        coinsGrantBucket = "5_4_2_1";

        toasterSwitch = true;
        forceCloseITVariant = 0;
        dtBuildInclusionSwitch = false;

        itCooldownTime = 120;
        minCooldownSinceLastRv = 30;
        coinGrantVal = 0;
    }

    /**
     * All four lists must have the same length. The user's calendar day picks the index i where
     * cohorts[i] <= day < cohorts[i+1]. Example with the defaults: a non-payer on day 10 falls in
     * 7 <= 10 < 30, so index 1 gives cooldown 180, minimum after RV 30 and coins 4.
     */
    private boolean computeBucketData(String[] cohorts, String[] cooldowns, String[] minRvCooldown, String[] coins) {
        if (cohorts.length != cooldowns.length ||
                cohorts.length != minRvCooldown.length ||
                cohorts.length != coins.length) {
            return false;
        }

        int cohortIndex = Mediation.getInstance().getFeatureController().getAdsSdk().getHistoricClient().getCalenderDayForUser();

        int bucketIndex = -1;
        for (int i=0; i<cohorts.length-1; i++) {
            if (cohortIndex >= Integer.parseInt(cohorts[i]) && cohortIndex<Integer.parseInt(cohorts[i+1])) {
                bucketIndex = i;
                break;
            }
        }

        // users beyond the last cohort boundary fall into the last bucket
        if (bucketIndex == -1) {
            // A day below the first boundary also matches no range and lands here.
            bucketIndex = cohorts.length-1;
        }

        itCooldownTime = Integer.parseInt(cooldowns[bucketIndex]);
        minCooldownSinceLastRv = Integer.parseInt(minRvCooldown[bucketIndex]);
        coinGrantVal = Integer.parseInt(coins[bucketIndex]);
        return true;
    }

    private boolean updateBucketData(String[] runtimeData) {
        String cohorts[] = cohortBucket.split("_");
        // A cohort field of exactly -1 makes loadRuntime return false. Any other non-empty value
        // replaces the default boundaries.
        if (MediationUtil.isStringValid(runtimeData[1])) {
            if (runtimeData[1].equals("-1")) {
                return false;
            }
            cohorts = runtimeData[1].split("_");
        }

        // Any payer value other than "1" counts as a non-payer.
        boolean isUserPayer = Mediation.getInstance().gameSpecificAdmonCallback.getIsPayer().equals("1");
        String cooldowns[] = null;
        String minRvCooldown[] = null;
        String coins[] = coinsGrantBucket.split("_");

        String runtimeCooldownFull = isUserPayer ? cooldownPayerBucket : cooldownNonPayerBucket;
        String runtimeCooldowns[] = runtimeCooldownFull.split("@");
        cooldowns = runtimeCooldowns[0].split("_");
        minRvCooldown = runtimeCooldowns[1].split("_");

        // Only the override for the user's own payer group is read. An override that does not
        // split into exactly two @-separated parts is ignored, and the defaults stay.
        if (!isUserPayer && MediationUtil.isStringValid(runtimeData[2])) {
            runtimeCooldownFull = runtimeData[2];
            runtimeCooldowns = runtimeCooldownFull.split("@");
            if (runtimeCooldowns.length == 2) {
                cooldowns = runtimeCooldowns[0].split("_");
                minRvCooldown = runtimeCooldowns[1].split("_");
            }
        } else if (isUserPayer && MediationUtil.isStringValid(runtimeData[3])) {
            runtimeCooldownFull = runtimeData[3];
            runtimeCooldowns = runtimeCooldownFull.split("@");
            if (runtimeCooldowns.length == 2) {
                cooldowns = runtimeCooldowns[0].split("_");
                minRvCooldown = runtimeCooldowns[1].split("_");
            }
        }

        if (MediationUtil.isStringValid(runtimeData[4])) {
            coins = runtimeData[4].split("_");
        }

        // Non-numeric entries throw during parsing here and are caught by loadRuntime, which then
        // returns false.
        return computeBucketData(cohorts, cooldowns, minRvCooldown, coins);
    }

    public boolean loadRuntime(String runtimeVal) {
        try {
            // The -1 limit keeps trailing empty fields, so a string ending in empty fields still
            // counts as eight.
            String[] value = runtimeVal.split(":", -1);
            if (value.length < 8) {
                return false;
            }

            if (MediationUtil.isStringValid(value[0])) {
                sessionStartDelay = Integer.parseInt(value[0]);
            }

            // Fields are applied in order, so a failure at a later field leaves earlier ones, such
            // as sessionStartDelay, already changed while the load reports false.
            if (!updateBucketData(value)) {
                return false;
            }

            if (MediationUtil.isStringValid(value[5])) {
                // Only 1 turns the switch on; any other number turns it off.
                toasterSwitch = Integer.parseInt(value[5]) == 1 ? true : false;
            }

            if (MediationUtil.isStringValid(value[6])) {
                forceCloseITVariant = Integer.parseInt(value[6]);
            }

            if (MediationUtil.isStringValid(value[7])) {
                dtBuildInclusionSwitch = Integer.parseInt(value[7]) == 1 ? true : false;
            }

            Log.d("DTC", "mediation log: feature: interstitial time: runtime: sessionStartDelay: " + sessionStartDelay);
            Log.d("DTC", "mediation log: feature: interstitial time: runtime: itCooldownTime: " + itCooldownTime);
            Log.d("DTC", "mediation log: feature: interstitial time: runtime: minCooldownSinceLastRv: " + minCooldownSinceLastRv);
            Log.d("DTC", "mediation log: feature: interstitial time: runtime: coinGrantVal: " + coinGrantVal);
            Log.d("DTC", "mediation log: feature: interstitial time: runtime: toasterSwitch: " + toasterSwitch);
            Log.d("DTC", "mediation log: feature: interstitial time: runtime: forceCloseVariant: " + forceCloseITVariant);
            Log.d("DTC", "mediation log: feature: interstitial time: runtime: dtBuildSwitch: " + dtBuildInclusionSwitch);

            return true;
        } catch (Exception exception) {
            Log.d("DTC", "mediation log: feature: interstitial time: runtime: exception while parsing runtimes " + exception.getMessage());
            Analytics.logException(exception);
        }
        return false;
    }
}
