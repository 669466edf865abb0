/*
 * Lists the provider's settlement payment methods and lets cards be deleted or, in partnership
 * mode, picked and returned to the caller. Loading chains two requests: verificarTipoPagamento
 * checks payment type 1, and its callback stores whether that type is active in flagCartaoCredito.
 * Only then does listarFormaPagamento fetch the list, so the add-card row and the empty-view
 * button see a settled flag. An error in either step shows the listing error view, whose retry
 * restarts from the type check. An OK result from the card form reloads the list.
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
import br.com.wellaren.cluberlibrary.prestador.adapter.FormaPagamentoAcertoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.FormaPagamentoAcerto;
import br.com.wellaren.cluberlibrary.prestador.classe.TipoPagamentoAcerto;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericObject;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallbackParams;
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

public class CartaoCreditoListaActivity extends BaseActivity {


    /**
     * Boolean extra. When true, tapping a card row returns it to the caller as the activity
     * result; otherwise the tap does nothing.
     */
    public static final String EXTRA_PARCERIA = "EXTRA_PARCERIA";
    /**
     * Request code for the card registration screen; onActivityResult reloads the list only for
     * this code together with RESULT_OK.
     */
    public static final int REQUEST_CRUD = 1001;

    /**
     * Key under which the type id travels in the request params, so the callback can read back
     * which type was checked.
     */
    private static final String PARAM_TIPO_PAGAMENTO_ID = "PARAM_TIPO_PAGAMENTO_ID";

    public static final String TAG = CartaoCreditoListaActivity.class.getSimpleName();

    /**
     * Set by the payment-type check before each listing started from verificarDados. It decides
     * whether the add-card row and the empty-view add button appear.
     */
    private boolean flagCartaoCredito = false;
    private Activity activity;
    private SharedPreferences sharedPreferences;
    private RecyclerView recyclerView;
    private FormaPagamentoAcertoAdapter adapter;
    private ProgressBar progressBar;
    private boolean flagParceria = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forma_pagamento);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        Intent intent = getIntent();
        flagParceria = intent.getBooleanExtra(EXTRA_PARCERIA, false);       // Flag Parceria

        progressBar = findViewById(R.id.forma_pagamento_progress);
        recyclerView = findViewById(R.id.forma_pagamento_recyclerView);

        LinearLayoutManager formaPagamentoLayoutManager = new LinearLayoutManager(activity);
        formaPagamentoLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(formaPagamentoLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        verificarDados();
    }

    private void verificarDados() {
        // Only starts the type check; the list load follows from that check's callback, not from
        // here.
        verificarTipoPagamento(1); // Cartao de Credito do Acerto
    }

    private void listarFormaPagamento() {
        // Reads the id on each call, using 0 when none is stored.
        long prestadorId = sharedPreferences.getLong("USUARIO_ID", 0);
        String endPoint = getString(R.string.server_url_webservices) + "TipoPagamentoAcerto/" + "FormasPagamento";
        // Example: prestadorId 42 yields ...FormasPagamento?tipoClientePrestador=2&usuarioID=42;
        // the headers map stays empty.
        endPoint = endPoint + "?tipoClientePrestador=2" + "&usuarioID=" + prestadorId;

        Map<String, String> headers = new HashMap<>();

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Clears the previous rows, the add row included, before the new list arrives.
        recyclerView.setAdapter(null);
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, endPoint, headers, formaPagamentoVolleyCallback, "FORMA_PAGAMENTO_LISTAR");
    }

    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener() {
        @Override
        public void onClickListener(View view, int position, Object object) {
            int viewId = view.getId();
            // Card rows are FormaPagamentoAcerto items. Any other object is cast to GenericObject,
            // which is the type of the add row appended in the listing callback.
            if(object instanceof FormaPagamentoAcerto) {

                if (viewId == R.id.item_forma_pagamento_btn_cartao_credito_excluir) {   // Botao de Excluir
                    // The row's item travels in the request params so the same row can be removed
                    // when the delete succeeds.
                    excluirCartaoCredito(((FormaPagamentoAcerto) object).getCartaoCredito().getCartaoCreditoID(), position);
                } else { // Item da Lista

                    if (flagParceria) {
                        Intent intent = new Intent();
                        intent.putExtra(FormaPagamentoAcerto.EXTRA_KEY, (FormaPagamentoAcerto)object);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            } else { // Item do Cadastro de Novo Cartao
                // Only the NEW_CARTAO_CREDITO row opens the card form, asking for card type "C".
                if(((GenericObject) object).getId() == GenericObject.GenericObjectID.NEW_CARTAO_CREDITO){

                    startActivityCadastroCartao("C");

                }
            }
        }
    };

    private VolleyCallback formaPagamentoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: onSuccess: " + response.toString());
            progressBar.setVisibility(View.GONE);

            // Gson maps the FormaPagamento array into a list. A missing key throws JSONException
            // before any view change other than the hidden progress bar.
            JSONArray jsonArray = response.getJSONArray("FormaPagamento");
            Type type = new TypeToken<ArrayList<FormaPagamentoAcerto>>() {
            }.getType();

            List<FormaPagamentoAcerto> formasPagamento = new Gson().fromJson(jsonArray.toString(), type);

            // A null list shows nothing: no rows and no empty view.
            if (activity != null && formasPagamento != null) {
                if (!formasPagamento.isEmpty()) { // Lista Dados
                    adapter = new FormaPagamentoAcertoAdapter(activity, formasPagamento, listClickListener, null);
                    recyclerView.setAdapter(adapter);

                    if (flagCartaoCredito) { // Insercao Habilitada
                        // Appended after the cards, so the add row sits at the end and is counted
                        // in getItemCount, which the delete callback relies on.
                        adapter.add(new GenericObject(GenericObject.GenericObjectID.NEW_CARTAO_CREDITO, getString(R.string.forma_pagamento_listar_btn_ins_cartao_credito)));
                    }
                } else { // Lista Vazia
                    // Calls the local overload, which adds an add-card button only when insertion
                    // is enabled.
                    showEmptyView();
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) msg = getString(R.string.msg_cartao_credito_listar_erro_default);
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // Retry restarts at the payment-type check rather than only the listing, so a
                    // failure in either request recovers the same way.
                    verificarDados();
                }
            });
        }
    };

    private void verificarTipoPagamento(long tipoPagamentoId) {
        // The type id is part of the path, e.g. .../TipoPagamentoAcerto/1.
        String endPoint = getString(R.string.server_url_webservices) + "TipoPagamentoAcerto/" + tipoPagamentoId;
        Map<String, String> headers = new HashMap<>();
        Map<String, Object> params = new HashMap<>();

        params.put(PARAM_TIPO_PAGAMENTO_ID, tipoPagamentoId); // Id do Tipo de Pagamento

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // The progress bar stays visible through the type check. Its success path does not hide
        // it; listarFormaPagamento shows it again and the listing callback hides it.
        recyclerView.setAdapter(null);
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, endPoint, headers, tipoPagamentoVolleyCallback, params, "TIPO_PAGAMENTO_CONSULTAR");
    }

    private VolleyCallbackParams tipoPagamentoVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "tipoPagamentoVolleyCallback: onSuccess: " + response.toString());

            String objApp = response.getString("TipoPagamentoAcerto");
            TipoPagamentoAcerto tipoPagamento = new Gson().fromJson(objApp, TipoPagamentoAcerto.class);

            if (activity != null) {
                long tipoPagamentoId = (long) params.get(PARAM_TIPO_PAGAMENTO_ID);

                boolean tipoCartaoCredito = false;
                // Insertion is enabled only for a parsed, active type; a null parse result leaves
                // it disabled.
                if (tipoPagamento != null && tipoPagamento.isAtivo()) {
                    tipoCartaoCredito = true;
                }
                flagCartaoCredito = tipoCartaoCredito;

                // Besides onActivityResult, this is the only place the listing starts, so it
                // always follows a known flag value.
                listarFormaPagamento();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "tipoPagamentoVolleyCallback: onError: " + errorMessage);
            // Ao dar erro, exibe o erro da listagem para o usuario dar um retry.
            formaPagamentoVolleyCallback.onError(errorMessage);
        }
    };

    private void excluirCartaoCredito(long cartaoCreditoId, int position){
        // The card is addressed by id in the path; position only serves to pick the item placed in
        // params.
        String endPoint = getString(R.string.server_url_webservices) + "CartaoCredito/" + cartaoCreditoId;
        Map<String, String> headers = new HashMap<>();
        Map<String, Object> params = new HashMap<>();

        // The position comes from the click and is read against the current list at once, before
        // another delete reply can shift rows.
        params.put("item", adapter.getList().get(position));

        // Only the progress bar appears during a delete. The list stays on screen and is not
        // cleared, so several deletes can be pending at once.
        progressBar.setVisibility(View.VISIBLE);
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.DELETE, endPoint, headers, excluirVolleyCallback, params, "CARTAO_CREDITO_EXCLUIR");
    }

    private VolleyCallbackParams excluirVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "excluirVolleyCallback: onSuccess: " + response.toString());
            progressBar.setVisibility(View.GONE);

            // Removes the row where the item stands now, as an earlier delete may have moved it.
            // A list reloaded meanwhile no longer holds it.
            int position = adapter.getList().indexOf(params.get("item"));
            if (position >= 0) adapter.removeItem(position);

            // If the last card was removed, the empty view appears, with an add button when
            // insertion is enabled. The add row, when there is one, stays in the list.
            if (adapter.getItemCount() <= (flagCartaoCredito ? 1 : 0)) { // Lista Vazia
                // Example: with insertion enabled the list holds one card plus the add row, a
                // count of 2. Deleting that card leaves 1, which meets the threshold of 1.
                showEmptyView();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "excluirVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) msg = getString(R.string.msg_cartao_excluir_erro_default);
            // A failed delete leaves the list as it was and reports through a Toast instead of the
            // error view.
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };

    private void showEmptyView() {
        // Reached both when the listing returns empty and when a delete leaves no cards.
        if (flagCartaoCredito) { // Inclusao Habilitada
            showEmptyView(getString(R.string.msg_cartao_credito_listar_vazio),
                    getString(R.string.forma_pagamento_listar_btn_vazio), new ErrorView.RetryListener() {
                        @Override
                        public void onRetry() {

                            // The empty view's button opens the same card form as the add row.
                            startActivityCadastroCartao("C");

                        }
                    });
        } else { // Inclusao Desabilitada
            showEmptyView(getString(R.string.msg_cartao_credito_listar_vazio));
        }
    }

    private void startActivityCadastroCartao(String tipoPagamentoCartao){
        Intent intent = new Intent(activity, CartaoCadastroActivity.class);
        // The card type travels as the EXTRA_TIPO_CARTAO extra; both callers here pass "C".
        intent.putExtra("EXTRA_TIPO_CARTAO", tipoPagamentoCartao);
        // Started for a result so that onActivityResult can reload the list when the form returns
        // RESULT_OK.
        startActivityForResult(intent, REQUEST_CRUD);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels all three tags used by this screen's requests: the type check, the listing and
        // deletes.
        VolleyController.getInstance(activity)
                .cancelRequest("FORMA_PAGAMENTO_LISTAR", "TIPO_PAGAMENTO_CONSULTAR", "CARTAO_CREDITO_EXCLUIR");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CRUD:
                if (resultCode == RESULT_OK) {//verifica se o resultCode retornou como OK
                    // Reloads only the list; flagCartaoCredito keeps the value from the last type
                    // check.
                    listarFormaPagamento();
                }
                break;
        }
    }
}
