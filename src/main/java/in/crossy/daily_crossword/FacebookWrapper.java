/*
 * Bridges the game's script layer to the Facebook Android SDK for login, logout, game requests,
 * link and media sharing, and Graph API calls. A lazily built singleton, created only after
 * setActivity, registers one CallbackManager with the game request dialog, the share dialog and
 * the LoginManager. The static entry points start each flow, and the SDK later reports back
 * through those callbacks. Each outcome is packed into a JSONObject whose "type" field names the
 * flow and is handed to Util.sendJSCallBack under one function name. Graph API responses are also
 * written to Cocos2dx local storage, and the reply carries only the storage key.
 */
package in.crossy.daily_crossword;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookWrapper {

    /**
     * Name of the script function that receives every JSON reply built in this class, whatever its
     * "type".
     */
    private static final String CALLBACK_FUNCTION = "fbWrapperObj.jsbCallBack";
    public static final String TYPE = "type";
    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_LOGOUT = "logout";
    public static final String TYPE_API = "api";
    public static final String TYPE_APP_REQUEST = "appRequest";
    public static final String TYPE_LINK_SHARE = "linkShare";

    public static final String ACCESS_TOKEN = "accessToken";
    public static final String GRANTED_PERMISSIONS = "permissions";
    public static final String SUCCESS = "success";
    public static final String KEY_REQ_ID = "request";
    public static final String KEY_TO = "to";
    public static final String API_ID = "apiId";

    public static final String KEY_ERROR = "error";
    public static final String KEY_POST_ID = "postId";

    /**
     * Permission name that switches login to the publish-permission call; login checks for it as a
     * substring of the whole comma list.
     */
    final static String PUBLISH_ACTIONS = "publish_actions";
    /**
     * Shared instance; the static entry points create it through get while it is still null.
     */
    static FacebookWrapper fbWrapperObj;
    /**
     * Must be set through setActivity before get, since the dialogs, the login calls and the
     * UI-thread hop in onApi all use it.
     */
    private static Activity activity = null;
    /**
     * Replaced each time initFbSDK runs; the three registrations there all attach to this same
     * instance.
     */
    private static CallbackManager callbackManager = null;
    /**
     * API ids passed to onApi; they pick the response handler and also name the storage key, so
     * REQ_FRIENDS results are stored as "friendsData1.json".
     */
    private final static int REQ_FRIENDS = 1;
    private final static int REQ_INVITABLE_FRIENDS = 2;
    private final static int REQ_ALL_OPEN = 3;
    private final static int REQ_DELETE_OPEN = 4;
    private final static int REQ_PHOTO_UPLOAD = 5;
    /**
     * Sent as the request id in game request replies for cancel and error, where no real id
     * exists.
     */
    public static final int FBERROR = -2;
    public GameRequestDialog grd;
    public LoginManager loginManager;
    private ShareDialog shareDialog;
    final static String TAG = "DTC/FB";

    public static void setActivity(Activity ac) {
        activity = ac;
    }

    public GameRequestDialog getGrd() {
        return grd;
    }

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    private FacebookWrapper() {
        initFbSDK();
    }

    /**
     * Returns null without building anything when no activity has been set; otherwise it builds
     * the instance once, which runs initFbSDK, and reuses it on later calls.
     */
    public static FacebookWrapper get() {

        if (activity == null) {
            Log.e("DTC", "Please set activity b4 init");
            return null;
        }

        if (fbWrapperObj == null) {
            fbWrapperObj = new FacebookWrapper();
        }

        return fbWrapperObj;
    }

    /**
     * Any exception while setting up the dialogs and login callbacks is only reported to
     * Crashlytics and does not reach the caller.
     */
    public void initFbSDK() {
        // Set up the dialogs and their callbacks
        try {
            Log.i("DTC", "Setting activity in FB sdk:" + activity);
            setActivity(activity);

            // A fresh manager on each run; getCallbackManager exposes it so activity results can
            // reach the dialogs and the login registered below.
            callbackManager = CallbackManager.Factory.create();

            // For Game Requests
            grd = new GameRequestDialog(activity);
            grd.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                        public void onSuccess(GameRequestDialog.Result result) {

                            JSONObject jObj = new JSONObject();
                            boolean noFriends = false;
                            try {
                                String id = result.getRequestId();
                                // A success without a request id sends nothing back to the script
                                // at all.
                                if (id == null) {
                                    return;
                                }

                                Log.i("DTC/GRD", result.getRequestRecipients() + "");
                                Log.i("DTC/GRD", id + "");
                                jObj.put(TYPE, TYPE_APP_REQUEST);
                                jObj.put(KEY_REQ_ID, id);
                                jObj.put(SUCCESS, LOGIN_RESULT.SUCCESS.getValue());

                                // Recipients are joined with a comma after each one and the last
                                // comma is cut off, e.g. ["a","b"] gives "a,b," of length 4,
                                // trimmed to "a,b".
                                List<String> arr = result.getRequestRecipients();
                                StringBuilder sb = new StringBuilder();
                                for (String to : arr) {
                                    sb.append(to).append(",");
                                }

                                String toStr = sb.toString();
                                int toLen = toStr.length();

                                // An empty recipient list shows the no-friends message instead of
                                // sending a callback, so the script gets no reply in that case.
                                if (toLen <= 0) {
                                    noFriends = true;
                                } else {
                                    String recipients = toStr.substring(0, toLen - 1);
                                    jObj.put(KEY_TO, recipients);
                                    // The third argument is toLen, the character length of the
                                    // joined text including its final comma, e.g. 4 for "a,b,".
                                    Analytics.invite("request", "any", toLen);
                                }

                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                            }
                            if (noFriends) {
                                Util.showMessage(activity.getResources().getString(R.string.no_friends));
                            } else {
                                Util.sendJSCallBack(CALLBACK_FUNCTION, jObj.toString());
                            }
                        }

                        @Override
                        public void onCancel() {
                            Log.e("DTC", "error cancel");
                            // Cancel and error replies carry FBERROR as the request id and the
                            // LOGIN_RESULT value under "success"; the error reply also adds the
                            // SDK message under "error".
                            JSONObject jObj = new JSONObject();

                            try {
                                jObj.put(TYPE, TYPE_APP_REQUEST);
                                jObj.put(KEY_REQ_ID, FBERROR);
                                jObj.put(SUCCESS, LOGIN_RESULT.CANCEL.getValue());
                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                            }

                            Util.sendJSCallBack(CALLBACK_FUNCTION, jObj.toString());
                        }

                        @Override
                        public void onError(FacebookException error) {
                            JSONObject jObj = new JSONObject();

                            try {
                                jObj.put(TYPE, TYPE_APP_REQUEST);
                                jObj.put(KEY_REQ_ID, FBERROR);
                                jObj.put(SUCCESS, LOGIN_RESULT.ERROR.getValue());
                                jObj.put(KEY_ERROR, error.getLocalizedMessage());
                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                            }

                            Util.sendJSCallBack(CALLBACK_FUNCTION, jObj.toString());
                        }
                    }
            );

            shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.d(TAG, "share link success");

                    // Link share replies use type "linkShare"; if the SDK gives no post id,
                    // org.json's put with null leaves the "postId" key out.
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj.put(TYPE, TYPE_LINK_SHARE);
                        jObj.put(KEY_POST_ID, result.getPostId());
                        jObj.put(SUCCESS, LOGIN_RESULT.SUCCESS.getValue());
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    Util.sendJSCallBack(CALLBACK_FUNCTION, jObj.toString());
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "share link cancel");

                    JSONObject jObj = new JSONObject();
                    try {
                        jObj.put(TYPE, TYPE_LINK_SHARE);
                        jObj.put(SUCCESS, LOGIN_RESULT.CANCEL.getValue());
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    Util.sendJSCallBack(CALLBACK_FUNCTION, jObj.toString());

                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG, "share link error");

                    JSONObject jObj = new JSONObject();
                    try {
                        jObj.put(TYPE, TYPE_LINK_SHARE);
                        jObj.put(KEY_ERROR, error.getLocalizedMessage());
                        jObj.put(SUCCESS, LOGIN_RESULT.ERROR.getValue());
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    Util.sendJSCallBack(CALLBACK_FUNCTION, jObj.toString());
                }
            });

            // LoginManager is the SDK-wide instance, so registering here routes the results of the
            // login calls made in login into sendLoginCallBack.
            loginManager = LoginManager.getInstance();

            loginManager.registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Log.d(TAG, "login success");
                            // Only success passes the LoginResult; cancel and error pass null,
                            // which sendLoginCallBack does not read in those branches.
                            sendLoginCallBack(loginResult, LOGIN_RESULT.SUCCESS);
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "login cancel");
                            sendLoginCallBack(null, LOGIN_RESULT.CANCEL);
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.d(TAG, "login error");
                            sendLoginCallBack(null, LOGIN_RESULT.ERROR);
                        }
                    });

        } catch (Exception e) {
            Crashlytics.logException(e);
        }


    }

    /**
     * Builds a game request from a JSON payload with optional "message", "to" and "title" keys and
     * shows it in the shared dialog; the outcome arrives later through the grd callbacks. A
     * malformed payload throws JSONException to the caller.
     */
    public static void appRequests(String payload) throws JSONException {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        JSONObject obj = new JSONObject(payload);
        GameRequestContent.Builder builder = new GameRequestContent.Builder();

        Analytics.sendReport("Sending FB Game Requests");

        if (obj.has("message")) {
            builder.setMessage(obj.getString("message"));
        }
        if (obj.has("to")) {
            String to_str = obj.getString("to");
            // The split only feeds the log count; the dialog gets the whole comma string
            // unchanged.
            String[] to_arr = to_str.split(",");

            builder.setTo(to_str);
            Log.d("DTC", "to = " + to_arr.length + "," + to_str);
        }
        if (obj.has("title")) {
            builder.setTitle(obj.getString("title"));
        }
        fbWrapperObj.grd.show(builder.build());

    }

    /**
     * Numeric codes written under "success" in game request and share replies; login replies use
     * their own 0 and -1 instead.
     */
    enum LOGIN_RESULT {
        SUCCESS(0),
        CANCEL(1),
        ERROR(2);

        private int value ;
        LOGIN_RESULT (int v) { value = v; }
        public int getValue() { return value; }
    }

    /**
     * Takes a comma-separated permission list: "email,publish_actions" contains the publish name,
     * so every entry goes to logInWithPublishPermissions, while "email,public_profile" goes to the
     * read call. The result arrives through the LoginManager callback set up in initFbSDK.
     */
    public static void login(String perms) {
        Log.d("DTC/FB", "login attempt");

        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        Analytics.sendReport("Attempting FB Login");

        String[] permissionList = perms.split(",");

        if (perms.contains(PUBLISH_ACTIONS)) {
            fbWrapperObj.loginManager
                    .logInWithPublishPermissions(activity, Arrays.asList(permissionList));
        } else {
            fbWrapperObj.loginManager
                    .logInWithReadPermissions(activity, Arrays.asList(permissionList));
        }
    }


    /**
     * Sends a "login" reply. On SUCCESS, "success" is 0 and the reply carries the token and the
     * recently granted permissions joined by commas, e.g. {email, public_profile} becomes
     * "email,public_profile". Any other result gives -1 with no token. loginResult must be
     * non-null for SUCCESS.
     */
    public static void sendLoginCallBack(LoginResult loginResult,
                                         LOGIN_RESULT result) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put(TYPE, TYPE_LOGIN);
            Analytics.sendReport("FBLogin Call back" + result);
            if (result == LOGIN_RESULT.SUCCESS) {
                jobj.put(SUCCESS, 0);
                jobj.put(ACCESS_TOKEN, loginResult.getAccessToken().getToken());
                Set<String> grantedPermissions = loginResult.getRecentlyGrantedPermissions();
                String permissions = "";
                for (String perm : grantedPermissions) {
                    permissions += perm + ",";
                }
                //remove last comma
                if (permissions.length() > 0) {
                    permissions = permissions.substring(0, permissions.length() - 1);
                }
                jobj.put("permissions", permissions);
            } else {
                jobj.put(SUCCESS, -1);
            }

        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        String msg = jobj.toString();
        Util.sendJSCallBack(CALLBACK_FUNCTION, msg);
    }

    /**
     * Returns the token text only when a current token exists and has not expired. An expired
     * token starts an asynchronous refresh whose outcome is only logged, while this call still
     * returns "". A caller therefore sees "" until some later call after the refresh has finished.
     */
    public static String getAccessToken() {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        String ret = "";
        if (isFacebookLoggedIn()) {
            if (!accessToken.isExpired()) {
                ret = accessToken.getToken();
            } else {
                AccessToken.refreshCurrentAccessTokenAsync(
                        new AccessToken.AccessTokenRefreshCallback() {

                            @Override
                            public void OnTokenRefreshed(AccessToken accessToken) {
                                Log.d("DTC", "access token refreshed");

                            }

                            @Override
                            public void OnTokenRefreshFailed(
                                    FacebookException exception) {
                                Log.d("DTC", "access token failed to refresh");
                            }
                        });
            }
        }

        Log.d(TAG, "returning access token, empty = " + ret.isEmpty());
        return ret;
    }


    /**
     * True whenever any current token exists, expired or not; an exception while reading it counts
     * as logged out.
     */
    public static boolean isFacebookLoggedIn() {
        boolean isLoggedIn = false;

        try {
            isLoggedIn = (AccessToken.getCurrentAccessToken() != null) ? true : false;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return isLoggedIn;
    }

    /**
     * Asks for friends with names and 200x200 pictures, at most 200 per page; REQ_FRIENDS makes
     * onApi hand the result to Friends.updatePlayingFriends.
     */
    public static void getPlayingFriends() {
        // onApi expects the parameters as a JSON string
        JSONObject params = new JSONObject();
        try {
            params.put("fields", "name,picture.width(200).height(200)");
            params.put("limit", 200);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        onApi("/me/friends", "GET", params.toString(), REQ_FRIENDS);
    }

    public static void getInvitableFriends() {
    }

    /**
     * Runs a Graph API call with the current token. It returns at once with no reply when there is
     * no token or the payload is not JSON. The response is handled on the UI thread, stored in
     * local storage and announced to the script by file name.
     */
    public static void onApi(String path, String method, String payload, final int apiId) {
        Analytics.sendReport("Getting FB Request " + path);

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        final String fileName = "friendsData" + apiId + ".json";

        if (accessToken == null) {
            Log.i("DTC","DEBUG:: Not making api call as access token is null");
            return;
        }

        // Any method other than POST or DELETE, including null or lowercase names, ends up as GET.
        HttpMethod httpMode = HttpMethod.GET;
        if (method != null) {
            switch (method) {
                case "POST":
                    httpMode = HttpMethod.POST;
                    break;
                case "GET":
                    httpMode = HttpMethod.GET;
                    break;
                case "DELETE":
                    httpMode = HttpMethod.DELETE;
                    break;
            }
        }

        Bundle params = new Bundle();
        JSONObject jObj;
        try {
            jObj = new JSONObject(payload);
        } catch (JSONException e) {
            Log.e("DTC","Json exception while parsing in onApi:" + payload);
            return;
        }
        Iterator<String> iter = jObj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                // getString coerces non-string values to their text, so a numeric value such as
                // limit 200 reaches the Bundle as "200".
                Object value = jObj.getString(key);
                params.putString(key, (String)value);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }

        // Only "/me" paths are tracked by name
        String trackPath = path;
        // Paths without "/me" are all reported under the single label "friend_pic".
        if (!path.contains("/me")) {
            trackPath = "friend_pic";
        }
        Analytics.syncFabricEvent("fb_api", trackPath);

        new GraphRequest(accessToken, path, params, httpMode, new GraphRequest.Callback() {

            public void onCompleted(final GraphResponse resp) {

                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        Log.d(TAG, resp.toString());

                        final JSONObject jObj;
                        jObj = resp.getJSONObject();

                        // A response without a JSON body ends here without any reply to the
                        // script.
                        if (jObj == null) {
                            return;
                        }

                        try {
                            // type and apiId are added to the Graph data itself, so both the
                            // handlers and the stored copy see them.
                            jObj.put(TYPE, TYPE_API);
                            jObj.put(API_ID, apiId);


                            // REQ_ALL_OPEN and REQ_DELETE_OPEN only log, and any other id matches
                            // no case; all of them still reach the storage step below.
                            switch (apiId) {
                                case REQ_FRIENDS:
                                    Analytics.sendReport("FB Response - Playing Friends");
                                    Friends.updatePlayingFriends(jObj);
                                    break;
                                case REQ_INVITABLE_FRIENDS:
                                    Analytics.sendReport("FB Response - Invitable Friends");
                                    Friends.updateInvitableFriends(jObj);
                                    break;
                                case REQ_ALL_OPEN:
                                    Analytics.sendReport("FB Response - Open Requests");
                                    break;
                                case REQ_DELETE_OPEN:
                                    Analytics.sendReport("FB Response - Delete Requests");
                                    break;
                            }

                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }


                        String msg = "";
                        try {
                            // The full response is kept under friendsData<apiId>.json and only
                            // that key goes to the script, e.g.
                            // {"type":"api","data":"friendsData1.json","apiId":1}. If this block
                            // throws, msg stays "" and that empty text is still sent.
                            Cocos2dxLocalStorage.setItem(fileName, jObj.toString());
                            JSONObject json = new JSONObject();
                            json.put("type", "api");
                            json.put("data", fileName);
                            json.put("apiId", apiId);
                            msg = json.toString();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }

                        Util.sendJSCallBack(CALLBACK_FUNCTION, msg);
                    }

                });
            }
        }).executeAsync();

    }

    /**
     * Logs out through the shared LoginManager; no reply is sent to the script for logout.
     */
    public static void logout() {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }
        try {
            fbWrapperObj.loginManager.logOut();
        } catch (Exception e) {
            Log.e("DTC","Logging out had exception");
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns "" when there is no current token, since the resulting exception is caught and
     * reported.
     */
    public static String getUserID() {

        String userID = "";
        try {
            userID = AccessToken.getCurrentAccessToken().getUserId();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return userID;
    }

    /**
     * Shows the link share dialog only when the SDK reports it can show link content; otherwise
     * nothing happens and no reply is sent. The result comes back through the shareDialog
     * callbacks.
     */
    public static void shareLink(String link) {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .build();

            Analytics.sendReport("FB Share");

            fbWrapperObj.shareDialog.show(content);
        }
    }

    /**
     * Shares share_photo.png and share_video.mp4 from the app files directory together as one
     * media post. Any exception shows the generic error message instead, and no script reply is
     * sent.
     */
    public static void shareVideo() {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        try {
            ShareVideo video = new ShareVideo.Builder()
                    .setLocalUrl(Uri.fromFile(new File(Util.getFilesDirPath() + "/share_video.mp4")))
                    .build();

            Bitmap photo = BitmapFactory.decodeFile(Util.getFilesDirPath() + "/share_photo.png");
            SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(photo).build();

            ShareContent shareContent = new ShareMediaContent.Builder()
                    .addMedium(sharePhoto)
                    .addMedium(video)
                    .build();

            fbWrapperObj.shareDialog.show(shareContent);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.i("DTC", "Video sharing failed");
            Util.showMessage(activity.getResources().getString(R.string.error_generic));
        }
    }
}
