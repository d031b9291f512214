/*
 * Starts Google or Play Games sign-in from the activity stored by init, and handles the results
 * passed back. init has to run first, because every launch and account lookup uses that activity.
 * handleSignInResult dispatches on the request code. A Google result fires status tracking and
 * sends the account as JSON to the JavaScript side through Util.sendJSCallBack. A Play Games
 * result exchanges the account's server auth code for a Firebase sign-in.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.safedk.android.utils.Logger;

import in.mellavo.GameSpecific;
import in.mellavo.Util;

import org.json.JSONObject;

public class PSLogin {

    /**
     * The two codes tag which flow started. handleSignInResult returns false for any other code,
     * so the caller can tell a sign-in result from an unrelated one.
     */
    private static final int GOOGLE_SIGN_IN = 10001;
    private static final int GOOGLE_PLAY_GAMES_SIGN_IN = 10002;
    private static Activity activity = null;

    public static void init(Activity activity) {
        PSLogin.activity = activity;
    }

    /**
     * Returns false for null data without any tracking. A failed task fires "fail" with the
     * exception text. Success fires "success" first and returns true even if building or sending
     * the JSON throws.
     */
    private static boolean handleGmailSignInResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return false;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            fireStatusTracking("success", "");
            try {
                // Signed in successfully, show authenticated UI.
                JSONObject json = new JSONObject();
                json.put("googleId", account.getId()); //basic profile, id, email, photoUrl. No server auth code
                json.put("email", account.getEmail());
                json.put("name", account.getDisplayName());
                // getPhotoUrl is null for an account without a photo, and JSONObject.put with a
                // null value drops the key, so the JSON then has no photoUrl. A present Uri is
                // written as its string form.
                json.put("photoUrl", account.getPhotoUrl());
                json.put("type", "google");
                // The toaster status is sent before the account data.
                Util.sendJSCallBack("psLoginObj.setLoggedInToasterStatus", "success");
                Util.sendJSCallBack("userObj.loginSuccessActions", json.toString());
            } catch (Exception ex) {
            }
            return true;
        } catch (ApiException e) {
            fireStatusTracking("fail", e.toString());
        }
        return false;
    }


    private static boolean handlePlayGamesSignInResult(int requestCode, int resultCode, Intent data) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        // Returns true as soon as the Firebase sign-in starts, not when it finishes, so a later
        // Firebase failure still counts as success here.
        if (result != null && result.isSuccess()) {
            // The signed in account is stored in the result.
            GoogleSignInAccount signedInAccount = result.getSignInAccount();
            firebaseAuthWithPlayGames(signedInAccount);
            return true;
        } else if (result != null) {
            String message = result.getStatus().getStatusMessage();
            if (message != null && message.isEmpty()) {
            }
        }
        return false;
    }

    /**
     * Needs a server auth code, which signInWithPlayGames requests. The listener is scoped to the
     * stored activity's lifecycle, and on success it only reads the current user, sending nothing
     * to the JavaScript side.
     */
    public static void firebaseAuthWithPlayGames(GoogleSignInAccount acct) {
        FirebaseAuth auth = FirebaseAuth.getInstance();


        auth.signInWithCredential(PlayGamesAuthProvider.getCredential(acct.getServerAuthCode()))
                .addOnCompleteListener(activity, new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {
                            auth.getCurrentUser();
                        }
                    }
                });

    }

    public static boolean handleSignInResult(int requestCode, int resultCode, Intent data) {
        boolean success = false;
        switch (requestCode) {
            case GOOGLE_SIGN_IN:
                success = handleGmailSignInResult(requestCode, resultCode, data);
                break;
            case GOOGLE_PLAY_GAMES_SIGN_IN:
                success = handlePlayGamesSignInResult(requestCode, resultCode, data);
                break;
        }
        return success;
    }

    public static void signInWithGoogle() {

        // The same GameSpecific.getGoogleSignInClient value is used here for the ID token and in
        // signInWithPlayGames for the server auth code.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(GameSpecific.getGoogleSignInClient())
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();

        // The result comes back to the activity with GOOGLE_SIGN_IN, which it has to hand to
        // handleSignInResult.
        safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(activity, signInIntent, GOOGLE_SIGN_IN);
    }

    public static void signInWithPlayGames() {

        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestServerAuthCode(GameSpecific.getGoogleSignInClient())
                        .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();

        safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(activity, signInIntent, GOOGLE_PLAY_GAMES_SIGN_IN);
    }

    /**
     * Logs first, then returns without launching when the intent is null, so in that case no
     * result ever comes back.
     */
    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean isGoogleLoggedIn() {
        // Reads the last signed-in account cached by GoogleSignIn and makes no network call.
        return (GoogleSignIn.getLastSignedInAccount(activity) != null);
    }

    /**
     * Returns "" rather than null when no account is signed in or the account has no photo.
     */
    public static String getPhotoUrl() {
        String photoUrl = "";
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(activity);

        if (acct != null) {
            Uri personPhoto = acct.getPhotoUrl();
            // Accounts without a profile photo have no photo URL
            if (personPhoto != null) {
                photoUrl = personPhoto.toString();
            }
        }
        return photoUrl;
    }

    public static String getGoogleId() {
        String googleId = "";
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(activity);
        if (acct != null) {
            googleId = acct.getId();
        }
        return googleId;
    }


    /**
     * Success passes "" as errorCode. Any exception is swallowed, so tracking never changes a
     * sign-in result.
     */
    private static void fireStatusTracking(String status, String code) {
        JSONObject params = new JSONObject();
        try {
            params.put("status", status);
            params.put("errorCode", code);
            Util.sendJSCallBack("psLoginObj.fireStatusChangeTracking", params.toString());
        } catch (Exception ex) {

        }
    }
}
