/*
 * Posts form-encoded parameters to the URI given at construction using Volley, and hands a
 * successful reply to processResponse. Errors are only logged. The caller gets nothing back,
 * because the request is asynchronous and its outcome shows only in logs and Crashlytics.
 */
package in.crossy.daily_crossword;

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
	private static RequestQueue sQueue = null;

	/**
	 * synchronized so that concurrent first calls still create only one queue.
	 */
	private static synchronized RequestQueue getQueue(){
		if(sQueue == null){
			sQueue = Volley.newRequestQueue(Track.context);
		}
		return sQueue;
	}

	public Controller(String uri){
		this.uri = uri;
	}
	
	/**
	 * controller and action only label the log lines, and map becomes the POST body.
	 */
	public void sendHttpRequest(final String controller, final String action, final HashMap<String, String> map){
		try{
			// One RequestQueue is shared by all calls, and Track.context must already be set.
			// Any exception while building the request goes to Crashlytics instead of the caller.
			RequestQueue queue = getQueue();
			StringRequest sr = new StringRequest(Request.Method.POST,uri, new Response.Listener<String>() {
		    @Override
		    public void onResponse(String response) {
		        Log.i("DTC", "Controller:"+controller+";Action:"+action+" success response"+ response);
		        processResponse(response);
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		    	Log.i("DTC", "Controller:"+controller+";Action:"+action+" error response:"+ error.getMessage());
		    }
		}){ 
		    @Override
		    protected Map<String, String> getParams() { 
		        // Volley form-encodes this map as the request body.
		        return map;     
		  } 
		  
		  @Override
	      public Map<String, String> getHeaders() throws AuthFailureError {
			  Map<String, String>  params = new HashMap<String, String> ();
			  // Sends a fixed header, while Volley builds the body from getParams.
			  params.put("Content-Type", "application/x-www-form-urlencoded");
			  return params;
		  }
		};
		queue.add(sr);
		}catch(Exception e){
			Crashlytics.logException(e);
		}
	}

	public void processResponse(String response){
		try{
			Log.i("DTC","Got response:"+response);
			// Text that is not JSON throws here and goes to Crashlytics.
			JSONObject res = new JSONObject(response);
			
			// every field is read so a malformed response is reported
			boolean success = res.getBoolean("s");
			String controller = res.getString("c");
			String action = res.getString("a");
			JSONObject data = res.getJSONObject("d");
			
			// Only the c field is compared, and any value other than track is logged as unknown.
			if(!controller.equals("track")){
				Log.i("DTC", "Unknown controller received from server:"+response);
			}
			
		}catch(Exception e){
			Crashlytics.logException(e);
		}
	}
}
