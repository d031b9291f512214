/*
 * Sends form-encoded POST requests to one server URL through a Volley request queue and routes
 * each reply to a handler. Each Controller keeps its own URL and optional ServerResponseHandler,
 * while the Context is static and shared by all instances, so setContext should be called first. A
 * success goes to the handler's onSuccess, or to GameSpecific.processResponse when no handler is
 * set. An error is logged and reaches only a set handler.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.mellavo.GameSpecific;

import java.util.HashMap;
import java.util.Map;

public class Controller {

    private String uri = null;

    /**
     * Shared by every Controller. It is used only to get the request queue from PSUtil.
     */
    private static Context context;

    public static void setContext(Context con){
	context = con;
    }
    public Controller(String serverURL)
    {
        uri = serverURL;
    }

    /**
     * With no handler set, the error is dropped after the log line in sendHttpRequest.
     */
    public void processError(VolleyError response)
    {
        if(responseHandler!= null)
        {
            responseHandler.onFailure(response);
        }


    }
    public void processResponse(String response)
    {
        if(responseHandler!= null)
        {
            responseHandler.onSuccess(response);
        }
        else {
            GameSpecific.processResponse(response);
        }


    }

    /**
     * The controller and action names appear only in log lines; only params is sent. Failures
     * while building or queueing the request are recorded through Analytics.logException instead
     * of being thrown.
     */
    public void sendHttpRequest(final String controller, final String action, final HashMap<String, String> params) {
        try {

            RequestQueue queue = PSUtil.getmRequestQueue(context);
            StringRequest sr = new StringRequest(Request.Method.POST, uri,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("DTC", "Controller:" + controller + ";Action:" + action + " success response" + response);
                            processResponse(response);
                        }

                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.i("DTC", "Controller:" + controller + ";Action:" + action + " error response:" + error.getMessage());

                            processError(error);
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {

                    // Volley url-encodes this map into the POST body to match the header above.
                    // The caller's map is returned as it is.
                    return params;
                }

            };

            queue.add(sr);
        }
        catch (Exception e){
            Analytics.logException(e);
        }
    }

    /**
     * Public, so it can be set directly or through the setter. Null means successes go to
     * GameSpecific.
     */
    public ServerResponseHandler responseHandler = null;

    public void setServerRespHandlerObject(ServerResponseHandler val)
    {
        responseHandler = val;
    }


    /**
     * The default handlers only log. Their methods are package-private, so only subclasses in
     * in.mellavo.common can override them.
     */
    public static abstract class ServerResponseHandler{

        void onSuccess(String response)
        {
            Log.e("DTC", "ServerResponseHandler onSuccess not handled");
        }

        void onFailure(VolleyError error)
        {
            Log.e("DTC", "ServerResponseHandler onFailure not handled");
        }
    }

}
