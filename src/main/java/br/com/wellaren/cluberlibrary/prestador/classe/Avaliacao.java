/*
 * Serializable rating of one request that holds the client, a score and a comment, and exposes
 * them through read-only accessors.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import java.io.Serializable;

public class Avaliacao implements Serializable {

    /**
     * The full class name gives a distinct key for passing a rating between components.
     */
    public static String EXTRA_KEY = Avaliacao.class.getName();

    private long AvaliacaoID;
    private long SolicitacaoID;
    private long ClienteID;
    private int Nota;
    private String Comentario;

    public long getAvaliacaoID() {
        return AvaliacaoID;
    }

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getClienteID() {
        return ClienteID;
    }

    public int getNota() {
        return Nota;
    }

    public String getComentario() {
        return Comentario;
    }

    /**
     * Lists every field for logging and quotes the comment so empty or padded text stays visible.
     */
    @Override
    public String toString() {
        return "Avaliacao{" +
                "AvaliacaoID=" + AvaliacaoID +
                ", SolicitacaoID=" + SolicitacaoID +
                ", ClienteID=" + ClienteID +
                ", Nota=" + Nota +
                ", Comentario='" + Comentario + '\'' +
                '}';
    }
}
