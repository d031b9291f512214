/*
 * On an Instance ID token refresh, wraps the token as JSON {"token": ...} and passes it to the
 * JavaScript function gameObj.setParseId through Util.sendJSCallBack.
 */
package in.crossy.daily_crossword;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONException;
import org.json.JSONObject;

public class PSInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "PSInstanceIdService";
    private static final String funcName = "gameObj.setParseId";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        JSONObject obj = new JSONObject();
        // If building the JSON fails, res stays "" and the callback is still sent with an empty
        // argument.
        String res = "";
        try {
            obj.put("token",token);
            res = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("DTC","making bridge call");
        Util.sendJSCallBack(funcName,res);
        return;
    }
}
