/*
 * Lets the provider buy a recharge package. onCreate sets up the list and calls
 * listarValoresRecarga, whose GET fills the list through valorRecargaVolleyCallback or shows an
 * empty view or an error view with retry. A tap stores the package in objValorRecarga. A card
 * package then goes through the card list and onActivityResult, and any other package goes
 * straight to confirmarRecarga. On confirm, recarregar POSTs the package and the optional card,
 * and its callback finishes with RESULT_OK or shows the error. objValorRecarga is the state these
 * steps share, and onSaveInstanceState keeps it across recreation.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.ValorRecargaAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.FormaPagamentoAcerto;
import br.com.wellaren.cluberlibrary.prestador.classe.ValorRecarga;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Pre-paid balance: the provider picks a recharge package and, for a package paid by card (payment
 * type 1), a settlement card, confirms, and the recharge is sent. Success returns RESULT_OK so the
 * dashboard reloads.
 */
public class SaldoAdicionarActivity extends BaseActivity {

    /**
     * Request code for the card list, and the only code onActivityResult reacts to.
     */
    public static final int REQUEST_CARTAO = 1001;

    private static final String TAG = SaldoAdicionarActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private RecyclerView recyclerView;
    private ValorRecargaAdapter adapter;
    /**
     * Shown while the package list loads; the recharge POST uses progressDialog instead.
     */
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    /**
     * Read once in onCreate and sent with both the list request and the recharge request.
     */
    private long usuarioId;

