/*
 * Persists the latest purchase token and product id as a small JSON object in two places,
 * SharedPreferences and a local-storage file through GameSpecific, so the data can be read back if
 * either copy is lost. init must be called with a context first; until then every method returns
 * without doing anything. getSavedValues prefers the preferences copy and falls back to the file.
 * clearValues empties both and writes "{}" to the file, which getSavedValues treats as no data.
 * Each step reports a debug counter through Track.
 */
package in.mellavo.common.payments;

import android.content.Context;
import android.content.SharedPreferences;

import in.mellavo.GameSpecific;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsSF {
    private static final String SHARED_PREF_NAME = "paymentsSF";
    private static final String PURCHASE_INFO_KEY_NAME = "purInfo";

    /**
     * Keys of the stored JSON object, e.g. {"token":"abc","name":"coins_100"}.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_NAME = "name";

    /**
     * Null until init; each method checks this first.
     */
    private static SharedPreferences sharedPreferences;
    private static final String PURCHASE_INFO_FILE_NAME = "purchase_info.json";

    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void saveValues(String purchaseToken, String productId) {
        if (sharedPreferences == null) return;
        try {
            JSONObject object = new JSONObject();
            object.put(KEY_TOKEN, purchaseToken);
            object.put(KEY_NAME, productId);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PURCHASE_INFO_KEY_NAME, object.toString());
            // commit writes synchronously and returns whether it succeeded, so the read-back just
            // after reflects this write. The result is only reported and is not acted on.
            boolean committed = editor.commit();

            // Verify storage
            String verifySfData = sharedPreferences.getString(PURCHASE_INFO_KEY_NAME, null);
            Track.trackCounter("debug", "store_check", "handlePurchase_SF_save", "after_commit_1", "" + committed, "", "", "1", "");
            if (verifySfData == null) {
                Track.trackCounter("debug", "store_check", "handlePurchase_SF_save", "after_commit_2", "null_data", "", "", "1", "");
            }

            GameSpecific.saveToLocalStorage(PURCHASE_INFO_FILE_NAME, object.toString());

            // Only a prefix goes to tracking: at most the first 10 characters of the token and the
            // first 30 of the product id. For example, a 4-character token is sent whole and a
            // 25-character token is cut to 10.
            int maxTokenLength = Math.min(purchaseToken.length(), 10);
            int maxPidLength = Math.min(productId.length(), 30);
            Track.trackCounter("debug", "store_check", "handlePurchase_SF_save", "" + purchaseToken.substring(0, maxTokenLength), "" + productId.substring(0, maxPidLength), "", "", "1", "");

        } catch (OutOfMemoryError e) {
            Track.trackCounter("debug", "store_check", "handlePurchase_SF_save", "", "catch", "OOM", "", "1", "");
        } catch (JSONException e) {
            Track.trackCounter("debug", "store_check", "handlePurchase_SF_save", "", "catch", "JSONException", "", "1", "");
            Analytics.logException(e);
        }
    }

    public static String getSavedValues() {
        if (sharedPreferences == null) return null;
        try {
            String val = sharedPreferences.getString(PURCHASE_INFO_KEY_NAME, null);
            if (val != null) {
                Track.trackCounter("debug", "store_check", "handlePurchase_SF_get", "" + val, "shared_pref", "", "", "1", "");
                return val;
            }

            val = GameSpecific.loadFromLocalStorage(PURCHASE_INFO_FILE_NAME);
            // "{}" is the value clearValues writes, so it counts as nothing saved.
            if (val == null || val.equals("{}")) return null;

            Track.trackCounter("debug", "store_check", "handlePurchase_SF_get", "" + val, "file", "", "", "1", "");
            return val;
        } catch (OutOfMemoryError e) {
            Track.trackCounter("debug", "store_check", "handlePurchase_SF_get", "", "catch", "OOM", "", "1", "");
        } catch (Exception e) {
            Track.trackCounter("debug", "store_check", "handlePurchase_SF_get", "", "catch", "general", "", "1", "");
            Analytics.logException(e);
        }

        return null;
    }

    public static void clearValues() {
        if (sharedPreferences == null) return;
        try {
            // clear removes every entry in this preferences file, not only the purchase key, and
            // apply writes asynchronously.
            Map<String, ?> allEntries = sharedPreferences.getAll();
            if (!allEntries.isEmpty()) {
                sharedPreferences.edit().clear().apply();
                Track.trackCounter("debug", "store_check", "handlePurchase_SF_clear", "", "shared_pref", "", "", "1", "");
            }

            String val = GameSpecific.loadFromLocalStorage(PURCHASE_INFO_FILE_NAME);

            // If the file is missing or already "{}", it is not rewritten and no counter is sent.
            if (val == null || val.equals("{}")) return;

            Track.trackCounter("debug", "store_check", "handlePurchase_SF_clear", "", "file", "", "", "1", "");
            GameSpecific.saveToLocalStorage(PURCHASE_INFO_FILE_NAME, "{}");
        } catch (OutOfMemoryError e) {
            Track.trackCounter("debug", "store_check", "handlePurchase_SF_clear", "", "catch", "OOM", "", "1", "");
        } catch (Exception e) {
            Track.trackCounter("debug", "store_check", "handlePurchase_SF_clear", "", "catch", "general", "", "1", "");
            Analytics.logException(e);
        }
    }
}
