/*
 * Lists destinations as rows that show only the address, using the item_destino_aceitar layout.
 * The holder forwards clicks to the adapter's onClick with the row position. This holder sets no
 * listener on any view itself, so which taps arrive depends on GenericViewHolder. It does not
 * override long click, so that behaviour also comes from GenericViewHolder.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import java.util.List;

public class DestinoAceitarAdapter extends GenericAdapter<Destino, DestinoAceitarAdapter.ViewHolder>
{
    private static final String TAG = DestinoAceitarAdapter.class.getSimpleName();

    public DestinoAceitarAdapter(Context context, List<Destino> list)
    {
        super(context, list);
    }

    public DestinoAceitarAdapter(Context context, List<Destino> list,
                                     RecyclerViewListenerHack.OnClickListener objOnClickListenerHack,
                                     RecyclerViewListenerHack.OnLongClickListener objOnLongClickListenerHack)
    {
        super(context, list, objOnClickListenerHack, objOnLongClickListenerHack);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mLayoutInflater.inflate(R.layout.item_destino_aceitar, parent, false);
        ViewHolder objViewHolder = new ViewHolder(view);
        return objViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Each entry is a Destino directly, with no wrapper object.
        Destino objDestino = mList.get(position);

        Resources resources = mContext.getResources();

        // The address is the only field bound, so nothing else in the layout changes when a view
        // is recycled.
        holder.viewEndereco.setText(objDestino.getDestinoEndereco());
    }

    @Override
    public int getItemCount()
    {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder
    {
        protected TextView viewEndereco;

        public ViewHolder(View itemView)
        {
            super(itemView);

            // This is the only view looked up here; the layout may contain others that this code
            // never touches.
            viewEndereco = itemView.findViewById(R.id.item_destino_endereco);
        }

        @Override
        public void onClick(View v)
        {
            // Forwards the tap with the adapter position, which can be NO_POSITION (-1) if the row
            // is leaving the list.
            DestinoAceitarAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
