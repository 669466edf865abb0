/*
 * Shows the details of one delivery destination received through the launching Intent and, when
 * the caller asks to follow it, lets the provider open chat, set an estimate or start the
 * delivery. onCreate reads the serialized DestinoMercadoria and the ACOMPANHAR flag, binds the
 * views, then prepararViews and exibirDados fill them. The same flag decides whether onStart binds
 * to the GPS service and onStop unbinds it. Starting goes from a confirm dialog to fazer, which
 * posts to the web service with the current location when the service is bound; on success iniciar
 * saves the active IDs, broadcasts, opens navigation and finishes.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.MercadoriaDetalheAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoCompleto;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.fragment.PrevisaoDialogFragment;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MaskUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single destination; the caller must supply the DestinoMercadoria extra, since
 * exibirDados reads it and its destination without any null check.
 */
public class EntregaDetalheActivity extends BaseActivity {

    private static final String TAG = "EntregaDetalheActivity";

    /**
     * Intent extra key for a boolean; when true the action buttons are shown and the GPS service
     * is bound while the activity is started, and when absent it defaults to false, the read-only
     * mode.
     */
    public static final String ARG_ACOMPANHAR = "ACOMPANHAR";

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Read once in onCreate and never changed afterwards, so onStart and onStop see the same value
     * and every bind is paired with an unbind.
     */
    private boolean mAcompanhar;
    /**
     * Created in fazer and dismissed by the request callback or in onDestroy; both places check
     * for null because it stays null until the first start attempt.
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
    private ImageButton btnChat;
    private Button btnFazer;
    private Button btnPrevisao;

    private TableRow trCobrancaTitulo;
    private TableRow trCobrancaValores;

    /**
     * All data shown on the screen; every display, click and request method reads from it.
     */
    private DestinoMercadoria objDestinoMercadoria;

