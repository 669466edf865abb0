/*
 * Shows one scheduled request passed in through the launching Intent and lets the provider take
 * it, give it up, or start it now. onCreate binds the views, reads the user id from shared
 * preferences and calls exibirDados. exibirDados fills the texts and chooses which sections and
 * action buttons are visible from the request's flags and a stored config value. Each button asks
 * for confirmation first. Then assumir, desistir or encontrarPassageiro shows a blocking progress
 * dialog and posts to the web service through VolleyController. The matching callback dismisses
 * the dialog and either updates the buttons and sets RESULT_OK, or, for encontrarPassageiro,
 * records the request in preferences, broadcasts a request to open the map and finishes.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.DestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AgendamentoDetalheActivity extends BaseActivity {

    private static final String TAG = AgendamentoDetalheActivity.class.getSimpleName();

    public static final int REQUEST_AGENDAMENTO = 1001;

    private Activity activity;

    private SharedPreferences sharedPreferences;

    /**
     * Logged-in provider id from the "USUARIO_ID" preference, or 0 when it is absent. It is sent
     * as prestadorID and compared with the request's provider to pick the buttons.
     */
    private long usuarioId;
    /**
     * Set once in onCreate from the Intent extra and then read by the display code and by all
     * three network calls.
     */
    private SolicitacaoPrestador objSolicitacaoPrestador;

    private ImageView imgCliente;
    private TextView textClienteNome;
    private TextView textClienteNota;
    private TextView textServicoNome;
    private TextView textNumeroPedido;
    private TextView textValor;
    private TextView textValorPrestador;
    private TextView textValorRetiradaPassageiro;
    private TextView textCustoKmTotal;
    private TextView textDataHora;
    private TextView textEnderecoOrigem;
    private TextView textOrigemObservacao;
    private TextView textClienteViagens;
    private RecyclerView recyclerViewDestino;
    private ViewGroup viewCliente;
    private ViewGroup viewEndereco;
    private ViewGroup viewValor;
    private ViewGroup viewValorPrestador;
    private ViewGroup viewValorRetiradaPassageiro;
    private ViewGroup viewCustoKmTotal;
    private Button btnAssumir;
    private Button btnDesistir;
    private Button btnEncontrarPassageiro;

    /**
     * Shared by the three network calls. Each callback dismisses it, and onDestroy dismisses it if
     * it is still showing, so the dialog does not outlive the activity's window.
     */
    private ProgressDialog progressDialog;

    /**
     * The server call only happens from the positive button. The negative button just closes the
     * dialog, and no state changes.
     */
    private View.OnClickListener btnAssumirClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_agendamento_assumir)
                    .setPositiveButton(R.string.dialog_agendamento_assumir, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            assumir();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };

    private View.OnClickListener btnDesistirClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_agendamento_desistir)
                    .setPositiveButton(R.string.dialog_agendamento_desistir, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            desistir();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };

    private View.OnClickListener btnEncontrarPassageiroClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_agendamento_encontrar_passageiro)
                    .setPositiveButton(R.string.dialog_agendamento_encontrar_passageiro, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            encontrarPassageiro();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agendamento_detalhe);
        setDisplayHomeAsUpEnabled(true, true);

        // Registers the error view and the data view with BaseActivity so it can switch between
        // them.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        // Cache reference to shared preferences object.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // exibirDados dereferences this object at once with no null check, so the launcher must
        // put it under SolicitacaoPrestador.EXTRA_KEY.
        SolicitacaoPrestador objSolicitacaoPrestadorTemp = (SolicitacaoPrestador)getIntent().getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY);
        objSolicitacaoPrestador = objSolicitacaoPrestadorTemp;

        textEnderecoOrigem = findViewById(R.id.agendamento_detalhe_text_endereco);
        textOrigemObservacao = findViewById(R.id.agendamento_detalhe_text_origem_observacao);
        textNumeroPedido = findViewById(R.id.agendamento_detalhe_text_numero_pedido);
        textValor = findViewById(R.id.agendamento_detalhe_text_valor);
        textValorPrestador = findViewById(R.id.agendamento_detalhe_text_valor_prestador);
        textValorRetiradaPassageiro = findViewById(R.id.agendamento_detalhe_text_valor_retirada_passageiro);
        textCustoKmTotal = findViewById(R.id.agendamento_detalhe_text_custo_km_total);
        recyclerViewDestino = findViewById(R.id.agendamento_detalhe_recyclerView);
        textDataHora = findViewById(R.id.agendamento_detalhe_datahora);

        viewCliente = findViewById(R.id.agendamento_detalhe_layout_cliente);
        viewEndereco = findViewById(R.id.agendamento_detalhe_layout_endereco);
        viewValor = findViewById(R.id.agendamento_detalhe_layout_valor);
        viewValorPrestador = findViewById(R.id.agendamento_detalhe_layout_valor_prestador);
        viewValorRetiradaPassageiro = findViewById(R.id.agendamento_detalhe_layout_valor_retirada_passageiro);
        viewCustoKmTotal = findViewById(R.id.agendamento_detalhe_layout_custo_km_total);

        imgCliente = findViewById(R.id.agendamento_detalhe_img_cliente);
        textClienteNome = findViewById(R.id.agendamento_detalhe_text_cliente_nome);
        textClienteNota = findViewById(R.id.agendamento_detalhe_text_cliente_nota);
        textClienteViagens = findViewById(R.id.agendamento_detalhe_text_cliente_viagens_realizadas);
        textServicoNome = findViewById(R.id.agendamento_detalhe_text_tipo_servico);

        btnAssumir = findViewById(R.id.agendamento_detalhe_btn_assumir);
        btnDesistir = findViewById(R.id.agendamento_detalhe_btn_desistir);
        btnEncontrarPassageiro = findViewById(R.id.agendamento_detalhe_btn_encontrar_passageiro);
        btnAssumir.setOnClickListener(btnAssumirClickListener);
        btnDesistir.setOnClickListener(btnDesistirClickListener);
        btnEncontrarPassageiro.setOnClickListener(btnEncontrarPassageiroClickListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // Connect layout to behaviour.
        recyclerViewDestino.setLayoutManager(linearLayoutManager);
        // The destination list's size depends on its adapter content, so fixed size is turned off.
        recyclerViewDestino.setHasFixedSize(false);

        // This must be read before exibirDados, because the button choice compares it with the
        // request's prestadorID.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        exibirDados();
    }

    private void exibirDados() {
        Solicitacao objSolicitacao = objSolicitacaoPrestador.getObjSolicitacao();
        // Formats the scheduled time in a two-digit-year pattern, for example 07/03/25 14:30.
        textDataHora.setText(AppUtil.formatDateTime(objSolicitacao.getDataHoraAgendamento(), "dd/MM/yy HH:mm"));
        textServicoNome.setText(objSolicitacaoPrestador.getServicoNome());
        textNumeroPedido.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));

        // All four amounts use the R.string.valor pattern, with the currency string as the first
        // argument and the amount as the second. They are filled in even when their rows are
        // hidden further down.
        textValor.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getValor()));
        textValorPrestador.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getValorPrestador()));
        textValorRetiradaPassageiro.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getValorRetiradaPassageiro()));
        textCustoKmTotal.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoPrestador.getCustoKMTotal()));

        if (objSolicitacaoPrestador.isExibeCliente()) {
            viewCliente.setVisibility(View.VISIBLE);

            // Loads the photo only when a source is given. A half-size thumbnail loads first, and
            // DiskCacheStrategy.RESOURCE caches the decoded result on disk.
            if (!TextUtils.isEmpty(objSolicitacaoPrestador.getClienteFoto())) {
                Glide.with(activity)
                        .load(objSolicitacaoPrestador.getClienteFoto())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(imgCliente);
            }

            textClienteNome.setText(objSolicitacaoPrestador.getClienteNome());
            textClienteNota.setText(getString(R.string.nota, objSolicitacaoPrestador.getClienteNota()));
            textClienteViagens.setText(String.valueOf(objSolicitacaoPrestador.getClienteViagensRealizadas()));
        } else {
            viewCliente.setVisibility(View.GONE);
        }

        if (objSolicitacaoPrestador.isExibeEndereco()) {
            viewEndereco.setVisibility(View.VISIBLE);
            textEnderecoOrigem.setText(objSolicitacao.getOrigemEndereco());
            textOrigemObservacao.setText(objSolicitacao.getOrigemObservacao());
            // TextUtils.isEmpty is true for both null and "", so in either case the observation
            // row collapses instead of showing blank.
            textOrigemObservacao.setVisibility(TextUtils.isEmpty(objSolicitacao.getOrigemObservacao()) ? View.GONE : View.VISIBLE);
            // The destination adapter is attached only when the address section is shown.
            // Otherwise the list stays without an adapter.
            recyclerViewDestino.setAdapter(new DestinoDetalheAdapter(activity, objSolicitacaoPrestador.getLstDestino()));
        } else {
            viewEndereco.setVisibility(View.GONE);
        }

        viewValor.setVisibility(objSolicitacaoPrestador.isValorVisivel() ? View.VISIBLE : View.GONE);

        if (objSolicitacaoPrestador.isValorPrestadorVisivel()) {
            viewValorPrestador.setVisibility(View.VISIBLE);
            // Inside the provider-value section, the pickup and per-km rows appear only for
            // amounts above zero. For example, a cost of 0 hides that row while the provider value
            // stays visible.
            viewValorRetiradaPassageiro.setVisibility(objSolicitacaoPrestador.getValorRetiradaPassageiro() > 0 ? View.VISIBLE : View.GONE);
            viewCustoKmTotal.setVisibility(objSolicitacaoPrestador.getCustoKMTotal() > 0 ? View.VISIBLE : View.GONE);
        } else {
            viewValorPrestador.setVisibility(View.GONE);
            viewValorRetiradaPassageiro.setVisibility(View.GONE);
            viewCustoKmTotal.setVisibility(View.GONE);
        }

        // The config value chooses who may act on a scheduled request. If the preference is
        // absent, ClUber.Defaults supplies it.
        int configAssumir = sharedPreferences.getInt("CONFIG_ASSUMIR_AGENDAMENTO", ClUber.Defaults.CONFIG_ASSUMIR_AGENDAMENTO);
        // Trace of the button choice. With no provider (0) and config 1, only "assumir" shows.
        // With a provider equal to usuarioId and config 1, "encontrar" and "desistir" show. With
        // no provider and config 2, only "encontrar" shows, because "desistir" is hidden whenever
        // config is 2. Config 0 with any provider falls to the last branch, and every button is
        // hidden.
        if ((objSolicitacao.getPrestadorID() == 0) && (configAssumir == 1)) {
            btnAssumir.setVisibility(View.VISIBLE);
            btnEncontrarPassageiro.setVisibility(View.GONE);
            btnDesistir.setVisibility(View.GONE);
        } else if (((objSolicitacao.getPrestadorID() == usuarioId) && (configAssumir != 0)) || ((objSolicitacao.getPrestadorID() == 0) && (configAssumir == 2))) {
            btnAssumir.setVisibility(View.GONE);
            btnEncontrarPassageiro.setVisibility(View.VISIBLE);
            btnDesistir.setVisibility((configAssumir == 2) ? View.GONE : View.VISIBLE);
        } else {
            btnAssumir.setVisibility(View.GONE);
            btnEncontrarPassageiro.setVisibility(View.GONE);
            btnDesistir.setVisibility(View.GONE);
        }
    }

    /**
     * The ids travel in the query string, and mapParam is sent empty, so the POST body carries no
     * form fields. The dialog is indeterminate and cannot be cancelled, which blocks input until a
     * callback dismisses it.
     */
    private void assumir() {
        progressDialog = ProgressDialog.show(activity,
                "",
                getString(R.string.msg_agendamento_detalhe_assumir_processando),
                true, false);

        String url = getString(R.string.server_url_webservices) + "Prestador/AssumirSolicitacao";
        url += "?solicitacaoID=" + objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID();
        url += "&prestadorID=" + usuarioId;

        HashMap<String, String> mapParam = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, mapParam,
                assumirVolleyCallback, "PRESTADOR_SOLICITACAO_ASSUMIR");
    }

    private void desistir() {
        progressDialog = ProgressDialog.show(activity,
                "",
                getString(R.string.msg_agendamento_detalhe_desistir_processando),
                true, false);

        String url = getString(R.string.server_url_webservices) + "Prestador/DesistirSolicitacao";
        url += "?solicitacaoID=" + objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID();
        url += "&prestadorID=" + usuarioId;

        HashMap<String, String> mapParam = new HashMap<>();

        // This uses the same tag as assumir, so the cancel in onDestroy also covers this request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, mapParam,
                desistirVolleyCallback, "PRESTADOR_SOLICITACAO_ASSUMIR");
    }

    private void encontrarPassageiro() {
        // The key must match the one iniciarEmbarque writes character for character, trailing
        // space included. Otherwise this check would never see a stored next request.
        if (sharedPreferences.getLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 0) == 0) {
            progressDialog = ProgressDialog.show(activity,
                    "",
                    getString(R.string.msg_agendamento_detalhe_encontrar_passageiro_processando),
                    true, false);

            String url = getString(R.string.server_url_webservices) + "Prestador/AceitarSolicitacao";
            url += "?solicitacaoID=" + objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID();
            url += "&prestadorID=" + usuarioId;
            url += "&iniciarAgendamento=true";

            HashMap<String, String> mapParam = new HashMap<>();

            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, mapParam,
                    encontrarPassageiroVolleyCallback, "PRESTADOR_SOLICITACAO_ACEITAR");
        } else {
            // Próxima viagem já está configurada, não podendo mais alterar a próxima viagem.
            Toast.makeText(activity,
                    R.string.msg_agendamento_detalhe_encontrar_passageiro_proxima_viagem,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs only after the server accepts the request. The first slot takes it when no active
     * request is stored; otherwise it goes into the next-request slot. commit writes
     * synchronously, so the value is in place before the broadcast and finish.
     */
    private void iniciarEmbarque() {
        if (sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0 ) == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("ATIVO_SOLICITACAO_ID", objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
            editor.commit();
        } else {
            // A viagem ativa já existe; guarda esta como a próxima.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("ATIVO_PROXIMA_SOLICITACAO_ID ", objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
            editor.commit();
        }

        // Ask map screen to open.
        Intent intent = new Intent("ACTION_ABRIR_MAPA");
        // A local broadcast reaches only receivers registered in this app's process. Whatever
        // listens for "ACTION_ABRIR_MAPA" opens the map.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // Finish activity.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed first so it does not outlive the window being destroyed. Pending
        // requests are then cancelled by tag so no callback runs against this finished activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        VolleyController.getInstance(activity)
                .cancelRequest(  "PRESTADOR_SOLICITACAO_ASSUMIR"
                                ,"PRESTADOR_SOLICITACAO_ACEITAR" );
    }

    private VolleyCallback assumirVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "assumirVolleyCallback: onSuccess: " + result.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // These are the same states exibirDados sets when the request belongs to this user,
            // but set directly, without re-reading the preferences.
            btnAssumir.setVisibility(View.GONE);
            btnEncontrarPassageiro.setVisibility(View.VISIBLE);
            btnDesistir.setVisibility(View.VISIBLE);

            AppUtil.showAlertDialogOK(activity, R.string.msg_agendamento_detalhe_assumir_ok);

            // RESULT_OK tells a caller that started this screen for a result that the request's
            // state changed. It is set only on success.
            setResult(Activity.RESULT_OK);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "assumirVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty server message falls back to a generic text for this action, so the toast
            // is never blank.
            String message = error.getMessage();
            if (message.isEmpty()) {
                message = getString(R.string.msg_agendamento_detalhe_assumir_erro_default);
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallback desistirVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "desistirVolleyCallback: onSuccess: " + result.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Giving up returns the buttons to the "no provider" layout, with only "assumir"
            // visible.
            btnAssumir.setVisibility(View.VISIBLE);
            btnEncontrarPassageiro.setVisibility(View.GONE);
            btnDesistir.setVisibility(View.GONE);

            AppUtil.showAlertDialogOK(activity, R.string.msg_agendamento_detalhe_desistir_ok);

            setResult(Activity.RESULT_OK);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "desistirVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String message = error.getMessage();
            if (message.isEmpty()) {
                message = getString(R.string.msg_agendamento_detalhe_desistir_erro_default);
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallback encontrarPassageiroVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "encontrarPassageiroVolleyCallback: onSuccess: " + result.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // iniciarEmbarque finishes the activity, so this screen closes on success instead of
            // updating its buttons.
            iniciarEmbarque();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "encontrarPassageiroVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String message = error.getMessage();
            if (message.isEmpty()) {
                // This reads the string through the activity reference, like the other error
                // fallbacks that show a generic text.
                message = activity.getString(R.string.msg_agendamento_detalhe_encontrar_passageiro_erro_default);
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

}
