package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoCompleto;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import java.util.List;

/**
 * The stops of one delivery request on its detail screens, in the rows of EntregaAcompanharAdapter:
 * stop number and status, address, the optional observation and the number of goods. All stops
 * belong to the same request, so a row names only its stop.
 */
public class EntregaDestinoDetalheAdapter extends EntregaAcompanharAdapter
{
    public EntregaDestinoDetalheAdapter(Context context, List<DestinoMercadoria> list,
                                        RecyclerViewListenerHack.OnClickListener objOnClickListenerHack,
                                        RecyclerViewListenerHack.OnLongClickListener objOnLongClickListenerHack)
    {
        super(context, list, objOnClickListenerHack, objOnLongClickListenerHack);
    }

    @Override
    protected String getNumero(DestinoCompleto objDestino, Resources resources)
    {
        return resources.getString(R.string.entrega_destino_numero, objDestino.getDestinoID());
    }
}
