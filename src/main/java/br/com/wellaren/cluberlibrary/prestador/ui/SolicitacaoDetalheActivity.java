/*
 * Shows the full details of one service request to the provider: origin, values, client, payment
 * method, a static map and the list of destinations. The request arrives either as a serialized
 * SolicitacaoPrestador extra or, when that extra is absent, is fetched by id from the web service
 * and parsed with Gson. Both paths end in exibirDados, which fills the views found in onCreate.
 * Tapping an unrated client's rating bar opens the rating screen for a result, which updates the
 * bar and is passed back to this screen's caller. A failed fetch shows a retry view that restarts
 * carregarDados.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.DestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.location.StaticMapUrl;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class SolicitacaoDetalheActivity extends BaseActivity {

    /**
     * Log tag; used only in the debug messages of the fetch callback.
     */
    private static final String TAG = SolicitacaoDetalheActivity.class.getSimpleName();

    /**
     * Intent extra key for a boolean read into mAcompanhar; it defaults to false when absent.
     */
    public static final String ARG_ACOMPANHAR = "ACOMPANHAR";
    /**
     * Request code for AvaliacaoActivity; onActivityResult reacts only to this code with
     * RESULT_OK.
     */
    public static final int REQUEST_AVALIACAO = 1001;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;

    /**
     * Holds the request being shown, from the intent or from the fetch; every listener and
     * exibirDados read it, so it must be set before the user can tap anything that uses it.
     */
    private SolicitacaoPrestador objSolicitacaoPrestador;
    private boolean mAcompanhar;
    /**
     * Only used when no SolicitacaoPrestador extra was passed; defaults to 0 when the extra is
     * missing.
     */
    private long solicitacaoId;

    private TextView textEndereco;
    private TextView textOrigemObservacao;
    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textValor;
    private TextView textValorPrestador;
    private TextView textValorRetiradaPassageiro;
    private TextView textCustoKmTotal;
    private RecyclerView recyclerView;
    private TextView textDataHora;
    private TextView textNomeCliente;
    private RatingBar ratingNota;
    private ImageView imgCliente;
    private TextView textFormaPagamento;
    private ImageView imgMap;
    private Button btnOcorrencia;
    private NestedScrollView layoutScroll;
    private ViewGroup viewValorRetiradaPassageiro;
    private ViewGroup viewCustoKmTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_detalhe);
        setDisplayHomeAsUpEnabled(true, true);

        // Registers the error and data containers that hideErrorView and showErrorView switch
        // between later.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = SolicitacaoDetalheActivity.this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // May be null; carregarDados then falls back to fetching the request with solicitacaoId.
        objSolicitacaoPrestador = (SolicitacaoPrestador) getIntent().getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY);
        mAcompanhar = getIntent().getBooleanExtra(ARG_ACOMPANHAR, false);
        solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);

        textEndereco = findViewById(R.id.solicitacao_detalhe_text_endereco);
        textOrigemObservacao = findViewById(R.id.solicitacao_detalhe_text_origem_observacao);
        textStatus = findViewById(R.id.solicitacao_detalhe_text_status);
        textNumeroPedido = findViewById(R.id.solicitacao_detalhe_text_numero_pedido);
        textValor = findViewById(R.id.solicitacao_detalhe_text_valor);
        textValorPrestador = findViewById(R.id.solicitacao_detalhe_text_valor_prestador);
        textValorRetiradaPassageiro = findViewById(R.id.solicitacao_detalhe_text_valor_retirada_passageiro);
        textCustoKmTotal = findViewById(R.id.solicitacao_detalhe_text_custo_km_total);
        recyclerView = findViewById(R.id.solicitacao_detalhe_recyclerView);
        textDataHora = findViewById(R.id.solicitacao_detalhe_datahora);
        textNomeCliente = findViewById(R.id.solicitacao_detalhe_cliente_nome);
        ratingNota = findViewById(R.id.solicitacao_detalhe_cliente_avaliacao);
        imgCliente = findViewById(R.id.solicitacao_detalhe_cliente_foto);
        textFormaPagamento = findViewById(R.id.solicitacao_detalhe_text_forma_pagamento);
        imgMap = findViewById(R.id.solicitacao_detalhe_map_foto);
        btnOcorrencia = findViewById(R.id.solicitacao_detalhe_btn_ocorrencia);
        viewValorRetiradaPassageiro = findViewById(R.id.solicitacao_detalhe_layout_valor_retirada_passageiro);
        viewCustoKmTotal = findViewById(R.id.solicitacao_detalhe_layout_custo_km_total);

        // The listeners are field initializers, so they already exist when onCreate assigns them
        // here.
        textValor.setOnClickListener(textValorClickListener);
        ratingNota.setOnTouchListener(ratingNotaTouchListener);
        btnOcorrencia.setOnClickListener(btnOcorrenciaClickListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);

        // Must come after all findViewById calls, because exibirDados can run synchronously from
        // here and writes to every view.
        carregarDados();
    }

    /**
     * Entry point for both the first load and the retry button; it clears any previous error view
     * first.
     */
    private void carregarDados() {
        hideErrorView();

        if (objSolicitacaoPrestador == null)
            consultarSolicitacao();
        else
            exibirDados();
    }

    /**
     * Fills every view from objSolicitacaoPrestador; it assumes the object and its nested
     * Solicitacao are already set, by the intent or by the fetch callback.
     */
    private void exibirDados() {
        Solicitacao objSolicitacao = objSolicitacaoPrestador.getObjSolicitacao();
        Avaliacao objAvaliacao = objSolicitacaoPrestador.getObjAvaliacao();

        textEndereco.setText(objSolicitacao.getOrigemEndereco());
        textOrigemObservacao.setText(objSolicitacao.getOrigemObservacao());
        // The observation line is collapsed when the text is null or empty, so no blank gap
        // remains.
        textOrigemObservacao.setVisibility(TextUtils.isEmpty(objSolicitacao.getOrigemObservacao()) ? View.GONE : View.VISIBLE);
        textNumeroPedido.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoPrestador.getStatusSolicitacaoDesc());
        // The four money rows all use the same R.string.valor pattern, filled with the currency
        // string and the amount.
        textValor.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getValor()));
        textValorPrestador.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getValorPrestador()));
        textValorRetiradaPassageiro.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getValorRetiradaPassageiro()));
        textCustoKmTotal.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getCustoKMTotal()));
        textDataHora.setText(AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));

        // With no Avaliacao the bar shows 0, which is the value the touch listener checks before
        // opening the rating screen.
        float nota = objAvaliacao == null ? 0 : objAvaliacao.getNota();
        ratingNota.setRating(nota);

        // With no photo URL nothing is loaded, and the image view keeps whatever its layout sets.
        if (objSolicitacaoPrestador.getClienteFoto() != null && !TextUtils.isEmpty(objSolicitacaoPrestador.getClienteFoto())) {
            // The thumbnail call first shows a half-size version of the image, and RESOURCE caches
            // the decoded result on disk.
            Glide.with(activity)
                    .load(objSolicitacaoPrestador.getClienteFoto())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgCliente);
        }

        textNomeCliente.setText(objSolicitacaoPrestador.getClienteNome());

        // These optional charge rows are shown only for positive amounts; a value of 0 hides the
        // whole row, label included.
        viewValorRetiradaPassageiro.setVisibility(objSolicitacaoPrestador.getValorRetiradaPassageiro() > 0 ? View.VISIBLE : View.GONE);
        viewCustoKmTotal.setVisibility(objSolicitacaoPrestador.getCustoKMTotal() > 0 ? View.VISIBLE : View.GONE);

        // Builds a static map image URL sized 640 by 320 for this request.
        String mapUrl = StaticMapUrl.getStaticMap(activity, objSolicitacaoPrestador, 640, 320);
        Glide.with(activity)
                .load(mapUrl)
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imgMap);

        textFormaPagamento.setText(objSolicitacaoPrestador.getTipoPagamentoDesc());
        // Puts the payment method icon to the left of its description text.
        textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(
                objSolicitacaoPrestador.getDrawable(getResources()),
                null,
                null,
                null
        );

        // A new adapter is created on every call, so a reload after a fetch replaces the whole
        // destination list.
        recyclerView.setAdapter(new DestinoDetalheAdapter(activity, objSolicitacaoPrestador.getLstDestino()));
    }

    private boolean avaliado() {
        return objSolicitacaoPrestador.getObjAvaliacao() != null && objSolicitacaoPrestador.getObjAvaliacao().getAvaliacaoID() > 0;
    }

    // Opens the rating screen only while the client has not been rated yet
    private View.OnTouchListener ratingNotaTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the release of a touch opens the screen, so one tap starts a single activity
            // and not one per move event.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The rating screen opens only while the bar still shows 0.
                if (ratingNota.getRating() <= 0) {
                    Intent intent = new Intent(activity, AvaliacaoActivity.class);
                    intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
                    startActivityForResult(intent, REQUEST_AVALIACAO);
                }
            }

            // Returning true consumes every touch event, so the user can never drag the stars to
            // change the rating directly.
            return true;
        }
    };

    private View.OnClickListener btnOcorrenciaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, OcorrenciaActivity.class);
            // Passes only the request id, not the whole object, to the occurrence screen.
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
            startActivity(intent);
        }
    };

    /**
     * Tapping the value opens the price breakdown screen with the full request object.
     */
    private View.OnClickListener textValorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, SolicitacaoOkDetalheActivity.class);
            intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
            startActivity(intent);
        }
    };

    private void consultarSolicitacao() {
        // Shows an indeterminate dialog that the user cannot cancel; it stays until a callback or
        // onDestroy dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true, false);

        // The provider id comes from the app preferences and is 0 when no user id is stored.
        long prestadorId = sharedPreferences.getLong("USUARIO_ID", 0);

        String url = getString(R.string.server_url_webservices) + "Prestador/Solicitacoes";
        Map<String, String> mParams = new HashMap<>();
        mParams.put("prestadorID", String.valueOf(prestadorId));
        // Sent empty together with the request id to ask for one specific request.
        mParams.put("acompOuHist", "");
        mParams.put("solicitacaoID", String.valueOf(solicitacaoId));
        // The tag must match the one cancelled in onDestroy, so a reply that arrives late is not
        // delivered to a closed screen.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, mParams, solicitacaoVolleyCallback, "SOLICITACAO_CONSULTAR");
    }

    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onSuccess: " + result.toString());

            if (progressDialog != null)
                progressDialog.dismiss();

            // The date pattern has no time zone or fraction part, so the server dates must use
            // exactly this form for Gson to parse them.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            // Only the first element of the SolicitacaoPrestador array is used; a missing key or
            // an empty array throws JSONException before any view is updated.
            JSONArray jsonArray = result.getJSONArray("SolicitacaoPrestador");
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // Replaces the field so the listeners and onActivityResult work with the fetched
            // object.
            objSolicitacaoPrestador = gson.fromJson(jsonObject.toString(), SolicitacaoPrestador.class);
            exibirDados();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null)
                progressDialog.dismiss();

            String message = errorMessage.getMessage();

            // Falls back to a default text when the server message is empty, so the error view
            // never shows a blank message.
            if (message.isEmpty())
                message = getString(R.string.msg_solicitacao_detalhe_erro_default);

            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_AVALIACAO && resultCode == Activity.RESULT_OK) {
            // Replaces the rating with the Avaliacao returned by the rating screen; a missing
            // extra sets it to null and resets the bar to 0.
            objSolicitacaoPrestador.setObjAvaliacao((Avaliacao) data.getSerializableExtra(Avaliacao.EXTRA_KEY));
            float nota = objSolicitacaoPrestador.getObjAvaliacao() == null ? 0 : objSolicitacaoPrestador.getObjAvaliacao().getNota();
            ratingNota.setRating(nota);

            // Forwards the same result intent so the screen that opened this one also learns that
            // a rating was made.
            setResult(Activity.RESULT_OK, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending fetch so its callback cannot dismiss the dialog or fill views after
        // the activity is gone.
        VolleyController.getInstance(activity).cancelRequest("SOLICITACAO_CONSULTAR");
        // Dismisses a dialog that is still showing so its window does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

}
