/*
 * Sells the game's configured coin packs and subscriptions through the Play Billing library and
 * grants them through GameSpecific callbacks. The private constructor turns GameSpecific's package
 * strings into PACKAGES and PACKAGES_LOCALE and connects the BillingClient; once setup succeeds it
 * queries product details to fill in localized prices. startPurchase launches the billing flow,
 * and purchasesUpdatedListener passes matching results to handlePurchase. handlePurchase grants an
 * in-app purchase, records its token, queues the raw purchase and signature, and calls
 * consumeItem. consumeItem queries owned purchases, and processQueryPurchase consumes or
 * acknowledges them; consumeListener then clears the queue and finishes through consumeFinish,
 * which starts another query. State lives in static fields shared by these callbacks, setActivity
 * must run before get(), and load/save keep userPurchases and the queue in local storage.
 */
package in.mellavo.common.payments;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustPlayStorePurchase;
import com.adjust.sdk.AdjustPurchaseVerificationResult;
import com.adjust.sdk.OnPurchaseVerificationFinishedListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.common.collect.ImmutableList;

import in.mellavo.Game;
import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterBridge;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payments {
	private final static int STATUS_CODE_PASSED = 20001;
	private final static int STATUS_CODE_FAILED = 20032;
	private final static int STATUS_CODE_UNKNOWN = 20027;

	/**
	 * Status strings compared with the Adjust verification result in
	 * getVerificationStatusFromResult; a status matching none of them still maps to NOT_VERIFIED,
	 * and a null status throws from requireNonNull.
	 */
	private final static String ADJUST_PURCHASE_VERIFICATION_SUCCESS = "success";
	private final static String ADJUST_PURCHASE_VERIFICATION_FAILED = "failure";
	private final static String ADJUST_PURCHASE_VERIFICATION_UNKNOWN = "unknown";
	private final static String ADJUST_PURCHASE_VERIFICATION_NOT_VERIFIED = "not_verified";

	/**
	 * Created lazily by get() and reached from the static callbacks through getInstance(), mainly
	 * so they can call save(); it stays null until get() runs, which is why tryToConsume checks
	 * it.
	 */
	private static Payments payments;
	/**
	 * Set by setActivity and required before get(): the constructor builds the BillingClient from
	 * it, and startPurchase, tryToConsume and attemptConsumeItem post work to its UI thread.
	 */
	private static Activity activity;
	/**
	 * Turns true after any successful product-details response, in-app or subscription, and is
	 * never reset; getLocaleInfo returns an empty string until then.
	 */
	public static boolean didQueryInventoryFinish = false;
	private static Game game;
	private static BillingClient billingClient;

	/**
	 * Purchases granted but not yet consumed, kept as raw purchase JSON strings; entry i pairs
	 * with entry i of signatureList. updatePurchaseList replaces both arrays together, save
	 * persists them and load restores them, and the already-owned path rebuilds a Purchase from
	 * one pair.
	 */
	private static JSONArray purchaseList = new JSONArray();
	private static JSONArray signatureList = new JSONArray();
	/**
	 * Together with purchaseComplete this marks the window between a successful purchase and its
	 * grant: attemptConsumeItem schedules a retry only when purchaseComplete is true and
	 * purchaseGranted is false, as after ITEM_ALREADY_OWNED.
	 */
	private static boolean purchaseGranted = true;
	private static boolean purchaseComplete = false;
	/**
	 * consumeListener receives only a purchase token, so every consumeAsync call first puts its
	 * Purchase here; a token with no entry makes the listener return without granting or tracking.
	 */
	private static final Map<String, Purchase> tokenToPurchaseMap = new HashMap<>();
	/**
	 * Filled from product-details responses and keyed by product id; startPurchase reports failure
	 * code -999 when the requested id has no entry yet.
	 */
	private static final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
	/**
	 * Purchase tokens already granted, each mapped to true. handlePurchase and consumeFinish send
	 * the purchase callback only for tokens absent here, so a token is granted once even though
	 * both paths run for the same purchase.
	 */
	private static JSONObject userPurchases = new JSONObject();

	//billing client product constants
	private final static String NAME = "name";
	private final static String TYPE = "type";
	private final static String QTY = "qty";
	private final static String PRICE_NUMERIC = "priceNumeric";
	private final static String PRICE = "price";
	private final static String REGIONAL_PRICE_NUMERIC = "regionalPriceNumeric";
	private final static String REGIONAL_CURRENCY = "regionalCurrency";
	private final static String TOKEN = "token";
	private final static String ORDER_ID = "orderId";

	/**
	 * currency keeps this default and goes with analytics amounts taken from the configured
	 * numeric prices. localCurrency is overwritten by every product-details entry, so after a
	 * query it holds the currency code of the last product processed.
	 */
	public static String currency = "USD";
	public static String localCurrency = "USD";

	//Package type constants
	private final static int PKG_TYPE_IAP = 0;
	/**
	 * A configured TYPE of 10 marks a subscription, and every other TYPE is queried as an in-app
	 * product. The same two constants tell processQueryPurchase which query a result came from.
	 */
	private final static int PKG_TYPE_SUB = 10;

	/**
	 * Set on the UI thread in startPurchase only when the type string is exactly "subscription";
	 * while it is true, handlePurchase tracks and acknowledges, then returns before any in-app
	 * grant or consumption.
	 */
	private static boolean subscriptionPurchaseFlowStarted;

	/**
	 * Describe the purchase in progress and are overwritten by each startPurchase call: the
	 * purchase listener skips purchases whose sku differs from curPkgSku, and the fail callback
	 * reports curPkgSku.
	 */
	private static String pkgTypeStr = "";
	private static String curPkgSku = "";
	private static String curPuzzle = "";

	/**
	 * Captured in consumeListener just before the asynchronous Adjust verification, so
	 * handleVerificationResult, which receives only the result, can report the order and price; a
	 * later consumption before the result arrives replaces them.
	 */
	private static String purchaseOrderId = "";
	private static String purchaseVerificationSku = "";

	// Is setup done?
	private static boolean billingSetupOk = false;
	/**
	 * Per-type load flags set by each product-details response; isSkuDetailsInitialized reports
	 * success only when both are true and otherwise queries the missing type again.
	 */
	private static boolean isSkuDetailsLoadedForInAppPurchase = false;
	private static boolean isSkuDetailsLoadedForSubscription = false;

	// key is productId i.e. 'in.mellavo.pack_xxx'
	// value is json object
	//    - price
	//    - type
	//    - qty
	private final static String INAPP = "inapp";
	/**
	 * PACKAGES keeps the configured values (name, type, quantity, numeric price) used for grants
	 * and analytics. PACKAGES_LOCALE starts with a copy of each entry, made through a toString
	 * round trip so the two objects are separate, and later receives store-formatted prices,
	 * regional numeric prices and currency codes.
	 */
	private final static HashMap<String, JSONObject> PACKAGES = new HashMap<>();
	private final static HashMap<String, JSONObject> PACKAGES_LOCALE = new HashMap<>();
	/**
	 * The package-private getters and setters from here on only read or assign static state; the
	 * anonymous listeners and other classes in this package go through them.
	 */
	static Map getProductDetailsMap() {
		return productDetailsMap;
	}

	static Activity getActivity() {
		return activity;
	}
	static BillingClient getBillingClient() {
		return billingClient;
	}
	static ConsumeResponseListener getConsumeListener() {
		return consumeListener;
	}
	static String getCurPkgSku() {
		return curPkgSku;
	}
	static String getCurPuzzle() {
		return curPuzzle;
	}
	static Payments getInstance() {
		return payments;
	}
	/**
	 * Each call builds a new product list from PACKAGES, so the list reflects the entries present
	 * at that moment.
	 */
	static List getInAppProductList() {
		return getProductListForInApp();
	}
	static List getSubsProductList() {
		return getProductListForSubs();
	}
	static String getPkgTypeStr() {
		return pkgTypeStr;
	}
	static JSONArray getPurchaseList() {
		return purchaseList;
	}
	static JSONArray getSignatureList() {
		return signatureList;
	}
	static Map getTokenToPurchaseMap() {
		return tokenToPurchaseMap;
	}

	/**
	 * billingSetupOk becomes true only when onBillingSetupFinished reports OK; until then
	 * consumeItem returns early and processQueryPurchase only schedules a retry.
	 */
	static void setBillingSetupOk(boolean billingSetupOk) {
		Payments.billingSetupOk = billingSetupOk;
	}
	static void setInAppDetailsLoaded(boolean isSkuDetailsLoadedForInAppPurchase) {
		Payments.isSkuDetailsLoadedForInAppPurchase = isSkuDetailsLoadedForInAppPurchase;
	}
	static void setSubsDetailsLoaded(boolean isSkuDetailsLoadedForSubscription) {
		Payments.isSkuDetailsLoadedForSubscription = isSkuDetailsLoadedForSubscription;
	}
	static void setPurchaseComplete(boolean purchaseComplete) {
		Payments.purchaseComplete = purchaseComplete;
	}
	static void setPurchaseGranted(boolean purchaseGranted) {
		Payments.purchaseGranted = purchaseGranted;
	}
	static void setPurchaseOrderId(String purchaseOrderId) {
		Payments.purchaseOrderId = purchaseOrderId;
	}
	static void setPurchaseVerificationSku(String purchaseVerificationSku) {
		Payments.purchaseVerificationSku = purchaseVerificationSku;
	}
	static void setSubscriptionPurchaseFlowStarted(boolean subscriptionPurchaseFlowStarted) {
		Payments.subscriptionPurchaseFlowStarted = subscriptionPurchaseFlowStarted;
	}
	/**
	 * The value label is the text placed at the start of the verification tracking string in
	 * handleVerificationResult.
	 */
	enum VerificationStatus {
		PASSED("Passed"), FAILED("Failed"), UNKNOWN("Unknown"), NOT_VERIFIED("Not verified");

		VerificationStatus(String value) {
			this.value = value;
		}

		final String value;
	}

	/**
	 * Thin static wrappers around private helpers, called from the listener objects and the
	 * UI-thread runnables.
	 */
	static void removeFromPurchaseList(String productId){
		updatePurchaseList(productId);
	}

	static void runConsumeItem(){
		consumeItem();
	}

	static void retryConsumeItem(){
		attemptConsumeItem();
	}

	/**
	 * Must be called before get(); it also passes the same activity to PaymentsSF.init, and
	 * handlePurchase and processQueryPurchase later use PaymentsSF.
	 */
	public static void setActivity(Activity ac) {
		activity = ac;
		PaymentsSF.init(ac);
	}

	/**
	 * Throws when no activity is set. The first successful call builds the instance, which starts
	 * the billing connection, and then loads persisted purchases; later calls return the same
	 * instance.
	 */
	public static Payments get() throws Exception {
		if(activity == null)
			throw new Exception("Payments activity must be initialized before asking for Payments object.");
		if(payments == null) {
			payments = new Payments();
			payments.load();
		}
		return payments;
	}

	/**
	 * Instance field initializers run before this body, so purchasesUpdatedListener is already set
	 * when the builder below reads it. A malformed entry throws out of the first try block and
	 * skips the remaining entries and the Game lookup, but the billing client is still built in
	 * the second block.
	 */
	private Payments() {
		try {
			// in-app package entries: "<id>:<unused>:<type>:<qty>:<price>:<currencyLabel>"
			for (String pkg : GameSpecific.pkgInfo) {
				// Example: the entry "100:x:0:500:1.99:$" gives key "in.mellavo.pack_100" with
				// type 0, qty 500, priceNumeric 1.99 and price "$ 1.99"; regionalPriceNumeric
				// equals priceNumeric until product details replace it. A non-numeric type, qty or
				// price throws NumberFormatException.
				String[] pkgParts = pkg.split(":");
				JSONObject pkgObject = new JSONObject();
				String pkgType = pkgParts[2];
				String pkgQty = pkgParts[3];
				String pkgPrice = pkgParts[4];
				String currencyLabel = pkgParts[5];
				String pkgName = "in.mellavo.pack_" + pkgParts[0];
				pkgObject.put(NAME, pkgName);
				pkgObject.put(TYPE, Integer.parseInt(pkgType));
				pkgObject.put(QTY, Integer.parseInt(pkgQty));
				pkgObject.put(PRICE_NUMERIC, Float.parseFloat(pkgPrice));
				pkgObject.put(PRICE, currencyLabel + " " + pkgPrice);
				pkgObject.put(REGIONAL_PRICE_NUMERIC, Float.parseFloat(pkgPrice));
				PACKAGES.put(pkgName, pkgObject);
				PACKAGES_LOCALE.put(pkgName, new JSONObject(pkgObject.toString()));
			}

			// subscription entries: "<name>:<price>:<currencyLabel>"
			for (String subscription : GameSpecific.subscriptionsInfo) {
				// Subscription names are used as keys unchanged, and other code recognises
				// subscriptions by the key containing "subscription". Example:
				// "gold_subscription:4.99:USD" gives type 10, qty 1, priceNumeric 4.99 and price
				// "USD 4.99".
				String[] subParts = subscription.split(":");
				JSONObject subObject = new JSONObject();
				String subName = subParts[0];
				String subPrice = subParts[1];
				String currencyLabel = subParts[2];
				subObject.put(NAME, subName);
				subObject.put(TYPE, PKG_TYPE_SUB);
				subObject.put(QTY, 1);
				subObject.put(PRICE_NUMERIC, Float.parseFloat(subPrice));
				subObject.put(PRICE, currencyLabel + " " + subPrice);
				subObject.put(REGIONAL_PRICE_NUMERIC, Float.parseFloat(subPrice));
				PACKAGES.put(subName, subObject);
				PACKAGES_LOCALE.put(subName, new JSONObject(subObject.toString()));
			}

			// Game.get() is called only after a context is set, using the payments activity when
			// none exists yet.
			if (!Game.isContextSet()) {
				Game.setContext(activity);
			}
			game = Game.get();
		} catch (Exception e) {
			Log.i("DTC", "Exception with pkg declaration");
			Analytics.logException(e);
		}

		try {
			// Pending purchases are enabled for one-time products and the library reconnects by
			// itself, so the disconnect callback stays empty. Only an OK setup result starts both
			// product-details queries and sets billingSetupOk; the queries are asynchronous and
			// may answer after the flag is set.
			billingClient = BillingClient.newBuilder(activity)
					.setListener(purchasesUpdatedListener)
					.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
					.enableAutoServiceReconnection()
					.build();
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingServiceDisconnected() {}

				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						startSkuDetailsQuery(getInAppProductList(), "inapp");
						startSkuDetailsQuery(getSubsProductList(), "subs");
						setBillingSetupOk(true);
					}
				}
			});
		} catch (Exception e) {
			Log.i("DTC", "Payment connection exception: " + e.toString());
			Analytics.logException(e);
		}
	}

	// start payment process for a specific product
	// param 1: productId
	// param 2: purchase type i.e subscription or inapp purchase
	// param 3: current puzzle, used for tracking
	public static void startPurchase(String pkgSku, String pkgType, String tPuzzle) {
		// The purchase context is stored before any lookup, so every failure callback and tracking
		// event below refers to this sku.
		Log.i("DTC", "Payment Attempting to purchase:" + pkgSku);
		pkgTypeStr = pkgType;
		curPuzzle = tPuzzle;
		curPkgSku = pkgSku;

		try {
			JSONObject pkgInfo = PACKAGES.get(pkgSku);
			// A sku missing from the configured packages fails at once with code -999, and no
			// billing flow is launched.
			if(pkgInfo == null) {
				Track.trackCounter("debug", "start_purchase", "pkgInfo_null", "" + pkgTypeStr,
						"" + curPuzzle, "" + curPkgSku, "", "1", "");
				handlePaymentFailCallback(-999);
				return;
			}

			int qty = pkgInfo.getInt(QTY);
			int type = pkgInfo.getInt(TYPE);
			Log.i("DTC", "Payment Attempting to purchase:" + qty + "; " + pkgSku);
			// The flow is launched on the UI thread, while the purchaseBegin analytics below is
			// sent right after posting, before the flow has run. An exception inside the runnable
			// is only logged, so no fail callback reaches the game for it.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Only the exact string "subscription" selects the subscription branch of
						// handlePurchase; any other type string clears the flag.
						if (pkgType.equals("subscription")) {
							setSubscriptionPurchaseFlowStarted(true);
						} else {
							setSubscriptionPurchaseFlowStarted(false);
						}

						// Product details exist only after the asynchronous query has succeeded;
						// if they are missing, the game gets failure code -999.
						ProductDetails skuDetails = productDetailsMap.get(pkgSku);
						if(skuDetails == null) {
							Track.trackCounter("debug", "start_purchase", "productDetails_null", "" + getPkgTypeStr(),
									"" + getCurPuzzle(), "" + getCurPkgSku(), "", "1", "");
							reportPaymentFail(-999);
							return;
						}
						BillingFlowParams billingFlowParams;
						// The product type is compared with "inapp" ignoring case, and anything
						// else is treated as a subscription.
						if(skuDetails.getProductType().toLowerCase().equals(INAPP.toLowerCase())) {
							// In-app product purchase
							ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
									BillingFlowParams.ProductDetailsParams.newBuilder()
											.setProductDetails(skuDetails)
											.build()
							);
							billingFlowParams = BillingFlowParams.newBuilder()
									.setProductDetailsParamsList(productDetailsParamsList)
									.build();
							BillingClient activityBillingClient = getBillingClient();
							activityBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
						} else {
							// subscription products
							String offerToken = skuDetails.getSubscriptionOfferDetails()
									.get(0)
									.getOfferToken();
							// The offer token comes from the first subscription offer, so this
							// call can only buy that offer.
							ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
									BillingFlowParams.ProductDetailsParams.newBuilder()
											.setProductDetails(skuDetails)
											.setOfferToken(offerToken)
											.build()
							);
							billingFlowParams = BillingFlowParams.newBuilder()
									.setProductDetailsParamsList(productDetailsParamsList)
									.build();
							BillingClient activityBillingClient = getBillingClient();
							activityBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
						}
					} catch (Exception e) {
						Log.d("DTC", "Payment Failure in purchase attempt" + e.toString());
						Analytics.logException(e);
					}
				}
			});
			// The analytics price is the configured numeric price from PACKAGES, not the regional
			// store price.
			Analytics.purchaseBegin(getNumericPrice(pkgSku), currency, pkgSku, "" + type, pkgSku);
		} catch (Exception e) {
			Analytics.logException(e);
			Log.d("DTC", "Payment Failure in purchase attempt" + e.toString());
		}
	}

	// purchase updates callback
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult,
									   List<Purchase> purchases) {

			Log.i("DTC", "Payment flow purchase code " + billingResult.getResponseCode());
			// A user cancel reports the failure to the game with the billing response code and
			// then tracks it.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
				Payments.reportPaymentFail(billingResult.getResponseCode());
				Track.trackCounter("store", pkgTypeStr, "purchase", "fail",
						"" + billingResult.getResponseCode(),
						"" + billingResult.getResponseCode(),
						curPuzzle, "1", "");
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
				// Marking the purchase complete but not granted lets attemptConsumeItem schedule a
				// retry if the consumption below fails.
				setPurchaseComplete(true);
				setPurchaseGranted(false);

				Log.i("DTC", "Payment flow purchase code for already owned " + getPurchaseList() + " " + getSignatureList());
				try {
					// "getPurchaseList" and "getSignatureList" hold purchases that are still queued for
					// consumption and not yet granted to the user; the two lists are kept in sync.
					// If one of them matches the product being bought, rebuild the purchase from the
					// stored data and relaunch its consumption so the grant can happen.
					for (int i=0; i<getPurchaseList().length() && i<getSignatureList().length(); i++) {
						// Only the first queued entry for the current sku is consumed again, and
						// then the loop breaks. The Purchase is rebuilt from the stored JSON and
						// signature and registered by token so consumeListener can find it.
						JSONObject jsonObject = new JSONObject("" + getPurchaseList().get(i));
						if(false == jsonObject.getString("productId").equals(getCurPkgSku()))
							continue;

						Purchase purchase
								= new Purchase("" + getPurchaseList().get(i), "" + getSignatureList().get(i));

						getTokenToPurchaseMap().put(purchase.getPurchaseToken(), purchase);
						ConsumeParams consumeParams =
								ConsumeParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();
						getBillingClient().consumeAsync(consumeParams, getConsumeListener());
						Util.showMessage("Something went wrong. Please try again.");
						break;
					}
				} catch (Exception e) {
					Log.i("DTC", "Payment flow already owned exception: " + e.toString());
					// When the stored data cannot be parsed, consumeItem queries the owned
					// purchases again and consumes them from the store's own list.
					runConsumeItem();
					Analytics.logException(e);
				}
				// Whatever the loop did, the already-owned case still ends with a failure callback
				// to the game.
				Log.i("DTC", "Purchase failed" + purchases + " Response Code:" + billingResult.getResponseCode());
				Track.trackCounter("store", pkgTypeStr, "purchase", "fail",
						"" + billingResult.getResponseCode(),
						"" + billingResult.getResponseCode(),
						curPuzzle, "1", "");
				Payments.reportPaymentFail(billingResult.getResponseCode());
			} else if (purchases != null) {
				// Only purchases whose first sku equals the sku passed to startPurchase are
				// handled; an exception while handling one is tracked and does not stop the rest.
				for (Purchase purchase : purchases) {
					if (!getCurPkgSku().equals(getSku(purchase)))
						continue;
					try {
						Payments.handlePurchaseResult(purchase, billingResult);
					} catch (Exception e) {
						Track.trackCounter("debug", "store_check", "handlePurchase_catch",
								"" + e, "", "", "", "1", "");

						Analytics.logException(e);
					}
				}
			} else {
				// Any other code without a purchase list is tracked and reported to the game as a
				// failure with that code.
				Track.trackCounter("store", pkgTypeStr, "purchase", "fail",
						"" + billingResult.getResponseCode(),
						"",
						curPuzzle, "1", "");
				Payments.reportPaymentFail(billingResult.getResponseCode());
			}
		}
	};

	/**
	 * interface to handle consume items response
	 */
	private static ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
		// On success the order is optionally sent to Adjust verification, every queued entry for
		// the product id is dropped and saved, and the purchase is granted through
		// verifyPurchaseFromServer, which reaches consumeFinish. On failure a delayed retry is
		// requested, which attemptConsumeItem schedules only while a purchase is complete and not
		// yet granted.
		@Override
		public void onConsumeResponse(BillingResult billingResult,
									  String purchaseToken) {
			final int responseCode = billingResult.getResponseCode();
			Log.i("DTC", "Purchase consume res:" + responseCode);
			final Purchase purchase = (Purchase) getTokenToPurchaseMap().get(purchaseToken);

			// Tokens not registered in tokenToPurchaseMap are ignored without tracking.
			if(purchase == null) return;
			if (responseCode == BillingClient.BillingResponseCode.OK) {
				if (GameSpecific.isAdjustPurchaseVerificationEnabled()) {
					try {
						// Order id and sku are stored before the call because the verification
						// result arrives later through handleVerificationResult.
						setPurchaseOrderId(purchase.getOrderId());
						setPurchaseVerificationSku(getSku(purchase));

						Adjust.verifyPlayStorePurchase(new AdjustPlayStorePurchase(getSku(purchase), purchase.getPurchaseToken()),
								new OnPurchaseVerificationFinishedListener() {
									@Override
									public void onVerificationFinished(AdjustPurchaseVerificationResult verificationResult) {
										handleVerificationResult(verificationResult);
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
						Analytics.logException(e);
					}
				}
				// removeFromPurchaseList drops queued entries by product id, so every pending
				// entry for this product leaves the queue, not just the one for this token.
				removeFromPurchaseList(getSku(purchase));
				getInstance().save();
				Track.trackCounter("debug", "store_check", "con_finish", getSku(purchase),
						"success", "",
						getCurPuzzle(), "1", "");
				verifyPurchaseFromServer(purchase);
			} else {
				Track.trackCounter("debug", "store_check", "con_finish", getSku(purchase),
						"fail", "",
						getCurPuzzle(), "1", "");
				retryConsumeItem();
				Track.trackCounter("debug", "inventory", "fail", "consume", "", "", getCurPuzzle(), "1", "");
				Log.i("DTC", "Failure in consuming product:" + responseCode + "; " + billingResult.getDebugMessage());
			}
		}
	};

	/**
	 * get list of skus that needs details initialised
	 */
	static private List<QueryProductDetailsParams.Product> getProductListForInApp() {
		// create list of products for which we need to get product details to make purchase from billing flow
		List<QueryProductDetailsParams.Product> inAppPurchaseProductList = new ArrayList<>();
		// Entries without TYPE are skipped, and a TYPE that cannot be read as an int is logged;
		// HashMap iteration means the product order is not the configuration order.
		for (Map.Entry<String, JSONObject> packageEntry : PACKAGES.entrySet()) {
			JSONObject packageObject = packageEntry.getValue();
			try {
				// skip subscription products and packages without a type
				if(false == packageObject.has(TYPE) || packageObject.getInt(TYPE) == PKG_TYPE_SUB)
					continue;

				// add product as in-app purchase product in list
				QueryProductDetailsParams.Product newProduct = QueryProductDetailsParams.Product.newBuilder()
						.setProductId(packageEntry.getKey())
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
				inAppPurchaseProductList.add(newProduct);
			} catch(JSONException e) {
				Analytics.logException(e);
			}
		}
		return inAppPurchaseProductList;
	}

	/**
	 * get list of skus that needs details initialised
	 */
	static private List<QueryProductDetailsParams.Product> getProductListForSubs() {
		// create list of subscription products for which we need to get product details to make purchase from billing flow
		List<QueryProductDetailsParams.Product> subscriptionProductList = new ArrayList<>();
		// Mirror of the in-app filter: only TYPE 10 entries are queried, as SUBS products.
		for (Map.Entry<String, JSONObject> packageEntry : PACKAGES.entrySet()) {
			JSONObject packageObject = packageEntry.getValue();
			try {
				// filter other product and add only subscription products
				if(false == packageObject.has(TYPE) || packageObject.getInt(TYPE) != PKG_TYPE_SUB)
					continue;

				// add product as subscription product in list
				QueryProductDetailsParams.Product newProduct = QueryProductDetailsParams.Product.newBuilder()
						.setProductId(packageEntry.getKey())
						.setProductType(BillingClient.ProductType.SUBS)
						.build();
				subscriptionProductList.add(newProduct);
			} catch(JSONException e) {
				Analytics.logException(e);
			}
		}
		return subscriptionProductList;
	}

	/*
	 * Calling Async calls for initialising details of product and its corresponding listener
	 */
	static void startSkuDetailsQuery(List list, String inAppOrSubs) {
		initializeSKUDetails(list, inAppOrSubs);
	}

	/*
	 *  Initialisation of sku , i.e getting currency, price of product on the basis of country and currency
	 */
	private static void initializeSKUDetails(List<QueryProductDetailsParams.Product> skuList, String inAppOrSubs) {
		// The response handler refreshes PACKAGES_LOCALE for each returned product and then sets
		// the load flag for this type; a flag changes only when the type string is "inapp" or
		// "subs".
		final String productInApp = inAppOrSubs;
		// Initialize product list
		QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
		// The product list stays on the builder; the params object that is actually sent is built
		// again in the call below.
		params.setProductList(skuList).build();

		// query product list with appropriate source
		getBillingClient()
				.queryProductDetailsAsync(params.build(),
						new ProductDetailsResponseListener() {
							@Override
							public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
								List<ProductDetails> detailsList = productDetailsResult.getProductDetailsList();
								// A non-OK result or a null list leaves the product maps untouched
								// and clears the load flag for this type, so
								// isSkuDetailsInitialized queries it again.
								if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && detailsList != null) {
									for (ProductDetails details : detailsList) {
										getProductDetailsMap().put(details.getProductId(), details);
										try {
											String productId = details.getProductId();
											// The object fetched here is the one held in
											// PACKAGES_LOCALE, so the puts below change it in
											// place. A returned product with no configured entry
											// gives null; the resulting exception is caught for
											// that product alone, after its ProductDetails is
											// already stored.
											JSONObject locallyStoredPackageDescriptionData = (JSONObject) getLocalePackages().get(productId);
											BigDecimal price = null;
											String formatedPrice = null;
											if (Objects.equals(productInApp, "subs")) {
												// Micros are divided as a float by one million, so
												// 1990000 micros gives 1.99. Subscriptions use the
												// first pricing phase of the first offer, and "Rs."
												// in the formatted price is replaced by the rupee
												// sign.
												price = new BigDecimal((float) details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() / 1000000);
												formatedPrice = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice().replace("Rs.", "₹").replace(" ", " ");
											} else {
												price = new BigDecimal((float) details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000);
												formatedPrice = details.getOneTimePurchaseOfferDetails().getFormattedPrice().replace("Rs.", "₹").replace(" ", " ");
											}
											locallyStoredPackageDescriptionData.put(PRICE, formatedPrice);
											locallyStoredPackageDescriptionData.put(REGIONAL_PRICE_NUMERIC, price.floatValue());

											// localCurrency is shared, so each product overwrites
											// it; the per-product code is also kept as
											// regionalCurrency on the locale entry, and the
											// purchase callbacks read it from there.
											if (Objects.equals(productInApp, "subs")) {
												 localCurrency = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
											} else {
												 localCurrency = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
											}
											locallyStoredPackageDescriptionData.put(REGIONAL_CURRENCY, localCurrency);
											getLocalePackages().put(productId, locallyStoredPackageDescriptionData);
											Log.i("DTC", "Inventory: " + productId + ";" + formatedPrice);
										} catch (Exception e) {
											Analytics.logException(e);
										}
									}
									if(inAppOrSubs.equals("inapp")) {
										setInAppDetailsLoaded(true);
									}
									if(inAppOrSubs.equals("subs")) {
										setSubsDetailsLoaded(true);
									}
									// Set after either type succeeds, so getLocaleInfo can run
									// while the other type still shows its configured prices.
									didQueryInventoryFinish = true;
								} else {
									if(inAppOrSubs.equals("inapp")) {
										setInAppDetailsLoaded(false);
									}
									if(inAppOrSubs.equals("subs")) {
										setSubsDetailsLoaded(false);
									}
									Track.trackCounter("debug", "inventory", "fail", "query", "", "", getCurPuzzle(), "1", "");
								}
							}
						}
				);
	}

	/*
	 *  Success callbacks
	 */
	static void verifyPurchaseFromServer(final Purchase purchase) {
		// Delegates to verifyFromServer, which calls consumeFinish with the purchase's first sku.
		verifyFromServer(purchase);
	}

	static void handlePurchaseResult(Purchase purchase, BillingResult billingResult) {
		handlePurchase(purchase, billingResult);
	}

	/*
	 *  Failure callbacks
	 */
	static void reportPaymentFail(int responseCode) {
		// Sends the "<sku>^<code>" failure string built by handlePaymentFailCallback.
		handlePaymentFailCallback(responseCode);
	}

	static HashMap getLocalePackages() {
		return PACKAGES_LOCALE;
	}

	/**
	 * interface to handle query inventory response
	 */
	private static void processQueryPurchase(final List<Purchase> purchases, final int type) {

		// A null list reports failure -999 using the sku of the last purchase attempt and tracks
		// PaymentsSF's saved values.
		if(purchases == null){
			handlePaymentFailCallback(-999);
			try{
				 String localeInfo = PaymentsSF.getSavedValues();
				Track.trackCounter("debug", "store_check", "handlePurchase_SF_Flow_0",
						localeInfo == null ? "" : localeInfo,
						"", "", "", "1", "");
			}catch(Exception e){
				Analytics.logException(e);
			}
			return;
		}
		// An empty in-app result asks the game to retry its purchase flow, and processing then
		// continues.
		if(purchases.size()==0 && type == PKG_TYPE_IAP){
			Track.trackCounter("debug", "store_check", "handlePurchase_SF_Flow_1",
					"", "", "", "", "1", "");
			GameSpecific.retryPurchaseFlow();
		}
		// Without a connected client, a delayed consume retry is requested instead.
		if (!billingSetupOk) {
			Track.trackCounter("debug", "inventory", "fail", "query", "", "", curPuzzle, "1", "");
			Log.i("DTC", "Failure in querying inventory");
			attemptConsumeItem();
			return;
		}
		boolean purchaseFound = false;
		// Walks the configured skus and takes the first purchase for each. Subscription skus are
		// acknowledged if needed and reported to the game, and the loop moves on. For the first
		// in-app sku found, the loop breaks after one consumption attempt. consumeFinish later
		// calls consumeItem, which queries again, so the remaining owned in-app purchases are
		// consumed one per round.
		for(String skuName : PACKAGES.keySet()) {
			int qty = getQty(skuName);
			Purchase purchase = getPurchaseFromPurchaseList(skuName, purchases);
			if(purchase == null)continue;

			// Pending or other non-purchased states are tracked and skipped, which leaves the
			// purchase for a later query.
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				Track.trackCounter("debug", "store_check", "rec_inv", skuName, "fail", "", curPuzzle, "1", "");
				continue;
			}

			if (skuName.contains("subscription")) {
				// acknowledge subscription
				if(!purchase.isAcknowledged()) {
					// Unacknowledged subscriptions are acknowledged here; acknowledging does not
					// consume them, so they keep appearing in later queries.
					acknowledgeSubsPurchase(purchase);
				}
				try {
					JSONObject product = new JSONObject();
					JSONObject ss = PACKAGES_LOCALE.get(skuName);
					product.put("productId", skuName);
					product.put(ORDER_ID, purchase.getOrderId());
					product.put("purchaseToken", purchase.getPurchaseToken());
					if (ss != null && ss.has(REGIONAL_CURRENCY)) {
						product.put(REGIONAL_CURRENCY, ss.getString("regionalCurrency"));
					}
					Track.trackCounter("debug", "subscription_active", skuName, purchase.getOrderId(), "", "",
							curPuzzle, "1", "");
					GameSpecific.sendPurchaseSubscriptionCallback(product.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

				purchaseFound = true;
				continue;
			}

			// The purchase is registered by token before consumeAsync because consumeListener
			// looks it up by token. When the signature check fails, the failure is only tracked
			// and the purchase stays owned.
			if (verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
				Track.trackCounter("debug", "store_check", "rec_inv", skuName,
						"success", "",
						curPuzzle, "1", "");
				Track.trackCounter("debug", "inventory", "consume", "" + qty, "", "", getCurPuzzle(), "1", "");
				Log.i("DTC", "Attempting to consume asynchronously:" + getSku(purchase));
				tokenToPurchaseMap.put(purchase.getPurchaseToken(), purchase);

				ConsumeParams consumeParams =
						ConsumeParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				getBillingClient().consumeAsync(consumeParams, getConsumeListener());
			} else {
				Track.trackCounter("debug", "store_check", "server_verify",
						skuName, "fail", "", curPuzzle, "1", "");
			}

			break;
		}
		// Only a subscription query that found no active subscription sends the missing callback;
		// an in-app query never does.
		if (!purchaseFound && type==PKG_TYPE_SUB) {
			    GameSpecific.sendSubscriptionMissingCallback("");
		}
	}

	/**
	 * The game is told a purchase was made before any check runs. After the signature check,
	 * subscription purchases take an early branch. An OK in-app purchase with a configured
	 * quantity is granted to the game first, its token is recorded in userPurchases, and
	 * consumption starts through consumeItem, so consumeFinish later finds the token and does not
	 * grant again.
	 */
	private static void handlePurchase(Purchase purchase, BillingResult billingResult) {
        GameSpecific.sendPurchaseMadeCallback();
		int responseCode = billingResult.getResponseCode();
		boolean failed = (responseCode != BillingClient.BillingResponseCode.OK);
		Log.i("DTC", "Purchase result:" + billingResult + ";" + failed);
		try {
			Track.trackCounter("debug", "store_check", "handlePurchase_1",
					"" + responseCode, "" + failed, "" + purchase, "", "1", "");
		} catch (Exception e) { }
		// A null purchase reports failure with the billing code; the signature check below also
		// fails the purchase with that same code, which can be OK.
		if(purchase == null) {
			Track.trackCounter("debug", "handle_purchase", "purchase_null",
					"" + responseCode, ""+failed, "", "", "1", "");
			handlePaymentFailCallback(responseCode);
			return;
		}
		String orderId = purchase.getOrderId();
		String skuName = getSku(purchase);

		Log.i("DTC", "Purchase result pkg info: " + skuName);

		//Security of the payment...
		if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
			Track.trackCounter("debug", "store_check", "handlePurchase_2",
					"not_verifiedFromServer", "", "", "", "1", "");
			handlePaymentFailCallback(responseCode);
			return;
		}

		// In the subscription flow the method returns here whether or not the code was OK, so no
		// in-app grant or queueing happens; the game hears only through
		// sendSubscriptionPurchaseMadeCallback, once the state is PURCHASED.
		if(subscriptionPurchaseFlowStarted){
			if(responseCode == BillingClient.BillingResponseCode.OK){
				Track.trackCounter("store", pkgTypeStr, "purchase", "success",
						"" + responseCode,
						"" + billingResult.getResponseCode(),
						curPuzzle, "1", "");

				if (getSku(purchase).contains("subscription")) {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						GameSpecific.sendSubscriptionPurchaseMadeCallback();

						 // acknowledge the subscription
						if(!purchase.isAcknowledged())
							acknowledgeSubsPurchase(purchase);
					}
				}
			} else {
				Track.trackCounter("store", pkgTypeStr, "purchase", "fail",
						"" + responseCode,
						"" + billingResult.getResponseCode(),
						curPuzzle, "1", "");
			}
			return;
		}



		Log.i("DTC", "Payment handle purchase " + failed + " " + responseCode);
		// With a non-OK code this path ends after the tracking above, without a callback.
		if (!failed) {
			purchaseComplete = true; //mark as purchase completed so to start consumption process
			purchaseGranted = false; //mark as not yet granted until the grant flow finishes

			int qty = getQty(skuName);
			float price = getNumericPrice(skuName);
			Track.trackCounter("debug", "store_check", "handlePurchase_3",
					"" + qty, "" + price, "", "", "1", "");

			// getQty returns 0 for a sku missing from PACKAGES, so only configured packages are
			// granted.
			if (qty != 0) {
				Track.trackCounter("store", pkgTypeStr, "purchase", "success",
						"" + skuName,
						"" + billingResult.getResponseCode(),
						"" + price,
						"1", "");
				String token="";
				try{
					token = purchase.getPurchaseToken();
					// Token and sku go to PaymentsSF before the grant; a failure there is tracked,
					// and the grant still goes ahead.
					PaymentsSF.saveValues(token, skuName);
				}catch(Exception e){
					Track.trackCounter("debug", "store_check", "handlePurchase_4",
							e.toString(), "", "", "", "1", "");

					Analytics.logException(e);
				}
				Analytics.syncFirebaseEvent("DTC_purchase", "success");

				try {
					Track.trackCounter("debug", "store_check", "handlePurchase_5",
							"" + userPurchases.length(),
							"" + userPurchases.has(token), "",
							token.substring(0, Math.min(20, token.length())),
							"1", "");
					// purchaseGranted is set before savePurchaseInfo because that method records
					// the token only while purchaseGranted is true.
					purchaseGranted = true;
					purchaseComplete = false;
					// A token already in userPurchases was granted earlier, so the purchase
					// callback is skipped and only consumption runs again.
					if (!userPurchases.has(token)) {
						try {
							JSONObject ss = PACKAGES_LOCALE.get(skuName);
							Track.trackCounter("debug", "store_check", "handlePurchase_5_1",
									"" + token.length(), "" + skuName.length(), "", "", "1", "");
							JSONObject s = new JSONObject();
							s.put(NAME, skuName);
							Track.trackCounter("debug", "store_check", "handlePurchase_5_2", "", "", "", "", "1", "");
							s.put(TOKEN, token);
							Track.trackCounter("debug", "store_check", "handlePurchase_5_3", "", "", "", "", "1", "");
							s.put(ORDER_ID, orderId);
							if (ss != null && ss.has(REGIONAL_CURRENCY)) {
								s.put(REGIONAL_CURRENCY, ss.getString("regionalCurrency"));
							}

							GameSpecific.sendPurchaseCallback(s.toString());
							Track.trackCounter("debug", "store_check", "handlePurchase_6_1", "", "", "", "", "1", "");
							Log.i("DTC", "Store-screen package info  Request Send" + skuName);
						} catch (Exception e) {
							Analytics.logException(e);
							Track.trackCounter("debug", "store_check", "handlePurchase_6_2", e.toString(), "", "", "", "1", "");
						}
					}
					savePurchaseInfo(token);
					Track.trackCounter("debug", "store_check", "handlePurchase_6_3", "", "", "", "", "1", "");
					// consumeItem queries the owned purchases and consumes them; the grant for
					// this purchase has already been sent above.
					consumeItem();
				} catch (OutOfMemoryError oom) {
					String purchaseInfo = oom.getMessage();
					if(purchaseInfo.length() >= 50) purchaseInfo = purchaseInfo.substring(0, 50);
					Track.trackCounter("debug", "store_check", "handlePurchase_6_4", "OOM_caught", purchaseInfo, "", "", "1", "");
				} catch (Exception ex) {
					// Even when the grant step throws, consumption still starts.
					consumeItem();
					Analytics.logException(ex);
					Track.trackCounter("debug", "store_check", "handlePurchase_7", ex.toString(), "", "", "", "1", "");
				}
				try {
					// Older queued entries whose productId equals this sku are removed before the
					// new signature and JSON are appended at the same index, which keeps the two
					// arrays paired.
					updatePurchaseList(getSku(purchase));
					signatureList.put(purchase.getSignature());
					purchaseList.put(purchase.getOriginalJson());
					payments.save();
					Track.trackCounter("debug", "store_check", "handlePurchase_8", "", "", "", "", "1", "");
				} catch (OutOfMemoryError oom) {
					String purchaseInfo = oom.getMessage();
					if(purchaseInfo.length() >= 50) purchaseInfo = purchaseInfo.substring(0, 50);
					Track.trackCounter("debug", "store_check", "handlePurchase_8_1", "OOM_caught", purchaseInfo, "", "", "1", "");
				} catch (Exception e) {
					Track.trackCounter("debug", "store_check", "handlePurchase_9", e.toString(), "", "", "", "1", "");
					e.printStackTrace();
				}
			} else {
				Log.i("DTC", "Purchase failed");
				Track.trackCounter("debug", "store_check", "handlePurchase_10", pkgTypeStr, skuName, "fail", "", "1", "");
				Track.trackCounter("store", pkgTypeStr, "purchase", "fail",
						"" + skuName,
						"" + billingResult.getResponseCode(),
						"" + price,
						"1", "");
			}
		}
	}

	/**
	 * requireNonNull throws when the result has no status, and a string matching none of the four
	 * constants keeps NOT_VERIFIED.
	 */
	private static VerificationStatus getVerificationStatusFromResult(final AdjustPurchaseVerificationResult verificationResult) {
		VerificationStatus verificationStatus = VerificationStatus.NOT_VERIFIED;
		switch (Objects.requireNonNull(verificationResult.getVerificationStatus())) {
			case ADJUST_PURCHASE_VERIFICATION_FAILED:
				verificationStatus = VerificationStatus.FAILED;
				break;
			case ADJUST_PURCHASE_VERIFICATION_SUCCESS:
				verificationStatus = VerificationStatus.PASSED;
				break;
			case ADJUST_PURCHASE_VERIFICATION_UNKNOWN:
				verificationStatus = VerificationStatus.UNKNOWN;
				break;
			case ADJUST_PURCHASE_VERIFICATION_NOT_VERIFIED:
				verificationStatus = VerificationStatus.NOT_VERIFIED;
				break;
		}
		return verificationStatus;
	}

	/**
	 * Maps each status to a fixed token string that handleVerificationResult passes to Analytics;
	 * all four constants are covered, so the default branch is reached only by an unexpected enum
	 * value.
	 */
	private static String getAdjustTokenForStatus(final VerificationStatus verificationStatus) {
		switch (verificationStatus) {
			case FAILED:
				return "rd0ckt";
			case PASSED:
				return "pdbqqr";
			case UNKNOWN:
				return "gd5o5u";
			case NOT_VERIFIED:
				return "bgsnvx";
			default:
				throw new IncompatibleClassChangeError();
		}
	}

	/**
	 * Reads the order id and sku stored by consumeListener. The amount is the configured price of
	 * that sku, or 0 when the sku is unknown. Example: a success status for order "order-1" and a
	 * sku priced 2.5 sends "Passed:order-1:2.5:<sku>" to the game and passes true to analytics.
	 */
	public static void handleVerificationResult(final AdjustPurchaseVerificationResult verificationResult) {
		final VerificationStatus verificationStatus = getVerificationStatusFromResult(verificationResult);
		final String token = getAdjustTokenForStatus(verificationStatus);
		final boolean passed = verificationStatus == VerificationStatus.PASSED;

		double amount = getNumericPrice(purchaseVerificationSku);

		Log.i("DTC", "Purchase status : handleVerificationResult  " + verificationStatus.value + " " + purchaseOrderId + " " + getNumericPrice(purchaseVerificationSku));
		GameSpecific.sendPurchaseVerificationTracking(verificationStatus.value + ":" + purchaseOrderId + ":" + amount + ":" + purchaseVerificationSku);
		Analytics.sendPurchaseVerificationEvents(token, passed, amount, currency);
	}

	/**
	 * Uses the first sku of the purchase and returns an empty string when there is none, which
	 * matches no configured package.
	 */
	public static String getSku(Purchase purchase) {
		ArrayList<String> skuList = purchase.getSkus();
		if (skuList.size() > 0) {
			return skuList.get(0);
		}

		return "";
	}

	/**
	 * Returns the first purchase whose first sku equals the given sku, or null.
	 */
	private static Purchase getPurchaseFromPurchaseList(String sku, List<Purchase> purchases){
		for (Purchase purchase : purchases) {
			if (sku.equals(getSku(purchase))) {
				return purchase;
			}
		}

		return null;
	}

	/**
	 * Builds "<sku>^<code>" from the sku of the current purchase attempt, for example
	 * "in.mellavo.pack_100^-999" when the product was unknown.
	 */
	private static void handlePaymentFailCallback(int responseCode) {
		final String n = "^";
		String callbackData = curPkgSku + n;
		callbackData = callbackData + responseCode;
		GameSpecific.handlePurchaseFailCallback(callbackData);
	}

	/**
	 * Rebuilds both arrays and drops every pair whose purchase JSON has this productId, so indexes
	 * stay paired; pairs beyond the shorter array are dropped too. If any entry fails to parse,
	 * the exception is logged and both arrays stay as they were.
	 */
	private static void updatePurchaseList(String skuName){
		try {
			JSONArray purchaseListObj = new JSONArray();
			JSONArray signatureListObj = new JSONArray();
			for (int i=0; i<purchaseList.length() && i<signatureList.length(); i++) {
				JSONObject jsonObject = new JSONObject("" + purchaseList.get(i));
				if(true == skuName.equals(jsonObject.getString("productId")))
					continue;

				purchaseListObj.put(purchaseList.get(i));
				signatureListObj.put(signatureList.get(i));
			}
			purchaseList = purchaseListObj;
			signatureList = signatureListObj;
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	/**
	 * Acknowledges by purchase token asynchronously; the callback reads the response code but
	 * changes no state.
	 */
	private static void acknowledgeSubsPurchase(Purchase purchase) {
		AcknowledgePurchaseParams acknowledgePurchaseParams =
				AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
		getBillingClient().acknowledgePurchase(acknowledgePurchaseParams,
				new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						int responseCode = billingResult.getResponseCode();
					}
				});
	}




	/**
	 * Serialises PACKAGES_LOCALE as "postfix:type:qty:price:priceNumeric:regionalPriceNumeric;"
	 * for each package. In-app keys lose the "in.mellavo.pack_" prefix and subscription keys stay
	 * whole, for example "100:0:500:$ 1.99:1.99:1.99;". Order follows HashMap iteration, and an
	 * exception stops the loop and returns what was built so far.
	 */
	public static String getLocaleInfo() {
		Log.i("DTC", "Getting pricing locale info");
		if (!didQueryInventoryFinish) {
			return "";
		}
		String locales = "";
		try {
			Set<String> localeSkuList = PACKAGES_LOCALE.keySet();

			for (String localSku : localeSkuList) {
				JSONObject lc = PACKAGES_LOCALE.get(localSku);

				String namePostFix = (localSku.contains("subscription")) ? localSku.substring(0) : localSku.substring("in.mellavo.pack_".length());

				int pkgType = lc.getInt(TYPE);
				int pkgQty = lc.getInt(QTY);
				float numericPrice = (float)lc.getDouble(PRICE_NUMERIC);
				String fPrice = lc.getString(PRICE);
				float regionalPrioceNumeric = (float)lc.getDouble(REGIONAL_PRICE_NUMERIC);

				locales+=(namePostFix+":"+pkgType+":"+pkgQty+":"+fPrice+":"+numericPrice+":"+regionalPrioceNumeric+";");
			}
		} catch (Exception e) {
			Analytics.logException(e);
			Log.i("DTC", "Exception while getting locale info");
		}

		return locales;
	}

	/**
	 * GameSpecific post-processes the serialised locale info before it goes to the store screen.
	 */
	public static String getCashPackages(){
		return GameSpecific.sanitizeForCashPackages(getLocaleInfo()).toString();
	}

	/**
	 * Formats with the device's default locale but with the currency from localCurrency, which is
	 * the code of the last product-details entry; an unknown code makes Currency.getInstance
	 * throw.
	 */
	public static String covertToRegionalCurrency(float amount){
		Currency currency = Currency.getInstance(localCurrency);
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(currency);
		return format.format(amount);
	}
	/**
	 * Always uses US formatting, so 1.5 becomes "$1.50".
	 */
	public static String covertToUSCurrency(float amount){
		return NumberFormat.getCurrencyInstance(Locale.US).format(amount);
	}

	/**
	 * Returns 0 for an unknown sku or an unreadable QTY; handlePurchase treats 0 as not grantable.
	 */
	private static int getQty(String productName) {
		JSONObject jo = PACKAGES.get(productName);
		if(jo != null) {
			try {
				return jo.getInt(QTY);
			} catch (Exception e) {
				Analytics.logException(e);
			}
		}
		return 0;
	}

	/**
	 * Returns the configured price from PACKAGES, never the regional one, and 0 when the sku is
	 * unknown or the value cannot be read.
	 */
	private static float getNumericPrice(String skuName) {
		float numericPrice = 0;

		JSONObject jo = PACKAGES.get(skuName);
		if (jo != null) {
			try {
				numericPrice = (float) jo.getDouble(PRICE_NUMERIC);
			} catch (Exception ex) {
				Analytics.logException(ex);
			}
		}

		return numericPrice;
	}

	/**
	 * Defaults to PKG_TYPE_IAP when the sku is unknown; the result fills the type field in grant
	 * analytics.
	 */
	private static int getPkgType(String skuName) {
		int type = PKG_TYPE_IAP;

		JSONObject jo = PACKAGES.get(skuName);
		if (jo != null) {
			try {
				type = jo.getInt(TYPE);
			} catch ( Exception ex) {
				Analytics.logException(ex);
			}
		}
		return type;
	}

	/**
	 * Passes the purchase JSON and signature with the embedded base64Key string to
	 * Security.verifyPurchase; any exception counts as a failed check.
	 */
	private static boolean verifyValidSignature(String signedData, String signature) {
		try {
			String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgYdBV9ZCUPmBqoubhUYB64gm8U2XEShbX2ReFZrk8IAGS/Exb1nKQa9J+Qx75k5bTILfINJSHcOLWVbgigL/+4ON9Ab0rhzimdkr62oHQjj0loBpvFX9oKCyObFFETUKWh8jxttnWG75QmETHLaEzP8zrhLgGST2CzXdbIenENg2xov/fud4z8cdfdM6FXglKYBpP3jGdv1CQWv32URpZK9rh2kbCXn/cOVmShWwE/buY0Ld4AWXg8E3m5JaiVPfNkZIgwDNNLREuYhzwYgZJRXPd3zXarVC1A9sTVIoCQ9020nGuR5hcIb+pSYHmosHzmjqQynDQotJE1stK0SX3wIDAQAB";
			return Security.verifyPurchase(base64Key, signedData, signature);
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return false;
	}

	/**
	 * Consumption starts only once an instance exists, billing setup has succeeded and
	 * Util.initJSComplete is set; otherwise the call does nothing.
	 */
	public static void tryToConsume(){
		if (payments != null && billingSetupOk && (Util.initJSComplete)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					runConsumeItem();
				}
			});
		}
	}

	// Query product details again for whichever product type is not loaded yet
	public static void retryInitializeSkuDetails() {
		// Only types whose load flag is false are queried again.
		List<String> skuList = new ArrayList<>(PACKAGES.keySet());
		if(!isSkuDetailsLoadedForInAppPurchase) {
			initializeSKUDetails(getProductListForInApp(), "inapp");
		}
		if(!isSkuDetailsLoadedForSubscription) {
			initializeSKUDetails(getProductListForSubs(), "subs");
		}
	}
	/**
	 * Tells the game only when both product types are loaded; otherwise it queries the missing
	 * type again, and success is reported on a later call.
	 */
	public static void isSkuDetailsInitialized() {
		if(isSkuDetailsLoadedForSubscription && isSkuDetailsLoadedForInAppPurchase) {
			GameSpecific.setInitilizationOfSku(true);
		} else {
			retryInitializeSkuDetails();
		}
	}
	/**
	 * The flags are checked when the retry is scheduled, not when the timer fires. Each call
	 * creates a new Timer for one run after 2000 ms, which posts consumeItem to the UI thread.
	 */
	private static void attemptConsumeItem() {
		if(purchaseComplete && !purchaseGranted) {
			// Try after 2 seconds
			Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						Log.i("DTC", "attempt consume item");
						getActivity().runOnUiThread(new Runnable() {
													  @Override
													  public void run() {
														  runConsumeItem();
													  }
												  });
					} catch (Exception e) {
						Analytics.logException(e);
					}
				}
			};
			// Schedule this task in 2 seconds
			timer.schedule(timerTask, 2000 /*2 seconds*/);
		} else {
			Log.d("DTC", "Unable to schedule " + purchaseComplete + "," + purchaseGranted);
		}
	}

	/**
	 * Both queries run asynchronously, and their callbacks may arrive in either order. Each result
	 * list is processed separately with its type, and only the list is used, not the billing
	 * result code.
	 */
	private static void queryPurchases() {
		/**
		 * Queries for purchases asynchronously
		 */
		getBillingClient().queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult result,
														 List<Purchase> purchases) {
						processQueryPurchaseResult(purchases, PKG_TYPE_IAP);
					}
				}
		);

		getBillingClient().queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult result,
														 List<Purchase> purchases) {
						processQueryPurchaseResult(purchases, PKG_TYPE_SUB);
					}
				}
		);
	}

	/**
	 * Entry point used by the two query callbacks.
	 */
	static void processQueryPurchaseResult(final List<Purchase> purchases, final int type) {
		processQueryPurchase(purchases, type);
	}


	// consume the items which are granted
	private static synchronized void consumeItem() {
		// synchronized serialises only the start of the queries; their results arrive later on the
		// billing callbacks. Without billing setup the call is a logged no-op.
		if(!billingSetupOk) {
			Log.i("DTC", "Billing setup not ok when attempting to consume item.");
			return;
		}

		Log.i("DTC", "Attempting to consume item:"+ Util.getCurrentTimestampMs());

		try {
			queryPurchases();
		} catch (Exception e) {
			Analytics.logException(e);
			Log.d("DTC", "Failed to consume item:" + e.getMessage());
		}
		Log.i("DTC", "Consume item method done:" + Util.getCurrentTimestampMs());
	}

	// store user purchases state
	private static void savePurchaseInfo(final String purchaseToken) {
		// Records the token only while purchaseGranted is true, so a grant that failed in
		// consumeFinish leaves the token unrecorded, and the purchase callback can be sent again
		// on a later consumption.
		try {
			if(purchaseGranted){
				userPurchases.put(purchaseToken, true);
				payments.save();
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}
	/**
	 * A true flag sends purchase analytics with the configured price and the purchase's JSON and
	 * signature; consumeFinish always passes true.
	 */
	private static void consumeFinishTracking(String skuName, Purchase purchase, boolean granted){
		if(granted){
			Analytics.purchase(granted, getNumericPrice(skuName), currency, skuName, "" + getPkgType(skuName), skuName, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
			Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(),
					skuName, "" + getNumericPrice(skuName),
					curPuzzle, "1", "");
		} else {
			Track.trackCounter("debug", "inventory", "fail", "consume", "", "", curPuzzle, "1", "");
		}
	}


	/**
	 * Runs after a successful consume. A token missing from userPurchases, such as one for a
	 * purchase found by a later query rather than through handlePurchase, is granted here and then
	 * recorded. If building or sending the callback throws, purchaseGranted is cleared so the
	 * token is not saved. The closing consumeItem queries again so the next owned purchase is
	 * consumed.
	 */
	private static synchronized void consumeFinish(String skuName, Purchase purchase) {
		Log.i("DTC", "Purchased and consumed sku:" + skuName);
		try {
			purchaseGranted = true;
			purchaseComplete = false;
			final String purchaseToken = purchase.getPurchaseToken();
			final String orderId = purchase.getOrderId();

			Log.i("DTC", "Token for purchase:" + purchaseToken);
			boolean hasToken = userPurchases.has(purchaseToken);
			Track.trackCounter("debug", "store_check", "handlePurchase_SF_Flow_2",
					""+hasToken, "", "", "", "1", "");
			try {
				if (!hasToken) {
					JSONObject ss = PACKAGES_LOCALE.get(skuName);
					JSONObject s = new JSONObject();
					s.put(NAME, skuName);
					s.put(TOKEN, purchaseToken);
					s.put(ORDER_ID, orderId);
					if (ss != null && ss.has(REGIONAL_CURRENCY)) {
						s.put(REGIONAL_CURRENCY, ss.getString("regionalCurrency"));
					}

					GameSpecific.sendPurchaseCallback(s.toString());
				}
				Track.trackCounter("debug", "store_check", "coin_grant", skuName,
						"native_side", "", curPuzzle, "1", "");
				Analytics.syncFirebaseEvent("DTC_purchase", "granted");
				Log.d("DTC", "native callback for cash grant:" + skuName + ";" + purchaseToken);
			} catch (Exception e) {
				Analytics.logException(e);
				purchaseGranted = false;
				Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(),
						"error", "", curPuzzle, "1", "");
				Log.i("DTC", "Something went wrong with the purchase index");
			}
			consumeFinishTracking(skuName, purchase, true);
			if(!hasToken)
				savePurchaseInfo(purchaseToken);

			consumeItem();
		} catch (Exception e) {
			Track.trackCounter("store", pkgTypeStr, "grant", "" + purchase.getOrderId(),
					"error_save", e.toString(), curPuzzle, "1", "");
			Log.i("DTC", "Failure in purchase grant:" + e.toString());
		}
	}

	/**
	 * Calls consumeFinish with the purchase's first sku; no other step runs here.
	 */
	private static void verifyFromServer(Purchase purchase) {
		consumeFinish(getSku(purchase), purchase);
	}

	/**
	 * Unlike savePurchaseInfo, records the token whatever purchaseGranted is, only the first time
	 * it is seen, and tracks its first 10 characters.
	 */
	private static void savePurchaseInfoFromGame(String purchaseToken) {
		try {
			if (!userPurchases.has(purchaseToken)) {
				userPurchases.put(purchaseToken, true);
				payments.save();
				Track.trackCounter("debug", "store_check", "handlePurchase_SF_Flow_NS",
						"" + purchaseToken.substring(0, Math.min(purchaseToken.length(), 10)), "", "", "", "1", "");
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	public static void selectItemToPurchase(final String sku) {

	}

	/**
	 * Sends a showStoreScreen message to the Flutter module with the sanitised package list as
	 * data. A failed put is swallowed, and the message is still sent with the fields set so far.
	 */
	public static void storeScreen(String r, String coin, String ftue, String kingdom, String species) {
		Log.i("DTC", "Store-screen package info "+ getCashPackages());

		String referenceCode = "";
		try {
			Game game = Game.get();
			referenceCode= User.get().getTrackingRefId();
		} catch (Exception e) {
		}

		JSONObject jo = new JSONObject();
		try {
			jo.put("ftue", ftue);
			jo.put("trackKingdom", kingdom);
			jo.put("trackSpecies", species);
			jo.put("route", "store");
			jo.put("action", "showStoreScreen");
			jo.put("r", r);
			jo.put("g", "8");
			jo.put("data", getCashPackages());
			jo.put("coin", coin);
		} catch (Exception e) {}
		FlutterBridge.sendDataToFlutterModule(jo.toString(), true);
	}

	/**
	 * Sends the initStore message carrying the raw config string.
	 */
	public static void storeViewInit(String config) {
		Log.i("DTC", "Store-screen package info  Coin Update");
		Log.i("DTC", "store view: config "+ config);

		String referenceCode = "";
		try {
			Game game = Game.get();
			referenceCode= User.get().getTrackingRefId();
		} catch (Exception e) {
		}

		JSONObject jo = new JSONObject();
		try {
			jo.put("route", "store");
			jo.put("action", "initStore");
			jo.put("storeConfig", config);
		} catch (Exception e) {
			Log.i("DTC", "Store-screen package info  Request Send" + e.toString());
		}
		FlutterBridge.sendDataToFlutterModule(jo.toString(), false);
	}

	/**
	 * Sends a coinUpdate message with both values passed through as strings.
	 */
	public static  void storeCoinUpdate(String updateCoin, String coinEarned) {
		Log.i("DTC", "Store-screen package info  Coin Update");
		String referenceCode = "";
		try {
			Game game = Game.get();
			referenceCode= User.get().getTrackingRefId();
		} catch (Exception e) {
		}

		JSONObject jo = new JSONObject();
		try {
			jo.put("route", "store");
			jo.put("action", "coinUpdate");
			jo.put("updateCoin", updateCoin);
			jo.put("coinEarned", coinEarned);
		} catch (Exception e) {
			Log.i("DTC", "Store-screen package info  Request Send" + e.toString());
		}

		Log.i("DTC", "Store-screen package info  Request Send" + jo.toString());
		FlutterBridge.sendDataToFlutterModule(jo.toString(), false);
	}

	/**
	 * Reads the three keys that save writes. Any failure, such as no stored data, bad JSON or a
	 * missing key, returns false. Keys read before the failure still apply, so userPurchases can
	 * load while the lists keep their defaults.
	 */
	private boolean load() {
		try {
			String gamePayString = GameSpecific.loadFromLocalStorage("wc_native_payments.json");
			JSONObject gamePay = new JSONObject(gamePayString);
			userPurchases = gamePay.getJSONObject("userPurchases");
			purchaseList = gamePay.getJSONArray("purchaseList");
			signatureList = gamePay.getJSONArray("signatureList");
			return true;

		} catch (Exception ex) {
			Log.i("DTC", "No data for payments yet.");
			return false;
		}
	}

	// Save payments info
	public boolean save() {
		// Writes userPurchases, purchaseList and signatureList under the same file name that load
		// reads; any exception is logged and false is returned.
		try {
			JSONObject gamePay = new JSONObject();
			gamePay.put("userPurchases", userPurchases);
			gamePay.put("purchaseList", purchaseList);
			gamePay.put("signatureList", signatureList);
			GameSpecific.saveToLocalStorage("wc_native_payments.json", gamePay.toString());
			return true;
		} catch (Exception ex) {
			Analytics.logException(ex);
		}
		return false;
	}


}
