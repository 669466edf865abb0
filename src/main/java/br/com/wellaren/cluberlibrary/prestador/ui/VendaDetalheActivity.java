/*
 * Shows one service request to the provider and lets them act on it. The request comes either as
 * an intent extra or, when only an id is given, from the Prestador/Solicitacoes endpoint;
 * exibirDados fills the views and then loads the request's chat messages. Whether the request is
 * historical decides which actions are shown: rating and occurrence reporting, or chat,
 * cancelling, starting the service and calling the client. Every server call opens the shared
 * progressDialog, and its Volley callback dismisses it, and all of them need
 * objSolicitacaoPrestador set first. Starting the service sends GPS coordinates taken from a
 * GpsServiceBind that is bound in onStart and unbound in onStop.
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
import br.com.wellaren.cluberlibrary.prestador.adapter.MensagemChatVendaAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.prestador.classe.MensagemChat;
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

import com.android.volley.Request;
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

public class VendaDetalheActivity extends BaseActivity {
    private static final String TAG = VendaDetalheActivity.class.getSimpleName();

    /**
     * Request code for AvaliacaoActivity. onActivityResult matches this value to take the new
     * rating back.
     */
    public static final int REQUEST_AVALIACAO = 1001;
    public static final int REQUEST_CRUD = 1000;
    /**
     * Static flag that is true between onResume and onPause. Because it is public and static,
     * other code can tell whether some instance of this screen is in the foreground without
     * holding a reference to it.
     */
    public static boolean mResume;

    private SharedPreferences sharedPreferences;
    private TextView textEnderecoDestino;
    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textValor;
    private TextView textValorPrestador;
    private TextView textValorRetiradaPassageiro;
    private TextView textDataHora;
    private TextView textServico;
    private TextView textNomeCliente;
    private TextView textFormaPagamento;
    private Button btnCancelar;
    private Button btnAtender;
    private EditText editFollowUpObs;
    private Button btnOcorrencia;
    private RatingBar ratingNota;
    private ImageView imgCliente;

    /**
     * The request being shown. It stays null until it comes from the intent extra or from
     * solicitacaoVolleyCallback. exibirDados, the action methods and onActivityResult dereference
     * it without a check, so they may only run after it is set.
     */
    private SolicitacaoPrestador objSolicitacaoPrestador;
    /**
     * Request id from the intent, defaulting to 0L. consultarSolicitacao uses it only when no
     * SolicitacaoPrestador object came in the intent.
     */
    private long solicitacaoId;

    private RecyclerView recyclerViewFollowUp;
    private MensagemChatVendaAdapter adapter;

    private ViewGroup layoutFollowUpObs;
    private ImageButton btnFollowUpEnviar;
    private ProgressBar progressBarFollowUpBtn;

    private ViewGroup viewValorRetiradaPassageiro;

    /**
     * Holds only the most recently shown dialog. Each request replaces the reference, and
     * callbacks and onDestroy dismiss whatever is current.
     */
    private ProgressDialog progressDialog;
    private Activity activity;

    private GpsServiceBind mService;
    /**
     * True only between onServiceConnected and onServiceDisconnected/onStop. urlLocationParams
     * reads mService only while it is true.
     */
    private boolean mBound = false;
    /**
     * Records whether bindService succeeded, so onStop calls unbindService only for a bind that
     * actually exists.
     */
    private boolean mBindRequested = false;
    private ImageButton btnTelefone;

    /**
     * Returning true consumes every touch, so the RatingBar's own handling never runs and the user
     * cannot change the stars directly. On finger release the rating screen opens, but only when
     * no rating exists yet (0 stars).
     */
    private View.OnTouchListener ratingNotaTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if(ratingNota.getRating() <= 0) {
                    Intent intent = new Intent(activity, AvaliacaoActivity.class);
                    intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
                    startActivityForResult(intent, VendaDetalheActivity.REQUEST_AVALIACAO);
                }
            }

            return true;
        }
    };

    private View.OnClickListener btnOcorrenciaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, OcorrenciaActivity.class);
            // Passes only the request id, not the whole object.
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
            startActivity(intent);
        }
    };

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks for confirmation first; cancelar runs only from the positive button, and the
            // negative button just closes the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_cancelar_solicitacao)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            cancelar();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) { }
                    }).show();
        }
    };

    private View.OnClickListener btnFollowUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gravarFollowUp();
        }
    };

    private View.OnClickListener btnAtenderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            atenderServico();
        }
    };

    private View.OnClickListener btnTelefoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Prefixes "0" to the stored mobile number before handing it to the dialer.
            AppUtil.dialPhoneNumber(activity, "0" + objSolicitacaoPrestador.getClienteCelular());
        }
    };

    /**
     * Registered in onCreate with LocalBroadcastManager and unregistered in onDestroy. It appends
     * chat messages pushed to the app while this screen exists.
     */
    private BroadcastReceiver mVendaMensagemChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mVendaMensagemChatReceiver: " + intent.getAction());

            // Ignores any action other than the one the filter was registered for.
            if (intent.getAction().equals("ACTION_CHAT_MENSAGEM_VENDA")) {
                MensagemChat objMensagemChat = (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);
                listAddChat(objMensagemChat);
            }
        }
    };

    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null)
                progressDialog.dismiss();

            // Dates in the response are parsed with this pattern, for example
            // "2020-01-31T14:05:00", with no time zone.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            JSONArray jsonArray = response.getJSONArray("SolicitacaoPrestador");
            // Only the first element is used. An empty array makes getJSONObject(0) throw
            // JSONException out of onSuccess, and then exibirDados never runs.
            JSONObject objJsonObject = jsonArray.getJSONObject(0);

            objSolicitacaoPrestador = gson.fromJson(objJsonObject.toString(), SolicitacaoPrestador.class);
            exibirDados();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + error);

            if (progressDialog != null)
                progressDialog.dismiss();

            String errorMsg = error.getMessage();

            // A blank server message falls back to the screen's default error text.
            if(errorMsg.isEmpty())
                errorMsg = getString(R.string.msg_solicitacao_detalhe_erro_default);

            // Retry goes through carregarDados. Because objSolicitacaoPrestador is still null
            // after this failure, that repeats consultarSolicitacao.
            showErrorView(errorMsg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback followUpVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "followUpVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null)
                progressDialog.dismiss();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            JSONArray jsonArray = response.getJSONArray("MensagemChat");
            Type listType = new TypeToken<ArrayList<MensagemChat>>(){}.getType();

            List<MensagemChat> list = gson.fromJson(jsonArray.toString(), listType);
            // Builds a fresh adapter on each load. Any messages listAddChat appended to an earlier
            // adapter are replaced by the server's list.
            adapter = new MensagemChatVendaAdapter(activity, list);
            recyclerViewFollowUp.setAdapter(adapter);

            // Must run after the adapter is set, because setFollowUpHint reads the adapter's list.
            setFollowUpHint();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "followUpVolleyCallback: onError: " + error);

            if (progressDialog != null)
                progressDialog.dismiss();

            String errorMsg = error.getMessage();

            if(errorMsg.isEmpty())
                errorMsg = getString(R.string.msg_follow_up_objeto_load_erro_default);

            showErrorView(errorMsg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // The request object is already loaded here, so carregarDados goes to
                    // exibirDados, which refills the views and repeats consultarFollowUp.
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback followUpInsVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "followUpInsVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null)
                progressDialog.dismiss();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            // The created message arrives as the "MensagemChat" field and is parsed as one object,
            // not as a list.
            MensagemChat objMensagemChat = gson.fromJson(response.getString("MensagemChat"), MensagemChat.class);

            listAddChat(objMensagemChat);
            // The input is cleared only on success, so a failed send leaves the typed text in
            // place for another try.
            editFollowUpObs.setText(null);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "followUpInsVolleyCallback: onError: " + error.toString());

            if (progressDialog != null)
                progressDialog.dismiss();

            String errorMsg = error.getMessage();

            if(errorMsg.isEmpty())
                errorMsg = getString(R.string.msg_follow_up_objeto_enviar_erro_default);

            // Shows a toast rather than the error view, so the loaded details stay visible after a
            // failed send.
            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "cancelarVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null)
                progressDialog.dismiss();

            Toast.makeText(getApplicationContext(), R.string.msg_venda_detalhe_cancelar_ok_default, Toast.LENGTH_LONG).show();

            // Returns RESULT_OK with EXTRA_CANCELADO set to true so the caller can tell that the
            // request was cancelled, and not merely that the screen closed.
            Intent intent = new Intent();
            intent.putExtra(MapsFragment.EXTRA_CANCELADO, true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + error);

            if (progressDialog != null)
                progressDialog.dismiss();

            String errorMsg = error.getMessage();

            if (errorMsg.isEmpty())
                errorMsg = getString(R.string.msg_venda_detalhe_cancelar_erro_default);

            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallback iniciarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "iniciarVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null)
                progressDialog.dismiss();

            // Local state changes only after the server accepts the start; on error nothing is
            // written to preferences.
            iniciarEntrega();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "iniciarVolleyCallback: onError: " + error);

            if (progressDialog != null)
                progressDialog.dismiss();

            String errorMsg = error.getMessage();

            if (errorMsg.isEmpty())
                errorMsg = activity.getString(R.string.msg_venda_detalhe_atender_erro_default);

            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives BaseActivity the error view and data view ids, which showErrorView and
        // hideErrorView use later.
        setContentView(R.layout.activity_venda_detalhe);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // Two ways in: a full SolicitacaoPrestador extra, or only EXTRA_SOLICITACAO_ID.
        // carregarDados picks the path by whether the extra was present.
        objSolicitacaoPrestador = (SolicitacaoPrestador) getIntent().getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY);
        solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0L);

        textEnderecoDestino = findViewById(R.id.venda_detalhe_text_endereco_destino);
        textStatus = findViewById(R.id.venda_detalhe_text_status);
        textNumeroPedido = findViewById(R.id.venda_detalhe_text_numero_pedido);
        textValor = findViewById(R.id.venda_detalhe_text_valor);
        textValorPrestador = findViewById(R.id.venda_detalhe_text_valor_prestador);
        textValorRetiradaPassageiro = findViewById(R.id.venda_detalhe_text_valor_retirada_passageiro);
        textDataHora = findViewById(R.id.venda_detalhe_datahora);
        textServico = findViewById(R.id.venda_detalhe_text_servico);
        textNomeCliente = findViewById(R.id.venda_detalhe_cliente_nome);
        ratingNota = findViewById(R.id.venda_detalhe_cliente_avaliacao);
        imgCliente = findViewById(R.id.venda_detalhe_cliente_foto);
        textFormaPagamento = findViewById(R.id.venda_detalhe_text_forma_pagamento);
        btnOcorrencia = findViewById(R.id.venda_detalhe_btn_ocorrencia);
        btnCancelar = findViewById(R.id.venda_detalhe_btn_cancelar);

        recyclerViewFollowUp = findViewById(R.id.venda_detalhe_recyclerView_follow_up);
        layoutFollowUpObs = findViewById(R.id.venda_detalhe_layout_follow_up_obs);
        editFollowUpObs = findViewById(R.id.venda_detalhe_edit_follow_up_obs);
        btnFollowUpEnviar = findViewById(R.id.venda_detalhe_btn_follow_up_enviar);
        progressBarFollowUpBtn = findViewById(R.id.venda_detalhe_progress_btn_follow_up);

        btnAtender = findViewById(R.id.venda_detalhe_btn_atender);

        viewValorRetiradaPassageiro = findViewById(R.id.venda_detalhe_layout_valor_retirada_passageiro);
        btnTelefone = findViewById(R.id.venda_detalhe_btn_telefone);

        // Wires every action listener before any data is loaded, so the buttons exist but their
        // visibility is set later by exibirDados.
        ratingNota.setOnTouchListener(ratingNotaTouchListener);
        btnOcorrencia.setOnClickListener(btnOcorrenciaClickListener);
        btnFollowUpEnviar.setOnClickListener(btnFollowUpClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);
        btnAtender.setOnClickListener(btnAtenderClickListener);
        btnTelefone.setOnClickListener(btnTelefoneClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewFollowUp.setLayoutManager(layoutManager);
        // The list grows as messages arrive, so its size is not declared fixed.
        recyclerViewFollowUp.setHasFixedSize(false);
        recyclerViewFollowUp.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Stays registered until onDestroy, for as long as the activity object lives, not only
        // while it is visible.
        IntentFilter intentFilter = new IntentFilter("ACTION_CHAT_MENSAGEM_VENDA");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mVendaMensagemChatReceiver, intentFilter);

        carregarDados();
    }

    /**
     * Hides any earlier error, then either fetches the request or shows the one already held.
     */
    private void carregarDados() {
        hideErrorView();

        if (objSolicitacaoPrestador == null)
            consultarSolicitacao();
        else
            exibirDados();
    }

    /**
     * Requires objSolicitacaoPrestador to be set. It fills every field from it and ends by
     * starting the chat load.
     */
    private void exibirDados() {
        Solicitacao objSolicitacao = objSolicitacaoPrestador.getObjSolicitacao();
        Avaliacao objAvaliacao = objSolicitacaoPrestador.getObjAvaliacao();

        // Shows only the first destination; an empty destination list throws
        // IndexOutOfBoundsException here.
        textEnderecoDestino.setText(objSolicitacaoPrestador.getLstDestino().get(0).getDestinoEndereco());
        textNumeroPedido.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoPrestador.getStatusSolicitacaoDesc());
        // Each amount is formatted through the R.string.valor pattern, with the currency string as
        // the first argument and the value as the second.
        textValor.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getValor()));
        textValorPrestador.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getValorPrestador()));
        textValorRetiradaPassageiro.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getValorRetiradaPassageiro()));
        textDataHora.setText(AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        textServico.setText(objSolicitacaoPrestador.getServicoNome());

        // A missing evaluation shows 0 stars, which is also the condition under which the touch
        // listener opens the rating screen.
        float rating = objAvaliacao == null ? 0 : objAvaliacao.getNota();

        ratingNota.setRating(rating);

        // The photo is requested only for a non-empty URL; otherwise imgCliente is left as it was.
        if (objSolicitacaoPrestador.getClienteFoto() != null && !TextUtils.isEmpty(objSolicitacaoPrestador.getClienteFoto())) {
            Glide.with(activity)
                    .load(objSolicitacaoPrestador.getClienteFoto())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgCliente);
        }

        textNomeCliente.setText(objSolicitacaoPrestador.getClienteNome());
        // The passenger-withdrawal row appears only for a positive amount; a value of 0 or less
        // hides it, with GONE so it takes no space.
        viewValorRetiradaPassageiro.setVisibility(objSolicitacaoPrestador.getValorRetiradaPassageiro() > 0 ? View.VISIBLE : View.GONE);

        textFormaPagamento.setText(objSolicitacaoPrestador.getTipoPagamentoDesc());
        textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(objSolicitacaoPrestador.getDrawable(getResources()), null, null, null);

        // Historical requests show rating and occurrence reporting only. Active ones show chat,
        // cancel, start and call instead.
        if (objSolicitacao.isHistorico()) {
            layoutFollowUpObs.setVisibility(View.GONE);
            ratingNota.setVisibility(View.VISIBLE);
            btnOcorrencia.setVisibility(View.VISIBLE);
            btnCancelar.setVisibility(View.GONE);
            btnAtender.setVisibility(View.GONE);
            btnTelefone.setVisibility(View.GONE);
        } else {
            layoutFollowUpObs.setVisibility(View.VISIBLE);
            ratingNota.setVisibility(View.GONE);
            btnOcorrencia.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.VISIBLE);
            // Start is offered only when no request id is stored under ATIVO_SOLICITACAO_ID (0
            // means none). iniciarEntrega writes that key, so after one service starts this button
            // stays hidden on every other request's details.
            btnAtender.setVisibility(sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0) == 0 ? View.VISIBLE : View.GONE);
            // The call button appears only when a mobile number is present.
            btnTelefone.setVisibility(TextUtils.isEmpty(objSolicitacaoPrestador.getClienteCelular()) ? View.GONE : View.VISIBLE);
        }

        // Runs after the views are filled. It opens another progress dialog, and that replaces the
        // reference to any earlier one.
        consultarFollowUp();
    }

    private void consultarSolicitacao() {
        // Indeterminate and not cancelable by the user; only a callback or onDestroy dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true, false);

        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "Prestador/Solicitacoes";

        Map<String, String> params = new HashMap<>();
        // The provider id comes from preferences. If no USUARIO_ID is stored, "0" is sent.
        params.put("prestadorID", String.valueOf(usuarioId));
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        // The boolean is sent as the text "true".
        params.put("devolucao", String.valueOf(true));

        // The tag lets onDestroy cancel this request if the screen closes before it answers.
        VolleyController.getInstance(activity)
                .makeRequest(
                        Request.Method.GET, url, params,
                        solicitacaoVolleyCallback, "SOLICITACAO_CONSULTAR"
                );
    }

    private void consultarFollowUp() {
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true, false);
        String url = getString(R.string.server_url_webservices) + "MensagemChat/MensagemChatBySolicitacaoID_Simples";

        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID()));

        VolleyController.getInstance(activity)
                .makeRequest(
                        Request.Method.GET, url, params,
                        followUpVolleyCallback, "FOLLOW_UP_OBJETOS_LISTAR"
                );
    }

    private void gravarFollowUp() {
        // An empty message never reaches the server and gets no feedback.
        if(!validarFollowUp()) return;

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_follow_up_objeto_enviar_processando), true, false);

        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        String observacao = editFollowUpObs.getText().toString();

        String url = getString(R.string.server_url_webservices) + "MensagemChat/CriarMensagemChat";

        Map<String, String> params = new HashMap<>();
        params.put("PrestadorID", String.valueOf(usuarioId));
        params.put("SolicitacaoID", String.valueOf(objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID()));
        // The message text is sent exactly as typed, without trimming.
        params.put("Mensagem", observacao);

        VolleyController.getInstance(activity)
                .makeRequest(
                        Request.Method.POST, url, params,
                        followUpInsVolleyCallback, "FOLLOW_UP_OBJETOS_INSERIR"
                );
    }

    /**
     * Only an empty string fails. A message of just spaces, such as " ", is not empty and passes.
     */
    private boolean validarFollowUp() {
        boolean valido = true;
        String errorFollowUpMsg = null;

        String observacao = editFollowUpObs.getText().toString();

        if(observacao.isEmpty()) {
            valido = false;
        }

        if(!TextUtils.isEmpty(errorFollowUpMsg))
            Toast.makeText(activity, errorFollowUpMsg, Toast.LENGTH_LONG).show();

        return valido;
    }

    private void cancelar() {
        String strUrl = getString(R.string.server_url_webservices) + "Solicitacao/CancelarSolicitacao";
        // The id and type go in the query string while the POST body parameters stay empty.
        strUrl += "?solicitacaoID=" + String.valueOf(objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
        strUrl += "&tipo=" + "P";

        Map<String, String> params = new HashMap<>();

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_venda_detalhe_cancelar_processando), true, false);

        VolleyController.getInstance(activity)
                .makeRequest(
                        Request.Method.POST, strUrl, params,
                        cancelarVolleyCallback, "SOLICITACAO_CANCELAR"
                );
    }

    /**
     * Creates an empty adapter when a message arrives before the chat list has loaded, so the add
     * always has a target.
     */
    private void listAddChat(MensagemChat mensagemChat) {
        if(adapter == null) {
            List<MensagemChat> list = new ArrayList<>();
            adapter = new MensagemChatVendaAdapter(activity, list);
            recyclerViewFollowUp.setAdapter(adapter);
        }

        adapter.add(mensagemChat);
        setFollowUpHint();
    }

    private void setFollowUpHint() {
        List<MensagemChat> list = adapter.getList();
        // Uses the reply hint only when the newest (last) message came from the client. A null or
        // empty list gets the default hint.
        boolean respostaCliente = list != null && !list.isEmpty() && list.get(list.size() - 1).isCliente();
        editFollowUpObs.setHint(respostaCliente ? R.string.follow_up_observacao_resposta_hint : R.string.follow_up_observacao_hint);
    }

    /**
     * Saves the started request as the active one and tells other components through two local
     * broadcasts, then closes this screen.
     */
    private void iniciarEntrega() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("ATIVO_SOLICITACAO_ID", objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
        editor.putBoolean("ATIVO_VENDA", true);
        // commit writes synchronously, so both values are stored before the broadcasts go out.
        editor.commit();

        Intent intent = new Intent("ACTION_INICIAR_EMBARQUE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        Intent intentAbrirMapa = new Intent("ACTION_ABRIR_MAPA");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentAbrirMapa);

        finish();
    }


    private void atenderServico() {
        // Starts the service on the server, sending the current location when one is known.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_venda_detalhe_atender_processando), true, false);

        String url = getString(R.string.server_url_webservices) + "Prestador/IniciarViagem";
        url += "?solicitacaoID=" + objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID();
        url += "&devolucao=" + "true";
        // Appends coordinates only when the GPS service is bound and has a fix. Otherwise the URL
        // is sent without them.
        url += urlLocationParams();

        Map<String, String> params = new HashMap<>();

        VolleyController.getInstance(activity)
                .makeRequest(
                        Request.Method.POST, url, params,
                        iniciarVolleyCallback, "PRESTADOR_SOLICITACAO_INICIAR"
                );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed rating is applied. A cancelled rating screen leaves the stars and the
        // result untouched.
        if (requestCode == REQUEST_AVALIACAO && resultCode == Activity.RESULT_OK) {
            Avaliacao objAvaliacao = (Avaliacao) data.getSerializableExtra(Avaliacao.EXTRA_KEY);
            objSolicitacaoPrestador.setObjAvaliacao(objAvaliacao);
            // Reads the value back after setting it, so a null Avaliacao in the returned data
            // shows 0 stars.
            float rating = objSolicitacaoPrestador.getObjAvaliacao() == null ? 0 : objSolicitacaoPrestador.getObjAvaliacao().getNota();
            ratingNota.setRating(rating);
            // Forwards the rating screen's data as this activity's own result, so the caller also
            // learns of the new rating.
            setResult(Activity.RESULT_OK, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, using the same application context.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mVendaMensagemChatReceiver);

        // Cancels every tag this screen uses, so no callback runs after the activity is destroyed.
        VolleyController.getInstance(activity).cancelRequest(
                "SOLICITACAO_CONSULTAR",
                "SOLICITACAO_CANCELAR",
                "FOLLOW_UP_OBJETOS_LISTAR",
                "FOLLOW_UP_OBJETOS_INSERIR",
                "PRESTADOR_SOLICITACAO_INICIAR"
        );

        // Closes a still-open dialog so it is not left attached to a destroyed window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a notification when this screen comes to the foreground.
        NotificationUtil.clearNotification(3, this);
        mResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mResume = false;
    }

    /**
     * Unbinds only if a bind was requested. mBound is reset so the next onStart binds fresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mBindRequested) {
            unbindService(mConnection);
            mBindRequested = false;
        }
        // Reset unconditionally, so urlLocationParams never reads a service while the activity is
        // stopped.
        mBound = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(activity, GpsServiceBind.class);
        // A false return means no binding exists; mBindRequested stays false and onStop skips
        // unbindService.
        mBindRequested = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Fills mService once the bind completes. The connection is asynchronous, so mBound may still
     * be false just after onStart.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the binder of GpsServiceBind, the same service named in onStart.
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mService keeps its old reference but is not read while
            // mBound is false.
            mBound = false;
        }
    };

    /**
     * Builds the location query-string suffix. For example, a fix at -23.5, -46.6 gives
     * "&latitude=-23.5&longitude=-46.6". When the service is unbound or has no location, it
     * returns "" and the URL stays unchanged.
     */
    private String urlLocationParams() {
        String urlParams = "";

        if (mBound) {
            Location location = mService.getLocation();
            if(location != null) {
                urlParams += "&latitude=" + location.getLatitude();
                urlParams += "&longitude=" + location.getLongitude();
            }
        }

        return urlParams;
    }
}
