/*
 * Shows the end-of-trip screen for a finished request, telling the provider either to charge the
 * client or that payment was made through the app, with the total and the client's first name. Ads
 * come first from the ModelAnuncios extra and later from local ACTION_ANUNCIO_GET broadcasts,
 * which replace the footer ads. The rating button passes the request and ads on to
 * AvaliacaoActivity and closes this screen.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.ListaAnuncios;
import br.com.wellaren.cluberlibrary.prestador.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.view.AnuncioView;

public class SolicitacaoOkActivity extends BaseActivity {

    public static final String TAG = SolicitacaoOkActivity.class.getSimpleName();

    private Activity activity;

    private SolicitacaoPrestador objSolicitacaoPrestador;
    /**
     * May be null when no ads were passed; carregarAnuncio then leaves the ad view hidden.
     */
    private ModelAnuncios objModelAnuncios;

    private ViewGroup layoutCobrar;
    private ViewGroup layoutNaoCobrar;
    private ViewGroup layoutDetalhe;

    private TextView textMsg;
    private TextView textValor;
    private TextView textFormaPagamento;

    private TextView textNaoCobrarMsg;
    private TextView textNaoCobrarValor;

    private Button btnAvaliacao;
    private AnuncioView anuncioView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_ok);

        activity = SolicitacaoOkActivity.this;

        objSolicitacaoPrestador = (SolicitacaoPrestador) getIntent().getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY);
        objModelAnuncios = (ModelAnuncios) getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY);

        layoutCobrar = findViewById(R.id.solicitacao_ok_layout_cobrar);
        layoutNaoCobrar = findViewById(R.id.solicitacao_ok_layout_nao_cobrar);
        layoutDetalhe = findViewById(R.id.solicitacao_ok_layout_detalhe);

        textMsg = findViewById(R.id.solicitacao_ok_text_msg);
        textValor = findViewById(R.id.solicitacao_ok_text_valor);
        textFormaPagamento = findViewById(R.id.solicitacao_ok_text_forma_pagamento);
        textNaoCobrarMsg = findViewById(R.id.solicitacao_ok_text_nao_cobrar_msg);
        textNaoCobrarValor = findViewById(R.id.solicitacao_ok_text_nao_cobrar_valor);

        btnAvaliacao = findViewById(R.id.solicitacao_ok_btn_avaliacao);
        anuncioView = findViewById(R.id.solicitacao_ok_anuncio_view);

        btnAvaliacao.setOnClickListener(btnAvaliacaoClickListener);
        layoutDetalhe.setOnClickListener(layoutDetalheClickListener);

        // Ads load before the request data; the receiver is registered only after both, so later
        // broadcasts replace the ads set here.
        carregarAnuncio();
        carregarDados();

        IntentFilter intentFilter = new IntentFilter("ACTION_ANUNCIO_GET");
        // Registered on the application context's manager; onDestroy unregisters through the same
        // instance.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAnuncioReceiver, intentFilter);
    }

    private void carregarDados() {
        // Both layouts start hidden, and exactly one of them is shown below based on the payment
        // type.
        layoutCobrar.setVisibility(View.GONE);
        layoutNaoCobrar.setVisibility(View.GONE);

        String clienteNome = objSolicitacaoPrestador.getClienteNome();

        // Only the client's first name is shown
        try {
            // For example "  Maria Souza " trims to "Maria Souza" and splits to "Maria"; a null
            // name throws inside the try and stays null.
            clienteNome = clienteNome.trim().split(" ")[0];
        } catch (Exception ignored) {
        }

        // Paid through the app: the screen only reports the total, without showing a payment
        // method.
        if (objSolicitacaoPrestador.isPagamentoViaApp()) {
            layoutNaoCobrar.setVisibility(View.VISIBLE);
            textNaoCobrarValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoPrestador.getValorTotal()));
            textNaoCobrarMsg.setText(getString(R.string.solicitacao_ok_label_msg_nao_cobrar, clienteNome));
        }
        else {
            layoutCobrar.setVisibility(View.VISIBLE);
            textMsg.setText(getString(R.string.solicitacao_ok_label_msg_cobrar, clienteNome));
            textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoPrestador.getValorTotal()));
            textFormaPagamento.setText(objSolicitacaoPrestador.getTipoPagamentoDesc());
        }
    }

    /**
     * The ad view starts hidden; the footer list goes to the view and the full-screen list goes to
     * AnuncioActivity.
     */
    private void carregarAnuncio() {
        anuncioView.setVisibility(View.GONE);

        if (objModelAnuncios != null) {
            ListaAnuncios listaAnuncios = objModelAnuncios.getAnunciosFinalizarViagem();

            // Without the end-of-trip ad list nothing is passed on, and the view stays hidden.
            if (listaAnuncios != null) {
                anuncioView.setAnuncios(listaAnuncios.getListaRodape());
                AnuncioActivity.shouldAndOpenActivity(activity, listaAnuncios.getListaTela(), TAG);
            }
        }
    }

    private View.OnClickListener btnAvaliacaoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, AvaliacaoActivity.class);
            intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
            intent.putExtra(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from the rating screen
            // does not return here.
            finish();
        }
    };

    private View.OnClickListener layoutDetalheClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, SolicitacaoOkDetalheActivity.class);
            intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
            startActivity(intent);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver so broadcasts can no longer reach this activity's views after
        // it is destroyed.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAnuncioReceiver);
    }

    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());

            // Takes the ads carried by the broadcast and replaces only the footer ads; a missing
            // end-of-trip list passes null to the view.
            if (intent.getAction().equals("ACTION_ANUNCIO_GET")) {
                ModelAnuncios objModelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
                ListaAnuncios listaAnuncios = objModelAnuncios.getAnunciosFinalizarViagem();
                anuncioView.setAnuncios(listaAnuncios == null ? null : listaAnuncios.getListaRodape());
            }
        }
    };

}
