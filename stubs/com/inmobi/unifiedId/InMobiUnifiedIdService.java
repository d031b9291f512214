/*
 * Stand-in for the InMobi Unified ID service. The partner ids that the service would return are
 * derived on the device from the pushed hashed email, one per partner (LiveRamp, ID5, LiveIntent,
 * Elipson), each with an envelope and an expiry a day ahead; ID5's envelope is Base64 JSON as
 * ID5 sends it. Fetching before the SDK is initialised or before any data is pushed fails.
 */
package com.inmobi.unifiedId;

import android.os.Handler;
import android.os.Looper;

import com.inmobi.sdk.InMobiSdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InMobiUnifiedIdService {
    private static InMobiUserDataModel userData;

    public static void push(InMobiUserDataModel data) {
        userData = data;
    }

    public static void reset() {
        userData = null;
    }

    public static void fetchUnifiedIds(InMobiUnifiedIdInterface callback) {
        InMobiUserDataModel data = userData;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!InMobiSdk.isSDKInitialized() || data == null || data.emailId == null || data.emailId.sha256 == null) {
                callback.onFetchCompleted(null, new Error("no user data to fetch unified ids for"));
                return;
            }
            try {
                JSONArray ufids = new JSONArray();
                long expiry = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
                for (String source : new String[]{"liveramp.com", "id5-sync.com", "liveintent.com", "elipson.com"}) {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest((source + ":" + data.emailId.sha256).getBytes(StandardCharsets.UTF_8));
                    String id = Base64.getEncoder().encodeToString(digest);
                    String envelope = source.startsWith("id5")
                            ? Base64.getEncoder().encodeToString(new JSONObject().put("universal_uid", id).toString().getBytes(StandardCharsets.UTF_8))
                            : id;
                    ufids.put(new JSONObject().put("src", source).put("envelope", envelope).put("expiry", expiry));
                }
                callback.onFetchCompleted(new JSONObject().put("ufids", ufids), null);
            } catch (Exception e) {
                callback.onFetchCompleted(null, new Error(e.toString()));
            }
        });
    }
}
