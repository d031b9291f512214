/*
 * Stand-in for the Facebook SDK's GraphRequest, answered from the local account that the access token holds, with
 * no network: GET "me" (or the account's id) gives the asked "fields" that the account has, plus its id; GET
 * "me/<edge>" gives {"data": the account's list of that name, or []}. Anything else, and a token that is not the
 * current one or has expired, is an error: the response then has no JSON object, as the SDK's has none on error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(answer())));
    }

    private JSONObject answer() {
        try {
            if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken() || accessToken.isExpired()) {
                return error("Invalid OAuth access token");
            }
            if (httpMethod != HttpMethod.GET) {
                return error("Only GET is served by the local stand-in");
            }
            JSONObject account = accessToken.getAccount();
            String[] path = graphPath.replaceFirst("^/+", "").split("/");
            if (!path[0].equals("me") && !path[0].equals(account.optString("id")) || path.length > 2) {
                return error("Unknown path " + graphPath);
            }
            if (path.length == 2) {
                JSONArray data = account.optJSONArray(path[1]);
                return new JSONObject().put("data", data == null ? new JSONArray() : data);
            }
            JSONObject object = new JSONObject().put("id", account.optString("id"));
            String fields = parameters == null ? null : parameters.getString("fields");
            for (String field : (fields == null ? "name" : fields).split(",")) {
                if (account.has(field)) {
                    object.put(field, account.get(field));
                }
            }
            return object;
        } catch (JSONException e) {
            return error(e.toString());
        }
    }

    private JSONObject error(String message) {
        Log.w("GraphRequest", httpMethod + " " + graphPath + ": " + message);
        return null;
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
