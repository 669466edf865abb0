/*
 * Downloads the maps API configuration for the stored user and saves it through
 * ConfigMapsApi.saveConfig. Each intent reads the user id, resets the attempt counter and starts
 * an asynchronous GET. On error the callback reissues the same request until ten attempts in total
 * have been made. After that it gives up, leaving only a log line and sending no broadcast.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.ConfigMapsApi;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigMapsApiService extends IntentService {

	private static final String TAG = ConfigMapsApiService.class.getSimpleName();

	private static final int TENTATIVAS_QTDE = 10;

	/**
	 * Number of the current attempt, starting at 1, shared between onHandleIntent and the error
	 * callback.
	 */
	private int mTentativa = 1;

	/**
	 * Read once per intent so that retries reuse the same id, which is 0 when no user is stored.
	 */
	private long usuarioId = 0;

	public static final String EXTRA_OK = "EXTRA_OK";

	public ConfigMapsApiService() {
		super(ConfigMapsApiService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences spLibrary = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
		usuarioId = spLibrary.getLong("USUARIO_ID", 0);

		mTentativa = 1;
		consultarConfigMapsApi();
	}

	private void consultarConfigMapsApi() {
		String url = getString(R.string.server_url_webservices) + "ConfigMapsApi/ConfigApp";

		Map<String, String> parameters = new HashMap<>();
		parameters.put("usuarioID", String.valueOf(usuarioId));
		// The type value 2 is sent with the user id on every attempt.
		parameters.put("tipoEntidadeID", String.valueOf(2));

		VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.GET, url, parameters, configMapsApiVolleyCallback, "CONFIG_MAPS_API_CONSULTAR");
	}

	private VolleyCallback configMapsApiVolleyCallback = new VolleyCallback() {
		@Override
		public void onSuccess(JSONObject response) throws JSONException {
			// The configuration arrives as a JSON string under ConfigMapsApi and is decoded before
			// saving; a missing key throws JSONException out of onSuccess.
			ConfigMapsApi configMapsApi = ConfigMapsApi.decodeJson(response.getString("ConfigMapsApi"));
			configMapsApi.saveConfig(getApplicationContext());
		}

		@Override
		public void onError(ErrorMessage error) {
			LogUtil.d(TAG, "configMapsApiVolleyCallback: onError: " + error);

			mTentativa = mTentativa + 1;

			// Example: failures on attempts 1 to 9 each trigger another request, and the tenth
			// failure moves mTentativa to 11 and stops, so at most ten requests are made.
			if (mTentativa <= TENTATIVAS_QTDE) {
				consultarConfigMapsApi();
			}
		}
	};
}
