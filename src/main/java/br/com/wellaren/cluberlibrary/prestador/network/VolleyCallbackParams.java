package br.com.wellaren.cluberlibrary.prestador.network;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same as VolleyCallback, with the caller's params map handed back unchanged on either outcome.
 */
public interface VolleyCallbackParams {

	void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException;

	void onError(ErrorMessage error, Map<String, Object> params);
}
