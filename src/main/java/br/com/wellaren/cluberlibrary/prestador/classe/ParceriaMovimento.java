/*
 * Computes one transaction under a partnership: setDadosParceria copies the partnership ID and
 * discount terms, then setValores derives unit price, discount and amount charged. Calls must come
 * in that order, since setValores reads TipoDesconto and Desconto, which stay zero until then and
 * give no discount.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

public class ParceriaMovimento {
    private long ParceriaMovimentoID;
    private long ParceriaID;
    private double ValorTotal;
    private double ValorLitro;
    private double Litragem;
    private double ValorDesconto;
    private double ValorCobrado;
    private double Desconto;
    private long TipoDesconto;

    public long getParceriaMovimentoID() {
        return ParceriaMovimentoID;
    }

    public long getParceriaID() {
        return ParceriaID;
    }

    public double getValorTotal() {
        return ValorTotal;
    }

    public double getValorLitro() {
        return ValorLitro;
    }

    public double getValorDesconto() {
        return ValorDesconto;
    }

    public double getValorCobrado() {
        return ValorCobrado;
    }

    public double getLitragem() {
        return Litragem;
    }

    public long getTipoDesconto() {
        return TipoDesconto;
    }

    public double getDesconto() {
        return Desconto;
    }

    public void setDadosParceria(Parceria parceria) {
        ParceriaID = parceria.getParceriaID();
        TipoDesconto = parceria.getObjParceiroEndereco().getTipoDesconto();
        Desconto = parceria.getObjParceiroEndereco().getDesconto();
    }

    /**
     * Example: total 200, litragem 40, percentage discount 5 give ValorLitro 5, ValorDesconto 10
     * and ValorCobrado 190; a fixed discount of 250 on total 200 gives -50, clamped to 0. NaN
     * inputs become 0, while null ones throw on isNaN.
     */
    public void setValores(Double valorTotal, Double litragem) {
        ValorTotal = valorTotal.isNaN() ? 0 : valorTotal;
        Litragem = litragem.isNaN() ? 0 : litragem;
        ValorLitro = ValorTotal > 0 && Litragem > 0 ? ValorTotal / Litragem : 0;
        ValorDesconto = getValorDesconto(ValorTotal);
        ValorCobrado = ValorTotal - ValorDesconto;

        if (ValorCobrado < 0) {
            ValorCobrado = 0;
        }
    }

    private double getValorDesconto(double valor) {
        if (TipoDesconto == 1) {
            return valor * Desconto / 100;
        }

        return Desconto;
    }
}
