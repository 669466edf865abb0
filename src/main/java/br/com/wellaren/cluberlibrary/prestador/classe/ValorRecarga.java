/*
 * Describes a credit top-up option and derives, from its credit and discount, the amount to pay
 * and a percentage text.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

public class ValorRecarga {

    private long ValorRecargaID;
    private double ValorCredito;
    private long TipoDesconto;
    private double Desconto;
    private String Mensagem;
    private long TipoPagamentoAcertoID;

    public long getValorRecargaID() {
        return ValorRecargaID;
    }

    public double getValorCredito() {
        return ValorCredito;
    }

    public double getDesconto() {
        return Desconto;
    }

    public long getTipoDesconto() {
        return TipoDesconto;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public long getTipoPagamentoAcertoID() {
        return TipoPagamentoAcertoID;
    }

    /**
     * Type 2 subtracts Desconto as an amount; other types subtract it as a percent. For example,
     * credit 50 at 10 percent pays 45, and subtracting 60 would go negative, so it clamps to 0.
     */
    public double getValorPagar() {
        double pagar = this.ValorCredito - (this.TipoDesconto == 2 ? this.Desconto : (this.ValorCredito / 100) * this.Desconto);
        return pagar < 0 ? 0 : pagar;
    }

    /**
     * For types other than 1, Desconto is converted to a percent of ValorCredito: 5 of 50 gives
     * 10.
     */
    public String getDescontoPorcentagemText() {
        return AppUtil.formatDecimal(this.TipoDesconto != 1 ? (this.Desconto * 100) / this.ValorCredito : this.Desconto,0,2);
    }
}
