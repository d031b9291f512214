/*
 * Decides whether app-open ad unit caching is active and holds its parsed settings. init checks
 * the game callback's caching switch, then asks the runtime object to parse its configuration.
 * Only a successful parse sets the eligibility flag, which callers read through
 * getFeatureEligibility alongside the settings from getAppOpenCachingRuntime.
 */
package in.mellavo.admon.src.admonNetwork.max.features.appOpen.caching;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;

public class AppOpenAdUnitCaching {

    private final Mediation mediation;
    private boolean featureEligibility = false;
    /**
     * Created in the constructor, so it exists with default values even when init never enables
     * the feature.
     */
    private final AppOpenAdUnitCachingRuntime appOpenAdUnitCachingRuntime;

    public AppOpenAdUnitCaching(Mediation mediation){
        this.mediation = mediation;
        appOpenAdUnitCachingRuntime = new AppOpenAdUnitCachingRuntime();
    }

    public void init(){
        if(mediation.gameSpecificAdmonCallback == null ||
                !mediation.gameSpecificAdmonCallback.getIsAppOpenCachingEnabled()){
            return;
        }

        updateUserEligibility();
    }

    private void updateUserEligibility(){
        if(!appOpenAdUnitCachingRuntime.loadRuntime(mediation)){
            return;
        }

        setFeatureEligibility(true);
        Log.d("DTC", "mediation log: max: feature: multiple appOpen: feature enable");
    }

    public AppOpenAdUnitCachingRuntime getAppOpenCachingRuntime() {
        return appOpenAdUnitCachingRuntime;
    }

    public boolean getFeatureEligibility() {
        return featureEligibility;
    }

    public void setFeatureEligibility(boolean featureEligibility) {
        this.featureEligibility = featureEligibility;
    }
}
