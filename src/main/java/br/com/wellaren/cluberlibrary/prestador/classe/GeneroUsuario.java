/*
 * Gender option for selection lists. As a Listable it uses GeneroUsuarioID as the id and the
 * description alone as the label.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.interfaces.Listable;

public class GeneroUsuario implements Listable {

    private long GeneroUsuarioID;
    private String GeneroUsuarioDesc;

    public GeneroUsuario(long generoUsuarioID, String generoUsuarioDesc) {
        GeneroUsuarioID = generoUsuarioID;
        GeneroUsuarioDesc = generoUsuarioDesc;
    }

    public long getGeneroUsuarioID() {
        return GeneroUsuarioID;
    }

    public String getGeneroUsuarioDesc() { return GeneroUsuarioDesc; }

    @Override
    public String toString() {
        return "GeneroUsuario{" +
                "GeneroUsuarioID=" + GeneroUsuarioID +
                ", GeneroUsuarioDesc='" + GeneroUsuarioDesc + '\'' +
                '}';
    }

    @Override
    public long getId() {
        return GeneroUsuarioID;
    }

    /**
     * Returns the description unchanged, so a null description gives a null label, whereas
     * toString prints it as null.
     */
    @Override
    public String getLabel() {
        return GeneroUsuarioDesc;
    }
}
