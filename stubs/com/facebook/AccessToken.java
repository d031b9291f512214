/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the local account signed in by the stand-in
 * LoginManager. It holds that account's data (a JSON object), which the stand-in GraphRequest answers from.
 * Tokens are made here, valid for 60 days.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONObject;

public final class AccessToken {
    private static final long VALIDITY_MS = 60L * 24 * 60 * 60 * 1000;
    private static AccessToken current;

    private final String token;
    private final JSONObject account;
    private final long expiresAt;

    public AccessToken(JSONObject account) {
        this.token = UUID.randomUUID().toString().replace("-", "");
        this.account = account;
        this.expiresAt = System.currentTimeMillis() + VALIDITY_MS;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /** Issues a fresh token for the signed-in account. */
    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current == null) {
                callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
            } else {
                current = new AccessToken(current.account);
                callback.OnTokenRefreshed(current);
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return account.optString("id");
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    JSONObject getAccount() {
        return account;
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
