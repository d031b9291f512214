/*
 * Wraps the Tapjoy SDK for one offerwall placement. init starts an asynchronous connect. On
 * success the connect callback marks Tapjoy as connected, creates the "offerwall" placement with a
 * listener, requests content and checks the currency balance. The listener's callbacks report
 * load, view, click, close and failures through sendTapjoyOfferwallTracking, request fresh content
 * after a dismiss, and recheck the balance after a reward request. Showing clears a flag, shows
 * the content and, when Offerwall has a view threshold, schedules a check that reports view_fail
 * if onContentShow has not fired by then. Tags from updateTags feed both the SDK user tags and the
 * tracking fields.
 */
package in.mellavo.admon.src.offerwall.offerwallNetworks.tapjoy;

import android.os.Handler;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.offerwall.Offerwall;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TapjoyAds {
    /**
     * Append-only: each updateTags call adds its tags, including repeats, and nothing here removes
     * them. Tracking joins the whole list.
     */
    private final ArrayList<String> tagNames = new ArrayList<String>();
    private TJPlacement placement;
    private boolean initTapjoy = false;
    /**
     * This is true from onContentShow until onContentDismiss.
     */
    private boolean contentShown = false;
    /**
     * This is cleared on each show attempt and set by onContentShow. The view-threshold check reads
     * it to decide whether the show failed.
     */
    private boolean shownSinceShowAttempt = false;

    /**
     * The result arrives later through CustomCurrencyBalanceListener, which forwards it to the
     * game.
     */
    private void checkTapjoyCash() {
        Tapjoy.getCurrencyBalance(new CustomCurrencyBalanceListener());
    }

    private void initializeTapjoy() {
        try {
            Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
            connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
            Tapjoy.setDebugEnabled(false);

            Tapjoy.activateInstallReferrerClient(Mediation.mediation.getMActivity().getApplicationContext());
            // connect returns at once. initTapjoy is set only in onConnectSuccess, so show,
            // content loading and tag-triggered requests stay no-ops until then.
            Tapjoy.connect(Mediation.mediation.getMActivity().getApplicationContext(),
                    "YOUR_TAPJOY_SDK_KEY",
                    connectFlags,
                    new TJConnectListener() {
                        @Override
                        public void onConnectSuccess() {
                            Log.d("DTC", "mediation log: offerwall: tapjoy connected successfully");
                            // Set before loadTapjoyContent, whose guard would otherwise return
                            // without creating the placement.
                            initTapjoy = true;

                            Track.trackCounter("ad_tracking_offerwall", "offerwall",
                                    "init_success", "", "", "", "", "", "");

                            loadTapjoyContent("offerwall");
                            checkTapjoyCash();
                        }

                        @Override
                        public void onConnectFailure() {
                            Log.d("DTC", "mediation log: offerwall: tapjoy connection failure");

                            Track.trackCounter("ad_tracking_offerwall", "offerwall",
                                    "init_fail", "", "", "", "", "", "");
                        }
                    }
            );
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Builds the placement and a listener that shares this object's flags. Nothing happens unless
     * the connection has succeeded.
     */
    private void loadTapjoyContent(String placementName) {
        if (!initTapjoy)
            return;

        TJPlacementListener placementListener = new TJPlacementListener() {


            @Override
            public void onContentShow(TJPlacement p) {
                // Setting both flags here is what stops a pending view-threshold check from
                // reporting a failure.
                contentShown = true;
                shownSinceShowAttempt = true;
                Log.d("DTC", "mediation log: offerwall: tapjoy: onContentShow " + p + " " + p.getName());
                sendTapjoyOfferwallTracking("view", "");
                AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("other_screens");

                Analytics.offerwallEventFor("view", "Tapjoy");
            }

            @Override
            public void onRequestSuccess(TJPlacement p) {
                Log.d("DTC", "mediation log: offerwall: tapjoy: connection with server successful");
            }

            @Override
            public void onRequestFailure(TJPlacement p, TJError e) {
                Log.d("DTC", "mediation log: offerwall: tapjoy: no content available - server connection failure");
                sendTapjoyOfferwallTracking("load_fail", e.message);
            }

            @Override
            public void onRewardRequest(TJPlacement p, TJActionRequest request, String itemId, int quantity) {
                checkTapjoyCash();
            }

            @Override
            public void onPurchaseRequest(TJPlacement p, TJActionRequest request, String productId) {
            }

            @Override
            public void onContentReady(TJPlacement p) {
                Log.d("DTC", "mediation log: offerwall: tapjoy: content ready");

                sendTapjoyOfferwallTracking("load", "");
            }

            @Override
            public void onContentDismiss(TJPlacement p) {
                try {
                    Log.d("DTC", "mediation log: offerwall: tapjoy: content dismiss");
                    contentShown = false;
                    sendTapjoyOfferwallTracking("close", "");
                    // Requests fresh content after the close so that hasTapjoyOfferWall can turn
                    // true again for the next show.
                    requestTapjoyContent();

                    checkTapjoyCash();
                } catch (Exception e) {
                    Analytics.logException(e);
                }

            }

            @Override
            public void onClick(TJPlacement p) {
                Log.d("DTC", "mediation log: offerwall: tapjoy: element clicked");
                sendTapjoyOfferwallTracking("click", "");
            }
        };

        // Clears SDK user tags added before the connection, while tagNames still holds them for
        // tracking.
        Tapjoy.clearUserTags();
        placement = Tapjoy.getPlacement(placementName, placementListener);
        requestTapjoyContent();
    }

    /**
     * Runs once the view threshold has passed. It reports a failure and requests new content only
     * if no onContentShow happened since the last show attempt cleared the flag.
     */
    private void onViewFail() {
        if (!shownSinceShowAttempt) {
            sendTapjoyOfferwallTracking("view_fail", "");
            requestTapjoyContent();
        }

    }

    /**
     * Uses the placement that loadTapjoyContent assigned. Each call is also tracked as a "request"
     * event.
     */
    private void requestTapjoyContent() {
        placement.requestContent();
        sendTapjoyOfferwallTracking("request", "");
    }

    private void sendTapjoyOfferwallTracking(String info, String errorMessage) {
        try {
            // Joins payer state, purchase day difference, screen and user flow with "@". For
            // example, a payer with values 3, "home" and 2 gives "true@3@home@2".
            String trackO = Mediation.mediation.gameSpecificAdmonCallback.getIsPayer() + "@" + Offerwall.getPurchaseDiffDay() + "@" + Mediation.mediation.getScreen() + "@" + Offerwall.getUserFlowForOfferwall();
            String trackF = String.join("@", tagNames);

            ArrayList<String> tagLevels = new ArrayList<String>();
            for (String tag : tagNames) {
                String[] splitArr = tag.split("_");
                // A tag "lvl_5" splits into "lvl" and "5", and "5" goes to tryParseInt with -1 as
                // the second argument. A tag with no underscore passes the whole tag.
                tagLevels.add("" + MediationUtil.tryParseInt(splitArr[splitArr.length - 1], -1));
            }

            // The category is "tapjoy" alone, or "tapjoy@" followed by the error text when there
            // is one.
            String vCat = errorMessage.isEmpty() ? Offerwall.OFFERWALL_AD_TYPE_TAPJOY : Offerwall.OFFERWALL_AD_TYPE_TAPJOY + "@" + errorMessage;
            // Tag levels are sent only for "load" and "view" events, and every other event gets an
            // empty item.
            String vItem = (!info.equals("load")) && (!info.equals("view")) ? "" : String.join("@", tagLevels);

            Track.trackCounter("ad_tracking_offerwall", "offerwall", info, trackO,
                    trackF, vCat, vItem, "", "");
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Returns null if building the JSON throws.
     */
    public JSONObject getSessionFeatureInfo() {
        try {
            JSONObject tapjoyInfo = new JSONObject();
            tapjoyInfo.put("tapjoyOfferwallVariant", Mediation.mediation.gameSpecificAdmonCallback.getExperimentVariant("admon_offerwall_tapjoy"));
            return tapjoyInfo;
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return null;
    }

    public boolean hasTapjoyOfferWall() {
        // True only after a successful connect, once the placement exists and the SDK reports
        // content ready.
        return initTapjoy && placement != null && placement.isContentReady();
    }

    public void init() {
        initializeTapjoy();
    }

    public void showTapjoyOfferWall() {
        if (!initTapjoy)
            return;

        Log.d("DTC", "mediation log: offerwall: tapjoy show attempt");
        checkTapjoyCash();
        sendTapjoyOfferwallTracking("view_request", "");

        Mediation.getMediationInstance().setIsAdAppPause(true, "-1");

        // Cleared before showContent so that an onContentShow fired during or after the show is
        // the only thing that can set it again.
        shownSinceShowAttempt = false;
        placement.showContent();

        if (Offerwall.getOfferwallThresholdForView() != -1) {
            // The threshold is in seconds, so a value of 5 gives a delay of 5000 ms.
            long duration = TimeUnit.SECONDS.toMillis(Offerwall.getOfferwallThresholdForView());
            // Report a view failure if the content has not been shown within the threshold
            Mediation.mediation.getMActivity().runOnUiThread(() -> new Handler().postDelayed(() -> {
                onViewFail();
            }, duration));
        }
    }

    public void updateTags(String tapjoyTags) {
        if (tapjoyTags == null || tapjoyTags.isEmpty()) {
            return;
        }

        // The SDK tag set is replaced with the new tags, while tagNames keeps growing.
        Tapjoy.clearUserTags();

        for (String tag : tapjoyTags.split(":")) {
            Tapjoy.addUserTag(tag);
            tagNames.add(tag);
        }
        Log.d("DTC", "mediation log: offerwall: Tapjoy - all tags - " + Tapjoy.getUserTags());

        if (initTapjoy) {
            // Once connected, any shown content is dismissed and fresh content is requested after
            // the tag change.
            TJPlacement.dismissContent();
            requestTapjoyContent();
        }
    }


    /**
     * Forwards the balance result to the game together with the same tracking fields used by
     * sendTapjoyOfferwallTracking.
     */
    private class CustomCurrencyBalanceListener implements TJGetCurrencyBalanceListener {
        /**
         * Called when the currency balance was retrieved from the server.
         *
         * @param currencyName The name of the currency.
         * @param amount       The total amount of currency that belongs to this user.
         */
        @Override
        public void onGetCurrencyBalanceResponse(String currencyName, int amount) {
            try {
                String trackO = Mediation.mediation.gameSpecificAdmonCallback.getIsPayer() + "@" + Offerwall.getPurchaseDiffDay() + "@" + Mediation.mediation.getScreen() + "@" + Offerwall.getUserFlowForOfferwall();
                String trackF = String.join("@", tagNames);

                JSONObject obj = new JSONObject();
                obj.put("amount", amount + "");
                obj.put("trackO", trackO);
                obj.put("trackF", trackF);

                Mediation.mediation.gameSpecificAdmonCallback.makeGameCall("admonOfferwallObj", "updateTapjoyCash", obj.toString());

                // Only a positive amount also sends an update to the Flutter module. A zero amount
                // reaches the game alone.
                if (amount > 0)
                    FlutterBridge.sendDataToFlutterModule(Mediation.mediation.getBaseParamsForDartCall("updateOfferwallUserData", null).toString(), false);
            } catch (Exception e) {
                Log.d("DTC", "Mediation log: offerwall: exception while sending tapjoy cash grant tracking " + e.getMessage());
                Analytics.logException(e);
            }

        }

        /**
         * Called when the currency balance could not be retrieved from the server.
         *
         * @param error A message describing the reason for the failure.
         */
        @Override
        public void onGetCurrencyBalanceResponseFailure(String error) {
            Log.d("DTC", "mediation log: offerwall: Tapjoy error " + error);
            // The error text becomes the category suffix, for example "tapjoy@" followed by the
            // message.
            sendTapjoyOfferwallTracking("tapjoy_cash_grant_fail", error);
        }
    }
}
