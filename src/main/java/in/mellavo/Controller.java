/*
 * Sends form-encoded POST requests to the URI given at construction, through one Volley queue
 * shared by all instances. The queue is built lazily from the static context, so setContext must
 * run before the first request. A successful response is parsed as JSON with keys s, c, a and d,
 * and only a controller other than "track" is logged. Failed requests are logged, and exceptions
 * are reported to Crashlytics.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Controller {

    private String uri = null;

    public static Context context;

    public Controller(String uri) {
        this.uri = uri;
    }

    public static void setContext(Context c) {
        context = c;
    }

    private static RequestQueue requestQueue;

    /**
     * synchronized, so concurrent first calls create only one queue. It is built from the
     * application context; if setContext never ran, the null context throws here, and
     * sendHttpRequest reports that to Crashlytics without sending.
     */
    private static synchronized RequestQueue getQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public void sendHttpRequest(
            final String controller,
            final String action,
            final HashMap<String, String> data
    ) {

        try {
            // One request queue is shared by all calls.
            RequestQueue queue = getQueue();

            // The controller and action arguments appear only in log lines; the request body comes
            // solely from data.
            StringRequest sr = new StringRequest(Request.Method.POST,uri, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("DTC", "Controller:" + controller + ";Action:" + action + " success response" + response);
                    processResponse(response);
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("DTC", "Controller:" + controller + ";Action:" + action + " error response:"+error.getMessage());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley URL-encodes this map into the POST body.
                    return data;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };

            // The request is asynchronous: the method returns at once, and Volley later calls one
            // of the listeners on the main thread.
            queue.add(sr);
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }
    }

    public void processResponse(String response) {
        try {

            Log.i("DTC", "Got response:" + response);

            // Malformed JSON, or a missing s, c, a or d key, throws JSONException, which is caught
            // and sent to Crashlytics.
            JSONObject responseJSON = new JSONObject(response);

            Boolean success = responseJSON.getBoolean("s");
            String controller = responseJSON.getString("c");
            String action = responseJSON.getString("a");

            JSONObject data = responseJSON.getJSONObject("d");

            if (!controller.equals("track")) {
                Log.i("DTC", "Unknown controller received from server:" + response);
            }
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }
    }
}
