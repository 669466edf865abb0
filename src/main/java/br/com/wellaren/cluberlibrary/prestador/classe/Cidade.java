/*
 * A Serializable city record filled through its constructor. It implements Listable by exposing
 * CidadeID as the id and CidadeDesc as the label, so any Listable consumer can show it.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.interfaces.Listable;

import java.io.Serializable;

public class Cidade implements Listable, Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.Cidade";
    private long CidadeID;
    private String CidadeDesc;
    private long EstadoID;
    private String CEP;
    private long RegiaoID;

    /**
     * Stores the arguments without checks. A null description is kept and later returned by
     * getLabel.
     */
    public Cidade(long cidadeId, String CidadeDesc, long estadoID, String CEP, long regiaoID) {
        this.CidadeID = cidadeId;
        this.CidadeDesc = CidadeDesc;
        this.EstadoID = estadoID;
        this.CEP = CEP;
        this.RegiaoID = regiaoID;
    }

    public long getCidadeID() {
        return CidadeID;
    }

    public String getCidadeDesc() {
        return CidadeDesc;
    }

    public long getEstadoID() {
        return EstadoID;
    }

    public String getCEP() {
        return CEP;
    }

    public long getRegiaoID() {
        return RegiaoID;
    }

    @Override
    public String toString() {
        return "Cidade{" +
                "CidadeID=" + CidadeID +
                ", CidadeDesc='" + CidadeDesc + '\'' +
                ", EstadoID=" + EstadoID +
                ", CEP='" + CEP + '\'' +
                ", RegiaoID=" + RegiaoID +
                '}';
    }

    /**
     * Same value as getCidadeID.
     */
    @Override
    public long getId() {
        return this.CidadeID;
    }

    /**
     * Returns the description as is, which may be null.
     */
    @Override
    public String getLabel() {
        return this.CidadeDesc;
    }
}
