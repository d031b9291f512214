/*
 * Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in local account, read from the JSON that the
 * stand-in sign-in intent carries.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final JSONObject json;

    private GoogleSignInAccount(JSONObject json) {
        this.json = json;
    }

    /** The account that a sign-in result carries, which becomes the last signed-in one; null when it carries none. */
    public static GoogleSignInAccount fromSignInResult(Intent data) {
        try {
            GoogleSignIn.lastSignedIn = new GoogleSignInAccount(new JSONObject(data.getStringExtra("account")));
            return GoogleSignIn.lastSignedIn;
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getEmail() {
        return json.optString("email", null);
    }

    public String getDisplayName() {
        return json.optString("name", null);
    }

    public Uri getPhotoUrl() {
        return json.has("photoUrl") ? Uri.parse(json.optString("photoUrl")) : null;
    }

    public String getServerAuthCode() {
        return json.optString("serverAuthCode", null);
    }
}
