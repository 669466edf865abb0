/*
 * Downloads the system configuration and saves it with ConfigSistema.saveConfig. It reports the
 * outcome through the local ACTION_CONFIG_SISTEMA broadcast, with EXTRA_OK set to true or false.
 * Each intent resets the attempt counter and sends an asynchronous GET with no parameters, and
 * errors reissue it until ten requests have been made. Listeners hear true once a reply has been
 * saved, or false once every attempt has failed.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.ConfigSistema;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSistemaService extends IntentService {

	private static final String TAG = ConfigSistemaService.class.getSimpleName();

	private static final int TENTATIVAS_QTDE = 10;

	/**
	 * Counts requests from 1 for the current intent and is reset in onHandleIntent.
	 */
	private int mTentativa = 1;

	public static final String EXTRA_OK = "EXTRA_OK";

	public ConfigSistemaService() {
		super(ConfigSistemaService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mTentativa = 1;
		consultarConfigSistema();
	}

	private void consultarConfigSistema() {
		String url = getString(R.string.server_url_webservices) + "ConfigSistema/ConfigApp";

		// The parameter map is empty, so the query is the same for every user.
		Map<String, String> parameters = new HashMap<>();

		VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.GET, url, parameters, configSistemaVolleyCallback, "CONFIG_SISTEMA_CONSULTAR");
	}

	private VolleyCallback configSistemaVolleyCallback = new VolleyCallback() {
		@Override
		public void onSuccess(JSONObject response) throws JSONException {
			LogUtil.d(TAG, "configSistemaVolleyCallback: onSuccess: " + response.toString());

			// The configuration is a JSON string nested under ConfigSistema, and a decoding
			// failure throws before both the save and the broadcast, so no result is reported.
			ConfigSistema configSistema = ConfigSistema.decodeJson(response.getString("ConfigSistema"));

			configSistema.saveConfig(getApplicationContext(), true);

			Intent intentConfigSistema = new Intent("ACTION_CONFIG_SISTEMA");
			intentConfigSistema.putExtra(ConfigSistemaService.EXTRA_OK, true);
			// EXTRA_OK true is sent only after saveConfig returns, so receivers can read the new
			// configuration.
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentConfigSistema);
		}

		@Override
		public void onError(ErrorMessage error) {
			LogUtil.d(TAG, "configSistemaVolleyCallback: onError: " + error);

			mTentativa = mTentativa + 1;

			// As in the maps service, at most ten requests are made, and the tenth failure moves
			// mTentativa to 11.
			if (mTentativa <= TENTATIVAS_QTDE) {
				consultarConfigSistema();
			} else {
				// The false broadcast is sent only once the attempts run out, not on each error,
				// so receivers see a single failure report.
				Intent intentConfigSistema = new Intent("ACTION_CONFIG_SISTEMA");
				intentConfigSistema.putExtra(ConfigSistemaService.EXTRA_OK, false);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentConfigSistema);
			}
		}
	};
}
