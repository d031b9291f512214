/*
 * Tests the in-app payment flow against BillingClient, whose static products and purchases
 * collections the tests fill and clear. Each test starts the app and marks the JS count, so checks
 * see only that test's JS calls; the clock is settled after store requests before results are
 * read. A purchase ends in a paymentsObj.purchaseFailed or grantItem JS call. The tests check the
 * failure paths, the catalogue string, the store screen's messages to Dart, and RSA signature
 * checks with keys made on the spot.
 */
package in.mellavo.common.payments;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.StartApp;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import in.mellavo.Util;
import in.mellavo.common.flutter.Dart;
import in.mellavo.common.flutter.FlutterViewActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /**
     * Product id of the pack that listInStore adds to the store catalogue.
     */
    private static final String SKU = "in.mellavo.pack_1700_11";
    private ActivityController<AppActivity> app;
    /**
     * JS call count once the app is ready; each test reads only the calls made after it.
     */
    private int jsBefore;

    @Before
    public void start() throws Exception {
        app = StartApp.launch();
        Util.initJSComplete();
        jsBefore = Cocos2dxJavascriptJavaBridge.getEvaluated().size();
    }

    @After
    public void stop() {
        // The BillingClient collections are static, so they are cleared to keep one test's
        // products and purchases out of the next.
        BillingClient.products.clear();
        BillingClient.purchases.clear();
        app.pause().stop().destroy();
    }

    /** Lists the pack in the store's catalogue, as the Play Console would, and lets the app query it again. */
    private static void listInStore() throws Exception {
        BillingClient.products.put(SKU, new ProductDetails("{\"productId\":\"" + SKU + "\",\"type\":\"inapp\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":850000000,\"formattedPrice\":\"₹850.00\",\"priceCurrencyCode\":\"INR\"}}"));
        // Queries the in-app list again so the new details are picked up; they are read only after
        // the settle.
        Payments.startSkuDetailsQuery(Payments.getInAppProductList(), "inapp");
        StartApp.settle(Duration.ofMillis(200));
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        // Signs with SHA1withRSA and encodes without line breaks, the form Security.verifyPurchase
        // takes as signature text.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 2048-bit RSA pair; a signature from any pair other than the app's must be
        // rejected.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @Test
    public void catalogueGivesTheFullPackageNamesWithStorePrices() throws Exception {
        String locale = Payments.getLocaleInfo();
        assertThat(locale, containsString("800_11:1:800:$ 4.99:4.99:4.99;"));
        assertThat(locale, containsString("in.crossy.daily_crossword.subscription.coindrip1:10:1:$ 4.99:4.99:4.99;"));

        listInStore();
        // Once listed, the 1700 pack shows the store's formatted price ₹850.00 and the amount
        // 850.0, which is 850000000 micros divided by 1,000,000, while 9.99 stays as it was.
        assertThat(Payments.getLocaleInfo(), containsString("1700_11:1:1700:₹850.00:9.99:850.0;"));
    }

    @Test
    public void purchaseFromFlutterEndsUnpaidInTheFailurePath() throws Exception {
        listInStore();
        // Starts the purchase through the Dart channel; the test expects it to end in
        // purchaseFailed with USER_CANCELED and no grantItem.
        Dart.call("startPurchase", Map.of("name", SKU, "type", "inapp", "puzzle", "p"));
        StartApp.settle(Duration.ofMillis(500));

        List<String> js = Dart.jsFrom(jsBefore);
        assertThat(js, hasItem("paymentsObj.purchaseFailed(\"" + SKU + "^" + BillingClient.BillingResponseCode.USER_CANCELED + "\")"));
        assertThat(js.toString(), not(containsString("paymentsObj.grantItem")));
    }

    @Test
    public void unknownOrUnlistedPackFailsWithoutReachingTheStore() throws Exception {
        // Neither an unknown pack nor 800_11, which is in the catalogue but not put into
        // BillingClient.products, reaches the store: both fail with code -999.
        Payments.startPurchase("in.mellavo.pack_none", "inapp", "p");
        Payments.startPurchase("in.mellavo.pack_800_11", "inapp", "p");
        StartApp.settle(Duration.ofMillis(200));

        List<String> js = Dart.jsFrom(jsBefore);
        assertThat(js, hasItem("paymentsObj.purchaseFailed(\"in.mellavo.pack_none^-999\")"));
        assertThat(js, hasItem("paymentsObj.purchaseFailed(\"in.mellavo.pack_800_11^-999\")"));
    }

    @Test
    public void restoreFindsNoSubscription() throws Exception {
        // With no purchases held, restoring reports the subscription inactive with an empty
        // argument.
        Payments.tryToConsume();
        StartApp.settle(Duration.ofMillis(200));

        assertThat(Dart.jsFrom(jsBefore), hasItem("subscriptionsObj.clientSubscriptionInactive(\"\")"));
    }

    @Test
    public void purchaseNotSignedByTheAppsKeyIsNotGranted() throws Exception {
        listInStore();
        String json = "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"tok-1\",\"orderId\":\"GPA.1\",\"purchaseState\":0}";
        // The purchase is signed with a new key pair, not the app's.
        Purchase forged = new Purchase(json, sign(newKeys(), json));
        BillingClient.purchases.add(forged);

        Payments.startPurchase(SKU, "inapp", "p");
        StartApp.settle(Duration.ofMillis(500));
        Payments.tryToConsume();
        StartApp.settle(Duration.ofMillis(500));

        List<String> js = Dart.jsFrom(jsBefore);
        // The purchase fails with code 0 and nothing is granted.
        assertThat(js, hasItem("paymentsObj.purchaseFailed(\"" + SKU + "^0\")"));
        assertThat(js.toString(), not(containsString("paymentsObj.grantItem")));
        // The forged purchase is still in the list after tryToConsume, so it was not consumed.
        assertTrue(BillingClient.purchases.contains(forged));
    }

    @Test
    public void storeScreenAndUpdatesGoToFlutter() throws Exception {
        int dartBefore = StartApp.dartMessages().size();
        // storeScreen starts an activity, and that same intent builds the FlutterViewActivity
        // below.
        Payments.storeScreen("r1", "250", "0", "kingdom", "species");
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<FlutterViewActivity> store = Robolectric.buildActivity(FlutterViewActivity.class, screen).setup();
        Payments.storeViewInit("{}");
        Payments.storeCoinUpdate("300", "50");
        StartApp.settle(Duration.ofMillis(200));
        store.pause().stop().destroy();

        String dart = Dart.messagesFrom(dartBefore).toString();
        assertThat(dart, containsString("\"route\":\"store\",\"action\":\"showStoreScreen\",\"r\":\"r1\""));
        assertThat(dart, containsString("{\"route\":\"store\",\"action\":\"initStore\",\"storeConfig\":\"{}\"}"));
        assertThat(dart, containsString("{\"route\":\"store\",\"action\":\"coinUpdate\",\"updateCoin\":\"300\",\"coinEarned\":\"50\"}"));
    }

    @Test
    public void signatureCheckPassesOnlyTheKeysSignatureOfTheExactData() throws Exception {
        KeyPair keys = newKeys();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"" + SKU + "\"}";
        String signature = sign(keys, data);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Changing the data, signing with another key, giving an empty signature, or giving a key
        // that is not an encoded RSA key each make the check fail.
        assertFalse(Security.verifyPurchase(key, data.replace("1700", "9999"), signature));
        assertFalse(Security.verifyPurchase(key, data, sign(newKeys(), data)));
        assertFalse(Security.verifyPurchase(key, data, ""));
        assertFalse(Security.verifyPurchase("not a key", data, signature));
    }
}
