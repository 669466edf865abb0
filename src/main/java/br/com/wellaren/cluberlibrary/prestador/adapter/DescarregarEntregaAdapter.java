/*
 * Shows delivery destinations to be unloaded as a checkable RecyclerView list. Each row uses the
 * item_descarregar layout and is filled from the full destination nested inside each list entry. A
 * tap on a row's checkbox goes to the adapter's inherited onClick, along with the row's position.
 * Each bind redraws the tick from the inherited selection map, so the ticks stay correct when rows
 * are recycled.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoCompleto;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import java.util.List;

public class DescarregarEntregaAdapter extends GenericAdapter<DestinoMercadoria, DescarregarEntregaAdapter.ViewHolder>
{
    private static final String TAG = DescarregarEntregaAdapter.class.getSimpleName();

    public DescarregarEntregaAdapter(Context context, List<DestinoMercadoria> list)
    {
        super(context, list);
    }

    /**
     * Same as the plain constructor, but also hands the click and long-click listeners to
     * GenericAdapter.
     */
    public DescarregarEntregaAdapter(Context context, List<DestinoMercadoria> list,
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
        // Every field comes from the destination nested in the entry, so each entry must carry
        // one. The checkbox below is re-set on every bind: it is ticked only when the selection
        // map holds an entry for this position, so a recycled row never keeps another item's tick.
        DestinoCompleto objDestino = mList.get(position).getObjDestino();

        // The ID is turned into a String first, because setText with a bare int would look it up
        // as a string resource ID.
        holder.viewNumeroPedido.setText(String.valueOf(objDestino.getDestinoID()));
        holder.viewStatus.setText(objDestino.getStatusDestinoDesc());
        holder.viewEnderecoDestino.setText(objDestino.getDestinoEndereco());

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
        private TextView viewEnderecoDestino;

        public ViewHolder(View itemView)
        {
            super(itemView);

            // The same address view that the solicitation version fills with an origin shows the
            // destination address here.
            viewCheck = itemView.findViewById(R.id.item_descarregar_check);
            viewNumeroPedido = itemView.findViewById(R.id.item_descarregar_numero_pedido);
            viewStatus = itemView.findViewById(R.id.item_descarregar_status);
            viewEnderecoDestino = itemView.findViewById(R.id.item_descarregar_endereco);

            // Only the checkbox is wired to this holder, so ticking it is what reaches the
            // adapter's onClick.
            viewCheck.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition can be NO_POSITION (-1) while the row is being removed, and that
            // value is passed on as is.
            DescarregarEntregaAdapter.this.onClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v)
        {
            // Whatever the adapter returns decides whether Android treats the long press as
            // consumed.
            return DescarregarEntregaAdapter.this.onLongClick(v, getAdapterPosition());
        }
    }
}
