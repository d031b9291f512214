/*
 * Sells coin packs, piggy-bank packs and subscriptions through the in-app billing helper, and
 * hands each paid item to the game's script layer through named JavaScript callbacks. A lazily
 * built singleton parses the hard-coded catalogue, starts billing setup, and on success fetches
 * store prices and begins a consume cycle. consumeItem first retries any pending grant; otherwise
 * it queries owned purchases, consumes one, grants it in consumeFinish and calls consumeItem
 * again, repeating until nothing is left. Purchase tokens already granted, pending grants and the
 * last raw purchase per SKU are kept in static JSON state and saved to Cocos2dx local storage.
 */
package in.mellavo;

import android.app.Activity;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.Track;
import in.mellavo.common.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.plugin.util.IabHelper;
import org.cocos2dx.plugin.util.IabResult;
import org.cocos2dx.plugin.util.Inventory;
import org.cocos2dx.plugin.util.Purchase;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state is static and shared with the singleton, so listener code runs against whichever
 * instance get() created.
 */
public class Payments {
    /**
     * Joined with "_" and the first catalogue field to form coin SKUs, for example "800_11"
     * becomes "in.mellavo.pack_800_11".
     */
    private static final String PACKAGE_PREFIX = "in.mellavo.pack";
    /**
     * Called with an empty argument when an inventory pass finds no active, purchased
     * subscription.
     */
    private static final String SUBSCRIPTIONS_MISSING_CALLBACK = "subscriptionsObj.clientSubscriptionInactive";
    /**
     * Receives one JSON object holding productId, orderId and purchaseToken for each active
     * subscription found in the inventory.
     */
    private static final String SUBSCRIPTIONS_CALLBACK_FUNCTION = "subscriptionsObj.checkAndGrantItems";
    /**
     * Receives a JSON object with the SKU under "name" and the purchase token under "token", and
     * is sent at most once per token.
     */
    private static final String CALLBACK_FUNCTION = "paymentsObj.grantItem";
    /**
     * Listeners call payments.save() on this field, so they rely on get() having stored the
     * instance.
     */
    private static Payments payments;

    private static Game game;

    /**
     * Set only when billing setup succeeds; consumeItem and tryToConsume do nothing until then.
     */
    public static boolean billingSetupOk;
    public IabHelper mHelper;
    /**
     * TYPE value written into every subscription catalogue entry, which sets them apart from coin
     * entries of type 1.
     */
    private static final int PKG_TYPE_SUB = 10;
    /**
     * Set on the UI thread when a subscription purchase is launched and cleared by the next
     * owned-purchases query; while set, startPurchase refuses another subscription.
     */
    private static boolean subscriptionPurchaseFlowStarted = false;

    public boolean purchaseSuccess = false;

    /**
     * Maps each granted purchase token to true, so a token found here is not granted again.
     */
    private static JSONObject userPurchases = new JSONObject();
    /**
     * Purchase JSON strings still waiting for a grant; consumeItem always works on entry 0 before
     * it queries the store.
     */
    private static JSONArray purchasesToGrant = new JSONArray();
    /**
     * Holds original purchase JSON and, at the same index, the matching signature in
     * signatureList; both are edited together so the indexes stay paired.
     */
    private static JSONArray purchaseList = new JSONArray();
    private static JSONArray signatureList = new JSONArray();
    /**
     * Remembered by startPurchase so the purchase listener can find the SKU again after an
     * already-owned response.
     */
    private static String curPkgSku = "";
    private static String curPuzzle = "";

    //for coins
    private static boolean purchaseComplete = false;
    /**
     * Paired with purchaseComplete: attemptConsumeItem schedules a retry only while a purchase is
     * complete but not yet granted.
     */
    private static boolean purchaseGranted = true;
    /**
     * -1 means no pending entry is being processed; consumeItem sets 0 and savePurchaseInfo
     * removes that entry and resets it.
     */
    private int curPurchaseIndex = -1;

    private static float purchasePrice = 0;

    //Different Package types
    public static final int Coin = 1;

    // request code for the purchase flow
    private static final int BUY_REQ_CODE = 10001;

    /**
     * Keys shared by catalogue entries and grant payloads; TOKEN is only used in grant payloads.
     */
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String QTY = "qty";
    static final String PRICE = "price";
    static final String PRICE_NUMERIC = "priceNumeric";
    private static final String TOKEN = "token";
    /**
     * Currency code sent with every analytics purchase event, whatever the store's displayed price
     * is.
     */
    public static String currency = "USD";

    /**
     * Must be set through setActivity before get(), because the constructor hands it to Game and
     * IabHelper.
     */
    private static Activity activity;

