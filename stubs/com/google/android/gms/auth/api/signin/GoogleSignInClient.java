/*
 * Stand-in for Google Sign-In's GoogleSignInClient. Its sign-in intent starts the account picker, which is not drawn
 * here: the intent carries the local account that the run gives in the system property "crossy.google.account" (a
 * JSON object: id, email, name, photoUrl), with the email only when asked and a new server auth code when one is
 * asked. Handed back as the activity's result, that intent signs the account in. No network.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        String given = System.getProperty("crossy.google.account");
        try {
            JSONObject account = new JSONObject(given == null ? "" : given);
            if (!options.email) {
                account.remove("email");
            }
            if (options.serverAuthCode) {
                account.put("serverAuthCode", "4/" + UUID.randomUUID());
            }
            intent.putExtra("account", account.toString());
        } catch (JSONException e) {
            // no account on this device: the sign-in can only be cancelled
        }
        return intent;
    }
}
