/*
 * Holds one vehicle type's ID and description, set once by the constructor. Both are exposed
 * through the class's own getters and as a Listable ID and label.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.interfaces.Listable;

public class TipoVeiculo implements Listable {

    private long TipoVeiculoID;
    private String TipoVeiculoDesc;

    /**
     * The only constructor requires both values, and no setter changes them afterwards.
     */
    public TipoVeiculo(long TipoVeiculoID, String TipoVeiculoDesc) {
        this.TipoVeiculoID = TipoVeiculoID;
        this.TipoVeiculoDesc = TipoVeiculoDesc;
    }

    public long getTipoVeiculoID() {
        return TipoVeiculoID;
    }

    public String getTipoVeiculoDesc() {
        return TipoVeiculoDesc;
    }

    @Override
    public String toString() {
        return "TipoVeiculo{" +
                "TipoVeiculoID=" + TipoVeiculoID +
                ", TipoVeiculoDesc='" + TipoVeiculoDesc + '\'' +
                '}';
    }

    @Override
    public long getId() {
        return TipoVeiculoID;
    }

    @Override
    public String getLabel() {
        return TipoVeiculoDesc;
    }
}
