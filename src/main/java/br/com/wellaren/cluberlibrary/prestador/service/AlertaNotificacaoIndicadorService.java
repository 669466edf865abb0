/*
 * Fetches the unread alert count for the stored user, saves it in the library preferences and
 * tells open screens through a local broadcast. When asked to refresh, it also posts a
 * notification if the count grew. Each handled intent resets the attempt counter and issues an
 * asynchronous GET, and an error retries until two attempts in total have been made. The fields
 * carry the refresh flag and attempt number from onHandleIntent into the callback. On destroy the
 * service rearms its own alarm through setAlarm.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.ui.AlertaNotificacaoActivity;
import br.com.wellaren.cluberlibrary.prestador.util.AlarmUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.NotificationUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertaNotificacaoIndicadorService extends IntentService {

	private static final String TAG = AlertaNotificacaoIndicadorService.class.getSimpleName();

	public static final String EXTRA_REFRESH = "EXTRA_REFRESH";

	/**
	 * Total requests allowed per handled intent, the first one included.
	 */
	private static final int TENTATIVAS_QTDE = 2;

	/**
	 * Number of the current attempt, counted from 1; the error callback increments it before
	 * deciding whether to retry.
	 */
	private int mTentativa = 1;

	private SharedPreferences spLibrary;
	/**
	 * Copied from EXTRA_REFRESH for each intent; false means the count is stored and broadcast
	 * without any system notification.
	 */
	private boolean refreshAlertaNotificacaoIndicador = false;

	public AlertaNotificacaoIndicadorService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		refreshAlertaNotificacaoIndicador = intent.getBooleanExtra(EXTRA_REFRESH, false);

		spLibrary = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
		// Reset for each intent so that failures from an earlier intent do not use up this one's
		// attempts.
		mTentativa = 1;
		consultarIndicadorAlerta();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Rearming on destroy keeps the periodic check going after every run, as long as the
		// conditions in setAlarm hold.
		setAlarm(getApplicationContext());
	}

	private void consultarIndicadorAlerta() {
		long usuarioId = spLibrary.getLong("USUARIO_ID", 0);

		String url = getString(R.string.server_url_webservices) + "AlertaNotificacao/QuantidadeNaoLidos";

		Map<String, String> parameters = new HashMap<>();
		// The type value 2 is sent with every query, and a missing stored user is sent as
		// usuarioID 0.
		parameters.put("tipoClientePrestadorID", String.valueOf(2));
		parameters.put("usuarioID", String.valueOf(usuarioId));

		VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.GET,
				url, parameters, alertaIndicadorVolleyCallback, "ALERTA_NOTIFICACAO_INDICADOR");
	}

	private VolleyCallback alertaIndicadorVolleyCallback = new VolleyCallback() {
		@Override
		public void onSuccess(JSONObject response) throws JSONException {
			// optInt yields 0 when the field is missing, so a reply without it clears the stored
			// count.
			int quantidadeNaoLidos = response.optInt("QuantidadeNaoLidos");
			// The old count is read before the overwrite below so that growth can be detected.
			// Example: with 3 stored, 5 returned and refresh on, a notification follows; with 2
			// returned, only the store and the broadcast happen.
			int quantidadeAnterior = spLibrary.getInt("ALERTA_NOTIFICACAO_INDICADOR", 0);

			// commit writes synchronously, so receivers of the broadcast below read the new count.
			spLibrary.edit().putInt("ALERTA_NOTIFICACAO_INDICADOR", quantidadeNaoLidos).commit();

			Intent intentUpdateIndicator = new Intent("ACTION_ALERTA_NOTIFICACAO_INDICADOR");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdateIndicator);

			// Notifica apenas quando surgiram novos alertas não lidos
			if (refreshAlertaNotificacaoIndicador && quantidadeNaoLidos > quantidadeAnterior) {
				String title = getString(R.string.msg_notification_alerta_notificacao_titulo);
				String body = getString(R.string.msg_notification_alerta_notificacao_texto);

				Intent intentNotification = new Intent(getApplicationContext(), AlertaNotificacaoActivity.class);
				// CLEAR_TOP brings an already open alert screen forward by clearing the activities
				// above it.
				intentNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NotificationUtil.sendNotification(getApplicationContext(),
						0,
						R.drawable.ic_notification,
						title,
						body,
						intentNotification);
			}
		}

		@Override
		public void onError(ErrorMessage error) {
			LogUtil.d(TAG, "alertaIndicadorVolleyCallback: onError: " + error);

			mTentativa = mTentativa + 1;

			// With a limit of 2, one failed request gets a single retry, and a second failure ends
			// the run with only the log line.
			if (mTentativa <= TENTATIVAS_QTDE) {
				consultarIndicadorAlerta();
			}
		}
	};

	public static void setAlarm(Context context) {
		SharedPreferences spLibrary = SharedPreferencesUtil.getAppSharedPreferences(context);

		long usuarioId = spLibrary.getLong("USUARIO_ID", 0);
		boolean prestadorAtivo = spLibrary.getBoolean("PRESTADOR_ATIVO", false);
		boolean modoGuincho = spLibrary.getBoolean("PRESTADOR_MODO_GUINCHO", false);

		// All three conditions must hold; otherwise no alarm is armed and the periodic cycle stops
		// until setAlarm is called again.
		if (usuarioId > 0 && prestadorAtivo && modoGuincho) {
			AlarmUtil.setAlertaNotificacaoAlarm(context);
		}
	}
}
