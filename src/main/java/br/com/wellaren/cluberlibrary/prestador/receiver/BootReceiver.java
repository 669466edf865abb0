/*
 * Restores background work after boot from stored state. GPS tracking restarts only for a
 * logged-in user (USUARIO_ID above zero) who is an active provider or still has an active request.
 * The FCM check alarm is rescheduled and the user check service is started on every boot, whatever
 * that state is.
 */
package br.com.wellaren.cluberlibrary.prestador.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.service.VerificarFcmService;
import br.com.wellaren.cluberlibrary.prestador.service.VerificarUsuarioService;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = BootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(TAG, "onReceive");

		SharedPreferences spLibrary = SharedPreferencesUtil.getAppSharedPreferences(context);

		long usuarioId = spLibrary.getLong("USUARIO_ID", 0);
		boolean prestadorAtivo = spLibrary.getBoolean("PRESTADOR_ATIVO", false);
		long ativoSolicitacaoId = spLibrary.getLong("ATIVO_SOLICITACAO_ID", 0);

		// Example: USUARIO_ID 15, PRESTADOR_ATIVO false and ATIVO_SOLICITACAO_ID 8 still start
		// GPS, while USUARIO_ID 0 blocks it whatever the other two values are.
		if (usuarioId > 0 && (prestadorAtivo || ativoSolicitacaoId > 0)) {
			GpsServiceBind.startGpsService(context);
		}

		VerificarFcmService.setAlarm(context);

		Intent intentVerificarUsuarioService = new Intent(context, VerificarUsuarioService.class);
		context.startService(intentVerificarUsuarioService);
	}
}
