/*
 * Runs in-app purchases and subscriptions for the game through an IabHelper billing helper and
 * reports the results to the script side through Util.sendJSCallBack. A single instance is built
 * by get(), which parses the package tables, starts billing setup and reloads saved purchase state
 * from Cocos2dx local storage. A purchase moves through startPurchase, mPurchaseFinishedListener,
 * consumeAsync, mConsumeFinishedListener, verifyFromServer and consumeFinish. Each consumeFinish
 * calls consumeItem again, which works off the pending grant list first and then queries the
 * inventory, so consumable purchases are consumed and granted one at a time until none are left.
 * Static flags and JSON arrays carry purchase state between these asynchronous callbacks and are
 * saved as one JSON document.
 */
package in.crossy.daily_crossword;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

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
 * Used as a singleton: the constructor is private and get() creates it once, so most state is
 * static and the listeners reach the instance through the static payments field.
 */
public class Payments{
    /* required constants */
    private static final String PACKAGE_PREFIX =  "in.mellavo.pack";
    /**
     * Script-side function that receives {name, token} whenever a consumable purchase is granted.
     */
    private static final String CALLBACK_FUNCTION = "paymentsObj.grantItem";
    /**
     * Called once for each active subscription found in the inventory, with its productId, orderId
     * and purchaseToken.
     */
    private static final String SUBSCRIPTIONS_CALLBACK_FUNCTION =  "subscriptionsObj.checkAndGrantItems";
    /**
     * Called with an empty argument after an inventory scan that reported no active subscription.
     */
    private static final String SUBSCRIPTIONS_MISSING_CALLBACK =  "subscriptionsObj.clientSubscriptionInactive";

    /**
     * Key for the purchase token in the JSON sent to CALLBACK_FUNCTION.
     */
    private static final String TOKEN = "token";

    /**
     * Request code passed to launchPurchaseFlow; the purchase result comes back through
     * mPurchaseFinishedListener.
     */
    private static final int BUY_REQ_CODE = 10001;
    private static final int PKG_TYPE_SUB =10;
    public static final int Coin = 1;

    /**
     * Keys of the per-package JSON objects held in PACKAGES and PACKAGES_LOCALE.
     */
    static final String NAME = "name";
    static final String QTY = "qty";
    static final String PRICE = "price";
    static final String TYPE = "type";
    static final String PRICE_NUMERIC = "priceNumeric";

    /**
     * Must be set through setActivity before get() is first called, because the constructor hands
     * it to Game.setContext and to the IabHelper.
     */
    private static Activity activity;
    private static Game game=null;
    private static Payments payments = null;
    /**
     * Becomes true only when the billing setup callback succeeds; consumeItem and tryToConsume do
     * nothing until then.
     */
    public static boolean billingSetupOk = false;
    /**
     * Together with purchaseGranted this marks the window between a purchase result (complete
     * true, granted false) and its grant in consumeFinish (granted true, complete false);
     * attemptConsumeItem retries only inside that window.
     */
    private static boolean purchaseComplete = false;
    private static boolean purchaseGranted = true;
    /**
     * Passed to every tracking call so that store events can be tied to the puzzle that was open
     * when the purchase began.
     */
    private static String curPuzzle = "";
    /**
     * Set on the UI thread when a subscription purchase is launched; while it is true,
     * startPurchase refuses a second subscription request, and each inventory result resets it.
     */
    private static boolean subscriptionPurchaseFlowStarted = false;
    private static String pkgTypeStr = "";

    public static String currency = "USD";
    /**
     * Maps each purchase token that has been granted to true; consumeFinish and the new purchase
     * flow check it so the same token is not granted twice.
     */
    private static JSONObject userPurchases = new JSONObject();
    /**
     * Raw purchase JSON strings still waiting to be granted; consumeItem always takes index 0 and
     * savePurchaseInfo removes it.
     */
    private static JSONArray purchasesToGrant = new JSONArray();
    /**
     * purchaseList and signatureList are parallel arrays (original purchase JSON and its signature
     * at the same index), used to rebuild a Purchase when the store reports the item as already
     * owned.
     */
    private static JSONArray purchaseList = new JSONArray();
    private static JSONArray signatureList = new JSONArray();
    /**
     * SKU of the purchase started most recently, used to find its stored data in the already-owned
     * case.
     */
    private static String curPkgSku = "";
    private static float purchasePrice = 0;

