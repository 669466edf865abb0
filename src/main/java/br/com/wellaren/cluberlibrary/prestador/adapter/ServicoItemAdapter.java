/*
 * Lists services as icon-and-name rows and forwards taps. The constructor with listeners hands
 * them to GenericAdapter, and each holder's onClick passes the tapped view and its adapter
 * position back to the adapter's onClick. onCreateViewHolder inflates item_servico_item,
 * onBindViewHolder sets the name and starts or clears the icon load, and getItemCount reports the
 * list size.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.ServicoItem;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * The services the provider can start a street-hail ride with: icon and name. A tap picks the
 * service.
 */
public class ServicoItemAdapter extends GenericAdapter<ServicoItem, ServicoItemAdapter.ViewHolder>
{
    private static final String TAG = ServicoItemAdapter.class.getSimpleName();

    /**
     * This constructor passes no click or long-click listeners on to GenericAdapter.
     */
    public ServicoItemAdapter(Context context, List<ServicoItem> list)
    {
        super(context, list);
    }

    public ServicoItemAdapter(Context context, List<ServicoItem> list,
                              RecyclerViewListenerHack.OnClickListener objOnClickListenerHack,
                              RecyclerViewListenerHack.OnLongClickListener objOnLongClickListenerHack)
    {
        super(context, list, objOnClickListenerHack, objOnLongClickListenerHack);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mLayoutInflater.inflate(R.layout.item_servico_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        ServicoItem item = mList.get(position);

        holder.viewNome.setText(item.getServicoNome());

        // Loaded as on the street-hail screen's service header. Without an icon the previous
        // load is cleared, so a recycled row does not keep another service's icon.
        if (!TextUtils.isEmpty(item.getIcone())) {
            // Glide ties the request to mContext's lifecycle, shows the same image at half size as
            // a thumbnail first, and keeps only the final decoded image, not the original
            // download, in its disk cache.
            Glide.with(mContext)
                    .load(item.getIcone())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(holder.viewIcone);
        } else {
            Glide.with(mContext).clear(holder.viewIcone);
        }
    }

    @Override
    public int getItemCount()
    {
        // The count is read from the list on each call, so it follows the list's current size.
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder
    {
        private ImageView viewIcone;
        private TextView viewNome;

        public ViewHolder(View itemView)
        {
            super(itemView);

            // Both views are found once per inflated row and reused on every bind.
            viewIcone = itemView.findViewById(R.id.item_servico_item_icone);
            viewNome = itemView.findViewById(R.id.item_servico_item_nome);
        }

        @Override
        public void onClick(View v)
        {
            // The position is RecyclerView.NO_POSITION (-1) while an adapter update is pending.
            ServicoItemAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
