/*
 * Shows the details of one return request to the provider and drives the actions allowed on it.
 * Data comes either from the intent extra or, when that is absent, from a webservice query by id;
 * once the request object is known, exibirDados fills the layout and then loads the follow-up
 * messages. New follow-ups arrive by posting from the screen or through a local broadcast, and
 * both paths end in listAddFollowUp. Starting the return calls the webservice, then stores the
 * active request in shared preferences, sends two local broadcasts and closes the screen. A bound
 * GPS service supplies the coordinates that are sent when the return starts.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.FollowUpObjetosAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.prestador.classe.FollowUpObjetos;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.fragment.MapsFragment;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.NotificationUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
 * Relies on BaseActivity for the up-navigation setup and for the error view helpers
 * (setupErrorView, showErrorView, hideErrorView) used by the load callbacks.
 */
public class DevolucaoDetalheActivity extends BaseActivity {

    private static final String TAG = DevolucaoDetalheActivity.class.getSimpleName();

    public static final int REQUEST_CRUD = 1000;
    /**
     * Request code for AvaliacaoActivity, opened from the rating bar and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_AVALIACAO = 1001;

    /**
     * Static foreground flag: it is true only between onResume and onPause of an instance, and
     * other classes can read it without holding a reference to the activity.
     */
    public static boolean mResume;

    private Activity activity;
    private SharedPreferences sharedPreferences;

    /**
     * Id read from the intent, or 0 when the extra is absent; it is used only by
     * consultarSolicitacao, when no request object was passed in.
     */
    private long solicitacaoId;
    /**
     * Central state of the screen, filled from the intent or by solicitacaoVolleyCallback. Every
     * request builder and click handler reads its id, so they depend on it having been loaded
     * first.
     */
    private SolicitacaoPrestador objSolicitacaoPrestador;
    /**
     * Stays null until the follow-up list loads or a follow-up is added through listAddFollowUp.
     */
    private FollowUpObjetosAdapter adapter;

    /**
     * A single shared reference: each request start replaces it with a new dialog, and each
     * callback dismisses whichever one is current.
     */
    private ProgressDialog progressDialog;

    private TextView textEnderecoDestino;
    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textValor;
    private TextView textValorPrestador;
    private TextView textValorRetiradaPassageiro;
    private TextView textDataHora;
    private TextView textObjeto;
    private TextView textNomeCliente;
    private TextView textFormaPagamento;
    private RatingBar ratingNota;
    private ImageView imgCliente;
    private Button btnOcorrencia;
    private Button btnCancelar;
    private EditText editFollowUpObs;
    private ImageButton btnFollowUpEnviar;
    private ImageButton btnTelefone;
    private ProgressBar progressBarFollowUpBtn;
    private Button btnDevolver;
    private RecyclerView recyclerViewFollowUp;

    private ViewGroup layoutFollowUpObs;
    private ViewGroup viewValorRetiradaPassageiro;

