/*
 * Shows a provider's delivery request and lets the provider start the trip. onCreate reads the
 * request id and the ACOMPANHAR flag from the intent, binds the views, then loads the request from
 * Prestador/ColetaDetalhe, because the stored object is still null at that point. The parsed
 * object is cached in objSolicitacaoPrestador, and exibirDados fills the screen from it. In
 * ACOMPANHAR mode the action buttons are shown, and the activity binds to GpsServiceBind between
 * onStart and onStop. That lets the start request to Prestador/IniciarViagem carry the current
 * coordinates. A successful start saves the active id, sends two local broadcasts, opens map
 * navigation to the origin and closes the screen.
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
import br.com.wellaren.cluberlibrary.prestador.adapter.EntregaDestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestadorEntrega;
import br.com.wellaren.cluberlibrary.prestador.fragment.PrevisaoDialogFragment;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Detail screen for one delivery request; the network callbacks, click listeners and service
 * connection all read and write the shared fields below.
 */
public class EntregaSolicitacaoDetalheActivity extends BaseActivity {

    private static final String TAG = EntregaSolicitacaoDetalheActivity.class.getSimpleName();

    public static final int REQUEST_CRUD = 1001;

    /**
     * Intent boolean extra, false when absent; when true the chat, start and forecast buttons are
     * shown and the GPS service is bound in onStart.
     */
    public static final String ARG_ACOMPANHAR = "ACOMPANHAR";

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Taken from the intent, 0 when the extra is missing, and sent as the solicitacaoID parameter
     * of the detail query.
     */
    private long solicitacaoId;
    private boolean mAcompanhar;

    private ProgressDialog progressDialog;

    /**
     * Null until the detail query succeeds; carregarDados uses null to decide whether to query,
     * and exibirDados plus every button listener dereference it without a check.
     */
    private SolicitacaoPrestadorEntrega objSolicitacaoPrestador;

    private TextView textCriadaDatahora;
    private TextView textOrigemEndereco;
    private TextView textOrigemObs;
    private TextView textOrigemDatahora;
    private TextView textOrigemContato;
    private TextView textOrigemEmail;
    private TextView textOrigemCelular;
    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textTipoServico;
    private TextView textValorCobranca;
    private TextView textFormaPagamento;
    private ViewGroup viewLayoutOrigemContato;
    private TableRow trCobrancaTitulo;
    private TableRow trCobrancaValores;
    private RecyclerView recyclerViewDestinos;
    private ImageButton btnChat;
    private Button btnFazer;
    private Button btnPrevisao;

    /**
     * mBindRequested records that bindService returned true, so onStop unbinds only in that case;
     * mBound becomes true only after onServiceConnected, and it gates every use of mService.
     */
    private GpsServiceBind mService;
    private boolean mBound = false;
    private boolean mBindRequested = false;

    /*
     * EVENTS
     */

    private RecyclerViewListenerHack.OnClickListener listDestinoClickListener = new RecyclerViewListenerHack.OnClickListener<DestinoMercadoria>() {
        @Override
        public void onClickListener(View view, int position, DestinoMercadoria item) {
            final DestinoMercadoria objDestino = item;
            // Opens the destination screen with both the whole parent request and the tapped
            // destination, so that screen needs no query of its own.
            Intent intent = new Intent(activity, EntregaDetalheActivity.class);
            intent.putExtra(SolicitacaoPrestadorEntrega.EXTRA_KEY, objSolicitacaoPrestador);
            intent.putExtra(DestinoMercadoria.EXTRA_KEY, objDestino);
            startActivity(intent);
        }
    };

