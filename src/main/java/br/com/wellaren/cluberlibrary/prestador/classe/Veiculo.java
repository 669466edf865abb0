/*
 * Holds a provider's vehicle registration data and status, read through getters, and derives a
 * one-line description and an approval check. TipoVeiculoID is a boxed Long, so unlike the other
 * IDs it can be null, and toString then prints null for it.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import java.io.Serializable;

public class Veiculo implements Serializable {

    public static String EXTRA_KEY = Veiculo.class.getName();

    private long VeiculoID;
    private String Marca;
    private String Modelo;
    private String Placa;
    private String Renavam;
    private String Cor;
    private String AnoModelo;
    private boolean Ativo;
    private Long TipoVeiculoID;
    private long PrestadorID;
    private long StatusVeiculoID;
    private String StatusVeiculoDesc;

    public long getVeiculoID() {
        return VeiculoID;
    }

    public String getMarca() {
        return Marca;
    }

    public String getModelo() {
        return Modelo;
    }

    public String getPlaca() {
        return Placa;
    }

    public String getRenavam() {
        return Renavam;
    }

    public String getCor() {
        return Cor;
    }

    public String getAnoModelo() {
        return AnoModelo;
    }

    public boolean isAtivo() {
        return Ativo;
    }

    public Long getTipoVeiculoID() {
        return TipoVeiculoID;
    }

    public long getPrestadorID() {
        return PrestadorID;
    }

    public long getStatusVeiculoID() {
        return StatusVeiculoID;
    }

    public String getStatusVeiculoDesc() {
        return StatusVeiculoDesc;
    }

    @Override
    public String toString() {
        // Leaves out StatusVeiculoDesc; every other field is printed.
        return "Veiculo{" +
                "VeiculoID=" + VeiculoID +
                ", Marca='" + Marca + '\'' +
                ", Modelo='" + Modelo + '\'' +
                ", Placa='" + Placa + '\'' +
                ", Renavam='" + Renavam + '\'' +
                ", Cor='" + Cor + '\'' +
                ", AnoModelo='" + AnoModelo + '\'' +
                ", Ativo=" + Ativo +
                ", TipoVeiculoID=" + TipoVeiculoID +
                ", PrestadorID=" + PrestadorID +
                ", StatusVeiculoID=" + StatusVeiculoID +
                '}';
    }


    /**
     * Trims each part and joins them with single spaces, so " Mk ", "Md" and "P1 " give "Mk Md
     * P1". Marca, Modelo and Placa must all be non-null, since trim is called on each.
     */
    public String getVeiculoDescricao() {
        return this.Marca.trim() + " " + this.Modelo.trim() + " " + this.Placa.trim();
    }

    /**
     * True only when StatusVeiculoID is exactly 2; any other status, including 0, gives false.
     */
    public boolean isAprovado() {
        return this.StatusVeiculoID == 2;
    }
}
