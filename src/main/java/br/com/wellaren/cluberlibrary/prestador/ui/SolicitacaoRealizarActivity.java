/*
 * Shows one in-progress pickup or delivery to the service provider and lets them mark it done or
 * not done. onCreate reads a SolicitacaoAndamentoEntrega from the intent, and carregarDados fills
 * the views and picks a charge or no-charge panel. Confirming a pickup posts to
 * Solicitacao/Coletar, adding the GPS position from the bound GpsServiceBind when one is known.
 * Deliveries, detail and "not done" open other screens with request code 1001, and an OK result
 * from any of them clears the active request. onStart binds the GPS service and onStop unbinds it.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoAndamentoEntrega;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SolicitacaoRealizarActivity extends BaseActivity {

    private static final String TAG = SolicitacaoRealizarActivity.class.getSimpleName();

    /**
     * Holds this activity so anonymous listeners and callbacks can use it as a Context.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;

    /**
     * Every handler reads this without a null check, so the starting intent must carry it under
     * SolicitacaoAndamentoEntrega.EXTRA_KEY.
     */
    private SolicitacaoAndamentoEntrega objSolicitacaoPrestador;

    private TextView textServico;
    private TextView textEndereco;
    private TextView textObs;
    private ImageButton btnImgDetalhe;
    private Button btnRealizado;
    private Button btnNaoRealizado;
    private ViewGroup layoutCobrar;
    private ViewGroup layoutNaoCobrar;
    private ViewGroup layoutDetalhe;
    private TextView textMsg;
    private TextView textValor;
    private TextView textFormaPagamento;
    private TextView textNaoCobrarMsg;
    private TextView textNaoCobrarValor;

    /**
     * Created in realizado and dismissed by both the success and error callbacks.
     */
    private ProgressDialog progressDialog;

    /**
     * mBound is true only between onServiceConnected and a disconnect or onStop. mBindRequested
     * records that bindService was called, so onStop unbinds once per onStart.
     */
    private GpsServiceBind mService;
    private boolean mBound = false;
    private boolean mBindRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_solicitacao_realizar);

        setDisplayHomeAsUpEnabled(true, true);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        objSolicitacaoPrestador = (SolicitacaoAndamentoEntrega) getIntent().getSerializableExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY);

        textServico = findViewById(R.id.solicitacao_realizar_text_servico);
        textEndereco = findViewById(R.id.solicitacao_realizar_text_endereco);
        textObs = findViewById(R.id.solicitacao_realizar_text_obs);
        btnImgDetalhe = findViewById(R.id.solicitacao_realizar_btn_detalhe);
        btnRealizado = findViewById(R.id.solicitacao_realizar_btn_realizado);
        btnNaoRealizado = findViewById(R.id.solicitacao_realizar_btn_nao_realizado);

        layoutCobrar = findViewById(R.id.solicitacao_realizar_layout_cobrar);
        layoutNaoCobrar = findViewById(R.id.solicitacao_realizar_layout_nao_cobrar);
        layoutDetalhe = findViewById(R.id.solicitacao_realizar_layout_detalhe);

        textMsg = findViewById(R.id.solicitacao_realizar_text_msg);
        textValor = findViewById(R.id.solicitacao_realizar_text_valor);
        textFormaPagamento = findViewById(R.id.solicitacao_realizar_text_forma_pagamento);
        textNaoCobrarMsg = findViewById(R.id.solicitacao_realizar_text_nao_cobrar_msg);
        textNaoCobrarValor = findViewById(R.id.solicitacao_realizar_text_nao_cobrar_valor);

        btnImgDetalhe.setOnClickListener(btnInfoClickListener);
        btnRealizado.setOnClickListener(btnRealizadoClickListener);
        btnNaoRealizado.setOnClickListener(btnNaoRealizadoClickListener);

        carregarDados();
    }

    /**
     * Sets the confirm button label by pickup or delivery, fills the service, address and notes,
     * then shows exactly one of the two payment panels based on the amount to collect.
     */
    private void carregarDados() {

        if (objSolicitacaoPrestador.isColeta()) {
            btnRealizado.setText(R.string.solicitacao_realizar_btn_realizado_coleta);
        } else {
            btnRealizado.setText(R.string.solicitacao_realizar_btn_realizado_entrega);
        }

        textServico.setText(objSolicitacaoPrestador.getTipoDescricao(getResources()));

        textEndereco.setText(objSolicitacaoPrestador.getEndereco());
        textObs.setText(objSolicitacaoPrestador.getObs());

        String nomeContato = objSolicitacaoPrestador.getNomeContato();

        // Keeps only the first word of the contact name for the greeting, so "  Maria Silva "
        // becomes "Maria". A null name throws, the exception is swallowed, and the null then
        // selects the message without a name.
        try {
            nomeContato = nomeContato.trim().split(" ")[0];
        } catch (Exception e) {

        }

        // An exact 0.0 means nothing is collected and shows the no-charge panel. Any other value,
        // negatives included, shows the charge panel.
        if (objSolicitacaoPrestador.getValorColetaCobrar() == 0.0) {

            layoutNaoCobrar.setVisibility(View.VISIBLE);

            if (objSolicitacaoPrestador.getValorColetaCobrar() == 0.0) {
                textNaoCobrarValor.setVisibility(View.GONE);
            } else {
                textNaoCobrarValor.setVisibility(View.VISIBLE);
                textNaoCobrarValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoPrestador.getValorColetaCobrar()));
            }

            if (Strings.isNullOrEmpty(nomeContato)) {
                textNaoCobrarMsg.setText(R.string.solicitacao_realizar_label_msg_nao_cobrar_sem_nome);
            } else {
                textNaoCobrarMsg.setText(getString(R.string.solicitacao_realizar_label_msg_nao_cobrar, nomeContato));
            }

        } else {

            // With an amount such as 25.5, the value text is built from R.string.valor with the
            // currency string and the double. getObjFormaPagamento must be non-null on this path.
            layoutCobrar.setVisibility(View.VISIBLE);

            if (Strings.isNullOrEmpty(nomeContato)) {
                textMsg.setText(R.string.solicitacao_realizar_label_msg_cobrar_sem_nome);
            } else {
                textMsg.setText(getString(R.string.solicitacao_realizar_label_msg_cobrar, nomeContato));
            }

            textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoPrestador.getValorColetaCobrar()));

            textFormaPagamento.setText(objSolicitacaoPrestador.getObjFormaPagamento().getDescricao());

        }

        AppUtil.setVisibleTextView(textObs);

    }

    /**
     * A pickup is confirmed in a dialog that calls realizado. A delivery goes to
     * SolicitacaoRealizarEntregaActivity, whose OK result reaches onActivityResult and clears the
     * active request.
     */
    private View.OnClickListener btnRealizadoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (objSolicitacaoPrestador.isColeta()) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.msg_dialog_entrega_coletado)
                        .setPositiveButton(R.string.dialog_entrega_coletado,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        realizado();
                                    }
                                }
                        ).setNegativeButton(R.string.dialog_cancelar,
                        new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog, and nothing is sent.
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }
                ).show();
            } else {
                Intent intent = new Intent(activity, SolicitacaoRealizarEntregaActivity.class);
                intent.putExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY, objSolicitacaoPrestador);
                startActivityForResult(intent, 1001);
            }

        }
    };

    private View.OnClickListener btnNaoRealizadoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            naoRealizado();
        }
    };

    /**
     * A pickup opens the full request detail. A delivery opens the detail of the first
     * destination, so getLstDestino must hold at least one entry.
     */
    private View.OnClickListener btnInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (objSolicitacaoPrestador.isColeta()) {
                Intent intent = new Intent(activity, EntregaSolicitacaoAndamentoDetalheActivity.class);
                intent.putExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY, objSolicitacaoPrestador);
                startActivityForResult(intent, 1001);
            } else {
                Intent intent = new Intent(activity, EntregaAndamentoDetalheActivity.class);
                intent.putExtra(DestinoMercadoria.EXTRA_KEY, (Serializable) objSolicitacaoPrestador.getLstDestino().get(0));
                startActivityForResult(intent, 1001);
            }

        }
    };

    /**
     * Shows a progress dialog that the user cannot cancel, builds the URL and posts it with an
     * empty parameter map. The result arrives in realizadoVolleyCallback.
     */
    private void realizado() {
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_realizar_retirada_processando), true, false);

        String url = getString(R.string.server_url_webservices) + "Solicitacao/Coletar";
        // urlLocationParams must come after solicitacaoID because its parameters start with "&".
        // For ID 42 the URL ends in "Solicitacao/Coletar?solicitacaoID=42&latitude=…&longitude=…",
        // or in "solicitacaoID=42" alone when no position is known.
        url += "?solicitacaoID=" + objSolicitacaoPrestador.getSolicitacaoID();
        url += urlLocationParams();

        HashMap<String, String> parametrosEnvio = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, parametrosEnvio, realizadoVolleyCallback, "PRESTADOR_SOLICITACAO_COLETADO");
    }

    private VolleyCallback realizadoVolleyCallback = new VolleyCallback() {

        // The response body is only logged and is not checked. Any success clears the active
        // request and leaves the screen.
        @Override
        public void onSuccess(JSONObject response) throws JSONException {

            LogUtil.d(TAG, "realizadoVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Toast.makeText(activity, R.string.msg_solicitacao_realizar_retirada_ok, Toast.LENGTH_LONG).show();

            limparSolicitacaoAtiva();

        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "realizadoVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty server message is replaced by the default error text. getMessage must not
            // return null here. The screen stays open so the provider can retry.
            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_solicitacao_realizar_retirada_erro_default);
            }

            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Método para montar url com parametros de localização geografica
     */
    private String urlLocationParams() {

        String url = "";

        if (mBound) {
            Location mLocation = mService.getLocation();

            if (mLocation != null) {
                url += "&latitude=" + mLocation.getLatitude();
                url += "&longitude=" + mLocation.getLongitude();
            }
        }

        return url;
    }

    /**
     * Opens OcorrenciaActivity with the request and destination IDs and EXTRA_ENTREGAS set to
     * true. Its request code 1001 means an OK result there also clears the active request.
     */
    private void naoRealizado() {
        Intent intent = new Intent(activity, OcorrenciaActivity.class);
        intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoPrestador.getSolicitacaoID());
        intent.putExtra(Destino.EXTRA_DESTINO_ID, objSolicitacaoPrestador.getDestinoID());
        intent.putExtra("EXTRA_ENTREGAS", true);
        startActivityForResult(intent, 1001);
    }


    /**
     * commit writes the removal of both active-request keys synchronously, so it is stored before
     * the next screen starts. The flags start NavigationActivity in a fresh task, discarding the
     * back stack, and finish closes this screen as well.
     */
    private void limparSolicitacaoAtiva() {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("ATIVO_SOLICITACAO_ID");
        editor.remove("KEY_ATIVO_DESTINO_ID");
        editor.commit();

        Intent intent = new Intent(activity, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }


    /**
     * Every launch from this screen uses 1001, so an OK result from the detail, delivery or
     * occurrence screen clears the request. A cancelled result or any other result leaves it
     * active.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            limparSolicitacaoAtiva();
        }
    }


    /**
     * The cast to GpsServiceBinder assumes the service runs in this process and returns its local
     * binder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing mBound stops urlLocationParams from reading mService. The stale reference
            // itself is kept.
            mBound = false;
        }
    };


    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds whenever onStart asked to bind, even if the connection was never made or was
        // lost.
        if (mBindRequested) {
            // Unbinds whenever onStart asked to bind, even if the connection was never made or was lost.
            unbindService(mConnection);
            mBindRequested = false;
            mBound = false;
        }
    }

    /**
     * Binds on every start. BIND_AUTO_CREATE creates the service if it is not running. The
     * position becomes available only after onServiceConnected, so a pickup confirmed before then
     * is sent without location.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent binding_intent = new Intent(activity, GpsServiceBind.class);
        activity.bindService(binding_intent, mConnection, Context.BIND_AUTO_CREATE);
        // Set whatever bindService returns, so onStop always calls unbindService after a start.
        mBindRequested = true;
    }

}