    private View.OnClickListener btnChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the chat screen the request id, a fixed request-type value and the full
            // request object.
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
            intent.putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, 4);
            intent.putExtra(SolicitacaoPrestadorEntrega.EXTRA_KEY, objSolicitacaoPrestador);
            startActivity(intent);
        }
    };

    private View.OnClickListener btnFazerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks for confirmation first; fazer runs only on the positive button, and the null
            // negative listener just closes the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.msg_dialog_entrega_fazer))
                    .setPositiveButton(R.string.dialog_entrega_fazer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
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
            // Opens the forecast dialog for this request id, tagged with the dialog class's simple
            // name.
            PrevisaoDialogFragment.newInstance(objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID(), 0L)
                    .show(getSupportFragmentManager(), PrevisaoDialogFragment.class.getSimpleName());
        }
    };

    /*
     * NETWORK CALLBACKS
     */

    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onSuccess: " + result.toString());
            // The dialog is dismissed before parsing, so a JSONException thrown below still leaves
            // the dialog closed.
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            // The entity arrives as a JSON string nested under this key; getString throws
            // JSONException when the key is absent, and the exception leaves onSuccess before the
            // data view is shown.
            String jsonData = result.getString("SolicitacaoPrestadorEntrega");
            objSolicitacaoPrestador = SolicitacaoPrestadorEntrega.decodeJson(jsonData);

            // Reveals the data view that consultarSolicitacao hid, then fills it.
            setViewDataVisible(true);
            exibirDados();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + error);
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            String errorMessage = error.getMessage();
            // Falls back to the screen's default message when the server gave an empty one; a null
            // message is not handled here.
            if(errorMessage.isEmpty()) {
                errorMessage = getString(R.string.msg_solicitacao_detalhe_erro_default);
            }
            // Retry goes through carregarDados, which queries again because no object was stored
            // on failure.
            showErrorView(errorMessage, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback iniciarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "iniciarVolleyCallback: onSuccess: " + result.toString());
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            // The trip starts locally only on success; on failure only a toast is shown and the
            // screen stays open.
            iniciar();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "iniciarVolleyCallback: onError: " + error);
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            String errorMessage = error.getMessage();
            if(errorMessage.isEmpty()) {
                errorMessage = getString(R.string.msg_entrega_solicitacao_detalhe_iniciar_erro_default);
            }

            Toast.makeText(EntregaSolicitacaoDetalheActivity.this.activity, errorMessage, Toast.LENGTH_LONG).show();
        }
    };

    /*
     * PRIVATE
     */

    private void prepararViews() {
        // All three buttons follow the ACOMPANHAR flag together, but exibirChat later sets the
        // chat button's visibility again once data is shown.
        if(mAcompanhar) {
            btnChat.setVisibility(View.VISIBLE);
            btnFazer.setVisibility(View.VISIBLE);
            btnPrevisao.setVisibility(View.VISIBLE);
        } else {
            btnChat.setVisibility(View.GONE);
            btnFazer.setVisibility(View.GONE);
            btnPrevisao.setVisibility(View.GONE);
        }
    }

    private void carregarDados() {
        // A cached object is redisplayed without a network round trip; otherwise the detail query
        // runs and its callback calls exibirDados.
        if(this.objSolicitacaoPrestador == null) {
            consultarSolicitacao();
        } else {
            exibirDados();
        }
    }

    private void exibirDados() {

        // Runs before the fields are filled and overrides the chat visibility that prepararViews
        // set.
        exibirChat();

        Solicitacao objSolicitacao = objSolicitacaoPrestador.getObjSolicitacao();

        textNumeroPedido.setText(String.valueOf(objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID()));
        textStatus.setText(objSolicitacaoPrestador.getStatusSolicitacaoDesc());
        textCriadaDatahora.setText(getDateText(objSolicitacao.getDataHoraCriacao()));
        textTipoServico.setText(objSolicitacaoPrestador.getServicoNome());

        textOrigemEndereco.setText(objSolicitacao.getOrigemEndereco());
        textOrigemObs.setText(objSolicitacao.getOrigemObservacao());
        textOrigemDatahora.setText(getDateText(objSolicitacao.getDataHoraColeta()));
        // The contact block is hidden only when name, email and phone are all empty; if any one is
        // present, the whole block shows and empty fields are still set.
        if(TextUtils.isEmpty(objSolicitacao.getNomeContato()) && TextUtils.isEmpty(objSolicitacao.getEmailContato()) && TextUtils.isEmpty(objSolicitacao.getCelularContato())) {
            viewLayoutOrigemContato.setVisibility(View.GONE);
        } else {
            viewLayoutOrigemContato.setVisibility(View.VISIBLE);
            textOrigemContato.setText(objSolicitacao.getNomeContato());
            textOrigemEmail.setText(objSolicitacao.getEmailContato());
            textOrigemCelular.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, objSolicitacao.getCelularContato()));
        }

        // A charge of exactly 0 hides both charge rows; any other value is formatted through the
        // valor string with the currency string, e.g. the value 25.5 with the screen's currency.
        if(objSolicitacaoPrestador.getObjSolicitacao().getValorColetaCobrar() == 0) {
            trCobrancaTitulo.setVisibility(View.GONE);
            trCobrancaValores.setVisibility(View.GONE);
        } else {
            textValorCobranca.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoPrestador.getObjSolicitacao().getValorColetaCobrar()));
            // With no payment method, both the text and the icon are cleared so that values from a
            // previous display do not remain.
            if(objSolicitacaoPrestador.getObjFormaPagamento() != null) {
                textFormaPagamento.setText(objSolicitacaoPrestador.getObjFormaPagamento().getDescricao());
                textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(objSolicitacaoPrestador.getObjFormaPagamento().getDrawable(getResources()), null, null, null);
            } else {
                textFormaPagamento.setText(null);
                textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            trCobrancaTitulo.setVisibility(View.VISIBLE);
            trCobrancaValores.setVisibility(View.VISIBLE);
        }

        AppUtil.setVisibleTextView(textOrigemObs);
        AppUtil.setVisibleTextView(textOrigemDatahora);
        AppUtil.setVisibleTextView(textOrigemContato);
        AppUtil.setVisibleTextView(textOrigemEmail);
        AppUtil.setVisibleTextView(textOrigemCelular);

        // A new adapter is built on every display, so a reload replaces the destination list
        // instead of appending to it.
        recyclerViewDestinos.setAdapter(new EntregaDestinoDetalheAdapter(activity, objSolicitacaoPrestador.getLstDestino(), listDestinoClickListener, null));
    }

    private String getDateText(Date dateTime) {
        // A missing date shows as an empty string rather than failing in the formatter.
        return dateTime == null ? "" : AppUtil.formatDateTime(dateTime);
    }

    private void consultarSolicitacao() {
        // Indeterminate and not cancelable, so only a callback or onDestroy closes this dialog.
        progressDialog = ProgressDialog.show(
                activity,
                "",
                getString(R.string.msg_solicitacao_detalhe_processando),
                true,
                false);

        // Hides both the error view and the data view, so only the progress dialog is visible
        // while loading.
        hideErrorView();
        setViewDataVisible(false);
        String url = getString(R.string.server_url_webservices) + "Prestador/ColetaDetalhe";

        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(solicitacaoId));

        // The tag lets onDestroy cancel this request if it is still pending.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, "SOLICITACAO_CONSULTAR");
    }

    private void exibirChat() {
        // The preference defaults to false, so chat shows only when it is set and the request
        // allows client–provider or admin chat.
        if(sharedPreferences.getBoolean("EXIBE_CHAT_ENTREGA", false)
                && (objSolicitacaoPrestador.showChatColetaClientePrestador() || objSolicitacaoPrestador.showChatColetaAdmin())) {
            btnChat.setVisibility(View.VISIBLE);
        } else {
            btnChat.setVisibility(View.GONE);
        }
    }

    private void fazer() {
        progressDialog = ProgressDialog.show(
                activity,
                "",
                getString(R.string.msg_entrega_solicitacao_detalhe_iniciar_processando),
                true,
                false);

        String url = getString(R.string.server_url_webservices) + "Prestador/IniciarViagem";
        // The id and the coordinates travel in the query string; the POST body map stays empty.
        url += "?solicitacaoID=" + objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID();

        url += urlLocationParams();

        Map<String, String> params = new HashMap<>();

        // Tagged so that onDestroy can cancel it along with the detail query.
        VolleyController.getInstance(EntregaSolicitacaoDetalheActivity.this).makeRequest(Request.Method.POST, url, params, iniciarVolleyCallback, "PRESTADOR_SOLICITACAO_INICIAR");
    }

    private String urlLocationParams() {
        String urlLocationParams = "";
        // Returns an empty string unless the service is bound and has a fix; e.g. latitude -23.5
        // and longitude -46.6 give "&latitude=-23.5&longitude=-46.6".
        if(mBound) {
            Location location = mService.getLocation();
            if (location != null) {
                urlLocationParams += "&latitude=" + location.getLatitude();
                urlLocationParams += "&longitude=" + location.getLongitude();
            }
        }
        return urlLocationParams;
    }

    private void iniciar() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("ATIVO_SOLICITACAO_ID", objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
        // commit writes synchronously, so the active id is stored before the broadcasts go out and
        // before finish.
        editor.commit();

        // Sending broadcast
        Intent intent = new Intent("ACTION_INICIAR_EMBARQUE");
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // Sending broadcast
        intent = new Intent("ACTION_ABRIR_MAPA");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // Starts navigation to the pickup origin, then finish closes the screen, since the trip is
        // now active.
        AppUtil.openMapsNavigation(activity, objSolicitacaoPrestador.getObjSolicitacao().getOrigemLat(), objSolicitacaoPrestador.getObjSolicitacao().getOrigemLon());

        finish();
    }

    /*
     * APP LIFE CYCLE
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_solicitacao_detalhe);

        setDisplayHomeAsUpEnabled(true, true);

        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Defaults apply when the extras are absent: id 0 and ACOMPANHAR off.
        solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
        mAcompanhar = getIntent().getBooleanExtra(ARG_ACOMPANHAR, false);

        textCriadaDatahora = findViewById(R.id.entrega_detalhe_text_criada_datahora);
        textOrigemEndereco = findViewById(R.id.entrega_detalhe_text_origem_endereco);
        textOrigemObs = findViewById(R.id.entrega_detalhe_text_origem_obs);
        textOrigemDatahora = findViewById(R.id.entrega_detalhe_text_origem_datahora);
        textOrigemContato = findViewById(R.id.entrega_detalhe_text_origem_contato);
        textOrigemEmail = findViewById(R.id.entrega_detalhe_text_origem_contato_email);
        textOrigemCelular = findViewById(R.id.entrega_detalhe_text_origem_contato_celular);
        textStatus = findViewById(R.id.entrega_detalhe_text_status);
        textNumeroPedido = findViewById(R.id.entrega_detalhe_text_numero_pedido);
        textTipoServico = findViewById(R.id.entrega_detalhe_text_tipo_servico);
        textValorCobranca = findViewById(R.id.entrega_detalhe_text_valor_cobranca);
        textFormaPagamento = findViewById(R.id.entrega_detalhe_text_forma_pagamento);

        viewLayoutOrigemContato = findViewById(R.id.entrega_detalhe_layout_origem_contato);
        recyclerViewDestinos = findViewById(R.id.entrega_solicitacao_detalhe_recyclerView_destino);
        btnChat = findViewById(R.id.solicitacao_detalhe_btn_chat);
        btnFazer = findViewById(R.id.solicitacao_detalhe_btn_fazer);
        btnPrevisao = findViewById(R.id.solicitacao_detalhe_btn_previsao);

        trCobrancaTitulo = findViewById(R.id.entrega_detalhe_tablerow_cobranca_titulo);
        trCobrancaValores = findViewById(R.id.entrega_detalhe_tablerow_cobranca_valores);
        // The charge rows start hidden, and exibirDados shows them only for a non-zero charge.
        trCobrancaTitulo.setVisibility(View.GONE);
        trCobrancaValores.setVisibility(View.GONE);

        btnChat.setOnClickListener(btnChatClickListener);
        btnFazer.setOnClickListener(btnFazerClickListener);
        btnPrevisao.setOnClickListener(btnPrevisaoClickListener);

        // Layout Manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewDestinos.setLayoutManager(linearLayoutManager);

        // ItemDecoration
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        recyclerViewDestinos.setHasFixedSize(false);
        recyclerViewDestinos.addItemDecoration(itemDecoration);

        // prepararViews must run before carregarDados so that the chat rule in exibirDados takes
        // precedence.
        prepararViews();
        carregarDados();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling both tags keeps callbacks from touching views after destruction; dismissing
        // the dialog keeps its window from outliving the activity.
        VolleyController.getInstance(activity).cancelRequest("SOLICITACAO_CONSULTAR", "PRESTADOR_SOLICITACAO_INICIAR");
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (mBindRequested) {
            unbindService(mConnection);
            mBindRequested = false;
        }
        mBound = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding happens only in ACOMPANHAR mode; otherwise mBound stays false, but the start
        // button is hidden then anyway.
        if(mAcompanhar) {
            // Bind to GpsServiceBind
            Intent intent = new Intent(activity, GpsServiceBind.class);
            mBindRequested = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to GpsServiceBind, cast the IBinder and get the service instance
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            // The cast needs the service to return its own binder type; mService is used only
            // after mBound is set just below.
            mService = binder.getService();

            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service connection drops; clearing the flag makes urlLocationParams
            // skip mService until the next connection.
            mBound = false;
        }
    };
}