    /**
     * Valid only while mBound is true; urlLocationParams checks mBound before calling it.
     */
    private GpsServiceBind mService;
    /**
     * Set true by onServiceConnected, cleared by onServiceDisconnected and by onStop.
     */
    private boolean mBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_detalhe);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Returns null when the extra is missing, and exibirDados would then fail on the first
        // access.
        objDestinoMercadoria = (DestinoMercadoria) getIntent().getSerializableExtra(DestinoMercadoria.EXTRA_KEY);
        mAcompanhar = getIntent().getBooleanExtra(ARG_ACOMPANHAR, false);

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
        btnChat = findViewById(R.id.entrega_detalhe_btn_chat);
        btnFazer = findViewById(R.id.entrega_detalhe_btn_fazer);
        btnPrevisao = findViewById(R.id.entrega_detalhe_btn_previsao);

        trCobrancaTitulo = findViewById(R.id.entrega_detalhe_tablerow_cobranca_titulo);
        trCobrancaValores = findViewById(R.id.entrega_detalhe_tablerow_cobranca_valores);

        // esconde linhas de cobrança
        trCobrancaTitulo.setVisibility(View.GONE);
        trCobrancaValores.setVisibility(View.GONE);

        btnChat.setOnClickListener(btnChatClickListener);
        btnFazer.setOnClickListener(btnFazerClickListener);
        btnPrevisao.setOnClickListener(btnPrevisaoClickListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerViewVolumes.setLayoutManager(linearLayoutManager);
        recyclerViewVolumes.setHasFixedSize(false);
        // Adds a horizontal divider line between consecutive volume rows.
        recyclerViewVolumes.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // prepararViews must run before exibirDados, because exibirChat inside exibirDados
        // overrides the chat button visibility set here; the chat button therefore follows
        // exibirChat's rules alone, even in read-only mode.
        prepararViews();
        exibirDados();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancela a request
        VolleyController.getInstance(activity).cancelRequest("PRESTADOR_SOLICITACAO_INICIAR");

        // Dismissing here keeps the dialog from outliving its window when the activity is
        // destroyed while the request is still running.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The mAcompanhar check keeps unbindService from being called when no binding was
        // requested, such as in read-only mode.
        if (mAcompanhar) {
            unbindService(mConnection);
            // Cleared here because onServiceDisconnected is not called on an explicit unbind, so
            // without this urlLocationParams could read a service that is no longer bound.
            mBound = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mAcompanhar) {
            Intent intent = new Intent(activity, GpsServiceBind.class);
            // Binding is asynchronous: mBound stays false until onServiceConnected runs, so a
            // start tapped before then is sent without coordinates.
            activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void prepararViews() {
        // The chat, start and estimate buttons appear only in follow mode.
        if (mAcompanhar) {
            btnChat.setVisibility(View.VISIBLE);
            btnFazer.setVisibility(View.VISIBLE);
            btnPrevisao.setVisibility(View.VISIBLE);
        } else {
            btnChat.setVisibility(View.GONE);
            btnFazer.setVisibility(View.GONE);
            btnPrevisao.setVisibility(View.GONE);
        }
    }

    private void exibirDados() {
        // exibe o botão de Chat
        exibirChat();

        DestinoCompleto objDestino = objDestinoMercadoria.getObjDestino();

        // IDs are numbers, so String.valueOf is needed; passing a number straight to setText would
        // be read as a resource ID.
        textNumeroDestino.setText(String.valueOf(objDestino.getDestinoID()));
        textNumeroPedido.setText(String.valueOf(objDestino.getSolicitacaoID()));
        textStatus.setText(objDestino.getStatusDestinoDesc());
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
            textDestinoCelular.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, objDestino.getCelularContato()));
        }

        // mercadorias
        if (objDestinoMercadoria.getLstMercadoria() != null && objDestinoMercadoria.getLstMercadoria().size() > 0) {
            viewLayoutMercadorias.setVisibility(View.VISIBLE);

            // Fills the R.string.valor format with the currency string and the destination's total
            // value.
            textVolumesValor.setText(getString(R.string.valor, getString(R.string.moeda), objDestino.getValorTotal()));
            textVolumesQtde.setText((String.valueOf(objDestino.getQuantidadeTotal())));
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

            // With no payment method both the text and the left icon are cleared, so neither is
            // left blank with a stale counterpart.
            if (objDestinoMercadoria.getObjFormaPagamento() != null) {
                textFormaPagamento.setText(objDestinoMercadoria.getObjFormaPagamento().getDescricao());
                textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(objDestinoMercadoria.getObjFormaPagamento().getDrawable(getResources()), null, null, null);
            } else {
                textFormaPagamento.setText(null);
                textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            trCobrancaTitulo.setVisibility(View.VISIBLE);
            trCobrancaValores.setVisibility(View.VISIBLE);
        }

        // These run last, after every setText above, on the observation, arrival time and contact
        // fields.
        AppUtil.setVisibleTextView(textDestinoObs);
        AppUtil.setVisibleTextView(textDestinoDatahora);

        AppUtil.setVisibleTextView(textDestinoContato);
        AppUtil.setVisibleTextView(textDestinoEmail);
        AppUtil.setVisibleTextView(textDestinoCelular);
    }

    /**
     * A null date yields an empty string so setText clears the field; any other date is formatted
     * by AppUtil.formatDateTime.
     */
    private String getDateText(Date date) {
        return date == null ? "" : AppUtil.formatDateTime(date);
    }

    private void exibirChat() {
        // The chat button shows only when all three checks pass: the EXIBE_CHAT_ENTREGA preference
        // is true (false when unset), the request status ID equals 3, and at least one of the two
        // chat flags on DestinoMercadoria is true.
        final boolean exibeChat = sharedPreferences.getBoolean("EXIBE_CHAT_ENTREGA", false);
        if (exibeChat &&
                objDestinoMercadoria.getObjDestino().getStatusSolicitacaoID() == 3L &&
                (objDestinoMercadoria.showChatEntregaClientePrestador() || objDestinoMercadoria.showChatEntregaAdmin())) {
            btnChat.setVisibility(View.VISIBLE);
        } else {
            btnChat.setVisibility(View.GONE);
        }
    }

    private void fazer() {
        // Indeterminate and not cancelable, so the user cannot tap again until the callback or
        // onDestroy dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_entrega_detalhe_iniciar_processando), true, false);

        // The URL is built by concatenation; with destinoID 42 and a fix at -23.5, -46.6 it ends
        // "Prestador/IniciarEntrega?destinoID=42&latitude=-23.5&longitude=-46.6", the location
        // part starting with "&" because "?" is already present.
        String urlWebService = getString(R.string.server_url_webservices) + "Prestador/IniciarEntrega";
        urlWebService += "?destinoID=" + objDestinoMercadoria.getObjDestino().getDestinoID();
        urlWebService += urlLocationParams();

        // The body map is empty; every value travels in the query string.
        HashMap<String, String> mapParams = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, urlWebService, mapParams, iniciarVolleyCallback, "PRESTADOR_SOLICITACAO_INICIAR");
    }

    /**
     * Returns an empty string when the service is not bound or has no location yet, so the request
     * is still sent, just without coordinates.
     */
    private String urlLocationParams() {
        String params = "";
        if (mBound) {
            // mService is only read after mBound has been checked, since it is unset before the
            // first connection.
            Location location = mService.getLocation();
            if (location != null) {
                params += "&latitude=" + location.getLatitude();
                params += "&longitude=" + location.getLongitude();
            }
        }
        return params;
    }

    private void iniciar() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("ATIVO_SOLICITACAO_ID", objDestinoMercadoria.getObjDestino().getSolicitacaoID());
        editor.putLong("KEY_ATIVO_DESTINO_ID", objDestinoMercadoria.getObjDestino().getDestinoID());
        // commit writes synchronously, so the active IDs are stored before the broadcasts below go
        // out.
        editor.commit();

        // inicia o embarque
        Intent intent = new Intent("ACTION_INICIAR_EMBARQUE");
        // LocalBroadcastManager delivers only to receivers registered in this app process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // abre o mapa
        Intent intentMapa = new Intent("ACTION_ABRIR_MAPA");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentMapa);

        // abre a navegação
        AppUtil.openMapsNavigation(activity, objDestinoMercadoria.getObjDestino().getLat(), objDestinoMercadoria.getObjDestino().getLon());

        // fecha a activity
        finish();
    }

    // ###########################################
    // ACTIONS

    private View.OnClickListener btnChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ChatActivity receives the request ID, the destination ID, the request type 4 and the
            // whole DestinoMercadoria object.
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, objDestinoMercadoria.getObjDestino().getSolicitacaoID());
            intent.putExtra(Destino.EXTRA_DESTINO_ID, objDestinoMercadoria.getObjDestino().getDestinoID());
            intent.putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, 4);
            intent.putExtra(DestinoMercadoria.EXTRA_KEY, objDestinoMercadoria);

            startActivity(intent);
        }
    };

    private View.OnClickListener btnFazerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The start request is sent only after the user confirms; the cancel button has a null
            // listener and just closes the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_entrega_fazer)
                    .setPositiveButton(R.string.dialog_entrega_fazer, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            fazer();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };

    private View.OnClickListener btnPrevisaoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog gets both IDs and is tagged with the fragment's simple class name in the
            // fragment manager.
            PrevisaoDialogFragment.newInstance(objDestinoMercadoria.getObjDestino().getSolicitacaoID(), objDestinoMercadoria.getObjDestino().getDestinoID())
                    .show(getSupportFragmentManager(), PrevisaoDialogFragment.class.getSimpleName());
        }
    };

    // ###########################################
    // VOLLEY

    private VolleyCallback iniciarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            // The response body is not read; any successful reply dismisses the dialog and then
            // runs iniciar, which finishes the activity.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            iniciar();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "iniciarVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty server message is replaced by the default start-error string before the
            // long toast is shown.
            String mensagem = errorMessage.getMessage();
            if (mensagem.isEmpty()) {
                mensagem = activity.getString(R.string.msg_entrega_detalhe_iniciar_erro_default);
            }

            Toast.makeText(activity, mensagem, Toast.LENGTH_LONG).show();
        }
    };

    // ###########################################
    // SERVICES

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast o IBinder retornado e obtem a instancia do GpsServiceBind
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            // mService is assigned before mBound flips to true, so any code that sees mBound true
            // also has a service to call.
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Runs when the service connection is lost; mService keeps its old reference but goes
            // unused while mBound is false.
            mBound = false;
        }
    };

    public static final int REQUEST_CRUD = 1001;
}
