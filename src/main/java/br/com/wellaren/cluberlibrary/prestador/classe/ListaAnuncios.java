/*
 * Serializable pair of ad lists for one screen ID, ListaRodape and ListaTela, exposed through
 * getters. Both lists stay null unless something fills them.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import java.io.Serializable;
import java.util.List;

public class ListaAnuncios implements Serializable {

    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.ListaAnuncios";

    private long TelaID;
    private List<Anuncio> ListaRodape;
    private List<Anuncio> ListaTela;

    public long getTelaID() {
        return TelaID;
    }

    public List<Anuncio> getListaRodape() {
        return ListaRodape;
    }

    public List<Anuncio> getListaTela() {
        return ListaTela;
    }
}
