/*
 * Lists the destinations of a detail screen, each row showing its address and an optional
 * observation, using the item_destino layout. Binding reads each Destino straight from the list.
 * The observation line collapses when it has no text, so rows shrink to the address alone. Holder
 * clicks go to the adapter's onClick with the row position.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import java.util.List;

public class DestinoDetalheAdapter extends GenericAdapter<Destino, DestinoDetalheAdapter.ViewHolder>
{
    private static final String TAG = DestinoDetalheAdapter.class.getSimpleName();

    public DestinoDetalheAdapter(Context context, List<Destino> list)
    {
        super(context, list);
    }

    public DestinoDetalheAdapter(Context context, List<Destino> list,
                                     RecyclerViewListenerHack.OnClickListener objOnClickListenerHack,
                                     RecyclerViewListenerHack.OnLongClickListener objOnLongClickListenerHack)
    {
        super(context, list, objOnClickListenerHack, objOnLongClickListenerHack);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mLayoutInflater.inflate(R.layout.item_destino, parent, false);
        ViewHolder objViewHolder = new ViewHolder(view);
        return objViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        Destino objDestino = mList.get(position);

        Resources resources = mContext.getResources();

        holder.viewEndereco.setText(objDestino.getDestinoEndereco());
        // The text is set before the visibility check so a recycled row never shows an old
        // observation.
        holder.viewObservacao.setText(objDestino.getObservacao());
        // TextUtils.isEmpty is true for both null and "", so either one hides the line with GONE,
        // which frees its space rather than leaving a blank gap.
        holder.viewObservacao.setVisibility((TextUtils.isEmpty(objDestino.getObservacao())) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount()
    {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder
    {
        protected TextView viewEndereco;
        protected TextView viewObservacao;

        public ViewHolder(View itemView)
        {
            super(itemView);

            // Both views live in item_destino; the observation view is the one whose visibility
            // changes per row.
            viewEndereco = itemView.findViewById(R.id.item_destino_endereco);
            viewObservacao = itemView.findViewById(R.id.item_destino_observacao);
        }

        @Override
        public void onClick(View v)
        {
            // Forwards the tap with the adapter position, which can be NO_POSITION (-1) while the
            // row is being removed.
            DestinoDetalheAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
