package br.com.wellaren.cluberlibrary.prestador.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a VolleyController request: the parsed JSON body or the server's ErrorMessage. A
 * JSONException thrown by onSuccess is turned into onError by VolleyController.
 */
public interface VolleyCallback {

	void onSuccess(JSONObject response) throws JSONException;

	void onError(ErrorMessage error);
}