    // The helper object
    public IabHelper mHelper;
    /**
     * Catalogue keyed by full SKU; its prices are the fixed values from the tables below and feed
     * getNumericPrice, getQty and getPkgType.
     */
    public static final HashMap<String, JSONObject> PACKAGES = new HashMap<String, JSONObject>();
    /**
     * Separate deep copies of the PACKAGES entries whose PRICE string is replaced by the store's
     * localized price, so changes here never touch the PACKAGES prices used for analytics.
     */
    public static final HashMap<String, JSONObject> PACKAGES_LOCALE = new HashMap<String, JSONObject>();
    /*
    pkgName:pkgID:pkgType(1 for coin purchase)
    :qty:priceNumeric:currency
     */
    static final String[] pkgInfo = {
            "1700_11:0:1:1700:9.99:$",
            "800_11:0:1:800:4.99:$",
            "440_11:0:1:440:2.99:$",
            "100_11:0:1:100:0.99:$",
            "300_11:0:1:300:2.99:$",
            "550_11:0:1:550:4.99:$",
            "1150_11:0:1:1150:9.99:$",
            "2400_11:0:1:2400:19.99:$",
            "6250_11:0:1:6250:49.99:$",
            
            "spins_50:0:2:50:1.99:$"
            
    };
    /*
    packageName:price:currency
     */
    static final String[] subscriptionsInfo ={
            "in.crossy.daily_crossword.subscription.coindrip1:4.99:$",
            "in.crossy.daily_crossword.subscription.coindrip2:11.99:$",
            "in.crossy.daily_crossword.subscription.freearchive3:7.99:$",
            "in.crossy.daily_crossword.subscription.freearchive2:49.99:$"
    };

    /**
     * Set once a purchase result with a known package quantity arrives; it is never reset in this
     * class.
     */
    public boolean purchaseSuccess = false;
    /**
     * Index in purchasesToGrant of the entry being granted, or -1 when the grant came directly
     * from a purchase or consumption.
     */
    private int curPurchaseIndex = -1;
    /* Helper functions   */
    public static String getLocaleInfo(){
        // Builds one string of "name:type:qty:price:priceNumeric;" records from PACKAGES_LOCALE,
        // in HashMap order; for example the 800-coin pack gives "800_11:1:800:$ 4.99:4.99;" until
        // the store price replaces "$ 4.99".
        Log.i("DTC", "Getting pricing locale info");
        String res ="";
        try {
            for (String pkg : PACKAGES_LOCALE.keySet()) {
                JSONObject pkgJson = PACKAGES_LOCALE.get(pkg);
                String pkgName = pkg;
                // Non-subscription names carry the PACKAGE_PREFIX plus "_", which is cut off, so
                // "in.mellavo.pack_800_11" becomes "800_11"; subscription SKUs are reported in
                // full.
                if (!pkg.contains("subscription"))
                    pkgName = pkg.substring(PACKAGE_PREFIX.length() + 1, pkg.length());
                int pkgType = pkgJson.getInt(TYPE);
                int qty = pkgJson.getInt(QTY);
                float priceNumeric = (float) pkgJson.getDouble(PRICE_NUMERIC);
                String price = pkgJson.getString(PRICE);
                res += pkgName + ":" + pkgType + ":" + qty + ":" + price + ":" + priceNumeric + ";";
            }
        }
        catch(Exception e){
            // An exception stops the loop, so the caller gets only the records built before the
            // failing package.
            Crashlytics.logException(e);
            Log.i("DTC", "Exception while getting locale info");
        }
        return res;
    }

