/*
 * Handles advert work chosen by EXTRA_MODE: fetching adverts near the stored position, or
 * reporting a view or a click of one advert id. Each mode makes one blocking request on the
 * IntentService worker thread, so intents are processed one after another. A fetch first rearms
 * the advert alarm, then reverse-geocodes the stored coordinates to add city and state. It then
 * publishes the decoded ModelAnuncios in the local ACTION_ANUNCIO_GET broadcast. View and click
 * results are only logged.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Anuncio;
import br.com.wellaren.cluberlibrary.prestador.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.prestador.location.Geocode;
import br.com.wellaren.cluberlibrary.prestador.location.GeocodeRequest;
import br.com.wellaren.cluberlibrary.prestador.location.GeocodeSearch;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AlarmUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AnuncioService extends IntentService {

	private static String TAG = AnuncioService.class.getSimpleName();

	public static String EXTRA_MODE = "EXTRA_MODE";

	/**
	 * Mode codes carried in EXTRA_MODE; a value outside these three makes onHandleIntent do
	 * nothing.
	 */
	public static int MODE_GET = 1;
	public static int MODE_SHOW = 2;
	public static int MODE_CLICK = 3;

	public AnuncioService() {
		super(AnuncioService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		// These defaults make a null intent, or one without EXTRA_MODE, run a fetch, with advert
		// id 0.
		int mode = MODE_GET;
		long anuncioId = 0;

		if (intent != null) {
			anuncioId = intent.getLongExtra(Anuncio.EXTRA_ANUNCIO_ID, 0);
			mode = intent.getIntExtra(EXTRA_MODE, MODE_GET);
		}

		if (mode == MODE_GET) {
			anuncioGet();
		} else if (mode == MODE_SHOW) {
			anuncioShow(anuncioId);
		} else if (mode == MODE_CLICK) {
			anuncioClick(anuncioId);
		}
	}

	private void anuncioShow(long anuncioId) {
		String url = getString(R.string.server_url_webservices) + "Anuncio/IncrementarVisualizacao";

		// The advert id travels in the query string while the parameter map stays empty, and an
		// intent without the id extra reports id 0.
		String requestUrl = url + "?anuncioID=" + anuncioId;

		Map<String, String> parameters = new HashMap<>();

		VolleyController volleyController = VolleyController.getInstance(getApplicationContext());
		// This call blocks the worker thread until the server answers, and a null response is only
		// logged.
		JSONObject response = volleyController.synchronousRequest(Request.Method.POST,
				requestUrl, parameters, "ANUNCIO_SHOW");

		LogUtil.d(TAG, "Result: " + (response != null ? response.toString() : "null"));
	}

	private void anuncioClick(long anuncioId) {
		String url = getString(R.string.server_url_webservices) + "Anuncio/IncrementarClique";

		String requestUrl = url + "?anuncioID=" + anuncioId;

		Map<String, String> parameters = new HashMap<>();

		VolleyController volleyController = VolleyController.getInstance(getApplicationContext());
		JSONObject response = volleyController.synchronousRequest(Request.Method.POST,
				requestUrl, parameters, "ANUNCIO_CLICK");

		LogUtil.d(TAG, "Result: " + (response != null ? response.toString() : "null"));
	}

	private void anuncioGet() {
		// The alarm is armed before anything can fail, so a parse or network error below still
		// leaves the next fetch scheduled.
		AlarmUtil.setAnuncioAlarm(getApplicationContext());

		try {
			SharedPreferences spLibrary = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

			long usuarioId = spLibrary.getLong("USUARIO_ID", 0);
			String latitudeStr = spLibrary.getString("LATITUDE", "");
			String longitudeStr = spLibrary.getString("LONGITUDE", "");

			// If no position has been stored, the empty default makes parseDouble throw, and the
			// catch below ends the fetch before any request is made.
			double latitude = Double.parseDouble(latitudeStr);
			double longitude = Double.parseDouble(longitudeStr);

			LatLng latLng = new LatLng(latitude, longitude);

			GeocodeSearch geocodeSearch = GeocodeSearch.withLatLng(latLng);
			// A null geocode only drops city and state from the query; the fetch still goes ahead.
			Geocode geocode = GeocodeRequest.getGeocodeSynchronous(getApplicationContext(), geocodeSearch, false, true);

			String url = getString(R.string.server_url_webservices) + "Anuncio";

			Map<String, String> parameters = new HashMap<>();
			// The type value 2 is sent with every fetch, together with the coordinates as their
			// stored text rather than the parsed doubles.
			parameters.put("tipoEntidadeID", String.valueOf(2));
			parameters.put("usuarioID", String.valueOf(usuarioId));
			parameters.put("latitude", latitudeStr);
			parameters.put("longitude", longitudeStr);

			if (geocode != null) {
				parameters.put("cidade", geocode.getCity());
				parameters.put("estado", geocode.getState());
			}

			VolleyController volleyController = VolleyController.getInstance(getApplicationContext());
			JSONObject response = volleyController.synchronousRequest(Request.Method.GET,
					url, parameters, "ANUNCIO_CONSULTAR");

			LogUtil.d(TAG, "Result: " + (response != null ? response.toString() : "null"));

			if (response != null) {
				// A reply carrying an error key is treated as a failure, and nothing is broadcast.
				if (!response.has("error")) {
					Gson gson = new Gson();
					// ModelAnuncios arrives as a JSON string inside the reply and is decoded with
					// Gson; if the key is missing, getString throws and the catch absorbs it.
					ModelAnuncios modelAnuncios = gson.fromJson(response.getString("ModelAnuncios"), ModelAnuncios.class);

					Intent intentAnuncio = new Intent("ACTION_ANUNCIO_GET");
					intentAnuncio.putExtra(ModelAnuncios.EXTRA_KEY, modelAnuncios);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentAnuncio);
				}
			}
		} catch (Exception e) {
			// Any failure, including parsing and decoding, is only printed, and no broadcast is
			// sent.
			e.printStackTrace();
		}
	}
}
