/*
 * Fills the shared value breakdown layout from a CalculoServicoItem extra in one pass at creation.
 * exibirDados sets each row through exibirValor, which hides zero amounts, or through exibirLinha,
 * which takes its own visibility rule. The subtotal and total always show, and the factor shows
 * only when it is not 1.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

/**
 * Breakdown of the value calculated for a street-hail ride: the parts of the fare, the subtotal,
 * the dynamic-fare factor and the total. Without a destination (EXTRA_FLAG_DESTINO false) the
 * subtotal and total are shown as starting values, as MacanetaActivity shows the total. Uses the
 * activity_valor_detalhe layout, as SolicitacaoOkDetalheActivity does.
 */
public class ServicoItemDetalheActivity extends BaseActivity {

    private static final String TAG = ServicoItemDetalheActivity.class.getSimpleName();

    private CalculoServicoItem objCalculoServicoItem;
    private boolean flagDestino;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valor_detalhe);
        setDisplayHomeAsUpEnabled(true, true);

        // MacanetaActivity opens this screen only when a calculation exists.
        objCalculoServicoItem = (CalculoServicoItem) getIntent().getSerializableExtra(CalculoServicoItem.EXTRA_KEY);
        // A missing extra counts as true, so the plain valor format is used.
        flagDestino = getIntent().getBooleanExtra("EXTRA_FLAG_DESTINO", true);

        exibirDados();
    }

    private void exibirDados() {
        // Only the subtotal and the total use this format; the parts keep R.string.valor because
        // they go through exibirValor.
        final int valorResId = flagDestino ? R.string.valor : R.string.valor_maior;

        ((TextView) findViewById(R.id.valor_detalhe_text_servico)).setText(objCalculoServicoItem.getServicoNome());

        // Unlike SolicitacaoOkDetalheActivity, this screen sets no base, minimum or discount rows.
        exibirValor(R.id.valor_detalhe_layout_distancia, R.id.valor_detalhe_text_distancia, objCalculoServicoItem.getValorDistancia());
        exibirValor(R.id.valor_detalhe_layout_tempo, R.id.valor_detalhe_text_tempo, objCalculoServicoItem.getValorTempo());
        exibirValor(R.id.valor_detalhe_layout_retirada_passageiro, R.id.valor_detalhe_text_retirada_passageiro, objCalculoServicoItem.getValorRetiradaPassageiro());
        exibirValor(R.id.valor_detalhe_layout_parada_adicional, R.id.valor_detalhe_text_parada_adicional, objCalculoServicoItem.getValorParadaAdicional());
        exibirValor(R.id.valor_detalhe_layout_custo_fixo, R.id.valor_detalhe_text_custo_fixo, objCalculoServicoItem.getCustoFixo());
        exibirValor(R.id.valor_detalhe_layout_faixa_preco_cidade, R.id.valor_detalhe_text_faixa_preco_cidade, objCalculoServicoItem.getValorTotalFaixaPrecoCidade());

        // The subtotal shows even when it is 0.
        exibirLinha(R.id.valor_detalhe_layout_subtotal, R.id.valor_detalhe_text_subtotal,
                getString(valorResId, getString(R.string.moeda), objCalculoServicoItem.getValorSubtotal()), true);

        // The factor line hides only when the factor is exactly 1; for example, 1.5 shows and 1.0
        // hides.
        double fator = objCalculoServicoItem.getFatorTabelaDinamicaAux();
        exibirLinha(R.id.valor_detalhe_layout_fator, R.id.valor_detalhe_text_fator,
                getString(R.string.valor_detalhe_fator, AppUtil.formatDecimal(fator, 0, 2)), fator != 1);

        // The pending balance sits between the factor and the total, and hides when it is 0.
        exibirValor(R.id.valor_detalhe_layout_saldo_pendente, R.id.valor_detalhe_text_saldo_pendente, objCalculoServicoItem.getSaldoPendente());
        exibirLinha(R.id.valor_detalhe_layout_total, R.id.valor_detalhe_text_total,
                getString(valorResId, getString(R.string.moeda), objCalculoServicoItem.getValorTotal()), true);
    }

    /**
     * A part of the value is listed only when it is not zero.
     */
    private void exibirValor(int layoutId, int textId, double valor) {
        // Example: 0.0 sets the text but hides the row, while any other value, negative included,
        // shows it.
        exibirLinha(layoutId, textId, getString(R.string.valor, getString(R.string.moeda), valor), valor != 0);
    }

    /**
     * The text is set even when the row ends up hidden.
     */
    private void exibirLinha(int layoutId, int textId, String texto, boolean visivel) {
        ((TextView) findViewById(textId)).setText(texto);
        findViewById(layoutId).setVisibility(visivel ? View.VISIBLE : View.GONE);
    }
}
