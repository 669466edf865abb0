/*
 * Loads from TipoPagamento/FormasPagamento the payment forms for one service item and lists them.
 * onCreate reads the request flag and the item id from the intent, sets up the list and calls
 * listarFormaPagamento. The callback then fills the adapter, shows the empty view, or shows an
 * error view whose retry calls listarFormaPagamento again. Taps go to listClickListener, which
 * acts only when the flag is set, and onDestroy cancels the FORMA_PAGAMENTO_LISTAR tag.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.FormaPagamentoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Lists the ride payment forms accepted for a service item. With EXTRA_SOLICITACAO (choosing the
 * payment of a request), tapping a form returns it as RESULT_OK under FormaPagamento.EXTRA_KEY and
 * closes the screen.
 */
public class FormaPagamentoActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate. Without them the flag stays false and the item id is 0.
     */
    public static final String EXTRA_SOLICITACAO = "EXTRA_SOLICITACAO";
    public static final String EXTRA_SERVICO_ITEM_ID = "EXTRA_SERVICO_ITEM_ID";

    public static final String TAG = FormaPagamentoActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private RecyclerView recyclerView;
    private FormaPagamentoAdapter adapter;
    private ProgressBar progressBar;
    private boolean flagSolicitacao = false;
    /**
     * Sent unchanged as servicoItemID, including 0 when the extra was absent.
     */
    private long servicoItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forma_pagamento);
        setDisplayHomeAsUpEnabled(true, true);
        // Set up before listarFormaPagamento, which hides the error view on every load.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        Intent intent = getIntent();
        flagSolicitacao = intent.getBooleanExtra(EXTRA_SOLICITACAO, false);
        servicoItemId = intent.getLongExtra(EXTRA_SERVICO_ITEM_ID, 0);

        progressBar = findViewById(R.id.forma_pagamento_progress);
        recyclerView = findViewById(R.id.forma_pagamento_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        listarFormaPagamento();
    }

    private void listarFormaPagamento() {
        String endPoint = getString(R.string.server_url_webservices) + "TipoPagamento/FormasPagamento";
        Map<String, String> params = new HashMap<>();
        // The client/provider type is fixed at 2. The user id comes from preferences and is 0 when
        // none was saved.
        params.put("tipoClientePrestador", String.valueOf(2));
        params.put("usuarioID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
        params.put("servicoItemID", String.valueOf(servicoItemId));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Clears the previous rows, so a retry does not show them under the progress bar.
        recyclerView.setAdapter(null);
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, endPoint, params, formaPagamentoVolleyCallback, "FORMA_PAGAMENTO_LISTAR");
    }

    private RecyclerViewListenerHack.OnClickListener<FormaPagamento> listClickListener = new RecyclerViewListenerHack.OnClickListener<FormaPagamento>() {
        @Override
        public void onClickListener(View view, int position, FormaPagamento formaPagamento) {
            // Without the request flag the list is only shown.
            if (flagSolicitacao) {
                Intent intent = new Intent();
                intent.putExtra(FormaPagamento.EXTRA_KEY, formaPagamento);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    private VolleyCallback formaPagamentoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: onSuccess: " + response.toString());
            progressBar.setVisibility(View.GONE);

            JSONArray jsonArray = response.getJSONArray("FormaPagamento");
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds FormaPagamento objects rather than maps.
            Type type = new TypeToken<ArrayList<FormaPagamento>>() {
            }.getType();

            List<FormaPagamento> formasPagamento = new Gson().fromJson(jsonArray.toString(), type);

            // A null result from Gson leaves the list empty, with neither rows nor the empty view.
            if (activity != null && formasPagamento != null) {
                if (!formasPagamento.isEmpty()) { // Lista Dados
                    // The selection listener is attached here. The fourth argument is passed as
                    // null.
                    adapter = new FormaPagamentoAdapter(activity, formasPagamento, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else { // Lista Vazia
                    showEmptyView(getString(R.string.msg_forma_pagamento_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();
            // An empty server message falls back to the screen's default error text.
            if (msg.isEmpty()) msg = getString(R.string.msg_forma_pagamento_listar_erro_default);
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarFormaPagamento();
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VolleyController.getInstance(activity).cancelRequest("FORMA_PAGAMENTO_LISTAR");
    }
}
