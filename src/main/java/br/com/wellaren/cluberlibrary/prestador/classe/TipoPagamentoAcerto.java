/*
 * Describes one settlement payment type by ID, description and active flag, read through getters.
 * Its protected fields are open to subclasses and to this package.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import java.io.Serializable;

public class TipoPagamentoAcerto implements Serializable {

    protected long TipoPagamentoAcertoID;
    protected String TipoPagamentoAcertoDesc;
    protected boolean Ativo;

    public long getTipoPagamentoAcertoID() {
        return TipoPagamentoAcertoID;
    }

    public String getTipoPagamentoAcertoDesc() {
        return TipoPagamentoAcertoDesc;
    }

    public boolean isAtivo() {
        return Ativo;
    }
}
