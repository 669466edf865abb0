/*
 * Describes one payment type with its ID, description, active flag and PossePagamento value,
 * exposed through getters and printed in full by toString.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import java.io.Serializable;

public class TipoPagamento implements Serializable {

    /**
     * Fields are protected, so subclasses and classes in this package can read them without the
     * getters.
     */
    protected long TipoPagamentoID;
    protected String TipoPagamentoDesc;
    protected boolean Ativo;
    protected long PossePagamento;

    public long getTipoPagamentoID() {
        return TipoPagamentoID;
    }

    public String getTipoPagamentoDesc() {
        return TipoPagamentoDesc;
    }

    public boolean isAtivo() {
        return Ativo;
    }

    public long getPossePagamento() {
        return PossePagamento;
    }

    @Override
    public String toString() {
        return "TipoPagamento{" +
                "TipoPagamentoID=" + TipoPagamentoID +
                ", TipoPagamentoDesc='" + TipoPagamentoDesc + '\'' +
                ", Ativo=" + Ativo +
                ", PossePagamento=" + PossePagamento +
                '}';
    }
}
