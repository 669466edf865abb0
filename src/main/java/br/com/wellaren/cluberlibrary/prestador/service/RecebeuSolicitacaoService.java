/*
 * Handles a new service request for the provider: it tells the server the request arrived and
 * opens AceitarActivity so the provider can accept it. When the intent carries a SolicitacaoPush,
 * the acknowledgement goes to ReceberSolicitacao. For the identifiers "S" or "SE", a 2-second
 * timeout opens the screen if the server is slow; for any other identifier the screen opens at
 * once. Without that object, only the request ID is sent to ReceberSolicitacaoRetornoPush, and the
 * push data in the reply drives the opening. Every opening passes through abrirAceitar, which
 * keeps a persisted list of shown IDs so that a request ID opens the screen only once until it is
 * removed from that list.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPush;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.ui.AceitarActivity;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.Constantes;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MyLifecycleHandler;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecebeuSolicitacaoService extends IntentService {

    private static String TAG = RecebeuSolicitacaoService.class.getSimpleName();
    /**
     * Counts attempts, not retries: mTentativa starts at 1, so the first failure triggers one more
     * request and the second failure ends the tries.
     */
    private static final int TENTATIVAS_QTDE = 2;
    private static final int RECEBEU_TIMEOUT = 2000;
    /**
     * In milliseconds; a server-reported remaining time must exceed this for the screen to open,
     * so 3 s gives 3000 and is ignored, while 4 s gives 4000 and opens it.
     */
    private static final int TEMPO_MINIMO = 3000;

    private String identificador;
    private SolicitacaoPush objSolicitacaoPush;
    private SharedPreferences sharedPreferences;
    private long usuarioId;
    private long solicitacaoId;

    private int mTentativa = 1;
    /**
     * Set to true for each intent and cleared by the first successful opening, so later calls in
     * the same run do not start the activity again.
     */
    private boolean abrirAceitar;
    private Handler mHandler;

    /**
     * Fires only when the acknowledgement has not answered within RECEBEU_TIMEOUT. It drops the
     * pending request by its tag and opens the screen with the full acceptance window from the
     * push, converted from seconds.
     */
    private Runnable runnableTimeout = new Runnable() {
        public void run() {
            LogUtil.w(TAG, "runnableTimeout: Past " + RECEBEU_TIMEOUT + " miliseconds");
            VolleyController.getInstance(getApplicationContext()).cancelRequest("PRESTADOR_SOLICITACAO_RECEBEU");
            abrirAceitar(objSolicitacaoPush.getTimeoutAceiteSolicitacao() * 1000L);
        }
    };

    public RecebeuSolicitacaoService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        identificador = intent.getStringExtra("EXTRA_IDENTIFICADOR");
        objSolicitacaoPush = (SolicitacaoPush) intent.getSerializableExtra(SolicitacaoPush.EXTRA_KEY);
        solicitacaoId = intent.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        abrirAceitar = true;

        if (objSolicitacaoPush != null) {
            // Only these two identifiers wait for the server's remaining time before opening; in
            // both branches the acknowledgement is still sent afterwards.
            if (identificador.equalsIgnoreCase("S") || identificador.equalsIgnoreCase("SE")) {
                // On the main looper: the service stops when this method returns, and the
                // timeout must still fire, as the acknowledgement's callbacks still come.
                mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(runnableTimeout, RECEBEU_TIMEOUT);
            } else {
                abrirAceitar(objSolicitacaoPush.getTimeoutAceiteSolicitacao() * 1000L);
            }
            recebeuSolicitacaoPush();
        } else {
            recebeuSolicitacaoJob();
        }
    }

    private void recebeuSolicitacaoPush() {
        String url = getString(R.string.server_url_webservices) + "Prestador/ReceberSolicitacao";
        String urlComplete = url + "?solicitacaoID=" + objSolicitacaoPush.getSolicitacaoID();
        urlComplete += "&prestadorID=" + usuarioId;

        HashMap<String, String> params = new HashMap<>();

        // The body map is empty because both IDs travel in the query string; the tag is what lets
        // runnableTimeout cancel this request.
        VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.POST, urlComplete, params, recebeuSolicitacaoPushVolleyCallback, "PRESTADOR_SOLICITACAO_RECEBEU");
    }

    private void recebeuSolicitacaoJob() {
        String url = getString(R.string.server_url_webservices) + "Prestador/ReceberSolicitacaoRetornoPush";
        String urlComplete = url + "?solicitacaoID=" + solicitacaoId;
        urlComplete += "&prestadorID=" + usuarioId;
        HashMap<String, String> params = new HashMap<>();
        VolleyController.getInstance(getApplicationContext()).makeRequest(
                Request.Method.POST, urlComplete, params, recebeuSolicitacaoJobVolleyCallback, "PRESTADOR_SOLICITACAO_RECEBEU");
    }

    private VolleyCallback recebeuSolicitacaoPushVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // mHandler is set only on the "S"/"SE" path, so the null check covers identifiers that
            // have no pending timeout.
            if (mHandler != null) {
                mHandler.removeCallbacks(runnableTimeout);
            }

            // TempoRestante is in seconds, and a missing field gives 0, which opens nothing. If
            // the timeout already opened the screen, abrirAceitar returns early at the shown-ID
            // check.
            long timeRemaining = response.optLong("TempoRestante") * 1000L;
            if (timeRemaining > TEMPO_MINIMO) {
                abrirAceitar(timeRemaining);
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "recebeuSolicitacaoPushVolleyCallback: onError: " + errorMessage);

            mTentativa++;
            if (mTentativa <= TENTATIVAS_QTDE) {
                recebeuSolicitacaoPush();
            } else {
                // After the last failed attempt the pending timeout is withdrawn, so if it has not
                // fired yet, no screen is opened for this request.
                if (mHandler != null) {
                    mHandler.removeCallbacks(runnableTimeout);
                }
            }
        }
    };

    private VolleyCallback recebeuSolicitacaoJobVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            Gson gson = new Gson();
            // Replaces the push object and the identifier with the server's copy, since
            // abrirAceitar reads both from these fields.
            objSolicitacaoPush = gson.fromJson(response.getString("SolicitacaoPush"), SolicitacaoPush.class);
            identificador = objSolicitacaoPush.getIdentificador();
            long timeRemaining = objSolicitacaoPush.getTempoRestanteIdentificador() * Constantes.MILISEGUNDOS_POR_SEGUNDO;
            if (timeRemaining > TEMPO_MINIMO) {
                abrirAceitar(timeRemaining);
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "recebeuSolicitacaoJobVolleyCallback: onError: " + errorMessage);

            mTentativa++;
            if (mTentativa <= TENTATIVAS_QTDE) {
                // On the final failure nothing further happens, and no screen is opened for this
                // request.
                recebeuSolicitacaoJob();
            }
        }
    };

    private synchronized void abrirAceitar(long timeInMilis) {
        // Records the ID as shown. A second call for the same request, such as the timeout
        // followed by a late success, gets false here and stops.
        boolean ok = checkSolicitacaoID(getApplicationContext(), objSolicitacaoPush.getSolicitacaoID(), false);
        if (!ok) {
            return;
        }

        // Also skipped while AceitarActivity reports itself created without error, so a screen
        // that is already up is not started again.
        if (abrirAceitar && (!AceitarActivity.mCreated || AceitarActivity.mError)) {
            abrirAceitar = false;

            if (!MyLifecycleHandler.isApplicationOpen()) {
                AppUtil.openApplication(this);
            }

            Intent intent = new Intent(this, AceitarActivity.class);
            // Required because a Service has no task of its own in which to start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EXTRA_TIME_IN_MILLIS", timeInMilis);
            intent.putExtra("EXTRA_IDENTIFICADOR", identificador);
            intent.putExtra(SolicitacaoPush.EXTRA_KEY, objSolicitacaoPush);
            startActivity(intent);
        }
    }

    private static final String KEY_LISTA_SOLICITACAO = "LISTA_RECEBEU_SOLICITACAO_ID";

    /**
     * Keeps a JSON array of request IDs in the app's preferences. With remove false, it adds the
     * ID and returns true, or returns false if the ID is already stored: with [12, 15] stored, 15
     * gives false, while 20 stores [12, 15, 20] and gives true. With remove true, it deletes every
     * copy of the ID and returns true.
     */
    public synchronized static boolean checkSolicitacaoID(Context context, long solicitacaoID, boolean remove) {
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context);

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Long>>() {
        }.getType();
        String listaString = sharedPreferences.getString(KEY_LISTA_SOLICITACAO, null);
        // Gson yields null when the key has never been written, and both branches below handle
        // that case.
        List<Long> listaSolicitacaoId = gson.fromJson(listaString, type);

        if (remove) {
            if (listaSolicitacaoId != null) {
                // The long is boxed to Long, so indexOf matches the stored Long values; the loop
                // removes duplicate copies as well.
                int index = listaSolicitacaoId.indexOf(solicitacaoID);
                while (index >= 0) {
                    listaSolicitacaoId.remove(index);
                    index = listaSolicitacaoId.indexOf(solicitacaoID);
                }
                // commit writes synchronously, so the next call, which reads the preferences
                // again, sees the change.
                sharedPreferences.edit().putString(KEY_LISTA_SOLICITACAO, gson.toJson(listaSolicitacaoId)).commit();
            }
        } else {
            if (listaSolicitacaoId == null || !listaSolicitacaoId.contains(solicitacaoID)) {
                if (listaSolicitacaoId == null) {
                    listaSolicitacaoId = new ArrayList<>();
                }
                listaSolicitacaoId.add(solicitacaoID);
                sharedPreferences.edit().putString(KEY_LISTA_SOLICITACAO, gson.toJson(listaSolicitacaoId)).commit();
            } else {
                return false; //solicitacaoID já exibida
            }
        }

        return true;
    }
}
