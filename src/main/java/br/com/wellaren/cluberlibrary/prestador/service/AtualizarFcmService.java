/*
 * Keeps the server's copy of this device's FCM token in step with the one delivered in
 * EXTRA_TOKEN. A non-empty token that differs from the stored FCM_ID is sent by PUT for a
 * logged-in user, and it is stored only after the server accepts it. With no user, the token is
 * just stored locally. Each request carries its user id, token and attempt number as extra params,
 * so the error callback retries from those values rather than from fields.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serviço responsável por atualizar o FCM ID.
 */
public class AtualizarFcmService extends IntentService {

	private static String TAG = AtualizarFcmService.class.getSimpleName();

	public static final String EXTRA_TOKEN = "EXTRA_TOKEN";

	/**
	 * These fields hold values from the latest intent, while the retry path reads the failed
	 * request's own params instead.
	 */
	private long usuarioId;
	private String token;

	private static final int TENTATIVAS_QTDE = 5;

	public AtualizarFcmService() {
		super(AtualizarFcmService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences spLibrary = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
		usuarioId = spLibrary.getLong("USUARIO_ID", 0);
		String fcmIdSalvo = spLibrary.getString("FCM_ID", null);
		token = null;

		try {
			// A missing extra yields null, which processar treats as empty and ignores.
			token = intent.getStringExtra(EXTRA_TOKEN);
		} catch (Exception e) {
			e.printStackTrace();
		}

		processar(usuarioId, token, fcmIdSalvo);
	}

	private void processar(long usuarioId, String token, String fcmId) {
		// Ignora tokens vazios ou iguais ao já salvo.
		if (!TextUtils.isEmpty(token) && (fcmId == null || !fcmId.equals(token))) {
			// Example: with "a" saved, an incoming "b" and user 7, a PUT is sent; an incoming "a"
			// or an empty token does nothing.
			if (usuarioId > 0) {
				atualizar(usuarioId, token);
			} else {
				// Sem usuário, apenas salva o token localmente.
				SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext()).edit().putString("FCM_ID", token).apply();
			}
		}
	}

	private VolleyCallbackParams atualizarFCMCallbackParams = new VolleyCallbackParams() {
		@Override
		public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
			String fcmId = (String) params.get("fcmId");
			// Saving only on success leaves FCM_ID unchanged after a failed update, so the next
			// delivery of the same token is sent again.
			SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext()).edit().putString("FCM_ID", fcmId).apply();
		}

		@Override
		public void onError(ErrorMessage error, Map<String, Object> params) {
			// The boxed Integer is unboxed and advanced, and the first request carries 1.
			int tentativa = (Integer) params.get("tentativa") + 1;

			// With 5, a run makes at most five PUT requests, the first included. Retries reuse the
			// usuarioId, token and attempt count carried by the failed request.
			if (tentativa <= TENTATIVAS_QTDE) {
				atualizar((Long) params.get("usuarioId"), (String) params.get("fcmId"), tentativa);
			}
		}
	};

	private void atualizar(long usuarioId, String token) {
		// The first request of a run starts the attempt count at 1.
		atualizar(usuarioId, token, 1);
	}

	private void atualizar(long usuarioId, String token, int tentativa) {
		// The user id is sent both in the URL path and as PrestadorID in the parameters.
		String url = getString(R.string.server_url_webservices) + "Prestador/" + usuarioId;

		Map<String, String> parameters = new HashMap<>();
		parameters.put("PrestadorID", String.valueOf(usuarioId));
		parameters.put("fcmID", token);
		// The fixed Plataforma value "A" goes with every update.
		parameters.put("Plataforma", "A");

		Map<String, Object> extraParams = new HashMap<>();
		extraParams.put("fcmId", token);
		extraParams.put("usuarioId", usuarioId);
		extraParams.put("tentativa", tentativa);

		VolleyController.getInstance(getApplicationContext()).makeRequest(
				Request.Method.PUT,
				url,
				parameters,
				atualizarFCMCallbackParams,
				extraParams,
				"FCM_ATUALIZAR");
	}
}
