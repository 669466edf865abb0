/*
 * Groups five ListaAnuncios values, one per slot: principal, avaliação, finalizar viagem, forma de
 * pagamento and solicitando. It only reads them back through getters and assigns none itself, so a
 * slot left unset stays null; EXTRA_KEY is its class name for passing it as a Serializable extra.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import java.io.Serializable;

public class ModelAnuncios implements Serializable {
    public static String EXTRA_KEY = ModelAnuncios.class.getName();

    private ListaAnuncios AnunciosPrincipal;
    private ListaAnuncios AnunciosAvaliacao;
    private ListaAnuncios AnunciosFinalizarViagem;
    private ListaAnuncios AnunciosFormaPagamento;
    private ListaAnuncios AnunciosSolicitando;

    public ListaAnuncios getAnunciosPrincipal() {
        return AnunciosPrincipal;
    }
    public ListaAnuncios getAnunciosAvaliacao() {
        return AnunciosAvaliacao;
    }
    public ListaAnuncios getAnunciosFinalizarViagem() {
        return AnunciosFinalizarViagem;
    }
    public ListaAnuncios getAnunciosFormaPagamento() { return AnunciosFormaPagamento; }
    public ListaAnuncios getAnunciosSolicitando() { return AnunciosSolicitando; }
}
