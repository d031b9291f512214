/*
 * Stand-in for Google Play services' Auth: its GoogleSignInApi reads a sign-in result from the stand-in sign-in
 * intent handed back as the activity's result (see GoogleSignInClient).
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = data -> {
        GoogleSignInAccount account = GoogleSignInAccount.fromSignInResult(data);
        return new GoogleSignInResult(account, account != null ? new Status(0, "SUCCESS") : new Status(12501, "Sign in cancelled"));
    };
}
