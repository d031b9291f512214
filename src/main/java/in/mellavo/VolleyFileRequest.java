/*
 * Fetches a file by GET with its params encoded into the URL's query string; the body comes back
 * as raw bytes, gets a cache entry from the response headers, and goes to the listener on
 * delivery.
 */
package in.mellavo;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A Volley GET request whose response is the file's raw bytes.
 */
public class VolleyFileRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;
    private final Map<String, String> params;

    public VolleyFileRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, Map<String, String> params) {
        super(Method.GET, buildUrl(url, params), errorListener);
        this.listener = listener;
        this.params = params;
    }

    /**
     * Starts with '?' or, if the URL already has a query, '&': "files/f?a=1" with {b: "x y"} gives
     * "files/f?a=1&b=x+y".
     */
    private static String buildUrl(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') >= 0 ? '&' : '?';
        try {
            // Pairs follow the map's iteration order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new RuntimeException("Encoding not supported: UTF-8", e);
        }
        return builder.toString();
    }

    /**
     * Volley reads getParams for a POST or PUT body; on this GET the params already travel in the
     * URL.
     */
    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body is passed on without parsing.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
