package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.location.Places;

import java.util.List;

/**
 * Lists place suggestions as two-line address rows, with main text on top and secondary text
 * below, using the item_endereco layout. The entries are Places objects from the app's location
 * package. The second line collapses when empty, so a suggestion with only main text takes a
 * single line. Taps go to the adapter's onClick with the row position.
 */
public class EnderecoAdapter extends GenericAdapter<Places, EnderecoAdapter.ViewHolder>
{
    private static final String TAG = EnderecoAdapter.class.getSimpleName();

    public EnderecoAdapter(Context context, List<Places> list)
    {
        super(context, list);
    }

    public EnderecoAdapter(Context context, List<Places> list,
                           RecyclerViewListenerHack.OnClickListener objOnClickListenerHack,
                           RecyclerViewListenerHack.OnLongClickListener objOnLongClickListenerHack)
    {
        super(context, list, objOnClickListenerHack, objOnLongClickListenerHack);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mLayoutInflater.inflate(R.layout.item_endereco, parent, false);
        ViewHolder objViewHolder = new ViewHolder(view);
        return objViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        Places objPlaces = mList.get(position);

        // The main text always fills the first line, even when it is empty.
        holder.viewEndereco1.setText(objPlaces.getMainText());
        // The text is set before the visibility is decided, so a recycled row never shows an older
        // suggestion's second line.
        holder.viewEndereco2.setText(objPlaces.getSecondaryText());
        // TextUtils.isEmpty treats null and "" alike, and either one hides the line with GONE so
        // the row loses its space.
        holder.viewEndereco2.setVisibility((TextUtils.isEmpty(objPlaces.getSecondaryText()) ? View.GONE : View.VISIBLE));
    }

    @Override
    public int getItemCount()
    {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder
    {
        protected TextView viewEndereco1;
        protected TextView viewEndereco2;

        public ViewHolder(View itemView)
        {
            super(itemView);

            // Both lines are looked up once per holder and reused on every bind.
            viewEndereco1 = itemView.findViewById(R.id.item_endereco_destino1_hint);
            viewEndereco2 = itemView.findViewById(R.id.item_endereco_destino2_hint);
        }

        @Override
        public void onClick(View v)
        {
            // Forwards the tap with the adapter position, which can be NO_POSITION (-1) while the
            // row is being removed.
            EnderecoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
