/*
 * Wraps one shared Volley RequestQueue in a process-wide singleton and sends JSON requests through
 * VolleyHttpRequest. For GET requests the params are moved into the query string; for other
 * methods they are left for the request body. Responses reach caller callbacks, and failures are
 * turned into ErrorMessage objects parsed from the error body. A blocking variant waits on a
 * RequestFuture and returns the JSON directly. Requests can be tagged so that cancelRequest can
 * drop them later.
 */
package br.com.wellaren.cluberlibrary.prestador.network;

import android.content.Context;
import android.os.Build;

import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyController {

	private static VolleyController mInstance;
	private RequestQueue mRequestQueue;
	private Context mContext;

	/**
	 * Builds the queue once here; cancelRequest relies on mRequestQueue having been set by this
	 * constructor.
	 */
	private VolleyController(Context mContext) {
		this.mContext = mContext;
		this.mRequestQueue = getRequestQueue();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. The context passed on
	 * later calls is ignored.
	 */
	public static synchronized VolleyController getInstance(Context context) {
		if (mInstance == null)
			mInstance = new VolleyController(context);
		return mInstance;
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Lollipop and later use Volley's default stack. Older versions get a HurlStack over
			// TLSSocketFactory, and fall back to the default queue if that factory cannot be
			// built.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
			}
			else {
				try {
					mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext(),
							new HurlStack(null, new TLSSocketFactory()));
				} catch (KeyManagementException | NoSuchAlgorithmException e) {
					e.printStackTrace();
					mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
				}
			}
		}
		return mRequestQueue;
	}

	public void addToRequestQueue(Request request) {
		getRequestQueue().add(request);
	}

	private String urlGetParams(String url, Map<String, String> params){
		boolean first = true;
		for (Map.Entry<String, String> param : params.entrySet()) {
			String value;
			try {
				value = URLEncoder.encode(param.getValue(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				value = param.getValue();
			}
			url += (first ? "?" : "&") + param.getKey() + "=" + value;
			first = false;
		}
		return url;
	}

	/**
	 * Never returns null; any failure while parsing the error body yields ErrorMessage(0, "").
	 */
	private ErrorMessage getErrorMessage(NetworkResponse networkResponse) {
		ErrorMessage objError;
		try {
			JSONObject jsonObject = getJSONErrorMessage(networkResponse);
			objError = ErrorMessage.parseJSON(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
			objError = new ErrorMessage();
		}
		return objError;
	}

	/**
	 * A response body that is not JSON becomes {"error":{"code":<HTTP status>,"message":""}}, e.g.
	 * code 500 for an HTML error page. A null networkResponse (no HTTP answer at all) fails at
	 * .data and becomes code 0 instead.
	 */
	private JSONObject getJSONErrorMessage(NetworkResponse networkResponse) throws JSONException {
		JSONObject jsonObject = null;
		try {
			String sError = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
			LogUtil.v("getErrorMessage", "statusCode: " + networkResponse.statusCode + " | " + sError);
			try {
				jsonObject = new JSONObject(sError);
			}catch(JSONException e){
				e.printStackTrace();
				jsonObject = ErrorMessage.getJSON(networkResponse.statusCode, "");
			}
		} catch (Exception e){
			e.printStackTrace();
			jsonObject = ErrorMessage.getJSON(0, "");
		}
		return jsonObject;
	}

	/**
	 * A JSONException thrown by the caller's onSuccess is turned into an onError call with the
	 * default error, so parse failures in the callback still reach its error path.
	 * NullPointerExceptions, including a null callback, are only logged.
	 */
	private void callOnSuccess(VolleyCallback callback, JSONObject jsonObject){
		try {
			callback.onSuccess(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			callOnError(callback, new ErrorMessage());
		} catch (NullPointerException e){
			e.printStackTrace();
		}
	}

	private void callOnError(VolleyCallback callback, ErrorMessage errorMessage){
		try {
			callback.onError(errorMessage);
		} catch (NullPointerException e){
			e.printStackTrace();
		}
	}

	/**
	 * Same conversion as the plain version, with the caller's callbackParams passed unchanged to
	 * both callbacks so that the caller can match the response to its request.
	 */
	private void callOnSuccess(VolleyCallbackParams callback, JSONObject jsonObject, Map<String, Object> params){
		try {
			callback.onSuccess(jsonObject, params);
		} catch (JSONException e) {
			e.printStackTrace();
			callOnError(callback, new ErrorMessage(), params);
		} catch (NullPointerException e){
			e.printStackTrace();
		}
	}

	private void callOnError(VolleyCallbackParams callback, ErrorMessage errorMessage, Map<String, Object> params){
		try {
			callback.onError(errorMessage, params);
		} catch (NullPointerException e){
			e.printStackTrace();
		}
	}

	/**
	 * Uses no tag and sends authentication, via the six-argument overload.
	 */
	public void makeRequest(int method, final String url, Map<String, String> params, final VolleyCallback callback) {
		makeRequest(method, url, params, callback, null);
	}

	public void makeRequest(int method, final String url, Map<String, String> params, final VolleyCallback callback, String tag) {
		makeRequest(method, url, params, callback, tag, true);
	}

	public void makeRequest(int method, final String url, Map<String, String> params, final VolleyCallback callback, String tag, boolean authenticate) {
		// Only GET moves params into the URL. Other methods keep the original URL and send params
		// as the JSON body built by VolleyHttpRequest.getBody.
		String url2 = method == Request.Method.GET ? urlGetParams(url, params) : url;
		VolleyHttpRequest request = new VolleyHttpRequest(method, url2, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtil.v("onResponse", response.toString());
						callOnSuccess(callback, response);
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.v("onErrorResponse", error.toString());
						// error.networkResponse may be null on timeouts or connection failures;
						// getErrorMessage then yields code 0.
						ErrorMessage objError = getErrorMessage(error.networkResponse);
						callOnError(callback, objError);
					}
				},
				authenticate
		);
		// Untagged requests cannot be cancelled through cancelRequest.
		if (tag != null)
			request.setTag(tag);
		LogUtil.v("makeRequest", method + " | " + url2);
		addToRequestQueue(request);
	}

	public void makeRequest(int method, final String url, Map<String, String> params, final VolleyCallbackParams callback, final Map<String, Object> callbackParams, String tag) {
		makeRequest(method, url, params, callback, callbackParams, tag, true);
	}

	public void makeRequest(int method, final String url, Map<String, String> params, final VolleyCallbackParams callback, final Map<String, Object> callbackParams, String tag, boolean authenticate) {
		String url2 = method == Request.Method.GET ? urlGetParams(url, params) : url;
		VolleyHttpRequest request = new VolleyHttpRequest(method, url2, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtil.v("onResponse", response.toString());
						callOnSuccess(callback, response, callbackParams);
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.v("onErrorResponse", error.toString());
						ErrorMessage objError = getErrorMessage(error.networkResponse);
						callOnError(callback, objError, callbackParams);
					}
				},
				authenticate
		);
		if (tag != null)
			request.setTag(tag);
		LogUtil.v("makeRequest", method + " | " + url2);
		addToRequestQueue(request);
	}

	/**
	 * Cancels every queued or in-flight request carrying each given tag. Cancelled requests
	 * deliver to neither listener.
	 */
	public void cancelRequest(String... tags){
		for (String tag : tags) {
			mRequestQueue.cancelAll(tag);
		}
	}

	public JSONObject synchronousRequest(int method, final String url, Map<String, String> params, String tag) {
		return synchronousRequest(method, url, params, tag, true);
	}

	/**
	 * Blocks until the response arrives. Volley delivers results on the main thread, so this must
	 * be called from a background thread. On an HTTP error it returns the error JSON built by
	 * getJSONErrorMessage rather than throwing.
	 */
	public JSONObject synchronousRequest(int method, final String url, Map<String, String> params, String tag, boolean authenticate) {
		String url2 = method == Request.Method.GET ? urlGetParams(url, params) : url;
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		// The future acts as both the success and the error listener, so get() either returns the
		// JSON or throws with the VolleyError as its cause.
		VolleyHttpRequest request = new VolleyHttpRequest(method, url2, params, future, future, authenticate);
		if (tag != null)
			request.setTag(tag);
		LogUtil.v("synchronousRequest", method + " | " + url2);
		addToRequestQueue(request);
		try {
			JSONObject response = future.get(); // this will block
			LogUtil.v("synchronousRequest", response.toString());
			return response;
		} catch (InterruptedException | ExecutionException e) {
			// An interruption has no VolleyError cause and falls through to return null.
			if (e.getCause() instanceof VolleyError) {
				VolleyError volleyError = (VolleyError) e.getCause();
				try {
					JSONObject jsonObject = getJSONErrorMessage(volleyError.networkResponse);
					return jsonObject;
				} catch (JSONException e1) {
					e1.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}

}// public class VolleyController {
