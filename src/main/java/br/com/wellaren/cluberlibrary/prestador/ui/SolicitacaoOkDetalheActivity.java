/*
 * Fills the shared value breakdown layout from a SolicitacaoPrestador extra in one pass at
 * creation. exibirDados works from the parts down to the total. exibirValor hides a row whose
 * amount is zero, exibirLinha takes an explicit visibility, and getValorText formats every amount
 * with the currency symbol. The minimum, factor, subtotal and total rows follow their own rules
 * rather than the zero check.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

/**
 * Fare breakdown of a finished ride: the parts of the fare (or the minimum fare when it applies),
 * the subtotal, the dynamic-fare factor, the discount, the pending balance and the total to
 * collect. Uses the activity_valor_detalhe layout, as ServicoItemDetalheActivity does.
 */
public class SolicitacaoOkDetalheActivity extends BaseActivity {

    private static final String TAG = SolicitacaoOkDetalheActivity.class.getSimpleName();

    /**
     * Set once in onCreate and only read afterwards.
     */
    private SolicitacaoPrestador objSolicitacaoPrestador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valor_detalhe);
        setDisplayHomeAsUpEnabled(true, true);

        // Both callers always pass the request.
        objSolicitacaoPrestador = (SolicitacaoPrestador) getIntent().getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY);

        exibirDados();
    }

    private void exibirDados() {
        ((TextView) findViewById(R.id.valor_detalhe_text_servico)).setText(objSolicitacaoPrestador.getServicoNome());

        // Unlike ServicoItemDetalheActivity, this screen also has a base value row.
        exibirValor(R.id.valor_detalhe_layout_base, R.id.valor_detalhe_text_base, objSolicitacaoPrestador.getValorBase());
        exibirValor(R.id.valor_detalhe_layout_distancia, R.id.valor_detalhe_text_distancia, objSolicitacaoPrestador.getValorDistancia());
        exibirValor(R.id.valor_detalhe_layout_tempo, R.id.valor_detalhe_text_tempo, objSolicitacaoPrestador.getValorTempo());
        exibirValor(R.id.valor_detalhe_layout_retirada_passageiro, R.id.valor_detalhe_text_retirada_passageiro, objSolicitacaoPrestador.getValorRetiradaPassageiro());
        exibirValor(R.id.valor_detalhe_layout_parada_adicional, R.id.valor_detalhe_text_parada_adicional, objSolicitacaoPrestador.getValorParadaAdicional());
        exibirValor(R.id.valor_detalhe_layout_custo_fixo, R.id.valor_detalhe_text_custo_fixo, objSolicitacaoPrestador.getCustoFixo());
        exibirValor(R.id.valor_detalhe_layout_faixa_preco_cidade, R.id.valor_detalhe_text_faixa_preco_cidade, objSolicitacaoPrestador.getValorTotalFaixaPrecoCidade());

        // When the minimum fare applies it replaces the sum of the parts as the subtotal.
        exibirLinha(R.id.valor_detalhe_layout_minimo, R.id.valor_detalhe_text_minimo,
                getValorText(objSolicitacaoPrestador.getValorMinimo()), objSolicitacaoPrestador.isValorMinimo());
        // Shown even when 0, like the total.
        exibirLinha(R.id.valor_detalhe_layout_subtotal, R.id.valor_detalhe_text_subtotal,
                getValorText(objSolicitacaoPrestador.getValorSubtotal()), true);

        double fator = objSolicitacaoPrestador.getFatorTabelaDinamicaAux();
        // Hidden only at exactly 1; for example, 1.2 shows and 1.0 hides.
        exibirLinha(R.id.valor_detalhe_layout_fator, R.id.valor_detalhe_text_fator,
                getString(R.string.valor_detalhe_fator, AppUtil.formatDecimal(fator, 0, 2)), fator != 1);

        // The row hides only when the getter returns 0.
        exibirValor(R.id.valor_detalhe_layout_desconto, R.id.valor_detalhe_text_desconto, objSolicitacaoPrestador.getValorDescontoNegativo());
        // The pending balance is placed after the discount and before the total, and hides when it
        // is 0.
        exibirValor(R.id.valor_detalhe_layout_saldo_pendente, R.id.valor_detalhe_text_saldo_pendente, objSolicitacaoPrestador.getSaldoPendente());
        // The total always shows, even when it is 0.
        exibirLinha(R.id.valor_detalhe_layout_total, R.id.valor_detalhe_text_total,
                getValorText(objSolicitacaoPrestador.getValorTotal()), true);
    }

    /**
     * A part of the fare is listed only when it is not zero.
     */
    private void exibirValor(int layoutId, int textId, double valor) {
        // Example: 0.0 sets the text but hides the row, while 0.01 or -5.0 shows it.
        exibirLinha(layoutId, textId, getValorText(valor), valor != 0);
    }

    /**
     * The text is set before the visibility, even for rows that end up hidden.
     */
    private void exibirLinha(int layoutId, int textId, String texto, boolean visivel) {
        ((TextView) findViewById(textId)).setText(texto);
        findViewById(layoutId).setVisibility(visivel ? View.VISIBLE : View.GONE);
    }

    /**
     * R.string.valor takes two arguments: the currency symbol from R.string.moeda, then the
     * amount.
     */
    private String getValorText(double valor) {
        return getString(R.string.valor, getString(R.string.moeda), valor);
    }
}
