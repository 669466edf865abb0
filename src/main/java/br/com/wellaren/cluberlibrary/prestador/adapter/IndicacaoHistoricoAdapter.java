/*
 * Shows referral history entries from IndicacaoHistorico in the shared item_movimento row, with
 * its value field hidden. onBindViewHolder fills date and description, then builds at most one
 * detail line: a fixed text when the entry is a use, else a count of exemptions when that count is
 * positive. The constructor passes no click listeners to GenericAdapter.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.IndicacaoHistorico;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import java.util.List;

/**
 * One row per referral history entry: date, description and the fee exemptions it gave or, for a
 * use, that an exemption was used. An entry with neither hides the detail line.
 */
public class IndicacaoHistoricoAdapter extends GenericAdapter<IndicacaoHistorico, IndicacaoHistoricoAdapter.ViewHolder> {

    private static final String TAG = "IndicacaoHistoricoAdapter";

    public IndicacaoHistoricoAdapter(Context context, List<IndicacaoHistorico> lst) {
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

        IndicacaoHistorico item = mList.get(position);
        Resources resources = mContext.getResources();

        viewHolder.viewDataHora.setText(AppUtil.formatDateTime(item.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        // item_movimento has a value slot this list does not use, so it is hidden on every bind.
        viewHolder.viewValor.setVisibility(View.GONE);
        viewHolder.viewDescricao.setText(item.getDescricao());

        // Stays null when neither case applies, which both clears the text and hides the view
        // below.
        String detalhe = null;
        // A use takes priority: its exemption count is not looked at.
        if (item.isUtilizacao()) {
            detalhe = resources.getString(R.string.indicacao_historico_isencao_utilizada);
        } else if (item.getQuantidadeIsencoes() > 0) {
            // getQuantityString picks the singular or plural wording by count and fills in the
            // count, so 1 and 3 give different forms; that phrase then becomes the argument of the
            // rule text.
            detalhe = resources.getString(R.string.campanha_indicacao_regras_text_isencao,
                    resources.getQuantityString(R.plurals.isencao_solicitacao, item.getQuantidadeIsencoes(), item.getQuantidadeIsencoes()));
        }
        viewHolder.viewDetalhe.setText(detalhe);
        // Visibility is set in both cases since holders are reused.
        viewHolder.viewDetalhe.setVisibility(detalhe == null ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends GenericViewHolder {

        private TextView viewDataHora;
        private TextView viewValor;
        private TextView viewDescricao;
        private TextView viewDetalhe;

        public ViewHolder(View itemView) {

            super(itemView);

            viewDataHora = itemView.findViewById(R.id.item_movimento_datahora);
            viewValor = itemView.findViewById(R.id.item_movimento_valor);
            viewDescricao = itemView.findViewById(R.id.item_movimento_descricao);
            viewDetalhe = itemView.findViewById(R.id.item_movimento_detalhe);
        }
    }
}