    //for all pkgs
    public static final HashMap<String, JSONObject> PACKAGES = new HashMap<>();
    /**
     * Per-SKU copy whose PRICE the store query overwrites with the localised string; PACKAGES
     * keeps the built-in values that the price and quantity lookups read.
     */
    public static final HashMap<String, JSONObject> PACKAGES_LOCALE = new HashMap<>();

    /**
     * Tag given by the caller of startPurchase and attached to every store tracking event of that
     * purchase.
     */
    private static String pkgTypeStr = "";

    //for coins
    static final String[] pkgInfo = {
            "1700_11:0:1:1700:9.99:$",
            "800_11:0:1:800:4.99:$",
            "440_11:0:1:440:2.99:$",
            "100_11:0:1:65:0.99:$",
            "300_11:0:1:300:2.99:$",
            "550_11:0:1:550:4.99:$",
            "1150_11:0:1:1150:9.99:$",
            "2400_11:0:1:2400:19.99:$",
            "6250_11:0:1:6250:49.99:$",
            "150_11:0:1:150:1.99:$",
            "piggy_basic:0:1:400:3.99:$",
            "piggy_bronze:0:1:810:7.99:$",
            "piggy_silver:0:1:1800:14.99:$",
            "piggy_gold:0:1:2500:24.99:$",
            "piggy_crystal:0:1:3000:39.99:$",
    };


    /**
     * Subscription SKUs are used as written, with no prefix, so they reach the store and the
     * locale output unchanged.
     */
    static final String[] subscriptionsInfo = {
            //sku id, price, currency symbol
            "in.crossy.daily_crossword.subscription.coindrip1:4.99:$",
            "in.crossy.daily_crossword.subscription.coindrip2:11.99:$",
            "in.crossy.daily_crossword.subscription.freearchive3:7.99:$",
            "in.crossy.daily_crossword.subscription.freearchive2:49.99:$",
    };

