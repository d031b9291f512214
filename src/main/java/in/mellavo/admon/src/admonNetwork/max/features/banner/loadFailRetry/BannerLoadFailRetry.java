/*
 * Enables banner load-failure retries for users picked by a remote switch, an experiment and their
 * calendar day, and holds the retry delays. initialize runs three gates in order. First is the
 * callback's switch, then a successful parse of the runtime picked by the "admon_banner_retry_new"
 * variant, then a calendar-day check against the parsed minDiff. Only passing all three sets the
 * flag read by isFeatureEnabled.
 */
package in.mellavo.admon.src.admonNetwork.max.features.banner.loadFailRetry;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;

public class BannerLoadFailRetry {

    private boolean isFeatureEnabled = false;
    private final BannerLoadFailRetryRuntime bannerLoadFailRetryRuntime;

    public BannerLoadFailRetry(){
        bannerLoadFailRetryRuntime = new BannerLoadFailRetryRuntime();
    }

    public void initialize(){
        if(Mediation.getInstance().gameSpecificAdmonCallback == null
                || !Mediation.getInstance().gameSpecificAdmonCallback.getIsBannerLoadFailRetryEnabled()){
            Log.d("DTC", "mediation log: max: feature: banner: retry: feature switch is off or callback is null");
            return;
        }

        if (!loadRuntime()) {
            return;
        }

        updateEligibility();
    }

    private boolean loadRuntime() {
        String controlRuntimeString = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_banner_retry_var1");
        String variantRuntimeString = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_banner_retry_var2");

        if(!MediationUtil.isStringValid(controlRuntimeString)
                || !MediationUtil.isStringValid(variantRuntimeString)){
            return false;
        }

        String runtimeString = "";
        int experimentVariant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_banner_retry_new");

        // Variant 1 uses the first runtime and variant 2 the second. Any other variant passes on
        // the initial value, which the parser rejects for having fewer than five fields.
        if(experimentVariant == 1){
            runtimeString = controlRuntimeString;
        } else if(experimentVariant == 2){
            runtimeString = variantRuntimeString;
        }

        return bannerLoadFailRetryRuntime.loadRuntime(runtimeString);
    }

    private void updateEligibility() {
        int calenderDayForUser = Mediation.getInstance().getFeatureController()
                .getAdsSdk().getHistoricClient().getCalenderDayForUser();

        // minDiff must already be parsed, which is why updateEligibility runs only after
        // loadRuntime succeeds. With minDiff 3, a user on calendar day 2 stays disabled and day 3
        // qualifies.
        if(calenderDayForUser < bannerLoadFailRetryRuntime.minDiff){
            Log.d("DTC", "mediation log: max: feature: banner: retry: feature not enabled " + calenderDayForUser);
            return;
        }

        isFeatureEnabled = true;
        Log.d("DTC", "mediation log: max: feature: banner: retry: feature enabled");
    }

    public boolean isFeatureEnabled(){
        return isFeatureEnabled;
    }

    public BannerLoadFailRetryRuntime getBannerLoadFailRetryRuntime(){
        return bannerLoadFailRetryRuntime;
    }
}
