/*
 * Connects the SDK to a script layer reached through GameSpecific.sendCallBack, covering login,
 * Graph API requests, game requests, and link, photo and video sharing. setActivity must come
 * first; get then builds one shared instance whose constructor initializes the SDK, creates one
 * CallbackManager and registers the login, share and game-request callbacks on it. Results go to
 * fbWrapperObj.jsbCallBack as JSON strings, and failed logins are also reported to
 * fbWrapperObj.handleErrorTracking. Graph responses are written to a friendsData<apiId>.json file
 * and only the file name is passed on, except user info, which completes a pending login.
 */
package in.mellavo.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import in.mellavo.GameSpecific;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookWrapper {
    /**
     * Script-side function that receives the result JSON of every login, Graph request, game
     * request and share.
     */
    private static final String CALLBACK_FUNCTION = "fbWrapperObj.jsbCallBack";
    private static final String CALLBACK_FUNCTION_FOR_TRACK = "fbWrapperObj.handleErrorTracking";
    public static final String TYPE = "type";
    public static final String TYPE_APP_REQUEST = "appRequest";
    public static final String KEY_TO = "to";
    public static final String KEY_ERROR = "error";
    public static final String KEY_POST_ID = "postId";
    public static final String KEY_REQ_ID = "request";
    public static final String TYPE_API = "api";
    public static final String TYPE_LINK_SHARE = "linkShare";
    public static final String API_ID = "apiId";
    public static final String GRANTED_PERMISSIONS = "permissions";
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_LOGOUT = "logout";
    public static final String SUCCESS = "success";
    /**
     * Placed in the request field of game-request results that carry no request id, that is,
     * cancel and error.
     */
    public static final int FBERROR = -2;
    static final String TAG = "DTC/FB";

    public LoginManager loginManager;
    /**
     * Created in initFbSDK and shared by every callback registered there; it stays null until the
     * first get call with an activity set.
     */
    private static CallbackManager callbackManager;
    /**
     * Set by the login success callback and read by sendLoginCallBack when the follow-up user-info
     * request finishes; it keeps the last successful login until another replaces it.
     */
    private static LoginResult loginResult;
    private ShareDialog shareDialog;
    public GameRequestDialog grd;
    private static Activity activity;
    /**
     * The numeric values 0, 1 and 2 are sent in the success field of game-request and share
     * results. Login results use 0 for success and -1 for anything else instead.
     */
    enum LOGIN_RESULT {
        SUCCESS(0), CANCEL(1), ERROR(2);

        private int value;

        private LOGIN_RESULT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    static final String PUBLISH_ACTIONS = "publish_actions";

    /**
     * apiId codes given to onApi. Each one selects the response handler and names the saved file,
     * so code 2 writes friendsData2.json. Codes without a case in the response switch (5, 6, 7)
     * are only saved and reported.
     */
    private static final int REQ_FRIENDS = 1;
    private static final int REQ_INVITABLE_FRIENDS = 2;
    private static final int REQ_ALL_OPEN = 3;
    private static final int REQ_DELETE_OPEN = 4;
    private static final int REQ_PHOTO_UPLOAD = 5;
    private static final int REQ_LEVELUP_COGS = 6;
    private static final int REQ_SPINNER_COGS = 7;
    private static final int USER_INFO = 8;
    static FacebookWrapper fbWrapperObj = null;

    private FacebookWrapper() {
        initFbSDK();
    }

    /**
     * Parses a JSON object with optional message, to (comma-separated recipient ids) and title,
     * then shows the game request dialog. The user's choice comes back through the grd callback
     * registered in initFbSDK. Throws JSONException when data is not a JSON object.
     */
    public static void appRequests(String data) throws JSONException {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }
        JSONObject json = new JSONObject(data);
        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        Analytics.sendReport("Sending FB Game Requests");
        if (json.has("message")) {
            builder.setMessage(json.getString("message"));
        }

        if (json.has("to")) {
            String to = json.getString("to");
            builder.setTo(to);
            // Logs the recipient count with the list; "a,b,c" gives 3.
            Log.d("DTC", "to = " + to.split(",").length + "," + to);
        }

        if (json.has("title")) {
            builder.setTitle(json.getString("title"));
        }

        fbWrapperObj.grd.show(builder.build());
    }

    /**
     * Returns null, without creating the instance, while no activity has been set. The first call
     * that succeeds runs initFbSDK through the constructor.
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
     * Returns the current token string, or an empty string when logged out or when the token has
     * expired. In the expired case an asynchronous refresh is started and its outcome is only
     * logged, so a later call may return the refreshed token.
     */
    public static String getAccessToken() {
        String accessToken = "";
        AccessToken accessTokenObj = AccessToken.getCurrentAccessToken();
        if (FacebookWrapper.isFacebookLoggedIn()) {
            if (accessTokenObj.isExpired()) {
                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                    public void OnTokenRefreshed(AccessToken accessToken) {
                        Log.d("DTC", "access token refreshed");
                    }

                    public void OnTokenRefreshFailed(FacebookException exception) {
                        Log.d("DTC", "access token failed to refresh");
                    }
                });
            } else {
                accessToken = accessTokenObj.getToken();
            }
        }
        Log.d("DTC/FB", "returning access token, empty = " + accessToken.isEmpty());
        return accessToken;
    }

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Same fields and page size as getPlayingFriends. The response goes to
     * Friends.updateInvitableFriends, which stamps the daily refresh time.
     */
    public static void getInvitableFriends() {
        FacebookWrapper.onApi("/me/invitable_friends", "GET", friendsPageParams(), REQ_INVITABLE_FRIENDS);
    }

    public static void getPlayingFriends() {
        FacebookWrapper.onApi("/me/friends", "GET", friendsPageParams(), REQ_FRIENDS);
    }

    /**
     * Requests name and a 200 by 200 picture per friend, at most 200 per page. If a put fails, the
     * returned JSON lacks that field.
     */
    private static String friendsPageParams() {
        // onApi expects the parameters as a JSON string
        JSONObject params = new JSONObject();
        try {
            params.put("fields", "name,picture.width(200).height(200)");
            params.put("limit", 200);
        } catch (JSONException e) {
            Analytics.logException(e);
        }
        return params.toString();
    }

    /**
     * With no current token the getUserId call throws; the exception is logged and an empty string
     * is returned.
     */
    public static String getUserID() {
        String userId = "";
        try {
            userId = AccessToken.getCurrentAccessToken().getUserId();
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return userId;
    }

    /**
     * The USER_INFO response is routed to sendLoginCallBack instead of being saved to a file,
     * which makes this request the last step of a login.
     */
    public static void getUserInformation() {
        JSONObject json = new JSONObject();
        try {
            json.put("fields", "id,name,email,gender,token_for_business");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FacebookWrapper.onApi("/me", "GET", json.toString(), USER_INFO);
    }

    /**
     * True whenever a token object exists, including an expired one.
     */
    public static boolean isFacebookLoggedIn() {
        boolean login = false;
        try {
            if (AccessToken.getCurrentAccessToken() != null) {
                login = true;
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return login;
    }

    /**
     * Takes comma-separated permission names; "public_profile,email" goes through the
     * read-permission login. If the string contains publish_actions anywhere, the whole list is
     * requested as publish permissions. The outcome arrives in the loginManager callback
     * registered in initFbSDK.
     */
    public static void login(String permissions) {
        Log.d("DTC/FB", "login attempt");
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }
        Analytics.sendReport("Attempting FB Login");
        String permiArr[] = permissions.split(",");

        if (permissions.contains(PUBLISH_ACTIONS)) {
            fbWrapperObj.loginManager.logInWithPublishPermissions(activity, Arrays.asList(permiArr));
        } else {
            fbWrapperObj.loginManager.logInWithReadPermissions(activity, Arrays.asList(permiArr));
        }

    }

    public static void logout() {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }
        try {
            fbWrapperObj.loginManager.logOut();
        } catch (Exception e) {
            Log.e("DTC", "Logging out had exception");
            e.printStackTrace();
            Analytics.logException(e);
        }
    }


    /**
     * Sends an asynchronous Graph request with the current token. params must be a JSON object
     * string, and each of its values becomes a string entry in the request Bundle. It returns
     * without a callback when there is no token or params fail to parse, and other exceptions are
     * logged.
     */
    public static void onApi(String api, String method, String params, final int apiId) {
        try {
            Analytics.sendReport("Getting FB Request " + api);
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // File name derived from apiId, so apiId 1 gives friendsData1.json. Each response with
            // the same id overwrites that file.
            final String fileName = "friendsData" + apiId + ".json";
            if (accessToken == null) {
                Log.i("DTC", "DEBUG:: Not making api call as access token is null");
                return;
            }

            // A null method, or one outside GET, POST and DELETE such as "PUT", falls back to GET.
            HttpMethod httpMethod = HttpMethod.GET;

            if (method != null) {
                switch (method) {
                    case "GET":
                        httpMethod = HttpMethod.GET;
                        break;

                    case "POST":
                        httpMethod = HttpMethod.POST;
                        break;

                    case "DELETE":
                        httpMethod = HttpMethod.DELETE;
                        break;
                }
            }

            Bundle bundle = new Bundle();
            JSONObject jsonParam;
            try {
                jsonParam = new JSONObject(params);
            } catch (JSONException ex) {
                Log.e("DTC", "Json exception while parsing in onApi:" + params);
                return;
            }

            Iterator iterator = jsonParam.keys();
            String key;

            while (iterator.hasNext()) {
                key = (String) iterator.next();
                try {
                    // getString converts non-string values to text, so the limit 200 becomes
                    // "200".
                    bundle.putString(key, jsonParam.getString(key));
                } catch (JSONException e) {
                    Analytics.logException(e);
                }
            }

            api.contains("/me");

            GraphRequest graphRequest = new GraphRequest(accessToken, api, bundle, httpMethod, new GraphRequest.Callback() {
                public void onCompleted(final GraphResponse response) {
                    // Response handling is posted to the activity's UI thread, where the file save
                    // and the script callback run.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            JSONObject json = response.getJSONObject();
                            // A response without a JSON body sends nothing to the script side,
                            // except for USER_INFO, where it fails the pending login.
                            if (json == null) {
                                if (apiId == USER_INFO) {
                                    sendLoginCallBack(LOGIN_RESULT.ERROR, null);
                                }
                                return;
                            }

                            try {
                                // The tags are added before dispatch, so the Friends handlers and
                                // the saved file both see type "api" and the apiId.
                                json.put(FacebookWrapper.TYPE, FacebookWrapper.TYPE_API);
                                json.put(FacebookWrapper.API_ID, apiId);
                                switch (apiId) {
                                    case REQ_FRIENDS:
                                        Analytics.sendReport("FB Response - Playing Friends");
                                        Friends.updatePlayingFriends(json);
                                        break;
                                    case REQ_INVITABLE_FRIENDS:
                                        Analytics.sendReport("FB Response - Invitable Friends");
                                        Friends.updateInvitableFriends(json);
                                        break;
                                    case REQ_ALL_OPEN:
                                        Analytics.sendReport("FB Response - Open Requests");
                                        break;
                                    case REQ_DELETE_OPEN:
                                        Analytics.sendReport("FB Response - Delete Requests");
                                        break;

                                    case USER_INFO:
                                        if (json.has("error")) {
                                            sendLoginCallBack(LOGIN_RESULT.ERROR, null);
                                        } else {
                                            sendLoginCallBack(LOGIN_RESULT.SUCCESS, json);
                                        }
                                        // USER_INFO returns here, skipping the file save and the
                                        // generic callback; the login callback is its only output.
                                        return;

                                }
                            } catch (Exception e) {
                                // An exception in a handler is logged and processing continues, so
                                // the response is still saved and reported.
                                Analytics.logException(e);
                            }

                            // If saving or building the reply fails, an empty string is sent to
                            // the callback.
                            String toSave = "";
                            try {
                                GameSpecific.saveToLocalStorage(fileName, json.toString());
                                JSONObject jsonRet = new JSONObject();
                                jsonRet.put("type", "api");
                                // Only the file name is passed; the script side reads the saved
                                // response from local storage itself.
                                jsonRet.put("data", fileName);
                                jsonRet.put("apiId", apiId);
                                toSave = jsonRet.toString();
                            } catch (Exception e) {
                                Analytics.logException(e);
                            }

                            GameSpecific.sendCallBack(CALLBACK_FUNCTION, toSave);
                        }
                    });
                }
            });
            graphRequest.executeAsync();

        } catch (Exception e) {
            Analytics.logException(e);
        }

    }


    /**
     * Builds the login result for the script side. A success result needs both SUCCESS and a
     * stored loginResult; it then carries the token, the recently granted permissions joined by
     * commas and whichever profile fields json holds. Every other case sends success -1, after
     * first sending the code and the json text to the tracking callback.
     */
    public static void sendLoginCallBack(LOGIN_RESULT result, JSONObject json) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put(TYPE, TYPE_LOGIN);
            Analytics.sendReport("FBLogin Call back" + result);
            if (result == LOGIN_RESULT.SUCCESS && loginResult != null) {
                resultJson.put(SUCCESS, 0);
                resultJson.put(ACCESS_TOKEN, loginResult.getAccessToken().getToken());

                String grantedPermissions = "";
                for (String curGratedPerm : loginResult.getRecentlyGrantedPermissions()) {
                    grantedPermissions += curGratedPerm + ",";
                }
                // Drops the trailing comma: email and public_profile give "email,public_profile,"
                // and then "email,public_profile"; no permissions leave "".
                resultJson.put(GRANTED_PERMISSIONS, grantedPermissions.length() > 0
                        ? grantedPermissions.substring(0, grantedPermissions.length() - 1) : grantedPermissions);

                if (json != null) {
                    if (json.has("id")) resultJson.put("id", json.get("id"));
                    if (json.has("name")) resultJson.put("name", json.get("name"));
                    if (json.has("gender")) resultJson.put("gender", json.get("gender"));
                    if (json.has("email")) resultJson.put("email", json.get("email"));
                    if (json.has("token_for_business"))
                        resultJson.put("token_for_business", json.get("token_for_business"));
                }

            } else {
                resultJson.put(SUCCESS, -1);
                JSONObject errorJson = new JSONObject();
                errorJson.put("code", result);
                // String concatenation turns a null json into the text "null".
                errorJson.put("data", "" + json);
                GameSpecific.sendCallBack(CALLBACK_FUNCTION_FOR_TRACK, errorJson.toString());
            }
        } catch (JSONException ex) {
            Analytics.logException(ex);
        }
        // Sent even if a put threw partway, carrying whatever fields were set before the
        // exception.
        GameSpecific.sendCallBack(CALLBACK_FUNCTION, resultJson.toString());
    }


    /**
     * Must be called before get. The same activity hosts the login flow and receives the UI-thread
     * hop in onApi.
     */
    public static void setActivity(Activity a) {
        activity = a;
    }

    public static void shareLink(String url) {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }
        // When the dialog cannot show link content, nothing is shown and no callback is sent.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent iLink = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
            Analytics.sendReport("FB Share");
            fbWrapperObj.shareDialog.show(iLink);
        }
    }

    /**
     * Decodes share_photo.png from the files directory and shares it. The outcome arrives through
     * the shareDialog callback, and an exception while building or showing the share shows a retry
     * message instead.
     */
    public static void sharePhotoOnFb()
    {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }
        try {
            Bitmap image = BitmapFactory.decodeFile(PSUtil.getFilesDirPath() + "/share_photo.png");
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();
            ShareMediaContent content = new ShareMediaContent.Builder()
                    .addMedium(photo)
                    .build();
            fbWrapperObj.shareDialog.show(content);
        } catch (Exception e) {
            Analytics.logException(e);
            Log.i("DTC", "Video sharing failed");
            PSUtil.showMessage("Unable to complete action. Please try again in some time.");
        }
    }

    /**
     * Shares the image and the video together as one media post, reading share_video.mp4 and
     * share_photo.png from the files directory. An exception shows the same retry message as
     * sharePhotoOnFb.
     */
    public static void shareVideo() {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }
        try {
            ShareVideo video = new ShareVideo.Builder()
                    .setLocalUrl(Uri.fromFile(new File(PSUtil.getFilesDirPath() + "/share_video.mp4")))
                    .build();
            Bitmap image = BitmapFactory.decodeFile( PSUtil.getFilesDirPath() + "/share_photo.png");
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();
            ShareMediaContent content = new ShareMediaContent.Builder()
                    .addMedium(photo)
                    .addMedium(video)
                    .build();
            fbWrapperObj.shareDialog.show(content);

        } catch (Exception e) {
            Analytics.logException(e);
            Log.i("DTC", "Video sharing failed");
            PSUtil.showMessage("Unable to complete action. Please try again in some time.");
        }
    }

    public GameRequestDialog getGrd() {
        return grd;
    }

    /**
     * Run once from the constructor. It initializes the SDK with the stored activity and registers
     * the game-request, share and login callbacks on one CallbackManager. An exception is logged,
     * and any dialog or manager not yet created stays null.
     */
    public void initFbSDK() {

        try {

            Log.i("DTC", "Setting activity in FB sdk:" + activity);
            FacebookWrapper.setActivity(activity);

            FacebookSdk.sdkInitialize(activity);
            callbackManager = CallbackManager.Factory.create();

            grd = new GameRequestDialog(activity);
            grd.registerCallback(
                    callbackManager,
                    new FacebookCallback<GameRequestDialog.Result>() {
                        public void onCancel() {
                            Log.e("DTC", "error cancel");
                            JSONObject respData = new JSONObject();
                            try {
                                respData.put(FacebookWrapper.TYPE, FacebookWrapper.TYPE_APP_REQUEST);
                                respData.put(FacebookWrapper.KEY_REQ_ID, FacebookWrapper.FBERROR);
                                respData.put(FacebookWrapper.SUCCESS, FacebookWrapper.LOGIN_RESULT.CANCEL.getValue());
                            } catch (JSONException e) {
                                Analytics.logException(e);
                            }

                            GameSpecific.sendCallBack(FacebookWrapper.CALLBACK_FUNCTION, respData.toString());
                        }

                        public void onError(FacebookException error) {
                            JSONObject respData = new JSONObject();
                            try {
                                respData.put(FacebookWrapper.TYPE, FacebookWrapper.TYPE_APP_REQUEST);
                                respData.put(FacebookWrapper.KEY_REQ_ID, FacebookWrapper.FBERROR);
                                respData.put(FacebookWrapper.SUCCESS, FacebookWrapper.LOGIN_RESULT.ERROR.getValue());
                                respData.put(FacebookWrapper.KEY_ERROR, error.getLocalizedMessage());
                            } catch (JSONException e) {
                                Analytics.logException(e);
                            }
                            GameSpecific.sendCallBack(FacebookWrapper.CALLBACK_FUNCTION, respData.toString());
                        }

                        public void onSuccess(GameRequestDialog.Result result) {
                            JSONObject respData = new JSONObject();
                            try {
                                String requestId = result.getRequestId();
                                // A success without a request id sends no callback.
                                if (requestId == null) {
                                    return;
                                }
                                Log.i("DTC/GRD", "" + result.getRequestRecipients());
                                Log.i("DTC/GRD", "" + requestId);

                                respData.put(FacebookWrapper.TYPE, FacebookWrapper.TYPE_APP_REQUEST);
                                respData.put(FacebookWrapper.KEY_REQ_ID, requestId);
                                respData.put(FacebookWrapper.SUCCESS, FacebookWrapper.LOGIN_RESULT.SUCCESS.getValue());

                                String to = "";
                                List<String> list = result.getRequestRecipients();
                                // Recipients are joined with commas and the trailing comma is cut
                                // below, so ids 1 and 2 give "1,2".
                                for (String e : list) {
                                    to += e + ",";
                                }

                                int lenTo = to.length();

                                if (lenTo > 0) {
                                    respData.put(FacebookWrapper.KEY_TO, to.substring(0, lenTo - 1));
                                    Analytics.invite("request", "any", list.size());
                                } else {
                                    // A success with no recipients sends no callback; the user
                                    // only sees this message.
                                    PSUtil.showMessage("You have not selected any friends. Please select a friend to continue.");
                                    return;
                                }
                            } catch (JSONException ex) {
                                Analytics.logException(ex);
                            }
                            // Same target as CALLBACK_FUNCTION.
                            GameSpecific.sendCallBack("fbWrapperObj.jsbCallBack", respData.toString());
                        }

                    }
            );

            shareDialog = new ShareDialog(activity);

            shareDialog.registerCallback(callbackManager,
                    new FacebookCallback<Sharer.Result>() {
                        public void onCancel() {
                            Log.d("DTC/FB", "share link cancel");
                            JSONObject json = new JSONObject();
                            try {
                                json.put(FacebookWrapper.TYPE, FacebookWrapper.TYPE_LINK_SHARE);
                                json.put(FacebookWrapper.SUCCESS, LOGIN_RESULT.CANCEL.getValue());
                            } catch (Exception e) {
                                Analytics.logException(e);
                            }
                            GameSpecific.sendCallBack(FacebookWrapper.CALLBACK_FUNCTION, json.toString());
                        }

                        public void onError(FacebookException error) {
                            Log.d("DTC/FB", "share link error");
                            JSONObject json = new JSONObject();
                            try {
                                json.put(FacebookWrapper.TYPE, FacebookWrapper.TYPE_LINK_SHARE);
                                json.put(FacebookWrapper.KEY_ERROR, error.getLocalizedMessage());
                                json.put(FacebookWrapper.SUCCESS, LOGIN_RESULT.ERROR.getValue());
                            } catch (Exception e) {
                                Analytics.logException(e);
                            }
                            GameSpecific.sendCallBack(FacebookWrapper.CALLBACK_FUNCTION, json.toString());
                        }

                        public void onSuccess(Sharer.Result result) {
                            Log.d("DTC/FB", "share link success");
                            JSONObject json = new JSONObject();
                            try {
                                json.put(FacebookWrapper.TYPE, FacebookWrapper.TYPE_LINK_SHARE);
                                json.put(FacebookWrapper.KEY_POST_ID, result.getPostId());
                                json.put(FacebookWrapper.SUCCESS, LOGIN_RESULT.SUCCESS.getValue());
                            } catch (Exception e) {
                                Analytics.logException(e);
                            }
                            // A successful share shows a confirmation message before the callback
                            // is sent.
                            PSUtil.showMessage("Post Shared Successfully!");
                            GameSpecific.sendCallBack(FacebookWrapper.CALLBACK_FUNCTION, json.toString());
                        }
                    });


            this.loginManager = LoginManager.getInstance();
            this.loginManager.registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        public void onCancel() {
                            Log.d("DTC/FB", "login cancel");
                            sendLoginCallBack(LOGIN_RESULT.CANCEL, null);
                        }

                        public void onError(FacebookException error) {
                            Log.d("DTC/FB", "login error");
                            sendLoginCallBack(LOGIN_RESULT.ERROR, null);
                        }

                        public void onSuccess(LoginResult result) {
                            Log.d("DTC/FB", "login success");
                            // Login success is not reported yet. The stored result is combined
                            // with the user-info response when that request completes in onApi.
                            loginResult = result;
                            FacebookWrapper.getUserInformation(); // getting additional information to fill in the login.
                        }
                    });
        } catch (Exception e) {
            Analytics.logException(e);
        }

    }

}
