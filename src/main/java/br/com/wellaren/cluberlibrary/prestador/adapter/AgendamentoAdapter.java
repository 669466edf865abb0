package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import java.util.Date;
import java.util.List;

/**
 * One row per scheduled request, as the history rows: scheduled time, value, service, origin, first
 * destination and status. A request without destinations hides the destination line.
 */
public class AgendamentoAdapter extends HistoricoAdapter {

    public AgendamentoAdapter(Context context, List<SolicitacaoPrestador> lst,
                              RecyclerViewListenerHack.OnClickListener onClickListener,
                              RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, lst, onClickListener, onLongClickListener);
    }

    /** Same pattern as the detail screen shows the scheduled time. */
    @Override
    protected Date getDataHora(Solicitacao objSolicitacao) {
        return objSolicitacao.getDataHoraAgendamento();
    }

    @Override
    protected void setValor(TextView viewValor, SolicitacaoPrestador item, Resources resources) {
        viewValor.setText(resources.getString(R.string.valor, resources.getString(R.string.moeda), item.getValor()));
    }
}
