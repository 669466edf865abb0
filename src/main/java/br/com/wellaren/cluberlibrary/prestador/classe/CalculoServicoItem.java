/*
 * Extends a service item with the priced breakdown of one calculation. The parts cover distance,
 * time, pickup, percentage fee, extra stops, city price bands and a dynamic factor. Derived
 * getters combine these parts, and the subtotal divides the dynamic factor back out of the stored
 * value.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import java.io.Serializable;

public class CalculoServicoItem extends ServicoItem implements Serializable {

    public static String EXTRA_KEY = CalculoServicoItem.class.getName();

    private double Valor;
    private double ValorDistancia;
    private double ValorTempo;
    private double ValorRetiradaPassageiro;
    private double ValorTaxaPorcentagem;
    private double ValorParadaAdicional;
    private double ValorFixoFaixaPrecoCidade;
    private double ValorAdicionalFaixaPrecoCidade;
    private double FatorValorFixoFaixaPrecoCidade;
    private double FatorValorAdicionalFaixaPrecoCidade;
    private double FatorTabelaDinamica;

    public double getValor() {
        return Valor;
    }

    public double getValorDistancia() {
        return ValorDistancia;
    }

    public double getValorTempo() {
        return ValorTempo;
    }

    public double getValorRetiradaPassageiro() {
        return ValorRetiradaPassageiro;
    }

    public double getValorTaxaPorcentagem() {
        return ValorTaxaPorcentagem;
    }

    public double getValorParadaAdicional() {
        return ValorParadaAdicional;
    }

    public double getValorFixoFaixaPrecoCidade() {
        return ValorFixoFaixaPrecoCidade;
    }

    public double getValorAdicionalFaixaPrecoCidade() {
        return ValorAdicionalFaixaPrecoCidade;
    }

    public double getFatorValorFixoFaixaPrecoCidade() {
        return FatorValorFixoFaixaPrecoCidade;
    }

    public double getFatorValorAdicionalFaixaPrecoCidade() {
        return FatorValorAdicionalFaixaPrecoCidade;
    }

    public double getFatorTabelaDinamica() {
        return FatorTabelaDinamica;
    }

    public double getCustoFixo() {
        // Adds the fixed fee inherited from ServicoItem to the percentage-fee value, so 5 and 2
        // give 7.
        return TaxaFixa + ValorTaxaPorcentagem;
    }

    public double getValorTotalFaixaPrecoCidade() {
        // The band total adds the fixed and additional parts, so 10 and 4 give 14.
        return ValorFixoFaixaPrecoCidade + ValorAdicionalFaixaPrecoCidade;
    }

    public double getFatorTabelaDinamicaAux() {
        // A missing or non-positive factor counts as 1, which keeps the division below from using
        // zero.
        return FatorTabelaDinamica <= 0 ? 1 : FatorTabelaDinamica;
    }

    public double getValorSubtotal() {
        // Valor 30 with factor 1.5 gives 20, and with factor 0 it stays 30 through the fallback
        // above.
        return Valor / getFatorTabelaDinamicaAux();
    }

    public double getValorTotal() {
        // The total is the stored value itself, so the subtotal times the effective factor gives
        // it back.
        return Valor;
    }

    public double getSaldoPendente() {
        // A calculation always reports a pending balance of 0.
        return 0;
    }
}