    /**
     * Service instance set in onServiceConnected; it is read only while mBound is true.
     */
    private GpsServiceBind mService;
    /**
     * True only while a live connection to GpsServiceBind exists; onServiceConnected sets it, and
     * onServiceDisconnected and onStop clear it.
     */
    private boolean mBound = false;
    /**
     * Records that bindService was called in onStart, so onStop calls unbindService only for a
     * bind that was actually requested.
     */
    private boolean mBindRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devolucao_detalhe);

        setDisplayHomeAsUpEnabled(true, true);
        // Passes the error view and data view ids to BaseActivity, whose helpers later switch
        // between the error view and the data view.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        // App-wide preferences: this screen reads USUARIO_ID and ATIVO_SOLICITACAO_ID and writes
        // the active-request keys in iniciarDevolucao.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // obtem dados enviados pela activity anterior
        objSolicitacaoPrestador = (SolicitacaoPrestador) getIntent().getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY);
        // Falls back to 0 when the caller sent only the serialized object or sent nothing.
        solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);

        // pega referencia das views
        textEnderecoDestino = findViewById(R.id.solicitacao_detalhe_text_endereco_destino);
        textStatus = findViewById(R.id.solicitacao_detalhe_text_status);
        textNumeroPedido = findViewById(R.id.solicitacao_detalhe_text_numero_pedido);
        textValor = findViewById(R.id.solicitacao_detalhe_text_valor);
        textValorPrestador = findViewById(R.id.solicitacao_detalhe_text_valor_prestador);
        textValorRetiradaPassageiro = findViewById(R.id.solicitacao_detalhe_text_valor_retirada_passageiro);
        textDataHora = findViewById(R.id.solicitacao_detalhe_datahora);
        textObjeto = findViewById(R.id.solicitacao_detalhe_text_objeto);
        textNomeCliente = findViewById(R.id.solicitacao_detalhe_cliente_nome);
        ratingNota = findViewById(R.id.solicitacao_detalhe_cliente_avaliacao);
        imgCliente = findViewById(R.id.solicitacao_detalhe_cliente_foto);
        textFormaPagamento = findViewById(R.id.solicitacao_detalhe_text_forma_pagamento);
        btnOcorrencia = findViewById(R.id.solicitacao_detalhe_btn_ocorrencia);
        btnCancelar = findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar);
        recyclerViewFollowUp = findViewById(R.id.solicitacao_detalhe_recyclerView_follow_up);
        layoutFollowUpObs = findViewById(R.id.solicitacao_detalhe_layout_follow_up_obs);
        editFollowUpObs = findViewById(R.id.solicitacao_detalhe_edit_follow_up_obs);
        btnFollowUpEnviar = findViewById(R.id.solicitacao_detalhe_btn_follow_up_enviar);
        progressBarFollowUpBtn = findViewById(R.id.solicitacao_detalhe_progress_btn_follow_up);
        btnDevolver = findViewById(R.id.devolucao_detalhe_btn_devolver);
        viewValorRetiradaPassageiro = findViewById(R.id.solicitacao_detalhe_layout_valor_retirada_passageiro);
        btnTelefone = findViewById(R.id.devolucao_detalhe_btn_telefone);

        // seta listeners
        ratingNota.setOnTouchListener(ratingNotaTouchListener);
        btnOcorrencia.setOnClickListener(btnOcorrenciaClickListener);
        btnFollowUpEnviar.setOnClickListener(btnFollowUpClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);
        btnDevolver.setOnClickListener(btnDevolverClickListener);
        btnTelefone.setOnClickListener(btnTelefoneClickListener);

        // seta recyclerview
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewFollowUp.setLayoutManager(mLayoutManager);
        // The list grows as follow-ups arrive, so its size is not fixed.
        recyclerViewFollowUp.setHasFixedSize(false);
        recyclerViewFollowUp.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // broadcast de follow-up
        IntentFilter filter = new IntentFilter("ACTION_FOLLOW_UP");
        // Registered for the whole lifetime of the activity and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mFollowUpReceiver, filter);

        // Must run after every view and listener is set, because exibirDados may run synchronously
        // from here.
        carregarDados();
    }

    /**
     * Carrega os dados da solicitação e follow-up da solicitação.
     */
    private void carregarDados() {
        // Clears any previous error first, because the retry action of the error view calls this
        // method again.
        hideErrorView();

        // With an object from the intent, the screen renders at once; without one, for example
        // when only an id arrived, the data is fetched first and exibirDados runs from the
        // callback.
        if (objSolicitacaoPrestador == null) {
            consultarSolicitacao();
        } else {
            exibirDados();
        }
    }

    /**
     * Exibe os dados no layout.
     */
    private void exibirDados() {
        // Requires objSolicitacaoPrestador to be non-null; both callers guarantee this.
        Solicitacao objSolicitacao = objSolicitacaoPrestador.getObjSolicitacao();
        Avaliacao objAvaliacao = objSolicitacaoPrestador.getObjAvaliacao();

        // seta layout
        textEnderecoDestino.setText(
                objSolicitacaoPrestador.getLstDestino().get(0).getDestinoEndereco());
        textNumeroPedido.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoPrestador.getStatusSolicitacaoDesc());
        // The shared format string receives the currency symbol and the amount; the same pattern
        // is used for the three money fields below.
        textValor.setText(String.format(
                getString(R.string.valor),
                getString(R.string.moeda),
                objSolicitacaoPrestador.getValor()));
        textValorPrestador.setText(String.format(
                getString(R.string.valor),
                getString(R.string.moeda),
                objSolicitacaoPrestador.getValorPrestador()));
        textValorRetiradaPassageiro.setText(String.format(
                getString(R.string.valor),
                getString(R.string.moeda),
                objSolicitacaoPrestador.getValorRetiradaPassageiro()));
        // Creation time shown as day/month/two-digit year with hours and minutes.
        textDataHora.setText(
                AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        textObjeto.setText(objSolicitacao.getDevolucaoObjeto());

        // avaliação do cliente
        float nota = (objAvaliacao == null) ? 0 : objAvaliacao.getNota();
        // 0 means not yet rated, and the rating bar touch listener uses that value to decide
        // whether to open the rating screen.
        ratingNota.setRating(nota);

        // foto do cliente
        if ((objSolicitacaoPrestador.getClienteFoto() != null) &&
                !TextUtils.isEmpty(objSolicitacaoPrestador.getClienteFoto())) {

            // Loads only for a non-empty photo URL. A half-size thumbnail is shown first, and the
            // decoded image is cached on disk.
            Glide.with(activity)
                    .load(objSolicitacaoPrestador.getClienteFoto())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgCliente);
        }

        textNomeCliente.setText(objSolicitacaoPrestador.getClienteNome());
        // Hidden unless the passenger pickup value is positive; for example, 0 gives GONE.
        viewValorRetiradaPassageiro.setVisibility(
                (objSolicitacaoPrestador.getValorRetiradaPassageiro() > 0) ? View.VISIBLE : View.GONE);
        textFormaPagamento.setText(objSolicitacaoPrestador.getTipoPagamentoDesc());
        // Puts the payment type icon to the left of its description.
        textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(
                objSolicitacaoPrestador.getDrawable(getResources()), null, null, null);

        // A historical request is read-only: only the rating and the occurrence button remain. An
        // ongoing request shows the follow-up input and the cancel, return and phone actions.
        if (objSolicitacao.isHistorico()) {
            layoutFollowUpObs.setVisibility(View.GONE);
            ratingNota.setVisibility(View.VISIBLE);
            btnOcorrencia.setVisibility(View.VISIBLE);
            btnCancelar.setVisibility(View.GONE);
            btnDevolver.setVisibility(View.GONE);
            btnTelefone.setVisibility(View.GONE);
        } else {
            layoutFollowUpObs.setVisibility(View.VISIBLE);
            ratingNota.setVisibility(View.GONE);
            btnOcorrencia.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.VISIBLE);
            // Return is offered only when no active request id is stored, with 0 meaning none.
            // iniciarDevolucao stores this id, so a provider already on a trip cannot start a
            // second one here.
            btnDevolver.setVisibility(
                    (sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0) == 0)
                            ? View.VISIBLE : View.GONE);
            // The phone button appears only when the client has a mobile number to dial.
            btnTelefone.setVisibility(TextUtils.isEmpty(objSolicitacaoPrestador.getClienteCelular())
                    ? View.GONE : View.VISIBLE);
        }

        // Chained after display on both entry paths, so the follow-up list always loads after the
        // request data.
        consultarFollowUp();
    }

    /**
     * Consulta solicitação no webservice.
     */
    private void consultarSolicitacao() {
        // Indeterminate and not cancelable by the user. It is dismissed in either branch of
        // solicitacaoVolleyCallback.
        progressDialog = ProgressDialog.show(
                this, "", getString(R.string.msg_solicitacao_detalhe_processando), true, false);

        // Logged-in provider id, or 0 when it has not been stored.
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // url do serviço
        String url = new StringBuilder()
                .append(getString(R.string.server_url_webservices))
                .append("Prestador/Solicitacoes")
                .toString();

        // parâmetros da url
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));
        // Sends an empty filter value together with the specific request id and the return flag,
        // so the response is expected to hold this single request.
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("devolucao", String.valueOf(true));

        // The tag must match one of those cancelled in onDestroy.
        VolleyController.getInstance(this)
                .makeRequest(
                        0,
                        url,
                        params,
                        solicitacaoVolleyCallback,
                        "SOLICITACAO_CONSULTAR");
    }

    /**
     * Consulta follow-up da solicitação no webservice.
     */
    private void consultarFollowUp() {
        // Runs right after display, so the request-load dialog, if there was one, has already been
        // dismissed by its callback.
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.msg_solicitacao_detalhe_processando),
                true, false);

        // url do serviço
        String url = new StringBuilder()
                .append(getString(R.string.server_url_webservices))
                .append("FollowUpObjetos/FollowUpObjetosBySolicitacaoID")
                .toString();

        // parâmetros da url
        Map<String, String> params = new HashMap<>();
        // Takes the id from the loaded object rather than from solicitacaoId, so it works when the
        // screen was opened with only the serialized object.
        params.put("solicitacaoID",
                String.valueOf(objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID()));

        VolleyController.getInstance(this)
                .makeRequest(
                        0,
                        url,
                        params,
                        followUpVolleyCallback,
                        "FOLLOW_UP_OBJETOS_LISTAR");
    }

    /**
     * Insere próximo follow-up.
     */
    private void gravarFollowUp() {
        // When the text is empty, nothing happens: no dialog and no request.
        if (validarFollowUp()) {
            progressDialog = ProgressDialog.show(activity, "",
                    getString(R.string.msg_follow_up_objeto_enviar_processando),
                    true, false);

            String followUpObs = editFollowUpObs.getText().toString();

            // url do serviço
            String url = new StringBuilder()
                    .append(activity.getString(R.string.server_url_webservices))
                    .append("FollowUpObjetos/CriarFollowUpObjetos")
                    .toString();

            Map<String, String> params = new HashMap<>();
            params.put("SolicitacaoID", String.valueOf(
                    objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID()));
            // Entries posted from this screen carry type id 2, while setFollowUpHint switches to
            // the reply hint when the last entry has type id 1.
            params.put("TipoClientePrestadorID", String.valueOf(2));
            params.put("Observacao", followUpObs);

            VolleyController.getInstance(this)
                    .makeRequest(
                            1,
                            url,
                            params,
                            followUpInsVolleyCallback,
                            "FOLLOW_UP_OBJETOS_INSERIR");
        }
    }

    /**
     * Valida dados do follow-up.
     *
     * @return true:válido, false:inválido.
     */
    private boolean validarFollowUp() {
        // The only rule is a non-empty text; a single space has length 1 and passes.
        boolean isValido = true;
        String observacao = editFollowUpObs.getText().toString();
        String msg = null;

        if (observacao.isEmpty()) {
            isValido = false;
        }

        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }

        return isValido;
    }

    /**
     * Cancela solicitação.
     */
    private void cancelar() {
        // url do serviço
        String url = new StringBuilder(getString(R.string.server_url_webservices))
                .append("Solicitacao/CancelarSolicitacao")
                .append("?solicitacaoID=")
                .append(objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID())
                .append("&tipo=P")
                .toString();

        // parâmetros da requisição
        HashMap<String, String> params = new HashMap<>();

        // Shown only after the user confirms in the dialog of btnCancelarClickListener, which is
        // the only caller.
        progressDialog = ProgressDialog.show(activity, "",
                getString(R.string.msg_devolucao_detalhe_cancelar_processando),
                true, false);

        // chamada do serviço
        VolleyController.getInstance(this)
                .makeRequest(
                        1,
                        url,
                        params,
                        cancelarVolleyCallback,
                        "SOLICITACAO_CANCELAR");
    }

    /**
     * Insere follow-up na lista.
     *
     * @param objFollowUp dados do follow-up.
     */
    private void listAddFollowUp(FollowUpObjetos objFollowUp) {
        // If a follow-up arrives before the list has loaded, an adapter over an empty list is
        // created here so the entry and the hint have a target. followUpVolleyCallback later
        // replaces adapter with one built from the server list and attaches it to the
        // RecyclerView.
        if (adapter == null) {
            List<FollowUpObjetos> list = new ArrayList<>();
            adapter = new FollowUpObjetosAdapter(activity, list);
        }

        adapter.add(objFollowUp);

        // Refreshes the hint after each addition, because the hint depends on the newest entry.
        setFollowUpHint();
    }

    /**
     * Atualiza hint do follow-up.
     */
    private void setFollowUpHint() {
        // Requires adapter to be non-null; both callers set it before calling. Example: for a list
        // with type ids [2, 1] the last entry is 1, so the reply hint is shown, while an empty
        // list keeps the default hint.
        List<FollowUpObjetos> list = adapter.getList();
        boolean isUltimoTipoCliente = false;

        if (list != null && !list.isEmpty()) {
            FollowUpObjetos last = list.get(list.size() - 1);
            isUltimoTipoCliente = (last.getTipoClientePrestadorID() == 1);
        }

        // atualiza hint
        editFollowUpObs.setHint(isUltimoTipoCliente
                ? R.string.follow_up_observacao_resposta_hint
                : R.string.follow_up_observacao_hint);
    }

    /**
     * Seta shared-preferences indicando que o usuário está iniciando uma solicitação e
     * envia ação para abrir o fragment do mapa.
     */
    private void iniciarDevolucao() {
        // seta shared-preferences
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Marks this request as active, which also hides the return button in exibirDados for any
        // request opened later.
        editor.putLong("ATIVO_SOLICITACAO_ID",
                objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
        editor.putBoolean("ATIVO_DEVOLUCAO", true);
        // commit writes synchronously, so the stored values are in place before the broadcasts
        // below are sent.
        editor.commit();

        // envia broadcast iniciar embarque
        Intent intentEmbarque = new Intent("ACTION_INICIAR_EMBARQUE");
        // The start broadcast is sent before the one that opens the map, and both are local to the
        // app.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentEmbarque);
        // abre fragment do mapa
        Intent intentMaps = new Intent("ACTION_ABRIR_MAPA");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentMaps);

        // Closes the details screen once the active trip has been handed off.
        finish();
    }

    /**
     * Inicia a devolução do objeto no webservice.
     */
    private void devolverObjeto() {
        // Runs at once on button press, with no confirmation dialog as cancel has. The local state
        // is changed only in the success callback, through iniciarDevolucao.
        progressDialog = ProgressDialog.show(activity, "",
                getString(R.string.msg_devolucao_detalhe_devolver_processando),
                true, false);

        // url do serviço
        String url = new StringBuilder()
                .append(getString(R.string.server_url_webservices))
                .append("Prestador/IniciarViagem")
                .append("?solicitacaoID=")
                .append(objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID())
                .append("&devolucao=true")
                .append(urlLocationParams())
                .toString();

        // parâmetros da requisição
        HashMap<String, String> params = new HashMap<>();

        // All data travels in the URL, so the parameter map is empty.
        VolleyController.getInstance(this)
                .makeRequest(
                        1,
                        url,
                        params,
                        iniciarVolleyCallback,
                        "PRESTADOR_SOLICITACAO_INICIAR");
    }

    /**
     * Retorna a latitude e longitude atual do serviço de GPS para montar os parâmetros da url.
     *
     * @return String parâmetros da url.
     */
    private String urlLocationParams() {
        // Returns an empty string when the service is not bound or has no fix yet. With latitude
        // -23.5 and longitude -46.6 it returns "&latitude=-23.5&longitude=-46.6".
        String params = "";

        if (mBound) {
            // Call to access the service.
            Location location = mService.getLocation();

            if (location != null) {
                params += "&latitude=" + location.getLatitude();
                params += "&longitude=" + location.getLongitude();
            }
        }

        return params;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the rating result is handled; other request codes are ignored.
        switch (requestCode) {
            case REQUEST_AVALIACAO:
                // data is read only on RESULT_OK, when the rating screen returned an evaluation.
                if (resultCode == RESULT_OK) {
                    Avaliacao objAvaliacao =
                            (Avaliacao) data.getSerializableExtra(Avaliacao.EXTRA_KEY);
                    objSolicitacaoPrestador.setObjAvaliacao(objAvaliacao);
                    // Recomputes the stars from the stored evaluation, giving 0 when it is null,
                    // the same rule as in exibirDados.
                    float nota = (objSolicitacaoPrestador.getObjAvaliacao() == null) ? 0
                            : objSolicitacaoPrestador.getObjAvaliacao().getNota();
                    ratingNota.setRating(nota);

                    // Forwards the rating result to whichever screen opened this one.
                    setResult(RESULT_OK, data);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .unregisterReceiver(mFollowUpReceiver);

        // Dismisses any dialog still shown so it is not left attached to a destroyed window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Cancels the requests under each of the five tags this screen uses.
        VolleyController.getInstance(this)
                .cancelRequest(
                        "SOLICITACAO_CONSULTAR",
                        "SOLICITACAO_CANCELAR",
                        "FOLLOW_UP_OBJETOS_LISTAR",
                        "FOLLOW_UP_OBJETOS_INSERIR",
                        "PRESTADOR_SOLICITACAO_INICIAR");
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationUtil.clearNotification(2, this);
        // Together with onPause, this keeps mResume true only while the screen is in the
        // foreground.
        mResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mResume = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbind from the service
        if (mBindRequested) {
            unbindService(mConnection);
            mBindRequested = false;
        }
        // Cleared here as well, because a normal unbind does not trigger onServiceDisconnected.
        mBound = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to GpsServiceBind
        Intent intent = new Intent(activity, GpsServiceBind.class);
        // The binding completes asynchronously; mBound turns true only in onServiceConnected, so
        // urlLocationParams may still return no coordinates just after start.
        activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBindRequested = true;
    }

    /**
     * Consumes every touch by returning true, so the stars can never be changed by dragging. A
     * finger lift opens the rating screen only while no rating exists (rating <= 0); once rated,
     * touches do nothing.
     */
    private View.OnTouchListener ratingNotaTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (ratingNota.getRating() <= 0) {
                        // ainda não foi avaliado
                        Intent intent = new Intent(activity, AvaliacaoActivity.class);
                        intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
                        startActivityForResult(intent, REQUEST_AVALIACAO);
                    }
                    break;
            }

            return true;
        }
    };

    private View.OnClickListener btnOcorrenciaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes only the request id to the occurrence screen.
            Intent intent = new Intent(activity, OcorrenciaActivity.class);
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID,
                    objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
            startActivity(intent);
        }
    };

    /**
     * Cancellation needs explicit confirmation; the negative button just closes the dialog.
     */
    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // exibe um dialog de confirmação da tarefa
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_cancelar_solicitacao)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelar();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // sai caso nao queira cancelar a solicitação
                        }
                    })
                    .show();
        }
    };

    private View.OnClickListener btnFollowUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gravarFollowUp();
        }
    };

    /**
     * The return starts only from this button, which is visible only for an ongoing request with
     * no active request stored.
     */
    private View.OnClickListener btnDevolverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            devolverObjeto();
        }
    };

    private View.OnClickListener btnTelefoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Prefixes a 0 to the stored mobile number before dialing.
            AppUtil.dialPhoneNumber(activity, "0" + objSolicitacaoPrestador.getClienteCelular());
        }
    };

    /**
     * Receives follow-ups pushed to the app while the screen is alive and appends them through
     * listAddFollowUp. The action is checked again even though the filter allows only
     * ACTION_FOLLOW_UP.
     */
    private BroadcastReceiver mFollowUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mFollowUpReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_FOLLOW_UP")) {
                // The follow-up travels as a serialized extra under FollowUpObjetos.EXTRA_KEY.
                FollowUpObjetos followUpObjetos =
                        (FollowUpObjetos) intent.getSerializableExtra(FollowUpObjetos.EXTRA_KEY);
                listAddFollowUp(followUpObjetos);
            }
        }
    };

    /*
        VOLLEY CALLBACKS
     */

    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        // Parses the first element of the "SolicitacaoPrestador" array into the request object,
        // using a date pattern of date, a literal T and time without a zone. It then displays the
        // data, which chains the follow-up load.
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onSuccess: " + jsonObject.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();
            JSONObject jsonSolicitacao =
                    jsonObject.getJSONArray("SolicitacaoPrestador").getJSONObject(0);
            // Replaces the field, so a later retry through carregarDados goes straight to
            // exibirDados without querying again.
            objSolicitacaoPrestador = gson.fromJson(jsonSolicitacao.toString(),
                    SolicitacaoPrestador.class);

            exibirDados();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = error.getMessage();
            // An empty server message is replaced by the screen's default load error text.
            msg = msg.isEmpty() ?
                    getString(R.string.msg_solicitacao_detalhe_erro_default) : msg;

            // Retry restarts the whole load through carregarDados.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Builds a fresh adapter from the "FollowUpObjetos" array and attaches it, discarding any
     * adapter made earlier by listAddFollowUp. It then sets the hint from the last entry.
     */
    private VolleyCallback followUpVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "followUpVolleyCallback: onSuccess: " + jsonObject.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();
            JSONArray jsonFollowUpObjetos = jsonObject.getJSONArray("FollowUpObjetos");
            // The TypeToken keeps the generic element type so Gson builds FollowUpObjetos items
            // and not plain maps.
            Type type = new TypeToken<ArrayList<FollowUpObjetos>>() {
            }.getType();
            List<FollowUpObjetos> list = gson.fromJson(jsonFollowUpObjetos.toString(), type);

            adapter = new FollowUpObjetosAdapter(activity, list);
            recyclerViewFollowUp.setAdapter(adapter);

            setFollowUpHint();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "followUpVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = error.getMessage();
            msg = msg.isEmpty() ?
                    getString(R.string.msg_follow_up_objeto_load_erro_default) : msg;

            // Retry calls carregarDados; since the request object is already loaded by this point,
            // it redisplays the data and fetches the follow-ups again.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback followUpInsVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "followUpInsVolleyCallback: onSuccess: " + jsonObject.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();
            // The "FollowUpObjetos" value is read as its JSON text and parsed by Gson into a
            // single entry.
            FollowUpObjetos objFollowUp = gson.fromJson(jsonObject.getString("FollowUpObjetos"),
                    FollowUpObjetos.class);

            // Appends the entry and updates the hint before the input field is cleared.
            listAddFollowUp(objFollowUp);

            // limpa o campo de observação
            editFollowUpObs.setText(null);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "followUpInsVolleyCallback: onError: " + error.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = error.getMessage();
            msg = msg.isEmpty() ?
                    getString(R.string.msg_follow_up_objeto_enviar_erro_default) : msg;
            // A failed post keeps the typed text in the field so the user can send it again.
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "cancelarVolleyCallback: onSuccess: " + jsonObject.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Toast.makeText(getApplicationContext(),
                    R.string.msg_devolucao_detalhe_cancelar_ok_default, Toast.LENGTH_LONG).show();

            // Returns RESULT_OK with EXTRA_CANCELADO set to true, so the caller can tell that a
            // cancellation happened.
            Intent intent = new Intent();
            intent.putExtra(MapsFragment.EXTRA_CANCELADO, true);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = error.getMessage();
            msg = msg.isEmpty() ?
                    getString(R.string.msg_devolucao_detalhe_cancelar_erro_default) : msg;

            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallback iniciarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "iniciarVolleyCallback: onSuccess: " + jsonObject.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The provider's local state changes only after the server accepts the start.
            iniciarDevolucao();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "iniciarVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = error.getMessage();
            msg = msg.isEmpty() ?
                    activity.getString(R.string.msg_devolucao_detalhe_devolver_erro_default) : msg;

            // On failure the screen stays open and no preference is written.
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // The binder from GpsServiceBind is cast to its own binder type to reach the service
        // instance.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to GpsServiceBind, cast the IBinder and get the service instance.
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called only when the connection is lost unexpectedly; location parameters are then
            // omitted until the service connects again.
            mBound = false;
        }
    };
}
