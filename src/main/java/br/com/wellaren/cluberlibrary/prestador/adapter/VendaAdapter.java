/*
 * Shows SolicitacaoPrestador records as sale rows in a RecyclerView that uses a single layout. For
 * each position, onBindViewHolder reads the record and its nested Solicitacao. It writes the
 * creation time, the formatted total, the service name, the first destination address and the
 * status text straight into the holder's views. Taps go to the adapter's onClick with the holder's
 * current position.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import java.util.List;

public class VendaAdapter extends GenericAdapter<SolicitacaoPrestador, VendaAdapter.ViewHolder> {

    private static final String TAG = "VendaAdapter";

    public VendaAdapter(Context context, List<SolicitacaoPrestador> lst) {
        super(context, lst);
    }

    public VendaAdapter(Context context, List<SolicitacaoPrestador> lst,
                        RecyclerViewListenerHack.OnClickListener onClickListener,
                        RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, lst, onClickListener, onLongClickListener);
    }

    //
    // Event(s)
    //

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only one row kind exists, so viewType is ignored.
        View v = mLayoutInflater
                .inflate(R.layout.item_venda, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        SolicitacaoPrestador item = mList.get(position);
        Solicitacao objSolicitacao = item.getObjSolicitacao();
        // Resources are fetched once per bind and used for both string lookups below.
        Resources resources = mContext.getResources();

        // The pattern gives two-digit day, month and year followed by 24-hour hours and minutes.
        viewHolder.viewDataHora.setText(
                AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));

        // The currency string and the total are the two format arguments of R.string.valor, so
        // that resource decides how the amount reads.
        viewHolder.viewValor.setText(
                resources.getString(R.string.valor,
                        resources.getString(R.string.moeda), item.getValorTotal()));

        viewHolder.viewServico.setText(item.getServicoNome());
        // Only the first destination is shown, so each record needs at least one entry in its
        // destination list, and that entry must be a Destino for the cast to hold.
        viewHolder.viewEnderecoDestino.setText(((Destino) item.getLstDestino().get(0)).getDestinoEndereco());
        viewHolder.viewStatus.setText(item.getStatusSolicitacaoDesc());
    }

    @Override
    public int getItemCount() {
        // Every record is one row, with no extra header or footer rows.
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {

        /**
         * These fields are private but onBindViewHolder reads them directly, which the enclosing
         * class is allowed to do with its inner class.
         */
        private TextView viewDataHora;
        private TextView viewValor;
        private TextView viewServico;
        private TextView viewEnderecoDestino;
        private TextView viewStatus;

        public ViewHolder(View itemView) {

            super(itemView);

            viewDataHora = itemView.findViewById(R.id.item_venda_datahora);
            viewValor = itemView.findViewById(R.id.item_venda_valor);
            viewServico = itemView.findViewById(R.id.item_venda_servico);
            viewEnderecoDestino = itemView.findViewById(R.id.item_venda_endereco_destino);
            viewStatus = itemView.findViewById(R.id.item_venda_status);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it stays current after the list changes.
            VendaAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
