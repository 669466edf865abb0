package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.interfaces.Listable;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice of the arrival estimate ("de" / "até") sent to the client. The choices are a fixed
 * list of minutes; the id is the 1-based position, so a later choice always has a larger id.
 */
public class Previsao implements Listable {

    private static final int[] MINUTOS = {5, 10, 15, 20, 30, 45, 60};

    private long PrevisaoID;
    private int Minutos;

    public Previsao(long previsaoID, int minutos) {
        PrevisaoID = previsaoID;
        Minutos = minutos;
    }

    @Override
    public long getId() {
        return PrevisaoID;
    }

    @Override
    public String getLabel() {
        return Minutos + " min";
    }

    /**
     * The "de" choices: every one but the last, which has no later choice to pair with.
     */
    public static List<Previsao> getListPrevisao() {
        List<Previsao> lista = getListPrevisao(0);
        lista.remove(lista.size() - 1);
        return lista;
    }

    /**
     * The "até" choices after the chosen "de": with deId 2 (10 min) the list starts at id 3
     * (15 min). deId 0 gives the whole list.
     */
    public static List<Previsao> getListPrevisao(int deId) {
        List<Previsao> lista = new ArrayList<>();
        for (int i = deId; i < MINUTOS.length; i++)
            lista.add(new Previsao(i + 1, MINUTOS[i]));
        return lista;
    }
}
