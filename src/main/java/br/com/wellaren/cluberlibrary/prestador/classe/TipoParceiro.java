/*
 * Holds one partner type's ID and description and exposes them through Listable, so it can appear
 * wherever Listable items are handled.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.interfaces.Listable;

import java.io.Serializable;

public class TipoParceiro implements Listable, Serializable {

    public static String EXTRA_KEY = TipoParceiro.class.getName();

    private long TipoParceiroID;
    private String TipoParceiroDesc;


    public long getTipoParceiroID() {
        return TipoParceiroID;
    }

    public String getTipoParceiroDesc() {
        return TipoParceiroDesc;
    }

    @Override
    public String toString() {
        return "TipoParceiro{" +
                "TipoParceiroID=" + TipoParceiroID +
                ", TipoParceiroDesc='" + TipoParceiroDesc + '\'' +
                '}';
    }

    /**
     * getId and getLabel return the same values as getTipoParceiroID and getTipoParceiroDesc.
     */
    @Override
    public long getId() {
        return TipoParceiroID;
    }

    @Override
    public String getLabel() {
        return TipoParceiroDesc;
    }
}
