package br.com.wellaren.cluberlibrary.prestador.classe;

import java.io.Serializable;

/**
 * A service the provider can offer, built by Gson from JSON. TaxaFixa is protected because
 * CalculoServicoItem reads it.
 */
public class ServicoItem implements Serializable {

    protected long ServicoItemID;
    protected String ServicoNome;
    protected String Icone;
    protected boolean ValorCombinado;
    protected double TaxaFixa;

    public long getServicoItemID() {
        return ServicoItemID;
    }

    public String getServicoNome() {
        return ServicoNome;
    }

    /**
     * URL of the service icon; may be empty.
     */
    public String getIcone() {
        return Icone;
    }

    /**
     * True when the value is agreed by hand instead of calculated by the server.
     */
    public boolean isValorCombinado() {
        return ValorCombinado;
    }
}
