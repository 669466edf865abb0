/*
 * Shows one stop from the intent and, for the stop being delivered, lets the provider send a
 * forecast or abandon the delivery. onCreate reads the stop (and an optional request), binds the
 * views and calls exibirDados once, which fills every section from those objects. The abandon
 * button asks for confirmation and then calls parar, which posts to the server under the tag
 * PRESTADOR_SOLICITACAO_ABANDONAR. pararVolleyCallback then either closes the screen with a result
 * or shows a toast. onDestroy cancels that tag and dismisses any progress dialog still showing.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.MercadoriaDetalheAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoCompleto;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoAndamentoEntrega;
import br.com.wellaren.cluberlibrary.prestador.fragment.MapsFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.PrevisaoDialogFragment;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MaskUtil;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one delivery stop of a delivery under way, with its goods and charges. While the stop is
 * being delivered the provider can send a forecast or abandon the delivery; abandoning returns
 * RESULT_OK with MapsFragment.EXTRA_PAROU, as EntregaSolicitacaoAndamentoDetalheActivity does for
 * the pickup.
 */
public class EntregaAndamentoDetalheActivity extends BaseActivity {

    /**
     * Used only to tag the error log of pararVolleyCallback.
     */
    private static final String TAG = EntregaAndamentoDetalheActivity.class.getSimpleName();

    /**
     * Holds this screen and serves as the context for dialogs, Volley, the adapter and the
     * callbacks.
     */
    private Activity activity;
    /**
     * Null until the first abandon attempt. Set by parar, and dismissed by either callback or by
     * onDestroy.
     */
    private ProgressDialog progressDialog;

    private TextView textNumeroDestino;
    private TextView textCriadaDatahora;
    private TextView textDestinoEndereco;
    private TextView textDestinoObs;
    private TextView textDestinoDatahora;
    private TextView textDestinoContato;
    private TextView textDestinoEmail;
    private TextView textDestinoCelular;

    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textTipoServico;

    private TextView textVolumesValor;
    private TextView textVolumesQtde;
    private TextView textVolumesPesoTotal;
    private TextView textVolumesPesoCubado;
    private TextView textVolumesPesoTaxado;

    private TextView textValorCobranca;
    private TextView textFormaPagamento;

    private ViewGroup viewLayoutDestinoContato;
    private ViewGroup viewLayoutMercadorias;
    private RecyclerView recyclerViewVolumes;
    private Button btnPrevisao;
    private Button btnParar;

    private TableRow trCobrancaTitulo;
    private TableRow trCobrancaValores;

