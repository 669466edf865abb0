/*
 * Base of the history screens. onCreate sets up the layout, error view and list, reads the user id
 * once, and calls listarHistorico. listarHistorico asks the subclass for the path, params and tag
 * and sends a GET. historicoVolleyCallback decodes the reply through decodeLista and shows either
 * the subclass adapter or the empty message. An error shows a message with a retry that calls
 * listarHistorico again. onDestroy cancels by getTag, so getTag must return the same value on
 * every call.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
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
 * A history screen: one list of the provider's records loaded from the server, with progress, error
 * view with retry and empty view, as CampanhaPremiacaoActivity. Each history names its path,
 * params, tag, response key, rows and messages.
 */
public abstract class ListaHistoricoActivity<T> extends BaseActivity {

    /**
     * Taken from the runtime class, so logs carry the subclass name, such as
     * IndicacaoHistoricoActivity.
     */
    private final String TAG = getClass().getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Read once in onCreate. Retries reuse this value.
     */
    private long usuarioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico);
        setDisplayHomeAsUpEnabled(true, true);
        // Must precede listarHistorico, which hides the error view before each load.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = findViewById(R.id.historico_progress);
        recyclerView = findViewById(R.id.historico_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // 0 when no user id was saved.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        listarHistorico();
    }

    private void listarHistorico() {
        String endPoint = getString(R.string.server_url_webservices) + getCaminho();
        Map<String, String> params = new HashMap<>();
        // The base class adds no params of its own. The map holds only what the subclass puts in
        // it.
        putParams(params, usuarioId);

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // The old rows are dropped before each load, so a retry does not show stale ones.
        recyclerView.setAdapter(null);
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, endPoint, params, historicoVolleyCallback, getTag());
    }

    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            progressBar.setVisibility(View.GONE);

            // Decoded before the activity and null checks.
            List<T> lista = decodeLista(response);

            // A null list shows neither rows nor the empty view.
            if (activity != null && lista != null) {
                if (!lista.isEmpty()) { // Lista Dados
                    recyclerView.setAdapter(criarAdapter(lista));
                } else { // Lista Vazia
                    showEmptyView(getString(getMsgVazio()));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "historicoVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();
            // An empty server message falls back to the subclass's default error text.
            if (msg.isEmpty()) msg = getString(getMsgErro());
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarHistorico();
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same getTag as the request, so a reply that arrives after close is dropped.
        VolleyController.getInstance(activity).cancelRequest(getTag());
    }

    /** Path after server_url_webservices. */
    protected abstract String getCaminho();

    /**
     * Fills the GET params. It receives the stored user id, which is 0 when none was saved.
     */
    protected abstract void putParams(Map<String, String> params, long usuarioId);

    /** Volley tag of the request, cancelled when the screen closes. */
    protected abstract String getTag();

    /** The records under the response's key. A missing key throws and ends in onError. */
    protected abstract List<T> decodeLista(JSONObject response) throws JSONException;

    /**
     * Called only with a non-empty list.
     */
    protected abstract RecyclerView.Adapter<?> criarAdapter(List<T> lista);

    /**
     * String resource shown when the decoded list is empty.
     */
    protected abstract int getMsgVazio();

    /**
     * String resource used when the server's error message is empty.
     */
    protected abstract int getMsgErro();
}
