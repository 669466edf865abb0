/*
 * State entry for selection lists through the Listable interface: getId exposes EstadoID, and
 * getLabel combines the abbreviation and the name.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.interfaces.Listable;

public class Estado implements Listable {

    private long EstadoID;
    private String EstadoDesc;
    private String Sigla;

    public Estado(long estadoID, String estadoDesc, String sigla) {
        EstadoID = estadoID;
        EstadoDesc = estadoDesc;
        Sigla = sigla;
    }

    public long getEstadoID() {
        return EstadoID;
    }

    public String getEstadoDesc() { return EstadoDesc; }

    public String getSigla() { return Sigla; }

    @Override
    public String toString() {
        return "Estado{" +
                "EstadoID=" + EstadoID +
                ", EstadoDesc='" + EstadoDesc + '\'' +
                ", Sigla='" + Sigla + '\'' +
                '}';
    }

    @Override
    public long getId() {
        return EstadoID;
    }

    @Override
    public String getLabel() {
        // Joins the two parts with a spaced hyphen, e.g. Sigla AB and EstadoDesc Example give AB -
        // Example. A null part prints as null.
        return Sigla + " - " + EstadoDesc;
    }
}