    /**
     * The stop and its goods list. exibirDados and both buttons dereference it, so a missing extra
     * fails at once.
     */
    private DestinoMercadoria objDestinoMercadoria;
    /**
     * May be null. It is read only in getFormaPagamento, as the fallback payment method.
     */
    private SolicitacaoAndamentoEntrega objSolicitacaoAndamentoEntrega;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_andamento_detalhe);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;

        // The stop is required. The request comes only from the pickup detail screen, whose stops
        // may have no payment method of their own.
        objDestinoMercadoria = (DestinoMercadoria) getIntent().getSerializableExtra(DestinoMercadoria.EXTRA_KEY);
        objSolicitacaoAndamentoEntrega = (SolicitacaoAndamentoEntrega) getIntent().getSerializableExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY);

        textNumeroDestino = findViewById(R.id.entrega_detalhe_text_numero_destino);
        textCriadaDatahora = findViewById(R.id.entrega_detalhe_text_criada_datahora);
        textDestinoEndereco = findViewById(R.id.entrega_detalhe_text_destino_endereco);
        textDestinoObs = findViewById(R.id.entrega_detalhe_text_destino_obs);
        textDestinoDatahora = findViewById(R.id.entrega_detalhe_text_destino_datahora);
        textDestinoContato = findViewById(R.id.entrega_detalhe_text_destino_contato);
        textDestinoEmail = findViewById(R.id.entrega_detalhe_text_destino_contato_email);
        textDestinoCelular = findViewById(R.id.entrega_detalhe_text_destino_contato_celular);

        textStatus = findViewById(R.id.entrega_detalhe_text_status);
        textNumeroPedido = findViewById(R.id.entrega_detalhe_text_numero_pedido);
        textTipoServico = findViewById(R.id.entrega_detalhe_text_tipo_servico);

        textVolumesValor = findViewById(R.id.entrega_detalhe_text_valor_total);
        textVolumesQtde = findViewById(R.id.entrega_detalhe_text_qtde_total);
        textVolumesPesoTotal = findViewById(R.id.entrega_detalhe_text_peso_total);
        textVolumesPesoCubado = findViewById(R.id.entrega_detalhe_text_peso_cubado);
        textVolumesPesoTaxado = findViewById(R.id.entrega_detalhe_text_peso_taxado);

        textValorCobranca = findViewById(R.id.entrega_detalhe_text_valor_cobranca);
        textFormaPagamento = findViewById(R.id.entrega_detalhe_text_forma_pagamento);

        recyclerViewVolumes = findViewById(R.id.entrega_detalhe_recyclerView_volumes);
        viewLayoutDestinoContato = findViewById(R.id.entrega_detalhe_layout_destino_contato);
        viewLayoutMercadorias = findViewById(R.id.entrega_detalhe_layout_mercadorias);
        btnPrevisao = findViewById(R.id.entrega_detalhe_btn_previsao);
        btnParar = findViewById(R.id.entrega_detalhe_btn_parar);

        trCobrancaTitulo = findViewById(R.id.entrega_detalhe_tablerow_cobranca_titulo);
        trCobrancaValores = findViewById(R.id.entrega_detalhe_tablerow_cobranca_valores);

        // The listener fields are set by field initializers, which run before onCreate, so they
        // are never null here.
        btnPrevisao.setOnClickListener(btnPrevisaoClickListener);
        btnParar.setOnClickListener(btnPararClickListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerViewVolumes.setLayoutManager(linearLayoutManager);
        recyclerViewVolumes.setHasFixedSize(false);
        recyclerViewVolumes.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Runs after every findViewById above, because it writes into all of those views.
        exibirDados();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same tag as parar(), so a pending request does not call back into a destroyed screen.
        VolleyController.getInstance(activity).cancelRequest("PRESTADOR_SOLICITACAO_ABANDONAR");

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Copies the stop into the views section by section, deciding which sections are visible.
     * Buttons and per-field visibility are decided last.
     */
    private void exibirDados() {
        DestinoCompleto objDestino = objDestinoMercadoria.getObjDestino();

        // Ids are shown as plain numbers, with no formatting.
        textNumeroDestino.setText(String.valueOf(objDestino.getDestinoID()));
        textNumeroPedido.setText(String.valueOf(objDestino.getSolicitacaoID()));
        textStatus.setText(objDestino.getStatusDestinoDesc());
        // Goes through getDateText, so a missing creation or arrival date shows as empty text.
        textCriadaDatahora.setText(getDateText(objDestino.getDataHoraCriacao()));
        textTipoServico.setText(objDestino.getServicoNome());
        textDestinoEndereco.setText(objDestino.getDestinoEndereco());
        textDestinoObs.setText(objDestino.getObservacao());
        textDestinoDatahora.setText(getDateText(objDestino.getDataHoraChegada()));

        // contatos
        if (TextUtils.isEmpty(objDestino.getNomeContato()) && TextUtils.isEmpty(objDestino.getEmailContato()) && TextUtils.isEmpty(objDestino.getCelularContato())) {
            viewLayoutDestinoContato.setVisibility(View.GONE);
        } else {
            viewLayoutDestinoContato.setVisibility(View.VISIBLE);

            textDestinoContato.setText(objDestino.getNomeContato());
            textDestinoEmail.setText(objDestino.getEmailContato());
            // The phone is shown through the TEL mask rather than as stored.
            textDestinoCelular.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, objDestino.getCelularContato()));
        }

        // mercadorias
        if (objDestinoMercadoria.getLstMercadoria() != null && objDestinoMercadoria.getLstMercadoria().size() > 0) {
            viewLayoutMercadorias.setVisibility(View.VISIBLE);

            textVolumesValor.setText(getString(R.string.valor, getString(R.string.moeda), objDestino.getValorTotal()));
            textVolumesQtde.setText(String.valueOf(objDestino.getQuantidadeTotal()));
            textVolumesPesoTotal.setText(getString(R.string.peso, objDestino.getPesoTotal()));
            textVolumesPesoCubado.setText(getString(R.string.peso, objDestino.getPesoCubado()));
            textVolumesPesoTaxado.setText(getString(R.string.peso, objDestino.getPesoTaxado()));

            recyclerViewVolumes.setAdapter(new MercadoriaDetalheAdapter(activity, objDestinoMercadoria.getLstMercadoria()));
        } else {
            viewLayoutMercadorias.setVisibility(View.GONE);
        }

        // cobrança
        if (objDestino.getValorEntregaCobrar() == 0 && objDestino.getValorProdutosCobrar() == 0) {
            trCobrancaTitulo.setVisibility(View.GONE);
            trCobrancaValores.setVisibility(View.GONE);
        } else {
            textValorCobranca.setText(getString(R.string.valor, getString(R.string.moeda), (objDestino.getValorEntregaCobrar() + objDestino.getValorProdutosCobrar())));

            // When no payment method is found, the text and the icon are both cleared, so the row
            // shows nothing.
            FormaPagamento objFormaPagamento = getFormaPagamento();
            if (objFormaPagamento != null) {
                textFormaPagamento.setText(objFormaPagamento.getDescricao());
                textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(objFormaPagamento.getDrawable(getResources()), null, null, null);
            } else {
                textFormaPagamento.setText(null);
                textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            trCobrancaTitulo.setVisibility(View.VISIBLE);
            trCobrancaValores.setVisibility(View.VISIBLE);
        }

        // Forecast and abandon act on the stop being delivered (status 4). Other stops, such as
        // those listed while the pickup is under way, are shown read-only.
        int visibilidadeBotoes = objDestino.getStatusDestinoID() == 4L ? View.VISIBLE : View.GONE;
        btnPrevisao.setVisibility(visibilidadeBotoes);
        btnParar.setVisibility(visibilidadeBotoes);

        // These run after every text above is set, so they see the final values.
        AppUtil.setVisibleTextView(textDestinoObs);
        AppUtil.setVisibleTextView(textDestinoDatahora);

        AppUtil.setVisibleTextView(textDestinoContato);
        AppUtil.setVisibleTextView(textDestinoEmail);
        AppUtil.setVisibleTextView(textDestinoCelular);
    }

    /**
     * The stop's own payment method, else the request's, as
     * SolicitacaoAndamentoEntrega.getDestinoFormaPagamento gives it. Null when neither has one.
     */
    private FormaPagamento getFormaPagamento() {
        // Worked cases: when the stop has a method, the stop's method is returned. When the stop
        // has none but a request was passed, the request's method is returned, and that may itself
        // be null. When the stop has none and no request was passed, null is returned.
        if (objDestinoMercadoria.getObjFormaPagamento() == null && objSolicitacaoAndamentoEntrega != null) {
            return objSolicitacaoAndamentoEntrega.getObjFormaPagamento();
        }
        return objDestinoMercadoria.getObjFormaPagamento();
    }

    private String getDateText(Date date) {
        // A null date becomes an empty string instead of being formatted.
        return date == null ? "" : AppUtil.formatDateTime(date);
    }

    /**
     * Shows a blocking progress dialog and asks the server to abandon this stop. The outcome is
     * handled only in pararVolleyCallback.
     */
    private void parar() {
        // Not cancelable by the user. It stays until one of the callbacks dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_entrega_detalhe_parar_entrega_processando), true, false);

        String url = getString(R.string.server_url_webservices) + "Prestador/AbandonarEntrega";
        // For example, destinoID 57 gives the base URL followed by
        // Prestador/AbandonarEntrega?destinoID=57.
        url += "?destinoID=" + objDestinoMercadoria.getObjDestino().getDestinoID();

        // All data goes in the query string, so the parameter map stays empty.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, new HashMap<String, String>(), pararVolleyCallback, "PRESTADOR_SOLICITACAO_ABANDONAR");
    }

    // ###########################################
    // ACTIONS

    private View.OnClickListener btnPrevisaoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PrevisaoDialogFragment.newInstance(objDestinoMercadoria.getObjDestino().getSolicitacaoID(), objDestinoMercadoria.getObjDestino().getDestinoID())
                    .show(getSupportFragmentManager(), PrevisaoDialogFragment.class.getSimpleName());
        }
    };

    /**
     * Asks for confirmation first. The negative button only closes the dialog, and nothing is
     * sent.
     */
    private View.OnClickListener btnPararClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The request runs only from the positive button, because success closes this screen.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_parar_entrega)
                    .setPositiveButton(R.string.dialog_parar_solicitacao, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            parar();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };

    // ###########################################
    // VOLLEY

    private VolleyCallback pararVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Dismissed before finish, so the dialog does not outlive the screen.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The caller takes RESULT_OK as the end of the active delivery and clears it.
            Intent intent = new Intent();
            intent.putExtra(MapsFragment.EXTRA_PAROU, true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "pararVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty server message falls back to the default text.
            String mensagem = errorMessage.getMessage();
            if (mensagem.isEmpty()) {
                mensagem = activity.getString(R.string.msg_entrega_detalhe_parar_entrega_erro_default);
            }

            // The screen stays open after an error, so the provider can tap abandon again.
            Toast.makeText(activity, mensagem, Toast.LENGTH_LONG).show();
        }
    };
}
