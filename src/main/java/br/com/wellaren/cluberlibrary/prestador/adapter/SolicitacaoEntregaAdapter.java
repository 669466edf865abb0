/*
 * Turns each delivery request of the list into a tappable row. onCreateViewHolder inflates
 * item_solicitacao_entrega, the holder finds its six text views once, and onBindViewHolder fills
 * every one of them from the element at the position, so nothing from a recycled row survives. A
 * tap goes from the holder's onClick to the adapter's onClick with the tapped view and the adapter
 * position.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoCountMercadoria;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import java.util.List;

/**
 * Delivery requests to pick up, or picked up before: request number and status, service, origin,
 * number of goods and the distance to the origin.
 */
public class SolicitacaoEntregaAdapter extends GenericAdapter<SolicitacaoCountMercadoria, SolicitacaoEntregaAdapter.ViewHolder>
{
    private static final String TAG = SolicitacaoEntregaAdapter.class.getSimpleName();

    /**
     * This constructor passes no click or long-click listeners on to GenericAdapter.
     */
    public SolicitacaoEntregaAdapter(Context context, List<SolicitacaoCountMercadoria> list)
    {
        super(context, list);
    }

    public SolicitacaoEntregaAdapter(Context context, List<SolicitacaoCountMercadoria> list,
                                     RecyclerViewListenerHack.OnClickListener objOnClickListenerHack,
                                     RecyclerViewListenerHack.OnLongClickListener objOnLongClickListenerHack)
    {
        super(context, list, objOnClickListenerHack, objOnLongClickListenerHack);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mLayoutInflater.inflate(R.layout.item_solicitacao_entrega, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        SolicitacaoCountMercadoria item = mList.get(position);
        Resources resources = mContext.getResources();

        // The request id is formatted into the entrega_numero_pedido string rather than shown
        // bare.
        holder.viewNumeroPedido.setText(resources.getString(R.string.entrega_numero_pedido, item.getSolicitacaoID()));
        // Status and service are shown as the descriptions the element already carries; no lookup
        // happens here.
        holder.viewStatus.setText(item.getStatusSolicitacaoDesc());
        holder.viewServico.setText(item.getServicoNome());
        holder.viewEnderecoOrigem.setText(item.getOrigemEndereco());
        // The goods count both selects the plural form and fills it, so a count of 1 and a count
        // of 3 get their own forms of the same phrase.
        holder.viewVolumes.setText(resources.getQuantityString(R.plurals.entrega_volumes_quantidade,
                item.getCountMercadoria(), item.getCountMercadoria()));

        // Distancia is in km; a zero distance is left blank rather than shown as "0,0 km".
        holder.viewDistancia.setText(item.getDistancia() > 0 ? resources.getString(R.string.distance_km, item.getDistancia()) : null);
    }

    @Override
    public int getItemCount()
    {
        // The row count is the list's size at each call.
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder
    {
        private TextView viewNumeroPedido;
        private TextView viewStatus;
        private TextView viewServico;
        private TextView viewEnderecoOrigem;
        private TextView viewVolumes;
        private TextView viewDistancia;

        public ViewHolder(View itemView)
        {
            super(itemView);

            // The six views are found once per inflated row and reused by every bind.
            viewNumeroPedido = itemView.findViewById(R.id.item_solicitacao_entrega_numero_pedido);
            viewStatus = itemView.findViewById(R.id.item_solicitacao_entrega_status);
            viewServico = itemView.findViewById(R.id.item_solicitacao_entrega_servico);
            viewEnderecoOrigem = itemView.findViewById(R.id.item_solicitacao_entrega_endereco_origem);
            viewVolumes = itemView.findViewById(R.id.item_solicitacao_entrega_volumes);
            viewDistancia = itemView.findViewById(R.id.item_solicitacao_entrega_distancia);
        }

        @Override
        public void onClick(View v)
        {
            // The position is RecyclerView.NO_POSITION (-1) while an adapter update is pending.
            SolicitacaoEntregaAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
