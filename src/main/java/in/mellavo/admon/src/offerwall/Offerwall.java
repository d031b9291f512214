/*
 * Exposes a single Tapjoy offerwall to the game and its Dart side. A lazily created singleton owns
 * one TapjoyAds, and static helpers ask whether content is ready and show it. Dart calls set three
 * static settings (user flow, purchase day difference, view threshold), which TapjoyAds reads for
 * its tracking strings and for timing show failures. getSessionData adds surfacing-option and
 * Tapjoy experiment data to a session JSON supplied by the caller, and updateOfferwallConfig
 * passes a tag string on to Tapjoy. Until initOfferwall has led to a successful connection,
 * availability is false and show calls do nothing.
 */
package in.mellavo.admon.src.offerwall;

import android.util.Log;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.offerwall.offerwallNetworks.tapjoy.TapjoyAds;
import in.mellavo.common.Analytics;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public class Offerwall {
    public static final String OFFERWALL_AD_TYPE_TAPJOY = "tapjoy";

    private static Offerwall offerwall;
    /**
     * A value of -1 means there is no view threshold, and TapjoyAds then schedules no delayed
     * view-failure check.
     */
    private static int thresholdForView = -1;
    /**
     * Stays 0 until a Dart call sets it; it is joined into every tracking string.
     */
    private static int userFlowForOfferwall;
    private static int purchaseDiffDay;
    private TapjoyAds tapjoy;

    private Offerwall() {
        if (tapjoy == null) {
            tapjoy = new TapjoyAds();
        }
    }

    /**
     * The first call builds the instance and, through the constructor, its TapjoyAds, so the
     * static helpers below always reach the same TapjoyAds.
     */
    public static Offerwall getInstance() {
        if (offerwall == null)
            offerwall = new Offerwall();
        return offerwall;
    }

    public static int getOfferwallThresholdForView() {
        return thresholdForView;
    }

    public static int getPurchaseDiffDay() {
        return purchaseDiffDay;
    }

    public static int getUserFlowForOfferwall() {
        return userFlowForOfferwall;
    }

    public static boolean hasAnyOfferwall() {
        return getInstance().tapjoy.hasTapjoyOfferWall();
    }

    /**
     * Picks the runtime data string that matches the surfacing experiment variant. It returns ""
     * when the variant is outside 0 to 2, when that variant's string is null, or when any lookup
     * throws. For example, variant 1 with a var1 value of "1" returns "1".
     */
    private String loadSurfacingOptsRuntime() {

        try {
            String control = Mediation.mediation.gameSpecificAdmonCallback.getRuntimeData("offerwall_opts_control");
            String variant1 = Mediation.mediation.gameSpecificAdmonCallback.getRuntimeData("offerwall_opts_var1");
            String variant2 = Mediation.mediation.gameSpecificAdmonCallback.getRuntimeData("offerwall_opts_var2");

            // variant 0 represents control, 1 represents var1 and 2 represents var2
            int offerwallSurfacingOptsExperimentVariant = Mediation.mediation.gameSpecificAdmonCallback.getExperimentVariant("admon_offerwall_surfacing");
            if (offerwallSurfacingOptsExperimentVariant == 0 && control != null) {
                return control;
            } else if (offerwallSurfacingOptsExperimentVariant == 1 && variant1 != null) {
                return variant1;
            } else if (offerwallSurfacingOptsExperimentVariant == 2 && variant2 != null) {
                return variant2;
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return "";

    }

    public static void showAnyOfferwallAvailable() {
        getInstance().tapjoy.showTapjoyOfferWall();
    }

    /**
     * Writes into the caller's object and returns that same object. Both sub-objects are stored as
     * JSON strings rather than nested objects. If an exception is thrown partway through, any keys
     * already written stay in place.
     */
    public JSONObject getSessionData(JSONObject sessionDataJson) {
        try {

            String surfacingOptsInfoString = loadSurfacingOptsRuntime();

            JSONObject surfacingOptsInfo = new JSONObject();
            boolean surfacingOptsInit = Mediation.mediation.gameSpecificAdmonCallback.getIsOfferwallSurfacingOptsEnabled();
            surfacingOptsInfo.put("surfacingOptsInit", surfacingOptsInit);
            surfacingOptsInfo.put("surfacingOptsRuntime", surfacingOptsInfoString);


            int offerwallSurfacingOptsExperimentVariant = Mediation.mediation.gameSpecificAdmonCallback.getExperimentVariant("admon_offerwall_surfacing");
            if (offerwallSurfacingOptsExperimentVariant == 0) {
                // True only when the runtime string is exactly "1". Users outside the control
                // variant get no such key.
                surfacingOptsInfo.put("sendTagsForControlUser", surfacingOptsInfoString.length() == 1 && surfacingOptsInfoString.equals("1"));
            }
            sessionDataJson.put("surfacingOptsInfo", surfacingOptsInfo.toString());

            JSONObject tapjoyAdsInfo = new JSONObject();
            tapjoyAdsInfo.put("tapjoyAdsInit", true);
            // getSessionFeatureInfo can return null, and org.json's put with a null value removes
            // the key instead of storing it.
            tapjoyAdsInfo.put("tapjoySessionInfo", tapjoy.getSessionFeatureInfo());

            sessionDataJson.put("tapjoyAdsInfo", tapjoyAdsInfo.toString());
        } catch (Exception e) {
            Log.d("DTC", "mediation log: offerwall: exception occurs while adding feature config data " + e.getMessage());
            Analytics.logException(e);
        }

        return sessionDataJson;
    }

    /**
     * Returns false only when the "method" argument is missing, and true for every other name,
     * even ones not handled here. The values arrive as strings and go through Integer.parseInt, so
     * non-numeric text throws out of this method, and fields parsed before it keep their new
     * values.
     */
    public boolean handleOfferwallDartCall(MethodCall methodCall) {
        String method = methodCall.argument("method");

        if (method == null)
            return false;

        Log.i("DTC", "mediation log: offerwall: handleDartCall " + method);
        if (method.equals("offerwallSurfacingOpts")) {
            if (methodCall.hasArgument("userFlowForOfferwall")) {
                String userFlow = methodCall.argument("userFlowForOfferwall");
                if (userFlow != null) {
                    userFlowForOfferwall = Integer.parseInt(userFlow);

                    JSONObject data = new JSONObject();
                    try {
                        data.put("userFlow", userFlowForOfferwall);
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }

                    // The game is told about the flow even when the put above failed, in which
                    // case it receives "{}".
                    Mediation.mediation.gameSpecificAdmonCallback.makeGameCall("admonOfferwallObj",
                            "updateOfferwallSurfacingOptsFlow", data.toString());
                }
            }

            if (methodCall.hasArgument("purchaseDiffDay")) {
                String purchaseDiffDayArg = methodCall.argument("purchaseDiffDay");
                if (purchaseDiffDayArg != null) {
                    purchaseDiffDay = Integer.parseInt(purchaseDiffDayArg);
                }
            }

            if (methodCall.hasArgument("thresholdForView")) {
                String thresholdForViewArg = methodCall.argument("thresholdForView");
                if (thresholdForViewArg != null) {
                    thresholdForView = Integer.parseInt(thresholdForViewArg);
                }
            }
        }
        return true;
    }

    public void initOfferwall() {
        tapjoy.init();
    }

    /**
     * Null input and an empty object "{}" are skipped. A JSON object without "tapjoyTags" makes
     * getString throw, which is logged and leaves the tags unchanged.
     */
    public void updateOfferwallConfig(String data) {
        if (data == null || data.equals("{}"))
            return;


        try {
            JSONObject config = new JSONObject(data);

            tapjoy.updateTags(config.getString("tapjoyTags"));
        } catch (Exception e) {
            Log.d("DTC", "mediation log: offerwall: updateOfferwallUnits - Unable to parse as json - " + data);
            Analytics.logException(e);
        }
    }
}
