/*
 * Posts an emergency for the request ID carried in the intent to the "Emergencia" web service. It
 * retries up to 30 times, one second apart. On the first success it sends the local broadcast
 * "ACTION_EMERGENCIA_OK"; if every attempt fails, nothing is broadcast. IntentService handles
 * queued intents one at a time on its worker thread, so the blocking request and the sleeps stay
 * off the main thread.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InserirEmergenciaService extends IntentService {
    private static String TAG = InserirEmergenciaService.class.getSimpleName();

    private final static int TENTATIVAS_QTDE = 30;
    private final static int TENTATIVAS_SLEEP = 1000;   // milissegundos

    /**
     * This counter is reset for each intent because one instance may handle several queued
     * intents.
     */
    private int mTentativa = 1;

    // Solicitacao
    private long solicitacaoId;

    public InserirEmergenciaService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The ID defaults to 0 when the extra is missing.
        solicitacaoId = intent.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
        mTentativa = 1;
        inserirEmergencia();
    }

    /**
     * Insere nova emergencia original.
     */
    private void inserirEmergencia() {

        String url = getString(R.string.server_url_webservices) + "Emergencia";

        Map<String, String> params = new HashMap<>();
        params.put("SolicitacaoID", String.valueOf(solicitacaoId));
        params.put("StatusEmergenciaID", String.valueOf(1));

        // The same params are sent on every attempt. The loop ends once the counter passes 30: a
        // failure adds 1 and a success adds 30, so, for example, a success on attempt 3 sets it to
        // 33.
        do {
            JSONObject result = VolleyController.getInstance(getApplicationContext()).synchronousRequest(Request.Method.POST, url, params, "EMERGENCIA_INSERIR");
            LogUtil.d(TAG, " Result " + mTentativa + ": " + (result != null ? result.toString() : "null"));
            if (result != null && !result.has("error")) {
                retornOnSuccess();
            } else {
                retornOnError();
            }
        } while (mTentativa <= TENTATIVAS_QTDE);
    }

    /**
     * Retorna no caso da inserir emergencia trazer sucesso ao atualizar a Solicitacao atual.
     */
    private void retornOnSuccess() {
        mTentativa = mTentativa + TENTATIVAS_QTDE;

        Intent intent = new Intent("ACTION_EMERGENCIA_OK");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Retorna no caso da inserir emergencia trazer error ao atualizar a Solicitacao atual.
     */
    private void retornOnError() {
        mTentativa++;
        // After the 30th failure the counter is 31, so there is no sleep and the loop exits; that
        // makes at most 29 pauses of one second.
        if (mTentativa <= TENTATIVAS_QTDE) {
            try {
                Thread.sleep(TENTATIVAS_SLEEP);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
