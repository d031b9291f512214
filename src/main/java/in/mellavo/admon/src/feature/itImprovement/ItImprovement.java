package in.mellavo.admon.src.feature.itImprovement;

import in.mellavo.admon.src.controller.Mediation;

import io.flutter.plugin.common.MethodCall;

/**
 * Interstitial impressions per DAU: once Dart turns the feature on, an interstitial may surface
 * only after the user's daily impressions pass the cooldown value.
 */
public class ItImprovement {
    private boolean isITImpsPerDauOn = false;
    private boolean itImprovementImpression = false;
    private boolean isItImprovementCurrentImpression = false;
    private int itImprovementsCoolDownTime = 0;

    public boolean getIsITImpsPerDauOn() {
        return isITImpsPerDauOn;
    }

    public int getItImprovementsCoolDownTime() {
        return itImprovementsCoolDownTime;
    }

    /**
     * Used by the IT-available tracking. False while the current-impression flag is off; otherwise
     * true only when impsDau is strictly above the cooldown value. Example: with cooldown 5,
     * impsDau 5 gives false and 6 gives true.
     */
    public boolean canShowITForITImpsPerDau(int impsDau) {
        if (!isItImprovementCurrentImpression) {
            return false;
        }
        return (impsDau > itImprovementsCoolDownTime);
    }

    /**
     * Same threshold as canShowITForITImpsPerDau, but gated by the impression flag instead of the
     * current-impression flag.
     */
    public boolean shouldShowITImpsDauImprovement(int impsDau) {
        if (!itImprovementImpression) {
            return false;
        }
        return (impsDau > itImprovementsCoolDownTime);
    }

    /**
     * The arguments are read as strings. Missing flags become false and a missing minTime becomes
     * 0, but a non-numeric minTime throws out of handleDartCall.
     */
    public void setItImprovementParameters(MethodCall call) {
        boolean isImpsOn = (call.argument("toShowImpression") != null) && Boolean.parseBoolean(call.argument("toShowImpression"));
        boolean isCurrentImpsOn = (call.argument("toShowCurrentImpression") != null) && Boolean.parseBoolean(call.argument("toShowCurrentImpression"));
        int coolDownValue = (call.argument("minTime") != null) ? Integer.parseInt(call.argument("minTime")) : 0;

        // All values are stored before the game is notified, so the game reads the new settings.
        // This is a one-way switch: nothing turns it back off.
        isITImpsPerDauOn = true;
        itImprovementImpression = isImpsOn;
        isItImprovementCurrentImpression = isCurrentImpsOn;
        itImprovementsCoolDownTime = coolDownValue;

        Mediation.getInstance().gameSpecificAdmonCallback.makeGameCall("mediationObj", "setIsITImpsPerDauFeatureOnForUser", "");
    }
}
