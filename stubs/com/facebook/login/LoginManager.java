/*
 * Stand-in for the Facebook SDK's LoginManager. Logging in starts the login screen for a result (request code
 * 64206), as the SDK does; the screen is not drawn here, its intent carries the local account that the run gives in
 * the system property "crossy.facebook.account" (a JSON object: id, name, email, gender, and lists such as
 * "friends" that the stand-in Graph answers from). When the activity hands the result to the CallbackManager:
 * RESULT_OK with an account signs it in (a new AccessToken becomes current, with the asked permissions), RESULT_OK
 * without one is an error, anything else is a cancel. No network.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            try {
                AccessToken token = new AccessToken(new JSONObject(data.getStringExtra("account")));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token, new HashSet<>(data.getStringArrayListExtra("permissions"))));
            } catch (JSONException | RuntimeException e) {
                callback.onError(new FacebookException("No Facebook account to sign in: " + e));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN")
                .putExtra("account", System.getProperty("crossy.facebook.account"))
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
