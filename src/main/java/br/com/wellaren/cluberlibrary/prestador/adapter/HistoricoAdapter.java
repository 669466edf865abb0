/*
 * Lists past requests from SolicitacaoPrestador items in item_historico rows. onBindViewHolder
 * reads the nested Solicitacao for time and origin, and the outer item for total, service,
 * destinations and status. The time and the total go through the protected getDataHora and
 * setValor, so a subclass can change which time is shown or how the total is drawn without
 * rewriting the bind. Row clicks call GenericAdapter.onClick with the holder's adapter position.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import java.util.Date;
import java.util.List;

/**
 * One row per past request: creation time, total with the payment icon, service, origin, first
 * destination and status. A request without destinations hides the destination line.
 */
public class HistoricoAdapter extends GenericAdapter<SolicitacaoPrestador, HistoricoAdapter.ViewHolder> {

    private static final String TAG = "HistoricoAdapter";

    public HistoricoAdapter(Context context, List<SolicitacaoPrestador> lst,
                            RecyclerViewListenerHack.OnClickListener onClickListener,
                            RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, lst, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mLayoutInflater
                .inflate(R.layout.item_historico, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        SolicitacaoPrestador item = mList.get(position);
        // The nested request must be non-null: the time and the origin address are read from it
        // below.
        Solicitacao objSolicitacao = item.getObjSolicitacao();
        // Fetched once and shared by setValor and the string lookups.
        Resources resources = mContext.getResources();

        // Formatted as two-digit day, month and year followed by 24-hour time.
        viewHolder.viewDataHora.setText(AppUtil.formatDateTime(getDataHora(objSolicitacao), "dd/MM/yy HH:mm"));
        setValor(viewHolder.viewValor, item, resources);

        viewHolder.viewServico.setText(item.getServicoNome());
        viewHolder.viewEnderecoOrigem.setText(objSolicitacao.getOrigemEndereco());

        // A null list and an empty list count the same, so the get(0) below runs only when a first
        // destination exists.
        boolean temDestino = item.getLstDestino() != null && !item.getLstDestino().isEmpty();
        // Only the first stop is shown, even when the request has several; null clears a reused
        // row's old address.
        viewHolder.viewEnderecoDestino.setText(temDestino ? item.getLstDestino().get(0).getDestinoEndereco() : null);
        viewHolder.viewEnderecoDestino.setVisibility(temDestino ? View.VISIBLE : View.GONE);

        // The status text comes ready-made from the item; nothing here maps it.
        viewHolder.viewStatus.setText(item.getStatusSolicitacaoDesc());
    }

    /** The time the row opens with: when the request was made. */
    protected Date getDataHora(Solicitacao objSolicitacao) {
        // Overriding this changes only the time shown at the top of the row; the rest of the bind
        // is unaffected.
        return objSolicitacao.getDataHoraCriacao();
    }

    /** The total with the payment icon; payment types without an icon (getDrawableRes 0) get none. */
    protected void setValor(TextView viewValor, SolicitacaoPrestador item, Resources resources) {
        // The valor string takes the currency symbol first and the total second, so its format
        // decides how the total is written.
        viewValor.setText(resources.getString(R.string.valor, resources.getString(R.string.moeda), item.getValorTotal()));
        // The icon goes in the start slot and the other three slots stay empty; passing null when
        // there is no icon also removes the icon left by a reused row.
        viewValor.setCompoundDrawablesWithIntrinsicBounds(
                item.getDrawableRes() != 0 ? item.getDrawable(resources) : null, null, null, null);
    }

    public class ViewHolder extends GenericViewHolder {

        private TextView viewDataHora;
        private TextView viewValor;
        private TextView viewServico;
        private TextView viewEnderecoOrigem;
        private TextView viewEnderecoDestino;
        private TextView viewStatus;

        public ViewHolder(View itemView) {

            super(itemView);

            // Looked up once per holder and reused on every bind.
            viewDataHora = itemView.findViewById(R.id.item_historico_datahora);
            viewValor = itemView.findViewById(R.id.item_historico_valor);
            viewServico = itemView.findViewById(R.id.item_historico_servico);
            viewEnderecoOrigem = itemView.findViewById(R.id.item_historico_endereco_origem);
            viewEnderecoDestino = itemView.findViewById(R.id.item_historico_endereco_destino);
            viewStatus = itemView.findViewById(R.id.item_historico_status);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) while a layout is pending.
            HistoricoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
