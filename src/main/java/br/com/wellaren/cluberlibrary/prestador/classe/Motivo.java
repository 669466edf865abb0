/*
 * Holds a reason with an ID, a description and a client/provider type ID, and adapts it to
 * Listable so generic list code can use it: getId returns MotivoID and getLabel returns
 * MotivoDesc.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.interfaces.Listable;

public class Motivo implements Listable {
    private long MotivoID;
    private String MotivoDesc;
    private long TipoClientePrestadorID;

    public long getMotivoID() {
        return MotivoID;
    }

    public String getMotivoDesc() {
        return MotivoDesc;
    }

    public long getTipoClientePrestadorID() {
        return TipoClientePrestadorID;
    }

    /**
     * Builds a debug string such as Motivo{MotivoID=3, MotivoDesc='x', TipoClientePrestadorID=1}.
     */
    @Override
    public String toString() {
        return "Motivo{" +
                "MotivoID=" + MotivoID +
                ", MotivoDesc='" + MotivoDesc + '\'' +
                ", TipoClientePrestadorID=" + TipoClientePrestadorID +
                '}';
    }

    // Interface Listable

    @Override
    public long getId() {
        return MotivoID;
    }

    @Override
    public String getLabel() {
        return MotivoDesc;
    }
}