    /**
     * Private so that get() stays the only way to build the catalogue and the billing helper.
     */
    private Payments() {
        try {
            String name, type, qty, priceNumeric, priceSyntax;

            for (int i = 0; i < pkgInfo.length; i++) {
                // Splits "SKU-suffix:field:type:qty:price:symbol", for example
                // "800_11:0:1:800:4.99:$" gives type 1, qty 800, price 4.99.
                String[] firstRound = pkgInfo[i].split(":");

                //populating individual PACKAGES object
                JSONObject pkgObj = new JSONObject();

                name = firstRound[1];
                type = firstRound[2];
                qty = firstRound[3];
                priceNumeric = firstRound[4];
                priceSyntax = firstRound[5];
                // The catalogue name comes from field 0 with the prefix, so the value taken from
                // field 1 just above is replaced.
                name = PACKAGE_PREFIX + "_" + firstRound[0];

                pkgObj.put(NAME, name);
                pkgObj.put(TYPE, Integer.parseInt(type));
                pkgObj.put(QTY, Integer.parseInt(qty));
                pkgObj.put(PRICE_NUMERIC, Float.parseFloat(priceNumeric));

                // Display price puts the symbol before the number with a space, for example "$
                // 4.99".
                pkgObj.put(PRICE, priceSyntax + " " + priceNumeric);
                PACKAGES.put(name, pkgObj);

                // Rebuilding from the string makes an independent copy, so later store price edits
                // to the locale entry leave PACKAGES untouched.
                PACKAGES_LOCALE.put(name, new JSONObject(pkgObj.toString()));
            }


            for (int i = 0; i < subscriptionsInfo.length; i++) {
                String[] firstRound = subscriptionsInfo[i].split(":");
                JSONObject pkgObj = new JSONObject();

                name = firstRound[0];
                priceNumeric = firstRound[1];
                priceSyntax = firstRound[2];

                pkgObj.put(NAME, name);
                // Every subscription gets type 10 and quantity 1, for example "…coindrip1:4.99:$"
                // becomes type 10, qty 1, price "$ 4.99".
                pkgObj.put(TYPE, Integer.parseInt(PKG_TYPE_SUB + ""));
                pkgObj.put(QTY, Integer.parseInt("1"));
                pkgObj.put(PRICE_NUMERIC, Float.parseFloat(priceNumeric));

                pkgObj.put(PRICE, priceSyntax + " " + priceNumeric);
                PACKAGES.put(name, pkgObj);

                PACKAGES_LOCALE.put(name, new JSONObject(pkgObj.toString()));
            }


            // Game needs the activity as context before Game.get() can return the shared game
            // object that the purchase flow asks about its flow setting.
            if (!Game.isContextSet()) {
                Game.setContext(activity);
            }
            game = Game.get();
        } catch (Exception e) {
            Log.i("DTC", "Exception with pkg declaration");
            Analytics.logException(e);
        }

        try {
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            mHelper = new IabHelper(activity, base64EncodedPublicKey);
            // Setup finishes asynchronously; everything that needs billing starts from this
            // callback.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d("DTC", "In-app Billing setup failed: " + result);
                    } else {
                        Log.d("DTC", "In-app Billing is set up OK");
                        ArrayList<String> skus = new ArrayList<>();

                        // Every catalogue key, subscriptions included, is requested so that all
                        // locale prices can be filled in.
                        for (String skuName : PACKAGES.keySet())
                            skus.add(skuName);
                        // Set before the queries, because consumeItem returns at once while this
                        // flag is false.
                        billingSetupOk = true;

                        //queryinventory (skudetails)
                        mHelper.queryInventoryAsync(true, skus, mReceivedSKUListener);
                        //queryinventory (purchases)
                        consumeItem();
                    }
                }
            });
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Callback for when a purchase is finished
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs after the store purchase screen closes, and handles subscription, failure and
        // success in that order.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i("DTC", "Purchase result:" + result + ";" + result.isFailure());

            String pkgName = "";
            if (purchase != null) {
                pkgName = purchase.getSku();

                String orderId = purchase.getOrderId();
                String orgJson = purchase.getOriginalJson();
                String sign = purchase.getSignature();

                Log.i("DTC", "Purchase result pkg info: " + pkgName);
            }

            // For a subscription flow, a response of -1008 is only tracked, with success or
            // failure decided by the response code.
            if (subscriptionPurchaseFlowStarted) {
                // subscription flow ending with this response is only tracked
                if (result.getResponse() == -1008) {
                    if (result.getResponseCode() == 0) {
                        Track.trackCounter("store", pkgTypeStr, "purchase", "success", "" + result.getResponse(), "" + result.getResponseCode(), curPuzzle, "1", "");
                    } else {
                        Track.trackCounter("store", pkgTypeStr, "purchase", "fail_1", "" + result.getResponse(), "" + result.getResponseCode(), curPuzzle, "1", "");
                        Track.trackCounter("store", pkgTypeStr, "purchase", "fail", "" + result.getResponse(), "" + result.getResponseCode(), curPuzzle, "1", "");
                    }
                    return;
                }
            }

            // The already-owned case below does not return, so it also reaches the fail_2 tracking
            // that follows it.
            if (result.isFailure()) {
                //fix for already purchased for coins
                if (result.getResponse() == 7) {
                    //already purchased
                    //consume it because client probably does not have the coins
                    purchaseComplete = true;
                    purchaseGranted = false;

                    try {
                        // Looks for the raw purchase saved for the SKU being bought and stops at
                        // the first match; the loop is bounded by the shorter of the two lists.
                        for (int i = 0; i < purchaseList.length() && i < signatureList.length(); i++) {
                            String purchaseListJSON = "" + purchaseList.get(i);//original json
                            JSONObject purchaseDetails = new JSONObject(purchaseListJSON);

                            if (purchaseDetails.getString("productId").equals(curPkgSku)) {
                                String signatureListJSON = "" + signatureList.get(i);//signature
                                // A Purchase rebuilt from the stored JSON and signature lets the
                                // owned item be consumed, and on success its listener grants it.
                                Purchase pp = new Purchase("inapp", purchaseListJSON, signatureListJSON);

                                mHelper.consumeAsync(pp, mConsumeFinishedListener);
                                Track.trackCounter("debug", "store_check", "force_consume", "" + curPkgSku, "click", "", curPuzzle, "1", "");

                                Util.showMessage("Something went wrong. Please try again.");
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // If the stored data cannot be parsed, a normal inventory pass is started
                        // so the owned item can still be found and consumed.
                        consumeItem();
                        Analytics.logException(ex);
                    }
                }


                Log.i("DTC", "Purchase failed" + purchase + " Response Code:" + result.getResponseCode());
                Track.trackCounter("store", pkgTypeStr, "purchase", "fail_2", "" + result.getResponse(), "" + result.getResponseCode(), curPuzzle, "1", "");
                Track.trackCounter("store", pkgTypeStr, "purchase", "fail", "" + result.getResponse(), "" + result.getResponseCode(), curPuzzle, "1", "");
                return;
            } else {
                // Marks the purchase as complete but not granted, which lets attemptConsumeItem
                // retry if consumption later fails.
                purchaseComplete = true;
                purchaseGranted = false;

                // Quantity 0 means the SKU is not in the catalogue, so the purchase is tracked as
                // a failure and nothing is granted.
                int qty = getQty(pkgName);

                if (qty == 0) {
                    Log.i("DTC", "Purchase failed");
                    Track.trackCounter("store", pkgTypeStr, "purchase", "fail_3", "" + result.getResponse(), "" + result.getResponseCode(), curPuzzle, "1", "");
                    Track.trackCounter("store", pkgTypeStr, "purchase", "fail", "" + result.getResponse(), "" + result.getResponseCode(), curPuzzle, "1", "");
                } else {
                    Track.trackCounter("store", pkgTypeStr, "purchase", "success", "" + result.getResponse(), "" + result.getResponseCode(), curPuzzle, "1", "");
                    purchaseSuccess = true;
                    Log.i("DTC", "Purchase success callback rcvd.");

                    Analytics.syncFabricEvent("wotr_purchase", "success");

                    String token = "";
                    try {
                        if (purchase != null)
                            token = purchase.getToken();
                    } catch (Exception es) {
                        Analytics.logException(es);
                    }

                    try {
                        // With the new flow the item is granted here, before consumption;
                        // consumeFinish later sees the token in userPurchases and skips a second
                        // callback.
                        if (game.isNewPurchaseFlowEnabled() == 1) {
                            purchaseGranted = true;
                            purchaseComplete = false;

                            if (!userPurchases.has(token)) {
                                try {
                                    JSONObject purchaseObj = new JSONObject();
                                    purchaseObj.put(NAME, pkgName);
                                    purchaseObj.put(TOKEN, token);
                                    Util.sendJSCallBack(CALLBACK_FUNCTION, purchaseObj.toString());
                                } catch (Exception e) {
                                    Analytics.logException(e);
                                }
                            }

                            // With purchaseGranted now true, this records the token in
                            // userPurchases and clears the pending grant being processed.
                            savePurchaseInfo(token);
                            //trigger consumption & listen to consumefinished to know if purchase was successfully consumed
                            consumeItem();
                        } else {
                            // Under the old flow the grant waits for consumeFinish, which runs
                            // after the inventory query consumes the item.
                            consumeItem();
                        }
                    } catch (Exception e) {
                        // An exception while granting still starts a consume pass, so the item is
                        // not left owned.
                        consumeItem();
                        Analytics.logException(e);
                    }

                    try {
                        //saving new json to localstorage/variable to avoid previous json being used for consumption
                        if (purchase != null) {
                            // Earlier entries for this SKU are removed before the new pair is
                            // added, so the lists hold at most one raw purchase per SKU.
                            updatePurchaseList(purchase.getSku());
                            signatureList.put(purchase.getSignature());
                            purchaseList.put(purchase.getOriginalJson());
                        }
                        // Saves the updated lists so the already-owned recovery can use them after
                        // a restart.
                        payments.save();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Callback for when a SKU query is finished
     */
    IabHelper.QueryInventoryFinishedListener mReceivedSKUListener
            = new IabHelper.QueryInventoryFinishedListener() {
        // Fills locale prices from the store's SKU details and leaves built-in prices where the
        // query gives none.
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            String log = "On query (sku) inventory finished:";
            Log.i("DTC", log + result + ";" + result.isFailure() + ";" + inventory);

            if (result.isFailure()) {
                Track.trackCounter("debug", "inventory", "fail", "query", "", "", curPuzzle, "1", "");
                return;
            }

            for (String sku : PACKAGES_LOCALE.keySet()) {
                try {
                    // Errors are caught per SKU, so one SKU without details does not stop the
                    // others from being updated.
                    JSONObject pkgDetails = PACKAGES_LOCALE.get(sku);

                    String price = inventory.getSkuDetails(sku).getPrice();
                    price = price.replace("Rs.", "\u20b9");
                    price = price.replace("\u00a0", " ");
                    pkgDetails.put(PRICE, price);
                    PACKAGES_LOCALE.put(sku, pkgDetails);
                } catch (Exception e) {
                    Analytics.logException(e);
                }
            }
        }
    };

    /**
     * Callback for when a purchases inventory query is finished
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        // Handles the owned-purchases query started by consumeItem: reports subscriptions and
        // consumes at most one consumable per pass.
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            String log = "On query inventory finished:";
            Log.i("DTC", log + result + ";" + result.isFailure() + ";" + inventory);

            if (inventory != null) {
                Log.i("DTC", "Inventory purchase is not null");
            }
            // Any completed inventory query ends the subscription purchase guard, so another
            // subscription can be started afterwards.
            subscriptionPurchaseFlowStarted = false;
            // Is it a failure?
            if (result.isFailure()) {
                Track.trackCounter("debug", "inventory", "fail", "query", "", "", curPuzzle, "1", "");

                Log.i("DTC", "Failure in querying inventory");
                // Schedules a retry only when a finished purchase is still ungranted; otherwise it
                // just logs.
                attemptConsumeItem();
                return;
            }

            boolean subscriptionActive = false;

            // Report active subscriptions and consume the first owned consumable
            for (String sku : PACKAGES.keySet()) {
                int qty = getQty(sku);
                Purchase purchase = inventory.getPurchase(sku);

                if (purchase == null)
                    continue;

                Log.i("DTC", "Purchase state:" + purchase.getPurchaseState() + ";" + purchase.getItemType() + ";" + purchase.getOriginalJson() + ";");
                // Purchases whose state is not 0 are tracked and skipped, so they are neither
                // consumed nor reported as active.
                if (purchase.getPurchaseState() != 0) {
                    Track.trackCounter("debug", "store_check", "rec_inv", sku, "fail", "", curPuzzle, "1", "");
                    continue;
                }

                // Subscriptions are reported and never consumed, so the loop moves on to the next
                // SKU.
                if (purchase.getItemType() == "subs" && sku.contains("subscription") == true) {
                    subscriptionActive = true;
                    try {
                        JSONObject data = new JSONObject();
                        data.put("productId", sku);
                        data.put("orderId", purchase.getOrderId());
                        data.put("purchaseToken", purchase.getToken());

                        Track.trackCounter("debug", "subscription_active", sku, purchase.getOrderId(), "", "", curPuzzle, "1", "");
                        Util.sendJSCallBack(SUBSCRIPTIONS_CALLBACK_FUNCTION, data.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                Track.trackCounter("debug", "store_check", "rec_inv", sku, "success", "", curPuzzle, "1", "");
                Track.trackCounter("debug", "inventory", "consume", "" + qty, "", "", curPuzzle, "1", "");

                Log.i("DTC", "Attempting to consume asynchronously:" + purchase.getSku());
                // Consumes only the first owned consumable; the consume listener then starts the
                // next pass through consumeFinish and consumeItem, so several owned items are
                // handled one per pass.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                break;
            }

            // Sent after the loop even when a consumable was consumed, as long as no active
            // subscription was seen before the break.
            if (subscriptionActive == false) {
                Util.sendJSCallBack(SUBSCRIPTIONS_MISSING_CALLBACK, "");
            }
        }
    };

    /*+               Play store purchase flow            +*/

    // Callback for when a purchase is consumed.
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                // A response of 0 is treated as success; any other value tracks the failure and
                // may schedule a delayed retry.
                public void onConsumeFinished(Purchase purchase, IabResult result) {

                    int resCode = result.getResponse();
                    Log.i("DTC", "Purchase consume res:" + resCode);
                    if (resCode == 0) {
                        //remove from list after consumption
                        updatePurchaseList(purchase.getSku());
                        payments.save();

                        Track.trackCounter("debug", "store_check", "con_finish", purchase.getSku(), "success", "", curPuzzle, "1", "");

                        // Despite its name this grants locally through consumeFinish, with no
                        // network check.
                        verifyFromServer(purchase);

                        if (purchase != null) {
                            String pkgName = purchase.getSku();

                            String orderId = purchase.getOrderId();
                            String orgJson = purchase.getOriginalJson();
                            String sign = purchase.getSignature();
                        }
                    } else {
                        Track.trackCounter("debug", "store_check", "con_finish", purchase.getSku(), "fail", "", curPuzzle, "1", "");
                        // Retries only if the purchase listener left a purchase complete but
                        // ungranted; otherwise this just logs.
                        attemptConsumeItem();
                        Track.trackCounter("debug", "inventory", "fail", "consume", "", "", curPuzzle, "1", "");
                        Log.i("DTC", "Failure in consuming product:" + result.getResponse() + "; " + result.getMessage());
                    }
                }
            };

    /**
     * Synchronized because it is reached from listeners, the UI thread and retry timers, and it
     * moves the shared pending index.
     */
    public synchronized void consumeItem() {
        if (!billingSetupOk) {
            Log.i("DTC", "Billing setup not ok when attempting to consume item.");
            return;
        }

        Log.i("DTC", "Attempting to consume item:" + Util.getCurrentTimestampMs());

        // Pending grants take priority: one is granted per call and the inventory query waits for
        // a later call.
        if (purchasesToGrant.length() > 0) {
            //attempt to verify and grant purchase again with store

            Log.i("DTC", "Attempting pending verification from server");
            // Always the first entry; savePurchaseInfo removes it, so the next call moves on to
            // what was the second.
            curPurchaseIndex = 0;
            try {
                String purchaseDataJSON = purchasesToGrant.getString(curPurchaseIndex);

                Purchase purchaseData = Purchase.getObjFromJson(purchaseDataJSON);
                Log.i("DTC", "Purchase data after parsing:" + purchaseData);

                //track pending count and pkg name
                Track.trackCounter("debug", "store_check", "pending_txn", purchaseData.getSku(), purchasesToGrant.length() + "", "", curPuzzle, "1", "");
                verifyFromServer(purchaseData);
                // Returning here skips the inventory query; consumeFinish calls consumeItem again,
                // so the query runs once the pending list is empty.
                return;

            } catch (Exception e) {
                // A pending entry that cannot be parsed is logged, and this call goes on to query
                // the inventory.
                Analytics.logException(e);
            }
        }

        try {
            Track.trackCounter("debug", "store_check", "no_pending_txn", "", "", "", curPuzzle, "1", "");
            mHelper.queryInventoryAsync(mReceivedInventoryListener); //will call consumeAsync if purchase is found

        } catch (Exception e) {
            Analytics.logException(e);

            Log.d("DTC", "Failed to consume item:" + e.getMessage());
        }

        Log.i("DTC", "Consume item method done:" + Util.getCurrentTimestampMs());
    }

    /**
     * Retries consumption 2000 ms later, and only while a finished purchase is still ungranted.
     */
    private void attemptConsumeItem() {
        if (purchaseComplete == true && purchaseGranted == false) {
            // A new Timer for each call; the task hops to the UI thread because consumeItem is run
            // there elsewhere too.
            Timer timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                Log.i("DTC", "attempt consume item");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        consumeItem();
                                    }
                                });
                            } catch (Exception e) {
                                Analytics.logException(e);
                            }
                        }
                    },
                    2000
            );

        } else {
            Log.d("DTC", "Unable to schedule " + purchaseComplete + "," + purchaseGranted);
        }

    }

    /**
     * Reports revenue with the built-in numeric price and the shared currency code, not the
     * store's local price.
     */
    private void consumeFinishTracking(String sku, Purchase purchase, boolean success) {
        if (success) {
            Analytics.purchase(success, getNumericPrice(sku), currency, sku, "" + getPkgType(sku), sku, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
            Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(), sku, "", curPuzzle, "1", "");
        } else {
            Track.trackCounter("debug", "inventory", "fail", "consume", "", "", curPuzzle, "1", "");
        }
    }

    /**
     * Grants a consumed or pending purchase at most once per token, records it, and starts the
     * next consume pass.
     */
    private synchronized void consumeFinish(String sku, Purchase purchase) {
        Log.i("DTC", "Purchased and consumed sku:" + sku);

        try {
            // Setting these first makes later attemptConsumeItem calls do nothing, because the
            // purchase no longer counts as ungranted.
            purchaseGranted = true; //just the flag given it's in sync thread, don't wait for callback
            purchaseComplete = false;

            String purchaseToken = purchase.getToken();
            Log.i("DTC", "Token for purchase:" + purchaseToken);
            Boolean alreadyGranted = userPurchases.has(purchaseToken);


            // Only the old flow treats a known token as an error; under the new flow a known token
            // still gets the grant tracking but no second callback.
            if (alreadyGranted && game.isNewPurchaseFlowEnabled() == 0) {
                Log.i("DTC", "Grant already made for purchase token");

                Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(), "error", "granted", curPuzzle, "1", "");
                Track.trackCounter("debug", "store_check", "grant_error", sku, "already_granted", "", curPuzzle, "1", "");
            } else {
                try {
                    //grant native item
                    if (!alreadyGranted) {
                        JSONObject purchaseObj = new JSONObject();
                        purchaseObj.put(NAME, sku);
                        purchaseObj.put(TOKEN, purchaseToken);
                        Util.sendJSCallBack(CALLBACK_FUNCTION, purchaseObj.toString());
                    }

                    Track.trackCounter("debug", "store_check", "coin_grant", sku, "native_side", "", curPuzzle, "1", "");
                    Analytics.syncFabricEvent("wotr_purchase", "granted");

                    Log.d("DTC", "native callback for cash grant:" + sku + ";" + purchaseToken);
                } catch (Exception e) {
                    Analytics.logException(e);

                    // Marks the grant as failed, so savePurchaseInfo below does not record the
                    // token in userPurchases.
                    purchaseGranted = false;

                    Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(), "error", "", curPuzzle, "1", "");
                    Log.i("DTC", "Something went wrong with the purchase index");
                }

                // This branch reports the grant to analytics whether or not the callback above
                // threw.
                consumeFinishTracking(sku, purchase, true);
            }

            // A token that is already known needs no new record, but new tokens also clear the
            // pending entry being processed.
            if (!alreadyGranted) {
                savePurchaseInfo(purchaseToken);
            }

            // Keeps the cycle going: the next pending grant or inventory pass follows, until
            // nothing is left to grant.
            consumeItem();

        } catch (Exception e) {
            Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(), "error_save", e.toString(), curPuzzle, "1", "");
            Log.i("DTC", "Failure in purchase grant:" + e.toString());
        }
    }

    /**
     * Reads the SKU from the purchase and hands both to consumeFinish.
     */
    private void verifyFromServer(Purchase purchase) {
        String sku = purchase.getSku();
        consumeFinish(sku, purchase);
    }

    /*-               Play store purchase flow            -*/

    /*+               Static methods                      +*/

    public static void setActivity(Activity activityObj) {
        // Must run before the first get(); startPurchase and the retry timer also post their work
        // through this activity.
        activity = activityObj;
    }

    /**
     * Lazily builds the singleton, then load() replaces the empty static lists with saved ones.
     */
    public static Payments get() {
        if (payments == null) {
            payments = new Payments();
            payments.load();
        }

        return payments;
    }

    /**
     * Does nothing until the instance exists, billing is set up and the script side reports that
     * it is ready for callbacks.
     */
    public static void tryToConsume() {
        if (payments != null && billingSetupOk && Util.initJSComplete) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    payments.consumeItem();
                }
            });
        }
    }

    // This method goes to play store payments flow
    public static void startPurchase(final String sku, final String pkgTypeS, String curPuzzleP) {
        // Stores the type tag, puzzle and SKU in static fields for the listeners, and does so even
        // if the launch is refused below.
        Log.i("DTC", "Attempting to purchase:" + sku);
        pkgTypeStr = pkgTypeS;
        curPuzzle = curPuzzleP;

        curPkgSku = sku;
        try {
            // An unknown SKU makes this null, so the next line throws and the exception is logged
            // without launching.
            JSONObject pkgInfo = PACKAGES.get(sku);
            final int quantityVal = pkgInfo.getInt(QTY);
            int pkgType = pkgInfo.getInt(TYPE);

            // Refuses a second subscription purchase until an inventory query clears the flag.
            if (pkgTypeS.equals("subscription") && subscriptionPurchaseFlowStarted == true) {
                Util.showMessage("Wait for sometime we are working on your request!");
                return;
            }

            Log.i("DTC", "Attempting to purchase:" + quantityVal + "; " + sku);

            // The flag and the purchase launch both run on the UI thread, and the begin event
            // below is logged without waiting for them.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (pkgTypeS.equals("subscription") == true) {
                            subscriptionPurchaseFlowStarted = true;
                        } else {
                            subscriptionPurchaseFlowStarted = false;
                        }
                        // The last argument is the value User.getPurchaseToken gives for the
                        // package quantity.
                        payments.mHelper.launchPurchaseFlow(activity, sku,
                                BUY_REQ_CODE, payments.mPurchaseFinishedListener, User.getPurchaseToken(quantityVal));

                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                }
            });

            Analytics.purchaseBegin(getNumericPrice(sku), currency, sku, pkgType + "", sku);

        } catch (Exception e) {
            Analytics.logException(e);
            Log.d("DTC", "Failure in purchase attempt");
        }
    }

    /*-               Static methods                      -*/

    /*+               Java utils                          +*/

    private static int getQty(String skuName) {
        // Returns 0 for SKUs missing from the catalogue, which the purchase listener reads as a
        // failed purchase.
        JSONObject pkgInfo = PACKAGES.get(skuName);
        if (pkgInfo != null) {
            try {
                return pkgInfo.getInt(QTY);
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }

        return 0;
    }

    /**
     * Reads the built-in numeric price, or 0 for an unknown SKU.
     */
    private static float getNumericPrice(String skuName) {
        JSONObject pkgInfo = PACKAGES.get(skuName);
        if (pkgInfo != null) {
            try {
                return (float) pkgInfo.getDouble(PRICE_NUMERIC);
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }

        return 0;
    }

    /**
     * 1 for coin packs, 10 for subscriptions and 0 when the name is not in the catalogue.
     */
    public static int getPkgType(String pkgName) {
        JSONObject pkgInfo = PACKAGES.get(pkgName);
        if (pkgInfo != null) {
            try {
                return pkgInfo.getInt(TYPE);
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }

        return 0;
    }

    /*-               Java utils                          -*/


    /*+           Persists to localStorage                +*/

    private boolean load() {
        // Fields are replaced in order, so if a key is missing the ones before it are loaded and
        // the rest keep their in-memory values; with no saved data all four keep their defaults.
        try {
            String jsonStr = Cocos2dxLocalStorage.getItem("wc_native_payments.json");
            JSONObject nativeObj = new JSONObject(jsonStr);
            userPurchases = nativeObj.getJSONObject("userPurchases");
            purchasesToGrant = nativeObj.getJSONArray("purchasesToGrant");
            purchaseList = nativeObj.getJSONArray("purchaseList");
            signatureList = nativeObj.getJSONArray("signatureList");
            return true;
        } catch (Exception e) {
            Log.i("DTC", "No data for payments yet.");
        }

        return false;
    }

    /**
     * Writes all four collections as one JSON string under the same key that load() reads.
     */
    public boolean save() {
        try {
            JSONObject nativeObj = new JSONObject();
            nativeObj.put("userPurchases", userPurchases);
            nativeObj.put("purchasesToGrant", purchasesToGrant);
            //saving newer purchaseList
            nativeObj.put("purchaseList", purchaseList);
            nativeObj.put("signatureList", signatureList);
            Cocos2dxLocalStorage.setItem("wc_native_payments.json", nativeObj.toString());
            return true;
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return false;
    }

    /*-           Persists to localStorage                -*/

    /*+               JS interface                        +*/

    public static String getLocaleInfo() {
        // Builds "name:type:qty:price:numeric;" for each entry in hash-map order, for example
        // "…coindrip1:10:1:$ 4.99:4.99;" before store prices arrive.
        Log.i("DTC", "Getting pricing locale info");
        String pricingLocaleInfo = "";

        try {
            for (String pkgName : PACKAGES_LOCALE.keySet()) {
                JSONObject pkgInfo = PACKAGES_LOCALE.get(pkgName);
                if (!pkgName.contains("subscription")) {
                    // Names of non-subscription entries lose their first 19 characters;
                    // subscription names are kept whole.
                    pkgName = pkgName.substring(19, pkgName.length());
                }
                int type = pkgInfo.getInt(TYPE);
                int qty = pkgInfo.getInt(QTY);
                float price = (float) pkgInfo.getDouble(PRICE_NUMERIC);

                pricingLocaleInfo += pkgName + ":" + type + ":" + qty + ":" + pkgInfo.getString(PRICE) + ":" + price + ";";
            }
        } catch (Exception e) {
            Analytics.logException(e);
            Log.i("DTC", "Exception while getting locale info");
        }

        return pricingLocaleInfo;
    }

    /*-               JS interface                        -*/

    /*+               Post purchase methods               +*/

    private void savePurchaseInfo(String token) {
        // Clears the pending grant handled by this pass, then records the token if the grant went
        // through.
        try {
            // Outside a pending-grant pass the whole pending list is emptied.
            if (curPurchaseIndex == -1) {
                purchasesToGrant = new JSONArray();
            } else {
                JSONArray newPendingPurchases = new JSONArray();
                int len = purchasesToGrant.length();

                // Removes only the current index, for example 3 entries at index 0 keep the old
                // entries 1 and 2, while a single entry leaves an empty list.
                if (len > 1) {
                    for (int i = 0; i < len; i++) {
                        if (i != curPurchaseIndex) {
                            newPendingPurchases.put(purchasesToGrant.get(i));
                        }
                    }
                }

                purchasesToGrant = newPendingPurchases;
                curPurchaseIndex = -1;
            }

            // When the grant failed the token stays unknown, so a later consume or pending pass
            // can grant it again.
            if (purchaseGranted) {
                userPurchases.put(token, true);
                payments.save();
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Removes every stored raw purchase and signature for the SKU, and keeps the pairs in their
     * order.
     */
    private void updatePurchaseList(String sku) {
        try {
            JSONArray purchaseListUpdated = new JSONArray();
            JSONArray signatureListUpdated = new JSONArray();
            // Bounded by the shorter list, so an unpaired trailing entry in either list is
            // dropped.
            for (int i = 0; i < purchaseList.length() && i < signatureList.length(); i++) {
                String purchaseListJSON = "" + purchaseList.get(i);//original json
                JSONObject purchaseDetails = new JSONObject(purchaseListJSON);
                if (!sku.equals(purchaseDetails.getString("productId"))) {
                    //not present in newly updated json
                    purchaseListUpdated.put(purchaseList.get(i));
                    signatureListUpdated.put(signatureList.get(i));
                }
            }
            purchaseList = purchaseListUpdated;
            signatureList = signatureListUpdated;
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /*-               Post purchase methods               -*/
}
