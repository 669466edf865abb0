/*
 * Binds each points movement of the list onto the shared item_movimento row layout:
 * onCreateViewHolder inflates a row and its holder looks up the four text views once, then
 * onBindViewHolder fills them from the element at the position. Every bind sets each view's text
 * and colour anew, so a recycled row never keeps the previous movement's values.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.PontosHistorico;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import java.util.List;

/**
 * One row per points movement: date, points gained (green) or lost (red), reason and the points
 * balance after it.
 */
public class PontosHistoricoAdapter extends GenericAdapter<PontosHistorico, PontosHistoricoAdapter.ViewHolder> {

    private static final String TAG = "PontosHistoricoAdapter";

    public PontosHistoricoAdapter(Context context, List<PontosHistorico> lst) {
        super(context, lst);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mLayoutInflater
                .inflate(R.layout.item_movimento, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        PontosHistorico item = mList.get(position);
        Resources resources = mContext.getResources();

        viewHolder.viewDataHora.setText(AppUtil.formatDateTime(item.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        // The %+d format forces a sign: 5 shows as "+5", -3 as "-3" and 0 as "+0".
        viewHolder.viewValor.setText(String.format("%+d", item.getPontos()));
        // Zero counts as a gain, so "+0" is green; only negative points turn red.
        viewHolder.viewValor.setTextColor(ContextCompat.getColor(mContext,
                item.getPontos() >= 0 ? R.color.dashboard_positivo : R.color.dashboard_negativo));
        viewHolder.viewDescricao.setText(item.getMotivoPontos());
        // The balance both picks the plural form and is the number formatted into it, so a balance
        // of 1 and one of 12 can read differently; the result is then placed into the
        // after-balance sentence.
        viewHolder.viewDetalhe.setText(resources.getString(R.string.historico_saldo_apos,
                resources.getQuantityString(R.plurals.suspensao_pontos, item.getSaldoPontos(), item.getSaldoPontos())));
    }

    public class ViewHolder extends GenericViewHolder {

        private TextView viewDataHora;
        private TextView viewValor;
        private TextView viewDescricao;
        private TextView viewDetalhe;

        public ViewHolder(View itemView) {

            super(itemView);

            // The views are found once per inflated row and reused by every later bind of that
            // row.
            viewDataHora = itemView.findViewById(R.id.item_movimento_datahora);
            viewValor = itemView.findViewById(R.id.item_movimento_valor);
            viewDescricao = itemView.findViewById(R.id.item_movimento_descricao);
            viewDetalhe = itemView.findViewById(R.id.item_movimento_detalhe);
        }
    }
}
