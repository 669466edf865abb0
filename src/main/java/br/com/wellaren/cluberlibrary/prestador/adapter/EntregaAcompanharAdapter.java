/*
 * Turns a list of DestinoMercadoria into item_entrega_destino rows, each bound from the
 * DestinoCompleto that the item wraps. onBindViewHolder fills the number, status, address, note
 * and volume count. getNumero is protected, so a subclass can label rows differently. A tap goes
 * from ViewHolder.onClick to the adapter's onClick with the row's position.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoCompleto;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import java.util.List;

/**
 * Delivery stops of the provider, in the order the server returns them (by sequence or by
 * distance). Each row names its request and stop, so stops of different requests can be told
 * apart.
 */
public class EntregaAcompanharAdapter extends GenericAdapter<DestinoMercadoria, EntregaAcompanharAdapter.ViewHolder>
{
    /**
     * Uses the class's simple name as the log tag.
     */
    private static final String TAG = EntregaAcompanharAdapter.class.getSimpleName();

    public EntregaAcompanharAdapter(Context context, List<DestinoMercadoria> list,
                                    RecyclerViewListenerHack.OnClickListener objOnClickListenerHack,
                                    RecyclerViewListenerHack.OnLongClickListener objOnLongClickListenerHack)
    {
        super(context, list, objOnClickListenerHack, objOnLongClickListenerHack);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mLayoutInflater.inflate(R.layout.item_entrega_destino, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // getObjDestino must not return null, because every field in the row is read from that
        // object.
        DestinoCompleto objDestino = mList.get(position).getObjDestino();
        Resources resources = mContext.getResources();

        holder.viewNumero.setText(getNumero(objDestino, resources));
        holder.viewStatus.setText(objDestino.getStatusDestinoDesc());
        holder.viewEndereco.setText(objDestino.getDestinoEndereco());
        holder.viewObservacao.setText(objDestino.getObservacao());
        // getQuantityString picks the plural form from the first count and formats the text with
        // the second. For example, 1 picks the singular form and 3 picks the plural form with 3 in
        // it.
        holder.viewVolumes.setText(resources.getQuantityString(R.plurals.entrega_volumes_quantidade,
                objDestino.getQuantidadeTotal(), objDestino.getQuantidadeTotal()));

        // Set on every bind, so a recycled row does not keep the previous item's visibility.
        AppUtil.setVisibleTextView(holder.viewObservacao);
    }

    @Override
    public int getItemCount()
    {
        // One row per DestinoMercadoria, with no extra header or footer rows.
        return mList.size();
    }

    /** Request and stop, so stops of different requests can be told apart. */
    protected String getNumero(DestinoCompleto objDestino, Resources resources)
    {
        // Example: request 120 and stop 7 are both formatted into the
        // entrega_numero_pedido_destino string.
        return resources.getString(R.string.entrega_numero_pedido_destino, objDestino.getSolicitacaoID(), objDestino.getDestinoID());
    }

    public class ViewHolder extends GenericViewHolder
    {
        private TextView viewNumero;
        private TextView viewStatus;
        private TextView viewEndereco;
        private TextView viewObservacao;
        private TextView viewVolumes;

        public ViewHolder(View itemView)
        {
            super(itemView);

            viewNumero = itemView.findViewById(R.id.item_entrega_destino_numero);
            viewStatus = itemView.findViewById(R.id.item_entrega_destino_status);
            viewEndereco = itemView.findViewById(R.id.item_entrega_destino_endereco);
            viewObservacao = itemView.findViewById(R.id.item_entrega_destino_observacao);
            viewVolumes = itemView.findViewById(R.id.item_entrega_destino_volumes);
        }

        @Override
        public void onClick(View v)
        {
            // The position is RecyclerView.NO_POSITION (-1) while an adapter update is pending.
            EntregaAcompanharAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
