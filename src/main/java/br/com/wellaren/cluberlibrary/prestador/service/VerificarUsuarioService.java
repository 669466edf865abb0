/*
 * Checks the provider's approval and suspension status against the server and tells the UI when it
 * changed. Each intent resets the attempt counter and, if a provider ID is stored, requests
 * DadosPrinciais with that ID. The response is decoded into a Prestador and compared with the
 * values saved in preferences. When they differ, the Prestador updates the preferences and a local
 * broadcast announces the change. After two failed attempts, an alarm is set through AlarmUtil so
 * the check runs again later.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Prestador;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AlarmUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificarUsuarioService extends IntentService {

    private static final String TAG = VerificarUsuarioService.class.getSimpleName();
    private static final int TENTATIVAS_QTDE = 2;

    private SharedPreferences sharedPreferences;
    private int mTentativa = 1;

    //region CONSTRUCTORS

    public VerificarUsuarioService() {
        super(TAG);
    }

    //endregion

    @Override
    protected void onHandleIntent(Intent intent) {
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        mTentativa = 1;
        consultarUsuario();
    }

    private void consultarUsuario() {
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // With no stored ID (0 by default), no request is sent and no alarm is set.
        if (usuarioId > 0) {
            String url = getString(R.string.server_url_webservices) + "Prestador/DadosPrinciais";
            Map<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(usuarioId));

            VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.GET, url, params, usuarioVolleyCallback, "SUSPENSAO_VERIFICAR");
        }
    }

    private VolleyCallback usuarioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            Prestador prestador = Prestador.decodeJson(response.getString("Prestador"));

            // Ignores responses for a different provider, for example when the stored ID changed
            // while the request was in flight.
            if(sharedPreferences.getLong("USUARIO_ID", 0) == prestador.getPrestadorID()) {
                boolean spAprovado = sharedPreferences.getBoolean("APROVADO", false);
                boolean spSuspensaoPunicao = sharedPreferences.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", false);
                long spSuspensaoDataHoraFim = sharedPreferences.getLong("PRESTADOR_SUSPENSAO_DATAHORAFIM", 0);

                boolean dbSuspensaoPunicao = prestador.isSuspensaoPunicao(getApplicationContext());
                // A missing end time maps to 0, the same default the preferences use, so having no
                // suspension on both sides compares as equal.
                long dbSuspensaoDataHoraFim = prestador.getSuspensaoDataHoraFim() != null ? prestador.getSuspensaoDataHoraFim().getTime() : 0;

                // A difference in any one of the three values is enough to trigger the update and
                // the broadcast.
                if (spAprovado != prestador.isAprovado() ||
                        spSuspensaoPunicao != dbSuspensaoPunicao ||
                        spSuspensaoDataHoraFim != dbSuspensaoDataHoraFim) {

                    //Atualiza os dados do Prestador no app
                    prestador.atualizarDadosSharedPreferences(getApplicationContext(), sharedPreferences);

                    //Envia um broadcast para as activities ou fragments ouvintes
                    Intent i = new Intent("ACTION_PRESTADOR_SUSPENSAO_OU_STATUS");
                    // Sent through LocalBroadcastManager, so only receivers registered in this
                    // process for this action get it.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "usuarioVolleyCallback: onError: " + errorMessage);

            mTentativa++;
            if (mTentativa <= TENTATIVAS_QTDE) {
                consultarUsuario();
            } else {
                // Reached only after the second failure; the first failure resends the request
                // instead.
                AlarmUtil.setVerificarUsuarioAlarm(getApplicationContext(), null);
            }
        }
    };
}