    /**
     * Parses both package tables into PACKAGES and PACKAGES_LOCALE, binds Game to the activity,
     * then starts billing setup asynchronously; a parse failure skips the rest of the table
     * loading but billing setup is still attempted.
     */
    private Payments() {
        try {
            for(int i=0;i<pkgInfo.length;++i){
                // Example: "800_11:0:1:800:4.99:$" splits into name part "800_11", id "0", type 1,
                // qty 800, numeric price 4.99 and currency symbol "$".
                String[] info = pkgInfo[i].split(":");
                JSONObject pkgJson = new JSONObject();
                String pkgId = info[1], pkgName;
                String type = info[2];
                String qty = info[3];
                String priceNumeric = info[4];
                String price = info[5];
                // The full SKU is the prefix, "_" and the name part, e.g.
                // "in.mellavo.pack_800_11".
                pkgName =  PACKAGE_PREFIX + "_"+info[0];
                pkgJson.put(NAME, pkgName);
                pkgJson.put(TYPE, Integer.parseInt(type));
                pkgJson.put(QTY, Integer.parseInt(qty));
                pkgJson.put(PRICE_NUMERIC, Float.parseFloat(priceNumeric));
                // The display price is symbol, space and number, e.g. "$ 4.99"; the store price
                // later replaces it in PACKAGES_LOCALE only.
                pkgJson.put(PRICE, price + " " + priceNumeric);
                PACKAGES.put(pkgName, pkgJson);
                // Copied through a JSON string so that the locale entry is a separate object from
                // the PACKAGES entry.
                PACKAGES_LOCALE.put(pkgName, new JSONObject(pkgJson.toString()));
            }

            for(int i=0;i<subscriptionsInfo.length;++i){
                String[] info = subscriptionsInfo[i].split(":");
                JSONObject pkgJson = new JSONObject();
                String pkgName;
                // Every subscription gets type 10 and quantity 1; its SKU is the first field
                // unchanged, e.g. "...coindrip1" priced "$ 4.99".
                String type = "10";
                String qty = "1";
                String priceNumeric = info[1];
                String price = info[2];
                pkgName = info[0];
                pkgJson.put(NAME, pkgName);
                pkgJson.put(TYPE, Integer.parseInt(type));
                pkgJson.put(QTY, Integer.parseInt(qty));
                pkgJson.put(PRICE_NUMERIC, Float.parseFloat(priceNumeric));
                pkgJson.put(PRICE, price + " " + priceNumeric);
                PACKAGES.put(pkgName, pkgJson);
                PACKAGES_LOCALE.put(pkgName, new JSONObject(pkgJson.toString()));
            }

            // Game may not have a context yet when payments are created first, so it is given the
            // activity before Game.get().
            if(!Game.isContextSet())
                Game.setContext(activity);
            game=Game.get();
        }
        catch(Exception e){
            Log.i("DTC", "Exception with pkg declaration");
            Crashlytics.logException(e);
        }

        try {
            // The helper is created before startSetup; all later billing calls go through this
            // mHelper.
            mHelper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d("DTC", "In-app Billing setup failed: " + result);
                    } else {
                        Log.d("DTC", "In-app Billing is set up OK");
                        ArrayList<String> skuList = new ArrayList<String>();
                        
                        // Every catalogue SKU, subscriptions included, is queried so that
                        // mReceivedSKUListener can load localized prices for all of them.
                        for(String sku: PACKAGES.keySet()) {
                        	skuList.add(sku);
                        	Log.i("DTC","Sku list:"+sku);
                        }
                        // Set before the inventory query and consumeItem, because consumeItem
                        // returns at once while this flag is false.
                        billingSetupOk = true;
                        mHelper.queryInventoryAsync(true, skuList, mReceivedSKUListener);

                        // Right after setup this settles purchases left over from earlier
                        // sessions: pending grants first, otherwise an inventory query.
                        consumeItem();
                    }
                }
            });
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }
    }
    /**
     * Lazily creates the single instance and loads saved state into the static fields; setActivity
     * must come first.
     */
    public static Payments get() throws Exception{
        if(payments==null){
            payments = new Payments();
            // Runs after the constructor, so saved purchase state replaces the empty arrays before
            // any billing callback that uses them has returned.
            payments.load();
        }

        return payments;
    }

    /**
     * Restores the four saved collections from local storage; returns false and keeps the current
     * ones if nothing is stored or the JSON does not parse.
     */
    private boolean load(){
        try{
            // Same storage key that save writes to.
            String paymentsData = Cocos2dxLocalStorage.getItem("wc_native_payments.json");
            JSONObject paymentsInfo = new JSONObject(paymentsData);
            userPurchases = paymentsInfo.getJSONObject("userPurchases");

            purchasesToGrant = paymentsInfo.getJSONArray("purchasesToGrant");
            purchaseList = paymentsInfo.getJSONArray("purchaseList");
            signatureList = paymentsInfo.getJSONArray("signatureList");
            return true;
        }
        catch(Exception ex){
            Log.i("DTC", "No data for payments yet.");
        }

        return false;
    }

    /**
     * Writes the four collections as one JSON object under the key load reads; returns false if
     * building or writing it throws.
     */
    public boolean save(){
        try{
            JSONObject paymentsInfo=new JSONObject();
            paymentsInfo.put("userPurchases", userPurchases);

            paymentsInfo.put("purchasesToGrant", purchasesToGrant);
            paymentsInfo.put("purchaseList", purchaseList);
            paymentsInfo.put("signatureList", signatureList);



            Cocos2dxLocalStorage.setItem("wc_native_payments.json", paymentsInfo.toString());
        }
        catch(Exception e){
            Crashlytics.logException(e);
            return false;
        }
        return true;
    }

    public static void setActivity(Activity act){
        activity = act;
    }

    /**
     * Returns the package type from PACKAGES, or 0 for an unknown SKU or an unreadable value.
     */
    public static int getPkgType(String pkgId){
        JSONObject pkgInfo =PACKAGES.get(pkgId);
        int pkgType =0;
        if(pkgInfo!=null){
            try {
                pkgType =pkgInfo.getInt(TYPE);
            }catch (Exception e){
                Crashlytics.logException(e);
            }
        }
        return pkgType;
    }

    /**
     * Uses the fixed table price, not the localized one, so analytics always gets the numeric
     * value, e.g. 4.99 for the 800-coin pack, and 0 for an unknown SKU.
     */
    private static float getNumericPrice(String pkgId){
        JSONObject pkgInfo =PACKAGES.get(pkgId);
        float pkgPrice =0;
        if(pkgInfo!=null){
            try {
                pkgPrice =(float)pkgInfo.getDouble(PRICE_NUMERIC);
            }catch (Exception e){
                Crashlytics.logException(e);
            }
        }

        return pkgPrice;
    }

    /**
     * A quantity of 0 means the SKU is not in the catalogue; mPurchaseFinishedListener treats that
     * as a failed purchase.
     */
    private static int getQty(String pkgId){
        JSONObject pkgInfo =PACKAGES.get(pkgId);
        int itemQty =0;
        if(pkgInfo!=null){
            try {
                itemQty = pkgInfo.getInt(QTY);
            }catch (Exception e){
                Crashlytics.logException(e);
            }
        }
        return itemQty;
    }

    /**
     * Starts a store purchase for a catalogue SKU after remembering the SKU, type label and puzzle
     * for later callbacks; get() must already have run, since the flow uses payments.mHelper.
     */
    public static void startPurchase(final String sku, final String pkgTypeS, String curPuz){
        Log.i("DTC","Attempting to purchase:"+sku);
        pkgTypeStr= pkgTypeS;
        curPuzzle = curPuz;
        curPkgSku = sku;
        try {
            JSONObject pkgInfo =PACKAGES.get(sku);
            int qty= pkgInfo.getInt(QTY);
            int pkgType = pkgInfo.getInt(TYPE);

            final int quantityVal = qty;
            // Only subscription requests are blocked while a subscription flow is running; coin
            // purchases go ahead and clear the flag on the UI thread.
            if(pkgTypeS.equals("subscription") && subscriptionPurchaseFlowStarted){
                Util.showMessage("Wait for sometime we are working on your request!");
                return;
            }
            Log.i("DTC","Attempting to purchase:"+qty+"; "+sku);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The flag is set just before launching, so the check above only blocks
                        // requests that arrive after an earlier launch has begun.
                        if(pkgTypeS.equals("subscription"))
                            subscriptionPurchaseFlowStarted =true;
                        else
                            subscriptionPurchaseFlowStarted = false;
                        // The developer payload comes from User.getPurchaseToken for the pack
                        // quantity; the result is delivered to mPurchaseFinishedListener.
                        payments.mHelper.launchPurchaseFlow(activity, sku, BUY_REQ_CODE, payments.mPurchaseFinishedListener, User.getPurchaseToken(quantityVal));
                    }catch (Exception e){
                        Crashlytics.logException(e);
                    }
                }
            });

            // Logged as soon as the launch is queued on the UI thread, before the store has
            // answered.
            Analytics.purchaseBegin(getNumericPrice(sku),currency,sku,""+pkgType,sku);
        }
        catch(Exception e){
            Crashlytics.logException(e);
            Log.d("DTC","Failure in purchase attempt");
        }
    }

    /**
     * Drops every stored entry whose productId equals the SKU, rebuilding both arrays together so
     * that purchase data and signature keep the same index.
     */
    private void updatePurchaseList(String pkgSku){
        try {
            JSONArray tempPurchaseList = new JSONArray();
            JSONArray tempSignatureList = new JSONArray();
            // Both bounds are checked so that arrays of different lengths cannot cause an index
            // error; entries beyond the shorter array are dropped.
            for (int i = 0; i < purchaseList.length() && i < signatureList.length(); ++i) {
                if (!pkgSku.equals(new JSONObject("" + purchaseList.get(i)).getString("productId"))) {
                    tempPurchaseList.put(purchaseList.get(i));
                    tempSignatureList.put(signatureList.get(i));
                }
            }
            purchaseList = tempPurchaseList;
            signatureList = tempSignatureList;
        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Removes the pending entry just granted and records the token. With index 0 and three pending
     * entries the result holds old entries 1 and 2; with one entry the list becomes empty; with
     * index -1 the whole list is cleared.
     */
    private void savePurchaseInfo(String token){
        try {
            if (curPurchaseIndex == -1) {
                purchasesToGrant = new JSONArray();
            } else {
                JSONArray tempPurchases = new JSONArray();
                int len = purchasesToGrant.length();
                if (len > 1) {
                    for (int i = 0; i < len; ++i)
                        if (i != curPurchaseIndex)
                            tempPurchases.put(purchasesToGrant.get(i));
                }
                purchasesToGrant = tempPurchases;
                curPurchaseIndex = -1;
            }
            // The token is stored and saved only if the grant did not fail, so a failed grant is
            // not marked done.
            if (purchaseGranted) {
                userPurchases.put(token, true);
      
                payments.save();
            }
        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Either grants the first pending purchase and returns, or queries the inventory so that one
     * owned purchase can be consumed; the grant and consume callbacks call this again, which
     * repeats until nothing is left.
     */
    public synchronized void consumeItem() {
    	if(!billingSetupOk){
            Log.i("DTC","Billing setup not ok when attempting to consume item.");
            return;
        }
        Log.i("DTC","Attempting to consume item:"+ Util.getCurrentTimestampMs());
        if(purchasesToGrant.length() > 0){
        	Log.i("DTC","Attempting pending verification from server");
            // savePurchaseInfo relies on this index to remove exactly this entry after the grant.
            curPurchaseIndex = 0; 
        	try{
            String purchaseStr = purchasesToGrant.getString(curPurchaseIndex);
            

            Purchase purchase =  null;
            
            purchase =  Purchase.getObjFromJson(purchaseStr);
            
            Log.i("DTC","Purchase data after parsing:"+purchase);
            
            Track.trackCounter("debug", "store_check", "pending_txn", purchase.getSku(), ""+purchasesToGrant.length(), "", curPuzzle, "1", "");
            // Goes straight to consumeFinish, which grants, saves and calls consumeItem for the
            // next entry.
            verifyFromServer(purchase);
            return;
        	}
        	catch(Exception e){
                Crashlytics.logException(e);
            }
        }
        try {

            // Consume pending purchases
            Track.trackCounter("debug", "store_check", "no_pending_txn", "", "", "", curPuzzle, "1", "");
            // Reached when nothing is pending or the pending entry could not be parsed; the result
            // arrives in mReceivedInventoryListener.
            mHelper.queryInventoryAsync(mReceivedInventoryListener);
        }
        catch(Exception e){
            Crashlytics.logException(e);
            Log.d("DTC","Failed to consume item:"+e.getMessage());
        }
        Log.i("DTC","Consume item method done:"+Util.getCurrentTimestampMs());
    }

    /**
     * Safe to call before setup: it does nothing until the instance exists, billing is ready and
     * Util.initJSComplete is set, then runs consumeItem on the UI thread.
     */
    public static void tryToConsume(){
        if(payments != null && billingSetupOk && Util.initJSComplete){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    payments.consumeItem();
                }
            });
        }
    }

    /*****************************************************/
    // Listeners
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Handles the store's answer to launchPurchaseFlow: tracking only for the listed
        // subscription case, a forced consume for an already-owned item, and for a known pack
        // either an immediate grant (new flow) or a consume first.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.i("DTC", "Purchase result:"+result+";"+result.isFailure());
            String purchasedSku = "";
            if (purchase != null) {
                purchasedSku = purchase.getSku();
                purchase.getOrderId();
                purchase.getOriginalJson();
                purchase.getSignature();
                
                Log.i("DTC","Purchase result pkg info: "+purchasedSku);
            }

            // For a subscription flow with this response the result is only tracked and nothing is
            // granted or consumed here; active subscriptions are reported from the inventory scan.
            if(subscriptionPurchaseFlowStarted && result.getResponse()== -1008){
                if(result.getResponseCode()==0)
                    Track.trackCounter("store",pkgTypeStr, "purchase", "success", ""+result.getResponse(),""+result.getResponseCode(), curPuzzle, "1", "");
                else {
                    Track.trackCounter("store", pkgTypeStr, "purchase", "fail_1", "" + result.getResponse(), "" + result.getResponseCode(), curPuzzle, "1", "");
                    Track.trackCounter("store", pkgTypeStr, "purchase", "fail", "" + result.getResponse(), "" + result.getResponseCode(), curPuzzle, "1", "");
                }
                return;
            }

            if (result.isFailure()) {
                if(result.getResponse() == 7){
                    //item had already been bought
                    purchaseComplete = true;
                    purchaseGranted = false;

                    try {
                        // Looks up the stored purchase JSON and signature for the SKU just
                        // requested and consumes the first match, so the store item can be bought
                        // again.
                        for (int i = 0; i < purchaseList.length() && i < signatureList.length(); ++i) {
                            if (new JSONObject("" + purchaseList.get(i)).getString("productId").equals(curPkgSku)) {
                                // Rebuilt as an "inapp" purchase from the saved strings; its
                                // consume result goes through mConsumeFinishedListener like any
                                // other.
                                Purchase pObj = new Purchase("inapp", "" + purchaseList.get(i), "" + signatureList.get(i));
                                mHelper.consumeAsync(pObj, mConsumeFinishedListener);

                                Track.trackCounter("debug", "store_check", "force_consume", ""+curPkgSku, "click", "", curPuzzle, "1", "");
                                Util.showMessage("Something went wrong. Please try again.");
                                break;
                            }
                        }
                    }
                    catch(Exception ex){
                        consumeItem();
                        Crashlytics.logException(ex);
                    }
                }
                Log.i("DTC","Purchase failed"+purchase+" Response Code:"+result.getResponseCode());
                Track.trackCounter("store",pkgTypeStr, "purchase", "fail_2", ""+result.getResponse(),""+result.getResponseCode(), curPuzzle, "1", "");
                Track.trackCounter("store",pkgTypeStr, "purchase", "fail", ""+result.getResponse(),""+result.getResponseCode(), curPuzzle, "1", "");
               
            }
            else{
                // Opens the retry window for attemptConsumeItem until consumeFinish records the
                // grant.
                purchaseComplete = true;
                purchaseGranted = false;
                // Uses the purchased SKU, which is empty when purchase is null, giving qty 0 and
                // the failure branch.
                int qty = getQty(purchasedSku);

                if (qty != 0) {
                	
                    Track.trackCounter("store", pkgTypeStr, "purchase","success", ""+result.getResponse(),""+result.getResponseCode(), curPuzzle, "1", "");
              
                    purchaseSuccess = true;
                    Log.i("DTC","Purchase success callback rcvd.");
                    Analytics.syncFabricEvent("wotr_purchase","success");
                    String token = "";
                    try {
                        if (purchase != null) {
                            token = purchase.getToken();
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    try{
                    	// When the new flow is on, coins are granted here before the purchase is
                    	// consumed; otherwise the grant waits for consumeFinish after consumption.
                    	if(game.isNewPurchaseFlowEnabled() == 1){
                            // New flow grants right away, keyed by the purchase token
                            purchaseGranted = true;
                            purchaseComplete = false;
                            // A token already in userPurchases is not granted again;
                            // savePurchaseInfo then records this token so that consumeFinish will
                            // not grant it a second time.
                            if(!userPurchases.has(token)){
                                try {
                                	JSONObject obj = new JSONObject();
                                    obj.put(NAME, purchasedSku);
                                    obj.put(TOKEN, token);
                                    Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                                }catch(Exception e){
                                    Crashlytics.logException(e);
                                }     
                            }
                            // With curPurchaseIndex still -1 this also clears purchasesToGrant
                            // before saving.
                            savePurchaseInfo(token);
                            consumeItem();
                            
                        }
                        else{
                        	consumeItem();  
                        }

                    }catch (Exception e){
                    	consumeItem();
                        Crashlytics.logException(e);
                    }
                    // Stores this purchase's data and signature, replacing any earlier entry for
                    // the same SKU, so it can be found again if the store later reports the item
                    // as already owned.
                    try {
                        if (purchase != null) {
                            updatePurchaseList(purchase.getSku());
                            signatureList.put(purchase.getSignature());
                            purchaseList.put(purchase.getOriginalJson());
                        }
                       
                        payments.save();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else {
                    Log.i("DTC","Purchase failed");
                    Track.trackCounter("store", pkgTypeStr, "purchase", "fail_3", "" + result.getResponse(), "" + result.getResponseCode(), curPuzzle, "1", "");
                    Track.trackCounter("store", pkgTypeStr, "purchase", "fail", "" + result.getResponse(), "" + result.getResponseCode(), curPuzzle, "1", "");
                }
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mReceivedSKUListener = new IabHelper.QueryInventoryFinishedListener() {
        // Fills PACKAGES_LOCALE with the store's localized price strings once setup has queried
        // the SKU details.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.i("DTC","On query (sku) inventory finished:" + result + ";" + result.isFailure() + ";" + inventory);
            
            if(inventory!=null) Log.i("DTC","(sku) Inventory purchase is not null");

            if (result.isFailure()) {
                Track.trackCounter("debug","inventory", "fail",  "query", "","", curPuzzle, "1", "");
                Log.i("DTC","Failure in querying (sku) inventory");
            }
            else {
                Log.i("DTC","Inventory: (sku)"+inventory.toString());
                for (String pkg : PACKAGES_LOCALE.keySet()) {
                    String pkgName = pkg;

                    try{
                        JSONObject pkgInfo = PACKAGES_LOCALE.get(pkgName);
                        
                        // "Rs." is shown as the rupee sign and no-break spaces become plain
                        // spaces; a SKU without details throws here, is logged, and keeps its
                        // table price.
                        String priceInfo = ((inventory.getSkuDetails(pkg)).getPrice()).replace("Rs.", "\u20b9").replace("\u00a0", " ");

                        pkgInfo.put(PRICE, priceInfo);
                        PACKAGES_LOCALE.put(pkgName, pkgInfo);
                        Log.i("DTC", "Inventory: "+pkgName+";"+priceInfo);
                    }
                    catch(Exception e){
                        Crashlytics.logException(e);
                    }

                }
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Scans the owned purchases: each active subscription is reported to the script, and the
        // first consumable purchase found is consumed, which carries the consume loop on.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.i("DTC","On query inventory finished:" + result + ";" + result.isFailure() + ";" + inventory);
            if(inventory!=null) Log.i("DTC","Inventory purchase is not null");
            boolean purchaseFound = false, subscriptionFound = false;
            // Any inventory result ends the running subscription flow, so startPurchase accepts a
            // new subscription request.
            subscriptionPurchaseFlowStarted = false;
            if (result.isFailure()) {
                Track.trackCounter("debug","inventory", "fail",  "query", "","", curPuzzle, "1", "");
                Log.i("DTC","Failure in querying inventory");
                // Retries after a delay only if a purchase is awaiting its grant, as decided by
                // attemptConsumeItem.
                attemptConsumeItem();
            }
            else {
                for (String pkg : PACKAGES.keySet()) {
                    String pkgName = pkg;
                    int qty = getQty(pkg);

                    Purchase curPurchase = inventory.getPurchase(pkg);
                    if(curPurchase == null)
                        continue;

                    Log.i("DTC", "Purchase state:" + curPurchase.getPurchaseState() + ";" + curPurchase.getItemType() + ";" + curPurchase.getOriginalJson() + ";");

                    // Only purchases whose state is 0 are handled; any other state is tracked and
                    // skipped.
                    if(curPurchase.getPurchaseState()!=0) {
                        Track.trackCounter("debug", "store_check", "rec_inv", pkgName, "fail", "", curPuzzle, "1", "");
                        continue;
                    }

                    // Subscriptions are reported to the script and are not consumed, then the scan
                    // continues.
                    if(curPurchase.getItemType() == "subs" && pkg.contains("subscription")) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("productId", pkg);
                            obj.put("orderId", curPurchase.getOrderId());
                            obj.put("purchaseToken", curPurchase.getToken());

                            Track.trackCounter("debug", "subscription_active", pkg, curPurchase.getOrderId(), "", "", curPuzzle, "1", "");
                            Util.sendJSCallBack(SUBSCRIPTIONS_CALLBACK_FUNCTION, obj.toString());
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        subscriptionFound = true;
                        
                        continue;
                    }

                    Track.trackCounter("debug", "store_check", "rec_inv", pkgName, "success", "", curPuzzle, "1", "");
                    Track.trackCounter("debug", "inventory", "consume", ""+qty, "","", curPuzzle, "1", "");
                    Log.i("DTC","Attempting to consume asynchronously:"+curPurchase.getSku());
                    // Only one purchase is consumed per scan; its consume callback leads back
                    // through consumeFinish and consumeItem to another scan for the next one.
                    mHelper.consumeAsync(curPurchase, mConsumeFinishedListener);
                    purchaseFound = true;
                    

                    break;
                }

                // Sent on every successful scan that reported no subscription, including scans
                // that stopped early at a consumable purchase.
                if(!subscriptionFound){
                    Util.sendJSCallBack(SUBSCRIPTIONS_MISSING_CALLBACK,"");
                }
                
                if (purchaseFound)
                    return;

            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                // On success removes the stored data for the SKU, saves, and grants through
                // verifyFromServer; on failure schedules a retry if a grant is still owed.
                public void onConsumeFinished(final Purchase purchase, IabResult result) {
                    int resultSuc =result.getResponse();

                    Log.i("DTC","Purchase consume res:"+resultSuc);
                    if (resultSuc == 0) {
                        // The store no longer holds this purchase, so its data is no longer needed
                        // for the already-owned path.
                        updatePurchaseList(purchase.getSku());
                        payments.save();
                        Track.trackCounter("debug", "store_check", "con_finish", purchase.getSku(), "success", "", curPuzzle, "1", "");

                        // Leads to consumeFinish, which grants unless the token was already
                        // granted and then calls consumeItem again.
                        verifyFromServer(purchase);
                        if (purchase != null) {
                            purchase.getSku();
                            purchase.getOrderId();
                            purchase.getOriginalJson();
                            purchase.getSignature();
                        }

                    }
                    else {
                        Track.trackCounter("debug", "store_check", "con_finish", purchase.getSku(), "fail", "", curPuzzle, "1", "");
                        // Retries only while a purchase result is waiting for its grant; otherwise
                        // the failure is just tracked.
                        attemptConsumeItem();
                        Track.trackCounter("debug","inventory", "fail",  "consume", "","", curPuzzle, "1", "");
                        Log.i("DTC","Failure in consuming product:"+result.getResponse()+"; "+result.getMessage());
                    }

                }
            };

    /**
     * Schedules consumeItem on the UI thread after 2000 ms, but only while purchaseComplete is
     * true and purchaseGranted is false.
     */
    private void attemptConsumeItem(){
        if(!purchaseComplete || purchaseGranted) {
            Log.d("DTC", "Unable to schedule " + purchaseComplete + "," + purchaseGranted);
            return;
        }
        // Each call creates its own Timer, so several calls give several independent retries.
        final int delay = 2000; 
        Timer timer = new Timer();
        
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.i("DTC","attempt consume item");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            consumeItem();
                        }
                    });
                }catch (Exception ex){
                    Crashlytics.logException(ex);
                }
            }
        }, delay);
    }

    /**
     * Grants locally by passing straight to consumeFinish with the purchase's SKU.
     */
    private void verifyFromServer(final Purchase purchase){
        
        consumeFinish(purchase.getSku(), purchase);
        return;
    
    }

    /**
     * Grants a purchase at most once per token: it sends the grant callback if the token is new,
     * tracks the grant, saves the token and then calls consumeItem to continue with the next
     * purchase.
     */
    private synchronized void consumeFinish(final String purchasedSku, final Purchase purchase){
        Log.i("DTC", "Purchased and consumed sku:"+purchasedSku);
        try{
            purchaseGranted = true;
            purchaseComplete = false;

            String token = purchase.getToken();
            Log.i("DTC","Token for purchase:"+token);
            // In the new flow the token was usually recorded when the purchase finished, so here
            // it is already granted and only tracking follows.
            Boolean isAlreadyGranted = userPurchases.has(token);

            // With the new flow off, a known token means a repeat, so only an error is tracked;
            // with it on the tracking branch below still runs, without a second callback.
            if(isAlreadyGranted
            		&& game.isNewPurchaseFlowEnabled() == 0){
                Log.i("DTC","Grant already made for purchase token");
                Track.trackCounter("store", pkgTypeStr, "grant", ""+purchase.getOrderId(), "error", "granted", curPuzzle, "1", "");
                Track.trackCounter("debug", "store_check", "grant_error", purchasedSku, "already_granted", "", curPuzzle, "1", "");
            }
            else {
                try {
                    // The callback is sent only for a token not yet in userPurchases, so a repeat
                    // never grants coins twice.
                    if(!isAlreadyGranted){
                    	                        JSONObject obj = new JSONObject();
                        obj.put(NAME, purchasedSku);
                        obj.put(TOKEN, token);
                        Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());  
                    }
                    
                    Track.trackCounter("debug", "store_check", "coin_grant", purchasedSku, "native_side", "", curPuzzle, "1", "");
                    Analytics.syncFabricEvent("wotr_purchase","granted");
                    Log.d("DTC", "native callback for cash grant:"+purchasedSku+";"+token);

                }catch(Exception e){
                    Crashlytics.logException(e);
                    //mark the grant as not done in case of any error
                    purchaseGranted = false;
                    Track.trackCounter("store", pkgTypeStr, "grant", ""+purchase.getOrderId(), "error", "", curPuzzle, "1", "");
                    Log.i("DTC", "Something went wrong with the purchase index");
                }

                consumeFinishTracking(purchasedSku, purchase, true);
            }

            // Only new tokens are saved, which also removes the pending entry at curPurchaseIndex.
            if(!isAlreadyGranted) savePurchaseInfo(token);
            // Keeps the loop going: the next pending grant or another inventory scan.
            consumeItem();
        }catch(Exception e){
            Track.trackCounter("store",pkgTypeStr ,"grant", ""+purchase.getOrderId(), "error_save", e.toString(), curPuzzle, "1", "");
            Log.i("DTC","Failure in purchase grant:"+e.toString());
        }
    }

    /**
     * On success sends the full purchase record to analytics using the fixed numeric price and
     * type; otherwise tracks only a consume failure.
     */
    private void consumeFinishTracking(String sku, Purchase purchase, boolean success){

        if(success){
            Analytics.purchase(success, getNumericPrice(sku),currency, sku, ""+getPkgType(sku),sku, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
            Track.trackCounter("store", pkgTypeStr, "grant", ""+purchase.getOrderId(), sku, "", curPuzzle, "1", "");
        }
        else{
            Track.trackCounter("debug","inventory", "fail",  "consume", "","", curPuzzle, "1", "");
        }

    }
}