    /**
     * The package tapped last, kept while the card is chosen.
     */
    private ValorRecarga objValorRecarga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saldo_adicionar);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = findViewById(R.id.saldo_adicionar_progress);
        recyclerView = findViewById(R.id.saldo_adicionar_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // 0 when no user id was saved.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // The chosen package is restored here because the screen may be recreated while the card
        // list is open, and confirmarRecarga reads it when the card comes back.
        if (savedInstanceState != null && savedInstanceState.getString("VALOR_RECARGA") != null) {
            objValorRecarga = new Gson().fromJson(savedInstanceState.getString("VALOR_RECARGA"), ValorRecarga.class);
        }

        // The list is fetched again on every creation, including after recreation.
        listarValoresRecarga();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (objValorRecarga != null) {
            // Stored as a Gson JSON string under VALOR_RECARGA and read back with Gson in
            // onCreate.
            outState.putString("VALOR_RECARGA", new Gson().toJson(objValorRecarga));
        }
    }

    private void listarValoresRecarga() {
        String endPoint = getString(R.string.server_url_webservices) + "ValorRecarga/ListaValorRecarga";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Clearing the adapter first keeps an old list from showing under the progress bar or a
        // retry.
        recyclerView.setAdapter(null);
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, endPoint, params, valorRecargaVolleyCallback, "VALOR_RECARGA");
    }

    private VolleyCallback valorRecargaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            progressBar.setVisibility(View.GONE);

            // A JSON null under ValorRecarga makes Gson return null, and a missing key makes
            // getString throw JSONException.
            List<ValorRecarga> valores = new Gson().fromJson(response.getString("ValorRecarga"),
                    new TypeToken<ArrayList<ValorRecarga>>(){}.getType());

            // With a null list, nothing is shown besides the progress bar being hidden.
            if (activity != null && valores != null) {
                if (!valores.isEmpty()) { // Lista Dados
                    adapter = new ValorRecargaAdapter(activity, valores, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else { // Lista Vazia
                    showEmptyView(getString(R.string.msg_saldo_adicionar_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "valorRecargaVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) msg = getString(R.string.msg_saldo_adicionar_listar_erro_default);
            // Retry repeats listarValoresRecarga, which hides this error view and shows the
            // progress bar again.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarValoresRecarga();
                }
            });
        }
    };

    private RecyclerViewListenerHack.OnClickListener<ValorRecarga> listClickListener = new RecyclerViewListenerHack.OnClickListener<ValorRecarga>() {
        @Override
        public void onClickListener(View view, int position, ValorRecarga valorRecarga) {
            // Stored before branching, since both branches end in confirmarRecarga, which reads
            // this field.
            objValorRecarga = valorRecarga;

            // A card package first asks for the settlement card; any other is confirmed as it is.
            if (valorRecarga.getTipoPagamentoAcertoID() == 1) {
                Intent intent = new Intent(activity, CartaoCreditoListaActivity.class);
                intent.putExtra(CartaoCreditoListaActivity.EXTRA_PARCERIA, true);
                startActivityForResult(intent, REQUEST_CARTAO);
            } else {
                confirmarRecarga(null);
            }
        }
    };

    /**
     * formaPagamento is null for a package not paid by card; the card line is then left out of the
     * message, and recarregar sends 0 as the card id.
     */
    private void confirmarRecarga(final FormaPagamentoAcerto formaPagamento) {
        // The message gets two formatted amounts, the credit the package gives and the amount to
        // pay, each with the currency symbol.
        String mensagem = getString(R.string.saldo_adicionar_confirmar,
                getString(R.string.valor, getString(R.string.moeda), objValorRecarga.getValorCredito()),
                getString(R.string.valor, getString(R.string.moeda), objValorRecarga.getValorPagar()));
        if (formaPagamento != null) {
            mensagem += "\n" + getString(R.string.saldo_cartao, formaPagamento.getDescricao());
        }

        new AlertDialog.Builder(activity)
                .setMessage(mensagem)
                .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        recarregar(formaPagamento);
                    }
                })
                .setNegativeButton(R.string.dialog_cancelar, null)
                .show();
    }

    private void recarregar(FormaPagamentoAcerto formaPagamento) {
        // Indeterminate and not cancelable, so the dialog stays until a callback or onDestroy
        // dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_saldo_processando), true, false);

        String url = getString(R.string.server_url_webservices) + "Recarga/CriarRecarga";
        Map<String, String> params = new HashMap<>();
        params.put("PrestadorID", String.valueOf(usuarioId));
        // objValorRecarga is set by the tap, or restored in onCreate, before any confirmation can
        // reach here.
        params.put("ValorRecargaID", String.valueOf(objValorRecarga.getValorRecargaID()));
        // 0 when the package is not paid by card.
        params.put("CartaoCreditoID", String.valueOf(formaPagamento != null ? formaPagamento.getCartaoCredito().getCartaoCreditoID() : 0));

        // The RECARGA tag is cancelled in onDestroy.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, recargaVolleyCallback, "RECARGA");
    }

    private VolleyCallback recargaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "recargaVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null)
                progressDialog.dismiss();

            Toast.makeText(getApplicationContext(), R.string.msg_saldo_adicionar_ok, Toast.LENGTH_LONG).show();
            // RESULT_OK tells the caller the recharge went through.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "recargaVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null)
                progressDialog.dismiss();

            String msg = errorMessage.getMessage();
            // An empty server message falls back to the same default error that
            // SaldoAcertoActivity uses.
            if (msg.isEmpty()) msg = getString(R.string.msg_saldo_erro_default);
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled card list leaves objValorRecarga set but shows nothing, and the next tap
        // replaces it.
        if (requestCode == REQUEST_CARTAO && resultCode == RESULT_OK && data != null) {
            FormaPagamentoAcerto formaPagamento = (FormaPagamentoAcerto) data.getSerializableExtra(FormaPagamentoAcerto.EXTRA_KEY);
            // The list also offers payment forms that are not cards; this package needs a card.
            if (formaPagamento != null && formaPagamento.isCartao() && formaPagamento.getCartaoCredito() != null) {
                confirmarRecarga(formaPagamento);
            } else {
                // Nothing is sent; tapping the package again reopens the card list.
                Toast.makeText(getApplicationContext(), R.string.msg_saldo_cartao_invalido, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null)
            progressDialog.dismiss();
        // Cancels both the list request and any recharge still running, by their tags.
        VolleyController.getInstance(activity).cancelRequest("VALOR_RECARGA", "RECARGA");
    }
}
