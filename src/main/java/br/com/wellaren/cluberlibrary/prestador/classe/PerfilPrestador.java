package br.com.wellaren.cluberlibrary.prestador.classe;

/**
 * Profile values sent in an "AP" push. Every field is boxed, so a value absent from the push
 * stays null and the stored value is kept.
 */
public class PerfilPrestador {

    private Float NotaMedia;
    private Float Saldo;
    private Integer Pontos;

    public Float getNotaMedia() {
        return NotaMedia;
    }

    public Float getSaldo() {
        return Saldo;
    }

    public Integer getPontos() {
        return Pontos;
    }
}
