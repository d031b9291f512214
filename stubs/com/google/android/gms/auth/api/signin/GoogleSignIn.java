/*
 * Stand-in for Google Sign-In's GoogleSignIn: reads the account that the stand-in sign-in intent, handed back as
 * the activity's result, carries (see GoogleSignInClient) and remembers it as the last signed-in account for the
 * rest of the run. A result without an account is a cancelled sign-in (status 12501).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static GoogleSignInAccount lastSignedIn;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.fromSignInResult(data);
        return account != null ? Tasks.forResult(account)
                : Tasks.forException(new ApiException(new Status(12501, "Sign in cancelled")));
    }
}
