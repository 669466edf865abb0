/*
 * Lists solicitations awaiting unloading as checkable rows. It reuses the item_descarregar layout
 * of the destination version, but fills each row straight from the list entry and puts the origin
 * address in the address view. A checkbox tap goes to the inherited onClick with the row's
 * position. Every bind restores the tick from the inherited selection map, which keeps selection
 * tied to positions rather than to recycled views.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoCountMercadoria;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import java.util.List;

public class DescarregarSolicitacaoAdapter extends GenericAdapter<SolicitacaoCountMercadoria, DescarregarSolicitacaoAdapter.ViewHolder>
{
    private static final String TAG = DescarregarSolicitacaoAdapter.class.getSimpleName();

    public DescarregarSolicitacaoAdapter(Context context, List<SolicitacaoCountMercadoria> list)
    {
        super(context, list);
    }

    /**
     * Variant that also gives GenericAdapter the click and long-click listeners.
     */
    public DescarregarSolicitacaoAdapter(Context context, List<SolicitacaoCountMercadoria> list,
                                         RecyclerViewListenerHack.OnClickListener objOnClickListenerHack,
                                         RecyclerViewListenerHack.OnLongClickListener objOnLongClickListenerHack)
    {
        super(context, list, objOnClickListenerHack, objOnLongClickListenerHack);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mLayoutInflater.inflate(R.layout.item_descarregar, parent, false);
        ViewHolder objViewHolder = new ViewHolder(view);
        return objViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Unlike the destination version, the entry itself holds the ID, status and origin. The
        // tick set just below is true only when the selection map has an entry at this position,
        // and it is rewritten on every bind so a reused view loses any earlier state.
        SolicitacaoCountMercadoria objSolicitacaoCountMercadoria = mList.get(position);

        // String.valueOf keeps the numeric ID from being read as a resource ID by setText.
        holder.viewNumeroPedido.setText(String.valueOf(objSolicitacaoCountMercadoria.getSolicitacaoID()));
        holder.viewStatus.setText(objSolicitacaoCountMercadoria.getStatusSolicitacaoDesc());
        holder.viewEnderecoOrigem.setText(objSolicitacaoCountMercadoria.getOrigemEndereco());

        // Checkbox
        holder.viewCheck.setChecked((mSelectedItems.get(position) != null));
    }

    @Override
    public int getItemCount()
    {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder
    {
        private CheckBox viewCheck;
        private TextView viewNumeroPedido;
        private TextView viewStatus;
        private TextView viewEnderecoOrigem;

        public ViewHolder(View itemView)
        {
            super(itemView);

            viewCheck = itemView.findViewById(R.id.item_descarregar_check);
            viewNumeroPedido = itemView.findViewById(R.id.item_descarregar_numero_pedido);
            viewStatus = itemView.findViewById(R.id.item_descarregar_status);
            // This reuses the id named for an address; in this list it holds the origin address.
            viewEnderecoOrigem = itemView.findViewById(R.id.item_descarregar_endereco);

            // Only the checkbox is wired to this holder, so its taps are the ones the adapter
            // sees.
            viewCheck.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // The position may be NO_POSITION (-1) during a removal animation, and it is forwarded
            // unchanged.
            DescarregarSolicitacaoAdapter.this.onClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v)
        {
            // The boolean from the adapter tells Android whether this long press is consumed.
            return DescarregarSolicitacaoAdapter.this.onLongClick(v, getAdapterPosition());
        }
    }
}
