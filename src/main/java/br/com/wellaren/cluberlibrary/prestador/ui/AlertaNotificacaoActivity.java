/*
 * Loads the saved user's alerts with a tagged GET and shows them through AlertaNotificacaoAdapter,
 * or an empty view, or an error view with retry. A tap on an unread row posts a read call and
 * passes the row's position and alert along as callback params. The read callback marks the alert,
 * redraws its row if the row still holds it, and starts the counter service. usuarioId is read
 * once in onCreate and used by both calls. Both requests carry tags so onDestroy can cancel them.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.AlertaNotificacaoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.AlertaNotificacao;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Lists the provider's alerts. Tapping an unread alert marks it as read on the server and then
 * asks AlertaNotificacaoIndicadorService to refresh the unread counter of the main screen.
 */
public class AlertaNotificacaoActivity extends BaseActivity {

    private static final String TAG = AlertaNotificacaoActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private RecyclerView recyclerView;
    private AlertaNotificacaoAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Both requests send this value as usuarioID, so a user change in preferences is only picked
     * up when the screen is created again.
     */
    private long usuarioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerta_notificacao);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = findViewById(R.id.alerta_notificacao_progress);
        recyclerView = findViewById(R.id.alerta_notificacao_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Lets RecyclerView skip a full re-layout when items change, since the list's own size
        // does not depend on its content.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // 0 when no user id was saved.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Must run after progressBar and recyclerView are assigned, because listarAlertas uses
        // both at once.
        listarAlertas();
    }

    private void listarAlertas() {
        String endPoint = getString(R.string.server_url_webservices) + "AlertaNotificacao/ListaAlertaNotificacao";
        // Same owner params as the unread counter of AlertaNotificacaoIndicadorService.
        Map<String, String> params = new HashMap<>();
        params.put("tipoClientePrestadorID", String.valueOf(2));
        params.put("usuarioID", String.valueOf(usuarioId));

        // Clears an error view left by a failed load, so a retry shows the spinner over an empty
        // list.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // The old rows are dropped before each load, so a retry does not show stale alerts.
        recyclerView.setAdapter(null);
        // The tag given here is the one onDestroy cancels.
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, endPoint, params, alertasVolleyCallback, "ALERTA_NOTIFICACAO_LISTAR");
    }

    private VolleyCallback alertasVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Hidden before decoding, so the spinner is gone even if the parse throws.
            progressBar.setVisibility(View.GONE);

            // getString also returns an embedded array as its JSON text, which decodeJsonList
            // reads. A missing key throws and ends in onError.
            List<AlertaNotificacao> alertas = AlertaNotificacao.decodeJsonList(response.getString("AlertaNotificacao"));

            // A null list leaves the screen blank: the adapter was cleared in listarAlertas and no
            // empty view is shown.
            if (activity != null && alertas != null) {
                if (!alertas.isEmpty()) { // Lista Dados
                    // The adapter is kept in a field so lerVolleyCallback can find the row later.
                    // Each load replaces it, which is why that callback checks the row before
                    // redrawing.
                    adapter = new AlertaNotificacaoAdapter(activity, alertas, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else { // Lista Vazia
                    showEmptyView(getString(R.string.msg_alerta_notificacao_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "alertasVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            // An empty server message falls back to the default text. The retry in the error view
            // runs the whole load again.
            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) msg = getString(R.string.msg_alerta_notificacao_listar_erro_default);
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarAlertas();
                }
            });
        }
    };

    /**
     * Only unread alerts react to a tap; a read one has nothing left to do.
     */
    private RecyclerViewListenerHack.OnClickListener<AlertaNotificacao> listClickListener = new RecyclerViewListenerHack.OnClickListener<AlertaNotificacao>() {
        @Override
        public void onClickListener(View view, int position, AlertaNotificacao alerta) {
            // isLido only turns true in the read call's success callback. A second tap made while
            // the first call is still pending therefore sends another read call.
            if (!alerta.isLido()) {
                lerAlerta(alerta, position);
            }
        }
    };

    private void lerAlerta(AlertaNotificacao alerta, int position) {
        String endPoint = getString(R.string.server_url_webservices) + "AlertaNotificacao/LerAlertaNotificacao";
        // The ids travel in the query string, and params stays empty. tipoClientePrestadorID=2 is
        // the same value listarAlertas sends.
        endPoint = endPoint + "?alertaNotificacaoID=" + alerta.getAlertaNotificacaoID()
                + "&tipoClientePrestadorID=2" + "&usuarioID=" + usuarioId;

        Map<String, String> params = new HashMap<>();
        // VolleyController hands this map back unchanged to either callback of lerVolleyCallback.
        Map<String, Object> callbackParams = new HashMap<>();
        // The row is found again by position, so the same alert is updated when the call returns.
        callbackParams.put("position", position);
        callbackParams.put("alerta", alerta);

        // Only the spinner is shown. A failure ends in a toast and the list stays as it was.
        progressBar.setVisibility(View.VISIBLE);
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.POST, endPoint, params, lerVolleyCallback, callbackParams, "ALERTA_NOTIFICACAO_LER");
    }

    private VolleyCallbackParams lerVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "lerVolleyCallback: onSuccess: " + response.toString());
            progressBar.setVisibility(View.GONE);

            // Unboxes the Integer that was autoboxed from position in lerAlerta.
            int position = (int) params.get("position");
            AlertaNotificacao alerta = (AlertaNotificacao) params.get("alerta");
            // The tapped alert object is marked read even when its row no longer shows, so a later
            // tap on it is ignored.
            alerta.setLido(true);

            // The list may have been reloaded meanwhile; only the row still holding this alert is
            // redrawn.
            if (adapter != null && position < adapter.getItemCount() && adapter.getList().get(position) == alerta) {
                adapter.changeItem(position, alerta);
            }

            // Runs even when no row was redrawn, because the alert is already read on the server.
            atualizarIndicadorAlerta();
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "lerVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            // A failed read call shows only a toast. The list and the alert stay unread, so the
            // row can be tapped again.
            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) msg = getString(R.string.msg_alerta_notificacao_ler_erro_default);
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The service stores the new unread count and broadcasts it to the main screen's badge.
     */
    private void atualizarIndicadorAlerta() {
        // startService can throw, for example IllegalStateException when an app in the background
        // starts a service on newer Android. The failure is only printed and the counter stays as
        // it was.
        try {
            startService(new Intent(activity, AlertaNotificacaoIndicadorService.class));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tags must match the ones given to makeRequest.
        VolleyController.getInstance(activity)
                .cancelRequest("ALERTA_NOTIFICACAO_LISTAR", "ALERTA_NOTIFICACAO_LER");
    }
}
