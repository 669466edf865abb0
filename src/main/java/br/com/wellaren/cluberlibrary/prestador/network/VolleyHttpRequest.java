/*
 * Defines a Volley request that sends params as a JSON body, can add an HTTP Basic Authorization
 * header, and parses each response body into a JSONObject for its listener. VolleyController
 * creates it with either callback listeners or a RequestFuture that serves as both listeners.
 */
package br.com.wellaren.cluberlibrary.prestador.network;

import android.util.Base64;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the raw Request type, so deliverResponse receives Object and forwards it to the listener
 * without a type check.
 */
public class VolleyHttpRequest extends Request {
	
	private static final String TAG = VolleyHttpRequest.class.getSimpleName();

	Priority mPriority;
	private Map<String, String> params;
	private Response.Listener listener;
	private boolean authenticate;
	
	public VolleyHttpRequest(int method, final String url, Map<String, String> params, Response.Listener listener, Response.ErrorListener errorListener, boolean authenticate) {
		super(method, url, errorListener);
		// Sets a 60-second timeout per attempt, with Volley's default retry count and backoff
		// multiplier.
		setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		this.listener = listener;
		this.params = params;
		this.authenticate = authenticate;
	}

	/**
	 * Leaves params null.
	 */
	public VolleyHttpRequest(int method, final String url, Response.Listener listener, Response.ErrorListener errorListener, boolean authenticate) {
		super(method, url, errorListener);
		setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		this.listener = listener;
		this.authenticate = authenticate;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return params;
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<>();
	    // When authenticate is true, sends the ClUber.Defaults server username and password as
	    // Basic credentials. For example, "a:b" becomes "Basic YTpi"; NO_WRAP keeps the header on
	    // one line.
	    if(authenticate){
	    	String creds = String.format("%s:%s", ClUber.Defaults.SERVER_USERNAME, ClUber.Defaults.SERVER_PASSWORD);
	    	String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
	    	headers.put("Authorization", auth);
	    }
		return headers;
	}
	
	@Override
	public byte[] getBody() throws AuthFailureError {
		// String values that parse as a JSON array or object are replaced by the parsed value, so
		// {"ids":"[1,2]","n":"x"} is sent as {"ids":[1,2],"n":"x"}. The array is tried first; a
		// value that fits neither stays a string.
		JSONObject jsonObject = new JSONObject(params);

		// Values holding JSON text are sent as nested arrays/objects
		for (String p : params.keySet()) {
			try {
				JSONArray jsonArray = new JSONArray(jsonObject.getString(p));
				jsonObject.put(p, jsonArray);
			} catch (JSONException e) {
				try {
					JSONObject j2 = new JSONObject(jsonObject.getString(p));
					jsonObject.put(p, j2);
				} catch (JSONException e1) {
				}
			}
		}
				
		// The whole body is logged at error level before it is sent. The bytes use the platform
		// default charset, which on Android is UTF-8 and matches getBodyContentType.
		String jsonString = jsonObject.toString();
		LogUtil.e(TAG, jsonString);
		return jsonString.getBytes();
	}
	
	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
        try {
        	// Without a charset in Content-Type, the body is decoded as UTF-8. A body
        	// that is not a JSON object becomes a ParseError and reaches the error listener.
        	String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

            // get the JSON out of the whole response regardless
            JSONObject jsonResponse = new JSONObject(jsonString);
            
            // The cache entry is derived from the response headers, so Volley's caching follows
            // the server's cache directives.
            return Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
	
	/**
	 * Receives the JSONObject produced by parseNetworkResponse. In synchronousRequest the listener
	 * is the RequestFuture, which completes the blocked get().
	 */
	@Override
	protected void deliverResponse(Object response) {
	    listener.onResponse(response);
	}
	
	@Override
	public String getBodyContentType() {
	    return "application/json; charset=utf-8";
	}

}
