/*
 * Describes one merchandise item under a header ID, with a description, three integer dimensions,
 * a quantity, a decimal weight and a category text. It exposes getters only and sets nothing
 * itself; being Serializable, it can be passed whole under EXTRA_KEY, its fully qualified class
 * name.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import java.io.Serializable;

public class MercadoriaCategoria implements Serializable {
    public static String EXTRA_KEY = MercadoriaCategoria.class.getName();

    private long MercadoriaID;
    private long CabecalhoMercadoriaID;
    private String Descricao;
    private int Altura;
    private int Largura;
    private int Comprimento;
    private int Quantidade;
    private double Peso;
    private String CategoriaMercadoriaDesc;

    public long getMercadoriaID() {
        return MercadoriaID;
    }
    public long getCabecalhoMercadoriaID() {
        return CabecalhoMercadoriaID;
    }
    public String getDescricao() {
        return Descricao;
    }
    public int getAltura() {
        return Altura;
    }
    public int getLargura() {
        return Largura;
    }
    public int getComprimento() {
        return Comprimento;
    }
    public int getQuantidade() {
        return Quantidade;
    }
    public double getPeso() {
        return Peso;
    }
    public String getCategoriaMercadoriaDesc() {
        return CategoriaMercadoriaDesc;
    }
}
