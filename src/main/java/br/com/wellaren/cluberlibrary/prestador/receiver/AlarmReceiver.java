/*
 * Dispatches alarm broadcasts to the library's background work by matching the action string. Each
 * of five known actions starts one service or the GPS helper, and any other action is only logged.
 * The advert action is the only one gated by state: it needs the stored EXIBE_ANUNCIO flag and an
 * open application, so adverts are not fetched while the app is in the background.
 */
package br.com.wellaren.cluberlibrary.prestador.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.prestador.service.AnuncioService;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.service.VerificarFcmService;
import br.com.wellaren.cluberlibrary.prestador.service.VerificarUsuarioService;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MyLifecycleHandler;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = AlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is logged before branching, so unmatched actions still leave a trace.
		LogUtil.d(TAG, "Alarme disparado: " + intent.getAction());

		// Actions are compared in a fixed chain of equals checks, and the first match ends the
		// dispatch.
		if (intent.getAction().equals("br.com.wellaren.cluber.ACTION_ALARME_GPS")) {
			GpsServiceBind.startGpsService(context);
		} else if (intent.getAction().equals("br.com.wellaren.cluber.ACTION_ALARME_ANUNCIO")) {
			SharedPreferences spLibrary = SharedPreferencesUtil.getAppSharedPreferences(context);
			// When the preference was never written, the library default in ClUber.Defaults
			// decides whether adverts are shown.
			boolean exibeAnuncio = spLibrary.getBoolean("EXIBE_ANUNCIO", ClUber.Defaults.EXIBE_ANUNCIO);
			if (exibeAnuncio && MyLifecycleHandler.isApplicationOpen()) {
				Intent intentAnuncioService = new Intent(context, AnuncioService.class);
				// MODE_GET asks AnuncioService to fetch adverts rather than record a view or a
				// click, and that fetch also rearms the advert alarm.
				intentAnuncioService.putExtra(AnuncioService.EXTRA_MODE, AnuncioService.MODE_GET);
				context.startService(intentAnuncioService);
			}
		} else if (intent.getAction().equals("br.com.wellaren.cluber.ACTION_ALARME_FCM")) {
			Intent intentVerificarFcmService = new Intent(context, VerificarFcmService.class);
			context.startService(intentVerificarFcmService);
		} else if (intent.getAction().equals("br.com.wellaren.cluber.ACTION_ALARME_ALERTA_NOTIFICACAO")) {
			Intent intentAlertaNotificacaoIndicadorService = new Intent(context, AlertaNotificacaoIndicadorService.class);
			// With EXTRA_REFRESH set to true, the indicator service may post a system notification
			// when the unread count grows, instead of only storing and broadcasting it.
			intentAlertaNotificacaoIndicadorService.putExtra(AlertaNotificacaoIndicadorService.EXTRA_REFRESH, true);
			context.startService(intentAlertaNotificacaoIndicadorService);
		} else if (intent.getAction().equals("br.com.wellaren.cluber.ACTION_ALARME_VERIFICAR_USUARIO")) {
			Intent intentVerificarUsuarioService = new Intent(context, VerificarUsuarioService.class);
			context.startService(intentVerificarUsuarioService);
		}
	}
}
