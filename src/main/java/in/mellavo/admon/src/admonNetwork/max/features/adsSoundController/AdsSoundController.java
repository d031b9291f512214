/*
 * Turns ad sound on through the AppLovin SDK settings for users the game callback opts in, and
 * records whether ads are muted. init decides eligibility once, from the callback's feature switch
 * and the "admon_ad_sound" experiment variant. enableSoundAndSendTracking later unmutes only if
 * init marked the user eligible, then sends a counter event. Calling it before init skips the
 * unmute but can still send the event.
 */
package in.mellavo.admon.src.admonNetwork.max.features.adsSoundController;

import android.util.Log;

import com.applovin.sdk.AppLovinSdk;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

public class AdsSoundController {

    private final Mediation mediation;
    private boolean featureEligibility = false;

    public AdsSoundController(Mediation mediation){
        this.mediation = mediation;
    }

    public void init(){
        if(mediation.gameSpecificAdmonCallback == null ||
                !mediation.gameSpecificAdmonCallback.getIsAdsSoundFeatureEnabled()){
            return;
        }

        // Variant 0 keeps the feature off even when the switch is on.
        if(mediation.gameSpecificAdmonCallback.getExperimentVariant("admon_ad_sound") == 0){
            return;
        }

        featureEligibility = true;
        Log.d("DTC", "mediation log: max: AdsSoundController: Feature Enabled");
    }

    private void enableAdsSound(){
        Log.d("DTC", "mediation log: max: AdsSoundController: setting muted false");
        AppLovinSdk.getInstance(mediation.getMActivity()).getSettings().setMuted(false);
    }

    private boolean getAdsSoundControllerFeatureEligibility(){
        return featureEligibility;
    }

    public void enableSoundAndSendTracking(){
        try {
            if(getAdsSoundControllerFeatureEligibility()){
                enableAdsSound();
            }

            // Tracking checks only the switch, not eligibility, so variant 0 users still report
            // their muted state.
            if(mediation.gameSpecificAdmonCallback != null && mediation.gameSpecificAdmonCallback.getIsAdsSoundFeatureEnabled()) {
                String soundMessage = AppLovinSdk.getInstance(mediation.getMActivity()).getSettings().isMuted() ? "False" : "True";
                Track.trackCounter("ad_tracking_max", "", "ad_sound", "",
                        soundMessage, "", "", "", "");
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }
}
